/*
 * Holds one sleep record's summary as public fields for Jackson JSON mapping. Like EcgRecordModel,
 * it extends RecordModel. Its fields cover device and app details, rate statistics, sleep stage
 * durations, sharing data and the B/S flags. The boxed fields stay null when absent.
 */
package com.privizo.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class SlpRecordModel extends RecordModel {

	public String slDate;
	public String  alias;
	public Long  dataLen;
	public Integer height;
	public Integer weight;
	public Short   age;
	/**
	 * gender and status are Byte here but Short in EcgRecordModel, so copying between the two
	 * needs a conversion.
	 */
	public Byte gender;
	
	public Byte status;

	public String dcSn;

	public Short dcACF;

	public String dcModel;

	public String dcVer;
	public String dcBle;

	public String appOsName;
	public String appOsVer;
	public Short appOsType;
	public String appOsNet;
	public String appVer;

	/**
	 * Dates marked GMT+8 are written in that zone: an instant at 00:00 UTC shows hour 08.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public Date beginTime;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public Date uploadTime;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public Date endTime;     // 结束时间
	
    public Short    SDNN;
    public Short    SDANN;   	
    public Short    SDNNI;   	
    public Short    RMSSD;   	
    public Short    AVNN;    	
    public Float    pNN50;   	
    public Float    pNN20;    
    public Float    triangular;
    public Float      HFPWR;    
    public Float      LFPWR; 	  
    public Float      VLFPWR;	  
    public Float      ULFPWR;
    public Float      TOTPWR;	   
    public Float      LFHF;    	 

	// ai || dc 解读数据
	public Boolean aiDoing;
	public String aiResult;

    public Short  maxHR;         // 最大心跳次数  整型
    public Short  minHR;         // 最小心跳次数  整型
    public Short  avgHR;         // 平均心跳次数  整型
    public Short  heartPauseCount;  // 心房停搏次数
    public Short  limitHrMax;
    public Short  limitHrMin;
    
    public Short  maxBR;         // 最大呼吸次数  整型
    public Short  minBR;         // 最小呼吸次数  整型
    public Short  avgBR;         // 平均呼吸次数  整型

    public Short    AHI;      // 睡眠指标
    public Short    snoreCount;    // 打鼾次数
    public Short    turnOverCount; // 翻身次数
    public Short    leaveCount;    // 离床次数
    public Short    heartAge;    // 心脏年龄
    public Short    slpScore;    // 睡眠评分
    /**
     * The durations are in seconds, so awakeTime 5400 means one and a half hours.
     */
    public Integer  awakeTime;   // 睡眠觉醒时长(秒)
    public Integer  lightTime;   // 轻睡眠时长(秒)
    public Integer  deepTime;    // 深睡眠时长(秒)
    public Integer  efTime;      // 睡眠时长(秒)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public Date     closedTime;    // 入睡时间
	
	public Float fIndex;
	
	/* 共享用户相关信息*/
	public Long uId;
	public String   uKey;
	public String   uName;
	public Short  vipLevel;
	/**
	 * minBRT is a Short while maxBRT is an Integer, so the pair cannot be assigned to each other
	 * without a cast.
	 */
	public Short  minBRT;
	public Integer  maxBRT;
	public Integer  minHRT;
	public Integer  maxHRT;
	
	public Short readFlag;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
	public Date  readTime;
	
	public Boolean BH;
	public Boolean SH;
	public Boolean SY;
	public Boolean SA;
	public Boolean BF;
	public Boolean BX;
	public Byte SX;
	public Float  BTR;
	public Boolean BT;
	public Boolean BZ;
	public Boolean SJ;
	public Short  BBR;
	/**
	 * The B...At dates give no timezone and use the mapper's default zone, UTC unless configured.
	 * They can read eight hours apart from beginTime for the same instant.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date  BBRAt;
	public Short  BHR;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date  BHRAt;
	public Short  BMB;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date  BMBAt;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date  BTRAt;
	public Integer  BSpo2;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date  BSpo2At;
	public Integer  BP;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date  BPAt;
	public Boolean BPre;
	public Boolean BPace;
    public Integer    SWalk;
    public Short  hrFastTs;
    public Short  hrSlowTs;
    public Short  brFastTs;
    public Short  brSlowTs;
}

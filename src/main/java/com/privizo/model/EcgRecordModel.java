/*
 * Holds one ECG record as public fields for Jackson JSON mapping. It extends the empty
 * RecordModel, so it can travel wherever a record is expected. Nearly all fields are boxed, so an
 * absent value stays null rather than taking zero or false. The Date fields are written and read
 * as "yyyy-MM-dd HH:mm:ss" text. Some of them fix the zone at GMT+8, and the rest use the mapper's
 * zone.
 */
package com.privizo.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class EcgRecordModel extends RecordModel {

	public Integer id;
	public Short splRate;
	public Short chTotal;
	public Double lat;
	public Double lgt;
	public Float resolution;
	/**
	 * Jackson writes a byte[] as a Base64 string by default and reads it back from one.
	 */
	public byte[] orgData;

	public Integer dataLen;
	// 监护类参数
	public Short type;
	public Long mDcId;
	// 事件标记总数
	public Integer eventTot;
	/**
	 * Fixing the zone at GMT+8 means an instant at 00:00 UTC is written with hour 08.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public Date endTime;
	
	public Short maxHR;
	public Short minHR;
	public Short avgHR;
	public Short heartPauseCount;
	public Short score;
	
	// ai || dc 解读数据
	public Boolean aiDoing;
	public String aiResult;
	
	public Short status;

	public String dcSn;

	public Short dcACF;

	public String dcResult;

	/**
	 * No timezone is given here, so Jackson uses the mapper's default zone, which is UTC unless
	 * configured. The same instant can therefore appear eight hours apart in dcTime and beginTime.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date dcTime;

	public String dcBle;

	public String dcModel;

	public String dcVer;

	public String appOsName;
	public String appOsVer;
	public Short appOsType;
	public String appOsNet;
	public String appVer;

	public Integer height;
	public Integer weight;
	public Short age;
	public Short gender;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public Date beginTime;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public Date uploadTime;
	public Float BTR;
	/**
	 * Like dcTime, the B...At dates give no timezone and use the mapper's default zone.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date BTRAt;
	public Integer BSpo2;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date BSpo2At;
	public Integer BP;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date BPAt;
	public Short BBR;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date BBRAt;
	public Short BHR;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date BHRAt;
	public Short BMB;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date BMBAt;
	public Boolean BX;
	public Byte SX;
	public Boolean BH;
	public Boolean SH;
	public Boolean BZ;
	public Boolean SA;
	public Boolean BF;
	public Boolean SY;
	public Boolean BT;
	public Boolean SJ;
	public Boolean BPace;
	public Boolean BPre;
	public Integer SWalk;

	public String city;
	public String country;
	public String province;
	
	public Short limitHrMax;
	public Short limitHrMin;
	public Integer minHRT;
	public Integer maxHRT;
	
	/* 共享用户相关信息*/
	public String   uKey;
	public String   uName;
	public String   chName;
	public Short   race;
	public Short   readFlag;
	public Short   vipLevel;
	public String alias;

	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
	public Date readTime;
}

/*
 * Extends LoginModel, so a user profile carries the login fields along with contact, address, body
 * and health data, organization ids and the B/S settings. Unlike in the record models, its Date
 * fields have no @JsonFormat, so Jackson applies its default Date handling to them, numeric
 * timestamps unless configured. dateOfBirth and expirationTime are plain strings.
 */
package com.privizo.model;

import java.util.Date;

public class UserInfo extends LoginModel {
    public  String email;
    public  String phone;
    public  String fullName;

    public Long    role_id;
    public String  expirationTime;
    public String nickname;
    public String name;
    public String country;
    public String province;
    public String city;
    public String district;
    public String address;
    public Integer gender;
    public Integer height;
    public String  dateOfBirth;
    public Integer weight;
    public String  medicine;
    public String  allergy;
    public String  indication;
    public Integer hrMin;
    public Integer hrMax;
    public String  contactsPhone;
    public String  contacts;
    
    public String orgId;
    public String orgUId;
    
    /* user bp setting param */
      public Integer  BP;	 	
	  public Boolean  BPre;	 
	  public Boolean  BPace;

	  /* user bSupport setting param */
	  public Float  BTR;	 
	  public Date   BTRAt;	 
	  public Boolean BT;	 

	  public Boolean BX;	 
	  public Byte    SX;	 
	  public Boolean BH;	 
	  public Boolean SH;	 
	  public Boolean BZ;	 
	  public Boolean SA;	 
	  public Boolean BF;	 
	  public Boolean SY;	
	  public Boolean SJ;	
	  public Short  BBR;
	  public Date  BBRAt;
	  public Short  BMB;
	  public Date  BMBAt;
	  public Integer  BSpo2;
	  public Date  BSpo2At;
	  public Date  BPAt;
  /* user bSupport setting param end */
	  
	
	  public String uKey;
	  
	  public String imagepath;
	  
	  /**
	   * This code field hides LoginModel.code. A UserInfo used through a LoginModel reference
	   * reads and writes the inherited field, which is a separate value.
	   */
	  public String code;
}

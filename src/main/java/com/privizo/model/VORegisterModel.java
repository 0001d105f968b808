/*
 * Carries registration data: the phone-based verification fields, profile and address, password,
 * and several third-party account ids. dateOfBirth stays a String and is marked with a date-only
 * pattern.
 */
package com.privizo.model;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * phone, code and verifyCode carry the same names as in PhoneLoginModel.
 */
public class VORegisterModel {
	public String phone;
	public String code;
	public String verifyCode;
	public String name;
	@JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
	public String dateOfBirth;
	public String email;
	public String country;
	public String province;
	public String city;
	public String district;
	public String address;
	public String nickname;
	public String password;
	  public String googleId;
	  public String facebook;
	  public String weiXin;
	  public String qq;
	  public String wxUnionID;
}

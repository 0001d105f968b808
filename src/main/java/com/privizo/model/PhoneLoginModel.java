/*
 * Phone login request that ApiServiceImpl.loginByPhone hands to the client; unlike LoginModel, it
 * is not Serializable.
 */
package com.privizo.model;

public final class PhoneLoginModel {
	public String phone;
	public String verifyCode;
	public String code;
}

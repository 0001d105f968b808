/*
 * Serializable login request fields. UserInfo extends this class, so every user profile also
 * carries these five fields.
 */
package com.privizo.model;

import java.io.Serializable;

public class LoginModel implements Serializable {
	public Long    id;
	public String  nameOrEmailOrPhone;
	public String  password;
	public String  verification;
	public String code;
}

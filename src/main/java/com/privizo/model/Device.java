/*
 * Serializable device record with only public fields. id is a primitive long that defaults to 0,
 * while the boxed fields may stay null.
 */
package com.privizo.model;

import java.io.Serializable;

public class Device implements Serializable{
	public long id;
	public String name;
	public String lot;
	public String sn;

	public String mac;
	public String model;
	public String ver;

	public String extNo;
	public Byte   status;
	public Boolean debug;
	public Boolean enableRT; //for 是否启用实时流数据返回
	public Long    currentUserId;
}

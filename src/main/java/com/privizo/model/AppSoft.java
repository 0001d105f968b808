/*
 * Holds an app release record as public fields with no behaviour; the boxed fields stay null when
 * absent.
 */
package com.privizo.model;

public final class AppSoft {
	public String shopURL;
	public String appCode;
	public Integer appType;
	public Integer appVersion;
	public String releaseNote;
	public String versionDisplay;
	public Integer downTotal;
	public Boolean forceUpdate;
	public String appName_cn;
	public String appName_en;
}

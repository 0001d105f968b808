/*
 * Stores and reads small app settings, such as version strings, device name and address, login and
 * guide flags, VIP state, account number and id, and file paths, as key-value pairs in Android
 * SharedPreferences. A setter and a getter meet only by using the same file name and the same key:
 * setVip and isVip, for example, both use key "VIP" in file "vip_state". When a key is absent, the
 * getters fall back to fixed defaults: "" for strings, false for the force-update and VIP flags,
 * and true for the first-run flag.
 */
package com.caldato.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privizo.BaseApplication;

/**
 * Each value lives in its own named preferences file, opened through BaseApplication.instance().
 * The Context parameters are never read, and commit writes synchronously on the calling thread.
 */
public class AppPreferences {

	/**
	 * 存储版本号
	 */
	public static void saveVersion(Context context, String display) {
		// The "version" file also holds the keys "releaseNote" and "versionDisplay", which other
		// getters read. This method writes only the "version" key, which is the one getVersion
		// reads back.
		SharedPreferences version = BaseApplication.instance().getSharedPreferences("version", Context.MODE_PRIVATE);
		version.edit().putString("version", display).commit();
	}


	/**
	 * Returns "" when no name has been stored, so callers can test for an empty string instead of
	 * null.
	 */
	public static String getBleName(Context context) {
		SharedPreferences ble_name = BaseApplication.instance().getSharedPreferences("ble_name", Context.MODE_PRIVATE);
		return ble_name.getString("ble_name", "");
	}


	public static void saveAddUserCode(Context context, String addUser){
		SharedPreferences add_user = BaseApplication.instance().getSharedPreferences("add_user", Context.MODE_PRIVATE);
		add_user.edit().putString("code", addUser).commit();
	}

	/**
	 * The force-update flag lives under key "user" in the "forceUpdate" file and reads false until
	 * something stores true there.
	 */
	public static boolean isForceUpdate(Context context) {
		SharedPreferences share = BaseApplication.instance().getSharedPreferences("forceUpdate", Context.MODE_PRIVATE);
		boolean result = share.getBoolean("user", false);
		return result;
	}

	/**
	 * Defaults to true, so a fresh install counts as a first run until setFirstRun stores false.
	 */
	public static boolean isFirstRun(Context context) {
		SharedPreferences is_first = BaseApplication.instance().getSharedPreferences("is_first", Context.MODE_PRIVATE);
		boolean isFirst = is_first.getBoolean("isFirst", true);
		return isFirst;
	}

	/**
	 * Reads a different key of the same "version" file that saveVersion writes, so storing a
	 * version does not change the release note.
	 */
	public static String getReleaseNote(Context context) {
		SharedPreferences version = BaseApplication.instance().getSharedPreferences("version", Context.MODE_PRIVATE);
		return version.getString("releaseNote", "");
	}

	public static boolean isVip(Context context) {
		SharedPreferences share = BaseApplication.instance().getSharedPreferences("vip_state", Context.MODE_PRIVATE);
		boolean result = share.getBoolean("VIP", false);
		return result;

	}
	
	public static String getVersion(Context context) {
		SharedPreferences version = BaseApplication.instance().getSharedPreferences("version", Context.MODE_PRIVATE);
		return version.getString("version", "");
	}
	
	public static String getVersionDisplay(Context context) {
		SharedPreferences version = BaseApplication.instance().getSharedPreferences("version", Context.MODE_PRIVATE);
		return version.getString("versionDisplay", "");
	}



	/**
	 * The APK path is kept in its own "apk_path" file, apart from the firmware path that
	 * saveFirmwarePath puts in "appPath".
	 */
	public static String getApkPath(Context context) {
		SharedPreferences apk_path = BaseApplication.instance().getSharedPreferences("apk_path", Context.MODE_PRIVATE);
		return apk_path.getString("apkPath", "");
	}

	public static String getBleAddress(Context context) {
		SharedPreferences ble_adress = BaseApplication.instance().getSharedPreferences("ble_adress", Context.MODE_PRIVATE);
		return ble_adress.getString("ble_adress", "");
	}


	/**
	 * Shares the "sp_login" file with setGuideShown, but uses key "hasLogin", so the login flag
	 * and the guide flag do not overwrite each other.
	 */
	public static void setLoggedIn(boolean isLoggedIn, Context context) {
		SharedPreferences isLogin = BaseApplication.instance().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
		isLogin.edit().putBoolean("hasLogin", isLoggedIn).commit();
	}


	/**
	 * Stores its flag under the key "isShow" of the "sp_login" file.
	 */
	public static void setGuideShown(boolean shown, Context context) {
		SharedPreferences isLogin = BaseApplication.instance().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
		isLogin.edit().putBoolean("isShow", shown).commit();
	}

	/**
	 * Writes the same file and key that isVip reads, so a commit here is visible to the next isVip
	 * call.
	 */
	public static void setVip(Context context, boolean isVip){
		SharedPreferences share = BaseApplication.instance().getSharedPreferences("vip_state", Context.MODE_PRIVATE);
		share.edit().putBoolean("VIP", isVip).commit();
	}
	
	/**
	 * Unlike most methods here it takes no Context, and it pairs with saveAccountNumber on key
	 * "Number" of the "UserInfo" file.
	 */
	public static String getAccountNumber() {
		SharedPreferences userInfo = BaseApplication.instance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		return userInfo.getString("Number", "");
	}
	
	public static void saveAccountNumber(String number) {
		SharedPreferences userInfo = BaseApplication.instance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		userInfo.edit().putString("Number", number).commit();
	}

	public static String getAccountId(Context context) {
		SharedPreferences account_id = BaseApplication.instance().getSharedPreferences("account_id", Context.MODE_PRIVATE);
		return account_id.getString("AccountId", "");
	}

	public static void setPaceEnabled(Context context, boolean enabled) {
		SharedPreferences pace = BaseApplication.instance().getSharedPreferences("pace", Context.MODE_PRIVATE);
		pace.edit().putBoolean("pace", enabled).commit();
	}

	public static void setFirstRun(Context context, boolean firstRun) {
		SharedPreferences is_first = BaseApplication.instance().getSharedPreferences("is_first", Context.MODE_PRIVATE);
		is_first.edit().putBoolean("isFirst", firstRun).commit();
	}


	/**
	 * Writes key "firmwarePath" in the "appPath" file.
	 */
	public static void saveFirmwarePath(Context context, String path){
		SharedPreferences appPath = BaseApplication.instance().getSharedPreferences("appPath", Context.MODE_PRIVATE);
		appPath.edit().putString("firmwarePath", path).commit();
	}
}

/*
 * Keeps app-wide settings in several SharedPreferences files on the application context.
 * "DeviceList" holds a JSON map of DeviceInfo plus a selected MAC per model. "u_login" holds the
 * token, the first-open flag, the sign and the current-record strings. "UserInfo" and "LoginUser"
 * each hold one user as JSON, and "app_info" holds one AppSoft JSON per type. Every write goes
 * through apply(), so a read right after it in the same process already sees the new value.
 * getCurrentDevice joins the per-model MAC with loadDeviceMap, so a device must be both saved in
 * the map and selected.
 */
package com.privizo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privizo.BaseApplication;
import com.privizo.model.AppSoft;
import com.privizo.model.LoginModel;
import com.privizo.model.UserInfo;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**公共保存信息工具类
 *
 */
public final class AppPrefs {

    /**
     * 整个应用程序都要使用的信息在这里读写
     */
    private static final String APP_PREFS = "u_login";

    //保存设备列表
    public static void saveDeviceMap(Map<String, DeviceInfo> map) {
        //使用SharePredence保存
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences("DeviceList", Context.MODE_PRIVATE);
        //转换为JSon数据
        String json = JsonUtil.toJson(map);
        //提交保存数据
        sp.edit().putString("list", json).apply();
    }

    /**
     * 从保存中读取设备列表
     */
    public static Map<String, DeviceInfo> loadDeviceMap() {
        // Reads the same file and "list" key that saveDeviceMap writes. Each save replaces the
        // whole map, so callers load, change and then save it back.
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences("DeviceList", Context.MODE_PRIVATE);
        //获取保存的JSon数据
        String json = sp.getString("list", "");
        // A missing or empty entry gives a new mutable HashMap rather than null, so callers can
        // add to it directly.
        if (DataUtils.isEmpty(json)) {
            //如果不存在返回新建的空列表
            return new HashMap<>();
        }
        //从 Json格式中读取出类列表
        return new Gson().fromJson(json, mapType);
    }

    /**
     * The TypeToken keeps the generic type, so Gson rebuilds DeviceInfo values instead of plain
     * maps.
     */
    private static Type mapType = new TypeToken<HashMap<String, DeviceInfo>>() {
    }.getType();


    /**
     * Gson reads and writes these public fields under their own names, so renaming one stops
     * stored lists from filling it.
     */
    public static class DeviceInfo {

        public String mac;
        public String name;
        public String model;
        public boolean online;
    }


    /**保存当前的Token
     * @param token token
     */
    public static void saveToken(String token) {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("token", token).apply();
    }

    /**
     * 第一次启动完成
     */
    public static void setFirstOpenDone() {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // Once this is written, isFirstOpen returns false.
        sp.edit().putBoolean("first_open", false).apply();
    }

    /**
     * 是否是首次启动
     *
     * @return true 首次启动
     */
    public static Boolean isFirstOpen() {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // The default true covers an install that has never called setFirstOpenDone.
        return sp.getBoolean("first_open", true);
    }

    /**保存签名
     * @param sign 签名信息
     */
    public static void saveSign(String sign) {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("sign", sign).apply();
    }

    /**
     * 获取保存的Token
     *
     * @return 返回保存的Token
     */
    public static String getToken() {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // A missing or empty token is generated by TokenUtils and stored, so later calls return
        // that same value until saveToken replaces it.
        String token = sp.getString("token", "");
        if (TextUtils.isEmpty(token)) {
            token = TokenUtils.generateToken(BaseApplication.instance());
            saveToken(token);
        }
        return token;
    }

    public static void saveUserInfo(UserInfo userInfo) {
        // This file is separate from "LoginUser": saveUserInfo/loadUserInfo and
        // saveLoginUser/loadLoginUser each read back only their own pair.
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putString("UserModel", JsonUtil.toJson(userInfo)).apply();
    }

    public static UserInfo loadLoginUser() {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences("LoginUser", Context.MODE_PRIVATE);
        // When nothing is saved, the fallback is the JSON of a fresh LoginModel, read back as a
        // UserInfo.
        String json = sp.getString("UserModel", JsonUtil.toJson(new LoginModel()));
        return JsonUtil.fromJson(json, UserInfo.class);
    }

    public static UserInfo loadUserInfo() {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String json = sp.getString("UserModel", JsonUtil.toJson(new LoginModel()));
        return JsonUtil.fromJson(json, UserInfo.class);
    }

    /**
     * 保存当前选中设备的Mac
     */
    public static void saveCurrentMac(String model, String mac) {
         // The key is "currentMac" + model, so each model keeps its own selection next to the
         // "list" entry.
         BaseApplication.instance().getSharedPreferences("DeviceList", Context.MODE_PRIVATE).edit().putString("currentMac" + model, mac).apply();
    }

    /**
     * 获取当前选中的设备
     */
    public static DeviceInfo getCurrentDevice(String model) {
        String macId = BaseApplication.instance().getSharedPreferences("DeviceList", Context.MODE_PRIVATE).getString("currentMac" + model, "");
        Map<String, DeviceInfo> deviceMap = loadDeviceMap();
        // Gives null when the selected MAC is missing from the saved map, for example after that
        // device was dropped from the map.
        if (deviceMap.containsKey(macId)) {
            return deviceMap.get(macId);
        }
        return null;
    }

    /**
     * 获取当前选中的记录Id
     */
    public static long getCurrentRecordId() {
        // saveCurrentRecord("Id", ...) stores the id as a String under this key; none saved is 0.
        String id = getCurrentRecord("Id");
        // A stored id that is not numeric makes Long.parseLong throw NumberFormatException.
        return TextUtils.isEmpty(id) ? 0 : Long.parseLong(id);
    }

    /**
     * 保存登录用户信息
     */
    public static void saveLoginUser(UserInfo user) {
        BaseApplication.instance().getSharedPreferences("LoginUser", Context.MODE_PRIVATE).edit().putString("UserModel", JsonUtil.toJson(user)).apply();
    }

    /**
     * 保存当前选中的记录信息
     */
    public static void saveCurrentRecord(String key, String id) {
        // getCurrentRecord builds the same "current_record_" prefix, so the key here must equal
        // the model passed there.
        BaseApplication.instance().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).edit().putString("current_record_" + key, id).apply();
    }

    /**
     * 获取当前选中的记录Id
     */
    public static String getCurrentRecord(String model) {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return sp.getString("current_record_" + model, "");

    }


    /**
     * 读取APP版本信息
     */
    public static AppSoft loadAppSoft(String type) {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences("app_info", Context.MODE_PRIVATE);
        String json = sp.getString(type, null);
        // Unlike the user loaders, this has no default: a type never saved gives null.
        return json == null ? null : JsonUtil.fromJson(json, AppSoft.class);

    }

    /**
     * 保存APP版本信息
     */
    public static void saveAppSoft(String type, AppSoft appSoft) {
        SharedPreferences sp = BaseApplication.instance().getSharedPreferences("app_info", Context.MODE_PRIVATE);
        // Keeps one JSON entry per type string; saving again overwrites it.
        sp.edit().putString(type, JsonUtil.toJson(appSoft)).apply();

    }


}

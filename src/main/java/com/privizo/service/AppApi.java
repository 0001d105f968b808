/*
 * Builds REST calls for the app's server: each method turns its arguments into a path from the
 * constants below and, for POST and PUT, a JSON body built from a map or list, then hands the
 * request and the caller's callback to the shared web client from BaseApplication. Only
 * fetchBoundDeviceSns parses the reply before calling back; every other method passes the callback
 * straight through, so callers get the server's raw response string. Some path constants are
 * format templates whose %s or %d must be filled with String.format before use.
 */
package com.privizo.service;

import com.privizo.BaseApplication;
import com.privizo.net.ResultCallback;
import com.privizo.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供应用相关的Api调用.
 *
 */
public class AppApi {
    /**
     * Package-private, unlike the other paths, so it is visible only inside com.privizo.service.
     */
    static final String REGISTER_APP = "/api/app/register";
	public static final String USER_REGISTER_VERIFICATION = "/api/app/user/register/verification";
	public static final String USER_CHANGE_PASSWORD = "/api/app/user/changePassword";
	public static final String CHANGE_PASSWORD_SMS_CODE = "/api/app/user/changePassword/sendSmsCode";
	public static final String ME = "/api/app/me";
	public static final String USER_AVATAR = "/api/app/user/avatar";
	public static final String AUTH_CODE_LIST = "/api/app/activation/authorizationCode/getUserAuthCodeList";
	public static final String VERIFY_POINT = "/api/point/verify";
	public static final String FAMILY_MEMBERS = "/api/app/me/bind/family_members";
	public static final String BIND_SEND_VERIFICATION = "/api/app/me/bind/send_verification";
	public static final String BIND_FAMILY_MEMBER = "/api/app/me/bind/family_member";
	public static final String UNBIND_FAMILY_MEMBER = "/api/app/me/unbind/family_member";

	public static final String LIGHT_RECORD = "/api/light/record";
	public static final String LIGHT_RECORDS = "/api/light/records";
	public static final String LIGHT_RECORD_ITEM = "/api/light/record";
	/**
	 * Template whose %s takes a record id, e.g. format(LIGHT_RECORD_STATUS, "12") gives
	 * /api/light/record/12/status.
	 */
	public static final String LIGHT_RECORD_STATUS = "/api/light/record/%s/status";
	public static final String LIGHT_TREND_PREFIX = "/light/trend_";
	public static final String LIGHT_STRESS_PREFIX = "/light/stress_";

	/**
	 * Takes a string id then an int version: format(APPSOFT_INFO, "ab", 3) gives
	 * /api/app/appsoft/ab/3, and a non-integer for %d throws IllegalFormatConversionException.
	 */
	public static final String APPSOFT_INFO = "/api/app/appsoft/%s/%d";
	public static final String APPSOFT_FILE = "/api/app/appsoft/%s/file/%d";

	/**
	 * DEVICE_INFO, DEVICE_USER_ID, DEVICE_BIND and DEVICE_UNBIND each take a device serial number
	 * in %s.
	 */
	public static final String DEVICE_INFO = "/api/device/%s/info";
	public static final String DEVICE_USER_ID = "/api/device/%s/user_id";
	public static final String USER_BOUND_DEVICES = "/api/app/user/me/bind/devices";
	public static final String DEVICE_BIND = "/api/app/device/%s/bindMe";
	public static final String DEVICE_UNBIND = "/api/app/device/%s/unbindMe";

	// 关注项
	public static final String LISTENER_ITEM = "/api/app/me/listener/item";
	public static final String LISTENER_ITEM_PATH = "/api/app/me/listener/item";

    /**
     * 获取应用信息.
	 *
     * @param id
     * @param callback
     */
    public static void fetchAppsoft(String id, int version, ResultCallback<String> callback) {
        // The version fills %d, so id "x" and version 2 yield /api/app/appsoft/x/2; a null id is
        // formatted as the text null.
        String path = String.format(AppApi.APPSOFT_INFO, id, version);
        BaseApplication.instance().getWebClient().get(path, callback);
    }

    /**
     * 获取设备信息. 根据sn.
	 *
     * @param sn
     * @param callback
     */
    public static void fetchDeviceInfo(String sn, ResultCallback<String> callback) {
        String path = String.format(AppApi.DEVICE_INFO, sn);
        BaseApplication.instance().getWebClient().get(path, callback);
    }

    /**
     * 获取用户已绑定的设备sn.
	 *
     * @param callback
     */
    public void fetchBoundDeviceSns(final ResultCallback<List<String>> callback) {
        // The reply is read as a JSON array of objects, and the inner callback adapts it to the
        // caller's List<String> type.
        BaseApplication.instance().getWebClient().get(AppApi.USER_BOUND_DEVICES, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                List<String> sns = new ArrayList<>();
                // Elements are parsed as raw maps and the sn value is cast to String, e.g.
                // [{"sn":"A1"},{"sn":"B2"}] gives [A1, B2]. A null parse result or an empty array
                // yields an empty list, and an element without sn adds a null entry.
                List<Map> list = JsonUtil.fromJson(result, List.class);
                if (list != null && list.size() > 0) {
                    for (Map map : list) {
                        sns.add((String) map.get("sn"));
                    }
                }
                callback.onSuccess(sns);
            }

            @Override
            public void onFailure(int status, String message, Throwable e) {
                if (callback != null) {
                    callback.onFailure(status, message, e);
                }
            }
        });
    }

    /**
     * 绑定设备到用户.
	 *
     * @param sn
     * @param bindInfo
     * @param callback
     */
    public void bindDevice(String sn, Map<String, String> bindInfo, ResultCallback<String> callback) {
        String path = String.format(AppApi.DEVICE_BIND, sn);
        // bindInfo becomes the whole JSON body; the serial number travels only in the path.
        BaseApplication.instance().getWebClient().post(path, JsonUtil.toJson(bindInfo), callback);
    }

    /**
     * 解除设备与用户的绑定.
	 *
     * @param sn
     * @param callback
     */
    public void unbindDevice(String sn, ResultCallback<String> callback) {
        String path = String.format(AppApi.DEVICE_UNBIND, sn);
        // The serial number goes only in the path, so the POST body is an empty JSON object.
        BaseApplication.instance().getWebClient().post(path, "{}", callback);
    }

	/**
	 * 获取家人列表.
	 *
	 * @param callback
	 */
	public void fetchFamilyMembers(ResultCallback<String> callback) {
		BaseApplication.instance().getWebClient().get(AppApi.FAMILY_MEMBERS, callback);
	}

	/**
	 * 发送绑定验证码.
	 * @param phone
	 * @param callback
	 */
	public void sendBindVerification(String phone, ResultCallback<String> callback) {
		Map<String, String> params = new HashMap<>();
		params.put("phone", phone);

		// The body is {"phone": phone}.
		BaseApplication.instance().getWebClient().post(AppApi.BIND_SEND_VERIFICATION,
				JsonUtil.toJson(params), callback);
	}

	/**
	 * 绑定新的家人.
	 * @param phone
	 * @param callName
	 * @param verifyCode
	 */
	public void bindFamilyMember(String phone, String callName, String verifyCode,
								 ResultCallback<String> callback) {
		// The three values go into one JSON object keyed phone, callName and verifyCode; a null
		// value is handed to JsonUtil as is.
		Map<String, String> params = new HashMap<>();
		params.put("phone", phone);
		params.put("callName", callName);
		params.put("verifyCode", verifyCode);

		BaseApplication.instance().getWebClient().post(AppApi.BIND_FAMILY_MEMBER,
				JsonUtil.toJson(params), callback);
	}

	/**
	 * 解除家庭成员的绑定.
	 *
	 * @param userId
	 * @param callback
	 */
	public void unbindFamilyMember(String userId, ResultCallback<String> callback) {
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("phone", userId);
		BaseApplication.instance().getWebClient().post(AppApi.UNBIND_FAMILY_MEMBER,
				JsonUtil.toJson(postParams), callback);
	}

	/**
	 * 校验用户是否能使用此APP.
	 * @param code
	 * @param id
	 * @param ak
	 * @param callback
	 */
	public void verifyPoint(String code, String id, String ak, ResultCallback<String> callback) {
		Map<String, String> params = new HashMap<>();
		params.put("code", code);
		params.put("id", id);
		// The ak argument is sent under the key accessKey, not ak.
		params.put("accessKey", ak);
		BaseApplication.instance().getWebClient().post(AppApi.VERIFY_POINT, JsonUtil.toJson(params), callback);
	}

	/**
	 * 提交关注项.
	 * @param hospitalId
	 * @param callback
	 */
	public void putListenerItem(Long hospitalId, ResultCallback<String> callback) {
		List<String> itemList = new ArrayList<>();
		// The hospital id is prefixed with U: and sent as a one-element JSON array, e.g. 7 becomes
		// ["U:7"]; a null id gives "U:null".
		itemList.add("U:"+hospitalId);

		BaseApplication.instance().getWebClient().put(
				AppApi.LISTENER_ITEM,
                JsonUtil.toJson(itemList),
				callback);
	}

    /**
     * @param hospitalId
     * @param callback
     */
    public void fetchListenerItem(Long hospitalId, ResultCallback<String> callback) {
        List<String> itemList = new ArrayList<>();
        itemList.add("U:"+hospitalId);

        // Same one-element list as putListenerItem, sent by POST instead of PUT to the same path.
        BaseApplication.instance().getWebClient().post(
                AppApi.LISTENER_ITEM,
                JsonUtil.toJson(itemList),
                callback);
    }
}

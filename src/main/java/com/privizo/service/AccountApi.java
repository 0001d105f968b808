/*
 * Builds JSON request bodies for account actions (registration, password change, SMS and
 * registration verification codes) and posts them through the application's web client to fixed
 * relative paths. Each call is asynchronous and hands the raw response string to the caller's
 * callback.
 */
package com.privizo.service;

import com.privizo.BaseApplication;
import com.privizo.model.VORegisterModel;
import com.privizo.net.ResultCallback;
import com.privizo.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class AccountApi extends AppApi {

  /**
   * The code goes under the key verifyCode here, while changePassword sends it as
   * verificationcode, so each key name must match its own endpoint.
   */
  public void register(String phone, String code, String name, String password, ResultCallback<String> callback) {
    Map<String, String> param = new HashMap<>();
    param.put("phone", phone);
    param.put("verifyCode", code);
    param.put("name", name);
    param.put("password", password);
    String content = JsonUtil.toJson(param);
    BaseApplication.instance().getWebClient().post("/api/app/register", content, callback);
  }


  public void changePassword(String phone, String code, String password, ResultCallback<String> callback) {
    Map<String, String> param = new HashMap<>();
    param.put("phone", phone);
    param.put("verificationcode", code);
    param.put("newpassword", password);
    String content = JsonUtil.toJson(param);
    BaseApplication.instance().getWebClient().post("/api/app/user/changePassword", content, callback);
  }

  public void sendSmsCode(String phone, ResultCallback<String> callback) {
    Map<String, String> param = new HashMap<>();
    param.put("phone", phone);
    String content = JsonUtil.toJson(param);
    BaseApplication.instance().getWebClient().post("/api/app/user/changePassword/sendSmsCode", content, callback);
  }

  /**
   * Sends only the phone number, to the registration verification path rather than the
   * change-password path that sendSmsCode uses.
   */
  public void requestVerificationCode(String newPhone, ResultCallback<String> callback) {
    Map<String,String> params = new HashMap<>();
    params.put("phone", newPhone);
    String content = JsonUtil.toJson(params);

    BaseApplication.instance().getWebClient().post("/api/app/user/register/verification", content, callback);
  }


  /**
   * Uses the same endpoint as register, but the body is the whole serialized VORegisterModel, so
   * that model's field names become the JSON keys.
   */
  public void registerModel(VORegisterModel vo, ResultCallback<String> callback){
    String json = JsonUtil.toJson(vo);
  BaseApplication.instance().getWebClient().post("/api/app/register",json, callback);
  }

}

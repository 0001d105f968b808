/*
 * Wraps the current user's requests: profile fetch and save, avatar upload, paged ECG, sleep, SpO2
 * and light record lists, authorization codes, organizations, news and music. Each method builds a
 * path, sometimes with offset and limit query parameters, and fires the request asynchronously.
 * The raw response string goes to the caller's callback, and nothing is parsed here.
 */
package com.privizo.service;

import com.privizo.BaseApplication;
import com.privizo.model.UserInfo;
import com.privizo.net.OkHttpRequestService;
import com.privizo.net.ResultCallback;
import com.privizo.util.JsonUtil;

/**
 * Request wrappers for the current user. Most calls go through the application web client with
 * relative paths. getMusicList and getAuthList use OkHttpRequestService directly.
 */
public class UserApi extends AppApi {


  public void saveUserInfo(UserInfo info, ResultCallback<String> callback) {
    String json = JsonUtil.toJson(info);
    // Uses the same path as ApiPaths.saveJsonPath, written out here, so a path change has to be
    // made in both places.
    BaseApplication.instance().getWebClient().post("/api/app/me/saveJson", json, callback);
  }

  public void getEcgRecords(int offset, int count, ResultCallback<String> callback) {
    // count becomes the limit parameter; offset 20 and count 10 give
    // /api/ecg/records?offset=20&limit=10.
    String url = "/api/ecg/records?offset=" + offset + "&limit=" + count;
    BaseApplication.instance().getWebClient().get(url, callback);
  }

  public void getMe(ResultCallback<String> callback) {
    BaseApplication.instance().getWebClient().get("/api/app/me", callback);
  }

  public void getSlpRecords(int offset, int limit, ResultCallback<String> callback) {
    String url = "/api/slp/records?offset=" + offset + "&limit=" + limit;
    BaseApplication.instance().getWebClient().get(url, callback);
  }

  public void getSpo2Records(int offset, int limit, ResultCallback<String> callback) {
    String url = "/api/spo2/records?offset=" + offset + "&limit=" + limit;
    BaseApplication.instance().getWebClient().get(url, callback);
  }

  public void getAuthCodeList(ResultCallback<String> callback) {
    BaseApplication.instance().getWebClient().get("/api/app/activation/authorizationCode/getUserAuthCodeList", callback);
  }

  public void getLightRecords(int offset, int limit, ResultCallback<String> callback) {
    String url = "/api/light/records?offset=" + offset + "&limit=" + limit;
    BaseApplication.instance().getWebClient().get(url, callback);
  }

  public void getAuthList(String actCode, ResultCallback<String> callback) {
    OkHttpRequestService.getInstance().getString("getAuthList(acthCode)", callback);
  }

  public void uploadAvatar(byte[] avatarData, ResultCallback<String> callback) {
    // Sends the raw image bytes through the web client's upload call instead of a JSON body.
    BaseApplication.instance().getWebClient().upload("/api/app/user/avatar", avatarData, callback);
  }

  public void getOrganizations(ResultCallback<String> callback) {
    BaseApplication.instance().getWebClient().get("/api/organization/find", callback);
  }

  public void getNewsList(ResultCallback<String> callback) {
    // Uses the same path and category query as ApiPaths.newsListPath.
    BaseApplication.instance().getWebClient().get("/api/news/listjson?category=3", callback);
  }

  public void getMusicList(int offset, int limit, ResultCallback<String> callback) {
    // Unlike the relative paths above, this URL is absolute: the configured music host plus the
    // list path and the paging parameters.
    String url = BaseApplication.instance().getAppConfig().getMusicHost() + "/relaxing/music_list.json?offset=" + offset + "&limit=" + limit;
    OkHttpRequestService.getInstance().getString(url, callback);
  }

  public void getDoctorUrl(String token, ResultCallback<String> callback) {
    BaseApplication.instance().getWebClient().get("doctorUrl(hospitalId)", callback);
  }

}

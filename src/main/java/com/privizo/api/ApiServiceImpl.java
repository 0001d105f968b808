/*
 * Forwards each ApiService call to one shared RequestService. Every call except getRaw first
 * prefixes the instance's base url to the path. The request and the caller's callback are passed
 * straight on, and nothing is done with the reply here. Several pairs of methods reach the same
 * client call: delete and remove both use deleteJson, and put and update both use putJson.
 */
package com.privizo.api;

import com.privizo.model.LoginModel;
import com.privizo.model.PhoneLoginModel;
import com.privizo.net.OkHttpRequestService;
import com.privizo.net.RequestService;
import com.privizo.net.ResultCallback;

/**
 * All instances share the one RequestService from OkHttpRequestService.getInstance(); each keeps
 * its own base url.
 */
public class ApiServiceImpl implements ApiService {
	private static String TAG = "API";
	private static RequestService client = OkHttpRequestService.getInstance();
	private String baseUrl;

	/**
	 * baseUrl is stored as given. Joining is plain string concatenation, so base "/api" plus path
	 * "/users" gives "/api/users". A missing or doubled slash is kept, and a null base yields
	 * "null/users".
	 */
	public ApiServiceImpl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public void upload(String url, byte[] data,
			ResultCallback<String> callback) {
		// upload sends the bytes with the client's putBinary, while uploadRaw uses postBinary; the
		// two differ only in that call.
		client.putBinary(baseUrl+url, data, callback);
	}

	@Override
	public void delete(String url, String jsonData,
			ResultCallback<String> callback) {
		client.deleteJson(baseUrl+url, jsonData, callback);
	}

	@Override
	public void remove(String url, String jsonData,
			ResultCallback<String> callback) {
		client.deleteJson(baseUrl+url, jsonData, callback);
	}
	
	@Override
	public void update(String url, String jsonData,
			ResultCallback<String> callback) {
		client.putJson(baseUrl+url, jsonData, callback);
	}
	
	@Override
	public void patch(String url, String jsonData,
			ResultCallback<String> callback) {
		// patch hands the body to the client's postString, whereas post uses postJson.
		client.postString(baseUrl+url, jsonData, callback);
	}
	
	@Override
	public String getToken() {
		return client.getToken();
	}

	@Override
	public void login(LoginModel model, ResultCallback<String> callback) {
		// The login path is fixed, so callers pass no url; the client's loginWithModel gets the
		// full url and the model.
		String url = baseUrl + "/login";
		client.loginWithModel(url, model, callback);
	}
	
	// the url is used as given, without the base url
	@Override
	public void getRaw(String url, ResultCallback<String> callback){
		client.getString(url, callback);
	}
	
	@Override
	public void loginByPhone(PhoneLoginModel model, ResultCallback<String> callback) {
		// Phone login uses "/login2" under the same base url and its own client method.
		String url = baseUrl + "/login2";
		client.loginWithPhoneModel(url, model, callback);
	}

	@Override
	public void put(String url, String jsonData, ResultCallback<String> callback) {
		client.putJson(baseUrl+url, jsonData, callback);
	}

	@Override
	public void uploadRaw(String url, byte[] data, ResultCallback<String> callback) {
		client.postBinary(baseUrl+url, data, callback);
	}

	@Override
	public void get(String url, ResultCallback<String> callback) {
		client.getString(baseUrl+url, callback);
	}

	@Override
	public void post(String url, String jsonData, ResultCallback<String> callback) {
		client.postJson(baseUrl+url, jsonData, callback);
	}
}

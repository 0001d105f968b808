/*
 * Declares a request contract in which no call returns its reply; each hands the reply text to a
 * ResultCallback instead. In ApiServiceImpl the url arguments are paths appended to getBaseUrl,
 * except in getRaw.
 */
package com.privizo.api;

import com.privizo.model.LoginModel;
import com.privizo.model.PhoneLoginModel;
import com.privizo.net.ResultCallback;

public interface ApiService {
	public String getBaseUrl();

	public void get(String url, ResultCallback<String> callback);

	public void post(String url, String jsonData,
			ResultCallback<String> callback);

	public void upload(String url, byte[] data, ResultCallback<String> callback);

	public void getRaw(String url, ResultCallback<String> callback);

	public void put(String url, String jsonData, ResultCallback<String> callback);

	public void uploadRaw(String url, byte[] data, ResultCallback<String> callback);

	public void delete(String url, String jsonData, ResultCallback<String> callback);

	public void remove(String url, String jsonData, ResultCallback<String> callback);

	public void update(String url, String jsonData, ResultCallback<String> callback);

	public void patch(String url, String jsonData, ResultCallback<String> callback);

	/**
	 * login and loginByPhone take model objects rather than JSON text. ApiServiceImpl sends them
	 * to the fixed paths "/login" and "/login2" under the base url.
	 */
	public void login(LoginModel model, ResultCallback<String> callback);

	public void loginByPhone(PhoneLoginModel model, ResultCallback<String> callback);

	/**
	 * ApiServiceImpl reads the token from its static client, so every instance returns the same
	 * client's value.
	 */
	public String getToken();
}

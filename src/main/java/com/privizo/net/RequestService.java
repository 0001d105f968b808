/*
 * Declares the asynchronous HTTP operations: GET, PUT, POST and DELETE variants with string, JSON
 * or byte-array bodies, plus two login calls, each reporting through a ResultCallback; getToken
 * answers synchronously.
 */
package com.privizo.net;

import com.privizo.model.LoginModel;
import com.privizo.model.PhoneLoginModel;

import okhttp3.ResponseBody;

public interface RequestService {

    void putBinary(String url, byte[] payload, ResultCallback<String> callback);

    /**
     * Delivers the raw response body instead of decoded text, for binary downloads.
     */
    void getBinary(String url, ResultCallback<ResponseBody> callback);

    String getToken();

    void deleteJson(String url, String payload, ResultCallback<String> callback);

    void deleteString(String url, ResultCallback<String> callback);

    void getString(String url, ResultCallback<String> callback);

    void loginWithModel(String path, LoginModel payload, ResultCallback<String> callback);

    void postBinary(String url, byte[] payload, ResultCallback<String> callback);

    void postString(String url, String payload, ResultCallback<String> callback);

    void putJson(String url, String payload, ResultCallback<String> callback);

    void loginWithPhoneModel(String path, PhoneLoginModel payload, ResultCallback<String> callback);

    void postJson(String url, String payload, ResultCallback<String> callback);

    void putString(String url, String payload, ResultCallback<String> callback);

}

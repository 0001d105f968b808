/*
 * Sends HTTP requests through one shared OkHttp client and reports each outcome to a
 * ResultCallback. Every request method builds its request with buildRequest, which adds JSON
 * Accept and Content-Type headers, the stored token as query parameters and an Authorization
 * header, and the root code header, then enqueues the call asynchronously. String results go
 * through StringCallback, which reads the body on the OkHttp thread and delivers the outcome on
 * the Android main thread, while binary downloads use BinaryCallback, which calls back on the
 * OkHttp thread. The token is static state, loaded from AppPrefs when the singleton is built and
 * replaced by the two login methods.
 */
package com.privizo.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privizo.BaseApplication;
import com.privizo.R;
import com.privizo.ai.light.Light;
import com.privizo.model.LoginModel;
import com.privizo.model.PhoneLoginModel;
import com.privizo.util.AppPrefs;
import com.privizo.util.JsonUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpRequestService implements RequestService {

    private static final String TAG = "AsyncHttpClient";
    /**
     * Created once, by getInstance, under the class lock.
     */
    private static volatile OkHttpRequestService instance;
    static final String ROOT_CODE_HEADER = "root_code";
    /**
     * Static, so every request shares it; set from AppPrefs when the client is built and replaced
     * after a successful login.
     */
    private static String token;
    static final String AUTH_HEADER = "Authorization";
    /**
     * Applied in milliseconds to the connect, write and read timeouts alike, so each phase may
     * take up to 60 seconds.
     */
    static final int TIMEOUT_MS = 60 * 1000;
    public static final MediaType JSON_TYPE = MediaType.parse("application/json");
    public static final MediaType TEXT_TYPE = MediaType.parse("text/plain");
    public static final MediaType BINARY_TYPE = MediaType.parse("application/binary");
    private OkHttpClient httpClient;
    /**
     * Sent as the root_code header only when non-null; null until setRootCode is called.
     */
    private String rootCode;
    /**
     * Static and shared: any StringCallback that sees HTTP 401 notifies it after the request's own
     * callback.
     */
    private static ResultCallback<String> unauthorizedListener;

    private  static long tokenTimestamp;

    private OkHttpRequestService() {
          initClient();
    }

    /**
     * Every call enters the class lock, so the first caller creates the instance and every later
     * caller gets that same one.
     */
    public static OkHttpRequestService getInstance() {
        synchronized (OkHttpRequestService.class) {
            if (instance == null) {
                instance = new OkHttpRequestService();
            }
        }
        return instance;
    }

    /**
     * Loads the saved token first, so requests sent before any login still carry it; the builder
     * copies the default client with the three timeouts set.
     */
    private void initClient() {
        token = AppPrefs.getToken();
        httpClient = new OkHttpClient();
        httpClient = httpClient.newBuilder()
                .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS).build();
    }

    public void setRootCode(String rootCode) {
        this.rootCode = rootCode;
    }

    /**
     * Reads AppPrefs on each call rather than the static field, so it returns whatever was last
     * saved.
     */
    @Override
    public String getToken() {
        return AppPrefs.getToken();
    }

    private Request.Builder buildRequest(String url) {
        if (token != null && token.length() > 3) {
            if (url.indexOf("?") > 0) {
                url = url + "&token=" + token + "&sign=" + Light.getInstance().getSignCode();
            } else {
                url = url + "?token=" + token + "&sign=" + Light.getInstance().getSignCode();
            }
        }
        Request.Builder builder = new Request.Builder().url(url);
        builder.header("Accept", "application/json");
        builder.header("Content-Type", "application/json");
        if (token != null && token.length() > 3) {
            builder.header(AUTH_HEADER, token);
        }
        if (getRootCode() != null) {
            builder.header(ROOT_CODE_HEADER, getRootCode());
        }
        return builder;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public String getRootCode() {
        return rootCode;
    }

    /**
     * Sends the payload as text/plain with POST; the outcome arrives on the main thread through
     * StringCallback.
     */
    @Override
    public void postString(String url, String payload, ResultCallback<String> callback) {
        RequestBody body = RequestBody.create(TEXT_TYPE, payload);
        Log.i(TAG, "PostString: " + url);
        Request request = this.buildRequest(url).post(body).build();
        httpClient.newCall(request).enqueue(new StringCallback(this, callback));
    }

    /**
     * Adapts OkHttp's background callbacks to a ResultCallback by posting each outcome to the
     * Android main thread; with a null callback the response is read and dropped.
     */
    public static class StringCallback implements Callback {

        OkHttpRequestService client;
        ResultCallback<String> callback;
        /**
         * Bound to the main looper, so every onSuccess or onFailure on the caller's callback runs
         * on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public StringCallback(OkHttpRequestService client, ResultCallback<String> callback) {
            this.client = client;
            this.callback = callback;
        }

        /**
         * Transport failures such as timeouts report code 0 with the localized network-error label
         * and the original exception.
         */
        @Override // okhttp3.Callback
        public void onFailure(Call call, final IOException e) {
            if (callback != null) {
                this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        try {
                            if (e instanceof SocketTimeoutException) {
                                StringCallback.this.callback.onFailure(0, BaseApplication.instance().getString(R.string.label_error_network_exception), e);
                            } else {
                                StringCallback.this.callback.onFailure(0, BaseApplication.instance().getString(R.string.label_error_network_exception), e);
                            }
                        } catch (Throwable e2) {
                            e2.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Responses of any HTTP status arrive here: 2xx goes to onSuccess with the body text,
         * others to onFailure with the status code, the body text as message and an exception
         * holding the status message.
         */
        @Override // okhttp3.Callback
        public void onResponse(Call call, final Response response) throws IOException {
            // Read here on the OkHttp thread, before posting, so no network I/O happens on the
            // main thread; it is read even when callback is null.
            final String resultStr = response.body().string();
            if (callback != null) {
                if (response.isSuccessful()) {
                    this.handler.post(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            try {
                                StringCallback.this.callback.onSuccess(resultStr);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }
                final Exception e = new Exception(response.message());
                this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        try {
                            StringCallback.this.callback.onFailure(response.code(), resultStr, e);
                            // Runs after the caller's onFailure and only when this request had a
                            // callback, so a 401 with a null callback notifies nobody.
                            if (response.code() == 401 && unauthorizedListener != null) {
                                unauthorizedListener.onFailure(response.code(), "Invalid Token", null);
                            }
                        } catch (Throwable e2) {
                            e2.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts the model as JSON; on success parses the body as a map, stores its token entry in the
     * static field and AppPrefs so later requests carry it, then passes the raw body on.
     */
    @Override // com.privizo.net.RequestService
    public void loginWithModel(String url, LoginModel body, final ResultCallback<String> callback) {
        String json = JsonUtil.toJson(body);
        postJson(url, json, new ResultCallback<String>() {
            @Override // com.privizo.net.ResultCallback
            public void onSuccess(String data) {
                // Runs inside StringCallback's try block on the main thread, so a body that fails
                // to parse is only printed and the caller's callback is never called.
                Map<String, String> loginResult = JsonUtil.fromJson(data, Map.class);
                // A body without a token key leaves the field null, so later requests carry no
                // token.
                OkHttpRequestService.token = loginResult.get("token");
                AppPrefs.saveToken(token);
                Log.i(OkHttpRequestService.TAG, "Token received");
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override // com.privizo.net.ResultCallback
            public void onFailure(int code, String msg, Throwable e) {
                if (callback != null) {
                    callback.onFailure(code, msg, e);
                }
            }
        });
    }

    /**
     * A null url returns at once without calling the callback, so the caller gets no result at
     * all.
     */
    @Override
    public void getBinary(String url, ResultCallback<ResponseBody> callback) {
        if (url == null) {
            return;
        }
        Log.i(TAG, "GetBinary: " + url);
        Request request = this.buildRequest(url).get().build();
        httpClient.newCall(request).enqueue(new BinaryCallback(this, callback));
    }

    /**
     * Same flow as loginWithModel but serialises a PhoneLoginModel; token handling is identical.
     */
    @Override
    public void loginWithPhoneModel(String url, PhoneLoginModel body, final ResultCallback<String> callback) {
        String json = JsonUtil.toJson(body);
        postJson(url, json, new ResultCallback<String>() {
            @Override // com.privizo.net.ResultCallback
            public void onSuccess(String data) {
                Map<String, String> loginResult = JsonUtil.fromJson(data, Map.class);
                OkHttpRequestService.token = loginResult.get("token");
                AppPrefs.saveToken(token);
                Log.i(OkHttpRequestService.TAG, "Token received");
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override // com.privizo.net.ResultCallback
            public void onFailure(int code, String msg, Throwable e) {
                if (callback != null) {
                    callback.onFailure(code, msg, e);
                }
            }
        });
    }

    /**
     * Uploads raw bytes as application/binary with PUT.
     */
    @Override // com.privizo.net.RequestService
    public void putBinary(String url, byte[] payload, ResultCallback<String> callback) {
        RequestBody body = RequestBody.create(BINARY_TYPE, payload);
        Log.i(TAG, "PutBinary: " + url);
        Request request = this.buildRequest(url).put(body).build();
        httpClient.newCall(request).enqueue(new StringCallback(this, callback));
    }

    /**
     * Replaces the static listener, so it applies to every request's 401 from then on.
     */
    public void setUnauthorizedListener(ResultCallback<String> listener) {
        unauthorizedListener = listener;
    }

    /**
     * Delivers binary results directly on OkHttp's callback thread, without posting to the main
     * thread, so callers must switch threads before touching UI.
     */
    public static class BinaryCallback implements Callback {

        OkHttpRequestService client;
        ResultCallback<ResponseBody> callback;

        public BinaryCallback(OkHttpRequestService client, ResultCallback<ResponseBody> callback) {
            this.client = client;
            this.callback = callback;
        }

        /**
         * Reports code 0 with the exception text as the message.
         */
        @Override // okhttp3.Callback
        public void onFailure(Call call, final IOException e) {
            if (callback != null) {
                callback.onFailure(0, e.toString(), e);
            }
        }

        /**
         * On a 2xx response with a body, hands the still-open ResponseBody to the caller, who must
         * read and close it; otherwise reads the body as error detail and reports the status code
         * and message.
         */
        @Override // okhttp3.Callback
        public void onResponse(Call call, final Response response) throws IOException {
            if (callback != null) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                    return;
                }
                Exception e = new Exception(response.body().string());
                callback.onFailure(response.code(), response.message(), e);
            }
        }
    }

    /**
     * Sends the payload as text/plain with PUT.
     */
    @Override // com.privizo.net.RequestService
    public void putString(String url, String payload, ResultCallback<String> callback) {
        RequestBody body = RequestBody.create(TEXT_TYPE, payload);
        Log.i(TAG, "PutString: " + url);
        Request request = this.buildRequest(url).put(body).build();
        httpClient.newCall(request).enqueue(new StringCallback(this, callback));
    }

    /**
     * A null url returns without any callback; otherwise a GET whose body text is delivered on the
     * main thread.
     */
    @Override // com.privizo.net.RequestService
    public void getString(String url, ResultCallback<String> callback) {
        if (url == null) {
            return;
        }
        Log.i(TAG, " GET:" + url);
        Request request = this.buildRequest(url).get().build();
        httpClient.newCall(request).enqueue(new StringCallback(this, callback));
    }


    /**
     * DELETE carrying a JSON body.
     */
    @Override // com.privizo.net.RequestService
    public void deleteJson(String url, String payload, ResultCallback<String> callback) {
        RequestBody body = RequestBody.create(JSON_TYPE, payload);
        Log.i(TAG, "Delete: " + url);
        Request request = this.buildRequest(url).delete(body).build();
        httpClient.newCall(request).enqueue(new StringCallback(this, callback));
    }

    /**
     * POST with a JSON body; also the transport both login methods use.
     */
    @Override // com.privizo.net.RequestService
    public void postJson(String url, String payload, ResultCallback<String> callback) {
        RequestBody body = RequestBody.create(JSON_TYPE, payload);
        Log.i(TAG, "PostJson: " + url);
        Request request = this.buildRequest(url).post(body).build();
        httpClient.newCall(request).enqueue(new StringCallback(this, callback));
    }

    /**
     * POST of raw bytes as application/binary; the reply is read as text.
     */
    @Override // com.privizo.net.RequestService
    public void postBinary(String url, byte[] payload, ResultCallback<String> callback) {
        RequestBody body = RequestBody.create(BINARY_TYPE, payload);
        Log.i(TAG, "PostBinary: " + url);
        Request request = this.buildRequest(url).post(body).build();
        httpClient.newCall(request).enqueue(new StringCallback(this, callback));
    }

    /**
     * DELETE without a body.
     */
    @Override // com.privizo.net.RequestService
    public void deleteString(String url, ResultCallback<String> callback) {
        Log.i(TAG, "Delete: " + url);
        Request request = this.buildRequest(url).delete().build();
        httpClient.newCall(request).enqueue(new StringCallback(this, callback));
    }

    /**
     * PUT with a JSON body.
     */
    @Override // com.privizo.net.RequestService
    public void putJson(String url, String payload, ResultCallback<String> callback) {
        RequestBody body = RequestBody.create(JSON_TYPE, payload);
        Log.i(TAG, "PutJson: " + url);
        Request request = this.buildRequest(url).put(body).build();
        httpClient.newCall(request).enqueue(new StringCallback(this, callback));
    }

}

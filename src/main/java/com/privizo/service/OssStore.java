/*
 * Talks to the OSS bucket through the Alibaba Cloud OSS Android SDK, with credentials fetched from
 * the app's own server. The constructor builds one OSSClient with fixed timeouts and retries. The
 * interface methods run synchronously and turn SDK exceptions into false, empty or zero results,
 * while the async methods return the SDK's task and report through the caller's callback. An
 * optional callbackUrl, set before an asynchronous file upload, asks OSS to notify that URL when
 * the object is stored. BUCKET is a public mutable static that DataCache reads for every upload
 * and download.
 */
package com.privizo.service;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;

import android.net.Uri;
import android.util.Log;

import com.privizo.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 用户存储阿里云服务.
 */

public final class OssStore implements ObjectStore {
    private static final String TAG = "OSSStoreService";

	/**
	 * Not final, so any code may repoint every later DataCache transfer to another bucket.
	 */
	public static String BUCKET = "privizo";
	private OSS client;
	/**
	 * Appended to the webUrl given to the constructor to form the address credentials are
	 * requested from.
	 */
	private static final String TOKEN_PATH = "/api/app/ali/token";
	/**
	 * An instance field initialiser, so it runs before the constructor body that parses it;
	 * BaseApplication.instance() must be available when an OssStore is built.
	 */
	private final String ENDPOINT = BaseApplication.instance().getAppConfig().getOssEndpoint();
	// 上传完成回调地址, 如果指定, 上传时附带回调参数.
	private String callbackUrl;

	public OssStore(String webUrl) {
        ClientConfiguration config = new ClientConfiguration();

        // 15,000 ms to connect and to read, at most 5 requests at once, and up to 2 retries of a
        // failed request.
        config.setConnectionTimeout(15 * 1000);
        config.setSocketTimeout(15 * 1000);
        config.setMaxConcurrentRequest(5);
        config.setMaxErrorRetry(2);
        // The SDK sends requests to an IP endpoint with this Host header.
        config.setIpWithHeader(Uri.parse(ENDPOINT).getAuthority());

        // The provider requests temporary credentials from webUrl plus /api/app/ali/token, so each
        // OssStore's webUrl decides which server supplies its credentials.
        OSSAuthCredentialsProvider tokenProvider = new OSSAuthCredentialsProvider(webUrl +
                TOKEN_PATH);

	    this.client = new OSSClient(BaseApplication.instance(),
                ENDPOINT, tokenProvider, config);
	}


    // 1 上传文件.
    @Override
    public boolean putFile(String bucketName, String objectName, File file) {

        // These two checks only log; the request is still built and sent either way.
        if (!file.exists()) {
            Log.e(TAG, "文件不存在." + file.getAbsolutePath());

        }

        if (!file.canRead()) {
            Log.e(TAG, "文件不可读取." + file.getAbsolutePath());

        }

        PutObjectRequest uploadRequest = new PutObjectRequest(bucketName, objectName, file.getPath());
        try {
			// putObject blocks the calling thread until OSS replies.
			PutObjectResult uploadResult = client.putObject(uploadRequest);
            Log.i(TAG, " [putFile] Success. " + uploadResult.getETag() + " " + uploadResult.getServerCallbackReturnBody());
            return true;

        } catch (ClientException e) {
			e.printStackTrace();

		} catch (ServiceException e) {
            // 服务异常
            Log.e(TAG, "[putFile] Failed RequestId: " + e.getRequestId() + " ErrorCode: " + e.getErrorCode()
                    + " HostId : " + e.getHostId() + " RawMessage : " + e.getRawMessage());
        }

        // Either exception type ends here as false, so the caller cannot tell a client error from
        // a service error.
        return false;
	}

    // 2 上传二进制字节
    @Override
    public boolean putBytes(String bucketName, String objectName, byte[] bytes) {
        // Same as putFile but the body is the byte array, so the whole payload must already be in
        // memory.
        PutObjectRequest request = new PutObjectRequest(bucketName, objectName, bytes);

        try {
            PutObjectResult result = client.putObject(request);
            Log.d(TAG, "putBytes 成功. ETag :" + result.getETag() + " RequestId: " + result.getRequestId());
            return true;

        } catch (ClientException e) {
            e.printStackTrace();

        } catch (ServiceException e) {
            Log.e(TAG, "RequestId : " + e.getRequestId() + " ErrorCode " + e.getErrorCode() + " HostId " + e.getHostId()
                    + " RawMessage " + e.getRawMessage());
        }

        return false;
    }

    // 3. 按照分片上传
    @Override
    public boolean putPart(String bucketName, String objectName, int partNumber,
                                          byte[] data) {
        AppendObjectRequest request = new AppendObjectRequest(bucketName,
                objectName, data);
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setContentType("application/octet-stream");

        request.setMetadata(objectMetadata);
        // partNumber is passed straight through as the append position of the request.
        request.setPosition(partNumber);

        try {
            // The append result is discarded; only success or failure is reported.
            client.appendObject(request);

            return true;

        } catch (ClientException e) {
            e.printStackTrace();

        } catch (ServiceException e) {
            Log.e(TAG, "RequestId : " + e.getRequestId() + " ErrorCode " + e.getErrorCode() + " HostId " + e.getHostId()
                    + " RawMessage " + e.getRawMessage());
        }

        return false;
    }

    // 4 异步上传文件.
    public OSSAsyncTask asyncPutFile(String bucketName,
                                                String objectName,
                                                File file,
                                                OSSProgressCallback<PutObjectRequest> progressCallback,
                                 OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {

        // The returned SDK task lets the caller cancel the upload or wait on it.
        Log.i(TAG, " [asyncPutFile] " + bucketName + " " + objectName + " " + file.getPath());

        PutObjectRequest uploadRequest = new PutObjectRequest(bucketName, objectName, file.getPath());

        // 指定Oss完成回调
        if(callbackUrl != null) {
            // Double-brace initialisation makes an anonymous HashMap subclass; OSS replaces
            // ${object} with the object name in the body it posts to callbackUrl.
            uploadRequest.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", callbackUrl);
                    put("callbackBody", "filename=${object}");
                }
            });
        }

        // 设置进度条回调

        uploadRequest.setProgressCallback(progressCallback);

        // 异步上传文件
        return client.asyncPutObject(uploadRequest, callback);
    }

    // 5 异步上传文件, 基于分片上传, 小文件
    public OSSAsyncTask asyncPutPart(String bucketName, String objectName, int partNumber,
                                                    byte[] data,
                                                    OSSProgressCallback<AppendObjectRequest> progressCallback,
                                                    OSSCompletedCallback<AppendObjectRequest,
                                                            AppendObjectResult> callback) {

        // Builds the same append request as putPart, with the progress callback attached, and
        // returns without waiting.
        AppendObjectRequest request = new AppendObjectRequest(bucketName,
                objectName, data);
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setContentType("application/octet-stream");

        request.setMetadata(objectMetadata);
        request.setPosition(partNumber);
        request.setProgressCallback(progressCallback);

        return client.asyncAppendObject(request, callback);
    }

    // 6 异步下载文件
    public OSSAsyncTask asyncGetFile(String bucketName,
                                                String objectName,
                                                 OSSCompletedCallback<GetObjectRequest, GetObjectResult>
                                         callback) {
        // Requests the whole object; the response stream is handed to the callback unread.
        GetObjectRequest request = new GetObjectRequest(bucketName, objectName);

        return client.asyncGetObject(request, callback);
    }

    // 7 直接获取文件返回字节数组.
    @Override
    public byte[] getBytes(String bucketName, String objectName, int start, int end) {
        GetObjectRequest request = new GetObjectRequest(bucketName, objectName);
        // The range follows HTTP Range rules with both ends inclusive: start 0 and end 1023 ask
        // for the first 1,024 bytes.
        request.setRange(new Range(start, end));

        // The buffer is written only in onSuccess. After a failure, of the request or of reading
        // the object, the method returns an empty array.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        OSSAsyncTask task = client.asyncGetObject(request, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {

                // The stream is copied in 2,048-byte chunks, then closed.
                byte[] data = new byte[2048];
                int len = 0;

                try (InputStream inputStream = result.getObjectContent()) {
                    while((len=inputStream.read(data))!=-1) {
                        buffer.write(data,0,len);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // reset discards bytes already copied, so a read that fails midway gives an
                    // empty array rather than a partial one.
                    buffer.reset();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Failures are only logged; buffer stays empty.
                if (clientException != null) {
                    clientException.printStackTrace();
                }

                if (serviceException != null) {
                    // 服务异常
                    Log.e(TAG, "RequestId : " + serviceException.getRequestId() + " ErrorCode " + serviceException.getErrorCode()
                            + " HostId " + serviceException.getHostId() + " RawMessage " + serviceException.getRawMessage());
                }
            }
        });

        // 阻塞
        task.waitUntilFinished();
        // An empty array stands for any failure as well as for an object with no bytes.
        return buffer.toByteArray();
    }

    /**
	 * 设置上传完成的回调地址.
	 *
	 * @param callbackUrl 服务器回调地址
	 */
	public void setCallbackUrl(String callbackUrl) {
		// Read by asyncPutFile only; putFile and putBytes never attach a callback.
		this.callbackUrl = callbackUrl;
	}

	public String getCallbackUrl() {
		return this.callbackUrl;
	}


    /**
     * 同步下载文件到本地.
     *
     * @param file 本地文件
     */
    @Override
    public long downloadToFile(String bucketName, String objectName, File file) {
        GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, objectName);
        GetObjectResult getObjectResult;
        try {
            // A failed request returns 0, the same value a zero-length object gives.
            getObjectResult = client.getObject(getObjectRequest);
        } catch (ClientException e) {
            e.printStackTrace();
            return 0L;
        } catch (ServiceException e) {
            e.printStackTrace();
            return 0L;
        }

        // 文件下载
        // Both streams are closed however the copy ends; a failed copy returns 0, as a failed
        // request does.
        try (FileOutputStream outputStream = new FileOutputStream(file);
             InputStream in = getObjectResult.getObjectContent()) {
            byte[] buffer = new byte[1024];
            int ch = 0;

            // Copies in 1,024-byte chunks; FileOutputStream opens without append, so any existing
            // file is overwritten.
            while((ch=in.read(buffer))>0) {
                outputStream.write(buffer, 0, ch);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            return 0L;
        }

        // Returns the length reported in the response metadata, not a count of the bytes written.
        return getObjectResult.getContentLength();
    }
}

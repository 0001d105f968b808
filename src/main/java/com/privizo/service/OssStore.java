package com.privizo.service;

import a.a.a.a.a.l.b1;
import a.a.a.a.a.l.c1;
import a.a.a.a.a.l.f1;
import a.a.a.a.a.l.w0;
import a.a.a.a.a.l.y;
import a.a.a.a.a.l.z;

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
	 * BUCKET is mutable, and every later use of OssStore.BUCKET sees a change to it.
	 */
	public static String BUCKET = "privizo";
	private a.a.a.a.a.c client;
	private static final String TOKEN_PATH = "/api/app/ali/token";
	/**
	 * Every client built here uses this endpoint.
	 */
	private static final String ENDPOINT = "https://oss-cn-shenzhen.aliyuncs.com";
	// 上传完成回调地址, 如果指定, 上传时附带回调参数.
	private String callbackUrl;

	public OssStore(String webUrl) {
        a.a.a.a.a.a_2 config = new a.a.a.a.a.a_2();

        config.a(15 * 1000);
        config.e(15 * 1000);
        config.b(5);
        config.c(2);

        a.a.a.a.a.i.i.b_2 tokenProvider = new a.a.a.a.a.i.i.b_2(webUrl +
                TOKEN_PATH);

	    this.client = new a.a.a.a.a.d(BaseApplication.instance(),
                ENDPOINT, tokenProvider, config);
	}


    // 1 上传文件.
    @Override
    public boolean putFile(String bucketName, String objectName, File file) {

        // Both checks only log, and the request is still built and sent.
        if (!file.exists()) {
            Log.e(TAG, "文件不存在." + file.getAbsolutePath());

        }

        if (!file.canRead()) {
            Log.e(TAG, "文件不可读取." + file.getAbsolutePath());

        }

        b1 uploadRequest = new b1(bucketName, objectName, file.getPath());
        try {
			c1 uploadResult = client.a(uploadRequest);
            Log.i(TAG, " [putFile] Success. " + uploadResult.f() + " " + uploadResult.g());
            // True only when the call returns without throwing. Either exception type leads to
            // false.
            return true;

        } catch (a.a.a.a.a.b_2 e) {
			e.printStackTrace();

		} catch (a.a.a.a.a.f e) {
            // 服务异常
            Log.e(TAG, "[putFile] Failed RequestId: " + e.g() + " ErrorCode: " + e.a()
                    + " HostId : " + e.c() + " RawMessage : " + e.f());
        }

        return false;
	}

    // 2 上传二进制字节
    @Override
    public boolean putBytes(String bucketName, String objectName, byte[] bytes) {
        b1 request = new b1(bucketName, objectName, bytes);

        try {
            c1 result = client.a(request);
            Log.d(TAG, "putBytes 成功. ETag :" + result.f() + " RequestId: " + result.b());
            return true;

        } catch (a.a.a.a.a.b_2 e) {
            e.printStackTrace();

        } catch (a.a.a.a.a.f e) {
            Log.e(TAG, "RequestId : " + e.g() + " ErrorCode " + e.a() + " HostId " + e.c()
                    + " RawMessage " + e.f());
        }

        return false;
    }

    // 3. 按照分片上传
    @Override
    public boolean putPart(String bucketName, String objectName, int partNumber,
                                          byte[] data) {
        a.a.a.a.a.l.c request = new a.a.a.a.a.l.c(bucketName,
                objectName, data);
        w0 objectMetadata = new w0();
        objectMetadata.e("application/octet-stream");

        request.a(objectMetadata);
        request.a(partNumber);

        try {
            client.a(request);

            return true;

        } catch (a.a.a.a.a.b_2 e) {
            e.printStackTrace();

        } catch (a.a.a.a.a.f e) {
            Log.e(TAG, "RequestId : " + e.g() + " ErrorCode " + e.a() + " HostId " + e.c()
                    + " RawMessage " + e.f());
        }

        return false;
    }

    // 4 异步上传文件.
    public a.a.a.a.a.k.h asyncPutFile(String ossKey,
                                                String path,
                                                File file,
                                                a.a.a.a.a.h.b_2<b1> progressCallback,
                                 a.a.a.a.a.h.a_2<b1, c1> callback) {

        // ossKey is used as the bucket name and path as the object name, matching how DataCache
        // passes them.
        Log.i(TAG, " [asyncPutFile] " + ossKey + " " + path + " " + file.getPath());

        b1 uploadRequest = new b1(ossKey, path, file.getPath());

        // 指定Oss完成回调
        if(callbackUrl != null) {
            // Double-brace initialization creates an anonymous HashMap subclass that holds a
            // reference to this OssStore.
            uploadRequest.a(new HashMap<String, String>() {
                {
                    put("callbackUrl", callbackUrl);
                    put("callbackBody", "filename=${object}");
                }
            });
        }

        // 设置进度条回调

        uploadRequest.a(progressCallback);

        // 异步上传文件
        a.a.a.a.a.k.h task = client.a(uploadRequest, callback);

        return task;
    }

    // 5 异步上传文件, 基于分片上传, 小文件
    public a.a.a.a.a.k.h asyncPutPart(String bucketName, String objectName, int partNumber,
                                                    byte[] data,
                                                    a.a.a.a.a.h.b_2<a.a.a.a.a.l.c> progressCallback,
                                                    a.a.a.a.a.h.a_2<a.a.a.a.a.l.c,
                                                            a.a.a.a.a.l.d> callback) {

        a.a.a.a.a.l.c request = new a.a.a.a.a.l.c(bucketName,
                objectName, data);
        w0 objectMetadata = new w0();
        objectMetadata.e("application/octet-stream");

        request.a(objectMetadata);
        request.a(partNumber);
        request.a(progressCallback);

        a.a.a.a.a.k.h task = client.a(request, callback);

        return task;
    }

    // 6 异步下载文件
    public a.a.a.a.a.k.h asyncGetFile(String bucketName,
                                                String objectName,
                                                 a.a.a.a.a.h.a_2<y, z>
                                         callback) {
        y request = new y(bucketName, objectName);

        a.a.a.a.a.k.h task = client.a(request, callback);

        return task;
    }

    // 7 直接获取文件返回字节数组.
    @Override
    public byte[] getBytes(String bucketName, String objectName, int start, int end) {
        y request = new y(bucketName, objectName);
        request.a(new f1(start, end));

        // The buffer is written only in onSuccess. After a failure the method returns an empty
        // array.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        a.a.a.a.a.k.h task = client.a(request, new a.a.a.a.a.h.a_2<y, z>() {
            @Override
            public void onSuccess(y request, z result) {

                InputStream inputStream = result.h();
                // The stream is copied in 2,048-byte chunks.
                byte[] data = new byte[2048];
                int len = 0;

                try {
                    while((len=inputStream.read(data))!=-1) {
                        buffer.write(data,0,len);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(y request, a.a.a.a.a.b_2 clientException, a.a.a.a.a.f serviceException) {
                if (clientException != null) {
                    clientException.printStackTrace();
                }

                if (serviceException != null) {
                    // 服务异常
                    Log.e(TAG, "RequestId : " + serviceException.g() + " ErrorCode " + serviceException.a()
                            + " HostId " + serviceException.c() + " RawMessage " + serviceException.f());
                }
            }
        });

        // 阻塞
        task.e();
        return buffer.toByteArray();
    }

    /**
	 * 设置上传完成的回调地址.
	 *
	 * @param callbackUrl 服务器回调地址
	 */
	public void setCallbackUrl(String callbackUrl) {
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
        y getObjectRequest = new y(bucketName, objectName);
        z getObjectResult;
        try {
            // Either exception type makes the method return 0 and leaves the file untouched.
            getObjectResult = client.a(getObjectRequest);
        } catch (a.a.a.a.a.b_2 e) {
            e.printStackTrace();
            return 0L;
        } catch (a.a.a.a.a.f e) {
            e.printStackTrace();
            return 0L;
        }

        // 文件下载
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            InputStream in = getObjectResult.h();
            byte[] buffer = new byte[1024];
            int ch = 0;

            // The copy stops when read returns 0 or -1.
            while((ch=in.read(buffer))>0) {
                outputStream.write(buffer, 0, ch);
            }

            outputStream.close();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return getObjectResult.f();
    }
}

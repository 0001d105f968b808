package com.privizo.service;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

import java.io.File;

/**
 * 对象存储服务.
 */

public interface ObjectStore {

    /// 上传文件
	public boolean putFile(String bucketName, String objectName, File file);

    /// 上传文件，二进制类型
    public boolean putBytes(String bucketName, String objectName, byte[] bytes);

    // 分片上传.
    public boolean putPart(String bucketName, String objectName, int partNumber, byte[] bytes);


    // 下载文件，二进制类型
    public byte[] getBytes(String bucketName, String objectName, int offset, int lineNum);
    // 二进制文件直接下载到本地文件.
    public long downloadToFile(String bucketName, String objectName, File file)
            throws ClientException, ServiceException;
}

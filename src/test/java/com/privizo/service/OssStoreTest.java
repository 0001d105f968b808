package com.privizo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.caldato.AppTest;
import com.privizo.BaseApplication;
import com.privizo.util.FileUtil;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import loopback.ObjectStoreServer;

public class OssStoreTest extends AppTest {

    static OssStore store() {
        return new OssStore(BaseApplication.instance().getAppConfig().getOssConfig());
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void syncCallsMoveBytes() throws Exception {
        OssStore store = store();
        String bucket = OssStore.BUCKET;
        File file = new File(Environment.getExternalStorageDirectory(), "up.bin");
        Files.write(file.toPath(), bytes("file body"));
        assertTrue(store.putFile(bucket, "dir/up.bin", file));
        assertArrayEquals(bytes("file body"), ObjectStoreServer.object("dir/up.bin"));

        assertTrue(store.putBytes(bucket, "b.bin", bytes("0123456789")));
        assertArrayEquals(bytes("2345"), store.getBytes(bucket, "b.bin", 2, 5));

        File out = new File(Environment.getExternalStorageDirectory(), "down.bin");
        assertEquals(10L, store.downloadToFile(bucket, "b.bin", out));
        assertArrayEquals(bytes("0123456789"), Files.readAllBytes(out.toPath()));

        // Parts are appended at the position given as the part number.
        assertTrue(store.putPart(bucket, "p.bin", 0, bytes("abc")));
        assertTrue(store.putPart(bucket, "p.bin", 3, bytes("de")));
        assertArrayEquals(bytes("abcde"), ObjectStoreServer.object("p.bin"));
    }

    @Test
    public void failuresReturnFalseEmptyOrZero() throws Exception {
        OssStore store = store();
        String bucket = OssStore.BUCKET;
        assertTrue(store.putPart(bucket, "p.bin", 0, bytes("abc")));
        assertFalse(store.putPart(bucket, "p.bin", 1, bytes("x")));
        assertArrayEquals(bytes("abc"), ObjectStoreServer.object("p.bin"));

        assertEquals(0, store.getBytes(bucket, "missing.bin", 0, 3).length);
        File out = new File(Environment.getExternalStorageDirectory(), "kept.bin");
        Files.write(out.toPath(), bytes("kept"));
        assertEquals(0L, store.downloadToFile(bucket, "missing.bin", out));
        assertArrayEquals(bytes("kept"), Files.readAllBytes(out.toPath()));
        // A local file that cannot be written is no download either.
        assertTrue(store.putBytes(bucket, "b.bin", bytes("0123456789")));
        assertEquals(0L, store.downloadToFile(bucket, "b.bin", new File(out, "in-a-file.bin")));

        // A store whose token service does not answer sends nothing.
        OssStore noToken = new OssStore("http://127.0.0.1:1");
        assertFalse(noToken.putBytes(bucket, "x.bin", bytes("x")));
        assertNull(ObjectStoreServer.object("x.bin"));
    }

    @Test
    public void asyncPutAndGetFile() throws Exception {
        OssStore store = store();
        File file = new File(Environment.getExternalStorageDirectory(), "async.bin");
        Files.write(file.toPath(), bytes("async body"));
        AtomicReference<Object> put = new AtomicReference<>();
        store.asyncPutFile(OssStore.BUCKET, "a/async.bin", file, null,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        put.set(result.getETag());
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException c,
                                          ServiceException s) {
                        put.set(c != null ? c : s);
                    }
                }).waitUntilFinished();
        assertTrue(String.valueOf(put.get()), put.get() instanceof String);
        assertArrayEquals(bytes("async body"), ObjectStoreServer.object("a/async.bin"));

        AtomicReference<Object> got = new AtomicReference<>();
        store.asyncGetFile(OssStore.BUCKET, "a/async.bin",
                new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        got.set(FileUtil.readStream(result.getObjectContent()));
                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException c,
                                          ServiceException s) {
                        got.set(c != null ? c : s);
                    }
                }).waitUntilFinished();
        assertArrayEquals(bytes("async body"), (byte[]) got.get());
    }
}

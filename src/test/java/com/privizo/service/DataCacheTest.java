package com.privizo.service;

import static com.privizo.service.OssStoreTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.caldato.AppTest;
import com.caldato.BlockingSleep;
import com.privizo.BaseApplication;
import com.privizo.net.ResultCallback;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import loopback.Loopback;
import loopback.ObjectStoreServer;

public class DataCacheTest extends AppTest {

    private static final String DIR = "LifeData";
    private static final long OLD = 2 * 60 * 1000;

    private final List<Object> results = new CopyOnWriteArrayList<>();

    private final ResultCallback<Object> callback = new ResultCallback<Object>() {
        @Override
        public void onSuccess(Object data) {
            results.add(data instanceof byte[] ? new String((byte[]) data) : "ok " + data);
        }

        @Override
        public void onFailure(int code, String message, Throwable throwable) {
            results.add(code);
        }
    };

    private static DataCache cache(String baseUrl) {
        return new DataCache(baseUrl, DIR, "u7");
    }

    private static DataCache cache() {
        return cache(BaseApplication.instance().getAppConfig().getOssConfig());
    }

    private static File dataFile(String name, String body, long age) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), DIR + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(body));
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private Object result(int index) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() <= index; i++) {
            Thread.sleep(20);
        }
        return results.get(index);
    }

    @SuppressWarnings("unchecked")
    private <T> ResultCallback<T> callback() {
        return (ResultCallback<T>) (ResultCallback<?>) callback;
    }

    @Test
    public void uploadFileByNameStoresUnderRemotePrefix() throws Exception {
        dataFile("2024-05-dev.dat", "dated", 0);
        dataFile("dev.dat", "plain", 0);
        DataCache cache = cache();
        assertTrue(cache.uploadFileByName("2024-05-dev.dat"));
        assertArrayEquals(bytes("dated"), ObjectStoreServer.object("u7/2024/05/dev.dat"));
        assertTrue(cache.uploadFileByName("dev.dat"));
        assertArrayEquals(bytes("plain"), ObjectStoreServer.object("u7/dev.dat"));
        assertFalse(cache.uploadFileByName("missing.dat"));
    }

    @Test
    @Config(shadows = BlockingSleep.class)
    public void firstScanUploadsOldUnmarkedDataFilesAndMarksThem() throws Exception {
        File old = dataFile("2024-05-old.dat", "old", OLD);
        File done = dataFile("2024-05-done.dat", "done", OLD);
        new File(done.getPath() + ".s").createNewFile();
        File fresh = dataFile("2024-05-new.dat", "new", 0);
        BlockingSleep.SLEEPS.drainPermits();

        cache().startUploadLoop();
        assertTrue(BlockingSleep.SLEEPS.tryAcquire(30, TimeUnit.SECONDS));

        assertArrayEquals(bytes("old"), ObjectStoreServer.object("u7/2024/05/old.dat"));
        assertTrue(new File(old.getPath() + ".s").exists());
        assertNull(ObjectStoreServer.object("u7/2024/05/done.dat"));
        assertNull(ObjectStoreServer.object("u7/2024/05/done.s.dat"));
        assertNull(ObjectStoreServer.object("u7/2024/05/new.dat"));
        assertFalse(new File(fresh.getPath() + ".s").exists());
        assertTrue(done.exists() && fresh.exists());
    }

    @Test
    public void uploadFileAsyncDeletesEmptyFileAndReportsSuccess() throws Exception {
        File empty = dataFile("2024-05-empty.dat", "", 0);
        dataFile("2024-05-full.dat", "full", 0);
        cache().uploadFileAsync("2024-05-empty.dat", callback());
        assertEquals("ok File is empty.", result(0));
        assertFalse(empty.exists());
        assertNull(ObjectStoreServer.object("u7/2024/05/empty.dat"));

        cache().uploadFileAsync("2024-05-full.dat", callback());
        assertEquals("ok null", result(1));
        assertArrayEquals(bytes("full"), ObjectStoreServer.object("u7/2024/05/full.dat"));

        // Without a token nothing is stored and the upload reports status 100.
        Loopback.reset();
        cache("http://127.0.0.1:1").uploadFileAsync("2024-05-full.dat", callback());
        assertEquals(100, result(2));
        assertNull(ObjectStoreServer.object("u7/2024/05/full.dat"));

        // A file that is not there fails with the same status.
        cache().uploadFileAsync("2024-05-none.dat", callback());
        assertEquals(100, result(3));
    }

    @Test
    public void downloadFilePrefersTheLocalCopy() throws Exception {
        OssStore store = OssStoreTest.store();
        assertTrue(store.putBytes(OssStore.BUCKET, "u7/2024/05/a.dat", bytes("remote a")));
        assertTrue(store.putBytes(OssStore.BUCKET, "u7/2024/05/b.dat", bytes("remote b")));
        dataFile("u7/2024/05/a.dat", "local a", 0);

        DataCache cache = cache();
        cache.downloadFile("u7/2024/05/a.dat", callback());
        assertEquals("local a", results.get(0));
        cache.downloadFile("u7/2024/05/b.dat", callback());
        assertEquals("remote b", result(1));
        cache.downloadFile("u7/2024/05/c.dat", callback());
        assertEquals(101, result(2));
    }
}

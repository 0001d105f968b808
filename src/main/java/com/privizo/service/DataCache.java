/*
 * Keeps data files in a folder under external storage and copies them to the OSS bucket named by
 * OssStore.BUCKET. A background loop started by startUploadLoop scans the folder about once an
 * hour. It uploads each settled .dat file through uploadFileByName and leaves a .s marker beside
 * it so later scans skip it. uploadFileAsync sends one named file without waiting, and
 * downloadFile serves an object from the same folder if present, else fetches it from OSS. Remote
 * names on upload are built from remotePrefix; the OssStore in store is built once in the
 * constructor, while the synchronous upload makes its own.
 */
package com.privizo.service;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.privizo.net.ResultCallback;
import com.privizo.util.DirUtil;
import com.privizo.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 功能: 缓存文件数据, 并且负责上传到云端.
 */
public final class DataCache {
    private static final String TAG = "DataCacheService";

    private String baseUrl;
    private String dirName;

    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000; the loop sleeps out whatever part of
     * it a scan did not use.
     */
    private long scanIntervalMs = 1000 * 60 * 60;
    private String remotePrefix;
    /**
     * Shared by uploadFileAsync and downloadFile; uploadFileByName builds its own OssStore
     * instead.
     */
    private OssStore store;


    // 缓存并且上传文件, 需要设置云端路径前缀
	public DataCache(String baseUrl, String cacheRootName, String remotePrefix) {
		this.baseUrl = baseUrl;
		this.dirName = cacheRootName;
        this.remotePrefix = remotePrefix;

        // oss_store
        this.store = new OssStore(this.baseUrl);
	}

	// 扫描目录下的文件，上传到云端
	private void scanAndUpload() {
		// 1. 扫描并且上传
        File rootFile = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + dirName);

		// A missing folder, or a plain file with that name, means nothing to upload in this pass.
		if (!rootFile.exists() || !rootFile.isDirectory()) {
			return;
		}

		final File[] listFiles = rootFile.listFiles();
		// listFiles returns null on an I/O error as well as for a non-directory, so both null and
		// empty end the pass before cleanDir runs.
		if (listFiles == null || listFiles.length == 0) {
			// 没有数据需要处理.
			return;
		}

		for(File f : listFiles) {
			if (f == null) {
				continue;
			}
            // Only regular files ending in .dat are sent; .s markers and anything else in the
            // folder are ignored.
            if (!f.exists() || f.isDirectory() || !f.getName().endsWith(".dat")) {
                continue;
            }

			// 确保数据是修改以后至少1分钟
            long modified = f.lastModified();
            // A file modified within the last 60,000 ms waits for a later pass: one modified 30 s
            // ago is skipped, one modified 90 s ago is sent.
            if(System.currentTimeMillis() - modified < 1000*60) {
                continue;
            }

			// 已有上传完成标记的文件跳过, 避免重复上传
			File doneFile = new File(Environment.getExternalStorageDirectory().getPath()
                    + File.separator + dirName + File.separator + f.getName() + ".s");
			// The marker for a.dat is a.dat.s in the same folder; its presence is the only record
			// that a file was sent, so deleting markers causes re-upload.
			if (doneFile.exists()) {
				continue;
			}

			// 上传文件到OSS.
			boolean isOk = uploadFileByName(f.getName());

			if (isOk) {
				try {
					// If the marker cannot be created, the upload still happened but the next pass
					// will send the file again.
					doneFile.createNewFile();

                    Log.i(TAG, "[Success: upload file]: "
                            + f.getName());

				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				Log.e(TAG, "[Failed: uploaded file]: "
						+ f.getName());
			}

		}

		// 2. 上传结束后处理缓存目录
		DirUtil.cleanDir(dirName);

	}


    /// 开始循环扫描缓存文件, 并且进行上传.
    public void startUploadLoop() {
		// 在子线程中循环执行.
		Executor executor = Executors.newSingleThreadExecutor();
		// Each call creates a new single-thread executor, so calling this twice runs two
		// independent loops over the same folder.
		executor.execute(new Runnable() {
			@Override public void run() {
				// The loop has no exit condition, so the task never returns its thread to the
				// executor.
				while (true) {
					long begin = System.currentTimeMillis();

					try {
						scanAndUpload();

						// The interval is measured from the start of a scan: a scan taking 5
						// minutes is followed by a 55-minute sleep, and one taking over an hour by
						// none.
						long pass = System.currentTimeMillis() - begin;
						if (pass < scanIntervalMs) {
							SystemClock.sleep(scanIntervalMs - pass);
						}
					} catch (Throwable e) {
						// A throw skips the sleep, so the next scan starts at once.
						e.printStackTrace();
					}
				}
			}
		});
    }

    // 1 上传文件
    /**
     * 将目录下的指定文件上传到OSS.
	 *
     * @param filename
     */
    public boolean uploadFileByName(String filename) {
        // 上传内容到OSS.
        File dataFile = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + this.dirName + File.separator + filename);

        if (dataFile.exists()) {
            // A fresh OssStore, so this synchronous put does not share the client held in store.
            OssStore oss = new OssStore(this.baseUrl);

            String objName = filename;
            // 如果是标准生成的文件名称, 进行分目录存储.
            String[] parts = filename.replace(".dat", "").split("-");
            // A name with three dash-separated parts after removing .dat is stored in nested
            // folders: abc-12-7.dat becomes remotePrefix/abc/12/7.dat, while x.dat goes to
            // remotePrefix/x.dat. replace removes every .dat in the name, not only a trailing one.
            if (parts.length == 3) {
                objName = this.remotePrefix + "/" + parts[0] +
                        "/" + parts[1] + "/" + parts[2] + ".dat";
            } else {
                objName = this.remotePrefix + "/" + filename;
            }

            // putFile blocks until OSS answers and returns false on a client or service error; the
            // scan then logs an error and retries on its next pass.
            return oss.putFile(OssStore.BUCKET, objName, dataFile);
		} else {
			Log.e(TAG, "The File does not existed. " + dataFile.getPath());
		}

		return false;
    }


    // 2 异步上传文件
    public void uploadFileAsync(String filename, final ResultCallback<String> callback) {
        // 上传数据文件到OSS.
        File dataFile = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + File.separator + this.dirName + File.separator + filename);

        if (dataFile.exists()) {
            String objName = filename;
            // 如果是标准生成的文件名称, 进行分目录存储.
            String[] parts = filename.replace(".dat", "").split("-");
            if (parts.length == 3) {
                objName = this.remotePrefix + "/" + parts[0] +
                        "/" + parts[1] + "/" + parts[2] + ".dat";
            } else {
                objName = this.remotePrefix + "/" + filename;
            }

            // An empty file is deleted and reported as success with the text File is empty.,
            // without contacting OSS.
            if (dataFile.length() == 0) {
                dataFile.delete();
                callback.onSuccess("File is empty.");
                return;
            }

            // No progress callback is passed; on success the caller receives the body returned by
            // the OSS server callback, if any.
            this.store.asyncPutFile(OssStore.BUCKET, objName,
                    dataFile, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                        @Override
                        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                            if(callback != null) {
                                callback.onSuccess(result.getServerCallbackReturnBody());
                            }
                        }

                        @Override
                        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                            Log.e(TAG, "uploadFile() -> onFailure()."
                                    + (serviceException != null ? serviceException.getRawMessage() : null));

                            if (callback != null) {
                                // Upload failures report status 100 with the client exception's
                                // message and the service exception as the throwable; either may
                                // be null.
                                callback.onFailure(100,
                                        clientException != null ? clientException.getMessage() : null,
                                        serviceException);
                            }
                        }
                    });
        } else {
            Log.e(TAG, "The File does not existed. " + dataFile.getPath());
            if (callback != null) {
                callback.onFailure(100, "The File does not existed.", null);
            }
        }
    }


	// 3 下载文件
	/**
	 * 异步下载文件. 优先判断本地是否存在, 如存在直接返回. 如果不存在, 从远程下载.
	 *
	 * @param objectName 上传到OSS的对象名称.
	 */
	public void downloadFile(String objectName, final ResultCallback<byte[]> callback) {
		File cacheFile = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + File.separator + this.dirName + File.separator + objectName);
		// A cached copy is read synchronously and delivered on the calling thread; the remote
		// branch calls back from the OSS SDK's callback instead.
		if(cacheFile.exists()) {
			if (callback != null) {
				callback.onSuccess(FileUtil.readFile(cacheFile.getAbsolutePath()));
			}

		} else {
			Log.d(TAG, "Download File:"  + objectName);
			this.store.asyncGetFile(OssStore.BUCKET, objectName, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
				@Override
				public void onSuccess(GetObjectRequest request, GetObjectResult result) {
					if (callback != null) {
						// The whole object is read into memory before the callback; the bytes are
						// not written to cacheFile, so a later call downloads again.
						byte[] buff = FileUtil.readStream(result.getObjectContent());
						callback.onSuccess(buff);
					}

				}

				@Override
				public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
					if (callback != null) {
						// Download failures use status 101, distinct from the 100 used by uploads.
						callback.onFailure(101,
								clientException != null ? clientException.getMessage() : null,
								serviceException);
					}

				}
			});
		}
	}
}

/*
 * Writes one-line activity records to a dated text file under external storage and, once started,
 * uploads every file in that folder to the server each hour. writeLog is static but takes the
 * folder name from the singleton, so setDirName must be called on getInstance() before logging for
 * the folder to change; the timer task reads the same field at each run. start schedules the
 * uploads through a java.util.Timer; each file is sent whole through uploadLog and deleted after a
 * successful upload when its time test passes.
 */
package com.privizo.service;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.privizo.BaseApplication;
import com.privizo.model.LoginModel;
import com.privizo.net.ResultCallback;
import com.privizo.util.AppPrefs;
import com.privizo.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志处理.
 */

public final class LogService extends AppApi {
    public static final String TAG = "LogService";
    /**
     * Created lazily by getInstance; writeLog reads dirName from it.
     */
    private static LogService instance;
    private Timer timer;

    private static final String LOG_UPLOAD_PATH = "/api/logfile";

    // 扫描本地的日志文件，并且上传
    private String dirName = TAG;
    /**
     * Each call makes a new Timer with its own thread, so calling start more than once schedules
     * duplicate uploads.
     */
    private void startTimerTask() {
        // 1. 设置每小时上传一次日志，
        timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Without a stored token nothing is sent in that run; the files stay for a later
                // hour.
                if (TextUtils.isEmpty(AppPrefs.getToken())) {
                    return;
                }

                // 扫描日志目录，上传所有文件.
                File dir = new File(Environment.getExternalStorageDirectory() + File.separator
                        + dirName + File.separator +"log");

                // The same dirName/log folder that writeLog appends to.
                File[] fileList = dir.listFiles();
                if (fileList == null || fileList.length == 0) {
                    return;
                }

                // 上传所有日志文件
                LogService logService = new LogService();
                final long time = System.currentTimeMillis();

                for (int i = 0; i < fileList.length; i++) {
                    final File file = fileList[i];
                    Pattern nonDigit = Pattern.compile("[^0-9]");
                    Matcher matcher = nonDigit.matcher(file.getName());
                    // The file time is every digit of the name joined: log, the formatted date and
                    // .txt leave only the date's digits, parsed as a long.
                    final long fileTime = Long.valueOf(matcher.replaceAll(""));

                    // The buffer is sized from file.length() cast to int and filled by a single
                    // read call.
                    byte[] data = new byte[(int)(file.length())];

                    try {
                        FileInputStream in = new FileInputStream(file);
                        in.read(data);
                        in.close();

                    } catch (Exception e){
                        e.printStackTrace();

                    }

                    // Uploads run asynchronously and each callback captures its own file and
                    // fileTime, so it deletes only the file it uploaded.
                    logService.uploadLog(data, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            Log.i(TAG, "上传日志文件成功. " + file.getName());

                            // 删除处理成功文件
                            if (fileTime + 1000*3 < time) {
                                // A file is deleted only when its digit value plus 3,000 is below
                                // the task's start time in milliseconds; a failed upload leaves it
                                // for the next run.
                                file.delete();
                            }


                        }

                        @Override
                        public void onFailure(int status, String message, Throwable e) {
                            Log.e(TAG, "上传日志文件失败. " + file.getName() + " " + message);
                        }
                    });

                }


            }
        };

        // First run 5,000 ms after start, then every 3,600,000 ms, one hour.
        timer.schedule(timerTask, 1000*5, 1000*60*60);
    }


	// 获取单例.
    public static LogService getInstance() {
        // Not synchronised: the first call creates the instance and later calls return it.
        if (instance == null) {
            instance = new LogService();
        }

        return instance;
    }

    public void start() {
        // 每小时上传一次日志
        startTimerTask();
    }

    private LogService() {

    }

    public void uploadLog(byte[] bytes, final ResultCallback<String> callback) {
        BaseApplication.instance().getWebClient().upload(LOG_UPLOAD_PATH, bytes, callback);
    }

    public String getDirName() {
        return dirName;
    }

    /**
     * Returns this so calls can be chained, e.g. getInstance().setDirName("X").start().
     */
    public LogService setDirName(String dirName) {
        this.dirName = dirName;
        return this;
    }

    /**
     * 数据样例 时间,user_id,操作,Android:ecg_id-xxx:Class-xxx:msg-message
     *
     * @param clazz 日志对应的Clazz.
     * @param action 操作类型
     * @param msg 操作上下文信息，随意
     */
    public static void writeLog(Class clazz, String ecgId, String action, String msg) {
        // 1. 根据当前时间生成log文件名.
        String timeString = TimeUtils.formatFileDate(System.currentTimeMillis());
        // One file per value of TimeUtils.formatFileDate, so records whose times format alike
        // share a file.
        String fileName = "log" + timeString + ".txt";

        // 2. 生成日志目录
        File root = new File(Environment.getExternalStorageDirectory() + File.separator
                + LogService.getInstance().getDirName());
        // The mkdirs results are ignored; if creation fails, the write below fails and the
        // exception is only printed.
        if (!root.exists()) {
            root.mkdirs();
        }

        File dir = new File(Environment.getExternalStorageDirectory() + File.separator
                + LogService.getInstance().getDirName() +File.separator+"log");
        if (!dir.exists()) {
            dir.mkdirs();
        }


        File logFile = new File(dir, fileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        String timePrefix = TimeUtils.format(new Date());

        // user_id.
        LoginModel loginUser = AppPrefs.loadLoginUser();
        String userid = "";
        if (loginUser != null && loginUser.id != null) {
            userid = String.valueOf(loginUser.id);
        }

        // With no logged-in user nothing is written, though the folders and an empty file may
        // already have been created above.
        if (TextUtils.isEmpty(userid)) {
            Log.e(TAG, "Error. user_id is empty.");
            return;
        }

        // 时间,用户id,操作,msg
        String logString = timePrefix + "," + (TextUtils.isEmpty(userid)?"null":userid);
        // An empty action, ecg id or message becomes the text null, giving e.g.
        // <time>,42,start,Android:ecg_id-null:Class-Foo:msg-ok.
        logString = logString + "," + (TextUtils.isEmpty(action)?"null":action);
        String ecgInfo = "";
        if (!TextUtils.isEmpty(ecgId)) {
            ecgInfo += "Android:ecg_id-" + ecgId;
        } else {
            ecgInfo += "Android:ecg_id-null";
        }
        // getSimpleName is empty for anonymous classes, which then log as Class-null.
        if (!TextUtils.isEmpty(clazz.getSimpleName())) {
            ecgInfo += ":Class-" + clazz.getSimpleName();
        } else {
            ecgInfo += ":Class-null";
        }

        logString = logString + ","+ ecgInfo +":msg-"+(TextUtils.isEmpty(msg)?"null":msg);

        try {
            // Opened in append mode with UTF-8, so each call adds one line, and closed right
            // after, so nothing stays open between calls.
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"));
            bufferedWriter.write(logString + "\n");
            bufferedWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}

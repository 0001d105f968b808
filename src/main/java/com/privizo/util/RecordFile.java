/*
 * Appends raw bytes to a ".dat" file in a directory under external storage. The constructor
 * creates the directory and file, then opens a RandomAccessFile in "rw" mode positioned at the
 * end. write() appends and counts fileLength; close() releases the handle, and finalize calls
 * close as well. readBytes and deleteLocalFile act on other files in the same directory, found by
 * their bare name plus ".dat".
 */
package com.privizo.util;

import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordFile {

    /**
     * This is null when opening failed or after close(). write() and getFileLength() check it
     * before use.
     */
    private RandomAccessFile accessFile;
    private long flushedOffset;
    /**
     * The byte count known to this object: the size at open plus every byte written since.
     */
    private long fileLength;

    private String dirName;
    private String filePath;
    private String fileName;

    private static final String TAG = "RecordDataFile";


    /**
     * Does not depend on any instance. Creation failures are only printed, and the File is
     * returned either way.
     */
    public static File getExternalFile(String fullDirName, String fullFileName) {
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + fullDirName);
        if (!file.exists()) file.mkdirs();
        file = new File(file, fullFileName);
        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return file;
    }


    public String getFileName() {
        return fileName;
    }

    public long getFileLength() {
        if (accessFile != null) {
            try {
                // Asks the open file rather than using the fileLength field; returns 0 when
                // nothing is open.
                return accessFile.length();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0L;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    protected void finalize() throws Throwable {
        // The collector runs finalize at an unspecified time, if at all, so relying on it leaves
        // the file open until then.
        super.finalize();
        Log.i(TAG, "写文件成功." + filePath);
        close();
    }

    public RecordFile(String dirName, String fileName, Date date) {
        this(dirName, fileName, date, false);
    }


    /**
     * With deleteIfExists true, writing starts on an empty file; with false, new data is added
     * after the old contents.
     */
    public RecordFile(String dirName, String fileName, Date date, boolean deleteIfExists) {
        this.dirName = dirName;
        String fullDirName = Environment.getExternalStorageDirectory().getPath() + File.separator + dirName;
        File dirFile = new File(fullDirName);
        if (!dirFile.exists()) dirFile.mkdirs();
        String fullFileName = buildFileName(fileName, date);
        File file = new File(dirFile, fullFileName);
        this.fileName = fullFileName;
        if (deleteIfExists && file.exists()) file.delete();
        if (!file.exists()) try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        filePath = file.getAbsolutePath();
        try {
            // An existing file is kept and written on from its end; fileLength starts at its
            // current size.
            accessFile = new RandomAccessFile(file, "rw");
            fileLength = file.length();
            accessFile.seek(fileLength);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String buildFileName(String fileName, Date date) {
        if (date != null) {
            // Produces "yyyy-MM-<name>.dat" with a date, or "<name>.dat" without one. Locale.CHINA
            // fixes how the month and year digits are formatted.
            return (new SimpleDateFormat("yyyy-MM", Locale.CHINA)).format(date) + "-" + fileName + ".dat";
        }
        return fileName + ".dat";
    }

    public byte[] readBytes(String fileName, long offset, int length) {
        String fullDirName = Environment.getExternalStorageDirectory().getPath() + File.separator + dirName;
        // ".dat" is appended here, so the value from getFileName() must have its extension removed
        // first; otherwise a ".dat.dat" file is looked up.
        File file = new File(fullDirName, fileName + ".dat");
        try {
            byte[] bytes = new byte[length];
            // Gives null for a missing file or an I/O error, which callers can tell apart from the
            // empty array returned at end of file.
            if (!file.exists()) return null;
            DataInputStream fis = new DataInputStream(new FileInputStream(file));
            fis.skip(offset);
            // This is a single read call, so fewer than length bytes may come back; the trim below
            // covers that case.
            int readSize = fis.read(bytes);
            fis.close();

            // A short read is trimmed to the bytes actually read; none (-1 at the end) gives an
            // empty result.
            if (readSize < bytes.length) {
                byte[] tempBuff = new byte[Math.max(readSize, 0)];
                System.arraycopy(bytes, 0, tempBuff, 0, tempBuff.length);
                return tempBuff;
            }
            return bytes;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 删除本地的原始文件
     */
    public void deleteLocalFile(String fileName) {

        String fullDirName = Environment.getExternalStorageDirectory().getPath() + File.separator + dirName;
        File sdFile = new File(fullDirName, fileName + ".dat");
        // The result of delete is ignored, and the log line prints whether or not a file was
        // removed.
        if (sdFile.exists()) sdFile.delete();

        Log.d(TAG, "删除本地原始数据文件. " + sdFile.getName());

    }

    public void write(byte[] data) {
        // A file that could not be opened takes nothing, as a failed write does.
        if (accessFile == null) {
            return;
        }
        try {
            accessFile.write(data);
            // Tracks the new size, which is checked against the 1 MiB threshold on the next line.
            fileLength += data.length;
            if (fileLength - flushedOffset > 1024 * 1024) flushChunk(flushedOffset, 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void flushChunk(long offset, int size) {
    }

    public void close() {
        if (accessFile != null) {
            try {
                accessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling makes close() repeatable and makes getFileLength() return 0. write() after
            // close writes nothing.
            accessFile = null;
        }
    }
}

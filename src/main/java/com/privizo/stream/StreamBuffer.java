/*
 * Cuts a byte stream into fixed-size chunks and hands each to the subclass's onChunkReady, which
 * sends it over the StreamClientApi connection; start must be called first so that the connection
 * is opened. write and flush share the buffer's lock, and onChunkReady runs while that lock is
 * held.
 */
package com.privizo.stream;

import android.util.Log;

import com.privizo.BaseApplication;
import com.privizo.util.AppPrefs;

import java.io.ByteArrayOutputStream;

public abstract class StreamBuffer {

    private static String TAG = "StreamBuffer";
    protected StreamClientApi connection;
    protected int chunkSize;
    protected final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean started = false;
    //发送消息序号
    long messageCount = 0;


    public StreamBuffer(StreamClientApi connection, int chunkSize) {
        this.connection = connection;
        this.chunkSize = chunkSize;
    }
    
    /**
     * Connects only on the first call, as the device with the given id (its serial number), to
     * the configured stream host. started is never reset here, so later calls do nothing, even
     * after a disconnect.
     */
    public void start(String deviceId) {
        if(!started) {
            started = true;

            // The id goes out prefixed with D:; with SocketClient, this prefixed id is what the
            // handshake sends. The listener only logs.
            connection.connect("D:" + deviceId, AppPrefs.getToken(), BaseApplication.instance().getAppConfig().getStreamHost(), SocketClient.DEFAULT_PORT,
                    new StreamClient.StreamListener() {
                @Override
                public void onResponse(Packet response) {}
                
                @Override
                public void onOpen() {
                    Log.i(TAG, "成功连接 Stream Server.");
                }

                @Override
                public void onText(String message) {}
            
                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, "错误 Stream Server.");
                    e.printStackTrace();
                }
            
                @Override
                public void onClosed(int code, String reason) {
                    Log.e(TAG, "连接断开 Stream Server.");
                }
            });
  
        }
    }
    

    public void write(byte[] bytes) {
        synchronized (buffer) {
            try {
                for (byte b : bytes) {
                    buffer.write(b);
                    // A chunk is emitted the moment the buffer reaches chunkSize. With chunkSize
                    // 4, writing 10 bytes sends two 4-byte chunks and keeps 2 bytes until the next
                    // write or flush; a chunkSize of 0 or less sends every byte on its own.
                    if(buffer.size() >= chunkSize) {
                        byte[] chunk = buffer.toByteArray();
                        buffer.reset();
                        onChunkReady(chunk);
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * buffer中剩余的刷入，这部分肯定小于chunkSize。
     */
    public void flush() {
        synchronized (buffer) {
            // Sends the remainder even when it is empty, which gives a zero-length chunk.
            byte[] chunk = buffer.toByteArray();
            buffer.reset();
            onChunkReady(chunk);
        }
    }
    
   
    abstract void onChunkReady(byte[] buffer);
   
}

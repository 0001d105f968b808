package com.caldato.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 *当要求间隔时间可改变时用这个定时器
 */
public class DynamicTimer {
    public static final int MSG_TICK = 1;
    /**
     * Each tick posts the task and then re-arms itself with the current interval, so setInterval
     * takes effect from the next tick onward.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_TICK:
                    if (task != null) {
                        Log.i("DynamicTimer", "runnable");
                        handler.post(task);
                    }
                    if(running){
                        Log.i("DynamicTimer", "send msg");
                        handler.sendEmptyMessageDelayed(MSG_TICK, interval);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private Runnable task = null;
    private long interval = -1;
    private long initialDelay = -1;
    private boolean running = true;
    private boolean started = false;

    public DynamicTimer(){

    }

    /**
     * The delay counts only when the timer has not started yet.
     */
    public void startDelayed(Runnable task, long delay, long interval) {
        this.initialDelay = delay;
        start(task, interval);
    }

    /**
     * Only the first call after construction or stop schedules a tick. Later calls just replace
     * the task and the interval. With initialDelay of zero or less, the first tick is sent at once.
     */
    public void start(Runnable task, long interval) {
        this.task = task;
        this.interval = interval;
        if (!started) {
            running = true;
            if (initialDelay > 0) {
                handler.sendEmptyMessageDelayed(MSG_TICK, initialDelay);
            }
            else {
                handler.sendEmptyMessage(MSG_TICK);
            }
            started = true;
        }
    }

    //动态修改时间间隔
    public void setInterval(long interval) {
        this.interval = interval;
    }
    /**
     * Clearing running stops the tick from re-arming, removing the queued tick stops it from
     * posting the task once more, and clearing started lets start schedule again.
     */
    public void stop() {
        running = false;
        started = false;
        handler.removeMessages(MSG_TICK);
    }
}

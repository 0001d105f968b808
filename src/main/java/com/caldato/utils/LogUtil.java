/*
 * Passes each log entry straight to LogService.writeLog and gathers a fixed set of event-name
 * constants.
 */
package com.caldato.utils;

import com.privizo.service.LogService;

public class LogUtil {
    public static final String TAG = "LogUtil";



    public static void log(Class clazz, String ecgId, String action, String msg){
        LogService.writeLog(clazz, ecgId, action, msg);
    }

    /**
     * Although it is an inner class, its fields are compile-time constants, so they can be read as
     * LogUtil.EventName.X without creating any instance.
     */
    public class EventName{
        public static final String PRESS_HOME = "PressKeyHome";
        public static final String PRESS_BACK = "PressKeyBack";
        public static final String SCREEN_LOCK = "ScreenLock";
        public static final String SHUT_DOWN = "ShutDown";
        public static final String BLE_ERROR = "BleError";
        public static final String BLE_LOST = "BleLost";
        public static final String BLE_DISABLED = "BleDisabled";
        public static final String API_ERROR = "APIError";
        public static final String LOW_MEMORY = "LowMemory";
        public static final String ECG_RECORD_BEGIN = "ECG Record Begin";
        public static final String ECG_RECORD_END = "ECG Record End";
    }
}

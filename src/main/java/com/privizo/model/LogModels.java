/*
 * Collects log entries in a list. addLog locks on the LogModels instance, but code that uses the
 * public logList directly does not take that lock.
 */
package com.privizo.model;

import java.util.ArrayList;
import java.util.List;

public class LogModels {

    public List<LogModel> logList = new ArrayList<>();

    public synchronized void addLog(LogModel logModel) {
        logList.add(logModel);
    }


    /**
     * LogModel is a non-static inner class, so each instance needs an enclosing LogModels, as in
     * logs.new LogModel().
     */
    public class LogModel {
        public  String userId;
        public  String type;
        public  String message;
        public  String time;
    }
}

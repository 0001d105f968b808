/*
 * Wraps the server's ECG record endpoints: each method fills a path with the record id where
 * needed and sends it through the shared web client, passing the raw response to the caller's
 * callback. Nothing here enforces an order between saving, ending and analysing a record; each
 * call is independent.
 */
package com.privizo.service;

import com.privizo.BaseApplication;
import com.privizo.model.EcgRecordModel;
import com.privizo.net.ResultCallback;
import com.privizo.util.JsonUtil;

/**
 * 提供与心电记录相关的Api操作.
 */
public final class EcgRecordApi {
    public EcgRecordApi() {

    }


    /**
     * 录入新的心电记录.
     *
     * @param ecgRecord
     * @param callback
     */
    public void saveRecord(EcgRecordModel ecgRecord, ResultCallback<String> callback) {
        // The whole model is serialised by JsonUtil and sent with PUT.
        BaseApplication.instance().getWebClient().put(
                "/api/ecg/record",
                JsonUtil.toJson(ecgRecord),
                callback);
    }

    /**
     * 结束采集，准备数据进行上传.
     *
     * @param recordId
     * @param callback
     */
    public void endRecord(long recordId, ResultCallback<String> callback) {
        String path = "/api/ecg/%d/end";

        // %d takes the long id, e.g. 42 gives /api/ecg/42/end; this variant uses GET with no body.
        BaseApplication.instance().getWebClient().get(String.format(path, recordId), callback);
    }

    /**
     * 结束采集，准备数据进行上传.
     *
     * @param recordId 采集记录ID
     * @param dataLen 心电数据采集总时长
     * @param callback
     */
    public void endRecordWithLength(long recordId, Long dataLen, ResultCallback<String> callback) {
        // The null test must come first because dataLen == 0 unboxes the Long. Null or zero sends
        // an empty JSON object; otherwise the body is built by concatenation, e.g. 3600 gives
        // {"dataLen":3600}.
        if (dataLen == null || dataLen == 0) {
            String path = String.format("/api/ecg/%d/end", recordId);
            BaseApplication.instance().getWebClient().post(path, "{}", callback);

        } else {
            String path = String.format("/api/ecg/%d/end", recordId);
            String recordInfo = "{\"dataLen\":"+ dataLen +"}";
            BaseApplication.instance().getWebClient().post(path, recordInfo, callback);
        }
    }

    /**
     * 请求云端进行算法分析(跑批).
     *
     * @param recordId 采集记录ID
     * @param callback
     */
    public void requestAnalysis(long recordId, ResultCallback<String> callback) {
        String path = String.format("/api/ecg/%d/doAi", recordId);
        BaseApplication.instance().getWebClient().post(path, "{}", callback);
    }

    /**
     * 获取用户的所有心电记录.
     *
     * @param callback
     */
    public void fetchRecords(ResultCallback<String> callback) {
        BaseApplication.instance().getWebClient().get("/api/ecg/records", callback);
    }


}

/*
 * Holds shared string constants: an app id and relative server paths, some with query strings
 * already attached.
 */
package com.privizo.service;

public class ApiPaths {

    public static final String appId = "100002";

    public static final String activatePath = "/account/me/activate";
    public static final String saveJsonPath = "/api/app/me/saveJson"; //保存用户信息
    static final String newsListPath = "/api/news/listjson?category=3"; //获取公告
    static final String organizationPath = "/api/organization/find"; //获取机构列表

    static final String ecgRecordPath = "/api/ecg/record"; //心电记录
    static final String ecgRecordsPath = "/api/ecg/records"; //心电记录
    /**
     * These two contain %d, so they must go through String.format with an integer id first; for
     * example, 12 gives /api/ecg/12/end.
     */
    static final String ecgEndPath = "/api/ecg/%d/end"; //结束心电采集
    static final String ecgDoAiPath = "/api/ecg/%d/doAi"; //调用心电分析服务

    static final String slpRecordsPath = "/api/slp/records"; //睡眠记录
    public static final String spo2RecordsPath = "/api/spo2/records"; //血氧

    /**
     * Both end with uKey=, so the key is appended straight after.
     */
    public static final String reportUrl = "/report/#/Report?uKey=";
    public static final String reportDetailUrl = "/report/#/detail?uKey=";
}

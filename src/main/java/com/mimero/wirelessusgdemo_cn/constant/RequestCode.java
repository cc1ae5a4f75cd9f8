package com.mimero.wirelessusgdemo_cn.constant;

/**
 * 请求集合
 */
public class RequestCode {
    /**
     * 请求图片
     */
    public static final int REQUEST_CODE_IMAGE = 10200;
    /**
     * 请求视频
     */
    public static final int REQUEST_CODE_VIDEO = 10201;
    /**
     * 请求诊断单
     */
    public static final int REQUEST_CODE_REPORT = 10202;
    /**
     * 请求dcm
     */
    public static final int REQUEST_CODE_DCM = 10203;
}

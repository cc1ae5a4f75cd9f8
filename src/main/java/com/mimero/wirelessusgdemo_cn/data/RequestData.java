/*
 * A plain holder pairing an int request code with a fastjson JSONObject payload; code starts at 0
 * and data at null.
 */
package com.mimero.wirelessusgdemo_cn.data;

import com.alibaba.fastjson.JSONObject;

/**
 * What the demo hands to the main app on exit: a request code and its data.
 */
public class RequestData {
    private int code;
    private JSONObject data;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public JSONObject getData() { return data; }
    public void setData(JSONObject data) { this.data = data; }
}

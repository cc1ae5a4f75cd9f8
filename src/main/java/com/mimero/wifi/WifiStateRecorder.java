package com.mimero.wifi;

import android.content.Context;

public class WifiStateRecorder {
    private static WifiStateRecorder instance;

    public static synchronized WifiStateRecorder getInstance(Context context) {
        if (instance == null) instance = new WifiStateRecorder();
        return instance;
    }

    public void recordState(String ssid, String state) {}
}

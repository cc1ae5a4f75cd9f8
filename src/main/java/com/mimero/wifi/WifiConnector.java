package com.mimero.wifi;

import android.content.Context;

import java.util.ArrayList;

public class WifiConnector {
    private static WifiConnector instance;

    public static synchronized WifiConnector getInstance(Context context) {
        if (instance == null) instance = new WifiConnector();
        return instance;
    }

    public void startScan() {}
    public void setProbeList(ArrayList<String> probes) {}
    public void connect(String ssid) {}
    public void disconnect(String ssid) {}
    public void release() {}
}

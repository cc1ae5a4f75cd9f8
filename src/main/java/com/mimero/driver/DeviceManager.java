package com.mimero.driver;

import android.content.Context;

/**
 * Finds a probe, talks to it and hands its frames to the listeners.
 */
public class DeviceManager {
    private static DeviceManager instance;

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) instance = new DeviceManager();
        return instance;
    }

    public void setProbeTypes(String[] types) {}
    public void addListener(DeviceListener listener) {}
    public void removeListener(DeviceListener listener) {}
    public void setAutoSearch(boolean auto) {}
    public void release() {}
    public ScanBase getScan() { return null; }
    public ScanInfo getProbeInfo() { return null; }
}

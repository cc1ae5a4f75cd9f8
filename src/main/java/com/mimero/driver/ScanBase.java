package com.mimero.driver;

import java.util.Map;

/**
 * The running scan of a connected probe.
 */
public class ScanBase {
    public ScanInfo info;

    public boolean isRunning() { return false; }
    public void stop() {}
    public int getMode() { return 0; }
    public void setMode(int mode) {}
    public boolean isColorMode() { return false; }
    public void increaseGain() {}
    public void decreaseGain() {}
    public int getZoom() { return 0; }
    public void setZoom(int zoom) {}
    public void setExamSettings(Map<String, Integer> settings) {}
    public void setChannel(int channel) {}
}

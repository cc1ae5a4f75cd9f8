package com.mimero.driver;

public class PwPlayer {
    private static PwPlayer instance;

    public static synchronized PwPlayer getInstance() {
        if (instance == null) instance = new PwPlayer();
        return instance;
    }

    public void playPwData(PwScanData data) {}
    public void playFrame(ScanFrame frame) {}
    public void setPaused(boolean paused) {}
}

/*
 * Listener base class: every callback is an empty default, so subclasses override only the events
 * they need.
 */
package com.mimero.driver;

/**
 * Events from DeviceManager, delivered on the main thread.
 */
public class DeviceListener {
    public void onExamListUpdated() {}
    public void onStatusChanged(int status) {}
    public void onProbeConnected(boolean connected) {}
    public void onProbeSwitched(ScanInfo probe) {}
    public void onFrameReceived(FrameData frame) {}
    public void onLiveChanged(boolean live) {}
    public void onMessage(String message) {}
}

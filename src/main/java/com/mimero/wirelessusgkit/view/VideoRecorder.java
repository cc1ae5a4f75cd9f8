package com.mimero.wirelessusgkit.view;

import android.app.Activity;

public class VideoRecorder {
    private static VideoRecorder instance;

    public static synchronized VideoRecorder getInstance() {
        if (instance == null) instance = new VideoRecorder();
        return instance;
    }

    public void setCallback(WirelessUSGFragment.VideoRecordCallback callback) {}
    public void startRecording(Activity activity, int frameCount, int width, int height) {}
}

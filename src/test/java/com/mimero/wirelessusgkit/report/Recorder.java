/*
 * Serves as the callback in the report tests. Each save callback becomes a {method, path, patient}
 * entry in arrival order, and each real-time bitmap is kept; finish and Wi-Fi connecting calls are
 * ignored. Tests read the newest entry of a kind with last.
 */
package com.mimero.wirelessusgkit.report;

import android.graphics.Bitmap;

import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;

import java.util.ArrayList;
import java.util.List;

/** Records the save callbacks as {method, path, patient}, and the real-time images. */
class Recorder implements WirelessUSGCallback {
    final List<String[]> calls = new ArrayList<>();
    final List<Bitmap> images = new ArrayList<>();

    /**
     * Scans from the end, so a repeated save returns the newest call. Returns null when that kind
     * never arrived.
     */
    String[] last(String method) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(method)) return calls.get(i);
        }
        return null;
    }

    @Override public void onSaveReport(String path, String patient) { calls.add(new String[] {"report", path, patient}); }
    @Override public void onSaveImage(String path, String patient) { calls.add(new String[] {"image", path, patient}); }
    @Override public void onSaveDcm(String path, String patient) { calls.add(new String[] {"dcm", path, patient}); }
    @Override public void onSaveVideo(String path, String patient) { calls.add(new String[] {"video", path, patient}); }
    @Override public void onFinish() {}
    @Override public void onWifiConnecting() {}
    @Override public void onRealTimeImage(Bitmap bitmap) { images.add(bitmap); }
}

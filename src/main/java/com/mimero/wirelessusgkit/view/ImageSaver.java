package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.mimero.driver.FrameData;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;

public class ImageSaver {
    public static Bitmap capture(View view) { return null; }
    public static void save(Activity activity, String patientName, Bitmap bitmap, int type, WirelessUSGCallback callback, String patient) {}
    public static void save(Activity activity, Bitmap bitmap, PatientInfo patient, FrameData frame, String patientName, WirelessUSGCallback callback) {}
}

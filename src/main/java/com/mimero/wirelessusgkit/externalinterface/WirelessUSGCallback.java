package com.mimero.wirelessusgkit.externalinterface;

import android.graphics.Bitmap;

/**
 * Interface of Callback.
 */

public interface WirelessUSGCallback {
    /**
     * Overwrite this function to handle the Exit event.
     */
    void onFinish();
    /**
     * The Callback interface of Wifi connection.
     * Called while the Wifi connection is being established.
     */
    void onWifiConnecting();

    /**
     * Overwrite this function to handle the Save Report event.
     * @param filename : the name of the saved file.
     * @param uid : the identifier of the received file when the report is completed.
     */
    void onSaveReport(String filename, String uid);

    /**
     * Overwrite this function to handle the Save Image event.
     * @param filename : the name of the saved file.
     * @param uid : the identifier of the received file when the image is completed.
     */
    void onSaveImage(String filename, String uid);
    /**
     * Overwrite this function to handle the Save  DCM event.
     * @param filename : the name of the saved file.
     * @param uid : the identifier of the received file when the report is completed.
     */
    void onSaveDcm(String filename, String uid);
    /**
     * Overwrite this function to handle the Save Video event.
     * @param filename : the name of the saved file.
     * @param uid : the identifier of the received file when the report is completed.
     */
    void onSaveVideo(String filename, String uid);
    /**
     * Overwrite this function to handle the Export Image event.
     * @param bitmap : Bitmap data of the screenshot.
     */
    void onRealTimeImage(Bitmap bitmap);
}

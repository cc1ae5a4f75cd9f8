package com.mimero.wirelessusgkit.externalinterface;

import android.graphics.Bitmap;

import com.mimero.wirelessusgkit.view.WirelessUSGFragment;

/**
 * Interface of Fragment settings.
 */

public class WirelessUSGSetting {
    /**
     * Values for selectReportLayout. They are passed unchanged to
     * WirelessUSGFragment.setReportType.
     */
    public static final int REPORT_DESCRIBES = 0;
    public static final int REPORT_DESCRIBES_DIAGNOSE = 1;

    /**
     * Return the version of current SDK
     * @return the version of current SDK
     */
    public static String getVersion() {
        // This is a fixed literal returned as is, not read from the package at runtime.
        return "1.11.3";
    }

    /**
     * Register Callback
     * @param callback The Callback which receives the SDK events.
     *
     */
    public static void registerCallback(WirelessUSGCallback callback) {
        // Every setter in this class forwards statically to WirelessUSGFragment and keeps no state
        // of its own.
        WirelessUSGFragment.registerCallback(callback);
    }

    /**
     * Define the default path to save the report.
     * @param path default path to save the report.
     */
    public static void setDefaultPath(String path ) {
        WirelessUSGFragment.setDefaultPath(path );
    }
    /**
     * Enable/Disable the Wifi connection function.
     *
     * @param disable Disable the connect function
     */
    public static void disableWifiConnection(boolean disable){
        WirelessUSGFragment.setDisableWifiConnection(disable);
    }
    /**
     * Report logo. Currently has no effect.
     * @param logo
     */
    public static void setReportLogo(Bitmap logo) { }
    /**
     * Report organization name. Currently has no effect.
     * @param name
     */
    public static void setReportOrganization(String name) { }
    /**
     * Set patient information.
     * @param information patient information string.
     */
    public static void setPatientInfo (String information){
        WirelessUSGFragment.setPatientInfo(information);
    }
    /**
     * Select the report template.
     * @param templateName The name of the template.
     */
    public static void setReportTemplate(String templateName){
        WirelessUSGFragment.setReportTemplate(templateName);
    }
    /**
     * Select the layout of the report.
     * @param reportType {@link #REPORT_DESCRIBES}
                         {@link #REPORT_DESCRIBES_DIAGNOSE}
     */
    public static void selectReportLayout(int reportType){
        // reportType is not checked here, so any int reaches the fragment.
        WirelessUSGFragment.setReportType(reportType);
    }

    /**
     * Enable/Disable the report images list.
     * @param enable true to enable the list
     */
    public static void enableImageList(boolean enable){
        WirelessUSGFragment.setEnableReportImagesList(enable);
    }
}

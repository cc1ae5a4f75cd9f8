/*
 * Holds the chosen report template name in one static field for the whole process; setting it
 * again replaces it.
 */
package com.mimero.wirelessusgkit.view;

/**
 * The report template chosen with WirelessUSGSetting.setReportTemplate. The report screen shows
 * its name as the report's title.
 */
public class ReportTemplate {
    private static String template;

    public static void setTemplate(String name) {
        template = name;
    }

    /**
     * The chosen name, or null when none was set.
     */
    public static String getTemplate() {
        return template;
    }
}

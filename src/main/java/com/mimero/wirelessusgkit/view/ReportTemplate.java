package com.mimero.wirelessusgkit.view;

public class ReportTemplate {
    public static void setTemplate(String name) {}
}

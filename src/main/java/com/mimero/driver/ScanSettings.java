package com.mimero.driver;

public class ScanSettings extends EqualizerScanInfo {
    public static class ColorConfig {
        public float[] colorMap;
    }

    public ColorConfig config = new ColorConfig();

    public int getSteerAngleAt(int index) { return 0; }
    public int getPwSteerAngleAt(int index) { return 0; }
    public int getImageWidth() { return 0; }
    public int getImageHeight() { return 0; }
    public int getPrfCount() { return 0; }
    public int getPwPrfCount() { return 0; }
    public float getScaleMark(int depth) { return 0; }
}

package com.mimero.driver;

public class EqualizerScanInfo extends BModeScanInfo {
    public int getEqualizerBand(int band) { return 0; }
}

package com.mimero.driver;

public class EnhancedScan extends ScanBase {
    public boolean isHarmonicSupported() { return false; }
    public int getFocus() { return 0; }
    public void setFocus(int focus) {}
    public int getDynamicRange() { return 0; }
    public void setDynamicRange(int range) {}
    public boolean isHarmonic() { return false; }
    public void setHarmonic(boolean harmonic) {}
    public int getEnhance() { return 0; }
    public void setEnhance(int enhance) {}
    public void setEqualizerBand(int value, int band) {}
    public void configure(boolean show, float angle, int line) {}
}

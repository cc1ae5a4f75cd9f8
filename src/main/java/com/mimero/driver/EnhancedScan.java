/*
 * Reads and writes the enhanced probe's image settings under fixed keys, through ScanBase's get
 * and set. DeviceManager reads the same keys when it stamps each frame.
 */
package com.mimero.driver;

/**
 * The scan of enhanced probes: focus, dynamic range, harmonic, enhancement, equalizer and biopsy lines.
 */
public class EnhancedScan extends ScanBase {
    /**
     * Harmonic is supported only when the transducer reports a harmonic frequency above 0.
     */
    public boolean isHarmonicSupported() { return info.transducer.harmonicFrequency > 0; }
    public int getFocus() { return get("focus"); }
    public void setFocus(int focus) { set("focus", focus); }
    public int getDynamicRange() { return get("dr"); }
    public void setDynamicRange(int range) { set("dr", range); }
    public boolean isHarmonic() { return get("harmonic") == 1; }
    public void setHarmonic(boolean harmonic) { set("harmonic", harmonic ? 1 : 0); }
    public int getEnhance() { return get("enhance"); }
    public void setEnhance(int enhance) { set("enhance", enhance); }
    /**
     * Band 3 writes key "eq3", which DeviceManager.confirm copies back into
     * EqualizerScanInfo.equalizer.
     */
    public void setEqualizerBand(int value, int band) { set("eq" + band, value); }

    /** Shows the biopsy guide at an angle (degrees) and line, or hides it. */
    public void configure(boolean show, float angle, int line) {
        set("biopsy", show ? 1 : 0);
        // Hiding the guide sends no angle or line, so the previous values stay in the settings.
        if (show) {
            set("biopsyAngle", Math.round(angle));
            set("biopsyLine", line);
        }
    }
}

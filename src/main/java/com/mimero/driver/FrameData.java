package com.mimero.driver;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One frame received from the probe.
 */
public class FrameData {
    public static class ColorParams {
        public int left, right, top, bottom, steer, gain, prf, wallFilter, markDepth;
        public float transmitFrequency;
    }

    public static class PwParams {
        public int gateIndex, gain, steer, gateSize, angle, prf;
        public float frequencyMHz, lineDensity;
        public byte[] samples;
    }

    public ScanInfo scanInfo;
    public int mode;
    public Date time;
    public int gain;
    public int depthIndex;
    public int enhance;
    public int dynamicRange;
    public boolean harmonic;

    /** Placeholder for the driver contract: the scan-converted B image, null without echo lines. */
    public Bitmap getImage() { return null; }
    public boolean isBMode() { return false; }
    public boolean isColorDopplerFrame() { return false; }
    public boolean isPdiDopplerFrame() { return false; }
    public boolean isColorFrame() { return false; }
    public boolean isPdiFrame() { return false; }
    public boolean isPwFrame() { return false; }
    public boolean isPwDataFrame() { return false; }
    public boolean isEnhancedFrame() { return false; }
    public boolean isColorFlow() { return false; }
}

/*
 * A frame of echo data together with the settings it was made with. Its mode and probe kind decide
 * which predicate is true and how a view should draw it. getImage scan-converts the echo lines
 * through the probe's image map.
 */
package com.mimero.driver;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One frame received from the probe: the settings it was made with and its echo lines. Plain and
 * enhanced B frames are plain FrameData; the other kinds add their payload.
 */
public class FrameData {
    /** Echo lines per frame and samples per line. */
    public static final int LINES = 128, SAMPLES = 512;

    /** The colour box (image px), its steer (degrees), colour gain, PRF and wall filter (Hz). */
    public static class ColorParams {
        /**
         * markDepth is the index DeviceManager's scans derive from the box's vertical centre.
         */
        public int left, right, top, bottom, steer, gain, prf, wallFilter, markDepth;
        /** MHz. */
        public float transmitFrequency;
    }

    /** The PW gate and its spectrum: lines of 128 bins, newest last, lineDensity lines a second. */
    public static class PwParams {
        /**
         * samples is filled from PwController's result when the frame is built.
         */
        public int gateIndex, gain, steer, gateSize, angle, prf;
        public float frequencyMHz, lineDensity;
        public byte[] samples;
    }

    public ScanInfo scanInfo;
    public int mode;
    public Date time;
    public int gain;
    public int depthIndex;
    public int focus;
    public int enhance;
    public int dynamicRange;
    public boolean harmonic;
    /** Echo samples, column-major: LINES lines of SAMPLES bytes. */
    public byte[] echo;

    /**
     * Modes in use: 1 B/M, 5 colour, 6 PDI, 7 PW, 0 B.
     */
    public boolean isBMode() { return mode == 1; }
    /**
     * The same mode gives different predicates depending on which scan family the probe uses.
     */
    public boolean isColorDopplerFrame() { return mode == 5 && scanInfo.usesSettingsStore(); }
    public boolean isPdiDopplerFrame() { return mode == 6 && scanInfo.usesSettingsStore(); }
    public boolean isColorFrame() { return mode == 5 && scanInfo.usesColorScan(); }
    public boolean isPdiFrame() { return mode == 6 && scanInfo.usesColorScan(); }
    public boolean isPwFrame() { return mode == 7 && scanInfo.usesSettingsStore(); }
    public boolean isPwDataFrame() { return mode == 7 && scanInfo.usesColorScan(); }
    public boolean isEnhancedFrame() { return mode == 0 && scanInfo.isEnhanced(); }
    public boolean isColorFlow() { return mode == 5; }

    /** The B image, scan converted into imageWidth x imageHeight gray pixels; null without echo lines. */
    public Bitmap getImage() {
        if (echo == null) return null;
        // Each map entry is an index into the interpolated lines for one pixel, or negative where
        // no line reaches it.
        int[] map = scanInfo.imageMap(depthIndex);
        int[] pixels = new int[map.length];
        ScanConverter converter = scanInfo.converter();
        // Locked, so that concurrent getImage calls sharing one converter never interleave
        // interpolate and the read of its result.
        synchronized (converter) {
            byte[] lines = converter.interpolate(echo, echo, echo);
            for (int i = 0; i < map.length; i++) {
                // A negative entry draws opaque black: -1 gives 0xFF000000.
                int v = map[i] < 0 ? 0 : lines[map[i]] & 0xFF;
                pixels[i] = 0xFF000000 | v * 0x010101;
            }
        }
        return Bitmap.createBitmap(pixels, scanInfo.getImageWidth(), scanInfo.getImageHeight(), Bitmap.Config.ARGB_8888);
    }
}

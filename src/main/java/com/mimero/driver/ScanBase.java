/*
 * Base of the probe scans. Every getter reads the map of confirmed values and every setter sends
 * through link, so a value that was set shows in get() only after the probe confirms it.
 * Subclasses override colorParams and pwParams to build frame parameters from box(), gate() and
 * their own tables. samplesToPixels and markIndex convert gate samples and image rows through
 * info.
 */
package com.mimero.driver;

import java.util.Collections;
import java.util.Map;

/**
 * The running scan of a connected probe. Setters send a setting to the probe; getters return the
 * value the probe last confirmed (its state lines and frame headers echo every setting).
 */
public class ScanBase {
    public ScanInfo info;
    /** What the probe last confirmed, by setting name. */
    volatile Map<String, Integer> settings = Collections.emptyMap();
    DeviceManager link;

    int get(String key) {
        Integer value = settings.get(key);
        // A setting that was never confirmed reads as 0, not null.
        return value == null ? 0 : value;
    }

    void set(String key, int value) {
        link.send(key, value);
    }

    public boolean isRunning() { return get("run") == 1; }
    /** Freezes a running scan and resumes a frozen one. */
    public void stop() { set("run", isRunning() ? 0 : 1); }
    public int getMode() { return get("mode"); }
    public void setMode(int mode) { set("mode", mode); }
    public boolean isColorMode() { return getMode() == 5 || getMode() == 6; }
    /**
     * Steps by 2 from the confirmed gain, so repeated presses before a confirmation do not add up.
     */
    public void increaseGain() { set("gain", get("gain") + 2); }
    public void decreaseGain() { set("gain", get("gain") - 2); }
    /** The depth index. */
    public int getZoom() { return get("zoom"); }
    public void setZoom(int zoom) { set("zoom", zoom); }
    public void setChannel(int channel) { set("channel", channel); }

    public void setExamSettings(Map<String, Integer> settings) {
        // A null map sends nothing. Entries go out in the map's iteration order, so a
        // LinkedHashMap, such as the preset ExaminationConfig builds, is sent in its insertion
        // order.
        if (settings == null) return;
        for (Map.Entry<String, Integer> e : settings.entrySet()) set(e.getKey(), e.getValue());
    }

    /** The colour box and Doppler parameters of a colour frame made with the confirmed settings. */
    FrameData.ColorParams colorParams() {
        // The base scan gives default parameters; SettingsStore overrides this with values from
        // its tables.
        return new FrameData.ColorParams();
    }

    /** The PW gate parameters of a PW frame made with the confirmed settings. */
    FrameData.PwParams pwParams() {
        return new FrameData.PwParams();
    }

    /** Image px of a gate of this many samples at the current depth. */
    int samplesToPixels(int samples) {
        // The gate's samples span depth × samples / 512 mm, then are scaled by px per mm. Example:
        // 64 samples at a 100 mm depth are 12.5 mm, which at 5 px/mm rounds from 62.5 to 63 px.
        int depth = getZoom();
        return Math.round(samples * info.depthConfig.depths[depth] / (float) FrameData.SAMPLES * info.pixelsPerMm(depth));
    }

    /** Index of the table depth (mm) nearest the depth of an image row. */
    int markIndex(float[] table, float y) {
        // The row's depth at the current depth index is compared with every table entry. On a tie
        // the first entry wins, and an empty table gives index 0.
        float mm = info.depthAt(y, getZoom());
        int best = 0;
        for (int i = 1; i < table.length; i++) {
            if (Math.abs(table[i] - mm) < Math.abs(table[best] - mm)) best = i;
        }
        return best;
    }

    /** The box fields both colour families share; bottom is top + height. */
    FrameData.ColorParams box() {
        // Fills only the fields both families share; steer, PRF, wall filter and mark depth are
        // left to the subclass.
        FrameData.ColorParams p = new FrameData.ColorParams();
        p.left = get("left");
        p.right = get("right");
        p.top = get("top");
        p.bottom = p.top + get("height");
        p.gain = get("colorGain");
        return p;
    }

    /** The colour box and PW gate settings both colour families share (image px, gains, angle). */
    public int getLeft() { return get("left"); }
    public int getRight() { return get("right"); }
    public int getTop() { return get("top"); }
    public int getHeight() { return get("height"); }
    public int getPwLeft() { return get("pwLeft"); }
    public void setPwLeft(int left) { set("pwLeft", left); }
    public int getPwTop() { return get("pwTop"); }
    public int getGain() { return get("colorGain"); }
    public void setGain(int gain) { set("colorGain", gain); }
    public int getPwGain() { return get("pwGain"); }
    public void setPwGain(int gain) { set("pwGain", gain); }
    /** The gate's sample volume: samples (ColorScan) or a volume table index (SettingsStore). */
    public int getVolume() { return get("volume"); }
    public int getAngle() { return get("angle"); }
    public void setAngle(int angle) { set("angle", angle); }

    /** The gate fields both colour families share; the spectrum comes from PwController. */
    FrameData.PwParams gate(int steer, int gateSize, int prf, float frequency, float[] marks, int gateTop) {
        FrameData.PwParams p = new FrameData.PwParams();
        p.gain = get("pwGain");
        p.angle = get("angle");
        p.steer = steer;
        p.gateSize = gateSize;
        p.prf = prf;
        p.frequencyMHz = frequency;
        // Spectrum lines per second, one per 16 pulses; PwPlayer divides by this to size its
        // audio. Example: prf 4000 gives 250.
        p.lineDensity = prf / 16f;
        // The gate is marked at its middle row: gateTop plus half its height in pixels.
        p.gateIndex = markIndex(marks, gateTop + samplesToPixels(gateSize) / 2f);
        return p;
    }
}

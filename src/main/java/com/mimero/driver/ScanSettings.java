/*
 * Adds a SettingsStore probe's lookup tables to its scan info. SettingsStore keeps only indices as
 * settings and turns them into angles, PRFs, wall filters and gate sizes through these arrays.
 */
package com.mimero.driver;

/**
 * Probe info of SettingsStore colour probes: its steer, PRF, wall filter and gate tables.
 */
public class ScanSettings extends EqualizerScanInfo {
    public static class ColorConfig {
        /** Depths (mm) the colour box middle and the PW gate are marked at on the scale. */
        public float[] colorMap;
    }

    public ColorConfig config = new ColorConfig();
    /** Steer angles (degrees) of the colour box and of the PW gate, by index. */
    public int[] steerAngles, pwSteerAngles;
    /** Colour and PW PRFs (Hz), wall filters (Hz) and PW gate sizes (samples), by index. */
    public int[] prfs, pwPrfs, wallFilters, volumes;

    /**
     * These accessors index the arrays directly, so an index outside a table throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getSteerAngleAt(int index) { return steerAngles[index]; }
    public int getPwSteerAngleAt(int index) { return pwSteerAngles[index]; }
    public int getPrfCount() { return prfs.length; }
    public int getPwPrfCount() { return pwPrfs.length; }
    public float getScaleMark(int depth) { return config.colorMap[depth]; }
}

/*
 * Probe info whose equalizer bands DeviceManager.confirm refreshes from each settings echo.
 */
package com.mimero.driver;

/**
 * Probe info of enhanced probes: the eight equalizer bands, as the probe last confirmed them.
 */
public class EqualizerScanInfo extends BModeScanInfo {
    /**
     * Indexed by band 0..7; this array is filled in place, never replaced.
     */
    public int[] equalizer = new int[8];

    public int getEqualizerBand(int band) { return equalizer[band]; }
}

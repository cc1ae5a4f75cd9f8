/*
 * Holds the Doppler tables a ColorScan colour probe adds to its scan info: gate depths and PRFs,
 * both indexed by depth, and one transmit frequency.
 */
package com.mimero.driver;

/**
 * Probe info of ColorScan colour probes: the Doppler gate depths, PRF by depth index and frequency.
 */
public class ProbeInfo extends EqualizerScanInfo {
    public static class Doppler {
        /** Depths (mm) the colour box middle and the PW gate are marked at; PRF (Hz) by depth index. */
        public float[] gateDepths, prfs;
        /** Doppler transmit frequency in MHz. */
        public float frequency;
    }

    public Doppler doppler = new Doppler();
}

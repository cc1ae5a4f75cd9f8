package com.mimero.driver;

public class ProbeInfo extends EqualizerScanInfo {
    public static class Doppler {
        public float[] gateDepths, prfs;
        public float frequency;
    }

    public Doppler doppler = new Doppler();
}

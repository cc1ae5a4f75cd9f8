package com.mimero.driver;

/**
 * The scan of phased array probes, which have a cardiac mode.
 */
public class PhasedScan extends ScanBase {
    public void setCardiacMode(boolean cardiac) { set("cardiac", cardiac ? 1 : 0); }
}

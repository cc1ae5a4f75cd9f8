/*
 * Phased scans add a cardiac switch, sent as setting "cardiac" 0 or 1.
 */
package com.mimero.driver;

/**
 * The scan of phased array probes: enhanced probes with a cardiac mode.
 */
public class PhasedScan extends EnhancedScan {
    public void setCardiacMode(boolean cardiac) { set("cardiac", cardiac ? 1 : 0); }
}

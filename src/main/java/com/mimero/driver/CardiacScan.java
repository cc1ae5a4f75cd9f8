package com.mimero.driver;

/**
 * The scan of cardiac probes.
 */
public class CardiacScan extends PhasedScan {
}

package com.mimero.driver;

/**
 * A PW frame of a SettingsStore probe.
 */
public class ScanFrame extends PwScanData {
}

package com.mimero.driver;

/**
 * The probe info of the enhanced probe families (its transducer carries the harmonic frequency).
 */
public class BModeScanInfo extends ScanInfo {
}

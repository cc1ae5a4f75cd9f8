package com.mimero.driver;

public class PhasedScan extends ScanBase {
    public void setCardiacMode(boolean cardiac) {}
}

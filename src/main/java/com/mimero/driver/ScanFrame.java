package com.mimero.driver;

public class ScanFrame extends PwScanData {
}

package com.mimero.driver;

public class BModeScanInfo extends ScanInfo {
}

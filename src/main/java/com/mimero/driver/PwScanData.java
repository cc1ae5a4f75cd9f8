package com.mimero.driver;

public class PwScanData extends FrameData {
    public PwParams pwParams = new PwParams();
}

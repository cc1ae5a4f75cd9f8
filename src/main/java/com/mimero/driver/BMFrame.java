package com.mimero.driver;

public class BMFrame extends FrameData {
    public boolean isEnhanced() { return false; }
}

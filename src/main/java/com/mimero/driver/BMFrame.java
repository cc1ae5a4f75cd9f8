package com.mimero.driver;

public class BMFrame extends FrameData {
    /** Placeholder for the driver contract: one M line, top to bottom. */
    public byte[] motionLine;
    public boolean isEnhanced() { return false; }
}

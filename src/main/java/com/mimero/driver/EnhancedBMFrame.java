package com.mimero.driver;

public class EnhancedBMFrame extends BMFrame {
    public float[] getScaleMarks() { return null; }
}

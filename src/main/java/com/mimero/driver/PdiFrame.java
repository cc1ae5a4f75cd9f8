package com.mimero.driver;

public class PdiFrame extends FrameData {
    public ColorParams params = new ColorParams();
}

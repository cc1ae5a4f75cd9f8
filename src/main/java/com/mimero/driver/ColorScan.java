package com.mimero.driver;

public class ColorScan extends EnhancedScan {
    public int getLeft() { return 0; }
    public int getRight() { return 0; }
    public int getTop() { return 0; }
    public int getHeight() { return 0; }
    public void setHorizontalBounds(int left, int right) {}
    public void setVerticalBounds(int top, int height) {}
    public int getSteer() { return 0; }
    public void setSteer(int angle) {}
    public int getPwSteer() { return 0; }
    public void setPwSteer(int angle) {}
    public int getPwLeft() { return 0; }
    public void setPwLeft(int left) {}
    public int getPwTop() { return 0; }
    public int getPwWidth() { return 0; }
    public int getVolume() { return 0; }
    public void setRegion(int pwTop, int volume) {}
    public int getGain() { return 0; }
    public void setGain(int gain) {}
    public int getPwGain() { return 0; }
    public void setPwGain(int gain) {}
    public int getAngle() { return 0; }
    public void setAngle(int angle) {}
}

package com.mimero.driver;

public class SettingsStore extends EnhancedScan {
    public int getLeft() { return 0; }
    public int getRight() { return 0; }
    public int getTop() { return 0; }
    public int getHeight() { return 0; }
    public void setHorizontalRange(int left, int right) {}
    public void setColorDepth(int top, int height) {}
    public int getSteerIndex() { return 0; }
    public int getSteerCount() { return 1; }
    public int getSteerAngle() { return 0; }
    public void setSteerIndex(int index) {}
    public int getPwSteerIndex() { return 0; }
    public int getPwSteerCount() { return 1; }
    public int getPwSteerAngle() { return 0; }
    public void setPwSteerIndex(int index) {}
    public int getPwTop() { return 0; }
    public int getPwHeight() { return 0; }
    public int getPwLeft() { return 0; }
    public void setPwTop(int top) {}
    public void setPwLeft(int left) {}
    public int getGain() { return 0; }
    public void setGain(int gain) {}
    public int getPwGain() { return 0; }
    public void setPwGain(int gain) {}
    public int getVolume() { return 0; }
    public int getVolumeCount() { return 1; }
    public void setVolume(int volume) {}
    public int getAngle() { return 0; }
    public void setAngle(int angle) {}
    public int getWfIndex() { return 0; }
    public int getWfCount() { return 1; }
    public void setWfIndex(int index) {}
    public int getPrf() { return 0; }
    public void setPrf(int prf) {}
    public int getPwPrf() { return 0; }
    public void setPwPrf(int prf) {}
}

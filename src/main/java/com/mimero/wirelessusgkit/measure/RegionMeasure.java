package com.mimero.wirelessusgkit.measure;

/**
 * Free-hand outline drawn with the finger (the menu's "trace").
 */
public class RegionMeasure extends ImageMarker {
    public boolean isClosed() { return false; }
    public void finish() {}
    @Override
    public boolean needsRedraw() { return true; }
}

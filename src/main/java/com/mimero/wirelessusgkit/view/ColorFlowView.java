package com.mimero.wirelessusgkit.view;

/**
 * Singleton viewer of Color and PDI frames of ColorScan probes.
 */
public class ColorFlowView extends MeasureViewer {
    protected static ColorFlowView instance = null;

    public static synchronized ColorFlowView getInstance() {
        if (instance == null) instance = new ColorFlowView();
        return instance;
    }

    public boolean isSizeMode() { return false; }
    public void setSizeMode(boolean size) {}
}

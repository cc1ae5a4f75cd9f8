package com.mimero.wirelessusgkit.view;

/**
 * Singleton viewer of enhanced B frames, and ColorViewer's base.
 */
public class ColorViewerBase extends MeasureViewer {
    protected static ColorViewerBase instance = null;

    public boolean enhanced = false;

    public static synchronized ColorViewerBase getInstance() {
        if (instance == null) instance = new ColorViewerBase();
        return instance;
    }

    public void setEnhanced(boolean enhanced) {
        this.enhanced = enhanced;
    }
}

package com.mimero.driver;

import android.graphics.Bitmap;

/**
 * Named, process-wide image geometry helpers ("BM_VIEW_DSCOR", "GENERAL_VIEW_DSCOR").
 */
public class CoordinateHelper {
    public static class Point {
        public float x, y;
        public Point() {}
        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static synchronized CoordinateHelper getInstance(String name) { return new CoordinateHelper(); }
    public static synchronized void reset() {}
    public boolean setViewSize(int width, int height) { return false; }
    public float getScale() { return 0; }
    public Bitmap getGrayBar(ScanInfo info) { return null; }
    public float getPixelScale() { return 0; }
    public Bitmap getFlowImage(PdiFrame frame) { return null; }
    public Bitmap getPowerBar(ProbeInfo info) { return null; }
    public Bitmap getColorBar(ProbeInfo info) { return null; }
    public Point applySteer(Point p, int level) { return p; }
    public Point getApex() { return new Point(); }
    public Point screenToImage(Point p) { return p; }
    public Point rotate(Point p, int angle) { return p; }
    public Point map(Point p, int angle) { return p; }
}

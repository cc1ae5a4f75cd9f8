/*
 * Maps between probe image pixels and a view, one shared helper per name. setViewSize must succeed
 * before the other instance methods, because it reads the current probe and depth from
 * DeviceManager and fixes a uniform scale and a horizontal offset. Steering maps a point of an
 * unsteered box onto the image, and rotate reverses it. The static drawing code builds ARGB pixel
 * arrays: ramps for legends and flow overlays whose unflowing pixels stay transparent.
 */
package com.mimero.driver;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Named, process-wide image geometry helpers ("BM_VIEW_DSCOR", "GENERAL_VIEW_DSCOR"). Each fits the
 * current probe's image into its view (top aligned, centred horizontally) at the current depth,
 * converts points between image and view px, steers points, and draws bars and flow images.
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

    /**
     * Guarded by the static synchronized getInstance and reset; reset makes the next getInstance
     * of each name build a fresh helper.
     */
    private static final Map<String, CoordinateHelper> helpers = new HashMap<>();

    private ScanInfo info;
    private int depthIndex;
    private float pixelScale, offsetX;

    public static synchronized CoordinateHelper getInstance(String name) {
        CoordinateHelper helper = helpers.get(name);
        if (helper == null) helpers.put(name, helper = new CoordinateHelper());
        return helper;
    }

    public static synchronized void reset() {
        helpers.clear();
    }

    /** Sizes the helper to a view; false while the view has no size or no probe is known. */
    public boolean setViewSize(int width, int height) {
        DeviceManager manager = DeviceManager.getInstance(null);
        ScanBase scan = manager.getScan();
        info = manager.getProbeInfo();
        // On false the previous geometry is kept, and info may now be null.
        if (width <= 0 || height <= 0 || info == null) return false;
        depthIndex = scan == null ? 0 : scan.getZoom();
        // Uniform fit with top alignment, so only x gets an offset. For a 512 x 512 image in a
        // 1920 x 1080 view the scale is min(3.75, 2.109) = 2.109 and offsetX = (1920 - 1080) / 2 =
        // 420.
        pixelScale = Math.min((float) width / info.getImageWidth(), (float) height / info.getImageHeight());
        offsetX = (width - info.getImageWidth() * pixelScale) / 2;
        return true;
    }

    /** View px per mm. */
    public float getScale() { return pixelScale * info.pixelsPerMm(depthIndex); }

    /** View px per image px. */
    public float getPixelScale() { return pixelScale; }

    public Point imageToScreen(Point p) { return new Point(offsetX + p.x * pixelScale, p.y * pixelScale); }
    /**
     * Exact inverse of imageToScreen for the same geometry.
     */
    public Point screenToImage(Point p) { return new Point((p.x - offsetX) / pixelScale, p.y / pixelScale); }
    public Point getApex() { return imageToScreen(new Point(info.getImageWidth() / 2f, info.apexY(depthIndex))); }

    /** The view point of an image point of the colour box steered by steer degrees. */
    public Point applySteer(Point p, int steer) { return imageToScreen(map(p, steer)); }
    /** Applies a steer of angle degrees to an image point. */
    public Point map(Point p, int angle) { return steer(info, depthIndex, p, angle); }
    /** Undoes a steer of angle degrees. */
    public Point rotate(Point p, int angle) { return steer(info, depthIndex, p, -angle); }

    /** Linear probes steer by shearing lines away from the face; curved ones turn about the apex. */
    private static Point steer(ScanInfo info, int depthIndex, Point p, int angle) {
        double a = Math.toRadians(angle);
        // Shear: a 10 degree steer moves a point at y = 100 right by 100 * tan 10° ≈ 17.6 px, and
        // leaves points on the face (y = 0) in place.
        if (info.isLinear()) return new Point((float) (p.x + p.y * Math.tan(a)), p.y);
        float cx = info.getImageWidth() / 2f, cy = info.apexY(depthIndex);
        double dx = p.x - cx, dy = p.y - cy;
        // Rotation about (imageWidth / 2, apexY) by -angle in image coordinates. With y pointing
        // down, a positive angle turns points counter-clockwise on screen; rotate's negated angle
        // is its exact inverse.
        return new Point((float) (cx + dx * Math.cos(a) + dy * Math.sin(a)), (float) (cy - dx * Math.sin(a) + dy * Math.cos(a)));
    }

    public Bitmap getGrayBar(ScanInfo info) { return bar(0); }
    public Bitmap getColorBar(ProbeInfo info) { return bar(1); }
    public Bitmap getPowerBar(ProbeInfo info) { return bar(2); }

    /** A 2 x 256 ramp, brightest at the top: gray, colour velocity (red, black, blue) or power. */
    private static Bitmap bar(int kind) {
        int[] pixels = new int[2 * 256];
        for (int row = 0; row < 256; row++) {
            // Row 0 is v = 255, so the top is the brightest.
            int v = 255 - row;
            pixels[2 * row] = pixels[2 * row + 1] = 0xFF000000
                    | (kind == 0 ? v * 0x010101 : kind == 1 ? flowColor(v - 128, true) : flowColor(v, false));
        }
        return Bitmap.createBitmap(pixels, 2, 256, Bitmap.Config.ARGB_8888);
    }

    /** A velocity is red toward and blue away from the probe, power an orange; both brighter when bigger, 0 none. */
    static int flowColor(int value, boolean velocity) {
        // 0 means transparent, not black, which is what leaves getFlowImage's empty pixels
        // see-through.
        if (value == 0) return 0;
        // Power keeps red = value and green = value * 165 / 255: 255 gives red 255, green 165.
        if (!velocity) return 0xFF000000 | value << 16 | value * 165 / 255 << 8;
        // Brightness from 64 up: |value| 127 gives 64 + 189 = 253 and -128 gives 255; positive is
        // red and negative is blue.
        int c = 64 + Math.abs(value) * 191 / 128;
        return 0xFF000000 | (value > 0 ? c << 16 : c);
    }

    /** The frame's flow in the steered box, as an image the size of its B image, transparent elsewhere. */
    public Bitmap getFlowImage(PdiFrame frame) {
        ScanInfo info = frame.scanInfo;
        FrameData.ColorParams box = frame.params;
        // The box width counts right inclusively, while the rows below stop before bottom,
        // matching PdiFrame's flow layout.
        int width = info.getImageWidth(), height = info.getImageHeight(), boxWidth = box.right - box.left + 1;
        int[] pixels = new int[width * height];
        boolean velocity = frame.isColorFlow();
        // A null flow skips the loop and yields a fully transparent image.
        for (int j = 0; frame.flow != null && j < box.bottom - box.top; j++) {
            for (int i = 0; i < boxWidth; i++) {
                Point p = steer(info, frame.depthIndex, new Point(box.left + i, box.top + j), box.steer);
                // Each box sample lands on the nearest image pixel after steering. Several samples
                // may hit one pixel (the last one written wins) and some pixels may get none.
                int x = Math.round(p.x), y = Math.round(p.y), v = frame.flow[j * boxWidth + i];
                // Samples steered outside the image are dropped. Velocity keeps the byte's sign,
                // while power is read unsigned 0..255.
                if (x >= 0 && x < width && y >= 0 && y < height) pixels[y * width + x] = flowColor(velocity ? v : v & 0xFF, velocity);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}

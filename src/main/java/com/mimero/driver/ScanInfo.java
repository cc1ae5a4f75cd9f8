/*
 * Describes a probe and works out how its echo data maps onto the image. pixelsPerMm scales the
 * whole field into imageWidth × imageHeight, apexY and depthAt turn rows into depths, and imageMap
 * builds a per-pixel lookup into a frame's samples, cached per depth index. The listener is
 * static, so every instance shares it.
 */
package com.mimero.driver;

/**
 * What a probe is, from its hello: type, network, capabilities, depth table and the geometry that
 * places its 128 echo lines of 512 samples in an image of imageWidth x imageHeight pixels.
 * The field names are the hello's JSON keys.
 */
public class ScanInfo {
    public interface Listener {
        String getExamName(String probeType);
    }

    public static class DepthConfig {
        /** Depth in mm of each depth index. */
        public int[] depths;

        /** Samples per second of echo time at a depth index: 512 samples over the round trip at 1560 m/s. */
        public float getSampleRate(int index) {
            // Example: at a depth of 100 mm, 512 × 780000 / 100 = 3,993,600 samples per second.
            return FrameData.SAMPLES * 780000f / depths[index];
        }
    }

    public static class Transducer {
        public float frequency, harmonicFrequency;
    }

    /**
     * One listener serves every probe; with none set, getExamName returns null.
     */
    private static Listener listener;

    public static void setListener(Listener listener) {
        ScanInfo.listener = listener;
    }

    public String type;
    public String ssid;
    public int channel;
    public boolean fiveGHz;
    /** plain, enhanced, store (SettingsStore colour), color (ColorScan colour), phased or cardiac. */
    public String family;
    public boolean enhanced, linear, flipped, biopsy, exams;
    /** Aperture of a linear probe, radius of a curved one (mm); span of the sector (degrees). */
    public float aperture, radius, span;
    public int imageWidth, imageHeight;
    public DepthConfig depthConfig = new DepthConfig();
    public Transducer transducer = new Transducer();

    private ScanConverter converter;
    private int[][] imageMaps;

    public String getProbeType() { return type; }
    public String getExamName(String probeType) { return listener == null ? null : listener.getExamName(probeType); }
    public boolean supportsExam() { return exams; }
    public boolean isEnhanced() { return enhanced; }
    public boolean supportsBiopsy() { return biopsy; }
    public boolean usesSettingsStore() { return "store".equals(family); }
    public boolean usesColorScan() { return "color".equals(family); }
    public boolean isFlipped() { return flipped; }
    public boolean isLinear() { return linear; }
    public boolean is5GHz() { return fiveGHz; }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }

    /** Image pixels per mm at a depth index: the whole field fits the image, top aligned. */
    public float pixelsPerMm(int depthIndex) {
        double depth = depthConfig.depths[depthIndex], width, height;
        // A linear field is a rectangle, aperture by depth. A curved field is a sector: its width
        // is the chord of the outer arc, and its height runs from the ends of the inner arc down
        // to the outer arc on the centre line.
        if (linear) {
            width = aperture;
            height = depth;
        } else {
            double half = Math.toRadians(span / 2);
            width = 2 * (radius + depth) * Math.sin(half);
            height = radius + depth - radius * Math.cos(half);
        }
        // The smaller scale lets the field fit both ways. Example: a linear 40 mm aperture at 80
        // mm depth in 400 × 600 px gives min(10, 7.5) = 7.5 px/mm.
        return (float) Math.min(imageWidth / width, imageHeight / height);
    }

    /** Image y of the sector apex (above the image; 0 for a linear probe). */
    public float apexY(int depthIndex) {
        // The apex sits radius × cos(half span) mm above row 0, so the ends of the inner arc land
        // on row 0.
        return linear ? 0 : (float) (-radius * Math.cos(Math.toRadians(span / 2)) * pixelsPerMm(depthIndex));
    }

    /** Depth in mm of an image row, measured along the centre line. */
    public float depthAt(float y, int depthIndex) {
        // Distance from the apex in mm, less the radius on a curved probe. Example: linear at 7.5
        // px/mm, row 300 is 40 mm deep.
        return (y - apexY(depthIndex)) / pixelsPerMm(depthIndex) - (linear ? 0 : radius);
    }

    /** For each image pixel, the index (line * 512 + sample) of the echo sample shown there, or -1. */
    synchronized int[] imageMap(int depthIndex) {
        // The cache is sized by the depth table on first use. Each map is built once and the same
        // array is returned after that, so callers must not write into it.
        if (imageMaps == null) imageMaps = new int[depthConfig.depths.length][];
        if (imageMaps[depthIndex] != null) return imageMaps[depthIndex];
        int[] map = new int[imageWidth * imageHeight];
        float k = pixelsPerMm(depthIndex), depth = depthConfig.depths[depthIndex];
        float cx = imageWidth / 2f, cy = apexY(depthIndex);
        int lines = FrameData.LINES, samples = FrameData.SAMPLES;
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                // Offset of the pixel from the apex in mm, with x measured from the image centre.
                double dx = (x - cx) / k, dy = (y - cy) / k, line, mm;
                if (linear) {
                    line = (dx / aperture + 0.5) * (lines - 1);
                    mm = dy;
                } else {
                    // On a curved probe the line follows the angle from the centre line across the
                    // span, and the depth is the distance beyond the radius. On a linear probe the
                    // line follows x across the aperture, and the depth is plain.
                    line = (Math.toDegrees(Math.atan2(dx, dy)) / span + 0.5) * (lines - 1);
                    mm = Math.hypot(dx, dy) - radius;
                }
                int l = (int) Math.round(line), s = (int) Math.round(mm / depth * (samples - 1));
                map[y * imageWidth + x] = l < 0 || l >= lines || s < 0 || s >= samples ? -1 : l * samples + s;
            }
        }
        return imageMaps[depthIndex] = map;
    }

    /** The steer/deskew pass every B image goes through (unsteered: B lines are straight). */
    synchronized ScanConverter converter() {
        // Built once from the values seen on the first call. A radius under 1 is raised to 1, and
        // a linear probe passes 1 where a curved one passes its span.
        if (converter == null) {
            converter = new ScanConverter(FrameData.LINES, FrameData.SAMPLES, Math.max(radius, 1),
                    linear ? 1 : Math.toRadians(span), 0, 1);
        }
        return converter;
    }
}

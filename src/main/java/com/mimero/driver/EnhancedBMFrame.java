/*
 * B/M frames of enhanced probes, which add a focus mark.
 */
package com.mimero.driver;

/**
 * A B/M frame of an enhanced probe.
 */
public class EnhancedBMFrame extends BMFrame {
    /** The focus depth in mm: focus zone 0..3 of the current depth. */
    public float[] getScaleMarks() {
        // Int product, then float division: depth 80 mm and focus 1 give 80 * 2 / 5 = 32 mm.
        return new float[] {scanInfo.depthConfig.depths[depthIndex] * (focus + 1) / 5f};
    }
}

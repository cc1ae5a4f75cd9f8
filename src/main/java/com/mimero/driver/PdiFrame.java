/*
 * PDI and colour frames: the flow samples of the colour box and the box parameters.
 */
package com.mimero.driver;

/**
 * A PDI frame: the B image and the flow power inside the colour box.
 */
public class PdiFrame extends FrameData {
    /**
     * Starts out empty; DeviceManager.frame replaces it with the scan's colour parameters.
     */
    public ColorParams params = new ColorParams();
    /** Flow samples of the box, row-major, (right - left + 1) x (bottom - top): power 0..255, or signed velocity in a ColorFrame. */
    public byte[] flow;
}

/*
 * Frames of B/M mode carry the B echo image plus one motion line.
 */
package com.mimero.driver;

/**
 * A B/M frame: the B image and one M line.
 */
public class BMFrame extends FrameData {
    /** One M line of samples, top to bottom. */
    public byte[] motionLine;

    /**
     * True only for the EnhancedBMFrame subclass, whatever the probe.
     */
    public boolean isEnhanced() { return this instanceof EnhancedBMFrame; }
}

/*
 * A frame type that carries PwParams beside the inherited FrameData fields, created with an empty
 * PwParams.
 */
package com.mimero.driver;

/**
 * A PW frame: the B image and the spectrum at the gate.
 */
public class PwScanData extends FrameData {
    public PwParams pwParams = new PwParams();
}

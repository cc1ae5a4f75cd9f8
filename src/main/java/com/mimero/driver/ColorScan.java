/*
 * Turns the settings of colour probes into the colour box and PW gate parameters of each frame.
 * The PRF comes from the probe's Doppler table at the current zoom index, and the transmit
 * frequency comes from the same table.
 */
package com.mimero.driver;

/**
 * The scan of ColorScan colour probes: colour box and PW gate in image px, steer in degrees and
 * the gate's sample volume in samples.
 */
public class ColorScan extends EnhancedScan {
    /**
     * Needs info to be a ProbeInfo, which DeviceManager.scanFor gives the "color" family.
     */
    private ProbeInfo.Doppler doppler() { return ((ProbeInfo) info).doppler; }

    public void setHorizontalBounds(int left, int right) {
        set("left", left);
        set("right", right);
    }
    public void setVerticalBounds(int top, int height) {
        set("top", top);
        set("height", height);
    }
    public int getSteer() { return get("steer"); }
    public void setSteer(int angle) { set("steer", angle); }
    public int getPwSteer() { return get("pwSteer"); }
    public void setPwSteer(int angle) { set("pwSteer", angle); }
    /** The gate's extent in image px. */
    public int getPwWidth() { return samplesToPixels(getVolume()); }
    public void setRegion(int pwTop, int volume) {
        set("pwTop", pwTop);
        set("volume", volume);
    }

    @Override
    FrameData.ColorParams colorParams() {
        // The box edges come from box(); steer, PRF, mark depth and frequency are filled in on top
        // of them.
        FrameData.ColorParams p = box();
        p.steer = getSteer();
        p.prf = (int) doppler().prfs[getZoom()];
        // The mark is looked up at the box's vertical centre: top 100 and bottom 201 give 150.5f.
        p.markDepth = markIndex(doppler().gateDepths, (p.top + p.bottom) / 2f);
        p.transmitFrequency = doppler().frequency;
        return p;
    }

    @Override
    FrameData.PwParams pwParams() {
        // Uses the PW steer, not the colour steer, with the same PRF and frequency as the colour
        // box.
        return gate(getPwSteer(), getVolume(), (int) doppler().prfs[getZoom()], doppler().frequency,
                doppler().gateDepths, getPwTop());
    }
}

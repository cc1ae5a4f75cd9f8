/*
 * Links a SettingsStore probe's settings to its ScanSettings tables. Most settings are indices,
 * sent and confirmed like any other setting, and the getters look them up in the tables.
 * colorParams and pwParams turn the confirmed indices into real angles, PRFs, wall filters and
 * gate sizes, so the probe's info must be a ScanSettings.
 */
package com.mimero.driver;

/**
 * The scan of SettingsStore colour probes: colour box (image px), PW gate, and steer, PRF, wall
 * filter and gate size as indices into the probe's ScanSettings tables.
 */
public class SettingsStore extends EnhancedScan {
    /**
     * Casts on every call, so an info that is not a ScanSettings ends in ClassCastException.
     */
    private ScanSettings tables() { return (ScanSettings) info; }

    /**
     * The two edges go out as separate settings, so the probe may confirm one before the other.
     */
    public void setHorizontalRange(int left, int right) {
        set("left", left);
        set("right", right);
    }
    public void setColorDepth(int top, int height) {
        set("top", top);
        set("height", height);
    }
    public int getSteerIndex() { return get("steerIndex"); }
    public int getSteerCount() { return tables().steerAngles.length; }
    public int getSteerAngle() { return tables().getSteerAngleAt(getSteerIndex()); }
    public void setSteerIndex(int index) { set("steerIndex", index); }
    public int getPwSteerIndex() { return get("pwSteerIndex"); }
    public int getPwSteerCount() { return tables().pwSteerAngles.length; }
    public int getPwSteerAngle() { return tables().getPwSteerAngleAt(getPwSteerIndex()); }
    public void setPwSteerIndex(int index) { set("pwSteerIndex", index); }
    /**
     * Gate height in pixels: the confirmed volume index picks a sample count, which is then scaled
     * at the current depth.
     */
    public int getPwHeight() { return samplesToPixels(tables().volumes[getVolume()]); }
    public void setPwTop(int top) { set("pwTop", top); }
    public int getVolumeCount() { return tables().volumes.length; }
    public void setVolume(int volume) { set("volume", volume); }
    public int getWfIndex() { return get("wf"); }
    public int getWfCount() { return tables().wallFilters.length; }
    public void setWfIndex(int index) { set("wf", index); }
    public int getPrf() { return get("prf"); }
    public void setPrf(int prf) { set("prf", prf); }
    public int getPwPrf() { return get("pwPrf"); }
    public void setPwPrf(int prf) { set("pwPrf", prf); }

    @Override
    FrameData.ColorParams colorParams() {
        FrameData.ColorParams p = box();
        p.steer = getSteerAngle();
        // The confirmed prf and wf settings are indices; the table turns them into hertz here.
        p.prf = tables().prfs[getPrf()];
        p.wallFilter = tables().wallFilters[getWfIndex()];
        // The row at the middle of the box picks the nearest colorMap depth.
        p.markDepth = markIndex(tables().config.colorMap, (p.top + p.bottom) / 2f);
        p.transmitFrequency = info.transducer.frequency;
        return p;
    }

    @Override
    FrameData.PwParams pwParams() {
        // The gate uses the same colorMap marks as the box and the transducer's base frequency.
        return gate(getPwSteerAngle(), tables().volumes[getVolume()], tables().pwPrfs[getPwPrf()],
                info.transducer.frequency, tables().config.colorMap, getPwTop());
    }
}

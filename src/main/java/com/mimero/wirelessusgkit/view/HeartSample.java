/*
 * Keeps frame times for the heart rate in a list ordered newest first and capped at 100 entries.
 */
package com.mimero.wirelessusgkit.view;

import java.util.Date;
import java.util.List;

/**
 * Time of one B/M frame, for the heart rate.
 */
public class HeartSample {
    public Date time;

    public HeartSample(Date time) {
        this.time = time;
    }

    /**
     * Puts the sample of a shown B/M frame first, so that index i is the i-th line from the right
     * of the motion strip (as BModeView.heartRateText reads them), and keeps the newest 100. A
     * frame no newer than the newest sample is a cine replay and adds nothing.
     */
    static void add(List<HeartSample> samples, Date time) {
        // A time equal to the newest sample also counts as a replay, so the list stays strictly
        // newest first.
        if (!samples.isEmpty() && !time.after(samples.get(0).time)) return;
        samples.add(0, new HeartSample(time));
        // After the insert the list holds at most 101 entries, and removing index 100 drops the
        // oldest one.
        if (samples.size() > 100) samples.remove(100);
    }
}

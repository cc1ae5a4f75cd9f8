package com.mimero.wirelessusgkit.view;

import java.util.Date;

/**
 * Time of one B/M frame, for the heart rate.
 */
public class HeartSample {
    public Date time;

    public HeartSample(Date time) {
        this.time = time;
    }
}

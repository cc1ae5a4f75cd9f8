/*
 * Pairs a frame with its colour parameters. colorBar is filled only for PdiFrame instances and
 * stays null for any other frame.
 */
package com.mimero.wirelessusgkit.view;

import com.mimero.driver.FrameData;
import com.mimero.driver.PdiFrame;

/**
 * One entry of the cine loop.
 */
public class CineItem {
    public FrameData frame;
    public FrameData.ColorParams colorBar;

    public CineItem(FrameData frame) {
        this.frame = frame;
        if (frame instanceof PdiFrame) {
            colorBar = ((PdiFrame) frame).params;
        }
    }
}

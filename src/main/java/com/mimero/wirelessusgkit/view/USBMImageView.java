/*
 * Shows the B image in the B/M layout through USImageView: the boolean mirror choice becomes the
 * MIRRORED option bit, and initialize blanks the view until a frame arrives.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.util.AttributeSet;

import com.mimero.driver.FrameData;

/**
 * The B image of the B/M screen, in the top 60% of its view.
 */
public class USBMImageView extends USImageView {
    public USBMImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts blank. */
    public void initialize() {
        clear();
    }

    public void showFrame(FrameData frame, int mode, boolean mirrored, boolean flipped) {
        showFrame(frame, mode, mirrored ? MIRRORED : 0, flipped);
    }
}

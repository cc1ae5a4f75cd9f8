/*
 * Shows enhanced B frames on top of MeasureViewer. inflateLayout makes the ENH, DR and F labels
 * visible, and showFrame fills them from each frame. setEnhanced stores the flag and passes it to
 * the biopsy overlay whenever that overlay exists.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.view.View;

import com.mimero.driver.FrameData;
import com.mimero.driver.ScanInfo;

/**
 * Singleton viewer of enhanced B frames, and ColorViewer's base: MeasureViewer plus the ENH, DR
 * and F labels and the enhanced biopsy overlay.
 */
public class ColorViewerBase extends MeasureViewer {
    protected static ColorViewerBase instance = null;

    public boolean enhanced = false;

    public static synchronized ColorViewerBase getInstance() {
        if (instance == null) instance = new ColorViewerBase();
        return instance;
    }

    @Override
    public void inflateLayout(Activity activity) {
        super.inflateLayout(activity);
        enhanceInfoLabel.setVisibility(View.VISIBLE);
        drInfoLabel.setVisibility(View.VISIBLE);
        frequencyInfoLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void showFrame(FrameData frame) {
        super.showFrame(frame);
        ScanInfo.Transducer transducer = frame.scanInfo.transducer;
        enhanceInfoLabel.setText("ENH: " + frame.enhance);
        drInfoLabel.setText("DR: " + frame.dynamicRange);
        // Harmonic frames show the transducer's harmonic frequency; all other frames show its base
        // frequency.
        frequencyInfoLabel.setText("F: " + (frame.harmonic ? transducer.harmonicFrequency : transducer.frequency) + " MHz");
    }

    /** The in-plane guide drawn as the probe's enhanced needle path. */
    public void setEnhanced(boolean enhanced) {
        this.enhanced = enhanced;
        // The flag is stored even when biopsyView is null. invalidate makes the overlay redraw
        // with the new setting.
        if (biopsyView != null) {
            biopsyView.enhanced = enhanced;
            biopsyView.invalidate();
        }
    }
}

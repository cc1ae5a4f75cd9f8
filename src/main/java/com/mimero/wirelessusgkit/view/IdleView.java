/*
 * Singleton placeholder viewer whose whole layout is one plain black View.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/**
 * The viewer shown before any frame arrives: a black area.
 */
public class IdleView extends ScanViewBase {
    protected static IdleView instance = null;

    public static synchronized IdleView getInstance() {
        if (instance == null) instance = new IdleView();
        return instance;
    }

    @Override
    public void inflateLayout(Activity activity) {
        // No layout resource is inflated and the base class is not called; the root is only this
        // view.
        rootView = new View(activity);
        rootView.setBackgroundColor(Color.BLACK);
    }
}

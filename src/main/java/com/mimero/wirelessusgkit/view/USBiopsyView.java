package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.view.View;

/**
 * Biopsy guide lines over the B image. mode: 0 none, 1 in-plane, 2 out-of-plane.
 */
public class USBiopsyView extends View {
    public static int mode = 0;

    public USBiopsyView(Context context) {
        super(context);
    }
}

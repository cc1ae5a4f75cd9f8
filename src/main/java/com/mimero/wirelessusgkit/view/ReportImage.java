/*
 * Holds one bitmap for the report image list; the field is public and can be replaced.
 */
package com.mimero.wirelessusgkit.view;

import android.graphics.Bitmap;

/**
 * One saved image in the report image list.
 */
public class ReportImage {
    public Bitmap bitmap;

    public ReportImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

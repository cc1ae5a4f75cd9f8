package com.mimero.wirelessusgkit.view;

import android.graphics.Bitmap;

public class ReportImage {
    public Bitmap bitmap;

    public ReportImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

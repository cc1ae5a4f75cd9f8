package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.driver.FrameData;

public class USImageView extends View {
    public USImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showFrame(FrameData frame, int mode, int option, boolean flag) {}
}

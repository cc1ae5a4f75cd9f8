package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.driver.FrameData;

public class USBMImageView extends View {
    public USBMImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize() {}
    public void showFrame(FrameData frame, int mode, boolean flag, boolean revert) {}
}

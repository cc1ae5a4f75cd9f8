package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.driver.PwScanData;

public class USPWMotionView extends View {
    public USPWMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PwScanData data, boolean flag) {}
    public int getBaseLineIndex() { return 0; }
    public void setBaseLineIndex(int index) {}
}

package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.driver.PwScanData;

public class USPWLineView extends View {
    public USPWLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PwScanData data, boolean flag) {}
}

package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class USScaleView extends View {
    public USScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScale(float scale) {}
    public void applyScale(float scale, boolean flag) {}
    public void setRevert(boolean revert) {}
    public void setMarks(float[] marks, int color) {}
}

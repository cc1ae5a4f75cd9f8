package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mimero.driver.BMFrame;

public class USMotionView extends View {
    public USMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeartLabel(TextView label) {}
    public void setMarkerPositions(float x1, float x2) {}
    public void showFrame(BMFrame frame, boolean revert) {}
    public void resetMarkers() {}
    public void setMarkersEnabled(boolean enabled) {}
}

/*
 * Exposes USPWLineView.setData as setFrame for a ScanFrame; flag chooses whether to redraw now.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.util.AttributeSet;

import com.mimero.driver.ScanFrame;

public class USPWExLineView extends USPWLineView {
    public USPWExLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFrame(ScanFrame frame, boolean flag) {
        setData(frame, flag);
    }
}

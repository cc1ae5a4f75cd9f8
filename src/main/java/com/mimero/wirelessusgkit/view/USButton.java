/*
 * A plain Button subclass that only passes its XML attributes on.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class USButton extends Button {
    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.driver.CoordinateHelper.Point;

public class USColorView extends View {
    public USColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap image, float scaleX, float scaleY) {}
    public void setBox(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {}
    public void setApex(Point apex) {}
    public void setSector(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, boolean flag) {}
    public void setSizeState(boolean size) {}
}

/*
 * Base of every measurement item, giving no-op hit testing, drawing and reset, plus the text
 * sizing that labels share.
 */
package com.mimero.wirelessusgkit.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;

import com.mimero.driver.CoordinateHelper.Point;

public class MeasureItem {
    protected float textSize;
    protected float lineHeight;
    protected static float defaultSize = (float)40;
    /**
     * Must be set before any item is built, because the constructor reads its display metrics.
     */
    public static Context context;

    public MeasureItem(){
        // 16 sp text and 20 dp line spacing, converted to pixels for the current display.
        textSize =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
    }

    public MeasureItem hitTest(Point pt) {
        return null;
    }
    public void setTextSize(float v) {
        textSize = v;
    }

    public void draw(Canvas canvas) {

    }
    public void reset() {

    }
    // 1 = marker, 2 = annotation, 0 = anything else
    public int getType() { return 0; }
    public boolean isComplete() { return true; }
}

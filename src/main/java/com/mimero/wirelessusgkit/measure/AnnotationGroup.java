package com.mimero.wirelessusgkit.measure;

import android.graphics.Canvas;

import com.mimero.driver.CoordinateHelper.Point;

/**
 * The text annotations of a MeasureGroup.
 */
public class AnnotationGroup {
    public void add(TextAnnotation text) {}
    public void remove(TextAnnotation text) {}
    public void clear() {}
    public int count() { return 0; }
    public void draw(Canvas canvas) {}
    public MeasureItem hitTest(Point pt) { return null; }
    public void reset() {}
    public boolean isComplete() { return true; }
}

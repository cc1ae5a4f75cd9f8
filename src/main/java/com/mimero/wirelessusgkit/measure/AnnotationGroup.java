/*
 * Holds a MeasureGroup's text annotations in one list and passes draw, hit test, reset and the
 * completeness check on to each. Drawing goes in insertion order, so later texts paint over
 * earlier ones, and hitTest walks the other way.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Canvas;

import com.mimero.driver.CoordinateHelper.Point;

import java.util.ArrayList;

/**
 * The text annotations of a MeasureGroup, drawn in the order they were added.
 */
public class AnnotationGroup {
    protected ArrayList<TextAnnotation> texts = new ArrayList<TextAnnotation>();

    public void add(TextAnnotation text) {
        texts.add(text);
    }
    public void remove(TextAnnotation text) {
        // Removes only the first equal element.
        texts.remove(text);
    }
    public void clear() {
        texts.clear();
    }
    public int count() {
        return texts.size();
    }
    public void draw(Canvas canvas) {
        for (TextAnnotation text : texts) {
            text.draw(canvas);
        }
    }
    /**
     * Tested from the last added down, so the text drawn on top takes the touch and no text under
     * it is highlighted.
     */
    public MeasureItem hitTest(Point pt) {
        for (int i = texts.size() - 1; i >= 0; --i) {
            MeasureItem hit = texts.get(i).hitTest(pt);
            if (hit != null) return hit;
        }
        return null;
    }
    public void reset() {
        for (TextAnnotation text : texts) {
            text.reset();
        }
    }
    // Complete when every text has its box.
    public boolean isComplete() {
        // An empty group counts as complete.
        for (TextAnnotation text : texts) {
            if (!text.isComplete()) return false;
        }
        return true;
    }
}

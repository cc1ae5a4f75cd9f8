/*
 * Holds one screen's measurements, sorting items into a marker group and an annotation group by
 * getType, and forwards hit tests, drawing, reset and completion checks to both.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Canvas;

import com.mimero.driver.CoordinateHelper.Point;

public class MeasureGroup extends MeasureItem {
    protected MarkerGroup markers = new MarkerGroup();
    protected AnnotationGroup annotations  = new AnnotationGroup();

    /**
     * Set when an added marker reports needsRedraw; nothing here clears it.
     */
    public boolean dirty = false;

    public MeasureGroup() {}
    public int countItems(int type) {
        int result = 0;
        // Type 2 counts annotations, type 1 counts markers, and any other value counts both.
        if (type == 2)
            result = annotations.count();
        else if (type == 1)
            result = markers.childCount();
        else
            result = annotations.count() + markers.childCount();
        return result;
    }

    @Override
    public MeasureItem hitTest(Point pt) {
        MeasureItem result = null;
        // Annotations are tested first, so an annotation lying over a marker wins the touch.
        result = annotations.hitTest(pt);
        if (result != null)
            return result;

        result = markers.hitTest(pt);
        if (result != null)
            return result;
        return null;
    }
    public void clear() {
        markers.clearChildren();
        annotations.clear();
    }
    @Override
    public void draw(Canvas canvas) {
        // Markers are drawn first, so annotations appear on top of them.
        markers.draw(canvas);
        annotations.draw(canvas);
    }
    public void add(MeasureItem item) {
        // Items of type 0 are neither stored nor reported.
        if (item.getType() == 2)
            annotations.add((TextAnnotation)item);
        else if (item.getType() == 1) {
            ImageMarker marker = (ImageMarker)item;
            if (marker.needsRedraw()) dirty = true;
            markers.addChild(marker);
        }
    }
    public ImageMarker getLastMarker() {
        return markers.getSelectedChild();
    }
    public void remove(MeasureItem item) {
        if (item.getType() == 2)
            annotations.remove((TextAnnotation)item);
        else if (item.getType() == 1) {
            markers.removeChild((ImageMarker)item);
        }
    }
    @Override
    public void reset() {
        markers.reset();
        annotations.reset();
    }
    @Override
    public boolean isComplete() {
        // Complete only when both groups are complete.
        if (!markers.isComplete())
            return false;
        if (!annotations.isComplete())
            return false;
        return true;
    }
}

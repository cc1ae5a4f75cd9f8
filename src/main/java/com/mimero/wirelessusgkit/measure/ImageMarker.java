/*
 * Base for measurements shown with an icon. It holds the normal and selected icon, a label
 * rectangle, a highlight flag and scale values, and supplies a nearest-row table lookup for
 * subclasses. HitBox gives rectangle tests for labels, and Handle gives square touch tests and
 * centred icon drawing for draggable points. The defaults here hit nothing, select nothing and
 * report complete.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.wirelessusgkit.view.ViewMetrics;

/**
 * Base for icon-based markers. getType() is always 1, and the specific kind is kept in type and
 * read through getMarkerType().
 */
public class ImageMarker extends MeasureItem {
    public static class HitBox {
        public float x, y, width, height;
        public HitBox(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
        /**
         * Returns a moved copy and leaves the receiver unchanged.
         */
        public HitBox offset(float x, float y) {
            return new HitBox(this.x + x, this.y + y, width, height);
        }
        public boolean contains(float x, float y) {
            // Half-open: the left and top edges are inside, the right and bottom edges are not.
            return (x >= this.x && x < this.x + width) && (y >= this.y && y < this.y + height);
        }
    }
    public static class Handle {
        public float centerX, centerY;
        public int radius;
        public Bitmap image, selectedImage;
        public Handle(float cx, float cy, int radius) {
            this.centerX = cx;
            this.centerY = cy;
            this.radius = radius;
        }
        /**
         * The hit area is a square with sides of 0.8 touchSize centred on the handle, not a
         * circle; radius plays no part.
         */
        public Handle hitTest(Point pt) {
            float dx =Math.abs(pt.x - centerX);
            float dy =Math.abs(pt.y - centerY);
            if(dx < ViewMetrics.touchSize*0.4 && dy < ViewMetrics.touchSize*0.4) {
                return this;
            } else {
                return null;
            }
        }
        public void draw(Canvas canvas, boolean selected) {
            float width = image.getWidth();
            float height = image.getHeight();
            Matrix matrix = new Matrix();
            // The chosen icon is scaled to a defaultSize square and drawn centred on the handle
            // point.
            matrix.setScale(defaultSize / width, defaultSize / height);
            Bitmap bitmap = Bitmap.createBitmap(selected ? selectedImage : image, 0, 0, (int)width, (int)height, matrix, true);
            canvas.drawBitmap(bitmap, centerX - defaultSize/2.0f, centerY - defaultSize/2.0f, null);
        }
    }
    protected int type;
    protected HitBox bounds = null;
    protected Bitmap image, selectedImage;
    protected boolean highlighted = false;
    protected float scaleX = 1.0f, scaleY = 1.0f;
    protected int baseLineIndex = 2;
    protected boolean enabled = false;
    public ImageMarker(){}
    public int getMarkerType() { return type; }
    /**
     * Returns the second column of the row whose first column is closest to value, or -1 for a
     * null table or for a value outside the first and last keys, so the first and last rows must
     * hold the smallest and largest keys. With keys 96 and 104, the value 100 is 4 from each, and
     * the strict comparison keeps the earlier row, 96. A one-row table returns its code for any
     * value.
     */
    public int lookupNearest(float value, int[][] table) {
        if (table == null) return -1;
        if (table.length == 1) return table[0][1];
        if ((value < table[0][0]) | (value > table[table.length - 1][0])) return -1;
        float delta = Math.abs(table[0][0] - value);
        int index = 0;
        for (int i = 1; i < table.length; ++i) {
            if (Math.abs(table[i][0] - value) < delta) {
                index = i;
                delta = Math.abs(table[i][0] - value);
            }
        }
        return table[index][1];
    }
    @Override
    public MeasureItem hitTest(Point pt) {
        return null;
    }
    public void setType(int type) {
        this.type = type;
    }
    public void setImages(Bitmap image, Bitmap selectedImage) {
        this.selectedImage = selectedImage;
        this.image = image;
    }
    public void setBounds(HitBox bounds) {
        this.bounds = bounds;
    }
    public void setEnabled(boolean val) {
        enabled = val;
    }
    public HitBox getBounds() {
        return bounds;
    }
    public boolean isHighlighted() { return highlighted; }
    public void setBaseLineIndex(int val) {
        baseLineIndex = val;
    }
    public void setScaleX(float v) { scaleX = v; }
    public void setScaleY(float v) { scaleY = v; }
    public void select(Point pt) {
    }
    /**
     * Only the label rectangle counts, and with no bounds set nothing is hit.
     */
    protected boolean isHit(Point pt) {
        boolean result = false;
        if((bounds != null) && bounds.contains(pt.x, pt.y)) {
            Log.d("TTT", "resultHit succ");
            result = true;
        }
        return result;
    }
    public Handle getSelectedHandle() {
        return null;
    }
    // 1 identifies markers
    @Override
    public int getType() { return 1; }
    @Override
    public boolean isComplete() { return true; }
    public boolean needsRedraw() {
        return false;
    }
}

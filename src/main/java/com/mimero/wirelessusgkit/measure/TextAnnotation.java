/*
 * Free text placed in a rectangle. hitTest highlights it when touched, and draw wraps the text to
 * the rectangle width, drawing nothing while it is highlighted or before bounds exist.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mimero.driver.CoordinateHelper.Point;

public class TextAnnotation extends MeasureItem {
    protected ImageMarker.HitBox bounds = null;
    protected boolean highlighted = false;
    protected String text;
    public TextAnnotation() {}
    @Override
    public MeasureItem hitTest(Point pt) {
        // A miss leaves highlighted as it was; only reset clears it.
        if ((bounds != null) && (pt != null)) {
            if (bounds.contains(pt.x, pt.y)) {
                highlighted = true;
                return this;
            }
        }
        return null;
    }
    public ImageMarker.HitBox getBounds() { return bounds; }
    @Override
    public void draw(Canvas canvas) {
        if (bounds == null) return;
        if (highlighted) return;
        // Null or empty text shows a placeholder instead.
        String label = (text != null && text.length() > 0) ? text : "ANNOTATE";
        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        // Wraps at the bounds width with plain line spacing, drawn from the rectangle's top-left
        // corner.
        StaticLayout layout = new StaticLayout(label, textPaint, (int) bounds.width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        canvas.save();
        canvas.translate(bounds.x, bounds.y);
        layout.draw(canvas);
        canvas.restore();
    }
    public void setBounds(ImageMarker.HitBox bounds) {
        this.bounds = bounds;
    }
    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
    @Override
    public void reset() { highlighted = false; }
    public void highlight() { highlighted = true; }
    // 2 identifies annotations
    @Override
    public int getType() { return 2; }
    /**
     * Counts as placed once bounds are set.
     */
    @Override
    public boolean isComplete() { return (bounds != null); }
}

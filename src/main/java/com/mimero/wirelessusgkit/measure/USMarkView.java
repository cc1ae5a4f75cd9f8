/*
 * View that paints one MeasureGroup and tracks which marker and text annotation are active or
 * pending. getMarkIcon supplies the normal and selected icon for a marker kind. setGroup swaps the
 * whole group, drops every active and pending reference and schedules a redraw, and onDraw hands
 * the canvas to the group.
 */
package com.mimero.wirelessusgkit.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.wirelessusgkit.R;

public class USMarkView extends View {
    public MeasureGroup group = new MeasureGroup();
    public USMarkView(Context context) {
        super(context);
    }
    public USMarkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public USMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * These four references are cleared whenever setGroup replaces the group.
     */
    public ImageMarker activeItem = null;
    public ImageMarker pendingItem = null;
    public TextAnnotation activeText = null;
    public TextAnnotation pendingText = null;
    /**
     * Kinds 1 to 4 each have their own icon pair, and any other kind shares one fallback pair;
     * every call decodes a new Bitmap from resources.
     */
    public Bitmap getMarkIcon(int type, boolean selected) {
        if (selected) {
            switch (type) {
                case 1: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.mi_liang);
                }
                case 2: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.quan_liang);
                }
                case 3: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.shi_liang);
                }
                case 4: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.traceh);
                }
                default: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.cha_liang);
                }
            }
        }
        else {
            switch (type) {
                case 1: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.mi);
                }
                case 2: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.quan);
                }
                case 3: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.shi);
                }
                case 4: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.anchor_area);
                }
                default: {
                    return BitmapFactory.decodeResource(getResources(), R.mipmap.cha);
                }
            }
        }
    }
    public void setGroup(MeasureGroup group) {
        // Without this, items from the old group would stay active or pending alongside the new
        // one.
        this.group = group;
        activeItem = null;
        pendingItem = null;
        activeText = null;
        pendingText = null;
        // invalidate schedules onDraw, so the new group is shown.
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        group.draw(canvas);
    }
}

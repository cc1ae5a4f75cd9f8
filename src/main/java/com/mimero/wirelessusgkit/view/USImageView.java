/*
 * Holds the latest B image with its scale and orientation and paints it on each draw. showFrame
 * takes all of these from the frame and the chosen CoordinateHelper; clear drops the image so
 * onDraw paints nothing.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.FrameData;

/**
 * Draws a frame's B image, fitted as its CoordinateHelper places it: top aligned, centred
 * horizontally, getPixelScale() view px per image px.
 */
public class USImageView extends View {
    /** showFrame option bit: reverse the image left to right. */
    public static final int MIRRORED = 1;

    private Bitmap image;
    private float scale;
    private boolean mirrored, flipped;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public USImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * mode picks the helper: 0 the full-view "GENERAL_VIEW_DSCOR", 1 (B/M) and 2 (PW) the
     * "BM_VIEW_DSCOR" of the top 60%. flipped turns the image upside down.
     */
    public void showFrame(FrameData frame, int mode, int option, boolean flipped) {
        // Any mode other than 0 picks the B/M helper, not only 1 and 2.
        CoordinateHelper helper = CoordinateHelper.getInstance(mode == 0 ? "GENERAL_VIEW_DSCOR" : "BM_VIEW_DSCOR");
        image = frame.getImage();
        scale = helper.getPixelScale();
        mirrored = (option & MIRRORED) != 0;
        this.flipped = flipped;
        invalidate();
    }

    /** Blank until the next frame. */
    void clear() {
        image = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A frame whose getImage returned null also leaves the view blank.
        if (image == null) return;
        float width = image.getWidth() * scale;
        Matrix matrix = new Matrix();
        // A negative scale reflects about the origin, so the translation adds the scaled width or
        // height back. For example, view 1000 px and image 400 px at scale 1.5 give width 600 and
        // left edge 200; mirrored then puts image x 0 at 800 and x 400 at 200.
        matrix.setScale(mirrored ? -scale : scale, flipped ? -scale : scale);
        matrix.postTranslate((getWidth() - width) / 2 + (mirrored ? width : 0),
                flipped ? image.getHeight() * scale : 0);
        canvas.drawBitmap(image, matrix, paint);
    }
}

/*
 * Measures a straight-line distance between two handles placed on an image. select places the
 * start handle, then the end handle, and ignores any later calls. hitTest decides which handle the
 * pointer grabbed and stores it in selectedHandle, which draw and getSelectedHandle read
 * afterwards. draw joins the two handle centers with a dashed white line, draws both handles, then
 * draws the label box with the length that getLength derives from the handle centers and scaleX.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import com.mimero.driver.CoordinateHelper;
import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;

public class DistanceMeasure extends ImageMarker {
    protected Handle startPoint = null;
    protected Handle endPoint = null;
    /**
     * The handle grabbed by the last hitTest, or null. draw uses it to give that handle its
     * selected look.
     */
    protected Handle selectedHandle = null;

    @Override
    public MeasureItem hitTest(CoordinateHelper.Point hitPoint){
        if(endPoint!=null) {
            this.selectedHandle = endPoint.hitTest(hitPoint);
            if (this.selectedHandle != null)
                return this;
        }

        if(startPoint!=null) {
            this.selectedHandle = startPoint.hitTest(hitPoint);
            if (this.selectedHandle != null)
                return this;
        }

        if(super.isHit(hitPoint)) {
            this.highlighted = true;
            return this;
        }
        else
            this.highlighted = false;

        // Nothing was hit, so both the grabbed handle and the highlight are dropped.
        this.selectedHandle = null;
        this.highlighted=false;
        return null;
    }

    @Override
    public void setImages(Bitmap image,Bitmap selectedImage){
        super.setImages(image,selectedImage);
        // Handles that already exist get the new image now; handles made later take it in select.
        if(startPoint != null){
            startPoint.image = this.image;
        }
        if(endPoint != null){
            endPoint.image = this.image;
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        if(startPoint != null &&endPoint != null){
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(2.0f);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);

            // Dashes of 10 px drawn and 10 px skipped, starting 1 px into the pattern.
            float[] intervals = new float[]{10f,10f,10f,10f,10f,10f};
            PathEffect effect = new DashPathEffect(intervals,1);
            linePaint.setPathEffect(effect);

            Path path = new Path();
            path.moveTo(startPoint.centerX,startPoint.centerY);
            path.lineTo(endPoint.centerX,endPoint.centerY);
            canvas.drawPath(path,linePaint);
            path.close();
        }

        // Handles are drawn after the line so they sit on top of it.
        if(startPoint!=null) {
            startPoint.draw(canvas,(startPoint == selectedHandle));
        }

        if(endPoint!=null){
            endPoint.draw(canvas,(endPoint==selectedHandle));
        }
        drawLabel(canvas);
    }

    public void drawLabel(Canvas canvas){
        // While the item is highlighted, a translucent green fill marks the label bounds.
        if(highlighted) {
            Paint rectPaint = new Paint();
            rectPaint.setStyle(Paint.Style.FILL);
            rectPaint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, rectPaint);
        }

        float baseWidth = image.getWidth();
        float baseHeight = image.getHeight();
        Matrix matrix = new Matrix();
        // Scales the icon to a defaultSize square. For example, a 64 by 64 image with defaultSize
        // 32 gets a scale of 0.5 on both axes.
        matrix.setScale(defaultSize / baseWidth, defaultSize / baseHeight);
        Bitmap showImage = Bitmap.createBitmap(image, 0, 0,(int)baseWidth,(int)baseHeight, matrix, true);

        canvas.drawBitmap(showImage, bounds.x, bounds.y, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2f);
        textPaint.setTextSize(this.textSize);

        // At least one integer digit and exactly two decimals, so 10 prints as 10.00.
        DecimalFormat df = new DecimalFormat("##0.00");

        // The text starts just right of the icon, one lineHeight below the top of the bounds.
        canvas.drawText(context.getString(R.string.human_length) + ": " + df.format(getLength()) + "mm", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
    }

    @Override
    public void select(CoordinateHelper.Point selectPoint){
        Handle handle;
        // The first call places the start handle and the second the end handle; once both exist,
        // further calls return without change.
        if(startPoint == null){
            handle = startPoint =  new Handle(selectPoint.x,selectPoint.y,type);
            handle.image = this.image;
        }
        else if(endPoint == null){
            handle = endPoint =  new Handle(selectPoint.x,selectPoint.y,type);
            handle.image = this.image;
        }
        else
            return;
        handle.selectedImage = this.selectedImage;
        // A newly placed handle starts out not grabbed.
        this.selectedHandle = null;
    }

    @Override
    public void reset(){
        this.selectedHandle = null;
        this.highlighted = false;
    }

    @Override
    public Handle getSelectedHandle(){
        return selectedHandle;
    }

    @Override
    public boolean isComplete(){
        return startPoint!=null && endPoint!=null;
    }

    @Override
    public boolean needsRedraw() {
        return false;
    }

    protected float getLength(){
        // Pixel distance between the centers, times scaleX. Example: dx 30 and dy 40 give 50; with
        // scaleX 0.2 the label shows 10.00mm. Returns 0 until both handles exist.
        if(startPoint != null && endPoint != null) {
            float dx = startPoint.centerX - endPoint.centerX;
            float dy = startPoint.centerY - endPoint.centerY;
            return (float) Math.sqrt(dx * dx + dy * dy) * scaleX;
        }

        return 0;
    }
}

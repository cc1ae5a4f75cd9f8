/*
 * Measures a heart rate from the horizontal gap between two points placed on a time trace. select
 * places firstPoint and then secondPoint, and hitTest stores the grabbed handle in selectedHandle.
 * draw uses selectedHandle to color lines green and to draw handles as selected. draw puts a
 * dashed vertical line under each point and a white one midway between them, then draws the
 * handles, then the label. getHeartRate fills the label from the x distance between the points and
 * scaleY.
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

public class HeartRateMeasure extends ImageMarker {
    protected Handle firstPoint = null;
    protected Handle secondPoint = null;
    /**
     * The handle grabbed by the last hitTest, or null. draw turns that handle's vertical line
     * green.
     */
    protected Handle selectedHandle = null;

    private void drawLabel(Canvas canvas){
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
        // Scales the icon to a defaultSize square. For example, 64 by 64 with defaultSize 32 gives
        // a scale of 0.5.
        matrix.setScale(defaultSize / baseWidth, defaultSize / baseHeight);
        Bitmap showImage = Bitmap.createBitmap(image, 0, 0,(int)baseWidth,(int)baseHeight, matrix, true);

        canvas.drawBitmap(showImage, bounds.x, bounds.y, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2f);
        textPaint.setTextSize(this.textSize);

        // The rate is printed with exactly one decimal.
        DecimalFormat df = new DecimalFormat("##0.0");

        // With fewer than two points getHeartRate returns 0, so the label reads 0.0bpm.
        canvas.drawText(context.getString(R.string.human_pw_heart) + ": " + df.format(getHeartRate()) + "bpm", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
    }

    @Override
    public MeasureItem hitTest(CoordinateHelper.Point hitPoint){
        // secondPoint is tested before firstPoint, so when the two overlap the second wins. Only a
        // hit on the label bounds sets highlighted.
        if(secondPoint!=null) {
            this.selectedHandle = secondPoint.hitTest(hitPoint);
            if (this.selectedHandle != null)
                return this;
        }

        if(firstPoint!=null) {
            this.selectedHandle = firstPoint.hitTest(hitPoint);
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
        // Handles that already exist get the new image now; later handles take it in select.
        if(firstPoint != null){
            firstPoint.image = this.image;
        }
        if(secondPoint != null){
            secondPoint.image = this.image;
        }
    }

    @Override
    public void draw(Canvas canvas)
    {

        // Without firstPoint no lines are drawn; only the label still appears.
        if(firstPoint!=null) {

            Paint indicatorPainter = new Paint();
            indicatorPainter.setStrokeWidth(1f);
            indicatorPainter.setColor(Color.WHITE);
            indicatorPainter.setStyle(Paint.Style.STROKE);

            float[] intervals = new float[]{10f,10f,10f,10f,10f,10f};
            PathEffect effect = new DashPathEffect(intervals,1);
            indicatorPainter.setPathEffect(effect);

            Path indicator = new Path();
            indicator.moveTo(firstPoint.centerX,canvas.getHeight() * 0.6f);
            indicator.lineTo(firstPoint.centerX,canvas.getHeight());
            // The first line is green only while firstPoint is grabbed.
            if(selectedHandle == firstPoint)
                indicatorPainter.setColor(Color.GREEN);
            canvas.drawPath(indicator,indicatorPainter);
            indicator.close();

            if(secondPoint != null){
                // midline between the two points
                indicatorPainter.setColor(Color.WHITE);
                Path activePath = new Path();
                // The x of the midline is the average of the two points. For example, points at x
                // 100 and 300 give a midline at x 200.
                float activeLeft = (firstPoint.centerX + secondPoint.centerX)/2;
                activePath.moveTo(activeLeft,canvas.getHeight() * 0.6f);
                activePath.lineTo(activeLeft,canvas.getHeight());
                canvas.drawPath(activePath,indicatorPainter);
                activePath.close();

                Path second;
                second = new Path();
                second.moveTo(secondPoint.centerX, canvas.getHeight() * 0.6f);
                second.lineTo(secondPoint.centerX,canvas.getHeight());
                // The paint is set explicitly in both branches, so the second line never keeps the
                // midline's color.
                if(selectedHandle==secondPoint)
                    indicatorPainter.setColor(Color.GREEN);
                else
                    indicatorPainter.setColor(Color.WHITE);
                canvas.drawPath(second, indicatorPainter);
                second.close();
            }
        }

        // Handles are drawn over the dashed lines.
        if(firstPoint!=null) {
            firstPoint.draw(canvas,(firstPoint == selectedHandle));
        }

        if(secondPoint!=null){
            secondPoint.draw(canvas,(secondPoint==selectedHandle));
        }
        // The label is drawn even when no point has been placed yet.
        drawLabel(canvas);
    }

    @Override
    public void select(CoordinateHelper.Point selectPoint){
        Handle handle;
        // The first call places firstPoint and the second places secondPoint; later calls are
        // ignored.
        if(firstPoint == null){
            firstPoint = new Handle(selectPoint.x,selectPoint.y,type);
            firstPoint.image = this.image;
            handle = firstPoint;
        }
        else if(secondPoint == null){
            secondPoint = new Handle(selectPoint.x,selectPoint.y,type);
            secondPoint.image = this.image;
            handle = secondPoint;
        }
        else
            return;
        handle.selectedImage = selectedImage;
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
        return firstPoint!=null && secondPoint!=null;
    }

    protected float getHeartRate(){
        if(firstPoint != null && secondPoint != null) {
            // time is the x gap divided by scaleY, and the rate is 2 / time * 60. Example: a gap
            // of 100 px with scaleY 200 gives time 0.5 and a rate of 240. If both points share the
            // same x, time is 0 and float division gives Infinity.
            float time = Math.abs(firstPoint.centerX - secondPoint.centerX) / scaleY;
            return 2/time*60;
        }

        return 0.0f;
    }
}

/*
 * Marks two points on a Doppler trace and reports two velocities read from their heights, plus two
 * ratios of those velocities. select places firstPoint and then secondPoint, and hitTest stores
 * the grabbed handle in selectedHandle. draw uses selectedHandle to color the guide lines and to
 * show handles as selected. draw puts a dashed vertical line under each point, from 60% of the
 * canvas height down to the bottom, and a full-width horizontal line at the height of the grabbed
 * handle. The label box appears only when both points exist. Velocities depend on canvas height,
 * baseLineIndex and scaleX, so they are recomputed on every draw.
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

public class DopplerIndexMeasure extends ImageMarker {
    protected Handle firstPoint = null;
    protected Handle secondPoint = null;
    /**
     * The handle grabbed by the last hitTest, or null. draw colors that handle's guide lines green
     * and draws it selected.
     */
    protected Handle selectedHandle = null;

    private void drawIndices(Canvas canvas){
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

        // Always prints two decimals and at least one integer digit.
        DecimalFormat df = new DecimalFormat("##0.00");

        if(firstPoint != null && secondPoint != null) {
            // The baseline y is canvas height * (0.6 + baseLineIndex/10). Velocity is the distance
            // above the baseline times scaleX, and is negative below it. Example: height 1000 with
            // baseLineIndex 1 gives a baseline of 700; a handle at y 500 with scaleX 0.5 reads 100
            // cm/s.
            float vs = (canvas.getHeight() * (0.6f + baseLineIndex / 10.0f) - firstPoint.centerY) * scaleX;
            float vd = (canvas.getHeight() * (0.6f + baseLineIndex / 10.0f) - secondPoint.centerY) * scaleX;
            // The four text lines sit 0.7, 1.4, 2.1 and 2.8 lineHeights below the top of the
            // bounds, right of the icon.
            canvas.drawText(context.getString(R.string.human_pw_sd_ps) + ": " + df.format(vs) + "cm/s", bounds.x + defaultSize, (float) (bounds.y + lineHeight * 0.7), textPaint);
            canvas.drawText(context.getString(R.string.human_pw_sd_ed) + ": " + df.format(vd) + "cm/s", bounds.x + defaultSize, (float) (bounds.y + lineHeight * 1.4), textPaint);
            // The third line is |vs / vd| and the fourth is |(vs - vd) / vs|. Example: vs 100 and
            // vd 25 give 4.00 and 0.75.
            canvas.drawText(context.getString(R.string.human_pw_sd) + ": " + df.format(Math.abs(vs / vd)), bounds.x + defaultSize, (float) (bounds.y + lineHeight * 2.1), textPaint);
            canvas.drawText(context.getString(R.string.human_pw_ri) + ": " + df.format(Math.abs((vs - vd) / vs)), bounds.x + defaultSize, (float) (bounds.y + lineHeight * 2.8), textPaint);
        }
    }
    @Override
    public MeasureItem hitTest(CoordinateHelper.Point point){
        // secondPoint is tested before firstPoint, so when the two overlap the second wins. Only a
        // hit on the label bounds sets highlighted.
        if(secondPoint!=null) {
            this.selectedHandle = secondPoint.hitTest(point);
            if (this.selectedHandle != null)
                return this;
        }

        if(firstPoint!=null) {
            this.selectedHandle = firstPoint.hitTest(point);
            if (this.selectedHandle != null)
                return this;
        }
        if(super.isHit(point)) {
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
        // One paint serves every line and its color is switched per line, so the order of the
        // setColor calls decides each line's color.
        Paint indicatorPainter = new Paint();
        indicatorPainter.setStrokeWidth(1f);
        indicatorPainter.setColor(Color.WHITE);
        indicatorPainter.setStyle(Paint.Style.STROKE);

        // Dashes of 10 px on and 10 px off, starting 1 px into the pattern.
        float[] intervals = new float[]{10f,10f,10f,10f,10f,10f};
        PathEffect effect = new DashPathEffect(intervals,1);
        indicatorPainter.setPathEffect(effect);

        if(firstPoint!=null) {
            // Grabbing firstPoint turns the paint green, so firstPoint's vertical line below is
            // drawn green as well.
            if (selectedHandle == firstPoint) {
                indicatorPainter.setColor(Color.GREEN);

                Path indicator = new Path();
                indicator.moveTo(0, firstPoint.centerY);
                indicator.lineTo(canvas.getWidth(), firstPoint.centerY);
                canvas.drawPath(indicator, indicatorPainter);
                indicator.close();
            }
            Path active = new Path();
            // Vertical marker at the point's x, running from 60% of the canvas height to the
            // bottom edge.
            active.moveTo(firstPoint.centerX,canvas.getHeight() * 0.6f);
            active.lineTo(firstPoint.centerX,canvas.getHeight());
            active.close();
            canvas.drawPath(active,indicatorPainter);

            if(secondPoint != null) {

                if (selectedHandle == secondPoint) {
                    indicatorPainter.setColor(Color.GREEN);

                    Path indicator = new Path();
                    indicator.moveTo(0, secondPoint.centerY);
                    indicator.lineTo(canvas.getWidth(), secondPoint.centerY);
                    indicator.close();
                    canvas.drawPath(indicator, indicatorPainter);
                } else {
                    // Switches back to white so the second line does not inherit green from a
                    // grabbed firstPoint.
                    indicatorPainter.setColor(Color.WHITE);
                }

                active = new Path();
                active.moveTo(secondPoint.centerX, canvas.getHeight() * 0.6f);
                active.lineTo(secondPoint.centerX, canvas.getHeight());
                active.close();
                canvas.drawPath(active, indicatorPainter);

                // The label is drawn only when both points exist, because every index needs both
                // velocities.
                drawIndices(canvas);
            }
        }

        // Handles are drawn last so they sit on top of the lines and the label.
        if(firstPoint!=null) {
            firstPoint.draw(canvas,(firstPoint == selectedHandle));
        }

        if(secondPoint!=null){
            secondPoint.draw(canvas,(secondPoint==selectedHandle));
        }
    }

    @Override
    public void select(CoordinateHelper.Point selectPoint){
        Handle handle;
        // The first call places firstPoint and the second places secondPoint; later calls are
        // ignored.
        if(firstPoint == null) {
            firstPoint = new Handle(selectPoint.x, selectPoint.y,type);
            firstPoint.image = this.image;
            handle = firstPoint;
        }
        else if(secondPoint == null) {
            secondPoint = new Handle(selectPoint.x, selectPoint.y,type);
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
        // True once both points exist, which is also when draw starts showing the indices.
        return firstPoint!=null && secondPoint!=null;
    }


}

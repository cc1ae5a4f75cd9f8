/*
 * Draws the head circumference label of an ArcMeasure: an optional highlight box, the icon scaled
 * to defaultSize, then three text lines beside it. updateAgeText turns the circumference into a
 * gestational age through hcAgeTable and lookupNearest, works out the delivery date from today,
 * and stores both as lines for drawLabels to print.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the head circumference, with a gestational age and an expected delivery date derived from
 * it.
 */
public class HcGestationMeasure extends ArcMeasure{
    protected String eddLine;
    protected String gaLine;

    /**
     * The rows with -1 at either end have no age.
     */
    public static final int[][] hcAgeTable = {
            {70,-1},
            {80,130},
            {90,140},
            {105,150},
            {121,160},
            {135,170},
            {149,180},
            {163,190},
            {175,200},
            {188,210},
            {199,220},
            {210,230},
            {221,240},
            {231,250},
            {241,260},
            {251,270},
            {261,280},
            {269,290},
            {277,300},
            {285,310},
            {293,320},
            {301,330},
            {309,340},
            {316,350},
            {323,360},
            {330,370},
            {337,380},
            {344,390},
            {350,400},
            {356,410},
            {366,-1}
    }; // {head circumference in mm, gestational age as weeks * 10 + days}

    @Override
    public void drawLabels(Canvas canvas)
    {
        // Drawn first, so the icon and text paint over it.
        if(highlighted) {
            Paint rectPaint = new Paint();
            rectPaint.setStyle(Paint.Style.FILL);
            rectPaint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, rectPaint);
        }

        float baseWidth = image.getWidth();
        float baseHeight = image.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(defaultSize / baseWidth, defaultSize / baseHeight);
        // A scaled, filtered copy of image, defaultSize pixels square, is built on each draw.
        Bitmap showImage = Bitmap.createBitmap(image, 0, 0,(int)baseWidth,(int)baseHeight, matrix, true);

        canvas.drawBitmap(showImage, bounds.x, bounds.y, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2f);
        textPaint.setTextSize(this.textSize);

        // One decimal and at least one digit before the point: 183.27 prints as 183.3.
        DecimalFormat df = new DecimalFormat("##0.0");

        // One value feeds both the printed circumference and the age lookup, so within a draw they
        // agree.
        float circumference = computeCircumference();
        // Must run before the drawText calls below. gaLine and eddLine start out null and are
        // rebuilt on each draw from the current value.
        updateAgeText(circumference);

        // Text starts defaultSize to the right of the icon, with rows one lineHeight apart;
        // drawText's y is the baseline.
        canvas.drawText(context.getString(R.string.human_hc1) + ": " + df.format(circumference) + "mm", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);

        canvas.drawText(gaLine, bounds.x + defaultSize, bounds.y + lineHeight*2, textPaint);
        canvas.drawText(eddLine, bounds.x + defaultSize, bounds.y + lineHeight*3, textPaint);
    }


    // Updates the GA and EDD lines from the head circumference
    protected void updateAgeText(final float circumference) {
        String eddText, gaText;
        // The result is read as weeks * 10 + days, as in the table; a negative value means no age.
        int gaCode = lookupNearest(circumference,hcAgeTable);
        // With no age, both lines show a dash.
        if (gaCode < 0) {
            eddText = context.getString(R.string.human_edd) + ": " + '-';
            gaText = context.getString(R.string.human_ga) + ": " + '-';
        } else {
            // A week past 40 gives a negative number of weeks left, so the date falls before
            // today.
            long week = gaCode/10;
            // Example: 203 gives "20w+3d".
            gaText = week + "w+" + gaCode%10+"d";
            // The delivery date is today plus the full weeks remaining up to 40; the day part is
            // ignored. week is a long, so the millisecond product is computed in long. Example:
            // week 20 adds 140 days.
            long time = new Date().getTime()+(40-week)*7*24*60*60*1000;
            // Formatted in the device's default time zone and locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            date.setTime(time);
            String dateString = sdf.format(date);
            eddText = context.getString(R.string.human_edd)  + ": " +dateString;
            gaText = context.getString(R.string.human_ga) + ": " + gaText;
        }

        eddLine = eddText;
        gaLine = gaText;
    }
}

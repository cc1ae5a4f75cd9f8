/*
 * Turns the measured length, read as a femur length in mm, into a gestational age and a due date.
 * It draws them in a three-line label beneath the selection highlight and icon. drawLabel reads
 * getLength and calls updateGestation to refresh gaText and eddText before drawing all three
 * lines. The due date is counted from the device clock at each draw.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FlGestationMeasure extends DistanceMeasure {
    /** femur length in mm -> gestational age coded as weeks * 10 + days
     * (-1: out of range)
     */
    public final static int GA_TABLE[][] = {
            {11, -1},
            {12, 130},
            {14, 140},
            {17, 150},
            {21, 160},
            {25, 170},
            {27, 180},
            {30, 190},
            {33, 200},
            {36, 210},
            {39, 220},
            {41, 230},
            {44, 240},
            {46, 250},
            {48, 260},
            {51, 270},
            {53, 280},
            {55, 290},
            {57, 300},
            {59, 310},
            {61, 320},
            {63, 330},
            {65, 340},
            {67, 350},
            {69, 360},
            {71, 370},
            {72, 380},
            {73, 390},
            {74, 400},
            {75, -1}
    };

    /**
     * Rebuilt by updateGestation on every drawLabel; null before the first one.
     */
    protected String gaText, eddText;

    @Override
    public void drawLabel(Canvas canvas) {
        if (highlighted) {
            Paint backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, backgroundPaint);
        }
        float width = image.getWidth();
        float height = image.getHeight();
        Matrix scaler = new Matrix();
        scaler.setScale(defaultSize / width, defaultSize / height);
        Bitmap scaledBitmap = Bitmap.createBitmap(image, 0, 0, (int) width, (int) height, scaler, true);
        canvas.drawBitmap(scaledBitmap, bounds.x, bounds.y, null);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2.0f);
        textPaint.setTextSize(textSize);
        DecimalFormat df = new DecimalFormat("##0.0");

        float flValue = getLength(); // mm
        // Must run before the drawText calls below, which read gaText and eddText.
        updateGestation(flValue);

        String flStr = df.format(flValue);
        canvas.drawText(context.getString(com.mimero.wirelessusgkit.R.string.human_fl1)+ ": " + flStr + "mm", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
        canvas.drawText(gaText, bounds.x + defaultSize, bounds.y + lineHeight * 2, textPaint);
        canvas.drawText(eddText, bounds.x + defaultSize, bounds.y + lineHeight * 3, textPaint);

    }

    protected void updateGestation(float flValue) {
        int gaCode = lookupNearest(flValue, GA_TABLE);
        String gaStr;
        String eddStr;

        // A negative code means no estimate, and both lines then show "-".
        if (gaCode < 0) {
            gaStr = "-";
            eddStr = "-";
            gaText = context.getString(com.mimero.wirelessusgkit.R.string.human_ga) + ": " + gaStr;
            eddText = context.getString(com.mimero.wirelessusgkit.R.string.human_edd) + ": " + eddStr;
        } else {
            // Example: code 300 gives 30 weeks and 0 days, shown as 30w+0d.
            long ga = gaCode / 10;
            gaStr = ga + "w+" + (gaCode % 10) + "d";

            // Counts whole weeks left to 40, with the day digit shown but not subtracted; code 300
            // gives 10 weeks, 70 days ahead. The long ga keeps the millisecond product out of int
            // overflow.
            long eddDuration = (40 - ga) * 7 * 24 * 60 * 60 * 1000;
            Date from = new Date();
            long to = from.getTime();
            to = to + eddDuration;
            Date eddDate = new Date();
            eddDate.setTime(to);
            // Uses SimpleDateFormat's default locale and time zone.
            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
            eddStr = form.format(eddDate);
            eddText = context.getString(com.mimero.wirelessusgkit.R.string.human_edd) + ": " + eddStr;
            gaText = context.getString(com.mimero.wirelessusgkit.R.string.human_ga) + ": " + gaStr;
        }
    }
}

/*
 * Turns the measured length, read as a biparietal diameter in mm, into a gestational age and a due
 * date. It draws them in a three-line label beneath the selection highlight and icon. drawLabel
 * reads getLength and calls updateGestation to refresh gaText and eddText, then draws the length
 * and both texts, so the two fields are always set before they are read. The due date is counted
 * from the device clock at every draw.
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

public class BpdGestationMeasure extends DistanceMeasure {
    /** biparietal diameter in mm -> gestational age coded as weeks * 10 + days
     * (-1: out of range)
     */
    public final static int GA_TABLE[][] = {
            {23, -1},
            {26, 130},
            {29, 140},
            {32, 150},
            {36, 160},
            {39, 170},
            {43, 180},
            {46, 190},
            {49, 200},
            {52, 210},
            {55, 220},
            {58, 230},
            {61, 240},
            {64, 250},
            {67, 260},
            {70, 270},
            {72, 280},
            {75, 290},
            {78, 300},
            {80, 310},
            {82, 320},
            {84, 330},
            {86, 340},
            {87, 350},
            {88, 360},
            {89, 370},
            {90, 380},
            {91, 390},
            {92, 400},
            {93, -1}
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

        float bpdValue = getLength();
        // Must run before the drawText calls below, which read gaText and eddText.
        updateGestation(bpdValue);

        String bpdStr = df.format(bpdValue);
        canvas.drawText(context.getString(com.mimero.wirelessusgkit.R.string.human_bpd1)+ ": " + bpdStr + "mm", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
        canvas.drawText(gaText, bounds.x + defaultSize, bounds.y + lineHeight * 2, textPaint);
        canvas.drawText(eddText, bounds.x + defaultSize, bounds.y + lineHeight * 3, textPaint);

    }

    protected void updateGestation(float bpdValue) {
        // A negative code means no estimate, and both lines then show "-".
        int gaCode = lookupNearest(bpdValue, GA_TABLE);
        String gaStr;
        String eddStr;

        if (gaCode < 0) {
            gaStr = "-";
            gaText = context.getString(com.mimero.wirelessusgkit.R.string.human_ga) + ": " + gaStr;
            eddStr = "-";
            eddText = context.getString(com.mimero.wirelessusgkit.R.string.human_edd) + ": " + eddStr;
        } else {
            // Example: code 210 gives 21 weeks and 0 days, shown as 21w+0d.
            long ga = gaCode / 10;
            gaStr = ga + "w+" + (gaCode % 10) + "d";

            // Counts whole weeks left to 40; the day digit is shown but not subtracted. Since ga
            // is long the product stays long, as 40 weeks is about 2.4e10 ms, beyond int range.
            // Code 210 gives 19 weeks, 133 days ahead.
            long eddDuration = (40 - ga) * 7 * 24 * 60 * 60 * 1000;
            Date from = new Date();
            long to = from.getTime();
            to = to + eddDuration;
            Date eddDate = new Date();
            eddDate.setTime(to);
            // Uses SimpleDateFormat's default locale and time zone.
            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
            eddStr = form.format(eddDate);
            gaText = context.getString(com.mimero.wirelessusgkit.R.string.human_ga) + ": " + gaStr;
            eddText = context.getString(com.mimero.wirelessusgkit.R.string.human_edd) + ": " + eddStr;
        }
    }
}

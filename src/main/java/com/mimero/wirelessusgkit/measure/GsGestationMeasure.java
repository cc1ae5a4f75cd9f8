/*
 * Turns the measured length, read as a gestational sac size in mm, into a gestational age and a
 * due date. It draws them in a three-line label beneath the selection highlight and icon.
 * drawLabel reads getLength and calls updateGestation to refresh gaText and eddText, then draws
 * the length and both texts. Unlike the femur and biparietal versions, the due date subtracts the
 * day part as well as the weeks. It is counted from the device clock at each draw.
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

public class GsGestationMeasure extends DistanceMeasure {
    /** gestational sac size in mm -> gestational age coded as weeks * 10 + days
     * (-1: out of range)
     */
    public final static int GA_TABLE[][] = {
            {3, -1},
            {4, 41},
            {5, 42},
            {6, 43},
            {7, 44},
            {8, 45},
            {9, 46},
            {10, 50},
            {11, 51},
            {12, 52},
            {13, 53},
            {14, 54},
            {15, 55},
            {16, 56},
            {17, 60},
            {18, 61},
            {19, 62},
            {20, 63},
            {21, 64},
            {22, 65},
            {23, 66},
            {24, 70},
            {25, 71},
            {26, 72},
            {27, 73},
            {28, 74},
            {29, 75},
            {30, 76},
            {31, 80},
            {32, 81},
            {33, 82},
            {34, 83},
            {35, 84},
            {36, 85},
            {37, 86},
            {38, 90},
            {39, 91},
            {40, 92},
            {41, 93},
            {42, 94},
            {43, 95},
            {44, 96},
            {45, 100},
            {46, 101},
            {47, 102},
            {48, -1}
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

        float gsValue = getLength(); // mm
        // Must run before the drawText calls below, which read gaText and eddText.
        updateGestation(gsValue);

        String gsStr = df.format(gsValue);
        canvas.drawText(context.getString(com.mimero.wirelessusgkit.R.string.human_gs1)+ ": " + gsStr + "mm", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
        canvas.drawText(gaText, bounds.x + defaultSize, bounds.y + lineHeight * 2, textPaint);
        canvas.drawText(eddText, bounds.x + defaultSize, bounds.y + lineHeight * 3, textPaint);

    }

    protected void updateGestation(float gsValue) {
        int gaCode = lookupNearest(gsValue, GA_TABLE);
        String gaStr;
        String eddStr;

        // A negative code means no estimate, and both lines then show "-".
        if (gaCode < 0) {
            gaStr = "-";
            eddStr = "-";
            gaText = context.getString(com.mimero.wirelessusgkit.R.string.human_ga) + ": " + gaStr;
            eddText = context.getString(com.mimero.wirelessusgkit.R.string.human_edd) + ": " + eddStr;
        } else {
            // Example: code 55 gives 5 weeks and 5 days, shown as 5w+5d.
            long ga = gaCode / 10;
            long gd = (gaCode % 10);
            gaStr = ga + "w+" + gd + "d";

            // Days left are 40 weeks minus the weeks and days already reached; code 55 gives 35·7
            // - 5 = 240 days. The long operands keep the millisecond product beyond int range from
            // overflowing.
            long eddDuration = (((40 - ga) * 7) - gd ) * 24 * 60 * 60 * 1000;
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

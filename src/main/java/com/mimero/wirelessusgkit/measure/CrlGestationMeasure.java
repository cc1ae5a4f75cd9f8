/*
 * Turns the measured length, read as a crown-rump length in mm, into a gestational age and a due
 * date. It draws them in a three-line label beneath the selection highlight and icon. The length
 * is converted to tenths of a mm before the table lookup, because the table is keyed that way.
 * drawLabel calls updateGestation before drawing, so gaText and eddText are fresh on each draw.
 * The due date is counted from the device clock at draw time.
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

public class CrlGestationMeasure extends DistanceMeasure {
    /** crown-rump length in tenths of a mm -> gestational age coded as weeks * 10 + days
     * (-1: out of range)
     */
    public final static int GA_TABLE[][] = {
            {50, -1},
            {55, 62},
            {60, 63},
            {65, 64},
            {75, 65},
            {80, 66},
            {90, 70},
            {95, 71},

            {100, 72},
            {110, 73},
            {120, 74},
            {130, 75},
            {140, 76},
            {150, 80},
            {160, 81},
            {170, 82},
            {180, 83},
            {190, 84},
            {200, 85},
            {210, 86},
            {220, 90},
            {230, 91},
            {240, 92},
            {250, 93},
            {260, 94},
            {280, 95},
            {290, 96},
            {300, 100},
            {320, 101},
            {330, 102},
            {340, 103},
            {360, 104},
            {370, 105},
            {390, 106},
            {400, 110},
            {420, 111},
            {430, 112},
            {450, 113},
            {460, 114},
            {480, 115},
            {500, 116},
            {510, 120},
            {530, 121},
            {550, 122},
            {570, 123},
            {590, 124},
            {610, 125},
            {630, 126},
            {640, 130},
            {660, 131},
            {680, 132},
            {700, 133},
            {720, 134},
            {740, 135},
            {760, 136},
            {780, 140},
            {800, -1}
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

        float crlValue = getLength(); // mm
        // Must run before the drawText calls below, which read gaText and eddText.
        updateGestation(crlValue);

        String crlStr = df.format(crlValue);
        canvas.drawText(context.getString(com.mimero.wirelessusgkit.R.string.human_crl1)+ ": " + crlStr + "mm", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
        canvas.drawText(gaText, bounds.x + defaultSize, bounds.y + lineHeight * 2, textPaint);
        canvas.drawText(eddText, bounds.x + defaultSize, bounds.y + lineHeight * 3, textPaint);

    }

    protected void updateGestation(float crlValue) {
        // mm -> tenths of a mm
        int gaCode = lookupNearest(crlValue * 10, GA_TABLE);
        String gaStr;
        String eddStr;

        // A negative code means no estimate, and both lines then show "-".
        if (gaCode < 0) {
            gaStr = "-";
            eddStr = "-";
            gaText = context.getString(com.mimero.wirelessusgkit.R.string.human_ga) + ": " + gaStr;
            eddText = context.getString(com.mimero.wirelessusgkit.R.string.human_edd) + ": " + eddStr;
        } else {
            // Example: code 123 gives 12 weeks and 3 days, shown as 12w+3d.
            long ga = gaCode / 10;
            long gd = (gaCode % 10);
            gaStr = ga + "w+" + gd + "d";

            // Days left are 40 weeks minus the weeks and days already reached; code 123 gives 28·7
            // - 3 = 193 days. The long operands keep the millisecond product beyond int range from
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

/*
 * Adds gestational age and due date to the arc measurement. Each time the label is drawn, the
 * circumference from computeCircumference is looked up in gaTable, and the age and date strings
 * are rebuilt before being drawn as the second and third lines.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FetalAgeMeasure extends ArcMeasure {

    protected String eddText;
    protected String gaText;
    /**
     * Rows pair a circumference in mm with an age code; the -1 rows at both ends make values
     * nearest 86 or 368 mm read as no age, and every code in between has 0 days.
     */
    public static final int[][] gaTable = {
            {86,-1},{96,150},{104,160},{118,170},{128,180},{139,190},
            {150,200},{164,210},{174,220},{184,230},{194,240},{208,250},
            {218,260},{228,270},{238,280},{248,290},{258,300},{268,310},
            {278,320},{288,330},{298,340},{308,350},{318,360},{328,370},
            {338,380},{348,390},{358,400},{368,-1}
    };
    @Override
    public void drawLabels(Canvas canvas) {
        if (highlighted) {
            Paint labelPaint = new Paint();
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, labelPaint);
        }
        float width = image.getWidth();
        float height = image.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(defaultSize / width, defaultSize / height);
        Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, (int)width, (int)height, matrix, true);
        canvas.drawBitmap(bitmap, bounds.x, bounds.y, null);
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2.0f);
        paint.setTextSize(textSize);
        DecimalFormat decimalFormat = new DecimalFormat("##0.0");
        float circumference = computeCircumference();
        // The texts are rebuilt on every draw, so the due date follows the current clock.
        updateAgeText(circumference);
        canvas.drawText(context.getString(R.string.human_ac1) + ": " + decimalFormat.format(circumference)+"mm", bounds.x + defaultSize, bounds.y + lineHeight, paint);
        canvas.drawText(gaText, bounds.x + defaultSize, bounds.y + lineHeight*2.0f, paint);
        canvas.drawText(eddText, bounds.x + defaultSize, bounds.y + lineHeight*3.0f, paint);
    }

    protected void updateAgeText(float mm) {
        // table value encodes weeks * 10 + days
        int gaCode = lookupNearest(mm, gaTable);

        // A -1 code, from an out-of-range value or an end row, shows dashes for both texts.
        if (gaCode < 0) {
            gaText = context.getString(R.string.human_ga)+": -";
            eddText =context.getString(R.string.human_edd)+": -";
        }
        else {
            // For 130 mm the nearest row is 128 with code 180, giving 18w+0d.
            long week = gaCode/10;
            long dd = gaCode%10;
            String gaStr = week+"w+"+dd+"d";
            long currentTime = new Date().getTime();
            // The due date is now plus (40 - week) whole weeks, with the days ignored; for week 18
            // that is 22 weeks ahead. Because week is long, the millisecond product is computed in
            // long.
            long leftTime = currentTime + (40 - week) * 7 * 24 * 60 * 60 * 1000;
            Date endDate = new Date();
            endDate.setTime(leftTime);
            String endDateStr = new SimpleDateFormat("yyyy-MM-dd").format(endDate);
            eddText =context.getString(R.string.human_edd)+": "+endDateStr;
            gaText = context.getString(R.string.human_ga)+ ": " + gaStr;
        }
    }
}

/*
 * Draws a two-line label with the measured length, read as a biparietal diameter in mm, and a
 * linear fetal weight estimate in grams. drawLabel replaces the inherited one and never calls
 * updateGestation, so this class shows no gestational age or due date.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.text.DecimalFormat;

public class BpdWeightMeasure extends BpdGestationMeasure {

    private float estimateWeight(float bpd) {
        // Linear in cm: 900 g per cm minus 5200. Example: 80 mm gives 8·900 - 5200 = 2000 g, while
        // lengths up to about 57.8 mm give zero or less.
        return bpd / 10 * 900 - 5200;
    }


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


        String weightStr;
        float weight = estimateWeight(bpdValue);
        // A zero or negative estimate prints only "--", without the weight label.
        if (weight > 0) {
            weightStr = df.format(weight);
            weightStr = context.getString(com.mimero.wirelessusgkit.R.string.human_efw) + ": " + weightStr + "g";
        } else {
            weightStr = "--";
        }

        String bpdStr = df.format(bpdValue);
        bpdStr = context.getString(com.mimero.wirelessusgkit.R.string.human_bpd1)+ ": " + bpdStr + "mm";

        canvas.drawText(bpdStr, bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
        canvas.drawText(weightStr, bounds.x + defaultSize, bounds.y + lineHeight * 2, textPaint);


    }



}

/*
 * Draws the PW gate markers from the latest PwScanData. setData stores the frame and copies the
 * gate position from the current scan. onDraw turns the gate size into image px, maps the gate's
 * middle to the screen with the B/M CoordinateHelper, and builds the scan line through it. The
 * line's unit direction then places both gate-end marks and the angle-correction line, so all
 * three stay aligned with the steered or radial line.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.driver.ColorScan;
import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.driver.DeviceManager;
import com.mimero.driver.FrameData;
import com.mimero.driver.PwScanData;
import com.mimero.driver.ScanBase;
import com.mimero.driver.ScanInfo;
import com.mimero.driver.SettingsStore;

/**
 * The PW gate over the B image ("BM_VIEW_DSCOR"): the dashed scan line through the gate, steered,
 * the gate's two ends across it and the angle-correction line through its middle. The gate's
 * place (its left and top, image px) is the scan's when the frame arrives; its size is the frame's.
 */
public class USPWLineView extends View {
    private static final float MARK = 10, ANGLE_LINE = 30;

    private PwScanData data;
    /**
     * Image px, read from the scan in setData; left unchanged when the current scan is neither a
     * ColorScan nor a SettingsStore.
     */
    private int gateLeft, gateTop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public USPWLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2);
    }

    /** The frame whose gate to show, drawn now if redraw. */
    public void setData(PwScanData data, boolean redraw) {
        this.data = data;
        ScanBase scan = DeviceManager.getInstance(null).getScan();
        if (scan instanceof ColorScan) {
            gateLeft = ((ColorScan) scan).getPwLeft();
            gateTop = ((ColorScan) scan).getPwTop();
        } else if (scan instanceof SettingsStore) {
            gateLeft = ((SettingsStore) scan).getPwLeft();
            gateTop = ((SettingsStore) scan).getPwTop();
        }
        if (redraw) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        CoordinateHelper helper = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
        ScanInfo info = data.scanInfo;
        FrameData.PwParams p = data.pwParams;
        // Gate length: gateSize samples × depth / SAMPLES gives mm, and multiplying by pixelsPerMm
        // gives image px.
        float size = p.gateSize * info.depthConfig.depths[data.depthIndex] / (float) FrameData.SAMPLES * info.pixelsPerMm(data.depthIndex);
        Point middle = new Point(gateLeft, gateTop + size / 2);
        Point gate = helper.imageToScreen(middle), from, to;
        if (info.isLinear()) {
            // The gate lies on a straight line, sheared by the steer.
            float x = helper.rotate(middle, p.steer).x;
            from = helper.applySteer(new Point(x, 0), p.steer);
            to = helper.applySteer(new Point(x, info.getImageHeight()), p.steer);
        } else {
            // On a curved probe, on a line from the apex.
            from = helper.getApex();
            // k stretches the apex-to-gate vector until its y reaches the image bottom in view px.
            // For example, apex (200, −50), gate (260, 150) and bottom 450 give k = 500 / 200 =
            // 2.5 and an end at (350, 450).
            float k = (info.getImageHeight() * helper.getPixelScale() - from.y) / (gate.y - from.y);
            to = new Point(from.x + (gate.x - from.x) * k, from.y + (gate.y - from.y) * k);
        }
        float length = (float) Math.hypot(to.x - from.x, to.y - from.y);
        // Unit direction along the scan line; (dy, −dx) is perpendicular to it and places the end
        // marks below.
        float dx = (to.x - from.x) / length, dy = (to.y - from.y) / length;
        paint.setColor(0xFFFFFFFF);
        paint.setPathEffect(new DashPathEffect(new float[] {6, 6}, 0));
        canvas.drawLine(from.x, from.y, to.x, to.y, paint);
        paint.setPathEffect(null);
        paint.setColor(0xFF009966);
        // Half the gate length, converted from image px to view px with the helper's pixel scale.
        float half = size / 2 * helper.getPixelScale();
        for (int end = -1; end <= 1; end += 2) {
            float x = gate.x + end * half * dx, y = gate.y + end * half * dy;
            // Each end mark runs MARK px to either side of the scan line, perpendicular to it.
            canvas.drawLine(x + dy * MARK, y - dx * MARK, x - dy * MARK, y + dx * MARK, paint);
        }
        double a = Math.toRadians(p.angle);
        // The direction rotated by the correction angle, drawn ANGLE_LINE px each way from the
        // gate's middle.
        float ax = (float) (dx * Math.cos(a) - dy * Math.sin(a)) * ANGLE_LINE, ay = (float) (dx * Math.sin(a) + dy * Math.cos(a)) * ANGLE_LINE;
        canvas.drawLine(gate.x - ax, gate.y - ay, gate.x + ax, gate.y + ay, paint);
    }
}

/*
 * Shows each PdiFrame and lets the user move or resize the colour box while scanning live.
 * showFrame first lets MeasureViewer show the frame and goes on only if the frame became
 * currentFrame. It then steers the four box corners, draws them as a rectangle or as a sector from
 * the apex, and picks the velocity or power bar. During a drag the touch listener converts the
 * down point and the current point to image coordinates. It feeds their difference and the bounds
 * captured at ACTION_DOWN to boxAfterDrag, then writes the result to the ColorScan. Because every
 * move starts again from those captured bounds, moves never accumulate.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimero.driver.ColorScan;
import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.driver.DeviceManager;
import com.mimero.driver.FrameData;
import com.mimero.driver.PdiFrame;
import com.mimero.driver.ProbeInfo;
import com.mimero.driver.ScanBase;
import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;

/**
 * Singleton viewer of Color and PDI frames of ColorScan probes, in the color_ex_viewer layout: the
 * flow over the B image inside the steered colour box (a sector outline on curved probes), the
 * colour bar with its velocity labels or the power bar, and the mode, GN, Steer and PRF labels.
 * While live, a drag moves the box, or in size mode resizes it about its middle; frozen, touches
 * go to the gestures.
 */
public class ColorFlowView extends MeasureViewer {
    /**
     * Created lazily by getInstance under the class lock.
     */
    protected static ColorFlowView instance = null;
    /** A resize keeps the box taller than this, image px. */
    static final int MIN_HEIGHT = 20;

    USColorView colorView;
    ImageView colorbarView;
    TextView topLabel, bottomLabel, modeLabel, gainLabel, steerLabel, prfLabel;
    /**
     * Read by the touch listener on every move, so switching mode in the middle of a drag applies
     * to the next move.
     */
    private boolean sizeMode;

    public static synchronized ColorFlowView getInstance() {
        if (instance == null) instance = new ColorFlowView();
        return instance;
    }

    @Override
    public void inflateLayout(Activity activity) {
        super.inflateLayout(activity);
        colorView = (USColorView) rootView.findViewById(R.id.color_ex_color_ex_image);
        colorbarView = (ImageView) rootView.findViewById(R.id.color_ex_colorbar);
        topLabel = (TextView) rootView.findViewById(R.id.colorbar_top_label);
        bottomLabel = (TextView) rootView.findViewById(R.id.colorbar_bottom_label);
        modeLabel = (TextView) rootView.findViewById(R.id.color_ex_);
        gainLabel = (TextView) rootView.findViewById(R.id.color_ex_gain);
        steerLabel = (TextView) rootView.findViewById(R.id.color_ex_steer);
        prfLabel = (TextView) rootView.findViewById(R.id.color_ex_prf);
        colorbarView.setScaleType(ImageView.ScaleType.FIT_XY);
        for (View view : new View[] {colorView, colorbarView, modeLabel, gainLabel, steerLabel, prfLabel}) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showFrame(FrameData frame) {
        super.showFrame(frame);
        // Returns early when the base class did not take this frame, so the overlay is never drawn
        // for a frame that is not on screen.
        if (currentFrame != frame) return;
        // Every frame shown here must be a PdiFrame; any other FrameData fails this cast.
        PdiFrame flow = (PdiFrame) frame;
        FrameData.ColorParams p = flow.params;
        float scale = coordinateHelper.getPixelScale();
        colorView.setImage(coordinateHelper.getFlowImage(flow), scale, scale);
        Point[] c = new Point[4];
        for (int i = 0; i < 4; i++) {
            // Corner order: i = 0 is (left, top), 1 is (right, top), 2 is (left, bottom) and 3 is
            // (right, bottom). Each corner is passed through applySteer with the frame's steer.
            c[i] = coordinateHelper.applySteer(new Point(i % 2 == 0 ? p.left : p.right, i < 2 ? p.top : p.bottom), p.steer);
        }
        if (frame.scanInfo.isLinear()) {
            colorView.setBox(c[0], c[1], c[2], c[3]);
        } else {
            colorView.setApex(coordinateHelper.getApex());
            colorView.setSector(c[0], c[1], c[2], c[3], false);
        }
        boolean velocity = frame.isColorFlow();
        colorbarView.setImageBitmap(velocity ? coordinateHelper.getColorBar(null) : coordinateHelper.getPowerBar(null));
        // INVISIBLE rather than GONE keeps the labels' space in the layout while the power bar is
        // shown.
        topLabel.setVisibility(velocity ? View.VISIBLE : View.INVISIBLE);
        bottomLabel.setVisibility(velocity ? View.VISIBLE : View.INVISIBLE);
        modeLabel.setText(velocity ? "Color" : "PDI");
        gainLabel.setText("GN: " + p.gain);
        steerLabel.setText("Steer: " + p.steer);
        // Example: a prf of 4000 is shown as "PRF: 4.0K".
        prfLabel.setText("PRF: " + p.prf / 1000f + "K");
    }

    /** The scale marks the depth of the box middle. */
    @Override
    protected void updateScale(FrameData frame) {
        super.updateScale(frame);
        float[] depths = ((ProbeInfo) frame.scanInfo).doppler.gateDepths;
        // markDepth indexes the probe's Doppler gate depths, so it must be a valid index into
        // gateDepths.
        scaleView.setMarks(new float[] {depths[((PdiFrame) frame).params.markDepth]}, 0xFF009966);
    }

    /** The colour bar's ends: the velocity scale of these parameters, cm/s. */
    @Override
    public void updateColorbarLabels(FrameData.ColorParams params) {
        DecimalFormat df = new DecimalFormat("##0.0");
        float v = velocityScale(params);
        topLabel.setText(df.format(v));
        bottomLabel.setText(df.format(-v));
    }

    /**
     * The velocity at the colour bar's ends, cm/s, as ColorViewer labels it: 154000 cm/s × PRF over
     * 4 × the transmit frequency × cos 60°, a quarter of that, plus 0.05.
     */
    static float velocityScale(FrameData.ColorParams p) {
        // Example: prf 4000 and transmitFrequency 5 give 616000000 / 10000000 = 61.6, then 61.6 /
        // 4 = 15.4, and 15.4 + 0.05 = 15.45.
        return p.prf * 154000f / (p.transmitFrequency * 1e6f * 4 * (float) Math.cos(Math.PI / 3)) / 4 + 0.05f;
    }

    @Override
    protected void setTextAlpha(int v) {
        super.setTextAlpha(v);
        setLabelAlpha(v, modeLabel, gainLabel, steerLabel, prfLabel);
    }

    public boolean isSizeMode() {
        return sizeMode;
    }

    /** In size mode a drag resizes the colour box; otherwise it moves it. */
    public void setSizeMode(boolean size) {
        sizeMode = size;
        colorView.setSizeState(size);
    }

    /** While live a drag sets the colour box (boxAfterDrag); frozen, touches go to the gestures. */
    @Override
    protected void initTouch() {
        gestureDetector = new GestureDetector(activity, new GestureListener());
        // A clickable root consumes ACTION_DOWN in its own onTouchEvent, so the MOVE events of the
        // drag keep arriving even though this listener returns false.
        rootView.setClickable(true);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int[] start;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scan is looked up on every event, so a scan that changes or stops mid-drag
                // is seen at once.
                ScanBase scan = DeviceManager.getInstance(null).getScan();
                if (!live || !(scan instanceof ColorScan)) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
                ColorScan colorScan = (ColorScan) scan;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // The order {left, right, top, height} is the order boxAfterDrag expects.
                    start = new int[] {colorScan.getLeft(), colorScan.getRight(), colorScan.getTop(), colorScan.getHeight()};
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && start != null) {
                    Point from = coordinateHelper.screenToImage(new Point(downX, downY));
                    Point to = coordinateHelper.screenToImage(new Point(event.getX(), event.getY()));
                    int[] box = boxAfterDrag(start, (int) (to.x - from.x), (int) (to.y - from.y), sizeMode);
                    colorScan.setHorizontalBounds(box[0], box[1]);
                    // The vertical bounds are written as top and height.
                    colorScan.setVerticalBounds(box[2], box[3]);
                }
                return false;
            }
        });
    }

    /**
     * The box {left, right, top, height} after a drag of dx, dy image px from where it was: moved,
     * or resized about its middle (width by dx, height by dy, kept above MIN_HEIGHT).
     */
    static int[] boxAfterDrag(int[] box, int dx, int dy, boolean size) {
        // Example of a move: {100, 200, 50, 80} with dx 10 and dy -5 becomes {110, 210, 45, 80}.
        if (!size) return new int[] {box[0] + dx, box[1] + dx, box[2] + dy, box[3]};
        boolean tall = box[3] + dy > MIN_HEIGHT;
        // Example of a resize: {100, 200, 50, 80} with dx 20 and dy 10 becomes {90, 210, 45, 90}.
        // With dy -70 the new height of 10 is not above 20, so top and height stay and only the
        // width changes. Integer halving means a dx of 1 changes nothing.
        return new int[] {box[0] - dx / 2, box[1] + dx / 2, tall ? box[2] - dy / 2 : box[2], tall ? box[3] + dy : box[3]};
    }
}

/*
 * Displays one PW scan frame and lets the user place and drag measurement markers over it. The
 * frame is drawn in an upper image area and a lower area with a motion view and a line view, plus
 * a row of text labels. inflateLayout must run first, since it binds every view and computes
 * touchOffset. showFrame stores the frame and scanInfo, which addMeasure later reads for its scale
 * factors. Touches on markView place and move markers only in a band below 60% of the root height,
 * while touches on the line view pan the PW position in the scan settings. A ProgressThread fades
 * the labels in or out by posting steps to fadeHandler.
 */
package com.mimero.wirelessusgkit.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.DeviceManager;
import com.mimero.driver.FrameData;
import com.mimero.driver.ScanFrame;
import com.mimero.driver.ScanInfo;
import com.mimero.driver.ScanSettings;
import com.mimero.driver.SettingsStore;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.ImageMarker;
import com.mimero.wirelessusgkit.measure.MeasureItem;
import com.mimero.wirelessusgkit.measure.RegionMeasure;
import com.mimero.wirelessusgkit.measure.TextAnnotation;
import com.mimero.wirelessusgkit.measure.USMarkView;

import java.text.SimpleDateFormat;

public class PwExView extends PwView {

    /**
     * Ten millimetres converted to pixels in inflateLayout; touch code shifts points up and left
     * by 0.7 of it so the marker lands beside the finger rather than under it.
     */
    private float touchOffset;

    /**
     * Last frame passed to showFrame; addMeasure reads its pwParams, so showFrame must have run
     * before a type 1 measure is added.
     */
    ScanFrame frame;
    ScanInfo scanInfo;

    USPWExMotionView exMotionView;
    USPWExLineView exLineView;
    TextView prfLabel;

    /**
     * The no-argument Handler handles messages on the looper of the thread that builds the
     * instance, so ProgressThread can ask for alpha changes from its own thread.
     */
    @SuppressLint("HandlerLeak")
    protected Handler fadeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 20004) {
                setTextAlpha((Integer) msg.obj);
            }
        }
    };

    protected ProgressThread progressThread = null;

    /**
     * Set true on ACTION_DOWN and false once a move passes 10 px; the delayed move in
     * moveActiveMarker only runs while it is still true.
     */
    private boolean dragging = false;

    /**
     * Shared instance created lazily by getInstance; the synchronized getter keeps two threads
     * from building two copies.
     */
    protected static PwExView instance = null;

    /** Use this to create the singleton instance */
    public static synchronized PwExView getInstance() {
        if (instance == null) {
            instance = new PwExView();
        }
        return instance;
    }

    /** Prevent direct instantiation by outsiders */
    protected PwExView() {
    }

    // After a short delay, moves the selected handle of the touched marker under the finger if still dragging.
    private void moveActiveMarker(final float x, final float y) {
        // The delay runs off the UI thread; the move is posted back to it, where the touches
        // change the same fields. An interrupted sleep is only logged and the move still runs.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Gives a touch 300 ms to either stay put, which lets the jump happen, or
                    // start a drag that clears dragging.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                markView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dragging && markView.pendingItem != null && markView.pendingItem.getSelectedHandle() != null) {
                            // Same 0.7 × touchOffset shift as p2 in the touch listener, so a
                            // jumped handle matches where a later drag puts it.
                            markView.pendingItem.getSelectedHandle().centerX = (float) (x - touchOffset * 0.7);
                            markView.pendingItem.getSelectedHandle().centerY = (float) (y - touchOffset * 0.7);
                            markView.postInvalidate();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void setTextAlpha(int index) {
        super.setTextAlpha(index);
        // Integer arithmetic happens before the float conversion: index 5 gives 1275 / 10 = 127,
        // and index 10 gives full opacity 255.
        float alpha = index * 255 / 10;
        prfLabel.setTextColor(Color.argb((int) alpha, 0xFF, 0xFF, 0xFF));
    }

    @Override
    public void inflateLayout(Activity activity) {

        this.activity = activity;
        // Every view field below comes from this layout; showFrame and the touch listeners assume
        // these lookups have run.
        rootView = this.activity.getLayoutInflater().inflate(R.layout.pw_ex_viewer, null);
        scaleView = (USScaleView) rootView.findViewById(R.id.pw_ex_scale);
        imageView = (USImageView) rootView.findViewById(R.id.pw_ex_image);
        grayBarsView = (ImageView) rootView.findViewById(R.id.pw_ex_grayBars);
        exMotionView = (USPWExMotionView) rootView.findViewById(R.id.pw_ex_motion_image);
        exLineView = (USPWExLineView) rootView.findViewById(R.id.pw_ex_lineimage);
        timeLabel = (TextView) rootView.findViewById(R.id.pw_ex_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.pw_ex_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.pw_ex_zoomlabel);
        patientView = (LinearLayout) rootView.findViewById(R.id.pw_ex_patient_view);
        enhLabel = (TextView) rootView.findViewById(R.id.pw_ex_enhance_enh);
        drLabel = (TextView) rootView.findViewById(R.id.pw_ex_enhance_dr);
        freqLabel = (TextView) rootView.findViewById(R.id.pw_ex_enhance_f);
        pwLabel = (TextView) rootView.findViewById(R.id.pw_ex_pwlabel);
        pwGainLabel = (TextView) rootView.findViewById(R.id.pw_ex_pwgainlabel);
        steerLabel = (TextView) rootView.findViewById(R.id.pw_ex_steer);
        volumeLabel = (TextView) rootView.findViewById(R.id.pw_ex_volume);
        angleLabel = (TextView) rootView.findViewById(R.id.pw_ex_angle);
        liveLabel = (TextView) rootView.findViewById(R.id.pw_ex_livelabel);
        countLabel = (TextView) rootView.findViewById(R.id.pw_ex_countlabel);
        prfLabel = (TextView) rootView.findViewById(R.id.pw_ex_prf);
        informationLayout = (LinearLayout) rootView.findViewById(R.id.pw_ex_information);
        markView = (USMarkView) rootView.findViewById(R.id.pw_ex_measure);
        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.pw_ex_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_left);
        sureButton = (ImageButton) rootView.findViewById(R.id.pw_ex_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_down);
        outLeftButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_out_right);
        cleanButton = (ImageButton) rootView.findViewById(R.id.pw_ex_clean);
        // Must be computed before the listeners are set, because every touch handler reads
        // touchOffset.
        touchOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10,
                activity.getResources().getDisplayMetrics());
        // The drag listener, button listeners and an empty measure state are set up only after all
        // views are bound.
        initLineViewDrag();
        setButtonListeners();
        clearMeasure();
    }

    @Override
    public void showFrame(FrameData frame) {

        coordinateHelper = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
        // The helper is sized to the full width and 60% of the root height, matching the upper
        // image band the touch code excludes; nothing is drawn unless this call returns true.
        if (coordinateHelper.setViewSize(rootView.getWidth(), (int) (rootView.getHeight() * 0.6f))) {
            // Render the image data from this frame...
            scanInfo = frame.scanInfo;
            this.frame = (ScanFrame) frame;

            imageView.showFrame(frame, 2, displayOption, false);
            Bitmap scaleBar = coordinateHelper.getGrayBar(scanInfo);
            float baseWidth = scaleBar.getWidth();
            float baseHeight = scaleBar.getHeight();
            float scaleWidth = grayBarsView.getWidth();
            float scaleHeight = grayBarsView.getHeight();
            // Skipped until grayBarsView has been laid out, because a zero width or height would give
            // a zero scale.
            if ((scaleHeight > 0) && (scaleWidth > 0)) {
                Matrix ma = new Matrix();
                ma.setScale(scaleWidth / baseWidth, scaleHeight / baseHeight);

                // The matrix stretches the gray bar to the view's size: a 20×256 bar in a 40×512
                // view scales by 2 on both axes.
                Bitmap resizeBitmap = Bitmap.createBitmap(scaleBar, 0, 0, scaleBar.getWidth(), scaleBar.getHeight(), ma, true);
                grayBarsView.setImageBitmap(resizeBitmap);
            }
            scaleView.applyScale(coordinateHelper.getScale(), false);
            float[] temp = new float[1];
            // Picks the color-map entry at the gate index and shows it as a single mark on the
            // scale.
            temp[0] = ((ScanSettings) frame.scanInfo).config.colorMap[this.frame.pwParams.gateIndex];
            scaleView.setMarks(temp, -16737946);
            // A new formatter per frame, since SimpleDateFormat instances are not thread-safe to
            // share.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.timeLabel.setText(format.format(frame.time));
            this.gainLabel.setText("GN: " + frame.gain);
            this.zoomLabel.setText("D: " + frame.scanInfo.depthConfig.depths[frame.depthIndex]);
            this.enhLabel.setText("ENH: " + this.frame.enhance);
            this.drLabel.setText("DR: " + this.frame.dynamicRange);
            this.freqLabel.setText("F: " + ((ScanSettings) (this.frame.scanInfo)).transducer.frequency + " MHz");
            this.pwGainLabel.setText("GN: " + this.frame.pwParams.gain);
            this.steerLabel.setText("Steer: " + this.frame.pwParams.steer);
            // Echo time (s) of the gate: its size in samples over the sample rate at this frame's
            // depth index. Example: 0.004 × 1560/2 × 1000 = 3120.
            float scaleDepth = this.frame.pwParams.gateSize / this.frame.scanInfo.depthConfig.getSampleRate(frame.depthIndex);
            float scaleVolume = scaleDepth * 1560f / 2 * 1000;
            // Adding 0.5 before the int cast rounds to the nearest millimetre: 3120.4 prints 3120
            // and 3120.6 prints 3121.
            this.volumeLabel.setText("Volume: " + (int) (scaleVolume+0.5) + "mm");
            this.angleLabel.setText("Angle: " + this.frame.pwParams.angle);
            // PRF in Hz is split into whole thousands and one truncated tenth: 4560 gives prf 4
            // and prfTenths 5, shown as "PRF: 4.5K".
            int prf = this.frame.pwParams.prf / 1000;
            int prfTenths = (this.frame.pwParams.prf - prf * 1000)/100;
            this.prfLabel.setText("PRF: " + prf + "." + prfTenths + "K");

            // The lower views get the same frame last, after all labels are set.
            exLineView.setFrame(this.frame, true);
            exMotionView.setFrame(this.frame, true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void addMeasure(final MeasureItem measure) {
        if (markView == null) {
            return;
        }
        // Only one item can be under construction at a time; a new measure is refused until the
        // current text or marker is finished.
        if (markView.activeText != null) {
            Log.d("TTT", "Finish Annotate Creating first.");
            return;
        }
        if (markView.activeItem != null) {  // we already have an active measure, dont start a new measure
            Log.d("TTT", "Finish Measure Creating first.");
            return;
        }
        // A new redraw-style marker replaces the last marker when the group is marked dirty, so
        // that marker is not left behind; dirty is cleared only when one was removed.
        if (measure.getType() == 1 && markView.group.dirty && ((ImageMarker) measure).needsRedraw()) {
            if (markView.group.getLastMarker() != null) {
                markView.group.remove(markView.group.getLastMarker());
                markView.group.dirty = false;
            }
        }

        // Earlier measures are finished and the selection cleared before the new one joins the
        // group.
        finishMeasure(markView.group);
        markView.group.reset();
        markView.group.add(measure);
        if (measure.getType() == 1) {
            markView.activeItem = (ImageMarker) measure;
            // Computes c·PRF / (f·4·cosθ) in the code's units, then divides by half the motion
            // view height. Example: prf 4000, 2 MHz, angle 0 gives 154000·4000 / 8e6 = 77, and a
            // 400 px high view gives 77 / 200 = 0.385 per pixel.
            float mmax = 154000f * frame.pwParams.prf / (frame.pwParams.frequencyMHz * 1E06F * 4 * (float) Math.cos((float) (frame.pwParams.angle / 180f * Math.PI)));
            mmax = mmax / (exMotionView.getHeight() / 2);
            markView.activeItem.setScaleX(mmax);
            // Horizontal scale is usable width over the number of lines shown. samples.length /
            // BINS is integer division done before the float cast, so any remainder is dropped.
            mmax = (exMotionView.getWidth() - USPWMotionView.MARGIN) / ((float) (frame.pwParams.samples.length / USPWMotionView.BINS) / frame.pwParams.lineDensity);
            markView.activeItem.setScaleY(mmax);
            markView.activeItem.setBaseLineIndex(exMotionView.getBaseLineIndex());
            markView.activeItem.setBounds(measureBounds);
            Bitmap markNormal = null, markDown = null;
            // Redraw-style markers use icon 4 for both states; other markers use their own type
            // with distinct normal and pressed icons.
            if (markView.activeItem.needsRedraw()) {
                markNormal = markView.getMarkIcon(4, false);
                markDown = markView.getMarkIcon(4, false);
            } else {
                markNormal = markView.getMarkIcon(markView.activeItem.getMarkerType(), false);
                markDown = markView.getMarkIcon(markView.activeItem.getMarkerType(), true);
            }
            markView.activeItem.setImages(markNormal, markDown);
            markView.pendingItem = null;
        } else if (measure.getType() == 2) {
            markView.activeText = (TextAnnotation) measure;
            markView.activeText.highlight();
            markView.pendingText = null;
        }
        markView.invalidate();
        markView.setClickable(true);
        // The listener is replaced on each addMeasure call, and its closure reads the fields of
        // the shared markView.
        markView.setOnTouchListener(new View.OnTouchListener() {
            float lastY;
            protected boolean handleTouch(View v, MotionEvent event) {
                Log.d("tttt", "editMeasure: ");
                float x = event.getX();
                float y = event.getY();
                CoordinateHelper.Point p = new CoordinateHelper.Point(x, y);
                // p is the raw finger point; p2 is shifted up and left by 0.7 × touchOffset and is
                // used to place and hit-test point markers.
                CoordinateHelper.Point p2 = new CoordinateHelper.Point((float) (x - touchOffset * 0.7), (float) (y - touchOffset * 0.7));
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragging = true;
                        lastY = event.getY();
                        // With nothing left to place, a touch hit-tests existing markers with the
                        // raw point and arms the delayed jump for a hit marker.
                        if (markView.activeItem == null || markView.activeItem.isComplete()) {
                            markView.group.reset(); // unselect whatever was selected before...
                            markView.pendingItem = null;
                            MeasureItem hit = markView.group.hitTest(p);
                            if (hit != null) {
                                if (hit.getType() == 1) {
                                    markView.pendingItem = (ImageMarker) hit;
                                    moveActiveMarker(x, y);
                                }
                            } else {
                                markView.pendingItem = null;
                            }
                        } else {
                            // ANY new touch event places a point of the current active item.
                            if (markView.activeItem.needsRedraw()) {
                                markView.activeItem.select(p);
                            } else {
                                // The band is shifted down by the same 0.7 × touchOffset, so a
                                // valid touch puts p2 between 60% and 100% of the root height,
                                // inside the lower views.
                                if (
                                    (event.getY() > rootView.getHeight() * 0.6f + touchOffset * 0.7f)
                                    &&
                                    (event.getY() < rootView.getHeight() + touchOffset * 0.7f)) {
                                    markView.activeItem.select(p2);
                                    markView.invalidate();
                                    // Once its last point is placed the item stops being active,
                                    // so the next touch selects instead of placing.
                                    if (markView.activeItem.isComplete()) {
                                        markView.activeItem = null;
                                    }
                                    MeasureItem hit = markView.group.hitTest(p2);
                                    if (hit != null) {
                                        if (hit.getType() == 1) {
                                            markView.pendingItem = (ImageMarker) hit;
                                        }
                                    }
                                }
                            }
                        }
                        if (markView.pendingItem != null) {
                            if (markView.pendingItem.isHighlighted()) {
                                // Puts the delete button 40 px in from the right edge and 10 px
                                // below the top of the selected marker's bounds.
                                cleanButton.setX(markView.pendingItem.getBounds().x + markView.pendingItem.getBounds().width - 40);
                                cleanButton.setY(markView.pendingItem.getBounds().y+ 10);
                                cleanButton.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            cleanButton.setVisibility(View.INVISIBLE);
                        }
                        markView.invalidate();
                        // Arrow buttons appear only when a handle of the selected marker is
                        // chosen; otherwise they are hidden and the count label shown.
                        if (markView.pendingItem != null) {
                            markView.setClickable(true);
                            if (markView.pendingItem.getSelectedHandle() != null) {
                                setFiveButtonsVisible(true);
                            }
                        }
                        else {
                            setFiveButtonsVisible(false);
                            if (markView.activeItem != null) {
                                // markView stays clickable while a point marker or an open region
                                // is being built. The RegionMeasure cast is reached only when
                                // needsRedraw is true, because || short-circuits.
                                if (!markView.activeItem.needsRedraw() || !((RegionMeasure) markView.activeItem).isClosed())
                                    break;
                            }
                            markView.setClickable(false);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releases outside the lower band are ignored, so a region is not closed
                        // by a lift over the upper image.
                        if (event.getY() < rootView.getHeight() * 0.6f + touchOffset * 0.7f ||
                             event.getY() > rootView.getHeight() + touchOffset * 0.7f) break;
                        if (markView.activeItem != null) {
                            // A redraw-style item takes the lift point unshifted, is finished, and
                            // is released as the active item.
                            if (markView.activeItem.needsRedraw()) {
                                CoordinateHelper.Point p3 = new CoordinateHelper.Point(event.getX(), event.getY());
                                markView.activeItem.select(p3);
                                ((RegionMeasure) markView.activeItem).finish();
                                markView.activeItem = null;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (markView.pendingItem != null) {
                            if (markView.pendingItem.getSelectedHandle() != null) {
                                // A handle moves only after the finger has travelled over 10 px
                                // vertically from the down point. Clearing dragging then cancels
                                // the pending delayed jump.
                                if (Math.abs(lastY - event.getY()) > 10) {
                                    dragging = false;
                                    // The lower edge is 10 px tighter than on touch down, keeping
                                    // the handle off the bottom border.
                                    if (event.getY() > rootView.getHeight() * 0.6f + touchOffset * 0.7f && event.getY() < rootView.getHeight() + touchOffset * 0.7f - 10) {
                                        markView.pendingItem.getSelectedHandle().centerX = (float) (event.getX() - touchOffset * 0.7);
                                        markView.pendingItem.getSelectedHandle().centerY = (float) (event.getY() - touchOffset * 0.7);
                                        markView.invalidate();
                                    }
                                }
                            }

                        }
                        break;
                    default:
                }

                // Returning false leaves the event unconsumed, so markView's own touch handling
                // still runs.
                return false;
            }
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });
    }

    @Override
    protected void setActive(boolean active) {
        super.setActive(active);
        // Activation fades the labels in and deactivation fades them out.
        this.restartFade(active);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initLineViewDrag() {
        exLineView.setClickable(true);
        exLineView.setOnTouchListener(new View.OnTouchListener() {

            private boolean tracking = false;
            private float startX;
            private float startY;
            protected int lineIndex;
            protected int startPanX;
            protected int startPanY;
            protected int startOffset;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Panning works only while a scan is running; touches on a frozen or missing scan
                // change nothing.
                DeviceManager mgr = DeviceManager.getInstance(null);
                SettingsStore s = (SettingsStore) mgr.getScan();
                if ((s != null) && mgr.getScan().isRunning()) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The pan origin is captured on down so each move sets an absolute
                            // position from that origin, which stops errors from piling up over
                            // many moves.
                            startPanX = s.getPwLeft();
                            startPanY = s.getPwTop();
                            startOffset = s.getZoom();
                            startX = motionEvent.getX();
                            startY = motionEvent.getY();
                            tracking = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float movedX = motionEvent.getX();
                            float movedY = motionEvent.getY();
                            CoordinateHelper coord = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
                            // Both points go through the same screen-to-image mapping, so the
                            // offset is in image units. Example: start pwLeft 100 and a mapped dx
                            // of 12.7 set pwLeft 112, since the int cast truncates.
                            CoordinateHelper.Point p1 = coord.screenToImage(new CoordinateHelper.Point(startX, startY));
                            CoordinateHelper.Point p2 = coord.screenToImage(new CoordinateHelper.Point(movedX, movedY));
                            int dx = (int) (p2.x - p1.x);
                            int dy = (int) (p2.y - p1.y);
                            s.setPwLeft(startPanX + dx);
                            s.setPwTop(startPanY + dy);
                            break;
                        case MotionEvent.ACTION_UP:
                            tracking = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            tracking = false;
                            break;
                    }
                }
                return false;
            }
        });

    }

    @Override
    public void setLiveState(int mode) {
        // Mode 1 is live: marker editing is switched off and line panning on. Any other mode
        // freezes, turns panning off and leaves markView's clickability unchanged.
        if (mode == 1) {
            liveLabel.setText(rootView.getResources().getString(R.string.live));
            markView.setClickable(false);
            exLineView.setClickable(true);

        } else {
            liveLabel.setText(rootView.getResources().getString(R.string.freeze));
            exLineView.setClickable(false);
        }
    }

    @Override
    protected void restartFade(boolean in) {
        // When in is false, we want the fading text to be gradually removed by showing it less and less.
        if (in) {
            // Attach a thread to simulate progress and update display...
            if (progressThread != null) {
                // The previous fade is cancelled so two threads don't send competing alpha steps.
                progressThread.cancel();
            }
            progressThread = new ProgressThread();
            progressThread.setIncreasing(true);
            progressThread.start();
        } else {
            // Attach  a thread to simulate progress and update display...
            if (progressThread != null) {
                progressThread.cancel();
            }
            progressThread = new ProgressThread();
            progressThread.setIncreasing(false);
            progressThread.start();
        }
    }

    @Override
    public int getBaseLineIndex() {
        return exMotionView.getBaseLineIndex();
    }

    @Override
    public void setBaseLineIndex(int index) {
        exMotionView.setBaseLineIndex(index);
    }

    @Override
    protected void setFiveButtonsVisible(boolean visible) {
        // Hiding also hides the two outer buttons, but showing does not make them visible again.
        if (visible) {
            fiveButtonsLayout.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.INVISIBLE);
        } else {
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
            countLabel.setVisibility(View.VISIBLE);
            outLeftButton.setVisibility(View.INVISIBLE);
            outRightButton.setVisibility(View.INVISIBLE);
        }
    }
    // ProgressThread is used to run the progress task and report progress back to the UI so it can be updated.
    protected class ProgressThread extends Thread {

        /**
         * Picks the direction of the fade; set it before start(), because run reads it on each
         * step.
         */
        boolean increasing = false;

        /**
         * Cleared by cancel; run checks it before each step and again before sending, so a
         * cancelled fade stops within one 100 ms sleep.
         */
        boolean running = true;

        public void cancel() {
            running = false;
        }

        public void setIncreasing(boolean val) {
            increasing = val;
        }

        @Override
        public void run() {
            int amount = 0;
            // Ten steps of 100 ms, about one second. Increasing sends 1 to 10 (fade in), otherwise 9
            // down to 0 (fade out).
            while (running && amount < 10) {
                try {
                    sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The counter is raised before sending, so an increasing fade never sends 0 and a
                // decreasing one never sends 10.
                amount++;
                if (running) {
                    Message msg = new Message();
                    msg.what = 20004;
                    msg.obj = increasing ? amount : (10 - amount);
                    // The alpha step goes through fadeHandler so setTextAlpha touches the views on
                    // the handler's thread and not on this one.
                    fadeHandler.sendMessage(msg);
                }
            }
        }
    }

}

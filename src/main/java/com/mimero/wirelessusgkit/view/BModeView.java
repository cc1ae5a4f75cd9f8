/*
 * Shows B-mode frames in one shared view. showFrame draws the image, scale, gray bar, motion view
 * and text labels, and passes each drawn frame's time to HeartSample.add. Two draggable heart
 * markers over the motion view pick two stored samples. heartRateText turns the time between them
 * into a bpm label, and the drag listener tells motionView where the markers are. setActive fades
 * the text labels in or out: a FadeTimer thread posts alpha steps to handler, which applies them
 * through setTextAlpha. initViews must run before any other method, because it binds every view
 * field.
 */
package com.mimero.wirelessusgkit.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.driver.BMFrame;
import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.BModeScanInfo;
import com.mimero.driver.EnhancedBMFrame;
import com.mimero.driver.ScanInfo;
import com.mimero.driver.FrameData;
import com.mimero.wirelessusgkit.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BModeView extends ScanViewBase {
    /**
     * The one shared instance, created on the first call to getInstance.
     */
    protected static BModeView instance = null;

    USBMImageView bmImage;
    USMotionView motionView;

    Bitmap frameBitmap;

    TextView gainLabel;
    TextView timeLabel;
    TextView zoomLabel;
    TextView enhanceEnhLabel;
    TextView enhanceDrLabel;
    TextView enhanceFLabel;

    FrameData currentFrame;
    ScanInfo dataSet;
    CoordinateHelper displayConfig;

    ImageView heartView1;
    ImageView heartView2;
    RelativeLayout motionLayout;
    /**
     * Distance from the finger's raw screen position to the dragged marker's left and top margins.
     * It is set on ACTION_DOWN and reused on each ACTION_MOVE. Both markers' listeners share it,
     * so only one drag is tracked at a time.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    TextView heartLabel;
    /**
     * Receives frame times through HeartSample.add. heartRateText reads entries only at indexes 0
     * to 99, which it derives from the marker positions.
     */
    ArrayList<HeartSample> heartSamples = new ArrayList<HeartSample>();

    protected BModeView() {
        super();
    }

    /**
     * Synchronized so that two threads making the first call together cannot create two instances.
     */
    public static synchronized BModeView getInstance() {
        if (instance == null) {
            instance = new BModeView();
        }
        return instance;
    }

    @Override
    public void initViews(Activity ownerAct) {
        // The base class runs first so that activity is set before it is used to inflate the
        // layout.
        super.initViews(ownerAct);
        rootView = activity.getLayoutInflater().inflate(R.layout.bm_viewer, null);

        bmImage = (USBMImageView) rootView.findViewById(R.id.bm_image);
        bmImage.initialize();

        motionView = (USMotionView) rootView.findViewById(R.id.bm_motion_image);

        scaleView = (USScaleView) rootView.findViewById(R.id.bm_scale);

        grayBarsView = (ImageView) rootView.findViewById(R.id.bm_grayBars);
        gainLabel = (TextView) rootView.findViewById(R.id.bm_gainlabel);
        timeLabel = (TextView) rootView.findViewById(R.id.bm_timelabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.bm_zoomlabel);
        patientView = (LinearLayout) rootView.findViewById(R.id.bm_patient_view);

        enhanceDrLabel = (TextView) rootView.findViewById(R.id.bm_enhance_dr);
        enhanceEnhLabel = (TextView) rootView.findViewById(R.id.bm_enhance_enh);
        enhanceFLabel = (TextView) rootView.findViewById(R.id.bm_enhance_f);

        heartLabel = (TextView) rootView.findViewById(R.id.heart_label);

        motionView.setHeartLabel(heartLabel);
        heartView1 = (ImageView) rootView.findViewById(R.id.heart_view1);
        heartView1.setOnTouchListener(new HeartDragListener());
        heartView2 = (ImageView) rootView.findViewById(R.id.heart_view2);
        heartView2.setOnTouchListener(new HeartDragListener());
        motionLayout = (RelativeLayout) rootView.findViewById(R.id.motion__image_layout);

        frameBitmap = Bitmap.createBitmap(100, 512, Bitmap.Config.ARGB_8888);

        this.liveLabel = (TextView) rootView.findViewById(R.id.bm_livelabel);
        this.countLabel = (TextView) rootView.findViewById(R.id.bm_countlabel);

        this.informationLayout = (LinearLayout) rootView.findViewById(R.id.bm_information);
    }

    @Override
    public void showFrame(FrameData frame) {
        // The named CoordinateHelper gets the root width and 60% of the root height; a 1080x1920
        // root gives 1080x1152. The frame is drawn only when setViewSize returns true. Otherwise
        // nothing happens, not even recording the heart sample.
        displayConfig = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
        if (displayConfig.setViewSize(rootView.getWidth(), (int) (rootView.getHeight() * 0.6F))) {
            currentFrame = frame;
            // The time is recorded only for frames that pass the view-size check, so heartSamples
            // follows the frames actually drawn.
            HeartSample.add(heartSamples, frame.time);
            dataSet = frame.scanInfo;

            scaleView.setScale(displayConfig.getScale());
            scaleView.setRevert(flipped);

            bmImage.showFrame(frame, 1, false, flipped);

            timeLabel.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(frame.time));

            gainLabel.setText("GN: " + frame.gain + "dB");

            // frame.depthIndex must be a valid index into depthConfig.depths, or this throws.
            zoomLabel.setText("D: " + dataSet.depthConfig.depths[frame.depthIndex] + "mm");

            // enhance section
            BMFrame bmFrame = (BMFrame) frame;
            // The frame was cast to BMFrame just above, so any other frame type throws
            // ClassCastException there.
            scaleView.applyScale(displayConfig.getScale(), false);
            // An enhanced frame must also be an EnhancedBMFrame whose scanInfo is a BModeScanInfo.
            // When it is not enhanced, the labels become INVISIBLE rather than GONE, so they keep
            // their layout space, and the scale marks are cleared.
            if (bmFrame.isEnhanced()) {
                enhanceDrLabel.setVisibility(View.VISIBLE);
                enhanceEnhLabel.setVisibility(View.VISIBLE);
                enhanceFLabel.setVisibility(View.VISIBLE);

                EnhancedBMFrame enhancedFrame = (EnhancedBMFrame) frame;
                BModeScanInfo enhancedInfo = (BModeScanInfo) enhancedFrame.scanInfo;
                enhanceEnhLabel.setText("ENH: " + enhancedFrame.enhance);
                enhanceDrLabel.setText("DR: " + enhancedFrame.dynamicRange);
                // The harmonic flag chooses which transducer frequency the F label shows.
                if (enhancedFrame.harmonic) {
                    enhanceFLabel.setText("F: " + enhancedInfo.transducer.harmonicFrequency + " MHz");
                } else {
                    enhanceFLabel.setText("F: " + enhancedInfo.transducer.frequency + " MHz");
                }

                scaleView.setMarks(enhancedFrame.getScaleMarks(), Color.WHITE);
            } else {
                enhanceDrLabel.setVisibility(View.INVISIBLE);
                enhanceEnhLabel.setVisibility(View.INVISIBLE);
                enhanceFLabel.setVisibility(View.INVISIBLE);
                scaleView.setMarks(null, Color.WHITE);
            }

            Bitmap bitmap = displayConfig.getGrayBar(dataSet);

            // The factors are view size over bar size, e.g. a 20x256 bar in a 40x512 view scales
            // by 2 and 2.
            float barWidth = bitmap.getWidth();
            float barHeight = bitmap.getHeight();
            float viewWidth = grayBarsView.getWidth();
            float viewHeight = grayBarsView.getHeight();
            // The view is 0x0 before layout. Skipping that case avoids zero scale factors and
            // keeps the bitmap already shown.
            if (viewHeight > 0 && viewWidth > 0) {
                Matrix matrix = new Matrix();
                matrix.setScale(viewWidth / barWidth, viewHeight / barHeight);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                grayBarsView.setImageBitmap(bitmap);
            }

            // The motion view is updated last, after the same frame has set the labels and the
            // main image.
            motionView.showFrame(bmFrame, flipped);
        }
    }

    /**
     * One instance is attached to each heart marker. It moves the marker by changing its
     * RelativeLayout margins.
     */
    class HeartDragListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Recording the offset keeps the finger's grip point on the marker. With
                    // leftMargin 100 and the finger at raw x 130, the offset is 30; moving the
                    // finger to 200 sets the margin to 170.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    dragOffsetX = x - lp.leftMargin;
                    dragOffsetY = y - lp.topMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    layoutParams.leftMargin = x - dragOffsetX;
                    layoutParams.topMargin = y - dragOffsetY;
                    layoutParams.rightMargin = -250;
                    layoutParams.bottomMargin = -250;
                    v.setLayoutParams(layoutParams);
                    if (v == heartView1 | v == heartView2) {
                        heartLabel.setText(heartRateText());
                        // Each move refreshes the bpm text and passes both markers' X positions,
                        // each plus 30, to motionView.
                        motionView.setMarkerPositions(heartView1.getX() + 30, heartView2.getX() + 30);
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    }

    /**
     * Returns null while the first marker is hidden. Each marker X is converted to one of 100
     * columns across the root width, then to sample index 99 minus column. With a width of 1000
     * and X 905, the column is 90 and the index is 9. Any index outside heartSamples gives
     * "heart:--bpm".
     */
    private String heartRateText() {
        String text = null;
        if (heartView1.getVisibility() != View.VISIBLE) {
            return null; // the heart view is not visible yet.
        }
        float unitWidth = rootView.getWidth() / 100f;
        int column1 = (int) (heartView1.getX() / unitWidth);
        int column2 = (int) (heartView2.getX() / unitWidth);

        int sampleIndex1 = 99 - column1;
        int sampleIndex2 = 99 - column2;
        if (sampleIndex1 >= 0 && sampleIndex1 < heartSamples.size() && sampleIndex2 >= 0 && sampleIndex2 < heartSamples.size()) {
            float minutes = Math.abs(heartSamples.get(sampleIndex2).time.getTime() - heartSamples.get(sampleIndex1).time.getTime()) / 1000f / 60f;
            // A gap of more than 25 seconds gives "overtime". Otherwise the rate is 5 divided by
            // the gap in minutes, cut to an int: samples 15 s apart give 0.25 min and 20 bpm.
            if (Math.abs(heartSamples.get(sampleIndex2).time.getTime() - heartSamples.get(sampleIndex1).time.getTime()) / 1000f > 25f) {
                text = "overtime";
            } else if (minutes == 0) {
                // Markers on one sample give no gap to count beats over.
                text = "heart:--bpm";
            } else {
                int bpm = (int) (5f / minutes);
                text = "heart:" + bpm + "bpm";
            }
        } else {
            text = "heart:--bpm";
        }

        return text;
    }

    @Override
    protected void setActive(boolean active) {
        super.setActive(active);
        startFade(active);
    }

    @Override
    public void setLiveState(int liveOrFrozen) {
        super.setLiveState(liveOrFrozen);
        // 1 is the live state. Live mode resets and disables the motion markers and lets the main
        // image take clicks. Any other value is treated as frozen and reverses this.
        if (liveOrFrozen == 1) {
            this.liveLabel.setText(this.rootView.getResources().getString(R.string.live));
            this.motionView.setClickable(false);
            this.motionView.resetMarkers();
            this.motionView.setMarkersEnabled(false);
            this.bmImage.setClickable(true);
        } else {
            liveLabel.setText(this.rootView.getResources().getString(R.string.freeze));
            this.motionView.setClickable(true);
            this.motionView.setMarkersEnabled(true);
            this.bmImage.setClickable(false);
        }
    }

    protected void setTextAlpha(int v) {
        // v runs from 0 to 10 and maps to alpha 0 to 255; v = 5 gives 127.5, cast to 127.
        float g = (float) (255 * v) / 10;
        this.gainLabel.setTextColor(Color.argb((int) g, 255, 255, 255));
        this.timeLabel.setTextColor(Color.argb((int) g, 255, 255, 255));
        this.zoomLabel.setTextColor(Color.argb((int) g, 255, 255, 255));
        this.enhanceDrLabel.setTextColor(Color.argb((int) g, 255, 255, 255));
        this.enhanceEnhLabel.setTextColor(Color.argb((int) g, 255, 255, 255));
        this.enhanceFLabel.setTextColor(Color.argb((int) g, 255, 255, 255));

        // The patient labels follow the fade only while patientInfoVisible is set; otherwise they
        // are forced to alpha 0. The ID label's null check guards layouts without patient labels;
        // once it is found, the other three are looked up without a check.
        if (patientView != null) {
            if (patientInfoVisible) {
                TextView t = (TextView) patientView.findViewById(R.id.patient_id_label);
                if (t != null) {
                    t.setTextColor(Color.argb((int) g, 255, 255, 255));
                    t = (TextView) patientView.findViewById(R.id.patient_name_label);
                    t.setTextColor(Color.argb((int) g, 255, 255, 255));
                    t = (TextView) patientView.findViewById(R.id.patient_sex_label);
                    t.setTextColor(Color.argb((int) g, 255, 255, 255));
                    t = (TextView) patientView.findViewById(R.id.patient_age_label);
                    t.setTextColor(Color.argb((int) g, 255, 255, 255));
                }
            } else {
                TextView t = (TextView) patientView.findViewById(R.id.patient_id_label);
                if (t != null) {
                    t.setTextColor(Color.argb(0, 255, 255, 255));
                    t = (TextView) patientView.findViewById(R.id.patient_name_label);
                    t.setTextColor(Color.argb(0, 255, 255, 255));
                    t = (TextView) patientView.findViewById(R.id.patient_sex_label);
                    t.setTextColor(Color.argb(0, 255, 255, 255));
                    t = (TextView) patientView.findViewById(R.id.patient_age_label);
                    t.setTextColor(Color.argb(0, 255, 255, 255));
                }
            }
        }
    }

    /**
     * The fade thread currently in use, replaced by every startFade call.
     */
    protected FadeTimer fadeTimer = null;

    protected void startFade(boolean fadeIn) {
        if (fadeIn) {

            // Stopping the previous thread keeps two fades from posting alpha steps alternately.
            // The old thread quits at its next running check.
            if (this.fadeTimer != null) {
                this.fadeTimer.stopFade();
            }

            this.fadeTimer = new FadeTimer();
            this.fadeTimer.setFadeIn(true);
            this.fadeTimer.start();
        } else {

            if (this.fadeTimer != null) {
                this.fadeTimer.stopFade();
            }

            this.fadeTimer = new FadeTimer();
            this.fadeTimer.setFadeIn(false);
            this.fadeTimer.start();
        }
    }

    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // 20004 is the message code that FadeTimer posts, with the alpha step in obj.
                case 20004:
                    setTextAlpha((Integer) message.obj);
                    break;
            }
        }
    };

    protected class FadeTimer extends Thread {
        boolean fadeIn = false;
        boolean running = true;

        public void stopFade() {
            running = false;
        }

        public void setFadeIn(boolean fade) {
            fadeIn = fade;
        }

        @Override
        public void run() {

            // Runs at most 10 steps of 100 ms each, so a full fade takes about one second.
            for (int i = 0; running && i < 10; i++) {
                try {
                    Thread.sleep(100);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Checking running again after the sleep stops a halted timer from posting one
                // late step.
                if (running) {
                    Message message = new Message();
                    message.what = 20004;
                    if (fadeIn) {
                        // A fade in posts 1 through 10; a fade out posts 9 down to 0.
                        message.obj = i + 1;
                    } else {
                        message.obj = 10 - (i + 1);
                    }

                    handler.sendMessage(message);
                }
            }
        }
    }
}

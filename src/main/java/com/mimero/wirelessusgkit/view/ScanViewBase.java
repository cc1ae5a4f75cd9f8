/*
 * Shared state and behaviour of the scan viewers: a subclass inflates its layout in inflateLayout,
 * which initViews calls, and draws frames in showFrame, while this base keeps the live state, the
 * frame count and the fading of the info labels. setLiveState and refresh decide when the labels
 * fade and call the subclass hooks setActive and setTextAlpha; a delayed hideInfo task on the
 * main-thread handler fades them out again. attach moves viewers and the shared patient view
 * between parents. The static fields tie all viewers to one flip and one info setting.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.driver.FrameData;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.ImageMarker;
import com.mimero.wirelessusgkit.measure.MeasureGroup;

/**
 * Root of the scan viewers. A viewer is not a View: it owns an inflated rootView, and attach shows
 * it in the fragment's image area.
 */
public class ScanViewBase {
    /** Info labels shown all the time (true) or only for a while after a change or on freeze. */
    public static boolean showInfo = true;
    /** Image upside down: depth grows upwards (the probe's isFlipped, or the biopsy "L" entry). */
    public static boolean flipped = false;
    /**
     * Set only by attach.
     */
    private static ScanViewBase liveViewer;

    protected Activity activity;
    protected View rootView;
    protected USScaleView scaleView;
    protected USImageView imageView;
    protected ImageView grayBarsView;
    protected TextView liveLabel;
    protected TextView countLabel;
    protected LinearLayout patientView;
    protected LinearLayout informationLayout;
    /**
     * False keeps the patient labels transparent whatever the alpha.
     */
    protected boolean patientInfoVisible = true;
    /**
     * Subclasses set it and pass it to the image view with each frame.
     */
    protected int displayOption = 0;
    /** Image left to right reversed (the biopsy "R" entry). */
    public boolean mirrored = false;
    /**
     * Result box of the measures, set by subclasses when a measure is added.
     */
    protected ImageMarker.HitBox measureBounds;
    protected Handler messageHandler;
    /** Live state as last given to setLiveState, and frames in the loop as last given to setFrameIndex. */
    protected boolean live;
    protected int frameCount;
    /**
     * Bound to the main looper, so the posted fades and the hiding run on the UI thread whatever
     * thread posts them.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideInfo = new Runnable() {
        @Override
        public void run() {
            // Checked again when it runs: if info became permanent or the probe froze during the
            // three seconds, the labels stay.
            if (!showInfo && live) setActive(false);
        }
    };

    /**
     * Shows viewer in the image area in place of what was there, and moves the shared patient view
     * into the viewer's patient container. The viewer becomes the live viewer.
     */
    public static void attach(LinearLayout imageArea, ScanViewBase viewer, View patientView) {
        liveViewer = viewer;
        // When the parent is already the image area, the view stays, so the area is not emptied
        // and refilled on every attach.
        if (viewer.rootView.getParent() != imageArea) {
            imageArea.removeAllViews();
            // A view can have only one parent, so it leaves any earlier container before it is
            // added.
            detach(viewer.rootView);
            imageArea.addView(viewer.rootView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A viewer without a patient container leaves the shared patient view where it is.
        if (viewer.patientView != null && patientView.getParent() != viewer.patientView) {
            detach(patientView);
            viewer.patientView.addView(patientView);
        }
    }

    private static void detach(View view) {
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }

    /** The viewer last attached, the one whose live label follows the probe. */
    public static ScanViewBase getLiveViewer() {
        return liveViewer;
    }

    /** Builds the views; the handle hit size of the measures is set here, 48 dp. */
    public void initViews(Activity activity) {
        this.activity = activity;
        // Static in ViewMetrics, so the last viewer to run initViews sets it for all; 48 dp is 96
        // px at density 2.
        ViewMetrics.touchSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                activity.getResources().getDisplayMetrics());
        inflateLayout(activity);
    }

    /** Inflates rootView and finds the widgets. */
    public void inflateLayout(Activity activity) {}
    public void showFrame(FrameData frame) {}
    public void updateColorbarLabels(FrameData.ColorParams colorBar) {}

    /** Shows "index/count"; index is one-based. */
    public void setFrameIndex(int index, int count) {
        frameCount = count;
        // The count is kept even when there is no label, because canMeasure reads it.
        if (countLabel != null) countLabel.setText(index + "/" + count);
    }

    /**
     * 1 is live, anything else frozen. With info hidden, freezing fades the labels in and going
     * live fades them out again (setActive).
     */
    public void setLiveState(int state) {
        boolean nowLive = state == 1;
        if (liveLabel != null) liveLabel.setText(nowLive ? R.string.live : R.string.freeze);
        // Acts only on a change and only while info is hidden: freezing fades the labels in and
        // going live fades them out.
        if (nowLive != live && !showInfo) setActive(!nowLive);
        live = nowLive;
    }

    /**
     * permanent: info shown (alpha 10) or hidden (alpha 0) from now on. Otherwise, with info hidden
     * and the probe live, show fades the labels in and, three seconds later, out again.
     */
    public void refresh(boolean show, boolean permanent) {
        if (permanent) {
            showInfo = show;
            // A permanent change jumps straight to full or zero alpha, with no fade.
            setTextAlpha(show ? 10 : 0);
        } else if (show && !showInfo) {
            setActive(true);
            // Removing the pending hide restarts the three seconds on every show.
            uiHandler.removeCallbacks(hideInfo);
            uiHandler.postDelayed(hideInfo, 3000);
        }
    }

    /**
     * A frame is shown and the viewer measures. Not tied to freezing: the fragment offers
     * measure, annotate and clear only on a frozen image, and the biopsy entries, which ask
     * this too, only while live.
     */
    public boolean canMeasure() {
        // With no frame in the loop there is nothing to measure, whatever the viewer.
        return frameCount > 0 && (isInteractive() || isPwMode());
    }

    /** Viewers lay out alike on phones and tablets. */
    public void setTabletMode(boolean tablet) {}
    /** The handler gets 8193 (previous frame) and 8194 (next frame) on a fling. */
    public void setMessageHandler(Handler handler) { this.messageHandler = handler; }
    public boolean isPwMode() { return false; }
    /** Whether measures can be placed on this viewer's image. */
    public boolean isInteractive() { return false; }
    public void finishMeasure(MeasureGroup group) {}

    /** Info label alpha, 0 (hidden) to 10 (opaque). */
    protected void setTextAlpha(int v) {}

    /** Fades the info labels in (true) or out; called by setLiveState and refresh. */
    protected void setActive(boolean active) {}

    /** Sets the labels and the shared patient labels (unless hidden) to alpha step v of 10. */
    protected void setLabelAlpha(int v, TextView... labels) {
        // Alpha grows linearly with v: v 5 gives 255 × 5 / 10 = 127 after integer division, on
        // white text.
        int color = Color.argb(255 * v / 10, 255, 255, 255);
        for (TextView label : labels) label.setTextColor(color);
        if (patientView == null) return;
        for (int id : new int[] {R.id.patient_name_label, R.id.patient_id_label,
                R.id.patient_sex_label, R.id.patient_age_label}) {
            TextView label = (TextView) patientView.findViewById(id);
            // Label ids not found in the patient view are skipped.
            if (label != null) label.setTextColor(patientInfoVisible ? color : Color.TRANSPARENT);
        }
    }
}

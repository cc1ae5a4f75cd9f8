package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.driver.FrameData;
import com.mimero.wirelessusgkit.measure.ImageMarker;
import com.mimero.wirelessusgkit.measure.MeasureGroup;

/**
 * Root of the scan viewers. A viewer is not a View: it owns an inflated rootView, and attach shows
 * it in the fragment's image area.
 */
public class ScanViewBase {
    public static boolean showInfo = true;
    public static boolean flipped = false;

    protected Activity activity;
    protected View rootView;
    protected USScaleView scaleView;
    protected USImageView imageView;
    protected ImageView grayBarsView;
    protected TextView liveLabel;
    protected TextView countLabel;
    protected LinearLayout patientView;
    protected LinearLayout informationLayout;
    protected boolean patientInfoVisible = true;
    protected int displayOption = 0;
    public boolean mirrored = false;
    protected ImageMarker.HitBox measureBounds;
    protected Handler messageHandler;

    public static void attach(LinearLayout imageArea, ScanViewBase viewer, View patientView) {}
    public static ScanViewBase getLiveViewer() { return null; }

    public void initViews(Activity activity) {
        this.activity = activity;
        inflateLayout(activity);
    }
    public void inflateLayout(Activity activity) {}
    public void showFrame(FrameData frame) {}
    public void updateColorbarLabels(FrameData.ColorParams colorBar) {}
    public void setFrameIndex(int index, int count) {}
    public void setLiveState(int state) {}
    public void refresh(boolean show, boolean permanent) {}
    public boolean canMeasure() { return false; }
    public void setTabletMode(boolean tablet) {}
    public void setMessageHandler(Handler handler) { this.messageHandler = handler; }
    public boolean isPwMode() { return false; }
    public boolean isInteractive() { return false; }
    public void finishMeasure(MeasureGroup group) {}
    protected void setTextAlpha(int v) {}
    protected void setActive(boolean active) {}
}

package com.mimero.wirelessusgkit.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.mimero.driver.FrameData;
import com.mimero.driver.ScanInfo;
import com.mimero.wirelessusgdemo_cn.WirelessUSGActivity;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.DistanceMeasure;
import com.mimero.wirelessusgkit.measure.TextAnnotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the viewer base and the B viewer, on hand-built frames. */
@RunWith(RobolectricTestRunner.class)
public class MeasureViewerRulesTest {
    private WirelessUSGActivity activity;
    private LinearLayout imageArea;
    private MeasureViewer viewer;
    private long time;

    @Before
    public void frozenViewer() {
        ScanViewBase.showInfo = true;
        activity = Robolectric.buildActivity(WirelessUSGActivity.class).setup().get();
        imageArea = activity.findViewById(R.id.image_area);
        viewer = MeasureViewer.getInstance();
        ScanViewBase.attach(imageArea, viewer, WirelessUSGFragment.patientView);
        FrameData frame = new FrameData();
        frame.scanInfo = new ScanInfo();
        frame.scanInfo.depthConfig.depths = new int[] {40};
        frame.time = new Date();
        viewer.showFrame(frame);
        viewer.setFrameIndex(1, 1);
        viewer.setLiveState(0);
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(View view, int action, float x, float y) {
        time += 20;
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(viewer.markView, MotionEvent.ACTION_DOWN, x, y);
        touch(viewer.markView, MotionEvent.ACTION_UP, x, y);
    }

    private int alpha() {
        return Color.alpha(viewer.timeInfoLabel.getCurrentTextColor());
    }

    @Test
    public void attachShowsOneViewerWithThePatientView() {
        View patient = WirelessUSGFragment.patientView;
        assertSame(viewer.rootView, imageArea.getChildAt(0));
        assertSame(viewer.patientView, patient.getParent());
        BModeView bm = BModeView.getInstance();
        ScanViewBase.attach(imageArea, bm, patient);
        assertEquals(1, imageArea.getChildCount());
        assertSame(bm.rootView, imageArea.getChildAt(0));
        assertSame(bm.patientView, patient.getParent());
        assertSame(bm, ScanViewBase.getLiveViewer());
    }

    @Test
    public void measuringNeedsAFrameAndAMeasuringViewer() {
        assertTrue(viewer.canMeasure());
        viewer.setFrameIndex(0, 0);
        assertFalse(viewer.canMeasure());
        IdleView.getInstance().setFrameIndex(1, 1);
        assertFalse(IdleView.getInstance().canMeasure());
        BModeView.getInstance().setFrameIndex(1, 1);
        assertFalse(BModeView.getInstance().canMeasure());
    }

    @Test
    public void hiddenInfoFadesInOnFreezeAndForAWhileOnAChange() {
        viewer.setLiveState(1);
        viewer.refresh(false, true);
        assertEquals(0, alpha());
        viewer.setLiveState(0);
        assertEquals(activity.getString(R.string.freeze), viewer.liveLabel.getText().toString());
        idle(1000);
        assertEquals(255, alpha());
        viewer.setLiveState(1);
        idle(1000);
        assertEquals(0, alpha());
        viewer.refresh(true, false);
        idle(1000);
        assertEquals(255, alpha());
        idle(3000);
        assertEquals(0, alpha());
        viewer.refresh(true, true);
        assertEquals(255, alpha());
        assertTrue(ScanViewBase.showInfo);
    }

    @Test
    public void aSelectedHandleIsNudgedAndCleanedAndClearRemovesAll() {
        DistanceMeasure distance = new DistanceMeasure();
        viewer.addMeasure(distance);
        tap(50, 50);
        tap(150, 50);
        assertTrue(distance.isComplete());
        assertEquals(View.INVISIBLE, viewer.fiveButtonsLayout.getVisibility());
        tap(152, 52);
        assertEquals(View.VISIBLE, viewer.fiveButtonsLayout.getVisibility());
        viewer.rightButton.performClick();
        viewer.downButton.performClick();
        assertEquals(152, distance.getSelectedHandle().centerX, 0);
        assertEquals(52, distance.getSelectedHandle().centerY, 0);
        touch(viewer.markView, MotionEvent.ACTION_DOWN, 150, 50);
        touch(viewer.markView, MotionEvent.ACTION_MOVE, 160, 70);
        assertEquals(162, distance.getSelectedHandle().centerX, 0);
        viewer.cleanButton.performClick();
        assertEquals(0, viewer.markView.group.countItems(1));

        viewer.addMeasure(new DistanceMeasure());
        viewer.addMeasure(new TextAnnotation());
        viewer.clearMeasures();
        assertEquals(0, viewer.markView.group.countItems(0));
    }

    @Test
    public void aFifthMeasureIsRefusedAndAnUnfinishedOneReplaced() {
        for (int i = 0; i < 5; i++) viewer.addMeasure(new DistanceMeasure());
        assertEquals(1, viewer.markView.group.countItems(1));
        for (int i = 0; i < 4; i++) {
            viewer.addMeasure(new DistanceMeasure());
            tap(10, 10 + 30 * i);
            tap(100, 10 + 30 * i);
        }
        viewer.addMeasure(new DistanceMeasure());
        assertEquals(4, viewer.markView.group.countItems(1));
        assertEquals(activity.getString(R.string.measure_max), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAnnotationTakesTheEditTextWhereTapped() {
        TextAnnotation text = new TextAnnotation();
        viewer.addMeasure(text);
        assertEquals(View.VISIBLE, viewer.annotationEditText.getVisibility());
        viewer.annotationEditText.setText("Liver");
        tap(20, 100);
        assertEquals("Liver", text.getText());
        assertEquals(20, text.getBounds().x, 0);
        assertEquals(View.GONE, viewer.annotationEditText.getVisibility());
    }

    @Test
    public void aFlingStepsTheFrozenLoopOnly() {
        List<Integer> sent = new ArrayList<>();
        viewer.setMessageHandler(new Handler(Looper.getMainLooper(), msg -> sent.add(msg.what)));
        fling(250, 50);
        fling(50, 250);
        viewer.setLiveState(1);
        fling(250, 50);
        idle(0);
        assertEquals(List.of(8194, 8193), sent);
    }

    private void fling(float fromX, float toX) {
        touch(viewer.rootView, MotionEvent.ACTION_DOWN, fromX, 100);
        touch(viewer.rootView, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100);
        touch(viewer.rootView, MotionEvent.ACTION_UP, toX, 100);
    }

    @Test
    public void heartSamplesAreNewestFirstAndAHundred() {
        List<HeartSample> samples = new ArrayList<>();
        for (int i = 0; i < 105; i++) HeartSample.add(samples, new Date(i));
        assertEquals(100, samples.size());
        assertEquals(104, samples.get(0).time.getTime());
        assertEquals(5, samples.get(99).time.getTime());
    }
}

/*
 * Robolectric tests of the viewer rules: when a view may measure, how the hidden time label's
 * alpha follows live state and refreshes, the cap on measures and what going live does to an
 * unfinished one, and when a fling sends a message. attachedViewer launches the activity through
 * the shared ProbeRule and attaches the MeasureViewer singleton to the image area, while the
 * measure test opens a probe screen through Screen instead. Elsewhere time moves only through
 * idle, so each fade or message is checked after a known span of looper time.
 */
package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.DistanceMeasure;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules the viewer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewerRulesTest {
    @Rule
    public ProbeRule rule = new ProbeRule();
    private final Screen screen = new Screen(rule);

    private MeasureViewer attachedViewer() {
        rule.launch();
        MeasureViewer viewer = MeasureViewer.getInstance();
        ScanViewBase.attach(rule.view(R.id.image_area), viewer, WirelessUSGFragment.patientView);
        return viewer;
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due in that span; idle(0)
     * only runs what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void measuringNeedsAFrameAndAMeasuringViewer() {
        MeasureViewer viewer = attachedViewer();
        // Both arguments 0 make canMeasure false and both 1 make it true, while IdleView and
        // BModeView stay false at 1, 1, so the answer needs both the frame values and the viewer
        // type.
        viewer.setFrameIndex(0, 0);
        assertFalse(viewer.canMeasure());
        viewer.setFrameIndex(1, 1);
        assertTrue(viewer.canMeasure());
        for (ScanViewBase other : new ScanViewBase[] {IdleView.getInstance(), BModeView.getInstance()}) {
            other.setFrameIndex(1, 1);
            assertFalse(other.canMeasure());
        }
    }

    @Test
    public void hiddenInfoFadesInOnFreezeAndForAWhileOnAChange() {
        MeasureViewer viewer = attachedViewer();
        viewer.setLiveState(1);
        viewer.refresh(false, true);
        assertEquals(0, Color.alpha(viewer.timeInfoLabel.getCurrentTextColor()));
        // Expected alpha after each step plus one second of idle: setLiveState(0) shows the label,
        // setLiveState(1) hides it, refresh(true, false) shows it, and three seconds after that
        // refresh it has faded out again.
        int[] expected = {255, 0, 255, 0};
        Runnable[] steps = {() -> viewer.setLiveState(0), () -> viewer.setLiveState(1),
                () -> viewer.refresh(true, false), () -> idle(2000)};
        for (int i = 0; i < steps.length; i++) {
            steps[i].run();
            idle(1000);
            assertEquals("step " + i, expected[i], Color.alpha(viewer.timeInfoLabel.getCurrentTextColor()));
        }
        // No idle here: refresh(true, true) shows the label at full alpha at once.
        viewer.refresh(true, true);
        assertEquals(255, Color.alpha(viewer.timeInfoLabel.getCurrentTextColor()));
    }

    @Test
    public void aFifthMeasureIsRefusedAndAnUnfinishedOneReplacedOrDroppedWhenLive() throws Exception {
        MeasureViewer viewer = screen.open("SL-1", MeasureViewer.getInstance());
        screen.freeze();
        // Five adds with no taps leave one item, so an unfinished measure is replaced rather than
        // stacked.
        for (int i = 0; i < 5; i++) viewer.addMeasure(new DistanceMeasure());
        assertEquals(1, viewer.markView.group.countItems(1));
        for (int i = 0; i < 4; i++) {
            viewer.addMeasure(new DistanceMeasure());
            // Two taps 100 px apart finish each measure, one row per measure at y 10, 50, 90 and
            // 130.
            screen.tap(viewer.markView, 20, 10 + 40 * i);
            screen.tap(viewer.markView, 120, 10 + 40 * i);
        }
        viewer.addMeasure(new DistanceMeasure());
        assertEquals(4, viewer.markView.group.countItems(1));
        assertEquals(rule.activity.getString(R.string.measure_max), ShadowToast.getTextOfLatestToast());

        viewer.clearMeasures();
        // One tap leaves this measure unfinished; going live must drop it, leaving no items.
        viewer.addMeasure(new DistanceMeasure());
        screen.tap(viewer.markView, 20, 10);
        screen.click(R.id.button_frezz);
        rule.waitUntil("live", () -> viewer.live);
        assertEquals(0, viewer.markView.group.countItems(1));
    }

    @Test
    public void aFlingOnALiveImageStepsNothing() {
        MeasureViewer viewer = attachedViewer();
        List<Integer> sent = new ArrayList<>();
        viewer.setMessageHandler(new Handler(Looper.getMainLooper(), msg -> sent.add(msg.what)));
        viewer.setLiveState(1);
        screen.fling(viewer.rootView, 250, 50);
        viewer.setLiveState(0);
        screen.fling(viewer.rootView, 250, 50);
        // Runs the messages the second fling posted, so the handler's list is filled before the
        // check.
        idle(0);
        // Only the fling after setLiveState(0) sends anything: one message, what 8194.
        assertEquals(List.of(8194), sent);
    }
}

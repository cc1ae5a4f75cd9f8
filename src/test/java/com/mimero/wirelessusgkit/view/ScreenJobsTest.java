/*
 * Each test opens a probe through Screen.open, presses buttons by id and then waits on label text
 * or on a frame predicate, because frames and label updates arrive from the probe asynchronously.
 * Probe-side values such as equaliser bands are read back with rule.setting, so the checks cover
 * both what the screen shows and what reached the probe. Time-based checks wait in real
 * milliseconds to show that nothing changes while frozen or paused.
 */
package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ultrasound screen with the stand-in probe: B and enhanced B, B/M, freeze and cine. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    @Rule
    public ProbeRule rule = new ProbeRule();
    private final Screen screen = new Screen(rule);

    @Test
    public void beforeAProbeTheScreenIsIdle() {
        // No probe is started, so the image area's first child must be the idle viewer's root
        // view.
        rule.launch();
        LinearLayout imageArea = rule.view(R.id.image_area);
        assertSame(IdleView.getInstance().rootView, imageArea.getChildAt(0));
        assertEquals("1.11.3", ((TextView) rule.view(R.id.version_name)).getText().toString());
    }

    @Test
    public void gainPlusRaisesTheGainOfTheNextFrameAndItsLabel() throws Exception {
        MeasureViewer viewer = screen.open("SL-1", MeasureViewer.getInstance());
        screen.click(R.id.button_gain_add);
        // One gain press must reach the probe as a frame at gain 62 before the label is expected
        // to show 62dB.
        rule.nextFrame("a frame at gain 62", f -> f.gain == 62);
        screen.waitText(viewer.gainInfoLabel, "GN: 62dB");
    }

    @Test
    public void zoomStepsTheDepthLabel() throws Exception {
        MeasureViewer viewer = screen.open("SL-1", MeasureViewer.getInstance());
        screen.waitText(viewer.zoomInfoLabel, "D: 40mm");
        screen.click(R.id.button_zoom);
        // On SL-1 depth starts at 40mm, and one zoom press takes it to 20mm.
        screen.waitText(viewer.zoomInfoLabel, "D: 20mm");
    }

    @Test
    public void freezeStopsTheFramesAndASecondPressGoesLive() throws Exception {
        MeasureViewer viewer = screen.open("SL-1", MeasureViewer.getInstance());
        screen.freeze();
        // The keep-screen-on flag stays set while frozen.
        assertTrue((rule.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("Freeze", viewer.liveLabel.getText().toString());
        // The frame count is taken right after freezing and must not grow during 0.3 s of waiting.
        int frames = rule.frames.size();
        long end = System.currentTimeMillis() + 300;
        rule.waitUntil("0.3 s", () -> System.currentTimeMillis() > end);
        assertEquals(frames, rule.frames.size());
        screen.click(R.id.button_frezz);
        // A second press of the same button must bring frames back and set the label to Live.
        rule.nextFrame("a live frame", f -> true);
        screen.waitText(viewer.liveLabel, "Live");
    }

    @Test
    public void aFlingStepsTheFrameCounter() throws Exception {
        MeasureViewer viewer = screen.open("SL-1", MeasureViewer.getInstance());
        // At least three frames are needed so that stepping back one still lands on a stored
        // frame.
        rule.waitUntil("three frames", () -> viewer.frameCount >= 3);
        screen.freeze();
        int n = viewer.frameCount;
        screen.waitText(viewer.countLabel, n + "/" + n);
        // When frozen the counter reads n/n; a left-to-right fling steps back to n − 1, and the
        // reverse fling steps forward again.
        screen.fling(viewer.rootView, 50, 250);
        screen.waitText(viewer.countLabel, (n - 1) + "/" + n);
        screen.fling(viewer.rootView, 250, 50);
        screen.waitText(viewer.countLabel, n + "/" + n);
    }

    @Test
    public void playRunsTheCineLoopFromItsStartAndASecondPressPausesIt() throws Exception {
        MeasureViewer viewer = screen.open("SL-1", MeasureViewer.getInstance());
        rule.waitUntil("five frames", () -> viewer.frameCount >= 5);
        screen.freeze();
        int n = viewer.frameCount;
        screen.click(R.id.button_play);
        // Play restarts the loop from its start, so the counter must show frame 1 or 2 of n.
        rule.waitUntil("the loop from its start", () -> viewer.countLabel.getText().toString().matches("[12]/" + n));
        screen.click(R.id.button_play);
        // After the pause the counter must stay the same through a further 0.4 s and be no later
        // than frame 3.
        long end = System.currentTimeMillis() + 400;
        rule.waitUntil("0.4 s", () -> System.currentTimeMillis() > end);
        String paused = viewer.countLabel.getText().toString();
        rule.waitUntil("0.4 s more", () -> System.currentTimeMillis() > end + 400);
        assertEquals(paused, viewer.countLabel.getText().toString());
        assertTrue(paused, paused.matches("[123]/" + n));
    }

    @Test
    public void enhancedControlsShowInTheLabels() throws Exception {
        ColorViewerBase viewer = screen.open("SL-1S", ColorViewerBase.getInstance());
        screen.waitText(viewer.drInfoLabel, "DR: 60");
        screen.click(R.id.button_dynamicrange);
        screen.click(R.id.button_imageenhance);
        screen.click(R.id.button_harmonic);
        screen.click(R.id.button_focuspos);
        // A frame with focus 2 shows the probe took the four presses before the three labels are
        // checked.
        rule.nextFrame("focus 2", f -> f.focus == 2);
        screen.waitText(viewer.drInfoLabel, "DR: 70");
        screen.waitText(viewer.enhanceInfoLabel, "ENH: 1");
        screen.waitText(viewer.frequencyInfoLabel, "F: 15.0 MHz");
    }

    @Test
    public void theEqualizerResetSends127ToEveryBand() throws Exception {
        screen.open("SL-1S", ColorViewerBase.getInstance());
        screen.click(R.id.pop_layout);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int[] bars = {R.id.pop_seek1, R.id.pop_seek2, R.id.pop_seek3, R.id.pop_seek4,
                R.id.pop_seek5, R.id.pop_seek6, R.id.pop_seek7, R.id.pop_seek8};
        // All eight bars are set to 200 and the first and last bands awaited, so the reset must
        // change real values.
        for (int bar : bars) ((SeekBar) popup.findViewById(bar)).setProgress(200);
        rule.waitUntil("every band at 200", () -> rule.setting("eq7") == 200 && rule.setting("eq0") == 200);
        popup.findViewById(R.id.pop_button_reset).performClick();
        for (int band = 0; band < 8; band++) {
            // A fresh effectively final key for each band, as the lambda needs.
            String key = "eq" + band;
            rule.waitUntil(key + " at 127", () -> rule.setting(key) == 127);
        }
    }

    @Test
    public void theHeartMarkersOfAFrozenBMImageGiveAHeartRate() throws Exception {
        screen.open("SL-1", MeasureViewer.getInstance());
        screen.click(R.id.button_b_mode);
        screen.choose(R.id.button_b_m);
        BModeView bm = BModeView.getInstance();
        rule.waitUntil("13 B/M frames", () -> bm.heartSamples.size() >= 13);
        screen.freeze();
        // Replaying must neither add nor drop heart samples or motion lines: the counts taken
        // before play must match those once the counter is back at n/n.
        int samples = bm.heartSamples.size(), lines = bm.motionView.lines.size(), n = bm.frameCount;
        screen.click(R.id.button_play);
        rule.waitUntil("the replay", () -> !bm.countLabel.getText().toString().equals(n + "/" + n));
        screen.waitText(bm.countLabel, n + "/" + n);
        assertEquals(samples + "/" + lines, bm.heartSamples.size() + "/" + bm.motionView.lines.size());
        assertEquals(View.VISIBLE, bm.heartView1.getVisibility());
        drag(bm.heartView1, 240);
        drag(bm.heartView2, 120);
        // Dragging marker 1 by 240 and marker 2 by 120 must leave them at x 300 and 280.
        rule.waitUntil("the markers placed", () -> bm.heartView1.getX() == 300 && bm.heartView2.getX() == 280);
        drag(bm.heartView2, 0);
        // Even after a zero-length drag of marker 2, the heart label must show a whole bpm value.
        assertTrue(bm.heartLabel.getText().toString().matches("heart:\\d+bpm"));

        // The probe restarts live in B during a replay: steps still queued end with the replay.
        WirelessUSGFragment fragment = (WirelessUSGFragment) rule.activity.getSupportFragmentManager().getFragments().get(0);
        // Waits for the replay started above to end, so the next press starts a new one.
        rule.waitUntil("the first replay over", () -> !fragment.isCineLoop);
        screen.click(R.id.button_play);
        rule.waitUntil("the replay halfway", () -> bm.countLabel.getText().toString().matches("[4-9]/" + n));
        rule.probe.set("mode", 0);
        rule.probe.set("run", 1);
        // Half a second of real time lets queued replay steps run while the probe sends B frames
        // again.
        Thread.sleep(500);
        rule.nextFrame("a live B frame", f -> f.mode == 0);
        // After the replay the live viewer must be the B screen's MeasureViewer again.
        rule.waitUntil("the B viewer", () -> ScanViewBase.getLiveViewer() == MeasureViewer.getInstance());
    }

    /** Drags a marker dx px to the right from where it shows (its margin moves with the raw x). */
    private void drag(View marker, float dx) {
        View root = BModeView.getInstance().rootView;
        int[] at = new int[2], origin = new int[2];
        marker.getLocationInWindow(at);
        root.getLocationInWindow(origin);
        // The touch point is 4 px inside the marker's top-left corner, in root coordinates worked
        // out from the two window positions; only down and move are sent, with no up.
        float x = at[0] - origin[0] + 4, y = at[1] - origin[1] + 4;
        screen.touch(root, MotionEvent.ACTION_DOWN, x, y);
        screen.touch(root, MotionEvent.ACTION_MOVE, x + dx, y);
    }
}

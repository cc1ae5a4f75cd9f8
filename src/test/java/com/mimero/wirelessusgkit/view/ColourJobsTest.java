/*
 * Drives the colour, PDI and PW screens end to end. Each test starts a probe type through
 * ProbeRule, launches the activity, waits for a first B frame and then picks a mode from the mode
 * popup in start. Checks either wait for a label's exact text (shows), wait for a frame that
 * matches a predicate, or read probe values back through rule.setting. Drags are turned into
 * image-space deltas with the named CoordinateHelper, so the expected box or gate position comes
 * from the same mapping the touch went through.
 */
package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.driver.FrameData;
import com.mimero.driver.PdiFrame;
import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.ImageMarker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/** The colour and PW screens through the demo activity, with a stand-in probe of each colour family. */
@RunWith(RobolectricTestRunner.class)
public class ColourJobsTest {
    /**
     * JUnit applies this rule around every test, and the Screen below holds the same instance, so
     * both drive one probe and one activity.
     */
    @Rule
    public ProbeRule rule = new ProbeRule();
    /**
     * Field initialisers run in textual order, so rule is already set here; moving this line above
     * rule would hand Screen a null.
     */
    private final Screen screen = new Screen(rule);

    /**
     * Returns an empty string when the id finds no view, so a shows() wait keeps polling instead
     * of failing before the label exists.
     */
    private String text(int id) {
        TextView label = rule.view(id);
        return label == null ? "" : label.getText().toString();
    }

    /**
     * The expected text also serves as the wait's description, and the match must be exact, so
     * "GN: 102" does not match "GN: 1020".
     */
    private void shows(int id, String text) {
        rule.waitUntil(text, () -> text.equals(text(id)));
    }

    /** Starts the probe live and picks a mode in the mode popup. */
    private void start(String type, int mode) throws Exception {
        rule.startProbe(type);
        rule.launch();
        // The first B frame (mode 0) shows the probe is live before any other mode is chosen.
        rule.nextFrame("B", f -> f.mode == 0);
        // The mode button is clicked only once it is enabled, because the popup it opens is used
        // straight after.
        rule.waitUntil("the mode button", () -> rule.view(R.id.button_b_mode).isEnabled());
        screen.click(R.id.button_b_mode);
        // choose reads the popup opened most recently, so it must follow the click that opens it.
        screen.choose(mode);
    }

    /** Drags on a view from (60, 60) by (dx, dy) view px; returns the image delta. */
    private int[] drag(View view, String helper, float dx, float dy) {
        // Down, move and up get increasing event times from Screen.touch, so the view sees them as
        // one gesture.
        screen.touch(view, MotionEvent.ACTION_DOWN, 60, 60);
        screen.touch(view, MotionEvent.ACTION_MOVE, 60 + dx, 60 + dy);
        screen.touch(view, MotionEvent.ACTION_UP, 60 + dx, 60 + dy);
        // Both end points are mapped rather than the raw delta, so any fixed offset in the mapping
        // cancels out in the subtraction.
        CoordinateHelper h = CoordinateHelper.getInstance(helper);
        Point from = h.screenToImage(new Point(60, 60)), to = h.screenToImage(new Point(60 + dx, 60 + dy));
        // The casts truncate toward zero, so an image delta of 9.7 counts as 9, and the expected
        // positions use that same truncated value.
        return new int[] {(int) (to.x - from.x), (int) (to.y - from.y)};
    }

    private void box(int left, int top, int height) {
        // Frames that are not PdiFrame fail the instanceof check and are skipped; a match needs
        // exact left and top and a bottom of top + height, so box(138, 133, 170) waits for bottom
        // 303.
        rule.nextFrame("the box at " + left + "," + top, f -> f instanceof PdiFrame
                && ((PdiFrame) f).params.left == left && ((PdiFrame) f).params.top == top && ((PdiFrame) f).params.bottom == top + height);
    }

    @Test
    public void storeColourAndPdiShowInColorViewerAndTheBoxDrags() throws Exception {
        start("SL-2C", R.id.button_color);
        // Labels are read only after a real colour Doppler frame has arrived.
        rule.nextFrame("Color", FrameData::isColorDopplerFrame);
        shows(R.id.color_ex_, "Color");
        // Drags go to the viewer's root view, not to a child found by id.
        View root = ColorViewer.getInstance().rootView;
        int[] d = drag(root, "GENERAL_VIEW_DSCOR", 20, 10);
        // In move mode the box starts at left and top 128 with height 170 and shifts by the whole
        // image delta while its height stays 170.
        box(128 + d[0], 128 + d[1], 170);
        screen.click(R.id.button_move_size);
        // After the toggle the viewer reports full size, and the next drag changes the box's size
        // instead of moving it.
        assertTrue(ColorViewer.getInstance().isFullSize());
        int[] s = drag(root, "GENERAL_VIEW_DSCOR", 20, 10);
        // The resize shifts left and top back by half the delta (integer halving) and grows the
        // height by s[1]; with d = (10, 5) and s = (10, 5) that is left 128 + 10 − 5 = 133, top
        // 128 + 5 − 2 = 131, height 175.
        box(128 + d[0] - s[0] / 2, 128 + d[1] - s[1] / 2, 170 + s[1]);
        // The toggle is pressed again before the test leaves the colour mode.
        screen.click(R.id.button_move_size);

        screen.click(R.id.button_mode_sel);
        screen.choose(R.id.button_pdi);
        rule.nextFrame("PDI", FrameData::isPdiDopplerFrame);
        shows(R.id.color_ex_, "PDI");
        // In PDI the colour bar's top label must be hidden, not just empty.
        assertEquals(View.INVISIBLE, rule.view(R.id.colorbar_top_label).getVisibility());

        screen.click(R.id.button_mode_sel);
        screen.choose(R.id.button_b);
        rule.nextFrame("B", f -> f.mode == 0);
        // Going back to B from colour must make ColorViewerBase the live viewer again for this
        // probe type.
        rule.waitUntil("the enhanced B viewer", () -> ScanViewBase.getLiveViewer() == ColorViewerBase.getInstance());
    }

    @Test
    public void storeColourControlsChangeTheProbeAndTheLabels() throws Exception {
        start("SL-2C", R.id.button_color);
        shows(R.id.color_ex_steer, "Steer: 0");
        // The box's left value is read before steering, so the wait below only needs any change,
        // in either direction.
        int left = rule.setting("left");
        screen.click(R.id.button_steer);
        // On SL-2C one steer press reads 10, while the SS-3C and SL-3C tests expect −7.
        shows(R.id.color_ex_steer, "Steer: 10");
        rule.waitUntil("the box steered", () -> rule.setting("left") != left);
        screen.click(R.id.button_color_gaininc);
        // On SL-2C gain moves by 2 per press: 100 up to 102, then back to 100.
        shows(R.id.color_ex_gain, "GN: 102");
        screen.click(R.id.button_color_gaindec);
        shows(R.id.color_ex_gain, "GN: 100");
        screen.click(R.id.button_wf);
        shows(R.id.color_ex_wf, "WF: 200");
        // The colour bar's top label is checked after both WF and PRF, so each control has to
        // change the scale that is shown.
        shows(R.id.colorbar_top_label, "7.8");
        screen.click(R.id.button_prf);
        shows(R.id.color_ex_prf, "PRF: 4.0K");
        shows(R.id.colorbar_top_label, "10.3");
    }

    @Test
    public void storePwControlsShowInDopplerView() throws Exception {
        start("SL-2C", R.id.button_pw);
        // PW opens at PRF 4.0K, and one press takes it to 6.0K.
        shows(R.id.pw_ex_prf, "PRF: 4.0K");
        assertEquals("PW", text(R.id.pw_ex_pwlabel));
        screen.click(R.id.button_prf);
        shows(R.id.pw_ex_prf, "PRF: 6.0K");
        screen.click(R.id.button_base_line);
        // One baseline press sets index 3, read from PwExView itself rather than from a label.
        assertEquals(3, PwExView.getInstance().getBaseLineIndex());
        screen.click(R.id.button_volume);
        shows(R.id.pw_ex_volume, "Volume: 5mm");
        screen.click(R.id.button_angle);
        shows(R.id.pw_ex_angle, "Angle: 5");
        screen.click(R.id.button_color_gaininc);
        shows(R.id.pw_ex_pwgainlabel, "GN: 102");
        // The gate is dragged on the line image using the BM_VIEW_DSCOR mapping, and the probe's
        // pwLeft and pwTop must move from 256 by exactly that image delta.
        int[] d = drag(rule.view(R.id.pw_ex_lineimage), "BM_VIEW_DSCOR", 15, 10);
        rule.waitUntil("the gate moved", () -> rule.setting("pwLeft") == 256 + d[0] && rule.setting("pwTop") == 256 + d[1]);
        screen.click(R.id.button_steer);
        shows(R.id.pw_ex_steer, "Steer: 10");
    }

    @Test
    public void colorScanColourAndPdiShowInColorFlowView() throws Exception {
        // SS-3C shows its colour screen in ColorFlowView, not ColorViewer, but the box must move
        // and resize by the same rules.
        start("SS-3C", R.id.button_color);
        shows(R.id.color_ex_, "Color");
        shows(R.id.colorbar_top_label, "20.7");
        View root = ColorFlowView.getInstance().rootView;
        int[] d = drag(root, "GENERAL_VIEW_DSCOR", 20, 10);
        box(128 + d[0], 128 + d[1], 170);
        screen.click(R.id.button_move_size);
        // Here the toggle's own text is the sign of size mode: after the click it reads Size.
        assertEquals("Size", text(R.id.button_move_size));
        int[] s = drag(root, "GENERAL_VIEW_DSCOR", 20, 10);
        box(128 + d[0] - s[0] / 2, 128 + d[1] - s[1] / 2, 170 + s[1]);
        screen.click(R.id.button_move_size);
        int left = rule.setting("left");
        screen.click(R.id.button_steer);
        // On this type one steer press reads −7 and one gain press reads 104.
        shows(R.id.color_ex_steer, "Steer: -7");
        rule.waitUntil("the box steered", () -> rule.setting("left") != left);
        screen.click(R.id.button_color_gaininc);
        shows(R.id.color_ex_gain, "GN: 104");

        screen.click(R.id.button_mode_sel);
        screen.choose(R.id.button_pdi);
        shows(R.id.color_ex_, "PDI");
        assertEquals(View.INVISIBLE, rule.view(R.id.colorbar_top_label).getVisibility());
    }

    @Test
    public void colorScanPwControlsShowInPwView() throws Exception {
        start("SL-3C", R.id.button_color);
        // The steer button is clicked only once it is shown, after the colour mode has been
        // entered.
        rule.waitUntil("the steer button", () -> rule.view(R.id.button_steer).isShown());
        int boxLeft = rule.setting("left");
        screen.click(R.id.button_steer);
        rule.waitUntil("the box steered", () -> rule.setting("left") != boxLeft);
        screen.click(R.id.button_mode_sel);
        screen.choose(R.id.button_pw);
        // Moving from colour to PW on SL-3C opens at 10mm volume, and one press takes it to 20mm.
        shows(R.id.pw_volume, "Volume: 10mm");
        assertEquals("PW", text(R.id.pw_pwlabel));
        int[] d = drag(rule.view(R.id.pw_lineimage), "BM_VIEW_DSCOR", 15, 10);
        rule.waitUntil("the gate moved", () -> rule.setting("pwLeft") == 256 + d[0] && rule.setting("pwTop") == 256 + d[1]);
        screen.click(R.id.button_volume);
        shows(R.id.pw_volume, "Volume: 20mm");
        screen.click(R.id.button_angle);
        shows(R.id.pw_angle, "Angle: 5");
        // pwLeft is read after the gate drag and before steering, so the wait detects the change
        // caused by steering alone.
        int gateLeft = rule.setting("pwLeft");
        screen.click(R.id.button_steer);
        shows(R.id.pw_steer, "Steer: -7");
        rule.waitUntil("the gate steered", () -> rule.setting("pwLeft") != gateLeft);
        screen.click(R.id.button_base_line);
        // The baseline index is read from PwView, the PW screen used after the colour screen, not
        // from PwExView.
        assertEquals(3, PwView.getInstance().getBaseLineIndex());
        screen.click(R.id.button_color_gaininc);
        shows(R.id.pw_pwgainlabel, "GN: 104");
    }

    @Test
    public void pwMeasuresReadAFrozenSpectrum() throws Exception {
        start("SS-3C", R.id.button_pw);
        rule.nextFrame("PW", FrameData::isPwDataFrame);
        // Two PW frames are awaited so the spectrum has data drawn before it is frozen.
        rule.nextFrame("PW", FrameData::isPwDataFrame);
        screen.freeze();
        View marks = rule.view(R.id.pw_measure);
        // Every measure's first tap is at 90% of the view's height, and each later tap in the same
        // measure moves 60 px right and 20 px down.
        float y = marks.getHeight() * 0.9f;
        // Each pair is a menu entry and its number of taps: heart rate and S/D take two points,
        // speed takes one.
        for (int[] m : new int[][] {{R.id.measure_pw_heart, 2}, {R.id.measure_pw_sd, 2}, {R.id.measure_pw_speed, 1}}) {
            screen.click(R.id.button_measure);
            screen.choose(m[0]);
            for (int i = 0; i < m[1]; i++) screen.tap(marks, 100 + 60 * i, y + 20 * i);
        }
        String drawn = Screen.drawnText(marks);
        // The labels must come in this order: HR, then any text (in (?s) mode .* may span lines),
        // then RI and Velocity, each line ending in the newline that drawnText appends.
        assertTrue(drawn, drawn.matches("(?s)HR: [0-9.]+bpm\n.*\nRI: [0-9.]+\nVelocity: [0-9.]+cm/s\n"));
        // A tap on a label picks its measure with no handle; an arrow then moves nothing.
        ImageMarker.HitBox label = PwView.getInstance().markView.pendingItem.getBounds();
        screen.tap(marks, label.x + label.width / 2, label.y + label.height / 2);
        assertNull(PwView.getInstance().markView.pendingItem.getSelectedHandle());
        // The test has no assertion after this press; reaching the end without an exception is the
        // check.
        screen.click(R.id.pw_btn_up);
    }

    @Test
    public void pwFramesPlayTheirSound() throws Exception {
        AtomicInteger loud = new AtomicInteger();
        // Robolectric's audio track shadow reports every buffer written, and the listener keeps
        // the largest absolute sample byte seen so far.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data) loud.set(Math.max(loud.get(), Math.abs(b)));
        });
        start("SL-2C", R.id.button_pw);
        // A peak above 10 tells real PW sound apart from silent or nearly silent buffers.
        rule.waitUntil("sound", () -> loud.get() > 10);
    }
}

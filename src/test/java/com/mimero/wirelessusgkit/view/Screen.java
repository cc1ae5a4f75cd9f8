/*
 * Shared helper that tests wrap around one ProbeRule: it opens a probe and waits for its viewer,
 * presses buttons by id, picks popup entries, sends touch gestures and collects the text a view
 * draws. Every touch takes its event time from one counter on the instance, so all gestures made
 * through a Screen keep strictly increasing times.
 */
package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;

/** Steps on the ultrasound screen, driven through the demo activity with the stand-in probe. */
class Screen {
    final ProbeRule rule;
    /**
     * Event time of the last touch in ms; each event adds 20, so no two events share a time.
     */
    private long time;

    Screen(ProbeRule rule) {
        this.rule = rule;
    }

    /** Starts a probe of the type and waits until its B viewer shows one of its frames. */
    <T extends MeasureViewer> T open(String type, T viewer) throws Exception {
        rule.startProbe(type);
        rule.launch();
        // The viewer must be the live one and its current frame must be among the frames this rule
        // has received, so a current frame that did not come from this run does not count.
        rule.waitUntil("a frame on screen", () -> ScanViewBase.getLiveViewer() == viewer
                && rule.frames.contains(viewer.currentFrame));
        return viewer;
    }

    void click(int id) {
        rule.view(id).performClick();
    }

    /** Presses freeze and waits for the probe to stop. */
    void freeze() {
        // Boolean.TRUE.equals treats a null live as not live; the second wait needs live to be
        // FALSE, not null.
        rule.waitUntil("live", () -> Boolean.TRUE.equals(rule.live));
        click(R.id.button_frezz);
        rule.waitUntil("frozen", () -> Boolean.FALSE.equals(rule.live));
    }

    /**
     * Clicks an entry of the popup last opened; an entry the fragment left unwired (the obstetric
     * rows outside the obstetric exam) goes straight to its onClick.
     */
    void choose(int id) {
        View entry = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
        // performClick returns false when the entry has no click listener, and then the fragment's
        // onClick is called directly with that entry.
        if (!entry.performClick()) {
            ((WirelessUSGFragment) rule.activity.getSupportFragmentManager().getFragments().get(0)).onClick(entry);
        }
    }

    /** Taps an entry of the popup last opened where it is laid out, which is inside the popup. */
    void tapEntry(int id) {
        // Lets 50 ms of main-looper time pass so the popup is laid out and the entry has its
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View entry = popup.getContentView().findViewById(id);
        float y = entry.getTop() + entry.getHeight() / 2f;
        assertTrue("inside the popup", y < popup.getHeight());
        // Taps 4 px in from the entry's left edge at its vertical middle, in the popup content's
        // coordinates; the assert above fails first if that point would lie below the popup.
        tap(popup.getContentView(), entry.getLeft() + 4, y);
        // Runs what the tap posted to the main looper, where the click itself is carried out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitText(TextView label, String text) {
        rule.waitUntil(text, () -> text.equals(label.getText().toString()));
    }

    void touch(View view, int action, float x, float y) {
        time += 20;
        // Down time stays 0 while event time grows, so the events of a gesture reach the view in
        // order.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    void fling(View view, float fromX, float toX) {
        // A horizontal drag at y 100 with one move at the midpoint, 40 ms from down to up.
        touch(view, MotionEvent.ACTION_DOWN, fromX, 100);
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100);
        touch(view, MotionEvent.ACTION_UP, toX, 100);
    }

    /** The text a view draws, line by line. */
    static String drawnText(View view) {
        // The bitmap matches the view's size, so a view with zero width or height makes
        // createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        StringBuilder text = new StringBuilder();
        // Each drawn text event becomes one line ending in a newline, in drawing order, so an
        // empty string means nothing was drawn.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) text.append(shadow.getDrawnTextEvent(i).text).append('\n');
        return text.toString();
    }
}

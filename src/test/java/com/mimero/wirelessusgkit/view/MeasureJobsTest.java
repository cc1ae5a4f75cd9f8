/*
 * Places measures, annotations and biopsy guides on a frozen image and checks the text or pixels
 * the views draw. Each test opens a probe with Screen.open, keeps the returned viewer in the
 * viewer field, then freezes; taps go to the viewer's mark view and results are read back with
 * Screen.drawnText. Expected millimetre values come from the GENERAL_VIEW_DSCOR scale, so they
 * follow whatever size the screen is laid out at. Mirror and flip are checked by rendering the
 * image view before and after and comparing sampled red channels.
 */
package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.mimero.driver.CoordinateHelper;
import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.ImageMarker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Measuring, annotation and biopsy lines on a frozen B image from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobsTest {
    @Rule
    public ProbeRule rule = new ProbeRule();
    private final Screen screen = new Screen(rule);
    /**
     * Expected values get at least one integer digit and exactly two decimals, for example 3.5
     * becomes 3.50.
     */
    private final DecimalFormat df = new DecimalFormat("##0.00");
    /**
     * Set by frozen or by screen.open in each test; it is null until then.
     */
    private MeasureViewer viewer;

    private void frozen(String type) throws Exception {
        viewer = screen.open(type, MeasureViewer.getInstance());
        screen.freeze();
    }

    private void measure(int entry) {
        screen.click(R.id.button_measure);
        screen.choose(entry);
    }

    /**
     * Divides by the helper's scale, so 120 px at a scale of 6 px per mm is 20 mm.
     */
    private float mm(float px) {
        return px / CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR").getScale();
    }

    /**
     * The whole drawn text is the failure message, so a mismatch shows what was actually drawn.
     */
    private void assertDrawn(String text) {
        String drawn = Screen.drawnText(viewer.markView);
        assertTrue(drawn, drawn.contains(text));
    }

    @Test
    public void aDistanceShowsItsMillimetres() throws Exception {
        frozen("SL-1");
        measure(R.id.measure_length);
        screen.tap(viewer.markView, 100, 40);
        screen.tap(viewer.markView, 100, 160);
        // Two taps 120 px apart on the same x make a length, and the expected value is mm(120)
        // formatted like the drawn one.
        assertDrawn("Length: " + df.format(mm(120)) + "mm");
    }

    @Test
    public void anObstetricMeasureShowsGestationalAgeAndDeliveryDate() throws Exception {
        frozen("SS-1");
        measure(R.id.measure_ga_bpd);
        // mm(1) is the millimetres in one pixel, so px is the screen distance of 50 mm; at a scale
        // of 6 that is 300 px.
        float px = 50 / mm(1);
        screen.tap(viewer.markView, 160, 20);
        screen.tap(viewer.markView, 160, 20 + px);
        // The due date is today plus 20 weeks; 1000L keeps the product in long arithmetic, since
        // 20 weeks in milliseconds (12096000000) is beyond the int range.
        Date edd = new Date(System.currentTimeMillis() + 20 * 7 * 24 * 3600 * 1000L);
        assertDrawn("GA: 20w+0d");
        assertDrawn("EDD: " + new SimpleDateFormat("yyyy-MM-dd").format(edd));
        // The BPD measure is cleared before the remaining rows are tried.
        screen.click(R.id.button_clear);
        // The menu's last four rows, tapped inside the popup: two ellipses, then two lines.
        int[] rows = {R.id.measure_ga_hc, R.id.measure_ga_ac, R.id.measure_bpd_efw, R.id.measure_fl_efw};
        String[] results = {"HC: ", "AC: ", "BPD: ", "FL: "};
        for (int i = 0; i < rows.length; i++) {
            screen.click(R.id.button_measure);
            // tapEntry taps the row where it is laid out, so each row has to lie within the
            // popup's height.
            screen.tapEntry(rows[i]);
            // Each row gets its own y (40, 100, 160, 220), so new taps never land on an earlier
            // measure.
            float y = 40 + 60 * i;
            screen.tap(viewer.markView, 60, y);
            screen.tap(viewer.markView, 200, y);
            // The first two rows take a third tap 30 px below the midpoint of the two ends.
            if (i < 2) screen.tap(viewer.markView, 130, y + 30);
            assertDrawn(results[i]);
        }
    }

    @Test
    public void aTraceShowsItsArea() throws Exception {
        frozen("SL-1");
        measure(R.id.measure_trace);
        screen.touch(viewer.markView, MotionEvent.ACTION_DOWN, 100, 40);
        screen.touch(viewer.markView, MotionEvent.ACTION_MOVE, 200, 40);
        screen.touch(viewer.markView, MotionEvent.ACTION_MOVE, 200, 140);
        screen.touch(viewer.markView, MotionEvent.ACTION_UP, 100, 140);
        // The path traces a 100 px square, and the area in cm² is mm(100)² / 100; at a scale of 5
        // that is 20 × 20 / 100 = 4.00.
        assertDrawn("Area: " + df.format(mm(100) * mm(100) / 100) + "cm²");
    }

    @Test
    public void anAnnotationShowsItsText() throws Exception {
        frozen("SL-1");
        screen.click(R.id.button_annote);
        viewer.annotationEditText.setText("Liver");
        screen.tap(viewer.markView, 40, 100);
        assertDrawn("Liver");
        // A tap 10 px right and 5 px down from the first lands on the Liver label and brings up
        // the confirm button, so its text can be replaced with Spleen.
        screen.tap(viewer.markView, 50, 105);
        viewer.annotationEditText.setText("Spleen");
        assertTrue(viewer.sureButton.isShown());
        viewer.sureButton.performClick();
        assertDrawn("Spleen");
    }

    @Test
    public void nudgingMovesTheSelectedHandleBy2Px() throws Exception {
        frozen("SL-1");
        measure(R.id.measure_length);
        screen.tap(viewer.markView, 100, 40);
        screen.tap(viewer.markView, 100, 160);
        // This tap selects the lower end's handle at (100, 160) without moving it; right then up
        // each move it 2 px, giving (102, 158).
        screen.tap(viewer.markView, 103, 158);
        assertEquals(View.VISIBLE, viewer.fiveButtonsLayout.getVisibility());
        viewer.rightButton.performClick();
        viewer.upButton.performClick();
        ImageMarker.Handle handle = viewer.markView.pendingItem.getSelectedHandle();
        assertEquals(102, handle.centerX, 0);
        assertEquals(158, handle.centerY, 0);
    }

    @Test
    public void cleanRemovesTheSelectedMeasureAndClearAll() throws Exception {
        frozen("SL-1");
        for (int y : new int[] {40, 120}) {
            measure(R.id.measure_length);
            screen.tap(viewer.markView, 60, y);
            screen.tap(viewer.markView, 200, y);
        }
        // Tapping the first length's start selects it, so clean removes only that one and leaves
        // the other.
        screen.tap(viewer.markView, 60, 40);
        viewer.cleanButton.performClick();
        assertEquals(1, viewer.markView.group.countItems(1));
        screen.click(R.id.button_annote);
        screen.tap(viewer.markView, 40, 100);
        // Clear removes every item, including the annotation added after the clean, so
        // countItems(0) must be 0.
        screen.click(R.id.button_clear);
        assertEquals(0, viewer.markView.group.countItems(0));
    }

    private Bitmap image() {
        // Renders only the image view, without the marks, at its current size.
        Bitmap bitmap = Bitmap.createBitmap(viewer.imageView.getWidth(), viewer.imageView.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.imageView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether after shows before reversed left to right (mirror) or upside down within the image. */
    private boolean reversed(Bitmap before, Bitmap after, boolean mirror) {
        // Only rows inside the scanned image are compared: the frame's image height times the
        // helper's pixel scale gives that height in screen pixels.
        int height = Math.round(CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR").getPixelScale()
                * viewer.currentFrame.scanInfo.getImageHeight());
        int same = 0, all = 0;
        // Every 7th pixel is sampled, 2 px in from each edge; in a mirror x pairs with width − 1 −
        // x, and in a flip y pairs with height − 1 − y.
        for (int y = 2; y < height - 2; y += 7) {
            for (int x = 2; x < before.getWidth() - 2; x += 7) {
                int a = Color.red(before.getPixel(x, y));
                int b = Color.red(mirror ? after.getPixel(before.getWidth() - 1 - x, y) : after.getPixel(x, height - 1 - y));
                all++;
                if (Math.abs(a - b) < 24) same++;
            }
        }
        // Red differences under 24 count as equal, and more than 95% equal samples means reversed;
        // 380 of 400 is exactly 95% and fails.
        return same > all * 0.95;
    }

    private void biopsy(int entry) {
        screen.click(R.id.button_biopsy);
        // tapEntry is used rather than choose, so the entry is reached by a real tap inside the
        // popup.
        screen.tapEntry(entry);
    }

    /** The biopsy button is offered while live; mirror and flip are read from a frozen image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void biopsyEntriesSetTheGuideAndMirrorAndFlipTheImage() throws Exception {
        viewer = screen.open("SL-1S", ColorViewerBase.getInstance());
        biopsy(R.id.biopsy_inplane);
        // The guide mode is read from USBiopsyView's static field: 1 in plane, 2 out of plane, 0
        // after clear.
        assertEquals(1, USBiopsyView.mode);
        biopsy(R.id.biopsy_enhance);
        assertTrue(ColorViewerBase.getInstance().enhanced);
        biopsy(R.id.biopsy_outplane);
        assertEquals(2, USBiopsyView.mode);
        // Choosing out of plane after enhance turns enhanced off again.
        assertFalse(ColorViewerBase.getInstance().enhanced);
        biopsy(R.id.biopsy_clear);
        assertEquals(0, USBiopsyView.mode);

        // Freezing fixes the image, so before and after can differ only by the mirror or the flip.
        screen.freeze();
        Bitmap before = image();
        biopsy(R.id.biopsy_r);
        assertTrue(reversed(before, image(), true));
        // r is pressed a second time before l, so the flip check that follows sees no mirror.
        biopsy(R.id.biopsy_r);
        biopsy(R.id.biopsy_l);
        assertTrue(reversed(before, image(), false));
        // An unchanged image must not count as reversed, which guards against a comparison that
        // always passes.
        assertFalse(reversed(before, before, false));
        biopsy(R.id.biopsy_inplane);
        assertTrue(guideStartsAtTheBottom());
        biopsy(R.id.biopsy_clear);
        // The guide is cleared and l pressed again before the test ends, with no check on the
        // result.
        biopsy(R.id.biopsy_l);
    }

    /** Whether the in-plane guide's 45° path leaves the bottom a quarter of the width in. */
    private boolean guideStartsAtTheBottom() {
        View guide = viewer.biopsyView;
        Bitmap bitmap = Bitmap.createBitmap(guide.getWidth(), guide.getHeight(), Bitmap.Config.ARGB_8888);
        guide.draw(new Canvas(bitmap));
        // Looks 5 px above the bottom, 4 px right of a quarter of the width, and accepts any
        // non-transparent pixel within 3 px on either side; for a 400 px wide guide that is x 101
        // to 107.
        int x = guide.getWidth() / 4 + 4, y = guide.getHeight() - 5;
        for (int dx = -3; dx <= 3; dx++) {
            if (Color.alpha(bitmap.getPixel(x + dx, y)) > 0) return true;
        }
        return false;
    }
}

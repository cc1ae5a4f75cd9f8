/*
 * Checks the text each measure draws on its label by drawing onto a canvas that records only
 * drawText strings, so the assertions see the label lines in drawing order. label prepares a
 * marker with small icons, a fixed label box and one scale for both axes, places the given points,
 * and draws once. Expected values come from plain geometry at the given units per pixel. The
 * obstetric measures add GA and EDD lines worked out from today's date.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.mimero.driver.CoordinateHelper.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The numbers each measure puts on its label, from the points placed and the scales given.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureLabelTest {
    /** A 1000 px square canvas that keeps the text lines drawn on it. */
    static class TextCanvas extends Canvas {
        /**
         * Filled by this drawText overload in call order; other text-drawing overloads are not
         * recorded.
         */
        final List<String> lines = new ArrayList<>();
        /**
         * A real bitmap backs the canvas, so drawing calls other than text still have a target.
         */
        TextCanvas() { super(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)); }
        @Override
        public void drawText(String text, float x, float y, Paint paint) { lines.add(text); }
    }

    @Before
    public void setUp() {
        MeasureItem.context = RuntimeEnvironment.getApplication();
    }

    /**
     * Draws on a new canvas each time, so the list holds only the lines of this one draw.
     */
    static List<String> draw(ImageMarker m) {
        TextCanvas canvas = new TextCanvas();
        m.draw(canvas);
        return canvas.lines;
    }

    /** Places the points (x, y pairs) at both scales, with the Doppler baseline at 700 px. */
    static List<String> label(ImageMarker m, float scale, float... xy) {
        // Both marker images are set before drawing, using one small bitmap.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        m.setImages(icon, icon);
        m.setBounds(new ImageMarker.HitBox(0, 0, 200, 100));
        m.setScaleX(scale);
        m.setScaleY(scale);
        m.setBaseLineIndex(1);
        for (int i = 0; i < xy.length; i += 2) m.select(new Point(xy[i], xy[i + 1]));
        return draw(m);
    }

    /** Three ellipse points that make a circle of radius r. */
    static float[] circle(float r) {
        // The first two points are the ends of a horizontal diameter and the third lies r off its
        // middle. For example, circle(30) gives (0, 0), (60, 0) and (30, 30).
        return new float[] {0, 0, 2 * r, 0, r, r};
    }

    @Test
    public void lengthEllipseAndAngle() {
        // (0, 0) to (30, 40) is 50 px, which at 0.1 mm/px is 5.00 mm.
        assertEquals(asList("Length: 5.00mm"), label(new DistanceMeasure(), 0.1f, 0, 0, 30, 40));
        // semi-axes 50 and 30 px: π·50·30·0.2² / 100 cm², (2π·30 + 4·20)·0.2 mm
        assertEquals(asList("Area: 1.88cm²", "Circumference: 53.70mm"), label(new ArcMeasure(), 0.2f, 0, 0, 100, 0, 50, 30));
        // The three points form a right isosceles triangle, whose two acute corners are 45° at
        // scale 1.
        assertEquals(asList("Angle: 45.0°"), label(new AngleMeasure(), 1, 0, 0, 10, 0, 10, 10));
    }

    @Test
    public void traceAreaAndPerimeter() {
        RegionMeasure trace = new RegionMeasure();
        // A 300-400-500 px triangle at 0.1 mm/px: 6 cm², and the label joins the last point to
        // the first even before the trace is closed.
        List<String> expected = asList("Area: 6.00cm²", "Perimeter: 120.00mm");
        // The perimeter is 300 + 400 + 500 = 1200 px, or 120 mm at 0.1 mm/px. The area is
        // 300·400/2 = 60000 px², or 600 mm².
        assertEquals(expected, label(trace, 0.1f, 0, 0, 300, 0, 0, 400));
        assertFalse(trace.isComplete());
        // After finish, a further select at (900, 900) leaves the label unchanged, so the finished
        // trace takes no more points.
        trace.finish();
        trace.select(new Point(900, 900));
        assertTrue(trace.isComplete());
        assertEquals(expected, draw(trace));
    }

    @Test
    public void gestationalAgeAndDueDate() {
        // daysLeft is 280 days minus the age. For example, 7w+2d is 51 days, and 280 − 51 = 229 =
        // 33·7 − 2. Each measure is also tried with a length outside its table, which gives
        // dashes.
        assertAge(new CrlGestationMeasure(), "7w+2d", 33 * 7 - 2, 0, 0, 10, 0);
        assertAge(new CrlGestationMeasure(), null, 0, 0, 0, 90, 0);
        assertAge(new BpdGestationMeasure(), "13w+0d", 27 * 7, 0, 0, 26, 0);
        assertAge(new BpdGestationMeasure(), null, 0, 0, 0, 20, 0);
        assertAge(new GsGestationMeasure(), "5w+2d", 35 * 7 - 2, 0, 0, 12, 0);
        assertAge(new GsGestationMeasure(), null, 0, 0, 0, 50, 0);
        assertAge(new FlGestationMeasure(), "19w+0d", 21 * 7, 0, 0, 30, 0);
        assertAge(new FlGestationMeasure(), null, 0, 0, 0, 80, 0);
        // HC 2π·28 = 175.9 mm, AC 2π·30 = 188.5 mm
        assertEquals("HC: 175.9mm", label(new HcGestationMeasure(), 1, circle(28)).get(0));
        assertAge(new HcGestationMeasure(), "20w+0d", 20 * 7, circle(28));
        assertAge(new HcGestationMeasure(), null, 0, circle(8));
        assertAge(new FetalAgeMeasure(), "23w+0d", 17 * 7, circle(30));
        assertAge(new FetalAgeMeasure(), null, 0, circle(80));
    }

    /** GA and EDD lines; a null ga means out of range. */
    private static void assertAge(ImageMarker m, String ga, int daysLeft, float... xy) {
        // The expected EDD is the current time plus daysLeft whole days, formatted as
        // year-month-day.
        String edd = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + daysLeft * 86400000L));
        // An out-of-range length turns both the GA line and the EDD line into "-".
        List<String> expected = ga == null ? asList("GA: -", "EDD: -") : asList("GA: " + ga, "EDD: " + edd);
        // subList(1, 3) skips the measure's own line and keeps only GA and EDD.
        assertEquals(expected, label(m, 1, xy).subList(1, 3));
    }

    @Test
    public void fetalWeight() {
        assertEquals(asList("BPD: 80.0mm", "EFW: 2000.0g"), label(new BpdWeightMeasure(), 1, 0, 0, 80, 0));
        // Below the range, the second line is "--" instead of an EFW value, as for BPD 50 mm here
        // and FL 20 mm below.
        assertEquals("--", label(new BpdWeightMeasure(), 1, 0, 0, 50, 0).get(1));
        assertEquals(asList("FL: 60.0mm", "EFW: 2252.0g"), label(new FlWeightMeasure(), 1, 0, 0, 60, 0));
        assertEquals("--", label(new FlWeightMeasure(), 1, 0, 0, 20, 0).get(1));
    }

    @Test
    public void dopplerRateIndicesAndVelocity() {
        // 100 px at 200 px/s is 0.5 s
        assertEquals(asList("HR: 240.0bpm"), label(new HeartRateMeasure(), 200, 100, 800, 200, 800));
        // 200 and 50 px above the baseline at 0.5 cm/s per px
        assertEquals(asList("PS: 100.00cm/s", "ED: 25.00cm/s", "S/D: 4.00", "RI: 0.75"),
                label(new DopplerIndexMeasure(), 0.5f, 100, 500, 200, 650));
        // S/D is 100 / 25 = 4 and RI is (100 − 25) / 100 = 0.75. The velocity point, 100 px above
        // the baseline at 0.2 cm/s per px, gives 20 cm/s.
        assertEquals(asList("Velocity: 20.00cm/s"), label(new VelocityMeasure(), 0.2f, 100, 600));
    }
}

/*
 * Checks the rules the colour and PW views draw by, without going through the control buttons. The
 * spectrum view is laid out by hand to test its scale labels and its bin-to-row wrapping, while
 * flow colours and the PW gate are read from pixels rendered with native graphics. Modes and
 * regions are set directly on the ColorScan from rule.scan(), and each pixel check first waits for
 * a frame that reflects the change.
 */
package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.mimero.driver.ColorScan;
import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.driver.FrameData;
import com.mimero.driver.PdiFrame;
import com.mimero.driver.PwScanData;
import com.mimero.testing.ProbeRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the colour and PW screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ColourRulesTest {
    @Rule
    public ProbeRule rule = new ProbeRule();

    /**
     * Half the spectrum's height is the Nyquist velocity 154000 × PRF / (4 × f × cos angle); the
     * baseline lies index quarters down, and flow past an edge wraps to the other.
     */
    @Test
    public void spectrumScaleFollowsPrfAngleAndBaseline() {
        // Launching provides the activity used as the spectrum view's context.
        rule.launch();
        USPWMotionView spectrum = new USPWMotionView(rule.activity, null);
        // Laid out at 400 by 128; the row() cases below map into rows 0 to 127.
        spectrum.layout(0, 0, 400, 128);
        PwScanData data = new PwScanData();
        data.pwParams.prf = 4000;
        data.pwParams.frequencyMHz = 2.5f;
        data.pwParams.samples = new byte[USPWMotionView.BINS];
        // Each row is angle, baseline index, expected top label and expected third label. At angle
        // 0 the Nyquist velocity is 154000 × 4000 / (4 × 2500000) = 61.6, so index 2 gives 62 and
        // −62. At angle 60 cos is 0.5, which doubles it to 123.2, and index 4 puts the baseline at
        // the bottom, giving 246 on top and 0 below.
        for (int[] c : new int[][] {{0, 2, 62, -62}, {60, 4, 246, 0}}) {
            data.pwParams.angle = c[0];
            spectrum.setData(data, true);
            spectrum.setBaseLineIndex(c[1]);
            Canvas canvas = new Canvas(Bitmap.createBitmap(400, 128, Bitmap.Config.ARGB_8888));
            spectrum.draw(canvas);
            assertEquals(c[2] + " cm/s", shadowOf(canvas).getDrawnTextEvent(0).text);
            assertEquals(c[3] + " cm/s", shadowOf(canvas).getDrawnTextEvent(2).text);
        }
        // The four cases fit row = (64 + 32 × index − bin) mod 128; for example, index 4 and bin
        // 63 give 129 mod 128 = 1, which is the wrap past an edge.
        assertEquals(64, USPWMotionView.row(64, 2));
        assertEquals(1, USPWMotionView.row(127, 2));
        assertEquals(127, USPWMotionView.row(65, 0));
        assertEquals(1, USPWMotionView.row(63, 4));
    }

    /**
     * Renders the viewer's whole root view into a fresh bitmap and samples the pixel nearest the
     * mapped image point; a point that maps outside the bitmap makes getPixel throw.
     */
    private static int pixel(ScanViewBase viewer, String helper, Point image) {
        Bitmap screen = Bitmap.createBitmap(viewer.rootView.getWidth(), viewer.rootView.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.rootView.draw(new Canvas(screen));
        Point p = CoordinateHelper.getInstance(helper).imageToScreen(image);
        return screen.getPixel(Math.round(p.x), Math.round(p.y));
    }

    /**
     * Flow toward the probe shows red, away blue, power orange, inside the box, and the B image
     * elsewhere; the PW gate shows where the probe has it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void flowAndGateShowWhereTheProbeHasThem() throws Exception {
        rule.startProbe("SS-3C");
        rule.launch();
        // Any first frame shows the probe is live before its mode is changed.
        rule.nextFrame("live", f -> true);
        ColorFlowView viewer = ColorFlowView.getInstance();
        for (int mode = 5; mode <= 6; mode++) {
            ((ColorScan) rule.scan()).setMode(mode);
            // Copied into an effectively final local so the lambda can use it.
            int m = mode;
            // Waits for the viewer itself to hold a frame of the new mode, not just for the probe
            // to send one, so the sampled pixels belong to that mode.
            rule.waitUntil("flow shown", () -> viewer.currentFrame != null && viewer.currentFrame.mode == m);
            FrameData.ColorParams p = ((PdiFrame) viewer.currentFrame).params;
            // Samples run down the box's centre column at 30%, 50% and 70% of its height; a box
            // from top 128 to bottom 298 has h 170 and is sampled at 179, 213 and 247.
            float x = (p.left + p.right) / 2f, h = p.bottom - p.top;
            String helper = "GENERAL_VIEW_DSCOR";
            int toward = pixel(viewer, helper, new Point(x, p.top + 0.3f * h)), away = pixel(viewer, helper, new Point(x, p.top + 0.7f * h));
            int between = pixel(viewer, helper, new Point(x, p.top + 0.5f * h));
            if (mode == 5) {
                // Mode 5 needs red with no blue above the middle and blue with no red below it.
                assertTrue(Color.red(toward) > 80 && Color.blue(toward) == 0 && Color.red(away) == 0 && Color.blue(away) > 80);
            } else {
                // Mode 6 needs red above green above blue at the upper sample.
                assertTrue(Color.red(toward) > Color.green(toward) && Color.green(toward) > Color.blue(toward));
            }
            // Equal channels at the midpoint mean only greyscale is drawn there, in both modes.
            assertTrue(Color.red(between) == Color.green(between) && Color.green(between) == Color.blue(between));
        }
        ColorScan scan = (ColorScan) rule.scan();
        // Gate position and region are set before mode 7, so the wait below skips any frames until
        // one carries gate size 64.
        scan.setPwLeft(200);
        scan.setRegion(300, 64);
        scan.setMode(7);
        rule.nextFrame("the gate moved", f -> f.isPwDataFrame() && ((PwScanData) f).pwParams.gateSize == 64);
        // A further frame is taken so the view has drawn with the moved gate before its pixels are
        // read.
        PwScanData pw = (PwScanData) rule.nextFrame("the gate shown", FrameData::isPwDataFrame);
        // Converts gate size 64 from 1/512 steps of the current depth into screen pixels; at depth
        // 40 and 10 pixels per mm that is 64 × 40 / 512 × 10 = 50, so the sample falls 25 below y
        // 300.
        float size = 64 * pw.scanInfo.depthConfig.depths[pw.depthIndex] / 512f * pw.scanInfo.pixelsPerMm(pw.depthIndex);
        int gate = pixel(PwView.getInstance(), "BM_VIEW_DSCOR", new Point(200, 300 + size / 2));
        // The gate must be clearly green, with green more than 50 above red; the hex colour
        // becomes the failure message.
        assertTrue(Integer.toHexString(gate), Color.green(gate) > Color.red(gate) + 50);
    }
}

/*
 * Checks driver rules under Robolectric: which ScanInfo and ScanBase classes a probe hello maps
 * to, where echo and preview data land in the B image, how colour and power flow are coloured
 * inside the box, and how scale and marks follow depth. connect registers each scan with
 * DeviceManager, so later lookups of the current scan see the scan built in that test.
 */
package com.mimero.driver;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mimero.stubs.ProbeStandIn;
import com.mimero.testing.ProbeRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The rules frames, probe infos and CoordinateHelper rest on, with probes built from stand-in hellos. */
@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {
    @Rule
    public ProbeRule rule = new ProbeRule();

    /** A scan of the type's hello, confirmed at a depth index and made DeviceManager's current one. */
    private static ScanBase connect(String type, int zoom) {
        ScanBase scan = DeviceManager.scanFor(new ProbeStandIn(type).hello());
        Map<String, Integer> settings = new HashMap<>();
        settings.put("zoom", zoom);
        // The scan keeps this map, so a test can change settings later through scan.settings.put,
        // as the scale test does.
        scan.settings = settings;
        DeviceManager.getInstance(null).connected(scan);
        return scan;
    }

    private static FrameData frame(FrameData f, ScanInfo info, int mode) {
        f.scanInfo = info;
        f.mode = mode;
        // Every frame here uses depth index 1, the index from which the expected values read
        // depthConfig and pixelsPerMm.
        f.depthIndex = 1;
        return f;
    }

    @Test
    public void helloPicksTheInfoAndScanOfItsFamily() {
        String[][] kinds = {{"SL-1", "ScanInfo", "ScanBase"}, {"SL-1S", "EqualizerScanInfo", "EnhancedScan"},
                {"SL-2C", "ScanSettings", "SettingsStore"}, {"SS-3C", "ProbeInfo", "ColorScan"},
                {"SC-1S", "EqualizerScanInfo", "PhasedScan"}, {"SC-2C", "EqualizerScanInfo", "CardiacScan"}};
        for (String[] kind : kinds) {
            ScanBase scan = DeviceManager.scanFor(new ProbeStandIn(kind[0]).hello());
            // The probe type is the assertion message, so a failure names the hello that mapped
            // wrongly.
            assertEquals(kind[0], kind[1], scan.info.getClass().getSimpleName());
            assertEquals(kind[0], kind[2], scan.getClass().getSimpleName());
            assertEquals(kind[0], scan.info.getProbeType());
        }
    }

    /** One bright echo line lands where the geometry puts it: a column for a linear probe, a ray from the apex for a convex one. */
    @Test
    public void bImageComesFromTheEchoLines() {
        for (String type : new String[] {"SL-1", "SS-1"}) {
            ScanInfo info = connect(type, 1).info;
            FrameData f = frame(new FrameData(), info, 0);
            f.echo = new byte[FrameData.LINES * FrameData.SAMPLES];
            int line = 96;
            java.util.Arrays.fill(f.echo, line * FrameData.SAMPLES, (line + 1) * FrameData.SAMPLES, (byte) 200);
            Bitmap image = f.getImage();
            assertEquals(info.getImageWidth(), image.getWidth());
            float k = info.pixelsPerMm(1), depth = info.depthConfig.depths[1] / 2f;
            double x;
            if (info.isLinear()) {
                x = info.getImageWidth() / 2f + (line / 127.0 - 0.5) * info.aperture * k;
            } else {
                double angle = Math.toRadians((line / 127.0 - 0.5) * info.span);
                x = info.getImageWidth() / 2f + (info.radius + depth) * Math.sin(angle) * k;
            }
            // Linear probes put the half-depth sample at depth × k; convex ones add the apex
            // offset and use the cosine of the ray's angle.
            float y = info.isLinear() ? depth * k : (float) (info.apexY(1) + (info.radius + depth) * Math.cos(Math.toRadians((line / 127.0 - 0.5) * info.span)) * k);
            assertTrue(type, Color.red(image.getPixel((int) Math.round(x), (int) y)) > 190);
            // The centre column on the same row must stay black, so the echo must not spread
            // across the image.
            assertEquals(type, 0, Color.red(image.getPixel(info.getImageWidth() / 2, (int) y)));
        }
        assertNull(new FrameData().getImage());
        // The preview is blended in where the mirrored inverse map puts it: unsteered, its own column.
        byte[] none = new byte[16], preview = new byte[16];
        preview[6] = preview[7] = (byte) 240;
        byte[] out = new ScanConverter(8, 2, 1, 1, 0, 1).interpolate(none, none, preview);
        // Only index 6 takes the preview; indices 4 and 8 stay 0.
        assertTrue(out[6] != 0 && out[4] == 0 && out[8] == 0);
    }

    /** Red toward, blue away, brighter when faster; PDI an orange by power; nothing outside the box or where there is no flow. */
    @Test
    public void flowImageFollowsSignAndSizeInsideTheBox() {
        ScanInfo info = connect("SL-2C", 1).info;
        ColorFrame color = (ColorFrame) frame(new ColorFrame(), info, 5);
        color.params.left = 100;
        color.params.right = 103;
        color.params.top = 50;
        color.params.bottom = 51;
        // Columns 100 to 103 of row 50 get 127, 40, −40 and 0: fast toward, slow toward, away and
        // none; column 99 lies outside the box.
        color.flow = new byte[] {127, 40, -40, 0};
        Bitmap image = CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR").getFlowImage(color);
        assertEquals(info.getImageWidth(), image.getWidth());
        assertTrue(Color.red(image.getPixel(100, 50)) > Color.red(image.getPixel(101, 50)));
        assertEquals(0, Color.blue(image.getPixel(101, 50)));
        assertTrue(Color.blue(image.getPixel(102, 50)) > 0 && Color.red(image.getPixel(102, 50)) == 0);
        assertEquals(0, Color.alpha(image.getPixel(103, 50)));
        assertEquals(0, Color.alpha(image.getPixel(99, 50)));
        PdiFrame pdi = (PdiFrame) frame(new PdiFrame(), info, 6);
        pdi.params = color.params;
        // Power 250 against 60 in the first two columns, checked as brighter and as orange, with
        // more green than blue.
        pdi.flow = new byte[] {(byte) 250, 60, 0, 0};
        image = CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR").getFlowImage(pdi);
        int strong = image.getPixel(100, 50), weak = image.getPixel(101, 50);
        assertTrue(Color.red(strong) > Color.red(weak) && Color.green(strong) > Color.blue(strong));
    }

    /** View px per mm shrink as the depth grows; the focus mark and the colour mark sit at their depths. */
    @Test
    public void scaleMarksFollowTheDepthTable() {
        ScanBase scan = connect("SL-1S", 1);
        CoordinateHelper helper = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
        helper.setViewSize(512, 512);
        float shallow = helper.getScale();
        scan.settings.put("zoom", 3);
        // Called again after the zoom change, before the scale is read.
        helper.setViewSize(512, 512);
        // The scale at zoom 3 must be 40 / 80 of the scale at zoom 1, which is half.
        assertEquals(shallow * 40 / 80, helper.getScale(), 1e-3);
        EnhancedBMFrame frame = (EnhancedBMFrame) frame(new EnhancedBMFrame(), scan.info, 1);
        frame.focus = 3;
        // Focus index 3 must be marked at 40 × 4 / 5 = 32.
        assertEquals(40 * 4 / 5f, frame.getScaleMarks()[0], 1e-3);
        SettingsStore store = (SettingsStore) connect("SL-2C", 1);
        store.settings.put("top", 256);
        store.settings.put("height", 0);
        // The colour mark, read with top 256 and height 0, must fall within 2.5 of 20.
        assertEquals(20f, ((ScanSettings) store.info).getScaleMark(store.colorParams().markDepth), 2.5f);
    }
}

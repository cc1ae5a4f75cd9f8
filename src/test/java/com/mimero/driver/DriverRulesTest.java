package com.mimero.driver;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mimero.driver.CoordinateHelper.Point;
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
        scan.settings = settings;
        DeviceManager.getInstance(null).connected(scan);
        return scan;
    }

    private static FrameData frame(FrameData f, ScanInfo info, int mode) {
        f.scanInfo = info;
        f.mode = mode;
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
            assertEquals(kind[0], kind[1], scan.info.getClass().getSimpleName());
            assertEquals(kind[0], kind[2], scan.getClass().getSimpleName());
            assertEquals(kind[0], scan.info.getProbeType());
        }
        ScanSettings store = (ScanSettings) DeviceManager.scanFor(new ProbeStandIn("SL-2C").hello()).info;
        assertTrue(store.usesSettingsStore() && store.isEnhanced() && store.isLinear());
        assertEquals(40, store.depthConfig.depths[1]);
        assertEquals(10, store.getSteerAngleAt(2));
        assertEquals(127, store.getEqualizerBand(7));
        ProbeInfo color = (ProbeInfo) DeviceManager.scanFor(new ProbeStandIn("SS-3C").hello()).info;
        assertTrue(color.usesColorScan() && !color.isLinear());
        assertEquals(3000, color.doppler.prfs[1], 0);
    }

    @Test
    public void framesRouteByKindAndFamily() {
        ScanInfo plain = connect("SL-1", 1).info, enhanced = connect("SL-1S", 1).info;
        ScanInfo store = connect("SL-2C", 1).info, color = connect("SS-3C", 1).info;
        assertTrue(frame(new BMFrame(), plain, 1).isBMode());
        assertFalse(((BMFrame) frame(new BMFrame(), plain, 1)).isEnhanced());
        assertTrue(((BMFrame) frame(new EnhancedBMFrame(), enhanced, 1)).isEnhanced());
        assertTrue(frame(new FrameData(), enhanced, 0).isEnhancedFrame());
        assertFalse(frame(new FrameData(), plain, 0).isEnhancedFrame());
        assertTrue(frame(new ColorFrame(), store, 5).isColorDopplerFrame());
        assertTrue(frame(new ColorFrame(), store, 5).isColorFlow());
        assertTrue(frame(new PdiFrame(), store, 6).isPdiDopplerFrame());
        assertFalse(frame(new PdiFrame(), store, 6).isColorFlow());
        assertTrue(frame(new ScanFrame(), store, 7).isPwFrame());
        assertTrue(frame(new ColorFrame(), color, 5).isColorFrame());
        assertTrue(frame(new PdiFrame(), color, 6).isPdiFrame());
        assertTrue(frame(new PwScanData(), color, 7).isPwDataFrame());
        assertFalse(frame(new PwScanData(), color, 7).isPwFrame());
        assertFalse(frame(new ColorFrame(), color, 5).isColorDopplerFrame());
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
            float y = info.isLinear() ? depth * k : (float) (info.apexY(1) + (info.radius + depth) * Math.cos(Math.toRadians((line / 127.0 - 0.5) * info.span)) * k);
            assertTrue(type, Color.red(image.getPixel((int) Math.round(x), (int) y)) > 190);
            assertEquals(type, 0, Color.red(image.getPixel(info.getImageWidth() / 2, (int) y)));
        }
        assertNull(new FrameData().getImage());
    }

    @Test
    public void barsRampFromTheTop() {
        connect("SL-2C", 1);
        CoordinateHelper helper = CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR");
        Bitmap gray = helper.getGrayBar(null), colors = helper.getColorBar(null), power = helper.getPowerBar(null);
        assertEquals(Color.WHITE, gray.getPixel(0, 0));
        assertEquals(Color.BLACK, gray.getPixel(0, 255));
        assertTrue(Color.red(colors.getPixel(0, 0)) > 200 && Color.blue(colors.getPixel(0, 0)) == 0);
        assertTrue(Color.blue(colors.getPixel(0, 255)) > 200 && Color.red(colors.getPixel(0, 255)) == 0);
        assertEquals(Color.BLACK, colors.getPixel(0, 127));
        assertTrue(Color.red(power.getPixel(0, 0)) > Color.red(power.getPixel(0, 128)));
        assertTrue(Color.green(power.getPixel(0, 0)) > Color.blue(power.getPixel(0, 0)));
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
        pdi.flow = new byte[] {(byte) 250, 60, 0, 0};
        image = CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR").getFlowImage(pdi);
        int strong = image.getPixel(100, 50), weak = image.getPixel(101, 50);
        assertTrue(Color.red(strong) > Color.red(weak) && Color.green(strong) > Color.blue(strong));
    }

    @Test
    public void steerAndPointConversionsInvertEachOther() {
        for (String type : new String[] {"SL-2C", "SS-3C"}) {
            connect(type, 2);
            CoordinateHelper helper = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
            assertTrue(helper.setViewSize(1000, 600));
            Point p = new Point(300, 200), back = helper.rotate(helper.map(p, 7), 7);
            assertEquals(p.x, back.x, 1e-3);
            assertEquals(p.y, back.y, 1e-3);
            assertNotEquals(p.x, helper.map(p, 7).x, 1);
            back = helper.screenToImage(helper.imageToScreen(p));
            assertEquals(p.x, back.x, 1e-3);
            Point steered = helper.applySteer(p, 0), shown = helper.imageToScreen(p);
            assertEquals(shown.x, steered.x, 1e-3);
            assertEquals(600f / 512, helper.getPixelScale(), 1e-6);
            assertEquals((1000 - 512 * 600f / 512) / 2, helper.imageToScreen(new Point()).x, 1e-3);
        }
        assertFalse(CoordinateHelper.getInstance("BM_VIEW_DSCOR").setViewSize(0, 600));
    }

    /** View px per mm shrink as the depth grows; the focus mark and the colour mark sit at their depths. */
    @Test
    public void scaleMarksFollowTheDepthTable() {
        ScanBase scan = connect("SL-1S", 1);
        CoordinateHelper helper = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
        helper.setViewSize(512, 512);
        float shallow = helper.getScale();
        scan.settings.put("zoom", 3);
        helper.setViewSize(512, 512);
        assertEquals(shallow * 40 / 80, helper.getScale(), 1e-3);
        EnhancedBMFrame frame = (EnhancedBMFrame) frame(new EnhancedBMFrame(), scan.info, 1);
        frame.focus = 3;
        assertEquals(40 * 4 / 5f, frame.getScaleMarks()[0], 1e-3);
        SettingsStore store = (SettingsStore) connect("SL-2C", 1);
        store.settings.put("top", 256);
        store.settings.put("height", 0);
        assertEquals(20f, ((ScanSettings) store.info).getScaleMark(store.colorParams().markDepth), 2.5f);
    }
}

/*
 * Runs the driver end to end through ProbeRule. Each test starts a probe type or plugs the USB
 * probe, then connects either through the demo activity or through DeviceManager alone. It then
 * waits on nextFrame for a frame matching a predicate and asserts on that frame's data, the Wi-Fi
 * label or the rule's recorded connected and live flags. Settings are changed through the scan
 * object the manager returns. Each wait after a change filters on a field that change sets, so
 * frames produced before the setting took effect don't satisfy it.
 */
package com.mimero.driver;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.mimero.stubs.UsbProbeConnection;
import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.view.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The probe link through the demo activity, with the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ProbeLinkTest {
    @Rule
    public ProbeRule rule = new ProbeRule();

    /**
     * Sums the red channel of every fourth pixel in each direction, so an 8 x 8 image samples 4
     * pixels. The sum is above zero exactly when some sampled pixel has any red, which is all the
     * USB test needs.
     */
    private static float brightness(Bitmap image) {
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) sum += Color.red(image.getPixel(x, y));
        }
        return sum;
    }

    @Test
    public void probeConnectsAndGoesLive() throws Exception {
        rule.startProbe("SL-1");
        rule.launch();
        FrameData frame = rule.nextFrame("a B frame", f -> f.mode == 0);
        // The label must show the SSID the rule offered for this probe type.
        assertEquals("SL-1_5A01", ((TextView) rule.view(R.id.wifilabel)).getText().toString());
        // assertSame on the class rules out any subclass of ScanInfo for this probe.
        assertSame(ScanInfo.class, frame.scanInfo.getClass());
        assertEquals(Boolean.TRUE, rule.live);
        assertNotNull(frame.getImage());
    }

    /** Each mode of both colour families gives frames of its kind, carrying the settings the app sent. */
    @Test
    public void modesYieldFramesOfTheirKind() throws Exception {
        rule.startProbe("SL-2C");
        // connect() skips the activity, so only DeviceManager and the frames it delivers are in
        // play.
        rule.connect();
        // Any frame shows the link is live before settings start changing.
        rule.nextFrame("live", f -> true);
        SettingsStore store = (SettingsStore) rule.scan();
        store.setMode(1);
        // Mode 1 must yield B/M frames whose motion line holds exactly FrameData.SAMPLES values.
        BMFrame bm = (BMFrame) rule.nextFrame("B/M", FrameData::isBMode);
        assertEquals(FrameData.SAMPLES, bm.motionLine.length);
        assertTrue(bm.isEnhanced());
        store.setMode(5);
        store.setHorizontalRange(60, 199);
        store.setColorDepth(100, 150);
        // The horizontal range 60 to 199 is inclusive, so it is 140 columns wide. The depth
        // settings are a start of 100 and a length of 150, so the frame reports bottom 100 + 150 =
        // 250 and the flow holds 140 x 150 values. Matching on left and bottom skips colour frames
        // made before these settings arrived.
        ColorFrame color = (ColorFrame) rule.nextFrame("the colour box", f -> f.isColorDopplerFrame()
                && ((PdiFrame) f).params.left == 60 && ((PdiFrame) f).params.bottom == 250);
        assertEquals(140 * 150, color.flow.length);
        Bitmap flow = CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR").getFlowImage(color);
        // Every non-transparent pixel of the flow image must lie in columns 60 to 199 and rows 100
        // to 249, and at least one pixel must be shown.
        boolean inside = false;
        for (int y = 0; y < flow.getHeight(); y++) {
            for (int x = 0; x < flow.getWidth(); x++) {
                boolean shown = Color.alpha(flow.getPixel(x, y)) != 0;
                assertFalse(x + "," + y, shown && (x < 60 || x > 199 || y < 100 || y >= 250));
                inside |= shown;
            }
        }
        assertTrue(inside);
        store.setMode(6);
        rule.nextFrame("PDI", FrameData::isPdiDopplerFrame);
        store.setMode(7);
        store.setPwPrf(3);
        // Waiting on prf 8000 rather than on PW mode alone skips PW frames produced before
        // setPwPrf(3) took effect.
        ScanFrame pw = (ScanFrame) rule.nextFrame("PW", f -> f.isPwFrame() && ((ScanFrame) f).pwParams.prf == 8000);
        // The PW samples must fill whole groups of PwController.BINS.
        assertEquals(0, pw.pwParams.samples.length % PwController.BINS);
        assertEquals(500f, pw.pwParams.lineDensity, 0);
        assertNotNull(pw.getImage());
    }

    @Test
    public void colorScanFamilyGivesColorAndPwData() throws Exception {
        rule.startProbe("SS-3C");
        rule.connect();
        rule.nextFrame("live", f -> true);
        // This family's scan is a ColorScan, not the SettingsStore of SL-2C, so its own setters
        // are used.
        ColorScan scan = (ColorScan) rule.scan();
        scan.setMode(5);
        scan.setSteer(-7);
        // Filtering on steer -7 waits for a colour frame made after the steer change. The
        // frequency is then compared to the float product within 1e-3.
        ColorFrame color = (ColorFrame) rule.nextFrame("Color", f -> f.isColorFrame() && ((ColorFrame) f).params.steer == -7);
        assertEquals(3.5f * 0.8f, color.params.transmitFrequency, 1e-3);
        scan.setMode(7);
        scan.setRegion(300, 64);
        // The second setRegion argument comes back as the gate size, which is how the wait tells
        // new PW data from old.
        PwScanData pw = (PwScanData) rule.nextFrame("PW data", f -> f.isPwDataFrame() && ((PwScanData) f).pwParams.gateSize == 64);
        assertEquals(3000, pw.pwParams.prf);
    }

    @Test
    public void closingTheProbeReportsItGone() throws Exception {
        rule.startProbe("SL-1S");
        rule.launch();
        rule.nextFrame("live", f -> true);
        rule.probe.close();
        // Closing the probe must make DeviceManager report onProbeConnected(false). After that the
        // manager holds no scan and the Wi-Fi label is cleared.
        rule.waitUntil("the probe gone", () -> rule.connected == Boolean.FALSE);
        assertNull(rule.scan());
        assertEquals("", ((TextView) rule.view(R.id.wifilabel)).getText().toString());
    }

    @Test
    @Config(shadows = UsbProbeConnection.class)
    public void usbProbeYieldsBFramesThroughUsbDriver() {
        // UsbProbeConnection shadows the USB link, and plugUsbProbe lists the device with
        // permission already granted.
        rule.plugUsbProbe();
        rule.launch();
        FrameData frame = rule.nextFrame("a USB frame", f -> f.mode == 0);
        assertEquals("USB", frame.scanInfo.getProbeType());
        assertEquals(Boolean.TRUE, rule.live);
        // With a USB probe, the stored last Wi-Fi network is an empty string rather than absent,
        // since the lookup's default here is null.
        assertEquals("", AppPreferences.getPrefs(rule.activity).getString("lastConnectWifi", null));
        assertTrue(brightness(frame.getImage()) > 0);
        rule.scan().setZoom(3);
        // Zoom 3 must show up as depthIndex 3 on a later frame.
        rule.nextFrame("a deeper USB frame", f -> f.depthIndex == 3);
    }
}

/*
 * Holds the per-test state, which tests read as public fields, and fixes the order of setup.
 * startProbe or plugUsbProbe comes first, then launch or connect. Both of those register a
 * recording listener before anything can connect. Waits poll the recorded frames and flags while
 * pumping the main looper. after() undoes setup in reverse order and clears static singletons by
 * reflection, because one JVM runs many tests and static state would otherwise carry over.
 */
package com.mimero.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.mimero.driver.BModeController;
import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.DeviceListener;
import com.mimero.driver.DeviceManager;
import com.mimero.driver.FrameData;
import com.mimero.driver.PwController;
import com.mimero.driver.PwPlayer;
import com.mimero.driver.ScanBase;
import com.mimero.driver.ScanInfo;
import com.mimero.driver.UsbDriver;
import com.mimero.stubs.ProbeStandIn;
import com.mimero.stubs.VideoEncoderStandIn;
import com.mimero.wirelessusgdemo_cn.WirelessUSGActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The shared test harness: registers the video encoder stand-in, starts the probe stand-in of a
 * type and offers its Wi-Fi network (scan result, connection info with its SSID, DHCP gateway on
 * loopback), plugs in the USB probe, launches the demo activity and records what DeviceManager
 * tells its listeners. After each test it destroys the activity, releases DeviceManager, closes
 * the stand-in and resets the driver's static state.
 *
 * <pre>
 * &#64;Rule public ProbeRule rule = new ProbeRule();
 * rule.startProbe("SL-1");
 * rule.launch();
 * FrameData frame = rule.nextFrame("a B frame", f -&gt; f.mode == 0);
 * </pre>
 */
public class ProbeRule extends ExternalResource {
    /**
     * Upper bound for every waitUntil, in wall-clock time, because waitUntil sleeps in real time
     * between checks.
     */
    private static final long TIMEOUT_MS = 20000;

    /**
     * Null until startProbe. connect() and after() test it to tell a wireless run from a USB one.
     */
    public ProbeStandIn probe;
    public WirelessUSGActivity activity;
    /** Every frame DeviceManager delivered, oldest first. */
    public final List<FrameData> frames = new CopyOnWriteArrayList<>();
    /** The last onProbeConnected and onLiveChanged values, null before the first. */
    public volatile Boolean connected, live;
    /**
     * Set only by launch(). after() tears the activity down through it when it is present.
     */
    public ActivityController<WirelessUSGActivity> controller;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in of a probe type and offers its network. */
    public ProbeStandIn startProbe(String type) throws Exception {
        // The port goes to DeviceManager before any connection, so the driver dials the
        // ProbeStandIn's port.
        probe = new ProbeStandIn(type).start();
        DeviceManager.port = probe.port();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        ScanResult result = new ScanResult();
        result.SSID = probe.ssid;
        result.BSSID = "02:00:00:00:5a:01";
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.level = -40;
        result.frequency = 2437;
        // The scan shows only this network. WifiTest replaces the list when it needs others.
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(probe.ssid);
        // The device reports itself already joined to the probe's network, so a plain launch
        // connects without the Wi-Fi popup.
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] loopback = java.net.InetAddress.getLoopbackAddress().getAddress();
        dhcp.gateway = (loopback[3] & 0xFF) << 24 | (loopback[2] & 0xFF) << 16 | (loopback[1] & 0xFF) << 8 | loopback[0] & 0xFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        return probe;
    }

    /** Plugs in the USB probe with permission; the test needs @Config(shadows = UsbProbeConnection.class). */
    public void plugUsbProbe() {
        // Interface class 0xFF is the USB vendor-specific class.
        UsbInterface intf = new UsbInterface(0, 0, "probe", 0xFF, 0, 0);
        // By the USB rule that bit 7 of an endpoint address marks input, 0x01 is the bulk OUT
        // endpoint and 0x82 and 0x81 are bulk IN. Each uses 512-byte packets.
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(0, "probe", 0, 0);
        config.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1204, 48129, 0, 0, 0, "Mimero",
                "USB probe", "1.0", new UsbConfiguration[] {config}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // Passing true grants permission for the device, so the app sees it as usable at once.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** Connects DeviceManager alone, as the fragment does but with no screen, and listens to it. */
    public void connect() {
        // Gives the manager the probe type to look for, or USB when no ProbeStandIn was started.
        // setAutoSearch(true) then begins the search without any screen.
        listen().setProbeTypes(new String[] {probe == null ? "USB" : probe.type});
        DeviceManager.getInstance(null).setAutoSearch(true);
    }

    /** Launches the demo activity, listening to DeviceManager from its start. */
    public WirelessUSGActivity launch() {
        // The listener goes on before the activity is built, so callbacks fired while it starts
        // are recorded.
        listen();
        controller = Robolectric.buildActivity(WirelessUSGActivity.class).setup();
        return activity = controller.get();
    }

    private DeviceManager listen() {
        DeviceManager manager = DeviceManager.getInstance(app());
        // Each callback only stores its argument, so tests see the latest connected and live
        // values and every frame in arrival order.
        manager.addListener(new DeviceListener() {
            @Override
            public void onProbeConnected(boolean c) { connected = c; }
            @Override
            public void onLiveChanged(boolean l) { live = l; }
            @Override
            public void onFrameReceived(FrameData frame) { frames.add(frame); }
        });
        return manager;
    }

    public ScanBase scan() {
        // Returns null once no probe is connected, as the closing test checks.
        return DeviceManager.getInstance(null).getScan();
    }

    /** The stand-in's current value of a setting. */
    public int setting(String key) {
        return probe.setting(key);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is checked before each idle, so a condition that already holds returns at
        // once without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Idling runs callbacks posted to the main looper. The real sleep after it lets
            // background threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a frame, received from now on, that matches. */
    public FrameData nextFrame(String what, Predicate<FrameData> match) {
        // Frames already recorded are skipped, so only a frame arriving after this call can match.
        int from = frames.size();
        // A one-element array carries the match out of the lambda, which can only capture
        // effectively final variables.
        FrameData[] found = new FrameData[1];
        waitUntil(what, () -> {
            for (int i = from; i < frames.size(); i++) {
                // Returns the first matching frame in arrival order, not the latest one.
                if (match.test(frames.get(i))) return (found[0] = frames.get(i)) != null;
            }
            return false;
        });
        return found[0];
    }

    @Override
    protected void before() {
        // The encoder is registered before any activity or DeviceManager is created in the test.
        VideoEncoderStandIn.register();
    }

    @Override
    protected void after() {
        // Undoes setup in reverse: first the activity through its lifecycle, then DeviceManager,
        // then the ProbeStandIn, then the driver's static state.
        if (controller != null) controller.pause().stop().destroy();
        DeviceManager.getInstance(null).release();
        if (probe != null) probe.close();
        CoordinateHelper.reset();
        ScanInfo.setListener(null);
        UsbDriver.setContext(null);
        // These classes keep a private static field named instance. Setting it to null makes the
        // next test build fresh ones; if the field cannot be found or set, the test fails.
        for (Class<?> singleton : new Class<?>[] {PwPlayer.class, PwController.class, BModeController.class}) {
            try {
                java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}

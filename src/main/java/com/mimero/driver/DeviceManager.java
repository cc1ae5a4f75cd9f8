/*
 * Runs one background search thread that alternates between a USB probe and a Wi-Fi probe, and
 * keeps at most one live link. When a probe connects, the manager builds its ScanBase and
 * ScanInfo, publishes them in scan and probe, and resets the B/M and PW controllers. Each header's
 * echoed settings replace the scan's settings before that header's frame is built, so every frame
 * reflects the settings the probe reported with it. Setting changes go out through send: straight
 * to the USB link, or queued on a single sender thread for Wi-Fi. All listener events reach the
 * main thread through post, in the order they were raised.
 */
package com.mimero.driver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds a probe, talks to it and hands its frames to the listeners, on the main thread.
 *
 * Wi-Fi: auto search connects by TCP to the gateway of a Wi-Fi network whose SSID starts with a
 * probe type, on {@link #port}. The probe sends one line of JSON naming itself (the fields of its
 * ScanInfo kind, picked by "family"), then JSON header lines: "state" lines, and "frame" lines
 * followed by the payload bytes they count ("echo", "motion", "flow", "spectrum", in that order).
 * Both echo every setting under "settings". The app sends each setting as a line "name value".
 * A closed socket means the probe is gone.
 *
 * USB: auto search also looks for the USB probe and runs UsbDriver, B mode only.
 */
public class DeviceManager {
    /** The probe's TCP port. */
    public static int port = 5002;
    /**
     * Vendor and product ids that usbProbe matches against attached USB devices.
     */
    static final int USB_VENDOR = 1204, USB_PRODUCT = 48129;
    /** What the USB probe is: it sends no hello, and has no Wi-Fi network (SSID). */
    private static final String USB_PROBE = "{\"type\":\"USB\",\"ssid\":\"\",\"family\":\"plain\",\"radius\":50,"
            + "\"span\":60,\"imageWidth\":512,\"imageHeight\":512,\"depthConfig\":{\"depths\":[80,120,160,200]},"
            + "\"transducer\":{\"frequency\":3.5}}";

    /**
     * A listener call deferred to the main thread by post.
     */
    private interface Event {
        void fire(DeviceListener listener);
    }

    private static DeviceManager instance;

    /**
     * The application context, set by the first getInstance call with a non-null context; it is
     * needed before any search can start.
     */
    private Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write because the main thread iterates it while other threads may add or remove
     * listeners.
     */
    private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One thread, so setting lines reach the socket in the order send was called, and writes never
     * run on the reading thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * SSID prefixes of probe networks; while empty, the Wi-Fi search never connects.
     */
    private String[] probeTypes = {};
    private Thread search;
    /**
     * searching ends the search loop; askedUsb limits the USB permission request to one per
     * manager.
     */
    private volatile boolean searching, askedUsb;
    /**
     * The live Wi-Fi socket, null between sessions; send and release reach the link through it.
     */
    private volatile Socket socket;
    /**
     * Non-null while a USB probe is linked; it then takes precedence in both send and searchLoop.
     */
    private volatile UsbLink usb;
    private volatile ScanInfo probe;
    private volatile ScanBase scan;

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) instance = new DeviceManager();
        // A later context never replaces the first one.
        if (instance.context == null && context != null) instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Copied, so later changes to the caller's array do not reach the search.
     */
    public void setProbeTypes(String[] types) { probeTypes = types.clone(); }
    public void addListener(DeviceListener listener) { listeners.add(listener); }
    public void removeListener(DeviceListener listener) { listeners.remove(listener); }
    public ScanBase getScan() { return scan; }
    public ScanInfo getProbeInfo() { return probe; }

    /**
     * Turning search off only stops new passes. A running Wi-Fi session continues until its socket
     * closes, because session checks searching only at its start.
     */
    public synchronized void setAutoSearch(boolean auto) {
        searching = auto;
        // A still-running thread is reused, so switching off and straight back on does not start a
        // second loop.
        if (auto && context != null && (search == null || !search.isAlive())) {
            search = new Thread(new Runnable() {
                @Override
                public void run() {
                    searchLoop();
                }
            }, "probe-search");
            // A daemon, so it never keeps the process alive.
            search.setDaemon(true);
            search.start();
        }
    }

    /** Stops searching, closes the link and waits for the search thread; a later getInstance makes a new manager. */
    public void release() {
        // Same lock as the static synchronized getInstance.
        synchronized (DeviceManager.class) {
            if (instance == this) instance = null;
        }
        listeners.clear();
        searching = false;
        // Closing the socket makes a reader blocked in session throw, which returns the search
        // thread to its loop, where searching is now false.
        close(socket);
        // Queued setting lines are dropped, and later send calls return without sending.
        sender.shutdownNow();
        List<Thread> threads = new ArrayList<>();
        // A null search is skipped by the join loop.
        threads.add(search);
        if (search != null) search.interrupt();
        UsbLink link = usb;
        if (link != null) {
            link.driver.stop();
            threads.addAll(link.readers);
        }
        for (Thread thread : threads) {
            if (thread == null) continue;
            try {
                // Waits at most 2 s per thread; a thread still running after that is left behind.
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        usb = null;
        probe = null;
        scan = null;
    }

    /**
     * Each pass first checks the USB probe: while one is linked, a pass only notices its removal.
     * Wi-Fi is tried only when no USB probe is attached, and session blocks for the whole
     * connection.
     */
    private void searchLoop() {
        while (searching) {
            try {
                UsbDevice device = usbProbe();
                if (usb != null) {
                    if (device == null) usbGone();
                } else if (device != null) {
                    startUsb(device);
                } else {
                    Socket s = wifiProbe();
                    if (s != null) session(s);
                }
                // Paces the passes at 200 ms; the interrupt from release ends the loop here.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                // no probe there yet, or it went: search again
            } catch (RuntimeException e) {
                // a fault in what the probe sent or in its frames: logged, then search again
                Log.e("DeviceManager", "probe session failed", e);
            }
        }
    }

    /**
     * Returns a socket to the network gateway for the first probe type that the SSID starts with,
     * or null when no network matches. A failed or slow connect (1 s limit) throws an IOException
     * that the loop absorbs.
     */
    private Socket wifiProbe() throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        DhcpInfo dhcp = wifi.getDhcpInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || dhcp == null) return null;
        for (String type : probeTypes) {
            // getSSID wraps the name in quotes, which are stripped before the prefix test.
            if (ssid.replace("\"", "").startsWith(type)) {
                int g = dhcp.gateway;
                InetAddress gateway = InetAddress.getByAddress(new byte[] {(byte) g, (byte) (g >> 8), (byte) (g >> 16), (byte) (g >> 24)});
                Socket s = new Socket();
                s.connect(new InetSocketAddress(gateway, port), 1000);
                return s;
            }
        }
        return null;
    }

    /** Runs one Wi-Fi connection, from the hello until the socket closes. */
    private void session(Socket s) throws IOException {
        // Published before the first read, so that release can close it and send can write to it.
        socket = s;
        try {
            // Covers a release that happened while the connect was in progress.
            if (!searching) return;
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            // The first line is the hello; everything after it is headers.
            ScanBase probeScan = scanFor(readLine(in));
            connected(probeScan);
            try {
                // Asks the probe to start; the probe's echo of "run" in settings is what turns the
                // scan live.
                send("run", 1);
                // A null line means the socket closed, which ends the session normally.
                for (String line; (line = readLine(in)) != null; ) received(probeScan, JSON.parseObject(line), in);
            } finally {
                // Always paired with connected, even when a header or frame throws.
                disconnected(probeScan);
            }
        } finally {
            socket = null;
            close(s);
        }
    }

    /** The scan object and ScanInfo kind of the hello's probe family. */
    static ScanBase scanFor(String hello) {
        ScanBase s;
        Class<? extends ScanInfo> kind;
        switch (String.valueOf(JSON.parseObject(hello).getString("family"))) {
            case "enhanced": s = new EnhancedScan(); kind = EqualizerScanInfo.class; break;
            case "store": s = new SettingsStore(); kind = ScanSettings.class; break;
            case "color": s = new ColorScan(); kind = ProbeInfo.class; break;
            case "phased": s = new PhasedScan(); kind = EqualizerScanInfo.class; break;
            case "cardiac": s = new CardiacScan(); kind = EqualizerScanInfo.class; break;
            default: s = new ScanBase(); kind = ScanInfo.class;
        }
        // The hello is parsed a second time, now into the chosen kind, filling in the probe's own
        // fields.
        s.info = JSON.parseObject(hello, kind);
        return s;
    }

    /**
     * Every header carries the full settings, which are confirmed before any payload is read. A
     * frame header is followed by its payloads in the fixed order echo, motion, flow, spectrum;
     * the stream stays in step only while these counts match the bytes sent.
     */
    private void received(ScanBase s, JSONObject header, DataInputStream in) throws IOException {
        JSONObject echoed = header.getJSONObject("settings");
        Map<String, Integer> settings = new HashMap<>();
        for (String key : echoed.keySet()) settings.put(key, echoed.getIntValue(key));
        confirm(s, settings);
        if ("frame".equals(header.getString("kind"))) {
            byte[] echo = read(in, header.getIntValue("echo")), motion = read(in, header.getIntValue("motion"));
            byte[] flow = read(in, header.getIntValue("flow")), spectrum = read(in, header.getIntValue("spectrum"));
            // Built on the reading thread and delivered on the main thread.
            final FrameData frame = frame(s, echo, motion, flow, spectrum);
            post(new Event() {
                @Override
                public void fire(DeviceListener l) {
                    l.onFrameReceived(frame);
                }
            });
        }
    }

    /** Sends a setting to the probe. */
    void send(String key, int value) {
        UsbLink link = usb;
        if (link != null) {
            link.apply(key, value);
            return;
        }
        Socket s = socket;
        if (s == null || sender.isShutdown()) return;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = s.getOutputStream();
                    // For example "gain 60\n".
                    out.write((key + " " + value + "\n").getBytes("UTF-8"));
                    out.flush();
                } catch (IOException e) {
                    // the reader sees the closed socket
                }
            }
        });
    }

    /** Takes the settings the probe confirmed; a change of "run" is a change of live state. */
    private synchronized void confirm(ScanBase s, Map<String, Integer> settings) {
        boolean wasLive = s.isRunning();
        s.settings = settings;
        if (s.info instanceof EqualizerScanInfo) {
            // Copies the confirmed "eq0".."eq7" into the probe info, for getEqualizerBand.
            for (int band = 0; band < 8; band++) ((EqualizerScanInfo) s.info).equalizer[band] = s.get("eq" + band);
        }
        final boolean live = s.isRunning();
        if (live != wasLive) post(new Event() {
            @Override
            public void fire(DeviceListener l) {
                l.onLiveChanged(live);
            }
        });
    }

    /** The frame of the scan's confirmed mode and settings. */
    private FrameData frame(ScanBase s, byte[] echo, byte[] motion, byte[] flow, byte[] spectrum) {
        ScanInfo info = s.info;
        int mode = s.getMode();
        FrameData f;
        if (mode == 1) {
            BMFrame bm = info.isEnhanced() ? new EnhancedBMFrame() : new BMFrame();
            bm.motionLine = motion;
            // Only B/M echo lines are averaged, and the stored frame keeps the averaged lines.
            echo = BModeController.getInstance().persist(echo);
            f = bm;
        } else if (mode == 5 || mode == 6) {
            PdiFrame pdi = mode == 5 ? new ColorFrame() : new PdiFrame();
            pdi.params = s.colorParams();
            pdi.flow = flow;
            f = pdi;
        } else if (mode == 7) {
            PwScanData pw = info.usesSettingsStore() ? new ScanFrame() : new PwScanData();
            pw.pwParams = s.pwParams();
            // The frame carries what PwController.add returns, not the raw spectrum bytes.
            pw.pwParams.samples = PwController.getInstance().add(spectrum);
            f = pw;
        } else {
            f = new FrameData();
        }
        f.scanInfo = info;
        f.mode = mode;
        // The time the frame was received and built, not a time sent by the probe.
        f.time = new Date();
        f.gain = s.get("gain");
        f.depthIndex = s.getZoom();
        f.focus = s.get("focus");
        f.enhance = s.get("enhance");
        f.dynamicRange = s.get("dr");
        f.harmonic = s.get("harmonic") == 1;
        f.echo = echo;
        return f;
    }

    /**
     * Clears the B/M and PW state first, so a new probe never mixes with the previous probe's
     * frames. scan and probe are set at once, while the three events reach listeners later on the
     * main thread, in this order.
     */
    void connected(ScanBase s) {
        PwController.getInstance().stop();
        BModeController.getInstance().stop();
        // Gives the scan its route to the probe.
        s.link = this;
        probe = s.info;
        scan = s;
        post(new Event() {
            @Override
            public void fire(DeviceListener l) {
                l.onProbeSwitched(s.info);
            }
        });
        post(new Event() {
            @Override
            public void fire(DeviceListener l) {
                l.onProbeConnected(true);
            }
        });
        post(new Event() {
            @Override
            public void fire(DeviceListener l) {
                l.onExamListUpdated();
            }
        });
    }

    /** The probe is gone: forgotten on the main thread, so frames posted before still find it. */
    private void disconnected(ScanBase s) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (scan == s) {
                    scan = null;
                    probe = null;
                }
                for (DeviceListener l : listeners) l.onProbeConnected(false);
            }
        });
    }

    /**
     * Listeners are read when the runnable runs, so one added after posting still receives the
     * event.
     */
    private void post(Event event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener l : listeners) event.fire(l);
            }
        });
    }

    private UsbDevice usbProbe() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == USB_VENDOR && d.getProductId() == USB_PRODUCT) return d;
        }
        return null;
    }

    /**
     * Without permission, the request dialog is shown only once per manager and the method
     * returns; a later pass proceeds once permission is granted. The seeded settings (gain 60,
     * zoom 1) are confirmed before connected, and usb is set before send, so the "run" command
     * reaches the link and starts the driver.
     */
    private void startUsb(UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!manager.hasPermission(device)) {
            if (!askedUsb) manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                    new Intent("com.mimero.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
            askedUsb = true;
            return;
        }
        ScanBase s = new ScanBase();
        s.info = JSON.parseObject(USB_PROBE, ScanInfo.class);
        UsbDriver.setContext(context);
        UsbLink link = new UsbLink(s);
        Map<String, Integer> settings = new HashMap<>();
        settings.put("gain", 60);
        settings.put("zoom", 1);
        confirm(s, settings);
        usb = link;
        connected(s);
        link.driver.setEnabled(true);
        send("run", 1);
    }

    /**
     * usb is cleared before stopping the driver, so sends from then on no longer go to it.
     */
    private void usbGone() {
        UsbLink link = usb;
        usb = null;
        link.driver.stop();
        disconnected(link.scan);
    }

    /**
     * UsbDriver's listener: the probe takes the depth and channel from the command packet, the
     * other settings are confirmed here, and its acquisition is the live state.
     */
    private class UsbLink implements DriverListener {
        /**
         * The scan of this link, whose settings the link keeps confirmed.
         */
        final ScanBase scan;
        final CommandPacket packet = new CommandPacket();
        final UsbDriver driver;
        /** Every read thread started, for release to wait for. */
        final List<Thread> readers = new CopyOnWriteArrayList<>();
        /**
         * The last non-null packet, sent again whenever toPacket returns null.
         */
        private byte[] command;

        UsbLink(ScanBase scan) {
            this.scan = scan;
            // Depth index 1 matches the seeded "zoom" of 1.
            packet.setDepth((byte) 1);
            command = packet.toPacket();
            driver = new UsbDriver(this);
        }

        /**
         * Synchronized with buildCommand, so the driver never reads a half-updated packet. "run"
         * restarts the driver and records each new read thread for release. "mode" is neither sent
         * nor confirmed. Every other key is confirmed locally as given.
         */
        synchronized void apply(String key, int value) {
            if (key.equals("run")) {
                driver.stop();
                if (value == 1) {
                    driver.start();
                    readers.add(driver.readThread);
                }
                return;
            }
            if (key.equals("mode")) return;
            if (key.equals("zoom")) {
                // Clamped to the depth table: with 4 depths, 9 becomes 3 and -2 becomes 0.
                value = Math.max(0, Math.min(value, scan.info.depthConfig.depths.length - 1));
                packet.setDepth((byte) value);
            }
            if (key.equals("channel")) packet.setChannel((byte) value);
            Map<String, Integer> settings = new HashMap<>(scan.settings);
            settings.put(key, value);
            confirm(scan, settings);
        }

        @Override
        public void onAcquisitionChanged(boolean acquiring) {
            Map<String, Integer> settings = new HashMap<>(scan.settings);
            settings.put("run", acquiring ? 1 : 0);
            confirm(scan, settings);
        }

        @Override
        public synchronized byte[] buildCommand(int counter) {
            byte[] next = packet.toPacket();
            if (next != null) command = next;
            return command;
        }

        @Override
        public void onFrame(byte[] frame) {
            final FrameData f = DeviceManager.this.frame(scan, frame, null, null, null);
            post(new Event() {
                @Override
                public void fire(DeviceListener l) {
                    l.onFrameReceived(f);
                }
            });
        }
    }

    /**
     * Reads one byte at a time up to '\n' and decodes the line as UTF-8; a '\r' is kept. End of
     * stream before the newline gives null, and any partial line is dropped.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return null;
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    /**
     * A count of 0 reads nothing and gives null. Otherwise readFully blocks for all count bytes,
     * or throws EOFException, which ends the session.
     */
    private static byte[] read(DataInputStream in, int count) throws IOException {
        if (count == 0) return null;
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        return bytes;
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

// Stand-in for the wireless probe, used by the tests and the demo launcher; not product code.
package com.mimero.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for a wireless probe, for the tests and the demo launcher; not product code. It plays
 * one probe type on a loopback port: sends its hello, keeps the settings the app sends ("name
 * value" lines, clamped to the probe's ranges, each answered by a state line) and, while running,
 * sends 10 frames a second rendered from those settings (DeviceManager describes the wire format).
 * It renders a phantom in mm: speckle, point targets, a cyst and a beating wall, brighter with
 * gain and as deep as the depth; two vessels inside the colour box; a pulsatile spectrum at the
 * PW gate. Not started, it renders frames for the USB stand-in.
 */
public class ProbeStandIn implements Closeable {
    /** type, family, shape, MHz: at least one type of each family the fragment branches on. */
    private static final String[][] TYPES = {
        {"SL-1", "plain", "linear", "7.5"}, {"SS-1", "plain", "convex", "3.5"},
        {"SL-1S", "enhanced", "linear", "7.5"}, {"SS-1S", "enhanced", "convex", "3.5"},
        {"SL-2C", "store", "linear", "7.5"}, {"SS-3C", "color", "convex", "3.5"},
        {"SL-3C", "color", "linear", "7.5"},
        {"SC-1S", "phased", "phased", "2.5"}, {"SC-2C", "cardiac", "phased", "2.5"},
        {"USB", "plain", "convex", "3.5"}};
    static final int LINES = 128, SAMPLES = 512, SIZE = 512, BINS = 128;
    private static final float[] MARKS = new float[41];
    static {
        for (int i = 0; i < MARKS.length; i++) MARKS[i] = 5 * i;
    }

    public final String type, family, ssid;
    private final boolean linear, colour;
    private final float frequency, radius, span;
    private final int[] depths;
    private final int[] dopplerPrfs = {4000, 3000, 2500, 2000}, pwPrfs = {2000, 4000, 6000, 8000};
    private final Map<String, Integer> settings = new ConcurrentHashMap<>();
    private final long start = System.nanoTime();
    private ServerSocket server;
    private Thread acceptor;
    private volatile Socket client;

    public ProbeStandIn(String type) {
        String[] row = null;
        for (String[] t : TYPES) if (t[0].equals(type)) row = t;
        if (row == null) throw new IllegalArgumentException("no probe type " + type);
        this.type = type;
        family = row[1];
        ssid = type + "_5A01";
        linear = row[2].equals("linear");
        colour = family.equals("store") || family.equals("color");
        frequency = Float.parseFloat(row[3]);
        radius = linear ? 0 : row[2].equals("convex") ? 50 : 2;
        span = linear ? 0 : row[2].equals("convex") ? 60 : 80;
        depths = linear ? new int[] {20, 40, 60, 80} : new int[] {80, 120, 160, 200};
        String defaults = "run 0,mode 0,gain 60,zoom 1,focus 1,dr 60,harmonic 0,enhance 0,cardiac 0,biopsy 0,channel 6,"
                + "left 128,right 383,top 128,height 170,steerIndex 1,pwSteerIndex 1,steer 0,pwSteer 0,pwLeft 256,"
                + "pwTop 256,colorGain 100,pwGain 100,angle 0,wf 1,prf 2,pwPrf 1,volume "
                + (family.equals("store") ? 1 : 128);
        for (String s : defaults.split(",")) settings.put(s.split(" ")[0], Integer.parseInt(s.split(" ")[1]));
        for (int band = 0; band < 8; band++) settings.put("eq" + band, 127);
    }

    /** Starts listening on a free loopback port. */
    public ProbeStandIn start() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::serve, "probe-stand-in");
        acceptor.start();
        return this;
    }

    public int port() { return server.getLocalPort(); }

    /** The probe's current value of a setting. */
    public int setting(String key) { return settings.getOrDefault(key, 0); }

    /** Stops listening and drops the app: to the app, the probe is gone. */
    @Override
    public void close() {
        try {
            server.close();
            Socket c = client;
            if (c != null) c.close();
            acceptor.join(2000);
        } catch (IOException | InterruptedException e) {
            // closed anyway
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            Thread frames = null;
            try (Socket c = server.accept()) {
                client = c;
                OutputStream out = c.getOutputStream();
                send(out, hello(), null);
                frames = new Thread(() -> frames(out), "probe-frames");
                frames.start();
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    String[] word = line.trim().split(" ");
                    set(word[0], Integer.parseInt(word[1]));
                    send(out, header("state").toJSONString(), null);
                }
            } catch (IOException e) {
                // the app or close() dropped the connection
            } finally {
                settings.put("run", 0);
                if (frames != null) frames.interrupt();
            }
        }
    }

    private void frames(OutputStream out) {
        try {
            while (!Thread.interrupted()) {
                Thread.sleep(100);
                if (setting("run") == 1) frame(out);
            }
        } catch (InterruptedException | IOException e) {
            // connection over
        }
    }

    private synchronized void send(OutputStream out, String line, byte[] payload) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        if (payload != null) out.write(payload);
        out.flush();
    }

    private synchronized void frame(OutputStream out) throws IOException {
        double t = (System.nanoTime() - start) / 1e9;
        int mode = setting("mode");
        byte[] echo = echo(t), motion = new byte[0], flow = new byte[0], spectrum = new byte[0];
        if (mode == 1) motion = java.util.Arrays.copyOfRange(echo, LINES / 2 * SAMPLES, (LINES / 2 + 1) * SAMPLES);
        if (mode == 5 || mode == 6) flow = flow(t, mode == 5);
        if (mode == 7) spectrum = spectrum(t);
        JSONObject h = header("frame");
        h.put("echo", echo.length);
        h.put("motion", motion.length);
        h.put("flow", flow.length);
        h.put("spectrum", spectrum.length);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(echo);
        payload.write(motion);
        payload.write(flow);
        payload.write(spectrum);
        send(out, h.toJSONString(), payload.toByteArray());
    }

    private JSONObject header(String kind) {
        JSONObject h = new JSONObject();
        h.put("kind", kind);
        h.put("settings", new HashMap<>(settings));
        return h;
    }

    /** The hello line: what this probe is. */
    public String hello() {
        JSONObject h = new JSONObject();
        h.put("kind", "hello");
        h.put("type", type);
        h.put("ssid", ssid);
        h.put("channel", setting("channel"));
        h.put("family", family);
        h.put("enhanced", !family.equals("plain"));
        h.put("linear", linear);
        h.put("biopsy", family.equals("enhanced"));
        h.put("exams", true);
        h.put("aperture", 38);
        h.put("radius", radius);
        h.put("span", span);
        h.put("imageWidth", SIZE);
        h.put("imageHeight", SIZE);
        h.put("depthConfig", JSON.parseObject("{\"depths\":" + JSON.toJSONString(depths) + "}"));
        h.put("transducer", JSON.parseObject("{\"frequency\":" + frequency + ",\"harmonicFrequency\":"
                + (family.equals("plain") ? 0 : 2 * frequency) + "}"));
        int[] eq = new int[8];
        for (int band = 0; band < 8; band++) eq[band] = setting("eq" + band);
        h.put("equalizer", eq);
        h.putAll(JSON.parseObject("{\"steerAngles\":[-10,0,10],\"pwSteerAngles\":[-10,0,10],\"prfs\":[1000,2000,3000,4000,5000],"
                + "\"wallFilters\":[50,100,200],\"volumes\":[16,32,64],\"pwPrfs\":" + JSON.toJSONString(pwPrfs) + "}"));
        h.put("config", JSON.parseObject("{\"colorMap\":" + JSON.toJSONString(MARKS) + "}"));
        h.put("doppler", JSON.parseObject("{\"gateDepths\":" + JSON.toJSONString(MARKS) + ",\"prfs\":"
                + JSON.toJSONString(dopplerPrfs) + ",\"frequency\":" + frequency * 0.8f + "}"));
        return h.toJSONString();
    }

    /** Takes a setting, clamped to what the probe can do. */
    public synchronized void set(String key, int value) {
        int[] range = range(key);
        if (range != null) value = Math.max(range[0], Math.min(range[1], value));
        if (key.equals("mode") && !(value <= 1 || colour && value >= 5)) return;
        settings.put(key, value);
        settings.put("right", Math.max(setting("right"), Math.min(SIZE - 1, setting("left") + 8)));
        settings.put("height", Math.min(setting("height"), SIZE - setting("top")));
    }

    private int[] range(String key) {
        if (key.startsWith("eq") || key.endsWith("Gain")) return new int[] {0, 255};
        switch (key) {
            case "run": case "harmonic": case "cardiac": case "biopsy": return new int[] {0, 1};
            case "gain": return new int[] {0, 100};
            case "zoom": case "focus": return new int[] {0, 3};
            case "dr": return new int[] {40, 110};
            case "enhance": return new int[] {0, 4};
            case "mode": return new int[] {0, 7};
            case "angle": return new int[] {-85, 85};
            case "left": case "top": return new int[] {0, SIZE - 9};
            case "right": case "pwLeft": case "pwTop": return new int[] {0, SIZE - 1};
            case "height": return new int[] {8, SIZE};
            case "steer": case "pwSteer": return new int[] {-7, 7};
            case "steerIndex": case "pwSteerIndex": case "wf": return new int[] {0, 2};
            case "prf": return new int[] {0, 4};
            case "pwPrf": return new int[] {0, 3};
            case "volume": return family.equals("store") ? new int[] {0, 2} : new int[] {16, 255};
            default: return null;
        }
    }

    /** The echo lines (line-major, LINES x SAMPLES) of the phantom at time t, at the set depth and gain. */
    public byte[] echo(double t) {
        double depth = depths[setting("zoom")], gain = setting("gain") / 60.0;
        byte[] echo = new byte[LINES * SAMPLES];
        for (int l = 0; l < LINES; l++) {
            double angle = Math.toRadians((l / (LINES - 1.0) - 0.5) * span);
            for (int s = 0; s < SAMPLES; s++) {
                double mm = s * depth / (SAMPLES - 1);
                double x = linear ? (l / (LINES - 1.0) - 0.5) * 38 : (radius + mm) * Math.sin(angle);
                double z = linear ? mm : (radius + mm) * Math.cos(angle) - radius;
                echo[l * SAMPLES + s] = (byte) Math.min(255, Math.round(tissue(x, z, t) * gain));
            }
        }
        return echo;
    }

    /** Phantom brightness at (x, z) mm from the centre of the probe face. */
    private static double tissue(double x, double z, double t) {
        int hash = (int) Math.floor(x * 3) * 73856093 ^ (int) Math.floor(z * 3) * 19349663;
        double v = (40 + 60 * ((hash >>> 8) & 0xFF) / 255.0) * Math.exp(-z / 250);
        if (Math.hypot(x - 6, z - 30) < 5) v *= 0.15;
        if (Math.abs(x) < 0.8 && z % 10 < 0.8) v = 230;
        if (Math.abs(z - 12 - 2.5 * Math.sin(2 * Math.PI * 1.2 * t)) < 1) v = 220;
        return v;
    }

    /** The colour box's flow, row-major: a vessel toward the probe above one away, pulsing, scaled by colour gain. */
    private byte[] flow(double t, boolean velocity) {
        int width = setting("right") - setting("left") + 1, height = setting("height");
        double scale = pulse(t) * setting("colorGain") / 200.0;
        byte[] flow = new byte[width * height];
        for (int j = 0; j < height; j++) {
            double y = (j + 0.5) / height, v = (vessel(y - 0.3) - vessel(y - 0.7)) * scale;
            for (int i = 0; i < width; i++) {
                flow[j * width + i] = (byte) (velocity ? Math.max(-128, Math.min(127, Math.round(v * 127)))
                        : Math.min(255, Math.round(Math.abs(v) * 255)));
            }
        }
        return flow;
    }

    private static double vessel(double offset) {
        return Math.max(0, 1 - offset * offset / 0.0144);
    }

    private static double pulse(double t) {
        return 0.4 + 0.6 * Math.max(0, Math.sin(2 * Math.PI * 1.2 * t));
    }

    /** The spectrum lines of the last 100 ms (prf / 16 lines a second): a pulsatile peak over the baseline bin 64. */
    private byte[] spectrum(double t) {
        int prf = family.equals("store") ? pwPrfs[setting("pwPrf")] : dopplerPrfs[setting("zoom")];
        int lines = Math.max(1, Math.round(prf / 160f));
        double gain = setting("pwGain") / 100.0;
        byte[] spectrum = new byte[lines * BINS];
        for (int k = 0; k < lines; k++) {
            double peak = BINS / 2 + 63 * (0.15 + 0.6 * Math.pow(pulse(t - (lines - 1 - k) * 16.0 / prf) - 0.4, 2) / 0.36);
            for (int b = 0; b < BINS; b++) {
                double v = 200 * Math.exp(-Math.pow((b - peak) / 3, 2)) + (b > BINS / 2 && b < peak ? 60 : 0);
                spectrum[k * BINS + b] = (byte) Math.min(255, Math.round(v * gain));
            }
        }
        return spectrum;
    }
}

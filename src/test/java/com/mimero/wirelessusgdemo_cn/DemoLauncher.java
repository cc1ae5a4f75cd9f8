/*
 * One test method, run, reads the probe type and frame count from system properties. It then
 * follows the same user path as the WifiTest helpers: the app enables the chosen network, the test
 * reports it joined, then waits on the rule's connected flag and frame list. NATIVE graphics mode
 * renders real pixels, so the captured decor view holds what the screen draws. The qualifiers set
 * a 960 x 600 dp landscape screen.
 */
package com.mimero.wirelessusgdemo_cn;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimero.driver.FrameData;
import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.view.ImageSaver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the demo app under Robolectric, its host here, on a tablet-sized screen: starts the probe
 * stand-in, offers its network, opens the demo, joins the probe's network from the Wi-Fi popup as
 * a user would, lets live frames arrive, saves a screenshot to target/demo-screen.png and prints
 * what it saw. Not a test (surefire's default includes skip the name); README.md gives the command:
 * {@code mvn -B test -Dtest=DemoLauncher [-Dprobe=SS-3C] [-Dframes=30]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-large-land")
public class DemoLauncher {
    /**
     * Names indexed by FrameData.mode: 0 is B, 1 is B/M, 5 is Color, 6 is PDI and 7 is PW. A mode
     * above 7 would throw when printed.
     */
    private static final String[] MODES = {"B", "B/M", "", "", "", "Color", "PDI", "PW"};

    @Rule
    public ProbeRule rule = new ProbeRule();

    @Test
    public void run() throws Exception {
        // Defaults to SL-1 and 20 frames when the -D properties are not given.
        String type = System.getProperty("probe", "SL-1");
        int frames = Integer.getInteger("frames", 20);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rule.startProbe(type);
        // The probe's network is in the scan results, but the device has not joined it yet.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        WirelessUSGActivity demo = rule.launch();

        rule.view(R.id.button_wifi).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The adapter's items are SSID strings, so the row is found by equality with the probe's
        // SSID.
        list.performItemClick(null, position(list.getAdapter(), rule.probe.ssid), 0);
        // The system joins the network the app enabled.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // The network the tap added is the only configured one. Its SSID carries quotes that the
        // connection info does not.
        shadowOf(joined).setSSID(wifi.getConfiguredNetworks().get(0).SSID.replace("\"", ""));
        shadowOf(wifi).setConnectionInfo(joined);

        rule.waitUntil("the probe", () -> Boolean.TRUE.equals(rule.connected));
        // Counts every frame the rule recorded since launch.
        rule.waitUntil(frames + " frames", () -> rule.frames.size() >= frames);

        View screen = demo.getWindow().getDecorView();
        Bitmap shot = ImageSaver.capture(screen);
        // A relative path, so the file is written under target of the working directory.
        File file = new File("target/demo-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrameData last = rule.frames.get(rule.frames.size() - 1);
        System.out.println("Probe " + type + " on " + ((TextView) rule.view(R.id.wifilabel)).getText()
                + ": " + rule.frames.size() + " frames received, mode " + MODES[last.mode]
                + ", " + (Boolean.TRUE.equals(rule.live) ? "live" : "frozen")
                + ", image " + last.scanInfo.getImageWidth() + " x " + last.scanInfo.getImageHeight() + " px");
        System.out.println("Screenshot " + shot.getWidth() + " x " + shot.getHeight() + ": " + file.getAbsolutePath());
    }

    private static int position(ListAdapter adapter, String ssid) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (ssid.equals(adapter.getItem(i))) return i;
        }
        // Stops the run when the popup does not list the probe's network.
        throw new AssertionError("the Wi-Fi popup does not list " + ssid);
    }
}

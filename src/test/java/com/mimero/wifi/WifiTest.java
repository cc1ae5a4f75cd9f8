/*
 * Exercises the demo's Wi-Fi button. offerProbe starts an SL-1 ProbeStandIn and replaces the scan
 * with four networks while the device is joined to none. openPopup launches the demo if needed and
 * clicks the button. systemJoinsEnabledNetwork plays the system's part by reporting the network
 * the app last enabled as joined. Tests then wait on the rule's connected flag or the label. The
 * Wi-Fi disable flag is static and outlives a test, so enableWifi resets it after each one.
 */
package com.mimero.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;
import com.mimero.wirelessusgkit.view.AppPreferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi button, its popup and the remembered network, with the stand-in probe. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    @Rule
    public ProbeRule rule = new ProbeRule();
    /**
     * The same WifiManager the app uses, so the shadow's scan, connection and enabled network are
     * shared with it.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    @After
    public void enableWifi() {
        WirelessUSGSetting.disableWifiConnection(false);
    }

    @Test
    public void popupListsOnlyProbeNetworks() throws Exception {
        offerProbe();
        // Marks the second probe network connected through the recorder alone, without joining it.
        // The popup's status column must follow that recorder.
        WifiStateRecorder.getInstance(null).recordState("SS-1_0002", "wifi_connected");
        ListView list = openPopup();
        // From the four scan results the popup keeps one row per probe network: the repeated SSID
        // appears once and HomeNet is left out. Each row is text1 and text2 joined by a space.
        assertEquals(Arrays.asList("SL-1_5A01 Not connected", "SS-1_0002 Connected"), rows(list));
    }

    @Test
    public void tappingANetworkJoinsItAndTheProbeConnects() throws Exception {
        offerProbe();
        // Position 0 is the first row, SL-1_5A01. Choosing it must close the popup.
        openPopup().performItemClick(null, 0, 0);
        assertFalse(latestPopup().isShowing());
        // The app only enables the network, so the test reports the device as joined before the
        // probe can connect.
        systemJoinsEnabledNetwork();
        rule.waitUntil("the probe", () -> Boolean.TRUE.equals(rule.connected));
        rule.waitUntil("the label", () -> ((TextView) rule.view(R.id.wifilabel)).getText().toString().equals("SL-1_5A01"));
        assertEquals("SL-1_5A01 Connected", rows(openPopup()).get(0));
    }

    @Test
    public void rememberedNetworkIsJoinedOnResumeAndLeftOnExit() throws Exception {
        offerProbe();
        // commit() writes synchronously, so the remembered network is stored before the activity
        // first resumes.
        AppPreferences.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("lastConnectWifi", "SL-1_5A01").commit();
        rule.launch();
        // The join is done off the main thread at resume, so the test waits until the shadow has
        // recorded an enabled network.
        rule.waitUntil("the resume thread to join", () -> shadowOf(wifi).getLastEnabledNetwork() != null);
        systemJoinsEnabledNetwork();
        rule.waitUntil("the probe", () -> Boolean.TRUE.equals(rule.connected));

        FragmentManager fragments = rule.activity.getSupportFragmentManager();
        // Removing the fragment must remove the configured network, record it as not connected and
        // drop the WifiConnector instance.
        fragments.beginTransaction().remove(fragments.getFragments().get(0)).commitNow();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals("wifi_not_connected", WifiStateRecorder.getInstance(null).getState("SL-1_5A01"));
        assertNull(WifiConnector.getInstance(null));
    }

    @Test
    public void disabledWifiOnlyCallsBack() {
        rule.launch();
        List<String> calls = new ArrayList<>();
        // The proxy records the name of every callback method invoked on it, in call order.
        WirelessUSGSetting.registerCallback((WirelessUSGCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WirelessUSGCallback.class}, (proxy, method, args) -> calls.add(method.getName())));
        WirelessUSGSetting.disableWifiConnection(true);
        rule.view(R.id.button_wifi).performClick();
        // With Wi-Fi connections disabled, the button only reports onWifiConnecting and opens no
        // popup.
        assertEquals(Arrays.asList("onWifiConnecting"), calls);
        assertNull(latestPopup());
    }

    @Test
    public void comingBackFromTheLocationSettingsDoesNotReopenThem() throws Exception {
        // With location off, the launch must start the location settings screen.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        offerProbe();
        rule.launch();
        Intent settings = shadowOf(rule.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The result arrives between pause and resume, as on return from another activity. The
        // resume after it must not start the settings screen again.
        rule.controller.pause();
        shadowOf(rule.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        rule.controller.resume();
        assertNull(shadowOf(rule.activity).getNextStartedActivity());
    }

    /** The stand-in's network among others in the scan, not joined yet. */
    private void offerProbe() throws Exception {
        rule.startProbe("SL-1");
        List<ScanResult> results = new ArrayList<>();
        // SL-1_5A01 appears twice, HomeNet is not a probe network and SS-1_0002 is another probe's
        // network, so the popup's filtering and de-duplication both get exercised.
        for (String ssid : new String[] {"SL-1_5A01", "HomeNet", "SS-1_0002", "SL-1_5A01"}) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
        // An empty WifiInfo replaces the one startProbe set, so the device starts joined to no
        // network.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** What Android does after enableNetwork: the device is on that network. */
    private void systemJoinsEnabledNetwork() {
        // first is the network id the app passed to enableNetwork. The configuration keeps the
        // SSID in double quotes, which the connection info does not carry.
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(config.SSID.replace("\"", ""));
        shadowOf(wifi).setConnectionInfo(info);
    }

    private ListView openPopup() {
        // Launches only on first use, so a later call reopens the popup in the same activity.
        if (rule.activity == null) rule.launch();
        rule.view(R.id.button_wifi).performClick();
        assertTrue(latestPopup().isShowing());
        return (ListView) latestPopup().getContentView();
    }

    private static PopupWindow latestPopup() {
        // Null when no popup has been shown yet, which the disabled-Wi-Fi test relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) item.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) item.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }
}

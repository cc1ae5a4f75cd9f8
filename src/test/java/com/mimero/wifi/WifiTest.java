package com.mimero.wifi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimero.wirelessusgdemo_cn.WirelessUSGActivity;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;
import com.mimero.wirelessusgkit.view.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private WifiManager wifi;
    private ActivityController<WirelessUSGActivity> controller;

    @Before
    public void offerNetworks() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : new String[] {"SL-1_0001", "HomeNet", "SS-1_0002", "SL-1_0001", "XL-1_0003"}) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    @After
    public void close() {
        WirelessUSGSetting.disableWifiConnection(false);
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    @Test
    public void wifiButtonListsProbeNetworksWithTheirState() {
        WifiStateRecorder.getInstance(null).recordState("SS-1_0002", "wifi_connected");
        ListView list = openPopup();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList("SL-1_0001 Not connected", "SS-1_0002 Connected"),
                Arrays.asList(row(list, 0), row(list, 1)));
    }

    @Test
    public void tappingANetworkJoinsIt() {
        ListView list = openPopup();
        list.performItemClick(null, 1, 1);
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"SS-1_0002\"", config.SSID);
        assertEquals(config.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertFalse(latestPopup().isShowing());
    }

    @Test
    public void rememberedNetworkIsJoinedOnResumeAndLeftOnExit() throws InterruptedException {
        AppPreferences.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("lastConnectWifi", "SL-1_0001").commit();
        launch();
        // The fragment joins it from a thread 500 ms after resume. Earlier tests' threads wake by
        // then too; they see this activity through the static WirelessUSGFragment.theActivity.
        Thread.sleep(1500);
        assertEquals("\"SL-1_0001\"", wifi.getConfiguredNetworks().get(0).SSID);

        WifiStateRecorder.getInstance(null).recordState("SL-1_0001", "wifi_connected");
        controller.pause().stop().destroy();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals("wifi_not_connected", WifiStateRecorder.getInstance(null).getState("SL-1_0001"));
        assertNull(WifiConnector.getInstance(null));
    }

    @Test
    public void disabledWifiOnlyCallsBack() {
        Activity activity = launch();
        List<String> calls = new ArrayList<>();
        WirelessUSGSetting.registerCallback((WirelessUSGCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WirelessUSGCallback.class}, (proxy, method, args) -> calls.add(method.getName())));
        WirelessUSGSetting.disableWifiConnection(true);
        activity.findViewById(R.id.button_wifi).performClick();
        assertEquals(Arrays.asList("onWifiConnecting"), calls);
        assertNull(latestPopup());
    }

    private Activity launch() {
        controller = Robolectric.buildActivity(WirelessUSGActivity.class).setup();
        return controller.get();
    }

    private ListView openPopup() {
        Activity activity = launch();
        activity.findViewById(R.id.button_wifi).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String row(ListView list, int position) {
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(android.R.id.text1)).getText() + " "
                + ((TextView) item.findViewById(android.R.id.text2)).getText();
    }
}

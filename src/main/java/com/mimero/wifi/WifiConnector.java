/*
 * Handles the device's Wi-Fi through WifiManager, using the application context. It lists scan
 * results whose SSID begins with a listed probe type, joins a network by finding or adding an open
 * configuration, and leaves one by removing it. getInstance with a context creates or refreshes
 * the singleton, with null it only returns it, and release clears it. Until setProbeList is
 * called, no network counts as a probe.
 */
package com.mimero.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the probes' Wi-Fi networks (an SSID that starts with a probe type) and joins or leaves
 * them through WifiManager. Probe networks are open. After release, getInstance(null) is null
 * until a context creates the connector again.
 */
public class WifiConnector {
    private static WifiConnector instance;
    private Context context;
    private List<String> probeTypes = new ArrayList<>();

    public static synchronized WifiConnector getInstance(Context context) {
        if (context != null) {
            if (instance == null) instance = new WifiConnector();
            // Keeps the application context, not the caller's, so the singleton does not hold on
            // to an activity.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public void startScan() {
        wifi().startScan();
    }

    public void setProbeList(ArrayList<String> probes) {
        // The list is stored, not copied, so later changes to it change which SSIDs match.
        probeTypes = probes;
    }

    /** The SSIDs of the last scan that start with a probe type, each once, in scan order. */
    public List<String> getProbeNetworks() {
        List<String> ssids = new ArrayList<>();
        for (ScanResult result : wifi().getScanResults()) {
            // An SSID seen from several access points is listed once.
            if (!ssids.contains(result.SSID) && isProbe(result.SSID)) ssids.add(result.SSID);
        }
        return ssids;
    }

    /** Joins the network, adding an open configuration for it unless one exists. */
    public void connect(String ssid) {
        int id = networkId(ssid);
        if (id == -1) {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration holds SSIDs in quotes; networkId compares in the same quoted form.
            config.SSID = "\"" + ssid + "\"";
            // No key management, so the network is joined open.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            id = wifi().addNetwork(config);
        }
        // true asks the system to disable the other networks while joining this one.
        wifi().enableNetwork(id, true);
    }

    /** Leaves the network and forgets its configuration, so the device does not rejoin it. */
    public void disconnect(String ssid) {
        int id = networkId(ssid);
        // A network with no configuration is left alone.
        if (id != -1) wifi().removeNetwork(id);
    }

    public void release() {
        // Locks the class, the same monitor the static synchronized getInstance uses, so release
        // and creation cannot interleave.
        synchronized (WifiConnector.class) {
            instance = null;
        }
    }

    private boolean isProbe(String ssid) {
        for (String type : probeTypes) {
            // Prefix match: a type that is the prefix of another type matches that type's networks
            // too.
            if (ssid.startsWith(type)) return true;
        }
        return false;
    }

    private int networkId(String ssid) {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) return config.networkId;
        }
        return -1;
    }

    private WifiManager wifi() {
        // Looked up on every call; needs the context that getInstance(context) set.
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}

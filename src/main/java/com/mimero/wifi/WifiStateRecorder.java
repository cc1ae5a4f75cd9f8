/*
 * Keeps one state string per SSID in a HashMap on a process-wide singleton. recordState overwrites
 * the old value, and getState falls back to NOT_CONNECTED. The context argument is not used.
 */
package com.mimero.wifi;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The last recorded state of each probe network, "wifi_connected" or "wifi_not_connected", kept
 * for the life of the process.
 */
public class WifiStateRecorder {
    public static final String CONNECTED = "wifi_connected";
    public static final String NOT_CONNECTED = "wifi_not_connected";
    private static WifiStateRecorder instance;
    private final Map<String, String> states = new HashMap<>();

    public static synchronized WifiStateRecorder getInstance(Context context) {
        if (instance == null) instance = new WifiStateRecorder();
        return instance;
    }

    public void recordState(String ssid, String state) {
        // HashMap accepts nulls, so a null ssid or state is stored like any other; a null state
        // later reads as not connected.
        states.put(ssid, state);
    }

    /** The state last recorded for the network; not connected if none was. */
    public String getState(String ssid) {
        String state = states.get(ssid);
        return state == null ? NOT_CONNECTED : state;
    }
}

/*
 * Builds a focusable PopupWindow that lists the probe SSIDs from WifiConnector's last scan. Each
 * row's second line comes from WifiStateRecorder, and tapping a row joins that network. The list
 * is read before startScan, so it shows the previous results and the new scan serves the next
 * show().
 */
package com.mimero.wifi;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * The Wi-Fi button's popup: the probe networks of the last scan, each with its recorded state.
 * Tapping one joins it and closes the popup; the probe then connects through the device layer.
 */
public class WifiListPopup {
    private static WifiListPopup instance;

    public static synchronized WifiListPopup getInstance(Context context) {
        // The context is not used; one popup helper serves the whole process.
        if (instance == null) instance = new WifiListPopup();
        return instance;
    }

    /** Shows the list centred over the anchor and starts a new scan for the next time. */
    public void show(Activity activity, View anchor, int width, int height) {
        // Passing the activity creates or refreshes the connector, so it has a context before
        // getProbeNetworks runs.
        final WifiConnector connector = WifiConnector.getInstance(activity);
        final List<String> ssids = connector.getProbeNetworks();
        connector.startScan();
        ListView list = new ListView(activity);
        list.setBackgroundColor(0xFF333333);
        // The two-line row layout puts the SSID in text1 through the adapter, and getView fills
        // text2.
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, ssids) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                // Read on each bind, so a state recorded after the list was built shows when the
                // row is redrawn.
                boolean connected = WifiStateRecorder.getInstance(null).getState(getItem(position))
                        .equals(WifiStateRecorder.CONNECTED);
                ((TextView) item.findViewById(android.R.id.text2)).setText(connected ? "Connected" : "Not connected");
                return item;
            }
        });
        // Focusable, so it takes input focus until dismissed.
        final PopupWindow popup = new PopupWindow(list, width, height, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ssids is the list the adapter shows, so the position indexes it directly.
                connector.connect(ssids.get(position));
                popup.dismiss();
            }
        });
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}

package com.mimero.wifi;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class WifiListPopup {
    private static WifiListPopup instance;

    public static synchronized WifiListPopup getInstance(Context context) {
        if (instance == null) instance = new WifiListPopup();
        return instance;
    }

    public void show(Activity activity, View anchor, int width, int height) {}
}

/*
 * Every call opens the same private preferences file, "wirelessusg", so all readers and writers of
 * these settings share one store.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: the last joined probe network and the exam chosen per probe type.
 */
public class AppPreferences {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("wirelessusg", Context.MODE_PRIVATE);
    }
}

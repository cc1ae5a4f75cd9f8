package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("wirelessusg", Context.MODE_PRIVATE);
    }
}

package com.mimero.wirelessusgkit.view;

import android.app.Activity;

public class SettingActivity extends Activity {
}

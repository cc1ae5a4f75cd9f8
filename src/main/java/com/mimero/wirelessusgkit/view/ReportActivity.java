package com.mimero.wirelessusgkit.view;

import android.app.Activity;

public class ReportActivity extends Activity {
}

package com.mimero;

import com.mimero.wirelessusgdemo_cn.WirelessUSGActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        WirelessUSGActivity a = Robolectric.buildActivity(WirelessUSGActivity.class).setup().get();
        assertNotNull(a.findViewById(com.mimero.wirelessusgkit.R.id.image_area));
    }
}

/*
 * Covers the demo's hand-off to a main app. Patient details arrive as launch extras, and an image
 * and a report are saved from a frozen live view. SendToMainApp then asks for confirmation in an
 * AlertDialog before starting the main app with a JSON payload listing the saved files and the
 * patient. click presses a dialog button and idles the main looper so the choice is handled before
 * the asserts. The second test checks that confirming still finishes the demo when no activity can
 * receive the intent.
 */
package com.mimero.wirelessusgdemo_cn;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.view.WirelessUSGFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    @Rule
    public ProbeRule rule = new ProbeRule();

    @Test
    public void launchExtrasBecomeThePatientAndExitHandsTheSavesToTheMainApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rule.startProbe("SL-1");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), WirelessUSGActivity.class)
                .putExtra("Patient_ID", "P9").putExtra("Patient_Name", "Bo")
                .putExtra("Patient_Gender", 0).putExtra("Patient_Birth", "1980-02-03");
        // The activity is built from an explicit intent so the extras reach it. rule.launch() is
        // not used, so no recording listener is added and after() finds no controller to tear
        // down.
        WirelessUSGActivity demo = Robolectric.buildActivity(WirelessUSGActivity.class, launch).setup().get();
        // patientView is a static field on the fragment, read once setup has run.
        TextView name = WirelessUSGFragment.patientView.findViewById(R.id.patient_name_label);
        assertEquals("Name: Bo", name.getText().toString());
        View save = demo.findViewById(R.id.button_save_image);
        // Live, with a frame in the cine loop to save once frozen.
        TextView count = demo.findViewById(R.id.color_ex_count_label);
        // The count label must start with a digit from 1 to 9, so the cine loop holds at least one
        // frame; a label of 0 does not match.
        rule.waitUntil("a live frame", () -> demo.findViewById(R.id.button_gain_add).isEnabled()
                && count.getText().toString().matches("[1-9].*"));
        demo.findViewById(R.id.button_frezz).performClick();
        rule.waitUntil("the frozen image's save button", save::isEnabled);
        save.performClick();
        // The 8 x 8 bitmap is enough to produce the report file that the payload later lists
        // second.
        WirelessUSGFragment.saveReport(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        demo.SendToMainApp(null);
        // Cancelling must start nothing and leave the demo running.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(demo).getNextStartedActivity());
        assertFalse(demo.isFinishing());

        demo.SendToMainApp(null);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent sent = shadowOf(demo).getNextStartedActivity();
        assertEquals("uni.UNIE4CB9CC", sent.getPackage());
        assertTrue(demo.isFinishing());
        JSONObject payload = JSON.parseObject(sent.getStringExtra("data"));
        assertEquals(10200, payload.getIntValue("code"));
        JSONArray result = payload.getJSONObject("data").getJSONArray("result");
        // The result lists the saved image first and the report second. Both names are the patient
        // name followed by digits and underscores.
        assertEquals(2, result.size());
        assertTrue(result.getString(0), result.getString(0).matches(".*/Bo_[0-9_]+\\.png"));
        assertTrue(result.getString(1), result.getString(1).matches(".*/Bo_[0-9_]+_report\\.png"));
        // patientInfo is a string holding the launch extras, compared verbatim, so quote style and
        // key order must match exactly.
        assertEquals("{'Patient_Name':'Bo','Patient_ID':'P9','Patient_Gender':0,'Patient_Birth':'1980-02-03'}",
                payload.getJSONObject("data").getString("patientInfo"));
    }

    @Test
    public void exitWithoutTheMainAppClosesTheDemo() {
        WirelessUSGActivity demo = rule.launch();
        // checkActivities(true) makes starting an activity that nothing resolves fail, as when the
        // main app is absent. Confirming must still finish the demo.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        demo.SendToMainApp(null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(demo.isFinishing());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the button click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

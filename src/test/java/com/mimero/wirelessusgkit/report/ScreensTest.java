/*
 * Opens the report and settings activities the way the scan screen would, then checks what they
 * show from the values given to WirelessUSGSetting and from the intent. The report test sets the
 * patient, template, layout and two report images, follows the patient button's intent into
 * ReportActivity, then saves and checks the Recorder's report call. The settings test builds
 * SettingActivity from a hand-made intent to see the 5 GHz channel choices.
 */
package com.mimero.wirelessusgkit.report;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgdemo_cn.WirelessUSGActivity;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;
import com.mimero.wirelessusgkit.view.ReportActivity;
import com.mimero.wirelessusgkit.view.ReportImage;
import com.mimero.wirelessusgkit.view.ReportImageManager;
import com.mimero.wirelessusgkit.view.SettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public ProbeRule rule = new ProbeRule();

    @Test
    public void reportShowsThePatientTemplateImagesAndLayoutAndSaves() {
        // Location permissions are granted before the demo launches.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The demo enables the image list.
        WirelessUSGActivity demo = rule.launch();
        Recorder recorder = new Recorder();
        WirelessUSGSetting.registerCallback(recorder);
        // Patient_Gender 1 is shown as Female, and the birth year 2000 gives the age.
        WirelessUSGSetting.setPatientInfo("{'Patient_ID':'P7','Patient_Name':'Ann','Patient_Gender':1,'Patient_Birth':'2000-01-01'}");
        WirelessUSGSetting.setReportTemplate("Abdomen");
        WirelessUSGSetting.selectReportLayout(WirelessUSGSetting.REPORT_DESCRIBES);
        // Images are added straight to the ReportImageManager singleton, and the report lists
        // exactly these two.
        ReportImageManager.getInstance(null).addImage(new ReportImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        ReportImageManager.getInstance(null).addImage(new ReportImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        demo.findViewById(R.id.button_patient).performClick();
        // The click only records the intent. The test checks that it targets ReportActivity and
        // then builds the activity from it.
        Intent open = shadowOf(demo).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), open.getComponent().getClassName());

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, open).setup().get();
        assertEquals("Abdomen", text(report, R.id.report_title));
        assertEquals("Name: Ann", text(report, R.id.report_name));
        assertEquals("ID: P7", text(report, R.id.report_id));
        assertEquals("Sex: Female", text(report, R.id.report_sex));
        // The expected age is this year minus 2000. With a birthday at the very start of the year,
        // that is also the age in full years, so the check holds on any day.
        assertEquals("Age: " + (Calendar.getInstance().get(Calendar.YEAR) - 2000), text(report, R.id.report_age));
        assertEquals(2, ((LinearLayout) report.findViewById(R.id.report_images)).getChildCount());
        // REPORT_DESCRIBES hides the diagnosis part.
        assertEquals(View.GONE, report.findViewById(R.id.report_diagnosis_layout).getVisibility());

        report.findViewById(R.id.report_save).performClick();
        // Saving reports a file path and the patient JSON, with Patient_Name still in single
        // quotes.
        String[] call = recorder.last("report");
        assertTrue(call[2].contains("'Patient_Name':'Ann'"));
        View shown = report.findViewById(R.id.report_view);
        // The saved image is as tall as the report view, and saving also finishes the activity.
        assertEquals(shown.getHeight(), BitmapFactory.decodeFile(call[1]).getHeight());
        assertTrue(report.isFinishing());

        WirelessUSGSetting.selectReportLayout(WirelessUSGSetting.REPORT_DESCRIBES_DIAGNOSE);
        // The same intent is reused; the layout is read from WirelessUSGSetting when the activity
        // is created, so DESCRIBES_DIAGNOSE now shows the diagnosis part.
        report = Robolectric.buildActivity(ReportActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, report.findViewById(R.id.report_diagnosis_layout).getVisibility());
    }

    @Test
    public void settingsOfferTheFiveGhzChannelsToA5GhzProbe() {
        // The intent carries the current channel, the 5 GHz flag and the information switch, the
        // three extras read here.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("channel", 157).putExtra("is5g", true).putExtra("information", false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        Spinner channel = settings.findViewById(R.id.setting_channel);
        // A 5 GHz probe gets 5 channel choices with the current 157 selected, and information
        // starts unchecked from its extra.
        assertEquals(5, channel.getCount());
        assertEquals(157, channel.getSelectedItem());
        assertFalse(((CompoundButton) settings.findViewById(R.id.setting_information)).isChecked());
    }

    private static String text(Activity activity, int id) {
        // Casts to TextView, so an id of another view type would throw ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

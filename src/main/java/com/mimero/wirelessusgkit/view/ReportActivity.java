/*
 * Fills the report screen from shared static state: the fragment's current patient, the template
 * name, the report type and the shared image list. It then waits for a button. Save captures the
 * report view as an image, passes it to the fragment and closes; Cancel only closes.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;

import java.util.Calendar;
import java.util.Date;

/**
 * The report screen: the current patient, the template's name as the title, the report images when
 * the image list is enabled, descriptions, and diagnosis when the report layout asks for it. Save
 * renders the report to an image through WirelessUSGFragment.saveReport.
 */
public class ReportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_activity);
        // Read from the fragment's static field, which must be set before this screen opens.
        PatientInfo patient = WirelessUSGFragment.currentPatient;
        label(R.id.report_name, R.string.name, patient.getName());
        label(R.id.report_id, R.string.id, patient.getId());
        // Any gender other than 0 shows as female.
        label(R.id.report_sex, R.string.sex, getString(patient.getGender() == 0 ? R.string.Male : R.string.Female));
        label(R.id.report_age, R.string.age, String.valueOf(age(patient.getBirthday())));
        if (ReportTemplate.getTemplate() != null) {
            ((TextView) findViewById(R.id.report_title)).setText(ReportTemplate.getTemplate());
        }
        // The diagnosis layout shows only for the report type REPORT_DESCRIBES_DIAGNOSE; every
        // other type hides it.
        boolean diagnosis = WirelessUSGFragment.reportType == WirelessUSGSetting.REPORT_DESCRIBES_DIAGNOSE;
        ((LinearLayout) findViewById(R.id.report_diagnosis_layout)).setVisibility(diagnosis ? View.VISIBLE : View.GONE);

        LinearLayout images = (LinearLayout) findViewById(R.id.report_images);
        if (WirelessUSGFragment.enableReportImagesList) {
            ReportImageManager manager = ReportImageManager.getInstance(this);
            for (int i = 0; i < manager.getCount(); i++) {
                // Passing no view to reuse gets a fresh image view for each report image, spanning
                // the list's width.
                images.addView(manager.getView(i, null, images),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            images.setVisibility(View.GONE);
        }

        ((Button) findViewById(R.id.report_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View report = (LinearLayout) findViewById(R.id.report_view);
                // Focus is dropped first, so no field's focused state appears in the captured
                // image.
                report.clearFocus();
                WirelessUSGFragment.saveReport(ImageSaver.capture(report));
                finish();
            }
        });
        ((Button) findViewById(R.id.report_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Writes the label's string, one space and then the value.
     */
    private void label(int id, int name, String value) {
        ((TextView) findViewById(id)).setText(getString(name) + " " + value);
    }

    /**
     * Whole years from the birthday to today.
     */
    private static int age(Date birthday) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Moving the birthday forward by the year difference shows whether this year's birthday
        // has passed: for someone born in June, in March 24 years later the moved date still lies
        // ahead, so the result is 23.
        birth.add(Calendar.YEAR, age);
        return birth.after(today) ? age - 1 : age;
    }
}

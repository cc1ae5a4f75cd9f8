/*
 * Drives the scan screen through ProbeRule to check how the examination chooser follows the
 * connected probe type: the exam button's label, the popup list of exams, and what picking one
 * does. Each test starts a probe of a given type, launches the screen, and waits for a frame or
 * for the enabled button before touching the UI. A chosen exam is checked in four places: the next
 * frames' imaging values, the probe settings read back through rule.setting, the default saved in
 * ExaminationConfig, and the entries of the measure popup.
 */
package com.mimero.wirelessusgkit.config;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The examination button and popup with the stand-in probe. */
@RunWith(RobolectricTestRunner.class)
public class ExamScreenTest {
    /**
     * Each test gets a fresh ProbeRule, which is how these tests start the probe, launch the
     * screen and wait on frames and settings.
     */
    @Rule
    public ProbeRule rule = new ProbeRule();

    @Test
    public void connectedProbeShowsItsExamsAndDefault() throws Exception {
        connect("SL-1S");
        // The test waits for the button to be enabled before reading its text, so the label
        // checked is the one shown after connecting.
        rule.waitUntil("the exam button", () -> rule.view(R.id.btn_examinations).isEnabled());
        assertEquals("Small parts", ((Button) rule.view(R.id.btn_examinations)).getText().toString());
        ListView exams = openExams();
        // SL-1S gets the same seven-exam list as SL-3T in ExaminationConfigTest. Index 5 of that
        // list is thyroid, shown here as "Thyroid".
        assertEquals(7, exams.getAdapter().getCount());
        assertEquals("Thyroid", ((TextView) exams.getAdapter().getView(5, null, exams)).getText().toString());
    }

    @Test
    public void chosenExamAppliesItsPresetIsSavedAndSetsTheMeasureMenu() throws Exception {
        connect("SS-1S");
        rule.waitUntil("the exam button", () -> rule.view(R.id.btn_examinations).isEnabled());
        // Before any exam is picked, the SS-1S measure menu holds the CRL gestation entry. The
        // entry is gone once abdomen is chosen below.
        assertNotNull(openMeasureMenu().findViewById(R.id.measure_ga_crl));

        // Clicking position 0 picks this probe's first exam, which is abdomen.
        openExams().performItemClick(null, 0, 0);
        assertEquals("Abdomen", ((Button) rule.view(R.id.btn_examinations)).getText().toString());
        // The preset is seen only in the next frame's gain, depth index, focus and dynamic range.
        rule.nextFrame("the abdomen preset", f -> f.gain == 66 && f.depthIndex == 3 && f.focus == 2 && f.dynamicRange == 70);
        // The choice is stored as the SS-1S default under the key "abdomen", not under the label
        // text.
        assertEquals("abdomen", ExaminationConfig.getInstance(null).getDefaultExam("SS-1S"));
        assertNull(openMeasureMenu().findViewById(R.id.measure_ga_crl));
    }

    @Test
    public void cardiacExamTurnsCardiacModeOn() throws Exception {
        connect("SC-1S");
        // Nothing is clicked: the SC-1S default exam alone switches cardiac mode on when the probe
        // connects.
        rule.waitUntil("cardiac mode on", () -> rule.setting("cardiac") == 1);
    }

    @Test
    public void savedExamIsAppliedOnConnectAndAnotherExamTurnsCardiacModeOff() throws Exception {
        // The exam is saved before the probe starts and the screen launches. Connecting therefore
        // applies this saved exam rather than the cardiac default of the SC family.
        ExaminationConfig.getInstance(RuntimeEnvironment.getApplication()).saveExam("SC-2C", "abdomen");
        // The probe starts with cardiac mode already on, so the test can see the abdomen exam turn
        // it off.
        rule.startProbe("SC-2C").set("cardiac", 1);
        rule.launch();
        rule.nextFrame("the abdomen preset", f -> f.gain == 66 && f.depthIndex == 3);
        assertEquals(0, rule.setting("cardiac"));
        assertEquals("Abdomen", ((Button) rule.view(R.id.btn_examinations)).getText().toString());
        rule.waitUntil("the exam button", () -> rule.view(R.id.btn_examinations).isEnabled());
        openExams().performItemClick(null, 0, 0);
        // For SC-2C, position 0 is the cardiac exam, which sets cardiac mode back to 1.
        rule.waitUntil("cardiac mode chosen", () -> rule.setting("cardiac") == 1);
        openExams().performItemClick(null, 1, 0);
        // Picking position 1 clears cardiac mode and turns harmonic on. Both are polled in one
        // condition, so the order in which they arrive does not matter.
        rule.waitUntil("cardiac mode cleared", () -> rule.setting("cardiac") == 0 && rule.setting("harmonic") == 1);
    }

    /**
     * Starts a probe of the given type, launches the screen and blocks until any frame arrives, so
     * the connection is up before a test looks at the UI.
     */
    private void connect(String type) throws Exception {
        rule.startProbe(type);
        rule.launch();
        rule.nextFrame("a frame", f -> true);
    }

    /**
     * Must follow the click directly, because it takes whichever popup was shown last.
     */
    private ListView openExams() {
        rule.view(R.id.btn_examinations).performClick();
        return latestPopup().getContentView().findViewById(R.id.examinations_lv);
    }

    /**
     * Returns the whole popup content so a test can look up any menu entry by id.
     */
    private View openMeasureMenu() {
        rule.view(R.id.button_measure).performClick();
        return latestPopup().getContentView();
    }

    /**
     * Robolectric records the most recently shown popup for the application; both open helpers
     * read it.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}

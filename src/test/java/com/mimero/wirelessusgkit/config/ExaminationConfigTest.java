package com.mimero.wirelessusgkit.config;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mimero.wirelessusgkit.view.ExamSpinnerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExaminationConfigTest {
    private Context app;
    private ExaminationConfig config;

    @Before
    public void load() {
        app = RuntimeEnvironment.getApplication();
        config = ExaminationConfig.getInstance(app);
    }

    @Test
    public void probeFamiliesGiveTheirExamsAndDefault() {
        assertEquals(Arrays.asList("small_parts", "vascular", "musculoskeletal", "nerve", "breast", "thyroid", "lung"),
                config.getExamList("SL-3T"));
        assertEquals("small_parts", config.getDefaultExam("SL-3T"));
        assertEquals("cardiac", config.getDefaultExam("SC-2C"));
        assertTrue(config.getExamList("SC-2C").contains("cardiac"));
        List<String> convex = config.getExamList("SS-3HS");
        assertEquals(6, convex.size());
        assertTrue(convex.contains("obstetric"));
        assertEquals("obstetric", config.getDefaultExam("SS-3HS"));
        assertNull(config.getExamList("-"));
    }

    @Test
    public void savedExamIsTheDefaultOfItsProbeTypeOnly() {
        config.saveExam("SS-1", "lung");
        assertEquals("lung", ExaminationConfig.getInstance(null).getDefaultExam("SS-1"));
        assertEquals("obstetric", config.getDefaultExam("SS-2"));
    }

    /** Every exam needs a string of its name, and presets use only the settings the probe takes. */
    @Test
    public void everyExamHasAStringAndValidSettings() {
        Map<String, int[]> ranges = new LinkedHashMap<>();
        ranges.put("gain", new int[] {0, 100});
        ranges.put("zoom", new int[] {0, 3});
        ranges.put("focus", new int[] {0, 3});
        ranges.put("dr", new int[] {40, 110});
        ranges.put("enhance", new int[] {0, 4});
        ranges.put("harmonic", new int[] {0, 1});
        for (String type : new String[] {"SL-1", "SC-1S", "SS-1"}) {
            for (String exam : config.getExamList(type)) {
                assertNotEquals(exam, 0, app.getResources().getIdentifier(exam, "string", app.getPackageName()));
                for (Map.Entry<String, Integer> e : config.getExamSettings(type, exam).entrySet()) {
                    int[] range = ranges.get(e.getKey());
                    assertTrue(type + " " + exam + " " + e, range != null && e.getValue() >= range[0] && e.getValue() <= range[1]);
                }
            }
        }
    }

    @Test
    public void examListShowsThePlaceholderAsIs() {
        ExamSpinnerAdapter adapter = new ExamSpinnerAdapter(app, Arrays.asList("Examination"));
        assertEquals("Examination", ((TextView) adapter.getView(0, null, new FrameLayout(app))).getText().toString());
    }
}

/*
 * Checks ExaminationConfig's exam lists and defaults per probe type, read straight from the
 * singleton without any screen.
 */
package com.mimero.wirelessusgkit.config;

import android.content.Context;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExaminationConfigTest {
    private Context app;
    private ExaminationConfig config;

    @Before
    public void load() {
        app = RuntimeEnvironment.getApplication();
        // The instance is fetched with the application here. Later calls pass null and read back
        // the same saved default.
        config = ExaminationConfig.getInstance(app);
    }

    @Test
    public void probeFamiliesGiveTheirExamsAndDefault() {
        // The exam list follows the probe family in the type string. SL types get this seven-exam
        // linear list. SC types include cardiac and default to it. SS types get six exams with
        // obstetric as the default. An unknown type such as "-" gives null rather than an empty
        // list.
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
        // The save is keyed by the exact type string: SS-1 now defaults to lung, while SS-2 of the
        // same family keeps obstetric.
        config.saveExam("SS-1", "lung");
        assertEquals("lung", ExaminationConfig.getInstance(null).getDefaultExam("SS-1"));
        assertEquals("obstetric", config.getDefaultExam("SS-2"));
    }
}

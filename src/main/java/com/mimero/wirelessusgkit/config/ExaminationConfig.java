package com.mimero.wirelessusgkit.config;

import android.content.Context;

import com.mimero.driver.ScanInfo;

import java.util.List;
import java.util.Map;

/**
 * Exam presets per probe type.
 */
public class ExaminationConfig {
    private static ExaminationConfig instance;

    public static class ScanInfoListener implements ScanInfo.Listener {
        @Override
        public String getExamName(String probeType) { return null; }
    }

    public static synchronized ExaminationConfig getInstance(Context context) {
        if (instance == null) instance = new ExaminationConfig();
        return instance;
    }

    public void saveExam(String probeType, String exam) {}
    public Map<String, Integer> getExamSettings(String probeType, String exam) { return null; }
    public List<String> getExamList(String probeType) { return null; }
    public String getDefaultExam(String probeType) { return null; }
}

/*
 * Loads exams.json once into a static instance and matches probe types by prefix. family() picks
 * the first matching family, exams() its list, and findExam the named entry. Presets become
 * ordered setting maps. The current exam is read from AppPreferences under "exam_" plus the probe
 * type, with the family default as fallback. The first getInstance call must pass a context so the
 * asset can be read; later calls may pass null.
 */
package com.mimero.wirelessusgkit.config;

import android.content.Context;

import com.mimero.driver.ScanInfo;
import com.mimero.wirelessusgkit.assets.AssetReader;
import com.mimero.wirelessusgkit.view.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exam presets per probe type, read from assets/exams.json. The file lists families of probe
 * types; the first family whose prefix starts the probe type holds that type's exams in menu order,
 * its default exam, and each exam's preset (setting name to value, "name" aside). The exam last
 * chosen for a probe type is saved in AppPreferences and is that type's default from then on.
 * A family's default exam keeps the probe's power-on settings, so a new probe's image changes only
 * when another exam is chosen.
 */
public class ExaminationConfig {
    private static ExaminationConfig instance;
    private final JSONArray families;
    private Context context;

    /** Tells the driver which exam is current for a probe type: the saved or default one. */
    public static class ScanInfoListener implements ScanInfo.Listener {
        @Override
        public String getExamName(String probeType) {
            // getInstance(null) only returns the existing instance, so the config must already
            // have been created with a context.
            return getInstance(null).getDefaultExam(probeType);
        }
    }

    public static synchronized ExaminationConfig getInstance(Context context) {
        if (instance == null) instance = new ExaminationConfig(context);
        // Swaps in the application context on every call that has one, so a short-lived activity
        // is not kept.
        if (context != null) instance.context = context.getApplicationContext();
        return instance;
    }

    private ExaminationConfig(Context context) {
        try {
            // A malformed file, or one without a families array, ends in IllegalStateException
            // carrying the asset path.
            families = new JSONObject(AssetReader.readAsset(context, "exams.json")).getJSONArray("families");
        } catch (JSONException e) {
            throw new IllegalStateException("assets/exams.json", e);
        }
    }

    public void saveExam(String probeType, String exam) {
        // apply() writes to disk in the background, but the next getDefaultExam already sees the
        // new value.
        AppPreferences.getPrefs(context).edit().putString("exam_" + probeType, exam).apply();
    }

    /** The preset of an exam of this probe type, or null if the type has no such exam. */
    public Map<String, Integer> getExamSettings(String probeType, String exam) {
        JSONObject preset = findExam(probeType, exam);
        if (preset == null) return null;
        // LinkedHashMap keeps the order that keys() yields, which setExamSettings then sends in.
        Map<String, Integer> settings = new LinkedHashMap<>();
        for (Iterator<String> keys = preset.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optInt turns a value that is not a number into 0. Example: {"name":"A","gain":60}
            // gives {gain=60}.
            if (!key.equals("name")) settings.put(key, preset.optInt(key));
        }
        return settings;
    }

    /** The exam names of this probe type in menu order, or null if no family matches it. */
    public List<String> getExamList(String probeType) {
        JSONArray exams = exams(probeType);
        if (exams == null) return null;
        List<String> names = new ArrayList<>();
        // An entry without a name is listed as an empty string.
        for (int i = 0; i < exams.length(); i++) names.add(exams.optJSONObject(i).optString("name"));
        return names;
    }

    /** The exam last saved for this probe type, else its family's default. */
    public String getDefaultExam(String probeType) {
        JSONObject family = family(probeType);
        // A family without a default gives an empty string, not null.
        String fallback = family == null ? null : family.optString("default");
        return AppPreferences.getPrefs(context).getString("exam_" + probeType, fallback);
    }

    private JSONObject family(String probeType) {
        for (int i = 0; i < families.length(); i++) {
            JSONObject family = families.optJSONObject(i);
            // Order matters: a short prefix listed before a longer one also takes the longer one's
            // types, and an empty prefix matches every type.
            if (probeType.startsWith(family.optString("prefix"))) return family;
        }
        return null;
    }

    private JSONArray exams(String probeType) {
        JSONObject family = family(probeType);
        return family == null ? null : family.optJSONArray("exams");
    }

    private JSONObject findExam(String probeType, String exam) {
        JSONArray exams = exams(probeType);
        // The null check in the loop condition lets an unknown probe type fall through to null.
        for (int i = 0; exams != null && i < exams.length(); i++) {
            if (exams.optJSONObject(i).optString("name").equals(exam)) return exams.optJSONObject(i);
        }
        return null;
    }
}

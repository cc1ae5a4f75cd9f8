package com.mimero.driver;

/**
 * What a probe is, from its hello.
 */
public class ScanInfo {
    public interface Listener {
        String getExamName(String probeType);
    }

    public static class DepthConfig {
        public int[] depths;
        public float getSampleRate(int index) { return 0; }
    }

    public static class Transducer {
        public float frequency, harmonicFrequency;
    }

    public static void setListener(Listener listener) {}

    public String ssid;
    public int channel;
    public DepthConfig depthConfig = new DepthConfig();
    public Transducer transducer = new Transducer();

    public String getProbeType() { return null; }
    public String getExamName(String probeType) { return null; }
    public boolean supportsExam() { return false; }
    public boolean isEnhanced() { return false; }
    public boolean supportsBiopsy() { return false; }
    public boolean usesSettingsStore() { return false; }
    public boolean usesColorScan() { return false; }
    public boolean isFlipped() { return false; }
    public boolean isLinear() { return false; }
    public boolean is5GHz() { return false; }
}

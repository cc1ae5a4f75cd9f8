/*
 * Smooths B/M echo lines by averaging each frame with the last stored result, one process-wide
 * instance. DeviceManager calls persist for mode 1 frames and stop when a probe connects.
 */
package com.mimero.driver;

/**
 * Persistence of B/M frames: each B/M frame's echo lines are averaged with the previous B/M
 * frame's, which calms the 2-D reference image while the M line runs. stop() ends the run, so the
 * next one (a new B/M mode or a return to live) starts from its own first frame.
 */
public class BModeController {
    private static BModeController instance;
    /**
     * The last result returned, which is already averaged, so older frames fade by half at each
     * new frame; null after stop.
     */
    private byte[] last;

    public static synchronized BModeController getInstance() {
        if (instance == null) instance = new BModeController();
        return instance;
    }

    synchronized byte[] persist(byte[] echo) {
        if (last != null && echo != null && last.length == echo.length) {
            byte[] mean = new byte[echo.length];
            // Unsigned mean rounded down: last 200 and echo 101 give (200 + 101) >> 1 = 150.
            for (int i = 0; i < echo.length; i++) mean[i] = (byte) (((last[i] & 0xFF) + (echo[i] & 0xFF)) >> 1);
            echo = mean;
        }
        // A null echo or one of another length is stored and returned unchanged, so averaging
        // restarts from it.
        return last = echo;
    }

    public synchronized void stop() {
        last = null;
    }
}

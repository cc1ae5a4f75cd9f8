/*
 * Keeps one shared rolling buffer of PW spectrum bytes. add() puts a frame's lines after the old
 * ones and drops the oldest bytes beyond 256 × 128. stop() empties the buffer. Both methods are
 * synchronized on the single instance, and add() swaps in a new array rather than editing the one
 * it returned before.
 */
package com.mimero.driver;

/**
 * The PW sweep: the spectrum lines of the newest PW frames, at most 256 lines of 128 bins, that
 * each PW frame carries as its samples. stop() ends the sweep, so the next live frame starts a new one.
 */
public class PwController {
    static final int LINES = 256, BINS = 128;
    private static PwController instance;
    private byte[] sweep = new byte[0];

    public static synchronized PwController getInstance() {
        if (instance == null) instance = new PwController();
        return instance;
    }

    /** Appends a frame's new lines and returns the sweep, newest line last. */
    synchronized byte[] add(byte[] lines) {
        // A null frame adds nothing but still returns a fresh copy of the sweep.
        if (lines == null) lines = new byte[0];
        // Example: a full 32768-byte sweep and 1280 new bytes give length 32768 and kept 31488, so
        // the 1280 oldest bytes fall off. If one frame holds more than 32768 bytes, kept is 0 and
        // only its newest 32768 bytes stay.
        int length = Math.min(LINES * BINS, sweep.length + lines.length), kept = Math.max(0, length - lines.length);
        byte[] next = new byte[length];
        System.arraycopy(sweep, sweep.length - kept, next, 0, kept);
        System.arraycopy(lines, lines.length - (length - kept), next, kept, length - kept);
        return sweep = next;
    }

    public synchronized void stop() {
        sweep = new byte[0];
    }
}

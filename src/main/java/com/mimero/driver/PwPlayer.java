/*
 * Turns the spectrum of each PW frame into 16-bit mono PCM at 8000 Hz and streams it through one
 * AudioTrack, created on the first frame that makes sound. Each output sample sums one sine per
 * bin, weighted by the bin's byte. The phases persist across frames, so the tones run on without a
 * jump. setPaused both blocks play() and pauses or resumes the track.
 */
package com.mimero.driver;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the Doppler sound of PW frames: the newest 100 ms of each frame's spectrum, every bin a
 * tone at its Doppler shift (bin 64 is zero flow, each bin prf / 128 Hz) as loud as the bin.
 */
public class PwPlayer {
    private static final int RATE = 8000;
    private static PwPlayer instance;
    private final double[] phases = new double[PwController.BINS];
    private AudioTrack track;
    private boolean paused;

    public static synchronized PwPlayer getInstance() {
        if (instance == null) instance = new PwPlayer();
        return instance;
    }

    public void playPwData(PwScanData data) { play(data.pwParams); }
    public void playFrame(ScanFrame frame) { play(frame.pwParams); }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
        if (track != null) {
            if (paused) track.pause();
            else track.play();
        }
    }

    private synchronized void play(FrameData.PwParams p) {
        int bins = PwController.BINS, total = p.samples == null ? 0 : p.samples.length / bins;
        // Returns with no sound when paused, when the frame holds no complete line, or when
        // lineDensity is not positive, which would divide by zero below.
        if (paused || total == 0 || p.lineDensity <= 0) return;
        int lines = Math.min(total, Math.max(1, Math.round(p.lineDensity / 10))), perLine = Math.round(RATE / p.lineDensity);
        byte[] pcm = new byte[lines * perLine * 2];
        for (int n = 0; n < lines * perLine; n++) {
            int line = total - lines + n / perLine;
            double sum = 0;
            for (int b = 0; b < bins; b++) {
                // A bin's pitch is |b − 64| × prf / 128 Hz, so bins the same distance either side
                // of the centre sound alike. The modulo keeps the phase below 2π.
                phases[b] = (phases[b] + 2 * Math.PI * Math.abs(b - bins / 2) * p.prf / bins / RATE) % (2 * Math.PI);
                sum += (p.samples[line * bins + b] & 0xFF) * Math.sin(phases[b]);
            }
            // Scaled by 8 and clamped to the 16-bit range; the two bytes below store it low byte
            // first.
            int v = (int) Math.max(-32768, Math.min(32767, sum * 8));
            pcm[2 * n] = (byte) v;
            pcm[2 * n + 1] = (byte) (v >> 8);
        }
        if (track == null) {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, RATE, AudioTrack.MODE_STREAM);
            track.play();
        }
        // The track's buffer is 8000 bytes, half a second of audio; a non-blocking write leaves
        // unwritten whatever does not fit now, so the caller is not held up.
        track.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
    }
}

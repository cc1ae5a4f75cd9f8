/*
 * Encodes frames drawn by the callback into an MP4 file with MediaCodec and MediaMuxer, one frame
 * per main-thread message. startRecording configures the encoder for NV12 input and opens the
 * muxer, and post chains the frame messages. encode feeds in each frame or the end of stream, and
 * drain moves the output to the muxer, starting the muxer when the encoder reports its format. The
 * single shared instance keeps all codec state in fields, so one recording runs at a time, and
 * setCallback must come before startRecording.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns the cine loop into an H.264 .mp4 in the save folder. Each frame is one message on the main
 * thread, so the fragment can redraw the frame and its progress label between frames: the callback
 * draws frame i, the frame is converted to YUV and encoded, and the muxer writes what the encoder
 * gives back. Then the callback's finishVideo and WirelessUSGFragment.postVideoing get the path.
 */
public class VideoRecorder {
    private static final String TAG = "VideoRecorder";
    private static final String MIME = "video/avc";
    /** The cine loop plays at 10 frames a second. */
    private static final int FRAME_RATE = 10;
    private static final long TIMEOUT_US = 10000;

    private static VideoRecorder instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WirelessUSGFragment.VideoRecordCallback callback;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int track;
    /**
     * True once the muxer has started; release stops the muxer only then, because MediaMuxer.stop
     * throws on a muxer that never started.
     */
    private boolean muxing;
    private String path;
    private int frameCount, width, height;

    public static synchronized VideoRecorder getInstance() {
        if (instance == null) instance = new VideoRecorder();
        return instance;
    }

    public void setCallback(WirelessUSGFragment.VideoRecordCallback callback) {
        this.callback = callback;
    }

    /**
     * Width and height must be even (the fragment passes multiples of 16).
     */
    public void startRecording(Activity activity, int frameCount, int width, int height) {
        this.frameCount = frameCount;
        this.width = width;
        this.height = height;
        path = ImageSaver.newFile(WirelessUSGFragment.PatientName, ".mp4").getPath();
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // For example, 640 × 480 gives 614400 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // A key frame every second, which is every 10 frames at FRAME_RATE.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // No video: the screen is restored and onSaveVideo is not called.
            Log.e(TAG, "start", e);
            // Frees whichever of codec and muxer was created before the failure; the callback then
            // gets a null path.
            release();
            callback.finishVideo(null);
            return;
        }
        // Reset because the shared instance is reused for each recording.
        muxing = false;
        post(0);
    }

    private void post(final int index) {
        // Each message posts the next one, so other main-thread work, such as redrawing, runs
        // between frames.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (index < frameCount) {
                    encode(callback.captureFrame(index, width, height), index);
                    post(index + 1);
                } else {
                    // index equals frameCount here, so the end-of-stream marker gets the time just
                    // after the last frame.
                    encode(null, index);
                    release();
                    callback.finishVideo(path);
                    WirelessUSGFragment.postVideoing(path);
                }
            }
        });
    }

    /**
     * Queues one frame, or the end of the stream when frame is null, and writes what is ready.
     */
    private void encode(Bitmap frame, int index) {
        int input;
        // While no input buffer is free, output is drained without waiting so the encoder can free
        // one.
        while ((input = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        // At 10 frames a second, frame 3 is stamped 300000 µs.
        long timeUs = index * 1000000L / FRAME_RATE;
        if (frame == null) {
            codec.queueInputBuffer(input, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            byte[] yuv = toNv12(frame);
            ByteBuffer buffer = codec.getInputBuffer(input);
            buffer.clear();
            buffer.put(yuv);
            codec.queueInputBuffer(input, 0, yuv.length, timeUs, 0);
        }
        drain(frame == null);
    }

    /**
     * Writes the encoder's output to the muxer; at the end, waits for the end of the stream.
     */
    private void drain(boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Between frames a zero timeout takes only what is ready; at the end, the loop waits
            // until the end-of-stream buffer comes out.
            int output = codec.dequeueOutputBuffer(info, end ? TIMEOUT_US : 0);
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track can only be added from the encoder's output format, and the muxer must
                // start before any sample is written.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxing = true;
            } else if (output >= 0) {
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec-config buffers are skipped because the output format given to addTrack
                // carries them; empty buffers, and any output before the muxer starts, are
                // dropped.
                if (muxing && !config && info.size > 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(output), info);
                }
                // Every dequeued buffer goes back to the encoder, written or not, so the encoder
                // does not run out of output buffers.
                codec.releaseOutputBuffer(output, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (output == MediaCodec.INFO_TRY_AGAIN_LATER && !end) {
                return;
            }
        }
    }

    private void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            if (muxing) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
    }

    /**
     * ARGB to NV12 (a Y plane, then interleaved U and V for each 2x2 block), BT.601 video range.
     */
    private byte[] toNv12(Bitmap frame) {
        if (frame.getWidth() != width || frame.getHeight() != height) {
            // The encoder was configured for width × height, so a frame of any other size is
            // scaled to it first.
            frame = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        // A Y plane of width × height bytes plus half as many chroma bytes: 640 × 480 gives 307200
        // + 153600 = 460800.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // For example, white (255, 255, 255) gives Y = ((56100 + 128) >> 8) + 16 = 235,
                // and black gives 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2×2 block, not an average; uv
                // advances in raster order, so each block row's pairs follow the previous row's.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}

// Stand-in for the device's video encoder under Robolectric, used by the tests and the demo launcher; not product code.
package com.mimero.stubs;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * STAND-IN for the device's H.264 encoder, for the tests and the demo launcher; not product code.
 * Robolectric's default codec has 512-byte buffers, too small for a frame. This one takes an NV12
 * frame of a screen up to 1920 x 1200 px and hands it on as it is, so the host's muxer writes the
 * frames raw: a video file of n frames is n frames' bytes long.
 */
public final class VideoEncoderStandIn {
    static final int FRAME_BYTES = 1920 * 1200 * 3 / 2;

    private VideoEncoderStandIn() {}

    /** Registers the encoder for "video/avc", the type VideoRecorder asks for. */
    public static void register() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
    }
}

// Stand-in for the USB probe (a Robolectric shadow), used by the tests and the demo launcher; not product code.
package com.mimero.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the USB probe, for the tests and the demo launcher; not product code. A Robolectric
 * shadow of UsbDeviceConnection (use with {@code @Config(shadows = UsbProbeConnection.class)})
 * answering UsbDriver like the probe: control request 0xC2 powers it on (value 1) or off, each
 * command packet on the OUT endpoint (depth in byte 8) starts a frame of 128 echo lines of 512
 * bytes, rendered by a ProbeStandIn of type "USB", which IN transfers return 32 lines at a time;
 * between frames, and while off, lines are sync lines (AA 55 ...) that carry no data.
 */
@Implements(UsbDeviceConnection.class)
public class UsbProbeConnection {
    private final ProbeStandIn probe = new ProbeStandIn("USB");
    private final long start = System.nanoTime();
    private boolean powered;
    private byte[] frame;
    private int next = ProbeStandIn.LINES;

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0xC2) powered = value == 1;
        // Always 0 with the buffer untouched; the real class returns the bytes transferred, or a
        // negative value on failure.
        return 0;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * Always reports the full length and ignores timeout; the real class can return less, or a
     * negative value on failure.
     */
    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        int lineSize = ProbeStandIn.SAMPLES;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (powered && length == 16 && buffer[offset] == 0x5F) {
                probe.set("zoom", buffer[offset + 8]);
                frame = probe.echo((System.nanoTime() - start) / 1e9);
                next = 0;
            }
            return length;
        }
        for (int line = 0; line < length / lineSize; line++) {
            int at = offset + line * lineSize;
            if (next < ProbeStandIn.LINES) {
                System.arraycopy(frame, next++ * lineSize, buffer, at, lineSize);
            } else {
                for (int i = 0; i < lineSize; i += 2) {
                    buffer[at + i] = (byte) 0xAA;
                    buffer[at + i + 1] = 0x55;
                }
            }
        }
        return length;
    }
}

/*
 * Calls ImageSaver.save directly with a tiny bitmap, a patient and a frame time, then checks the
 * DICOM file it reports through the Recorder. The file is parsed here as a 128-byte preamble, the
 * DICM prefix, and then explicit-VR little-endian elements collected into a map by tag. The checks
 * compare text values, 16-bit numbers and the raw pixel bytes.
 */
package com.mimero.wirelessusgkit.report;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mimero.driver.FrameData;
import com.mimero.wirelessusgkit.view.ImageSaver;
import com.mimero.wirelessusgkit.view.PatientInfo;
import com.mimero.wirelessusgkit.view.WirelessUSGFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ImageSaver's DICOM file and view capture. */
@RunWith(RobolectricTestRunner.class)
public class SavingTest {

    @Test
    public void dicomHoldsThePatientAndTheRgbPixels() throws Exception {
        PatientInfo patient = new PatientInfo();
        patient.setName("Ann Lee");
        patient.setId("P7");
        patient.setGender(1);
        // Calendar months count from 0, so month 4 is written as 05 in the birth date checked
        // below. Gender 1 is written as F.
        patient.setBirthday(new GregorianCalendar(1990, 4, 4).getTime());
        FrameData frame = new FrameData();
        // Only the frame time is set on the FrameData; its date is what the date value checked
        // below shows.
        frame.time = new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime();
        Bitmap bitmap = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        // Only the last of the three pixels is set. The other two stay 0 and give three zero bytes
        // each.
        bitmap.setPixel(2, 0, Color.rgb(10, 20, 30));
        Recorder recorder = new Recorder();
        // The first argument is null, and the save still reports its DICOM path through the
        // Recorder.
        ImageSaver.save(null, bitmap, patient, frame, "Ann Lee", recorder);

        String[] call = recorder.last("dcm");
        assertEquals(WirelessUSGFragment.getPatient(patient), call[2]);
        assertTrue(call[1].endsWith(".dcm"));
        byte[] bytes = Files.readAllBytes(new File(call[1]).toPath());
        // Bytes 128 to 131 hold the DICM prefix that follows the preamble.
        assertEquals("DICM", new String(bytes, 128, 4, StandardCharsets.US_ASCII));
        Map<Integer, byte[]> tags = read(bytes);
        assertEquals("1.2.840.10008.1.2.1", text(tags, 0x00020010));
        assertEquals("US", text(tags, 0x00080060));
        assertEquals("20240102", text(tags, 0x00080020));
        assertEquals("Ann Lee", text(tags, 0x00100010));
        assertEquals("P7", text(tags, 0x00100020));
        assertEquals("19900504", text(tags, 0x00100030));
        assertEquals("F", text(tags, 0x00100040));
        // The 16-bit values match the bitmap: 3 samples per pixel, 1 row, 3 columns and 8 bits.
        assertEquals(3, number(tags, 0x00280002));
        assertEquals("RGB", text(tags, 0x00280004));
        assertEquals(1, number(tags, 0x00280010));
        assertEquals(3, number(tags, 0x00280011));
        assertEquals(8, number(tags, 0x00280100));
        // 9 bytes of RGB, padded to an even length.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 10, 20, 30, 0}, tags.get(0x7FE00010));
    }

    /**
     * Parses from offset 132, after the preamble and prefix, to the end of the file. A tag seen
     * twice keeps its last value.
     */
    private static Map<Integer, byte[]> read(byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes, 132, bytes.length - 132).order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, byte[]> tags = new HashMap<>();
        while (in.hasRemaining()) {
            // Group, then element, each a little-endian 16-bit value, combined into one int such
            // as 0x00100010.
            int tag = (in.getShort() & 0xFFFF) << 16 | (in.getShort() & 0xFFFF);
            String vr = new String(new byte[] {in.get(), in.get()}, StandardCharsets.US_ASCII);
            int length;
            // OB values use the long form: two reserved bytes, then a 32-bit length. Every other
            // VR is read with a 16-bit length.
            if (vr.equals("OB")) {
                in.getShort();
                length = in.getInt();
            } else {
                length = in.getShort() & 0xFFFF;
            }
            // A length beyond the remaining bytes makes in.get throw BufferUnderflowException,
            // which fails the test.
            byte[] value = new byte[length];
            in.get(value);
            tags.put(tag, value);
        }
        return tags;
    }

    private static String text(Map<Integer, byte[]> tags, int tag) {
        // trim drops the space or zero padding that keeps values at an even length.
        return new String(tags.get(tag), StandardCharsets.UTF_8).trim();
    }

    private static int number(Map<Integer, byte[]> tags, int tag) {
        // Reads the first two bytes as an unsigned little-endian 16-bit number; any further bytes
        // are ignored.
        return (tags.get(tag)[0] & 0xFF) | (tags.get(tag)[1] & 0xFF) << 8;
    }
}

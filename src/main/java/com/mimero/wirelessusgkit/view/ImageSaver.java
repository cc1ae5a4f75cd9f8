/*
 * Saves screens in two ways. capture draws a view into a bitmap, and save writes it either as a
 * PNG (an image or a report) or as a DICOM file assembled byte by byte here. Both save methods
 * take a new file from newFile and write it with try-with-resources. On an IOException they log
 * and return with no callback, and they also skip the callback when it is null. The DICOM writer
 * builds the file meta group in its own buffer first, because the group length element written
 * before it must hold its byte count.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.mimero.driver.FrameData;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Captures views and writes the saved images, reports and DICOM files under external storage in
 * WirelessUSGFragment.defaultPath, then tells the callback the path and the patient JSON.
 */
public class ImageSaver {
    private static final int TYPE_REPORT = 2;
    private static final String TAG = "ImageSaver";
    private static final String US_IMAGE_STORAGE = "1.2.840.10008.5.1.4.1.1.6.1";
    private static final String EXPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";
    private static final String IMPLEMENTATION_UID = "2.25.184719575399800658404041341087595540067";

    /**
     * Draws the view, on white, into a bitmap of its size; null while the view has no size (frames
     * can arrive before the first layout, and each one is captured for onRealTimeImage).
     */
    public static Bitmap capture(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill makes transparent areas come out white, both in the PNG and in the RGB
        // pixel data, where alpha is dropped.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG and calls onSaveImage (type 1) or onSaveReport (type 2). Nothing
     * is called back when the file cannot be written.
     */
    public static void save(Activity activity, String patientName, Bitmap bitmap, int type, WirelessUSGCallback callback, String patient) {
        // Any type other than TYPE_REPORT is saved and reported as a plain image.
        File file = newFile(patientName, type == TYPE_REPORT ? "_report.png" : ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "save image", e);
            return;
        }
        // The file is already written at this point, so a null callback only skips the
        // notification.
        if (callback == null) {
            return;
        }
        if (type == TYPE_REPORT) {
            callback.onSaveReport(file.getPath(), patient);
        } else {
            callback.onSaveImage(file.getPath(), patient);
        }
    }

    /**
     * Writes the bitmap with the patient and the frame's time as a DICOM ultrasound image and calls
     * onSaveDcm.
     */
    public static void save(Activity activity, Bitmap bitmap, PatientInfo patient, FrameData frame, String patientName, WirelessUSGCallback callback) {
        File file = newFile(patientName, ".dcm");
        try (OutputStream out = new FileOutputStream(file)) {
            // A frame without a time is stamped with the current time.
            out.write(dicom(bitmap, patient, frame.time != null ? frame.time : new Date()));
        } catch (IOException e) {
            Log.e(TAG, "save dcm", e);
            return;
        }
        if (callback != null) {
            callback.onSaveDcm(file.getPath(), WirelessUSGFragment.getPatient(patient));
        }
    }

    /**
     * A new file in the save folder, named from the patient and the time.
     */
    static File newFile(String patientName, String suffix) {
        File dir = new File(Environment.getExternalStorageDirectory(), WirelessUSGFragment.defaultPath);
        // The result of mkdirs is ignored. If the folder cannot be made, opening the stream throws
        // FileNotFoundException, an IOException, and save returns.
        dir.mkdirs();
        // The milliseconds keep two saves in the same second from sharing a name. A name reads
        // patientName_, then the timestamp, then the suffix, and has no prefix when the name is
        // null or empty.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String prefix = patientName == null || patientName.isEmpty() ? "" : patientName + "_";
        return new File(dir, prefix + time + suffix);
    }

    /**
     * A DICOM Part 10 file in explicit VR little endian: file meta, patient, study, and the bitmap
     * as 8-bit RGB pixel data. Text is UTF-8 (ISO_IR 192), since patient names may not be ASCII.
     */
    private static byte[] dicom(Bitmap bitmap, PatientInfo patient, Date time) throws IOException {
        // The same instance UID goes into both the meta group and the dataset.
        String instance = newUid();
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        element(meta, 0x00020001, "OB", new byte[] {0, 1});
        element(meta, 0x00020002, "UI", text(US_IMAGE_STORAGE, true));
        element(meta, 0x00020003, "UI", text(instance, true));
        element(meta, 0x00020010, "UI", text(EXPLICIT_VR_LITTLE_ENDIAN, true));
        element(meta, 0x00020012, "UI", text(IMPLEMENTATION_UID, true));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 128-byte zero preamble followed by "DICM" starts the file.
        out.write(new byte[128]);
        out.write("DICM".getBytes(StandardCharsets.US_ASCII));
        // The value is the size of the meta buffer, which holds every meta element after this one.
        element(out, 0x00020000, "UL", number(meta.size(), 4));
        meta.writeTo(out);
        // Declares the character set used by the text elements that follow.
        element(out, 0x00080005, "CS", text("ISO_IR 192", false));
        element(out, 0x00080016, "UI", text(US_IMAGE_STORAGE, true));
        element(out, 0x00080018, "UI", text(instance, true));
        element(out, 0x00080020, "DA", text(format("yyyyMMdd", time), false));
        element(out, 0x00080030, "TM", text(format("HHmmss", time), false));
        element(out, 0x00080060, "CS", text("US", false));
        element(out, 0x00100010, "PN", text(patient.getName(), false));
        element(out, 0x00100020, "LO", text(patient.getId(), false));
        element(out, 0x00100030, "DA", text(format("yyyyMMdd", patient.getBirthday()), false));
        // Gender 0 is written as "M" and any other value as "F".
        element(out, 0x00100040, "CS", text(patient.getGender() == 0 ? "M" : "F", false));
        element(out, 0x0020000D, "UI", text(newUid(), true));
        // Study and series get fresh random UIDs on every save, so no two files share a study.
        element(out, 0x0020000E, "UI", text(newUid(), true));
        element(out, 0x00280002, "US", number(3, 2));
        element(out, 0x00280004, "CS", text("RGB", false));
        element(out, 0x00280006, "US", number(0, 2));
        // Rows come from the bitmap height and columns from its width, with three 8-bit samples
        // per pixel to match rgb().
        element(out, 0x00280010, "US", number(bitmap.getHeight(), 2));
        element(out, 0x00280011, "US", number(bitmap.getWidth(), 2));
        element(out, 0x00280100, "US", number(8, 2));
        element(out, 0x00280101, "US", number(8, 2));
        element(out, 0x00280102, "US", number(7, 2));
        element(out, 0x00280103, "US", number(0, 2));
        // Pixel data is OB, so it gets the 4-byte length. Its length is width × height × 3, which
        // is odd when width × height is odd, and element then pads it.
        element(out, 0x7FE00010, "OB", rgb(bitmap));
        return out.toByteArray();
    }

    private static void element(ByteArrayOutputStream out, int tag, String vr, byte[] value) throws IOException {
        // Example: the tag 0x00280010 is written as the bytes 28 00 10 00, group first and element
        // second, each in little-endian order.
        out.write(number(tag >>> 16, 2));
        out.write(number(tag & 0xFFFF, 2));
        out.write(vr.getBytes(StandardCharsets.US_ASCII));
        // Explicit VR: OB has two reserved bytes and a 4-byte length, the others a 2-byte length.
        int length = value.length + (value.length & 1);
        if (vr.equals("OB")) {
            out.write(new byte[2]);
            out.write(number(length, 4));
        } else {
            out.write(number(length, 2));
        }
        out.write(value);
        // The pad byte makes the written bytes match the even length declared above; for example,
        // a 5-byte value declares 6 and gets one zero.
        if ((value.length & 1) != 0) {
            out.write(0);
        }
    }

    /**
     * Values have an even length: UIDs are padded with a zero byte, text with a space.
     */
    private static byte[] text(String value, boolean uid) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // UIDs are returned unpadded because element adds the zero byte. Example: the text "F"
        // becomes "F " here.
        if (uid || (bytes.length & 1) == 0) {
            return bytes;
        }
        // A space is a single byte in UTF-8, so adding one turns an odd length even.
        return (value + " ").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] number(int value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Little-endian: number(0x1234, 2) gives the bytes 34 12.
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    private static byte[] rgb(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are read row by row with a stride of the full width, so index i is row i / width
        // and column i % width.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] bytes = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bytes[3 * i] = (byte) Color.red(pixels[i]);
            bytes[3 * i + 1] = (byte) Color.green(pixels[i]);
            bytes[3 * i + 2] = (byte) Color.blue(pixels[i]);
        }
        return bytes;
    }

    private static String format(String pattern, Date date) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * A UID under the 2.25 root, made from a random UUID.
     */
    private static String newUid() {
        // The 32 hex digits of the UUID are read as one unsigned 128-bit number and written in
        // decimal after the root.
        return "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
    }
}

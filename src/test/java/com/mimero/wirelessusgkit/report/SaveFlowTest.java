/*
 * Runs the saving paths of the scan screen end to end: a frozen image with its DICOM file, a video
 * of the cine frames, real-time images, and the settings screen's channel and information switch.
 * Most tests go through frozenScan, which sets the patient, starts an SL-1 probe, registers the
 * Recorder and freezes after live frames. Results are then checked in the Recorder's calls, the
 * files they name, the toasts, and the latest popup. Static screen values a test changes are put
 * back after each test.
 */
package com.mimero.wirelessusgkit.report;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimero.testing.ProbeRule;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;
import com.mimero.wirelessusgkit.view.ScanViewBase;
import com.mimero.wirelessusgkit.view.SettingActivity;
import com.mimero.wirelessusgkit.view.WirelessUSGFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving and settings through the demo, with the probe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SaveFlowTest {
    /**
     * This is single-quoted JSON. It comes back unchanged as the patient argument of every save
     * callback, and its Patient_Name gives the image file's prefix.
     */
    private static final String PATIENT = "{'Patient_Name':'Ann','Patient_ID':'P7','Patient_Gender':1,'Patient_Birth':'1990-05-04'}";

    @Rule
    public ProbeRule rule = new ProbeRule();
    private final Recorder recorder = new Recorder();

    /** Connects a linear probe as the given patient, lets frames arrive and freezes. */
    private void frozenScan() throws Exception {
        // Location and storage permissions are granted before launch; the saved files go under
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WirelessUSGSetting.setPatientInfo(PATIENT);
        rule.startProbe("SL-1");
        rule.launch();
        WirelessUSGSetting.registerCallback(recorder);
        // Waits for more than six frames while the scan is live, so the freeze happens on a
        // running scan with frames behind it.
        rule.waitUntil("live frames", () -> rule.frames.size() > 6 && Boolean.TRUE.equals(rule.live));
        rule.view(R.id.button_frezz).performClick();
        rule.waitUntil("frozen", () -> Boolean.FALSE.equals(rule.live));
        // Saving is tried only once its button is enabled after the freeze.
        rule.waitUntil("the frozen image's save button", () -> rule.view(R.id.button_save_image).isEnabled());
    }

    @After
    public void restoreScreen() {
        // Static values persist across tests in the same process, so the ones a test may change
        // are set back to 100 and true.
        WirelessUSGFragment.VideoCountMax = 100;
        ScanViewBase.showInfo = true;
    }

    @Test
    public void savingAFrozenImageWritesImageAndDicomAtMostOnceIn2Seconds() throws Exception {
        frozenScan();
        View save = rule.view(R.id.button_save_image);
        // The second click comes within 2 s of the first and adds nothing: one save gives exactly
        // two calls, image and dcm.
        save.performClick();
        save.performClick();
        assertEquals(2, recorder.calls.size());
        String[] image = recorder.last("image");
        assertEquals(PATIENT, image[2]);
        // The PNG is written to a WirelessUSG folder at the top of external storage, named from
        // the patient name plus digits and underscores. It is as wide as the image area.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "WirelessUSG"), new File(image[1]).getParentFile());
        assertTrue(image[1], new File(image[1]).getName().matches("Ann_[0-9_]+\\.png"));
        assertEquals(rule.view(R.id.image_area).getWidth(), BitmapFactory.decodeFile(image[1]).getWidth());
        assertEquals(PATIENT, recorder.last("dcm")[2]);
        // The DICOM file must be longer than its 128-byte preamble alone.
        assertTrue(new File(recorder.last("dcm")[1]).length() > 128);
        assertEquals(1, reportImagesShown());

        // Waiting just over 2 s lets the next click save again, which adds two calls and a second
        // report image.
        Thread.sleep(2100);
        save.performClick();
        assertEquals(4, recorder.calls.size());
        assertEquals(2, reportImagesShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the frames' pixels are read to encode them
    public void savingAVideoEncodesEveryCineFrameAndRestoresTheScreen() throws Exception {
        WirelessUSGFragment.VideoCountMax = 5;
        frozenScan();
        View area = rule.view(R.id.image_area);
        // Each dimension is rounded to the nearest multiple of 16, and each frame takes 1.5 bytes
        // per pixel. For example, a 1080×700 area gives 1088 × 704 × 3 / 2 = 1,148,928 bytes.
        int frameBytes = (area.getWidth() + 8) / 16 * 16 * ((area.getHeight() + 8) / 16 * 16) * 3 / 2;
        rule.view(R.id.button_save_video).performClick();
        rule.waitUntil("the video", () -> recorder.last("video") != null);

        String[] video = recorder.last("video");
        assertEquals(PATIENT, video[2]);
        // The encoder stand-in hands each frame on, and Robolectric's muxer writes it as it is.
        assertEquals(5L * frameBytes, new File(video[1]).length());
        // After encoding, the copy view is hidden again and the freeze and video save buttons are
        // enabled again.
        assertEquals(View.INVISIBLE, rule.view(R.id.copy_view).getVisibility());
        assertTrue(rule.view(R.id.button_save_video).isEnabled() && rule.view(R.id.button_frezz).isEnabled());
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveFramesReachTheCallbackAsImagesOfTheImageArea() throws Exception {
        rule.startProbe("SL-1");
        rule.launch();
        WirelessUSGSetting.registerCallback(recorder);
        View area = rule.view(R.id.image_area);
        // No freeze here: real-time images arrive while the scan is live, once the callback is
        // registered.
        rule.waitUntil("two real-time images", () -> recorder.images.size() >= 2);
        Bitmap last = recorder.images.get(recorder.images.size() - 1);
        // Compared as one WxH string so that a failure shows both sizes.
        assertEquals(area.getWidth() + "x" + area.getHeight(), last.getWidth() + "x" + last.getHeight());
    }

    @Test
    public void theSettingsScreenSendsTheChannelToTheProbeAndHidesOrShowsTheInfo() throws Exception {
        frozenScan();
        TextView time = rule.view(R.id.color_ex_timelabel);
        SettingActivity settings = openSettings();
        Spinner channel = settings.findViewById(R.id.setting_channel);
        // Eleven channels are offered here, against five for the 5 GHz probe in ScreensTest, with
        // 6 selected at first.
        assertEquals(11, channel.getCount());
        assertEquals(6, channel.getSelectedItem());
        // Position 10 is channel 11, the value the probe then reports.
        channel.setSelection(10);
        ((CompoundButton) settings.findViewById(R.id.setting_information)).setChecked(false);
        confirm(settings);
        rule.waitUntil("channel 11 at the probe", () -> rule.setting("channel") == 11);
        // The toast asks for a restart even though the probe already reports channel 11. Turning
        // the information off leaves the time label with an alpha of 0.
        assertEquals("Restart the probe to change channel", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Color.alpha(time.getCurrentTextColor()));

        // The reopened screen starts from the current state, so the switch is still off; turning
        // it on restores full alpha.
        settings = openSettings();
        CompoundButton information = settings.findViewById(R.id.setting_information);
        assertFalse(information.isChecked());
        information.setChecked(true);
        confirm(settings);
        assertEquals(255, Color.alpha(time.getCurrentTextColor()));

        // The probe drops while the screen is open: confirming only says so.
        settings = openSettings();
        rule.probe.close();
        // The test waits until the screen has seen the drop before confirming.
        rule.waitUntil("the probe gone", () -> Boolean.FALSE.equals(rule.connected));
        confirm(settings);
        assertEquals("Probe not connected", ShadowToast.getTextOfLatestToast());
    }

    /** The number of images in the report image popup, which a save opens. */
    private static int reportImagesShown() {
        // Fails unless the popup is showing, so the count comes from the popup the last save
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return ((ListView) popup.getContentView().findViewById(R.id.report_images_list)).getAdapter().getCount();
    }

    private SettingActivity openSettings() {
        rule.view(R.id.button_preset).performClick();
        // Robolectric records the intent but does not start the activity, so the test builds
        // SettingActivity from that intent.
        Intent open = shadowOf(rule.activity).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, open).setup().get();
    }

    /** Confirms the settings screen and hands its result to the fragment. */
    private void confirm(SettingActivity settings) {
        // Robolectric does not deliver activity results by itself. The result code and intent set
        // by the OK button are handed to the scan activity by hand, and that is what makes the
        // fragment act on them.
        settings.findViewById(R.id.setting_ok).performClick();
        shadowOf(rule.activity).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }
}

/*
 * Runs the wireless ultrasound screen. onCreateView inflates a tablet or phone layout, registers
 * ManagerEventListener with the DeviceManager singleton, and binds every button to onClick. Each
 * frame from onFrameReceived joins the capped cineLoop buffer, sets mode flags (isBM, isColor,
 * isPW, isenhance) and selects one singleton viewer as currentViewer to draw it. updateButtonState
 * derives every button's state from those flags, called directly and once a second through the
 * main-thread handler. Static fields hold the activity, callback, patient and viewer so the static
 * API works without an instance, and clearResource in onDestroyView resets them.
 */
package com.mimero.wirelessusgkit.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.driver.BModeController;
import com.mimero.driver.CardiacScan;
import com.mimero.driver.ColorScan;
import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.DeviceListener;
import com.mimero.driver.DeviceManager;
import com.mimero.driver.EnhancedScan;
import com.mimero.driver.EqualizerScanInfo;
import com.mimero.driver.FrameData;
import com.mimero.driver.PhasedScan;
import com.mimero.driver.PwController;
import com.mimero.driver.PwPlayer;
import com.mimero.driver.PwScanData;
import com.mimero.driver.ScanBase;
import com.mimero.driver.ScanFrame;
import com.mimero.driver.ScanInfo;
import com.mimero.driver.ScanSettings;
import com.mimero.driver.SettingsStore;
import com.mimero.wifi.WifiConnector;
import com.mimero.wifi.WifiListPopup;
import com.mimero.wifi.WifiStateRecorder;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.config.ExaminationConfig;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;
import com.mimero.wirelessusgkit.measure.AngleMeasure;
import com.mimero.wirelessusgkit.measure.ArcMeasure;
import com.mimero.wirelessusgkit.measure.BpdGestationMeasure;
import com.mimero.wirelessusgkit.measure.BpdWeightMeasure;
import com.mimero.wirelessusgkit.measure.CrlGestationMeasure;
import com.mimero.wirelessusgkit.measure.DistanceMeasure;
import com.mimero.wirelessusgkit.measure.DopplerIndexMeasure;
import com.mimero.wirelessusgkit.measure.FetalAgeMeasure;
import com.mimero.wirelessusgkit.measure.FlGestationMeasure;
import com.mimero.wirelessusgkit.measure.FlWeightMeasure;
import com.mimero.wirelessusgkit.measure.GsGestationMeasure;
import com.mimero.wirelessusgkit.measure.HcGestationMeasure;
import com.mimero.wirelessusgkit.measure.HeartRateMeasure;
import com.mimero.wirelessusgkit.measure.ImageMarker;
import com.mimero.wirelessusgkit.measure.MeasureItem;
import com.mimero.wirelessusgkit.measure.RegionMeasure;
import com.mimero.wirelessusgkit.measure.TextAnnotation;
import com.mimero.wirelessusgkit.measure.VelocityMeasure;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main class of wirelessusgkit library.
 * It can watch the wireless Ultrasound probe.
 */

public class WirelessUSGFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Request codes passed with the storage permission requests in saveImage and saveVideo.
     * onRequestPermissionsResult matches them and retries the same save when the first result is a
     * grant.
     */
    public static final int REQUEST_SAVE_IMAGE = 10007;
    public static final int REQUEST_SAVE_VIDEO = 10008;
    /**
     * Upper bound on cineLoop. onFrameReceived removes the oldest item once the size goes past it,
     * so at most this many frames are kept for playback and for a recorded video. It is public and
     * static, so a new value applies from the next received frame.
     */
    public static int VideoCountMax = 100;
    /**
     * The one viewer attached to imageArea. It starts as IdleView and is swapped in
     * onFrameReceived according to the kind of frame. It is static so static methods such as
     * setImageShowInformation can reach it without an instance.
     */
    private static ScanViewBase currentViewer = IdleView.getInstance();
    /**
     * saveVideo sets a snapshot of imageArea on this view and shows it for the duration of a
     * recording. finishVideo hides it again.
     */
    ImageView CopyView;
    public static String defaultPath = "WirelessUSG";
    private static TextView patientName;
    private static TextView patientID;
    private static TextView patientSex;
    private static TextView patientAge;
    /**
     * Patient overlay, inflated once in initView. It is passed with every ScanViewBase.attach call
     * so the overlay goes along with whichever viewer is attached.
     */
    public static View patientView;
    /**
     * Container the active viewer is attached into. It is also the source for saved images, for
     * video frames in captureFrame and for the real-time bitmap sent to the callback.
     */
    private static LinearLayout imageArea;
    /**
     * Set in onCreateView and cleared in clearResource. Many paths, including static ones, return
     * early when it is null, which is how they detect that the fragment has been torn down.
     */
    public static Activity theActivity;
    /**
     * Set by registerCallback and cleared in clearResource. A host must register again after the
     * fragment view is recreated.
     */
    private static WirelessUSGCallback wirelessUSGCallback;
    /**
     * When true, WifiConnector, WifiStateRecorder and WifiListPopup are never started or released
     * here, the resume reconnect is skipped, and the Wi-Fi button only reports onWifiConnecting to
     * the callback. It must be set before onCreateView to take effect there.
     */
    private static boolean disableWifiConnection = false;
    /**
     * Makes the images_pop button visible in initView and makes saveImage add each capture to the
     * report image list. initView only ever shows the button, so this must be set before the view
     * is created.
     */
    protected static boolean enableReportImagesList = false;
    protected static int reportType = 0;
    /**
     * Patient shared by static and instance code. setPatientInfo and the PATIENT_RETURN result
     * update it, and getPatient serialises it for callbacks and saved files.
     */
    static PatientInfo currentPatient = new PatientInfo();
    /**
     * Copy of currentPatient's name, refreshed whenever the patient labels are redrawn. ImageSaver
     * receives it with every save.
     */
    public static String PatientName = null;

    /**
     * SETTING_RETURN and PATIENT_RETURN are checked as request codes in onActivityResult.
     * BUTTON_STATE_UPDATE, PLAY_IMAGE and KEEP_SCREEON are message codes for handler. All of their
     * values differ from the public save request codes.
     */
    private static final int SETTING_RETURN = 10001;
    private static final int BUTTON_STATE_UPDATE = 10002;
    private static final int PLAY_IMAGE = 10003;
    private static final int PATIENT_RETURN = 10004;
    private static final int KEEP_SCREEON = 10006;
    private static final int REFRESH_WIFI = 10009;

    /**
     * A single instance is added to the manager in onCreateView and removed in clearResource.
     * Removal needs this same object.
     */
    private ManagerEventListener managerListener;

    /**
     * Obtained with the activity in onCreateView and set to null in clearResource. Several onClick
     * branches reach the same singleton through DeviceManager.getInstance(null) instead.
     */
    private DeviceManager theManager;
    private View theView;

    private ImageButton mBtnWifi;
    private TextView WifiLabel;
    private TextView mVersionLabel;
    private USButton mBtnGainAdd;
    private USButton mBtnGainReduce;
    private ImageButton mBtnZoom;
    private ImageButton mBtnFocus;
    private ImageButton mBtnDR;
    private ImageButton mBtnImageEnhance;
    private ImageButton mBtnHarmonic;

    private ImageButton mBtnBMode;
    private ImageButton mBtnPatient;
    private ImageButton mBtnFreeze;
    private ImageButton mBtnPlay;
    private ImageButton mBtnMeasure;
    private ImageButton mBtnAnnote;
    private ImageButton mBtnClear;
    private ImageButton mBtnSaveImage;
    private ImageButton mBtnSaveVideo;
    private ImageButton mBtnBiopsy;
    private ImageButton mBtnPreset;

    /**
     * Mode-specific controls. updateButtonState makes them visible only in modes 5, 6 and 7, and
     * only some of them depending on mode, probe and viewer.
     */
    private Button mBtnModeSel;
    private Button mBtnSteer;
    private USButton mBtnColorGainAdd;
    private USButton mBtnColorGainReduce;
    private Button mBtnMoveSize;
    private Button mBtnVolume;
    private Button mBtnAngle;
    private Button mBtnWF;
    private Button mBtnPRF;
    private Button mBtnBaseLine;

    private ImageButton imagesPop;
    private Button buttonExamination;
    /**
     * Exam names for the connected probe. It starts with only the localized placeholder, is
     * replaced on probe connection or exam list update, and is cleared on disconnect. The measure
     * menu also uses its size to pick a layout.
     */
    private List<String> spinnerData = new ArrayList<>();
    /**
     * Wraps spinnerData itself, so every clear and addAll on the list must be followed by
     * notifyDataSetChanged for the popup list to match.
     */
    private ExamSpinnerAdapter spinnerAdapter;

    /**
     * Tap area that opens the equalizer popup. updateButtonState enables it only while live and
     * isenhance is set.
     */
    private RelativeLayout popLayout;
    private View popView;


    private PopupWindow popupWindow;
    private PopupWindow popupWindowB;
    private View popupWindowViewButtonB;
    private PopupWindow examinationPop;
    private View examinationView;

    private ProgressBar videoProgressBar;
    private TextView videoSeekLabel;
    /**
     * Received frames, oldest first. onFrameReceived appends to it, and it is emptied on a viewer
     * switch into or out of B mode, on a scan mode change, when live starts, and in clearResource.
     */
    private ArrayList<CineItem> cineLoop = new ArrayList<>();
    /**
     * Index of the frame on screen. Each received frame moves it to the last item; the loop timer
     * advances it, and messages 8193 and 8194 step it by one.
     */
    int currentIndex = 0;
    /**
     * Last received CineItem. The measure button and saveImage read its frame, so both need at
     * least one frame to have arrived.
     */
    CineItem currentImage = null;
    /**
     * Mode flags set per frame in onFrameReceived. isBM is true for B-mode frames, and isColor or
     * isPW follow the non-B frame kind.
     */
    boolean isBM = false;
    boolean isColor = false;
    boolean isSize = false;
    boolean isPW = false;
    /**
     * Follows onProbeConnected. updateButtonState enables freeze only while it is true.
     */
    boolean isProbeConncet = false;
    /**
     * Follows onLiveChanged. It chooses between the acquisition controls and the review controls
     * in updateButtonState.
     */
    boolean isLive = false;
    /**
     * Set for colour, PW and enhanced frames and cleared for B-mode and general frames. It gates
     * the equalizer tap area.
     */
    boolean isenhance = false;
    /**
     * True while loopTimer is playing cineLoop. Freeze, play, a live frame and clearResource all
     * cancel the timer when they clear it.
     */
    boolean isCineLoop = false;
    /**
     * Set on probe connection from the probe capabilities and cleared again in onProbeSwitched.
     */
    boolean isEnhanceProbe = false;
    boolean isColorProbe = false;
    /**
     * True from saveVideo until finishVideo. While set, onFrameReceived and onLiveChanged return
     * at once, so cineLoop cannot change under the recorder, and updateButtonState disables the
     * review buttons.
     */
    boolean isVideoRecording = false;
    /**
     * Taken from each non-B frame's scan info. updateButtonState shows the steer button only for
     * linear frames.
     */
    boolean isLinear = false;
    /**
     * Last scan mode read from the scan in onFrameReceived. A change triggers updateButtonState
     * and clears cineLoop. Modes 5, 6 and 7 bring up the colour and PW controls.
     */
    int currentMode = 0;
    private boolean isConnectedProbe = false;
    /**
     * SSID of the probe network. It is saved to preferences on connection, read back in onResume
     * for a reconnect, and disconnected and recorded in onDestroyView.
     */
    private String lastConnectWifi;
    /**
     * Set when the location settings screen returns, so the next checkWifiPermission call skips
     * the GPS prompt once.
     */
    private boolean isLocationSettingsReturn = false;

    /**
     * Time of the last accepted save-image press. Presses within 2000 ms of it are ignored.
     */
    Date saveImageDate;

    private PopupWindow biopsyPop;
    private View biopsyPopView;
    private PopupWindow measurePop;
    private PopupWindow reportImagesPop;//list of report images
    private View reportImagesView;
    private View measurePopView;

    /**
     * loopTimer plays cineLoop. A cancelled Timer cannot be scheduled again, so every play press
     * creates a new one. patchTimer runs the once-a-second button refresh.
     */
    Timer loopTimer;
    Timer patchTimer;
    /**
     * Request code sent with the location permission request in checkWifiPermission.
     */
    final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 111;

    /**
     * Builds the screen in a fixed order: set the activity, inflate the layout and lock
     * orientation, hook up the manager, start the patch timer, then bind the views. Wi-Fi helpers
     * start last, and only when not disabled.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Must come first because isTablet, MeasureItem.context and initView all read theActivity.
        theActivity = getActivity();
        // Screens in the large size class get the landscape layout and the rest get the phone
        // layout in portrait. The orientation is requested only when it differs from the current
        // request, so an unchanged activity gets no new orientation request.
        if (isTablet(theActivity)) {
            theView = inflater.inflate(R.layout.wirelessusg_fragment, container ,false);
            if(theActivity.getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                theActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            theView = inflater.inflate(R.layout.wirelessusg_fragment_phone, container ,false);
            if(theActivity.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                theActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        MeasureItem.context = theActivity;

        // Initialize the ScanInfo listener.
        ExaminationConfig.getInstance(theActivity); // Ensure initialization.
        // ExaminationConfig is created with the activity on the line above, before the listener is
        // installed, because later calls reach it through getInstance(null).
        ScanInfo.setListener(new ExaminationConfig.ScanInfoListener());
        managerListener = new ManagerEventListener();
        theManager = DeviceManager.getInstance(theActivity);

        // Probe type names as the manager receives them. The same array is turned into a list for
        // WifiConnector below, so the two share one set of names.
        String[] probeTypes = new String[] {
                "SV-1", "SV-1S", "SV-1A", "SV-1SA",
            "SS-1", "SS-2", "SS-1A", "SS-1S", "SS-2S", "SS-3S",
                "SC-1S", "SC-2S",
            "SL-1", "SL-2", "SL-3",
                "SL-1S", "SL-2S", "SL-3S",
            "SL-3V",
                "SL-2C", "SS-3C", "SX-1",
            "SL-2T", "SL-3T",
                "SL-2H",
                "SL-5C", "SS-5C", "SX-1C", "SX-2C", "SX-3C", "SX-4C", "SX-5C",
                "SL-3C",
                "SS-3H", "SX-1T","SS-5H",
                "SC-2C",
                "SS-3HS", "SX-1CS", "SX-2CS",
                "SX-1CT", "SX-8CT",
                "SA-1C", "SW-1C",
                "-"};
        theManager.setProbeTypes(probeTypes);
        // The listener is added before auto search is switched on, so events produced by the
        // search reach managerListener.
        theManager.addListener(managerListener);
        theManager.setAutoSearch(true);

        // Created here with the activity. Later code calls getInstance(null) and expects this
        // instance to exist already.
        ReportImageManager.getInstance(theActivity);

        // Safe to run before initView: the timer's first message is handled by handler on the main
        // thread only after onCreateView returns, when the buttons have been bound.
        initPatch();
        initView();

        ArrayList<String> probeTypesList = new ArrayList<>(Arrays.asList(probeTypes));
        // The same disableWifiConnection guard appears in onResume and onDestroyView, so the Wi-Fi
        // singletons are started and released as a pair.
        if (!disableWifiConnection) {
            WifiConnector.getInstance(theActivity).startScan();
            WifiConnector.getInstance(theActivity).setProbeList(probeTypesList);
            WifiStateRecorder.getInstance(theActivity);
            WifiListPopup.getInstance(theActivity);
        }


        return theView;
    }

    /**
     * Returns true only when both location permissions are already granted. Otherwise it requests
     * the missing ones and returns false, and the answer arrives later. A slot stays null when
     * that permission is already granted, and null slots are left out of the request. The GPS
     * prompt opens the settings screen but does not block.
     */
    private boolean checkWifiPermission(){
        // Slot 0 holds the fine location permission and slot 1 the coarse one, each only when it
        // is missing.
        String[] permissions = new String[2];
        // The GPS prompt is considered only on devices that list a GPS provider. Either GPS or
        // network location being on counts as open.
        if(hasGPSDevice(theActivity)) {
            if (!isOPen(theActivity) && !isLocationSettingsReturn) {
                Toast.makeText(theActivity, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // onActivityResult marks the user's return, so the resume that follows does not
                // reopen this screen. A later resume or Wi-Fi press asks again.
                startActivityForResult(intent, 1315);
            }
        }
        // Cleared after each call, so the suppression lasts for one call only.
        isLocationSettingsReturn = false;

        if (ActivityCompat.checkSelfPermission(theActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        if (ActivityCompat.checkSelfPermission(theActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        if(permissions[0]!=null||permissions[1]!=null){
            // Example: fine granted and coarse missing leaves {null, coarse}, which becomes
            // {coarse}, so no null entry is sent with the request.
            if (permissions[0] == null || permissions[1] == null) {
                permissions = new String[] {permissions[0] == null ? permissions[1] : permissions[0]};
            }
            ActivityCompat.requestPermissions(theActivity, permissions,
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return false;
        }
        else{
            return true;
        }

    }

    /**
     * Returns false when there is no location service or no provider list, so callers treat those
     * devices as having no GPS.
     */
    public boolean hasGPSDevice(Context context) {
        final LocationManager mgr = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (mgr == null)
            return false;
        final List<String> providers = mgr.getAllProviders();
        if (providers == null)
            return false;
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when either the GPS or the network provider is enabled, so a network-only setting
     * counts as location being on.
     */
    public final boolean isOPen(final Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 如果定位打开
        boolean isGpsProviderOpen, isNetworkProviderOpen;
        isGpsProviderOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkProviderOpen = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsProviderOpen || isNetworkProviderOpen;
    }

    /**
     * Tears down in a fixed order: stop a running scan, reset CoordinateHelper, detach the
     * listener before releasing the manager, then stop playback and clear the shared static state.
     */
    private void clearResource() {
        if (theManager != null) {
            ScanBase manualScan = theManager.getScan();
            if (manualScan != null) {
                if (manualScan.isRunning()) {
                    manualScan.stop();
                }
            }
            CoordinateHelper.reset();

            // Removing the listener before release means no further device events reach this
            // fragment.
            theManager.removeListener(managerListener);
            theManager.release();
            theManager = null;
        }
        if (isCineLoop) {
            isCineLoop = false;
            if (loopTimer != null) {
                loopTimer.cancel();
                loopTimer = null;
            }
        }
        // Drops PLAY_IMAGE messages still queued by the loop timer, which would otherwise index a
        // cleared cineLoop.
        handler.removeMessages(PLAY_IMAGE);

        if (cineLoop != null) {
            cineLoop.clear();
        }
        // Must run before theActivity is cleared, because keepScreenOn returns at once when
        // theActivity is null.
        keepScreenOn(false);
        // After this, updateButtonState, onFrameReceived, postVideoing and keepScreenOn all return
        // early.
        theActivity = null;
        wirelessUSGCallback = null;
        isConnectedProbe = false;
        //clear ReportImageManager's all ReportImage
        ReportImageManager.getInstance(null).clear();
    }

    /**
     * Binds every control from theView. Each button gets this fragment as listener, so all clicks
     * are routed through onClick by view id.
     */
    private void initView() {
        imageArea = (LinearLayout) theView.findViewById(R.id.image_area);
        mBtnWifi = (ImageButton) theView.findViewById(R.id.button_wifi);
        mBtnWifi.setOnClickListener(this);
        WifiLabel = (TextView) theView.findViewById(R.id.wifilabel);
        mVersionLabel = (TextView) theView.findViewById(R.id.version_name);

        //Configuration Information
        mVersionLabel.setText(WirelessUSGSetting.getVersion());

        mBtnGainAdd = (USButton) theView.findViewById(R.id.button_gain_add);
        mBtnGainAdd.setOnClickListener(this);
        mBtnGainReduce = (USButton) theView.findViewById(R.id.button_gain_minus);
        mBtnGainReduce.setOnClickListener(this);

        mBtnZoom = (ImageButton) theView.findViewById(R.id.button_zoom);
        mBtnZoom.setOnClickListener(this);
        mBtnFocus = (ImageButton) theView.findViewById(R.id.button_focuspos);
        mBtnFocus.setOnClickListener(this);
        mBtnDR = (ImageButton) theView.findViewById(R.id.button_dynamicrange);
        mBtnDR.setOnClickListener(this);
        mBtnHarmonic = (ImageButton) theView.findViewById(R.id.button_harmonic);
        mBtnHarmonic.setOnClickListener(this);
        mBtnImageEnhance = (ImageButton) theView.findViewById(R.id.button_imageenhance);
        mBtnImageEnhance.setOnClickListener(this);
        mBtnBMode = (ImageButton) theView.findViewById(R.id.button_b_mode);
        mBtnBMode.setOnClickListener(this);
        mBtnPatient = (ImageButton) theView.findViewById(R.id.button_patient);
        mBtnPatient.setOnClickListener(this);
        mBtnFreeze = (ImageButton) theView.findViewById(R.id.button_frezz);
        mBtnFreeze.setOnClickListener(this);
        mBtnPlay = (ImageButton) theView.findViewById(R.id.button_play);
        mBtnPlay.setOnClickListener(this);
        mBtnMeasure = (ImageButton) theView.findViewById(R.id.button_measure);
        mBtnMeasure.setOnClickListener(this);
        mBtnAnnote = (ImageButton) theView.findViewById(R.id.button_annote);
        mBtnAnnote.setOnClickListener(this);
        mBtnBiopsy = (ImageButton) theView.findViewById(R.id.button_biopsy);
        mBtnBiopsy.setOnClickListener(this);
        mBtnClear = (ImageButton) theView.findViewById(R.id.button_clear);
        mBtnClear.setOnClickListener(this);
        mBtnSaveImage = (ImageButton) theView.findViewById(R.id.button_save_image);
        mBtnSaveImage.setOnClickListener(this);
        mBtnSaveVideo = (ImageButton) theView.findViewById(R.id.button_save_video);
        mBtnSaveVideo.setOnClickListener(this);
        mBtnPreset = (ImageButton) theView.findViewById(R.id.button_preset);
        mBtnPreset.setOnClickListener(this);

        // Made clickable so taps reach onClick. updateButtonState then toggles whether it is
        // enabled.
        popLayout = (RelativeLayout) theView.findViewById(R.id.pop_layout);
        popLayout.setClickable(true);
        popLayout.setOnClickListener(this);

        videoSeekLabel = (TextView) theView.findViewById(R.id.save_video_count);
        videoProgressBar = (ProgressBar) theView.findViewById(R.id.save_video_progressbar);

        CopyView = (ImageView) theView.findViewById(R.id.copy_view);

        mBtnModeSel = (Button) theView.findViewById(R.id.button_mode_sel);
        mBtnModeSel.setOnClickListener(this);
        mBtnSteer = (Button) theView.findViewById(R.id.button_steer);
        mBtnSteer.setOnClickListener(this);
        mBtnColorGainAdd = (USButton) theView.findViewById(R.id.button_color_gaininc);
        mBtnColorGainAdd.setOnClickListener(this);
        mBtnColorGainReduce = (USButton) theView.findViewById(R.id.button_color_gaindec);
        mBtnColorGainReduce.setOnClickListener(this);
        mBtnMoveSize = (Button) theView.findViewById(R.id.button_move_size);
        mBtnMoveSize.setOnClickListener(this);
        mBtnVolume = (Button) theView.findViewById(R.id.button_volume);
        mBtnVolume.setOnClickListener(this);
        mBtnAngle = (Button) theView.findViewById(R.id.button_angle);
        mBtnAngle.setOnClickListener(this);
        mBtnWF = (Button) theView.findViewById(R.id.button_wf);
        mBtnWF.setOnClickListener(this);
        mBtnPRF = (Button) theView.findViewById(R.id.button_prf);
        mBtnPRF.setOnClickListener(this);
        mBtnBaseLine = (Button) theView.findViewById(R.id.button_base_line);
        mBtnBaseLine.setOnClickListener(this);

        buttonExamination = (Button) theView.findViewById(R.id.btn_examinations);
        buttonExamination.setOnClickListener(this);
        // Stays disabled until onProbeConnected or onExamListUpdated supplies an exam list.
        buttonExamination.setEnabled(false);
        // The placeholder is the only item until a probe provides exams. The adapter wraps this
        // same list object.
        spinnerData.add(theActivity.getResources().getString(R.string.examination));
        spinnerAdapter = new ExamSpinnerAdapter(theActivity, spinnerData);

        imagesPop = (ImageButton) theView.findViewById(R.id.images_pop);
        imagesPop.setOnClickListener(this);
        // The button is only ever made visible here, never hidden.
        if (enableReportImagesList) {
            imagesPop.setVisibility(View.VISIBLE);
        }

        // Inflated without a parent, because ScanViewBase.attach places it together with the
        // viewer.
        patientView = theActivity.getLayoutInflater().inflate(R.layout.patient_view, null);
        patientName = (TextView) patientView.findViewById(R.id.patient_name_label);
        patientID = (TextView) patientView.findViewById(R.id.patient_id_label);
        patientSex = (TextView) patientView.findViewById(R.id.patient_sex_label);
        patientAge = (TextView) patientView.findViewById(R.id.patient_age_label);
        // Every singleton viewer is initialised up front, because onFrameReceived may switch to
        // any of them. IdleView is attached first so imageArea has content before the first frame
        // arrives.
        IdleView.getInstance().initViews(theActivity);
        ScanViewBase.attach(imageArea, IdleView.getInstance(), patientView);
        MeasureViewer.getInstance().initViews(theActivity);
        ColorViewerBase.getInstance().initViews(theActivity);
        ColorFlowView.getInstance().initViews(theActivity);
        BModeView.getInstance().initViews(theActivity);
        PwView.getInstance().initViews(theActivity);
        ColorViewer.getInstance().initViews(theActivity);
        PwExView.getInstance().initViews(theActivity);
    }

    /**
     * Turns cardiac mode on only when the exam name is exactly "cardiac", and off for any other
     * name. Only PhasedScan and CardiacScan scans are changed, and nothing changes when the probe
     * does not support exams. The manager must have a probe, since probe is dereferenced at once.
     */
    private void examSwitchSetting(String examName) {
        ScanInfo probe = theManager.getProbeInfo();
        ScanBase scan = theManager.getScan();
        if (examName.equals("cardiac")) {
            if (!probe.supportsExam()) return;
            if (scan instanceof PhasedScan) {
                ((PhasedScan) scan).setCardiacMode(true);
            } else if (scan instanceof CardiacScan){
                ((CardiacScan) scan).setCardiacMode(true);
            }
        } else {
            if (!probe.supportsExam()) return;
            if (scan instanceof PhasedScan) {
                ((PhasedScan) scan).setCardiacMode(false);
            } else if (scan instanceof CardiacScan){
                ((CardiacScan) scan).setCardiacMode(false);
            }
        }
    }

    /**
     * Created on the main thread as a field initialiser. Both timers, HoldThread and the viewers
     * post to it, so the UI work those messages trigger runs on the main thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BUTTON_STATE_UPDATE:
                    updateButtonState();
                    break;
                case PLAY_IMAGE:
                    // The loop timer stores the frame index in msg.obj as a boxed Integer, which
                    // the cast unboxes here.
                    playImage((int) msg.obj, 0);
                    break;
                // Viewers get this handler through setMessageHandler. These two codes step back or
                // forward by one frame, and the bounds checks turn a press at either end into a
                // no-op.
                case 8193: // previous frame
                    if (currentIndex > 0) {
                        currentIndex--;
                        playImage(currentIndex, 0);
                    }
                    break;
                case 8194: // next frame
                    if (currentIndex < cineLoop.size() - 1) {
                        currentIndex++;
                        playImage(currentIndex, 0);
                    }
                    break;
                // Sent by HoldThread when its countdown runs out without being stopped, to let the
                // screen turn off again.
                case KEEP_SCREEON:
                    keepScreenOn(false);
                    break;
            }
        }
    };

    /**
     * Static entry point for a finished video. It does nothing once the fragment is torn down,
     * otherwise it passes the path and the serialised patient to the callback and asks the media
     * scanner to index the file.
     */
    public static void postVideoing(String path) {
        if (theActivity == null) {
            return;
        }

        if (wirelessUSGCallback != null) {
            wirelessUSGCallback.onSaveVideo(path, getPatient(currentPatient));
        }

        theActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
    }

    public static void setDefaultPath(String defaultPath) {
        WirelessUSGFragment.defaultPath = defaultPath;
    }

    public static void setDisableWifiConnection(boolean disableWifiConnection) {
        WirelessUSGFragment.disableWifiConnection = disableWifiConnection;
    }

    /**
     * Masks the screen layout down to its size class. The large and xlarge classes compare as at
     * least SCREENLAYOUT_SIZE_LARGE, so both count as tablet.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Recomputes every button from the flags. The live or frozen base state is applied first, then
     * playback overrides it, then recording overrides everything. It can be called any number of
     * times, which is what lets the patch timer call it every second.
     */
    private void updateButtonState() {
        if (theActivity == null) {
            return;
        }

        // Freeze can be used only while a probe is connected, whether live or not.
        if (isProbeConncet) {
            mBtnFreeze.setAlpha(1.0f);
            mBtnFreeze.setEnabled(true);
        } else {
            mBtnFreeze.setAlpha(0.5f);
            mBtnFreeze.setEnabled(false);
        }

        // Live: the acquisition controls are on and, further down, the review tools are all off.
        if (isLive) {
            mBtnGainAdd.setAlpha(1.0f);
            mBtnGainAdd.setEnabled(true);
            mBtnGainReduce.setAlpha(1.0f);
            mBtnGainReduce.setEnabled(true);
            mBtnZoom.setAlpha(1.0f);
            mBtnZoom.setEnabled(true);
            mBtnBMode.setAlpha(1.0f);
            mBtnBMode.setEnabled(true);
            // In B/M mode biopsy is off and the mode selector stays visible labelled BM, so the
            // user can switch out of it.
            if (isBM ) {
                Log.e("TTTT", "updateButtonState: bm");
                mBtnBiopsy.setAlpha(0.5f);
                mBtnBiopsy.setEnabled(false);
                mBtnModeSel.setVisibility(View.VISIBLE);
                mBtnModeSel.setText("BM");
            } else {
                mBtnBiopsy.setAlpha(1.0f);
                mBtnBiopsy.setEnabled(true);
            }

            if (isEnhanceProbe) {
                mBtnFocus.setAlpha(1.0f);
                mBtnFocus.setEnabled(true);
                mBtnDR.setAlpha(1.0f);
                mBtnDR.setEnabled(true);
                mBtnHarmonic.setAlpha(1.0f);
                mBtnHarmonic.setEnabled(true);
                mBtnImageEnhance.setAlpha(1.0f);
                mBtnImageEnhance.setEnabled(true);
                // On an enhanced probe in colour or PW, focus is always disabled, and harmonic is
                // disabled when the scan reports no harmonic support.
                if (isPW || isColor) {
                    if (theManager != null) {
                        // This cast assumes that an enhanced probe's scan is an EnhancedScan.
                        EnhancedScan scan = (EnhancedScan) theManager.getScan();
                        if (scan != null && !scan.isHarmonicSupported()) {
                            mBtnHarmonic.setAlpha(0.5f);
                            mBtnHarmonic.setEnabled(false);
                        }
                    }
                    mBtnFocus.setAlpha(0.5f);
                    mBtnFocus.setEnabled(false);

                }
            }

            // Modes 5, 6 and 7 are the ones the switch below labels COLOR, PDI and PW.
            if (currentMode == 5 || currentMode == 6 || currentMode == 7) {
                mBtnBiopsy.setAlpha(0.5f);
                mBtnBiopsy.setEnabled(false);
                mBtnModeSel.setVisibility(View.VISIBLE);
                mBtnSteer.setVisibility(View.VISIBLE);
                // Steer is shown only for linear frames. On other probes it is hidden even in
                // these modes.
                if (isLinear) {
                    mBtnSteer.setAlpha(1.0f);
                    mBtnSteer.setEnabled(true);
                } else {
                    mBtnSteer.setVisibility(View.INVISIBLE);
                }
                mBtnColorGainAdd.setVisibility(View.VISIBLE);
                mBtnColorGainReduce.setVisibility(View.VISIBLE);
                // PW shows volume and angle in place of move/size, while colour and PDI show
                // move/size.
                if (currentMode == 7) {
                    mBtnVolume.setVisibility(View.VISIBLE);
                    mBtnMoveSize.setVisibility(View.INVISIBLE);
                    mBtnAngle.setVisibility(View.VISIBLE);
                } else {
                    mBtnVolume.setVisibility(View.INVISIBLE);
                    mBtnMoveSize.setVisibility(View.VISIBLE);
                    mBtnAngle.setVisibility(View.INVISIBLE);
                }
                switch (currentMode) {
                    case 1:
                        mBtnModeSel.setText("BM");
                        break;
                    case 5:
                        mBtnModeSel.setText("COLOR");
                        break;
                    case 6:
                        mBtnModeSel.setText("PDI");
                        break;
                    case 7:
                        mBtnModeSel.setText("PW");
                        break;
                }

                // The label follows ColorFlowView's size mode even when another viewer is current.
                if (ColorFlowView.getInstance().isSizeMode()) {
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.size_button));
                } else {
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.move_button));
                }

                // WF and PRF appear for ColorViewer, and PRF and baseline for PwExView. PwView
                // adds the baseline.
                if (currentViewer == ColorViewer.getInstance()) {
                    mBtnWF.setVisibility(View.VISIBLE);
                    mBtnPRF.setVisibility(View.VISIBLE);
                    mBtnBaseLine.setVisibility(View.INVISIBLE);
                } else if (currentViewer == PwExView.getInstance()) {
                    mBtnWF.setVisibility(View.INVISIBLE);
                    mBtnPRF.setVisibility(View.VISIBLE);
                    mBtnBaseLine.setVisibility(View.VISIBLE);
                }
                if (currentViewer == PwView.getInstance()) {
                    mBtnBaseLine.setVisibility(View.VISIBLE);
                }
            } else {
                // Outside modes 5 to 7 the mode selector remains only in B/M mode, and all the
                // other mode buttons are hidden.
                if (!isBM) {
                    mBtnModeSel.setVisibility(View.INVISIBLE);
                }
                mBtnSteer.setVisibility(View.INVISIBLE);
                mBtnColorGainAdd.setVisibility(View.INVISIBLE);
                mBtnColorGainReduce.setVisibility(View.INVISIBLE);
                mBtnVolume.setVisibility(View.INVISIBLE);
                mBtnMoveSize.setVisibility(View.INVISIBLE);
                mBtnAngle.setVisibility(View.INVISIBLE);
                mBtnWF.setVisibility(View.INVISIBLE);
                mBtnPRF.setVisibility(View.INVISIBLE);
                mBtnBaseLine.setVisibility(View.INVISIBLE);
            }

            // While live, the patient, play, measure, annotate, clear, save and preset buttons are
            // all disabled.
            mBtnPatient.setAlpha(0.5f);
            mBtnPatient.setEnabled(false);
            mBtnPlay.setAlpha(0.5f);
            mBtnPlay.setEnabled(false);
            mBtnMeasure.setAlpha(0.5f);
            mBtnMeasure.setEnabled(false);
            mBtnAnnote.setAlpha(0.5f);
            mBtnAnnote.setEnabled(false);
            mBtnClear.setAlpha(0.5f);
            mBtnClear.setEnabled(false);
            mBtnSaveImage.setAlpha(0.5f);
            mBtnSaveImage.setEnabled(false);
            mBtnSaveVideo.setAlpha(0.5f);
            mBtnSaveVideo.setEnabled(false);
            mBtnPreset.setAlpha(0.5f);
            mBtnPreset.setEnabled(false);


            // The equalizer tap area is enabled only while live and only for frames that set
            // isenhance.
            if (isenhance) {
                popLayout.setEnabled(true);
            } else {
                popLayout.setEnabled(false);
            }
        } else {
            // Frozen: the acquisition controls are off and the mode buttons are hidden. Patient
            // and preset are always available, and the review tools depend on cineLoop.
            mBtnGainAdd.setAlpha(0.5f);
            mBtnGainAdd.setEnabled(false);
            mBtnGainReduce.setAlpha(0.5f);
            mBtnGainReduce.setEnabled(false);
            mBtnZoom.setAlpha(0.5f);
            mBtnZoom.setEnabled(false);
            mBtnBMode.setAlpha(0.5f);
            mBtnBMode.setEnabled(false);
            mBtnBiopsy.setAlpha(0.5f);
            mBtnBiopsy.setEnabled(false);


            mBtnFocus.setAlpha(0.5f);
            mBtnFocus.setEnabled(false);
            mBtnDR.setAlpha(0.5f);
            mBtnDR.setEnabled(false);
            mBtnHarmonic.setAlpha(0.5f);
            mBtnHarmonic.setEnabled(false);
            mBtnImageEnhance.setAlpha(0.5f);
            mBtnImageEnhance.setEnabled(false);

            mBtnModeSel.setVisibility(View.INVISIBLE);
            mBtnSteer.setVisibility(View.INVISIBLE);
            mBtnColorGainAdd.setVisibility(View.INVISIBLE);
            mBtnColorGainReduce.setVisibility(View.INVISIBLE);
            mBtnVolume.setVisibility(View.INVISIBLE);
            mBtnMoveSize.setVisibility(View.INVISIBLE);
            mBtnAngle.setVisibility(View.INVISIBLE);
            mBtnWF.setVisibility(View.INVISIBLE);
            mBtnPRF.setVisibility(View.INVISIBLE);
            mBtnBaseLine.setVisibility(View.INVISIBLE);

            mBtnPatient.setAlpha(1.0f);
            mBtnPatient.setEnabled(true);
            // Review tools need captured frames. Example: frozen with an empty cineLoop leaves
            // play, measure, annotate, clear and both saves disabled.
            if (cineLoop.size() > 0) {
                mBtnPlay.setAlpha(1.0f);
                mBtnPlay.setEnabled(true);
                // With frames, measure is off in B/M mode, and annotate is off in B/M, colour and
                // PW, leaving annotation to the other frame kinds.
                if (isBM) {
                    mBtnMeasure.setAlpha(0.5f);
                    mBtnMeasure.setEnabled(false);
                } else {
                    mBtnMeasure.setAlpha(1.0f);
                    mBtnMeasure.setEnabled(true);
                }
                if (isBM || isColor || isPW) {
                    mBtnAnnote.setAlpha(0.5f);
                    mBtnAnnote.setEnabled(false);
                } else {
                    mBtnAnnote.setAlpha(1.0f);
                    mBtnAnnote.setEnabled(true);
                }
                mBtnClear.setAlpha(1.0f);
                mBtnClear.setEnabled(true);
                mBtnSaveImage.setAlpha(1.0f);
                mBtnSaveImage.setEnabled(true);
                mBtnSaveVideo.setAlpha(1.0f);
                mBtnSaveVideo.setEnabled(true);
            } else {
                mBtnPlay.setAlpha(0.5f);
                mBtnPlay.setEnabled(false);
                mBtnMeasure.setAlpha(0.5f);
                mBtnMeasure.setEnabled(false);
                mBtnAnnote.setAlpha(0.5f);
                mBtnAnnote.setEnabled(false);
                mBtnClear.setAlpha(0.5f);
                mBtnClear.setEnabled(false);
                mBtnSaveImage.setAlpha(0.5f);
                mBtnSaveImage.setEnabled(false);
                mBtnSaveVideo.setAlpha(0.5f);
                mBtnSaveVideo.setEnabled(false);
            }
            mBtnPreset.setAlpha(1.0f);
            mBtnPreset.setEnabled(true);
            popLayout.setEnabled(false);

        }

        // Playback overrides the state above, so nothing can be edited or saved while frames are
        // changing.
        if (isCineLoop) {
            mBtnPatient.setAlpha(0.5f);
            mBtnPatient.setEnabled(false);
            mBtnMeasure.setAlpha(0.5f);
            mBtnMeasure.setEnabled(false);
            mBtnAnnote.setAlpha(0.5f);
            mBtnAnnote.setEnabled(false);
            mBtnClear.setAlpha(0.5f);
            mBtnClear.setEnabled(false);
            mBtnSaveImage.setAlpha(0.5f);
            mBtnSaveImage.setEnabled(false);
            mBtnSaveVideo.setAlpha(0.5f);
            mBtnSaveVideo.setEnabled(false);
            mBtnPreset.setAlpha(0.5f);
            mBtnPreset.setEnabled(false);
        }

        // Recording also locks Wi-Fi and freeze. This is the only place the Wi-Fi button is
        // enabled again, once recording ends.
        if (isVideoRecording) {
            mBtnWifi.setEnabled(false);
            mBtnPatient.setAlpha(0.5f);
            mBtnPatient.setEnabled(false);
            mBtnFreeze.setAlpha(0.5f);
            mBtnFreeze.setEnabled(false);
            mBtnPlay.setAlpha(0.5f);
            mBtnPlay.setEnabled(false);
            mBtnMeasure.setAlpha(0.5f);
            mBtnMeasure.setEnabled(false);
            mBtnAnnote.setAlpha(0.5f);
            mBtnAnnote.setEnabled(false);
            mBtnClear.setAlpha(0.5f);
            mBtnClear.setEnabled(false);
            mBtnSaveImage.setAlpha(0.5f);
            mBtnSaveImage.setEnabled(false);
            mBtnSaveVideo.setAlpha(0.5f);
            mBtnSaveVideo.setEnabled(false);
            mBtnPreset.setAlpha(0.5f);
            mBtnPreset.setEnabled(false);
        } else {
            mBtnWifi.setEnabled(true);
        }
    }

    /**
     * Shows cineLoop[index]; the index must be within range, as get throws otherwise. PW frames
     * and PW data are also handed to PwPlayer before drawing. liveState is 0 for playback and 1
     * when captureFrame renders for a video.
     */
    private void playImage(int index, int liveState) {
        CineItem cineItem = cineLoop.get(index);
        if (cineItem.frame.isPwDataFrame()) {
            // Play PW data:
            PwPlayer.getInstance().playPwData((PwScanData) cineItem.frame);
        } else if(cineItem.frame.isPwFrame()) {
            PwPlayer.getInstance().playFrame((ScanFrame) cineItem.frame);
        }
        // The viewer is re-attached each time, so playback still draws into imageArea after
        // another view occupied it.
        ScanViewBase.attach(imageArea, currentViewer, patientView);
        currentViewer.showFrame(cineItem.frame);
        // Only non-B frames carry colour bar labels to update.
        if (!cineItem.frame.isBMode()) {
            currentViewer.updateColorbarLabels(cineItem.colorBar);
        }
        // Shown as 1-based. Example: index 0 of a 10-frame loop appears as 1 of 10.
        currentViewer.setFrameIndex(index + 1, cineLoop.size());
        currentViewer.setLiveState(liveState);
    }

    /**
     * Reads the keys Patient_ID, Patient_Name, Patient_Gender and Patient_Birth, with the birth
     * date as yyyy-MM-dd. Report images are cleared first, even when the JSON fails to parse.
     * Fields are applied in order, so a missing Patient_Gender keeps the new ID and name and
     * leaves gender and birthday as they were. The labels are redrawn only at the next onResume.
     */
    public static void setPatientInfo(String patient){

        if (patient == null) {
            return;
        }
        if (ReportImageManager.getInstance(theActivity) != null)
            ReportImageManager.getInstance(theActivity).clear();
        JSONObject p = null;
        try {
            p = new JSONObject(patient);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p != null) {
            try {
                currentPatient.setId(p.getString("Patient_ID"));
                currentPatient.setName(p.getString("Patient_Name"));
                currentPatient.setGender(p.getInt("Patient_Gender"));
                String birth = p.getString("Patient_Birth");
                // The pattern matches the one getPatient writes, so both directions use the same
                // date form.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date birthDate = format.parse(birth);
                currentPatient.setBirthday(birthDate);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a single-quoted JSON string with the same keys and date pattern that setPatientInfo
     * reads. A quote or backslash in the name or ID is escaped.
     */
    public static String getPatient(PatientInfo patientInfo){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String patient_birthyear_s = sdf.format(patientInfo.getBirthday());
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. Example: O'Neil becomes O\'Neil. String.valueOf turns a null name
        // into the text null.
        return "{'Patient_Name':'" + String.valueOf(patientInfo.getName()).replace("\\", "\\\\").replace("'", "\\'")
                + "','Patient_ID':'" + String.valueOf(patientInfo.getId()).replace("\\", "\\\\").replace("'", "\\'")
                + "','Patient_Gender':" + patientInfo.getGender()
                + ",'Patient_Birth':'" + patient_birthyear_s
                + "'}";
    }

    /**
     * Stores a single static callback and replaces any earlier one. clearResource clears it.
     */
    public static void registerCallback(WirelessUSGCallback callback) {
        wirelessUSGCallback = callback;
    }


    /**
     * Snapshot of the image area through ImageSaver. onFrameReceived calls this for every frame
     * while a callback is registered.
     */
    public static Bitmap imageArea2Bitmap() {
        return ImageSaver.capture(imageArea);
    }

    public static void setReportTemplate(String template) {
        ReportTemplate.setTemplate(template);
    }


    /**
     * Same ImageSaver overload as saveImage, but with 2 as the type argument where saveImage
     * passes 1. It uses the static activity, name and patient.
     */
    public static void saveReport(Bitmap bitmap) {
        ImageSaver.save(theActivity, PatientName, bitmap, 2, wirelessUSGCallback, getPatient(currentPatient));
    }

    public static void setEnableReportImagesList(Boolean enable) {
        enableReportImagesList = enable;
    }

    public static void setReportType(int type) {
        reportType = type;
    }

    /**
     * Calls refresh(show, true) on whichever viewer is current when the method is called.
     */
    public static void setImageShowInformation(boolean show){
        currentViewer.refresh(show, true);
    }

    /**
     * Builds the mode popup next to the B button. Colour probes get five entries (B, BM, colour,
     * PDI and PW) and others get B and BM only. Each entry is handled in onClick, which dismisses
     * popupWindowB, so the popup must exist when an entry is pressed.
     */
    public void createPopupWindow(View anchor) {
        if (isColorProbe) {
            if(isTablet(theActivity)){
                popupWindowViewButtonB = View.inflate(theActivity, R.layout.b_popupwindow, null);
                // The tablet popup is laid out horizontally, four button widths wide. The phone
                // popup is stacked vertically, four heights tall. The two-entry version below uses
                // two.
                popupWindowB = new PopupWindow(popupWindowViewButtonB, mBtnBMode.getWidth() * 4, mBtnBMode.getHeight(), true);
            }
            else {
                popupWindowViewButtonB = View.inflate(theActivity, R.layout.b_popupwindow_phone, null);
                popupWindowB = new PopupWindow(popupWindowViewButtonB, mBtnBMode.getWidth(), mBtnBMode.getHeight() * 4, true);
            }
            int[] location = new int[2];
            mBtnBMode.getLocationOnScreen(location);

            if(isTablet(theActivity)){
                // On tablets it opens one pixel right of the B button, level with its top. On
                // phones it is anchored at the bottom, raised by the button height.
                popupWindowB.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, location[0] + mBtnBMode.getWidth()+1, location[1]);
            }
            else {
                popupWindowB.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, location[0], mBtnBMode.getHeight());
            }
            // Any touch in the popup dismisses it. Returning false lets the same touch still reach
            // the entry buttons.
            popupWindowViewButtonB.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (popupWindowB != null && popupWindowB.isShowing()) {
                        popupWindowB.dismiss();
                        popupWindowB = null;
                    }
                    return false;
                }
            });
            Button button_b = (Button) popupWindowViewButtonB.findViewById(R.id.button_b);
            button_b.setOnClickListener(this);
            Button button_b_m = (Button) popupWindowViewButtonB.findViewById(R.id.button_b_m);
            button_b_m.setOnClickListener(this);
            Button button_color = (Button) popupWindowViewButtonB.findViewById(R.id.button_color);
            button_color.setOnClickListener(this);
            Button button_pdi = (Button) popupWindowViewButtonB.findViewById(R.id.button_pdi);
            button_pdi.setOnClickListener(this);
            Button button_pw = (Button) popupWindowViewButtonB.findViewById(R.id.button_pw);
            button_pw.setOnClickListener(this);
        } else {
            if(isTablet(theActivity)){
                popupWindowViewButtonB = View.inflate(theActivity, R.layout.general_b_popupwindow, null);
                popupWindowB = new PopupWindow(popupWindowViewButtonB, mBtnBMode.getWidth() * 2, mBtnBMode.getHeight(), true);
            }
            else {
                popupWindowViewButtonB = View.inflate(theActivity, R.layout.general_b_popupwindow_phone, null);
                popupWindowB = new PopupWindow(popupWindowViewButtonB, mBtnBMode.getWidth(), mBtnBMode.getHeight() * 2, true);
            }
            int[] location = new int[2];
            mBtnBMode.getLocationOnScreen(location);
            if(isTablet(theActivity)){
                popupWindowB.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, location[0] + mBtnBMode.getWidth()+1, location[1]);
            }
            else {
                popupWindowB.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, location[0], mBtnBMode.getHeight());
            }
            popupWindowViewButtonB.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (popupWindowB != null && popupWindowB.isShowing()) {
                        popupWindowB.dismiss();
                        popupWindowB = null;
                    }
                    return false;
                }
            });
            Button button_b = (Button) popupWindowViewButtonB.findViewById(R.id.button_b);
            button_b.setOnClickListener(this);
            Button button_b_m = (Button) popupWindowViewButtonB.findViewById(R.id.button_b_m);
            button_b_m.setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * patchTimer is cancelled first so no more BUTTON_STATE_UPDATE messages are posted. The
     * callback gets onFinish before clearResource clears wirelessUSGCallback.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        patchTimer.cancel();

        // The probe network is disconnected and recorded as not connected before WifiConnector is
        // released.
        if (!disableWifiConnection) {
            if (lastConnectWifi != null && !lastConnectWifi.isEmpty()) {
                WifiConnector.getInstance(null).disconnect(lastConnectWifi);
                WifiStateRecorder.getInstance(null).recordState(lastConnectWifi, "wifi_not_connected");
            }
            WifiConnector.getInstance(null).release();
        }

        if (wirelessUSGCallback != null) {
            wirelessUSGCallback.onFinish();
        }

        clearResource();
    }

    /**
     * Each resume swaps in the Chinese button images when needed, re-checks location permission on
     * API 23 and above, redraws the patient labels, and schedules a reconnect to the last probe
     * network.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Determine the language of the environment, if it is Chinese change the picture
        if (getResources().getConfiguration().locale.getLanguage().startsWith("zh")) {
            mBtnFreeze.setBackground(getResources().getDrawable(R.mipmap.freeze_zh));
            mBtnGainAdd.setBackground(getResources().getDrawable(R.mipmap.gain_add_zh));
            mBtnGainReduce.setBackground(getResources().getDrawable(R.mipmap.gain_minus_zh));
            mBtnZoom.setBackground(getResources().getDrawable(R.mipmap.zoom_bg_zh));
            mBtnFocus.setBackground(getResources().getDrawable(R.mipmap.focus_zh));
            mBtnDR.setBackground(getResources().getDrawable(R.mipmap.dynamicrange_zh));
            mBtnHarmonic.setBackground(getResources().getDrawable(R.mipmap.harmonic_zh));
            mBtnImageEnhance.setBackground(getResources().getDrawable(R.mipmap.imageenhance_zh));
            mBtnBMode.setBackground(getResources().getDrawable(R.mipmap.zh_b));
            mBtnPatient.setBackground(getResources().getDrawable(R.mipmap.report_cn));
            mBtnPlay.setBackground(getResources().getDrawable(R.mipmap.play_zh));
            mBtnMeasure.setBackground(getResources().getDrawable(R.mipmap.measure_zh));
            mBtnAnnote.setBackground(getResources().getDrawable(R.mipmap.annote_zh));
            mBtnClear.setBackground(getResources().getDrawable(R.mipmap.clear_zh));
            mBtnSaveImage.setBackground(getResources().getDrawable(R.mipmap.save_image_zh));
            mBtnSaveVideo.setBackground(getResources().getDrawable(R.mipmap.save_vidoe_zh));
            mBtnBiopsy.setBackground(getResources().getDrawable(R.mipmap.biopsy_zh));
            mBtnPreset.setBackground(getResources().getDrawable(R.mipmap.preset_zh));

            mBtnColorGainAdd.setBackground(getResources().getDrawable(R.mipmap.new_gain_add_zh));
            mBtnColorGainReduce.setBackground(getResources().getDrawable(R.mipmap.new_gain_minus_zh));
        }

        if (Build.VERSION.SDK_INT >= 23) {
            checkWifiPermission();
        }
        // patientID is non-null once initView has run, so this skips the labels only before the
        // first view exists.
        if (patientID != null) {
            patientName.setText(theActivity.getResources().getString(R.string.name) + " " + currentPatient.getName());
            PatientName = currentPatient.getName();
            patientID.setText(theActivity.getResources().getString(R.string.id) + " " + currentPatient.getId());
            if (currentPatient.getGender() == 0) {
                patientSex.setText(theActivity.getResources().getString(R.string.sex) + " " + theActivity.getResources().getString(R.string.Male));
            } else {
                patientSex.setText(theActivity.getResources().getString(R.string.sex) + " " + theActivity.getResources().getString(R.string.Female));
            }
            Date BirthDay = currentPatient.getBirthday();
            Date today = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            String patient_birthyear_s = sdf.format(BirthDay);
            int patient_birthyear_i = Integer.parseInt(patient_birthyear_s);
            String today_year_s = sdf.format(today);
            int today_year_i = Integer.parseInt(today_year_s);
            // Example: a birth year 24 years back gives leapAge 6. Elapsed days of 8765 become
            // 8759, and 8759 / 365 truncates to 23.
            int leapAge = (today_year_i - patient_birthyear_i) / 4;
            long ageToDay = today.getTime() - BirthDay.getTime();
            ageToDay = ageToDay / 1000 / 60 / 60 / 24 - leapAge;
            //Because the leap year will be less than one day, the leap year is subtracted
            int age = (int) (ageToDay / 365);
            patientAge.setText(theActivity.getResources().getString(R.string.age) + " " + age);

        }

        if (!disableWifiConnection) {
            // Runs off the main thread and sleeps 500 ms first. It reconnects only if the fragment
            // is still alive and no probe is connected by then.
            Thread getLastConnectWifiThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(500);
                        if (theActivity != null && !isProbeConncet) {
                            lastConnectWifi = AppPreferences.getPrefs(theActivity).getString("lastConnectWifi", "");
                            if (lastConnectWifi != null && !lastConnectWifi.isEmpty()) {
                                WifiConnector.getInstance(theActivity).connect(lastConnectWifi);// The last connected wifi
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            getLastConnectWifiThread.start();
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // With Wi-Fi handling disabled the press is only reported to the host. From API 26 the
        // list opens only once location permission is already granted, so after a grant the user
        // presses again.
        if (id == R.id.button_wifi) {
            if (disableWifiConnection) {
                if (wirelessUSGCallback != null) {
                    wirelessUSGCallback.onWifiConnecting();
                }
                return;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(!checkWifiPermission()) return;
            }
            // 300 x 400 dp converted to pixels. At a density of 2.0 that is 600 x 800 px.
            int popupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());     // 宽度
            int popupHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());  // 高度

            WifiListPopup.getInstance(null).show(theActivity, imageArea, popupWidth, popupHeight);
        }


        else if (id == R.id.btn_examinations){
            // A new exam popup is built on every press and dropped on dismiss. It lists
            // spinnerData through the shared adapter.
            examinationView = View.inflate(theActivity, R.layout.examination_pop, null);
            int[] location = new int[2];
            buttonExamination.getLocationOnScreen(location);
            if (isTablet(theActivity)) {
                examinationPop = new PopupWindow(examinationView, buttonExamination.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT, true);
                examinationPop.showAtLocation(buttonExamination, Gravity.TOP | Gravity.LEFT, location[0], location[1] + buttonExamination.getHeight());
            } else {
                // On phones it is 1.6 button widths wide and starts 0.3 widths to the left. It
                // spans x - 0.3w to x + 1.3w, so it is centred on the button at x + 0.5w.
                examinationPop = new PopupWindow(examinationView, (int) ((buttonExamination.getWidth()) * 1.6f), LinearLayout.LayoutParams.WRAP_CONTENT, true);
                examinationPop.showAtLocation(buttonExamination, Gravity.TOP | Gravity.LEFT, (int) (location[0] - buttonExamination.getWidth() * 0.3f), location[1] + buttonExamination.getHeight());
            }

            // A touch anywhere in the popup dismisses it. Returning false lets the list still
            // receive the tap.
            examinationView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (examinationPop != null && examinationPop.isShowing()) {
                        examinationPop.dismiss();
                        examinationPop = null;
                    }
                    return false;
                }
            });
            ListView examList = (ListView) examinationView.findViewById(R.id.examinations_lv);
            examList.setAdapter(spinnerAdapter);
            examList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // Applying an exam saves it per probe type, sets cardiac mode, then applies
                    // that exam's settings to the current scan. The label comes from a string
                    // resource named after the exam, so every exam name needs a string of the same
                    // name, or getString throws for the missing id.
                    ScanBase scanSettings = theManager.getScan();
                    ScanInfo probe = theManager.getProbeInfo();
                    String name = spinnerData.get(i);
                    ExaminationConfig.getInstance(null).saveExam(probe.getProbeType(), name);
                    examSwitchSetting(name);
                    scanSettings.setExamSettings(ExaminationConfig.getInstance(null)
                            .getExamSettings(probe.getProbeType(), name));

                    int resId = getResources().getIdentifier(name, "string", theActivity.getPackageName());
                    buttonExamination.setText(getResources().getString(resId));

                    // This refresh call recurs after each settings change below, and runs only
                    // while ScanViewBase.showInfo is false.
                    if (!ScanViewBase.showInfo) {
                        currentViewer.refresh(true, false);
                    }

                    examinationPop.dismiss();
                    examinationPop = null;

                }
            });

        }

        else if (id == R.id.images_pop){

            createReportImagesPop();

        }
        else if (id == R.id.pop_layout) {
            // Equalizer popup along the right edge, as tall as the image area and 20% of its width
            // on tablets or 30% on phones. On phones it is raised by the freeze button height.
            popView = View.inflate(theActivity, R.layout.popupwindow_view, null);
            if (isTablet(theActivity)) {
                popupWindow = new PopupWindow(popView, (int) (imageArea.getWidth() * 0.2f), imageArea.getHeight(), true);
                popupWindow.showAtLocation(v, Gravity.RIGHT, 0, 0);
            } else {
                popupWindow = new PopupWindow(popView, (int) (imageArea.getWidth() * 0.3f), imageArea.getHeight(), true);
                popupWindow.showAtLocation(v, Gravity.RIGHT, 0, -mBtnFreeze.getHeight());
            }
            popView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only an ACTION_DOWN outside the popup bounds dismisses it. Touches inside
                    // fall through to the seek bars.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        float x = event.getX();
                        float y = event.getY();
                        if ((x < 0 || y < 0 || x > popupWindow.getWidth() || y > popupWindow.getHeight())) {
                            if (popupWindow != null && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                                popupWindow = null;
                            }
                        }
                    }
                    return false;
                }
            });
            // Eight bars with a range of 0..255. onProgressChanged maps pop_seek1..8 to bands
            // 0..7.
            final SeekBar seek1 = (SeekBar) popView.findViewById(R.id.pop_seek1);
            seek1.setMax(255);
            seek1.setOnSeekBarChangeListener(this);
            final SeekBar seek2 = (SeekBar) popView.findViewById(R.id.pop_seek2);
            seek2.setMax(255);
            seek2.setOnSeekBarChangeListener(this);
            final SeekBar seek3 = (SeekBar) popView.findViewById(R.id.pop_seek3);
            seek3.setMax(255);
            seek3.setOnSeekBarChangeListener(this);
            final SeekBar seek4 = (SeekBar) popView.findViewById(R.id.pop_seek4);
            seek4.setMax(255);
            seek4.setOnSeekBarChangeListener(this);
            final SeekBar seek5 = (SeekBar) popView.findViewById(R.id.pop_seek5);
            seek5.setMax(255);
            seek5.setOnSeekBarChangeListener(this);
            final SeekBar seek6 = (SeekBar) popView.findViewById(R.id.pop_seek6);
            seek6.setMax(255);
            seek6.setOnSeekBarChangeListener(this);
            final SeekBar seek7 = (SeekBar) popView.findViewById(R.id.pop_seek7);
            seek7.setMax(255);
            seek7.setOnSeekBarChangeListener(this);
            final SeekBar seek8 = (SeekBar) popView.findViewById(R.id.pop_seek8);
            seek8.setMax(255);
            seek8.setOnSeekBarChangeListener(this);
            // Set the progress of all SeekBars according to the preset
            // equalizer bands.
            ScanInfo probe = DeviceManager.getInstance(null).getProbeInfo();
            // setProgress also fires onProgressChanged, which ignores fromUser, so loading the
            // probe's values writes the same values back to the scan. Non-enhanced probes leave
            // the bars at their layout defaults.
            if (probe != null && probe.isEnhanced()) {
                EqualizerScanInfo equalizerScanInfo = (EqualizerScanInfo) probe;
                seek1.setProgress(equalizerScanInfo.getEqualizerBand(0)); // Band 0
                seek2.setProgress(equalizerScanInfo.getEqualizerBand(1)); // Band 1
                seek3.setProgress(equalizerScanInfo.getEqualizerBand(2)); // Band 2
                seek4.setProgress(equalizerScanInfo.getEqualizerBand(3)); // Band 3
                seek5.setProgress(equalizerScanInfo.getEqualizerBand(4)); // Band 4
                seek6.setProgress(equalizerScanInfo.getEqualizerBand(5)); // Band 5
                seek7.setProgress(equalizerScanInfo.getEqualizerBand(6)); // Band 6
                seek8.setProgress(equalizerScanInfo.getEqualizerBand(7)); // Band 7
            }
            Button reset = (Button) popView.findViewById(R.id.pop_button_reset);
            // Setting 127 on each bar goes through the listener, so the reset reaches the scan as
            // well as the bars.
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset all equalizer scan bands to 127.
                    seek1.setProgress(127); // Band 0
                    seek2.setProgress(127); // Band 1
                    seek3.setProgress(127); // Band 2
                    seek4.setProgress(127); // Band 3
                    seek5.setProgress(127); // Band 4
                    seek6.setProgress(127); // Band 5
                    seek7.setProgress(127); // Band 6
                    seek8.setProgress(127); // Band 7
                }
            });
        }
        else if (id == R.id.button_gain_add) {
            // Gain changes act on the manager's current scan, so a scan must exist.
            theManager.getScan().increaseGain();
            if (!ScanViewBase.showInfo) {
                currentViewer.refresh(true, false);
            }
        }
        else if (id == R.id.button_gain_minus) {
            theManager.getScan().decreaseGain();
            if (!ScanViewBase.showInfo) {
                currentViewer.refresh(true, false);
            }
        }
        else if (id == R.id.button_zoom) {
            ScanBase scanBase = theManager.getScan();
            // Steps zoom down with wrap-around over 0..3: 0 goes to 3, 3 to 2, and 1 to 0. Adding
            // 4 keeps the operand non-negative, because Java's % keeps the sign of its left side.
            scanBase.setZoom((scanBase.getZoom() - 1 + 4) % 4);
        }
        else if (id == R.id.button_focuspos) {
            EnhancedScan scan = (EnhancedScan) DeviceManager.getInstance(null).getScan();
            int focus = scan.getFocus();
            // Focus cycles 0, 1, 2, 3, then back to 0.
            focus++;
            if(focus > 3){
                focus = 0;
            }
            scan.setFocus(focus);

            if (!ScanViewBase.showInfo) {
                currentViewer.refresh(true, false);
            }
        }
        else if (id == R.id.button_dynamicrange) {
            EnhancedScan scan = (EnhancedScan) DeviceManager.getInstance(null).getScan();
            if (scan != null) {
                int range = scan.getDynamicRange();
                // Steps by 10 and wraps past 110 to 40. Example: 100 becomes 110, and 110 becomes
                // 120, which wraps to 40.
                range = range + 10;
                if (range > 110){
                    range = 40;
                }
                scan.setDynamicRange(range);
            }
            if (!ScanViewBase.showInfo) {
                currentViewer.refresh(true, false);
            }
        }
        else if (id == R.id.button_harmonic) {
            EnhancedScan scan = (EnhancedScan) DeviceManager.getInstance(null).getScan();
            if (scan != null) {
                if(scan.isHarmonic()){
                    scan.setHarmonic(false);
                }
                else {
                    scan.setHarmonic(true);
                }
            }

            if (!ScanViewBase.showInfo) {
                currentViewer.refresh(true, false);
            }
        }
        else if (id == R.id.button_imageenhance) {
            EnhancedScan scan = (EnhancedScan) DeviceManager.getInstance(null).getScan();
            if (scan != null) {
                int enhance = scan.getEnhance();
                // Enhancement level cycles 0..4, and 4 wraps to 0.
                enhance ++;
                if(enhance > 4){
                    enhance = 0;
                }
                scan.setEnhance(enhance);
            }

            if (!ScanViewBase.showInfo) {
                currentViewer.refresh(true, false);
            }
        }
        else if (id == R.id.button_b_mode || id == R.id.button_mode_sel) {
            createPopupWindow(v);
        }
        else if (id == R.id.button_b) {
            DeviceManager manager = DeviceManager.getInstance(null);
            // Mode 0 is sent through the scan type the probe uses: SettingsStore, ColorScan, or
            // the base scan.
            if (manager.getProbeInfo().usesSettingsStore()) {
                SettingsStore scan = (SettingsStore) manager.getScan();
                if (scan != null) scan.setMode(0);
            } else if (manager.getProbeInfo().usesColorScan()) {
                ColorScan scan = (ColorScan) manager.getScan();
                if (scan != null) scan.setMode(0);
            } else {
                ScanBase scan = manager.getScan();
                if (scan != null) scan.setMode(0);
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        }
        else if (id == R.id.button_b_m) {
            ScanBase scan = DeviceManager.getInstance(null).getScan();
            // Switching to mode 1 stops BModeController first. Pressing it while already in mode 1
            // only closes the popup.
            if (scan != null && scan.getMode() != 1) {
                BModeController.getInstance().stop();
                scan.setMode(1);
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        }
        else if (id == R.id.button_color) {
            DeviceManager manager = DeviceManager.getInstance(null);
            // Modes 5, 6 and 7 (colour, PDI, PW) go through ColorScan unless the probe uses a
            // SettingsStore.
            if (!manager.getProbeInfo().usesSettingsStore()) {
                ColorScan scan = (ColorScan) manager.getScan();
                if (scan != null) scan.setMode(5);
            } else {
                SettingsStore scan = (SettingsStore) manager.getScan();
                if (scan != null) scan.setMode(5);
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        }
        else if (id == R.id.button_pdi) {
            DeviceManager manager = DeviceManager.getInstance(null);
            if (!manager.getProbeInfo().usesSettingsStore()) {
                ColorScan scan = (ColorScan) manager.getScan();
                if (scan != null) scan.setMode(6);
            } else {
                SettingsStore scan = (SettingsStore) manager.getScan();
                if (scan != null) scan.setMode(6);
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        }
        else if (id == R.id.button_pw) {
            DeviceManager manager = DeviceManager.getInstance(null);
            if (!manager.getProbeInfo().usesSettingsStore()) {
                ColorScan scan = (ColorScan) manager.getScan();
                if (scan != null) scan.setMode(7);
            } else {
                SettingsStore scan = (SettingsStore) manager.getScan();
                scan.setMode(7);
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        }
        else if (id == R.id.button_patient) {
            Intent intent = new Intent(theActivity, ReportActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.button_frezz) {
            // Playback stops before the scan is frozen. The live state itself changes later,
            // through onLiveChanged.
            if (isCineLoop) {
                isCineLoop = false;
                loopTimer.cancel();
            }
            updateButtonState();
            theManager.getScan().stop();
        }
        else if (id == R.id.button_play) {
            // A second press stops playback. Playback at the last frame restarts from 0, and
            // otherwise continues from currentIndex.
            if (isCineLoop) {
                isCineLoop = false;
                loopTimer.cancel();
                updateButtonState();
                return;
            }
            if (cineLoop.size() < 1) {
                return;
            }
            if (currentIndex >= cineLoop.size() - 1) {
                currentIndex = 0;
            }

            isCineLoop = true;
            // Runs on the Timer thread, so it only posts the index to handler and advances it.
            // Drawing happens on the main thread.
            TimerTask loopTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // When the index passes the end, the timer stops itself, the index is pinned
                    // to the last frame and PwPlayer is unpaused.
                    if (currentIndex >= cineLoop.size()) {
                        loopTimer.cancel();
                        loopTimer = null;
                        isCineLoop = false;
                        currentIndex = cineLoop.size() - 1;
                        PwPlayer.getInstance().setPaused(false);
                        return;
                    }
                    Message message = new Message();
                    message.what = PLAY_IMAGE;
                    message.obj = currentIndex;
                    handler.sendMessage(message);
                    currentIndex++;
                }
            };
            loopTimer = new Timer();
            // First frame after 200 ms, then one every 100 ms, about ten frames a second. A
            // 50-frame loop plays in roughly five seconds.
            loopTimer.schedule(loopTimerTask, 200, 100);
        }

        else if (id == R.id.button_measure) {

            // Requires a received frame, since currentImage is dereferenced, and returns when that
            // frame has no scan info.
            ScanInfo probe = currentImage.frame.scanInfo;
            if (probe == null) return;

            //To display the measurement method of the current frame
            if (isPW) {
                measurePopView = View.inflate(theActivity, R.layout.pw_measure_popupwindow, null);
                if (isTablet(theActivity)) {
                    measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 2, mBtnMeasure.getHeight() * 3, true);
                    // On tablets the menu opens left of the button, offset by two widths plus 4
                    // px. On phones it is offset half a width right and three heights plus 6 px
                    // up.
                    measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, -mBtnMeasure.getWidth() * 2 - 4, mBtnMeasure.getHeight());
                } else {
                    measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 3, mBtnMeasure.getHeight() * 3, true);
                    measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, (int) (mBtnMeasure.getWidth() * 0.5f), mBtnMeasure.getHeight() * 3 + 6);
                }

            } else {
                // The four-row general menu is used when spinnerData has 7 entries, or 6 with an
                // exam name other than "obstetric". Otherwise the eight-row obstetric menu is
                // used. Example: 6 entries with the obstetric exam, or 5 entries, give the
                // obstetric menu.
                if ((spinnerData != null && spinnerData.size() == 7) ||
                        (spinnerData != null && spinnerData.size() == 6 && !probe.getExamName(probe.getProbeType()).equals("obstetric"))) {
                    measurePopView = View.inflate(theActivity, R.layout.measure_popupwindow, null);
                    if (isTablet(theActivity)) {
                        measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 2, mBtnMeasure.getHeight() * 4, true);
                        measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, -mBtnMeasure.getWidth() * 2 - 4, mBtnMeasure.getHeight());
                    } else {
                        measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 3, mBtnMeasure.getHeight() * 4, true);
                        measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, (int) (mBtnMeasure.getWidth() * 0.5f), mBtnMeasure.getHeight() * 3 + 6);
                    }

                } else {
                    measurePopView = View.inflate(theActivity, R.layout.measure_obstertric_popupwindow, null);
                    if (isTablet(theActivity)) {
                        measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 2, mBtnMeasure.getHeight() * 8, true);
                        measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, -mBtnMeasure.getWidth() * 2 - 4, mBtnMeasure.getHeight());
                    } else {
                        measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 3, mBtnMeasure.getHeight() * 8, true);
                        measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, (int) (mBtnMeasure.getWidth() * 0.5f), mBtnMeasure.getHeight() * 3 + 6);
                    }
                }

            }
            // Any touch in the menu dismisses it. Returning false lets the tapped entry still get
            // its click.
            measurePopView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (measurePop != null && measurePop.isShowing()) {
                        measurePop.dismiss();
                        measurePop = null;
                    }
                    return false;
                }
            });

            // Entry listeners route back to onClick. The general menu's early return below ends
            // the method, since nothing follows.
            if (isPW) {
                ((TextView) measurePopView.findViewById(R.id.measure_pw_heart)).setOnClickListener(this);
                ((TextView) measurePopView.findViewById(R.id.measure_pw_sd)).setOnClickListener(this);
                ((TextView) measurePopView.findViewById(R.id.measure_pw_speed)).setOnClickListener(this);

            } else {
                ((TextView) measurePopView.findViewById(R.id.measure_length)).setOnClickListener(this);
                ((TextView) measurePopView.findViewById(R.id.measure_area)).setOnClickListener(this);
                ((TextView) measurePopView.findViewById(R.id.measure_trace)).setOnClickListener(this);
                ((TextView) measurePopView.findViewById(R.id.measure_angle)).setOnClickListener(this);
                // Mirrors the layout choice above. The gestation and weight rows get listeners
                // whenever the obstetric menu is shown.
                if ((spinnerData != null && spinnerData.size() == 7) ||
                        (spinnerData != null && spinnerData.size() == 6 && !probe.getExamName(probe.getProbeType()).equals("obstetric"))) {
                    // Same test as the layout choice above, so the obstetric rows are bound only
                    // when they exist.
                    return;
                } else {
                    ((TextView) measurePopView.findViewById(R.id.measure_ga_crl)).setOnClickListener(this);
                    ((TextView) measurePopView.findViewById(R.id.measure_ga_bpd)).setOnClickListener(this);
                    ((TextView) measurePopView.findViewById(R.id.measure_ga_gs)).setOnClickListener(this);
                    ((TextView) measurePopView.findViewById(R.id.measure_ga_fl)).setOnClickListener(this);
                    ((TextView) measurePopView.findViewById(R.id.measure_ga_hc)).setOnClickListener(this);
                    ((TextView) measurePopView.findViewById(R.id.measure_ga_ac)).setOnClickListener(this);
                    ((TextView) measurePopView.findViewById(R.id.measure_bpd_efw)).setOnClickListener(this);
                    ((TextView) measurePopView.findViewById(R.id.measure_fl_efw)).setOnClickListener(this);
                }
            }
        }
        else if (id == R.id.measure_pw_heart) {
            // PW measurements go to whichever PW viewer is current, and only when it allows
            // measuring. Each measure entry dismisses measurePop, so the menu must still be open.
            ImageMarker measureItem = new HeartRateMeasure();
            if (currentViewer.canMeasure()) {
                if(currentViewer instanceof PwExView)
                    PwExView.getInstance().addMeasure(measureItem);
                else if(currentViewer instanceof PwView)
                    PwView.getInstance().addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_pw_sd) {
            ImageMarker measureItem = new DopplerIndexMeasure();
            if (currentViewer.canMeasure()) {
                if(currentViewer instanceof PwExView)
                    PwExView.getInstance().addMeasure(measureItem);
                else if(currentViewer instanceof PwView)
                    PwView.getInstance().addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_pw_speed) {
            ImageMarker measureItem = new VelocityMeasure();
            if (currentViewer.canMeasure()) {
                if(currentViewer instanceof PwExView)
                    PwExView.getInstance().addMeasure(measureItem);
                else if(currentViewer instanceof PwView)
                     PwView.getInstance().addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_length) {
            // The cast requires that a viewer reporting canMeasure here is a MeasureViewer.
            ImageMarker measureItem = new DistanceMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_area) {
            ImageMarker measureItem = new ArcMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_ga_crl) {
            ImageMarker measureItem = new CrlGestationMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_ga_bpd) {
            ImageMarker measureItem = new BpdGestationMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_ga_gs) {
            ImageMarker measureItem = new GsGestationMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_ga_fl) {
            ImageMarker measureItem = new FlGestationMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_ga_hc) {
            ImageMarker measureItem = new HcGestationMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_ga_ac) {
            ImageMarker measureItem = new FetalAgeMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_trace) {
            ImageMarker measureItem = new RegionMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_angle) {
            ImageMarker measureItem = new AngleMeasure();
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_bpd_efw) {
            ImageMarker measureItem = new BpdWeightMeasure();
            // The weight entries check the viewer type directly instead of canMeasure.
            if (currentViewer instanceof MeasureViewer) {

                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.measure_fl_efw) {
            ImageMarker measureItem = new FlWeightMeasure();
            if (currentViewer instanceof MeasureViewer) {
                ((MeasureViewer) currentViewer).addMeasure(measureItem);
            }
            measurePop.dismiss();
            measurePop = null;
        }
        else if (id == R.id.button_annote) {
            // A text annotation is added through the same measure list as the measurements.
            if (currentViewer.canMeasure()) {
                MeasureItem annotation = new TextAnnotation();
                ((MeasureViewer) currentViewer).addMeasure(annotation);
            }
        }
        else if (id == R.id.button_clear) {
            // MeasureViewer drops all of its measures, while PwView clears its single PW measure.
            if (currentViewer.canMeasure()) {
                if (currentViewer instanceof MeasureViewer) {
                    ((MeasureViewer) currentViewer).clearMeasures();
                } else if (currentViewer instanceof PwView) {
                    ((PwView) currentViewer).clearMeasure();
                }
            }
        }
        else if (id == R.id.button_save_image) {
            Date date;
            // Presses within 2000 ms of the last accepted one are ignored and do not move the
            // time. Example: presses at 0, 1500 and 2500 ms save at 0 and 2500 only.
            if(saveImageDate == null) {
                saveImage();
                date = new Date();
            }
            else{
                date = new Date();
                if(date.getTime() - saveImageDate.getTime() <= 2000){
                    return;
                }
                else {
                    saveImage();
                }
            }
            saveImageDate = date;
        }
        else if (id == R.id.button_save_video) {
            saveVideo();
        }
        else if (id == R.id.button_biopsy) {
            biopsyPopView = View.inflate(theActivity, R.layout.biopsy_popwindow, null);
            // Biopsy popup, 1.5 button widths by three heights. Tablets centre it above the
            // button, and phones shift it half a width.
            biopsyPop = new PopupWindow(biopsyPopView, (int)(mBtnBiopsy.getWidth() * 1.5f), mBtnBiopsy.getHeight() * 3, true);
            if (isTablet(theActivity)) {
                biopsyPop.showAtLocation(mBtnBiopsy, Gravity.BOTTOM, 0,
                        mBtnBiopsy.getHeight());
            } else {
                biopsyPop.showAtLocation(mBtnBiopsy, Gravity.BOTTOM, (int)(mBtnBiopsy.getWidth()*0.5f),
                        mBtnBiopsy.getHeight());
            }
            biopsyPopView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (biopsyPop != null && biopsyPop.isShowing()) {
                        biopsyPop.dismiss();
                        biopsyPop = null;
                    }
                    return false;
                }
            });

            ((TextView)biopsyPopView.findViewById(R.id.biopsy_inplane)).setOnClickListener(this);
            ((TextView)biopsyPopView.findViewById(R.id.biopsy_outplane)).setOnClickListener(this);

            // The Enhance entry is enabled only for enhanced probes supporting biopsy in the matching mode.
            TextView enhanceEntry = ((TextView)biopsyPopView.findViewById(R.id.biopsy_enhance));
            // Every entry, including a disabled enhance entry, routes back to onClick.
            enhanceEntry.setOnClickListener(this);
            ScanInfo probeInfo = theManager.getProbeInfo();
            if (probeInfo.isEnhanced() && probeInfo.supportsBiopsy() && (USBiopsyView.mode == 1)) {
                enhanceEntry.setEnabled(true);
                enhanceEntry.setAlpha(1.0f);
            } else {
                enhanceEntry.setEnabled(false);
                enhanceEntry.setAlpha(0.5f);
            }

            ((TextView)biopsyPopView.findViewById(R.id.biopsy_clear)).setOnClickListener(this);
            ((TextView)biopsyPopView.findViewById(R.id.biopsy_r)).setOnClickListener(this);
            ((TextView)biopsyPopView.findViewById(R.id.biopsy_l)).setOnClickListener(this);
        }
        else if (id == R.id.biopsy_inplane) {
            // Biopsy plane codes: 1 for in-plane, 2 for out-of-plane, 0 to clear. Out-of-plane and
            // clear also switch off enhancement on enhanced probes that support biopsy.
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).setBiopsyPlane(1);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        }
        else if (id == R.id.biopsy_outplane) {
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).setBiopsyPlane(2);
            }
            // This cast assumes the current viewer is a ColorViewerBase whenever the probe is
            // enhanced and supports biopsy.
            ScanInfo probeInfo = theManager.getProbeInfo();
            if (probeInfo.isEnhanced() && probeInfo.supportsBiopsy()) {
                ((ColorViewerBase) currentViewer).setEnhanced(false);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        }
        else if (id == R.id.biopsy_enhance) {
            ScanInfo probeInfo = theManager.getProbeInfo();
            // Toggles the viewer's enhancement from its current enhanced field.
            if (probeInfo.isEnhanced() && probeInfo.supportsBiopsy()) {
                ((ColorViewerBase) currentViewer).setEnhanced(!((ColorViewerBase) currentViewer).enhanced);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        }
        else if (id == R.id.biopsy_clear) {
            if (currentViewer.canMeasure()) {
                ((MeasureViewer) currentViewer).setBiopsyPlane(0);
            }
            ScanInfo probeInfo = theManager.getProbeInfo();
            if (probeInfo.isEnhanced() && probeInfo.supportsBiopsy()) {
                ((ColorViewerBase) currentViewer).setEnhanced(false);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        }
        else if (id == R.id.biopsy_r) {
            if (currentViewer.canMeasure()) {
                // Mirroring is stored per viewer, while flipping below uses the static
                // ScanViewBase.flipped, which frames also overwrite from their scan info.
                currentViewer.mirrored = !currentViewer.mirrored;
                ((MeasureViewer) currentViewer).setMirrored(currentViewer.mirrored);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        }
        else if (id == R.id.biopsy_l) {
            if (currentViewer.canMeasure()) {
                ScanViewBase.flipped = !ScanViewBase.flipped;
                ((MeasureViewer) currentViewer).setFlipped(ScanViewBase.flipped);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        }
        else if (id == R.id.button_preset) {
            // Opens SettingActivity with the current channel, 5 GHz flag and info setting. The
            // chosen channel comes back through the SETTING_RETURN branch of onActivityResult.
            ScanBase scanSettings = theManager.getScan();
            if(scanSettings == null)
                return;
            ScanInfo info = scanSettings.info;
            Intent intent = new Intent(theActivity, SettingActivity.class);
            intent.putExtra("channel", scanSettings.info.channel);
            intent.putExtra("is5g", info.is5GHz());

            intent.putExtra("information", ScanViewBase.showInfo);

            startActivityForResult(intent, SETTING_RETURN);
        }
        else if (id == R.id.button_steer) {
            DeviceManager manager = DeviceManager.getInstance(null);
            if (manager == null)
                return;
            // Each press steps to the next steer angle and moves the PW gate or colour region so
            // it keeps its place on the image. The SettingsStore path uses indexes into the
            // probe's angle table, and the ColorScan path uses fixed angles.
            if (manager.getProbeInfo().usesSettingsStore()) {
                SettingsStore scanSettings = (SettingsStore) manager.getScan();
                if (scanSettings.getMode() == 7) {
                    int steerIndex = scanSettings.getPwSteerIndex();
                    // The index wraps modulo the steer count. Example: with 3 angles, index 2 goes
                    // to 0.
                    steerIndex = (steerIndex + 1) % scanSettings.getPwSteerCount();
                    ScanSettings settings = (ScanSettings) scanSettings.info;
                    int steerAngle = settings.getPwSteerAngleAt(steerIndex);
                    int currentAngle = scanSettings.getPwSteerAngle();
                    int cursorTop = scanSettings.getPwTop();
                    int cursorHeight = scanSettings.getPwHeight();
                    int cursorLeft = scanSettings.getPwLeft();
                    int imageWidth = settings.getImageWidth();
                    int imageHeight = settings.getImageHeight();
                    // Apply the cursor rotation in BM, in the coordinate system used by the samples
                    double halfHeight = cursorHeight / 2.0;
                    // The gate's centre, taken as its left and vertical middle, is rotated out of
                    // the current angle and mapped into the new one in the BM coordinate system.
                    CoordinateHelper.Point gate = new CoordinateHelper.Point(cursorLeft, (float) (cursorTop + halfHeight));
                    CoordinateHelper helper = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
                    gate = helper.rotate(gate, currentAngle);
                    gate = helper.map(gate, steerAngle);
                    // Rounded back to a top-left corner by adding 0.5 before truncating and
                    // subtracting half the height.
                    int x = (int) (gate.x + 0.5);
                    int y = (int) (gate.y - halfHeight + 0.5);
                    // Clamped so the gate stays inside the image. Example: image height 400, gate
                    // height 50 and a computed y of 360 gives y + 50 >= 400, so y becomes 350.
                    if (x < 0) x = 0;
                    else if (x >= imageWidth) x = imageWidth - 1;
                    if (y < 0) y = 0;
                    else if (y + cursorHeight >= imageHeight) y = imageHeight - cursorHeight;
                    cursorLeft = x;
                    cursorTop = y;
                    scanSettings.setPwSteerIndex(steerIndex);
                    scanSettings.setPwTop(cursorTop);
                    scanSettings.setPwLeft(cursorLeft);
                } else {
                    // The region's centre is moved into the new angle, and only left and right
                    // change. The width is kept and the vertical range is left as it was.
                    int steerIndex = scanSettings.getSteerIndex();
                    steerIndex = (steerIndex + 1) % scanSettings.getSteerCount();
                    ScanSettings settings = (ScanSettings) scanSettings.info;
                    int steerAngle = settings.getSteerAngleAt(steerIndex);
                    int currentAngle = scanSettings.getSteerAngle();
                    int left = scanSettings.getLeft();
                    int right = scanSettings.getRight();
                    int top = scanSettings.getTop();
                    int height = scanSettings.getHeight();
                    int imageWidth = settings.getImageWidth();
                    // Apply the region rotation in BM. For a steerable liner probe this is only horizontal.
                    CoordinateHelper.Point middle = new CoordinateHelper.Point((float) ((left + right + 1) / 2.0), (float) (top + height / 2.0));
                    CoordinateHelper helper = CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR");
                    middle = helper.rotate(middle, currentAngle);
                    middle = helper.map(middle, steerAngle);
                    int oldWidth = right - left;
                    int x = (int) (middle.x - (oldWidth + 1) / 2.0 + 0.5);
                    right = x + oldWidth;
                    // The shift keeps the width. Example: width 100 and a mapped centre x of 40
                    // give x = -10, which is clamped to 0 with right at 100.
                    if (x < 0) {
                        x = 0;
                        right = x + oldWidth;
                    }
                    if (right >= imageWidth) {
                        right = imageWidth - 1;
                        x = right - oldWidth;
                    }
                    left = x;
                    scanSettings.setSteerIndex(steerIndex);
                    scanSettings.setHorizontalRange(left, right);
                }
            } else if (manager.getProbeInfo().usesColorScan()) {
                // ColorScan probes cycle the steer through 0, -7 and 7. Any other current value
                // goes to 0.
                ColorScan scanSettings = (ColorScan) manager.getScan();
                if (scanSettings.getMode() == 7) {
                    int steer = scanSettings.getPwSteer();
                    int angle;
                    if (steer == 0) {
                        angle = -7;
                    } else if (steer == -7) {
                        angle = 7;
                    } else {
                        angle = 0;
                    }
                    int cursorLeft = scanSettings.getPwLeft();
                    int cursorTop = scanSettings.getPwTop();
                    int gateWidth = scanSettings.getPwWidth();
                    // Apply the cursor rotation in BM, in the coordinate system used by the samples
                    CoordinateHelper.Point gate = new CoordinateHelper.Point(cursorLeft, cursorTop + gateWidth / 2);
                    CoordinateHelper helper = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
                    gate = helper.rotate(gate, steer);
                    gate = helper.map(gate, angle);
                    int left = (int) (gate.x + 0.5);
                    int top = (int) (gate.y - gateWidth / 2.0 + 0.5);
                    int volume = scanSettings.getVolume();
                    scanSettings.setPwSteer(angle);
                    scanSettings.setPwLeft(left);
                    scanSettings.setRegion(top, volume);
                } else {
                    int steer = scanSettings.getSteer();
                    int left = scanSettings.getLeft();
                    int right = scanSettings.getRight();
                    int top = scanSettings.getTop();
                    int height = scanSettings.getHeight();
                    int angle = 0;
                    if (steer == 0) {
                        angle = -7;
                    } else if (steer == -7) {
                        angle = 7;
                    } else {
                        angle = 0;
                    }
                    // Apply the region rotation in BM. For a steerable liner probe this is only horizontal.
                    CoordinateHelper helper = CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR");
                    // Region centre rotated out of the current steer and into the new angle. New
                    // bounds keep the old width and height, and no clamping is done in this path.
                    CoordinateHelper.Point middle = new CoordinateHelper.Point((left + right) / 2.0f, top + height / 2.0f);
                    middle = helper.rotate(middle, steer);
                    middle = helper.map(middle, angle);
                    double halfWidth = (right - left) / 2.0;
                    int newLeft = (int) (middle.x - halfWidth + 0.5);
                    int newRight = (int) (middle.x + halfWidth + 0.5);
                    int newTop = (int) (middle.y - height / 2.0 + 0.5);
                    scanSettings.setSteer(angle);
                    scanSettings.setHorizontalBounds(newLeft, newRight);
                    scanSettings.setVerticalBounds(newTop, height);
                }
            }

        }
        else if (id == R.id.button_color_gaininc) {
            DeviceManager manager = DeviceManager.getInstance(null);
            // SettingsStore probes step gain by 2 with no bounds checked here, choosing PW or
            // colour gain from the scan's mode. ColorScan probes step by 4 and use currentMode
            // from the last frame.
            if (manager.getProbeInfo().usesSettingsStore()) {
                SettingsStore scanSettings = (SettingsStore) manager.getScan();
                if (scanSettings.getMode() == 7) {
                    int gain = scanSettings.getPwGain();
                    gain += 2;
                    scanSettings.setPwGain(gain);
                } else {
                    int gain = scanSettings.getGain();
                    gain += 2;
                    scanSettings.setGain(gain);
                }
            } else {
                ColorScan scanBase = (ColorScan) manager.getScan();
                if (scanBase != null) {
                    if (currentMode == 7) {
                        int gain = scanBase.getPwGain();
                        gain += 4;
                        // Clamped to 32..200 on this path. Example: 198 + 4 = 202 becomes 200, and
                        // 34 - 4 = 30 becomes 32 in the decrease branch.
                        if (gain > 200) {
                            gain = 200;
                        }
                        scanBase.setPwGain(gain);
                    } else {
                        int gain = scanBase.getGain();
                        gain += 4;
                        if (gain > 200) {
                            gain = 200;
                        }
                        scanBase.setGain(gain);
                    }
                }
                if (!ScanViewBase.showInfo) {
                    currentViewer.refresh(true, false);
                }
            }

        }
        else if (id == R.id.button_color_gaindec) {
            DeviceManager manager = DeviceManager.getInstance(null);
            if (manager.getProbeInfo().usesSettingsStore()) {
                SettingsStore scanSettings = (SettingsStore) manager.getScan();
                if (scanSettings.getMode() == 7) {
                    int gain = scanSettings.getPwGain();
                    gain -= 2;
                    scanSettings.setPwGain(gain);
                } else {
                    int gain = scanSettings.getGain();
                    gain -= 2;
                    scanSettings.setGain(gain);
                }
            } else {
                ColorScan scanBase = (ColorScan) manager.getScan();
                if (scanBase != null) {
                    if (currentMode == 7) {
                        int gain = scanBase.getPwGain();
                        gain -= 4;
                        if (gain < 32) {
                            gain = 32;
                        }
                        scanBase.setPwGain(gain);
                    } else {
                        int gain = scanBase.getGain();
                        gain -= 4;
                        if (gain < 32) {
                            gain = 32;
                        }
                        scanBase.setGain(gain);
                    }
                }
                if (!ScanViewBase.showInfo) {
                    currentViewer.refresh(true, false);
                }
            }
        }
        else if (id == R.id.button_move_size) {
            // ColorFlowView toggles size mode and ColorViewer toggles full size. The label shows
            // size_button while that mode is on, and any other viewer ignores the press.
            if (currentViewer == ColorFlowView.getInstance()) {
                ColorFlowView view = ColorFlowView.getInstance();
                if (!view.isSizeMode()) {
                    view.setSizeMode(true);
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.size_button));
                } else {
                    view.setSizeMode(false);
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.move_button));
                }
            } else if (currentViewer == ColorViewer.getInstance()) {
                if (!ColorViewer.getInstance().isFullSize()) {
                    ColorViewer.getInstance().setFullSize(true);
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.size_button));
                } else {
                    ColorViewer.getInstance().setFullSize(false);
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.move_button));
                }
            } else {
                return;
            }
        }
        else if (id == R.id.button_volume) {
            DeviceManager manager = DeviceManager.getInstance(null);
            // SettingsStore volume is an index that wraps modulo the volume count.
            if (manager.getProbeInfo().usesSettingsStore()) {
                SettingsStore scan = (SettingsStore) manager.getScan();
                int volume = scan.getVolume();
                volume += 1;
                volume  = volume % scan.getVolumeCount();
                scan.setVolume(volume);
            } else {
                ColorScan scan = (ColorScan) manager.getScan();
                if (scan != null && scan.getMode() == 7) {
                    int volume = scan.getVolume();
                    int pwTop = scan.getPwTop();
                    // ColorScan PW volume cycles 64, 128, 255. Any other value restarts at 64. It
                    // is applied through setRegion with the gate top unchanged.
                    if (volume == 64) {
                        volume = 128;
                    } else if (volume == 128) {
                        volume = 255;
                    } else {
                        volume = 64;
                    }
                    scan.setRegion(pwTop, volume);
                }
                if (!ScanViewBase.showInfo) {
                    currentViewer.refresh(true, false);
                }
            }
        }
        else if (id == R.id.button_angle) {
            DeviceManager manager = DeviceManager.getInstance(null);
            if (manager.getProbeInfo().usesSettingsStore()) {
                SettingsStore scan = (SettingsStore) manager.getScan();
                int angle = scan.getAngle();
                // Rounds toward zero to a multiple of 5, then steps up by 5 until 85, after which
                // it wraps to -85. Example: 83 becomes 85, 85 becomes -85, and -12 becomes -10,
                // then -5.
                angle = (angle / 5) * 5;
                angle = (angle < 85) ? (angle + 5) : -85;
                scan.setAngle(angle);
            } else {
                ColorScan colorBase = (ColorScan) manager.getScan();
                if (colorBase != null) {
                    int angle = colorBase.getAngle();
                    // Same rounding, but wrapping when the result reaches 90. Example: 87 gives
                    // 90, which becomes -85.
                    angle = (angle / 5) * 5 + 5;
                    if (angle >= 90) {
                        angle = -85;
                    }
                    colorBase.setAngle(angle);
                }
                if (!ScanViewBase.showInfo) {
                    currentViewer.refresh(true, false);
                }
            }
        }
        else if (id == R.id.button_wf) {
            // Only with ColorViewer, whose scan is assumed to be a SettingsStore. The WF index
            // wraps modulo the WF count.
            if (currentViewer instanceof ColorViewer) {
                SettingsStore scan = (SettingsStore) theManager.getScan();
                int wf = scan.getWfIndex();
                wf = (wf + 1) % scan.getWfCount();
                scan.setWfIndex(wf);
            }
        }
        else if (id == R.id.button_prf) {
            if (currentViewer instanceof ColorViewer) {
                SettingsStore scan = (SettingsStore) theManager.getScan();
                ScanSettings settings = (ScanSettings)theManager.getProbeInfo();
                int prf = scan.getPrf();
                // The colour PRF index cycles modulo the probe's PRF count. PwExView steps the
                // separate PW PRF index.
                prf = (prf + 1) % settings.getPrfCount();
                scan.setPrf(prf);
            } else if (currentViewer instanceof PwExView) {
                SettingsStore scan = (SettingsStore) theManager.getScan();
                ScanSettings settings = (ScanSettings)theManager.getProbeInfo();
                int pwPrf = scan.getPwPrf();
                pwPrf = (pwPrf + 1) % settings.getPwPrfCount();
                scan.setPwPrf(pwPrf);
            }
        }
        else if (id == R.id.button_base_line) {
            if (currentViewer instanceof PwExView) {
                // Baseline index cycles 0..4 on whichever PW viewer is current.
                int currentBaseline = PwExView.getInstance().getBaseLineIndex();
                currentBaseline ++;
                currentBaseline = currentBaseline % 5;
                PwExView.getInstance().setBaseLineIndex(currentBaseline);
            } else if (currentViewer == PwView.getInstance()) {
                int currentBaseline = PwView.getInstance().getBaseLineIndex();
                currentBaseline++;
                currentBaseline = currentBaseline % 5;
                PwView.getInstance().setBaseLineIndex(currentBaseline);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each bar maps to one band, pop_seek1 to band 0 through pop_seek8 to band 7, and the
        // progress value (0..255) is sent as given. Programmatic setProgress calls arrive here
        // too.
        int id = seekBar.getId();
        if (id == R.id.pop_seek1) {
            ScanBase scanSettings = theManager.getScan();
            // Changes are ignored without a scan or for a probe that is not enhanced.
            if (scanSettings == null || !scanSettings.info.isEnhanced()) return;
            ((EnhancedScan)scanSettings).setEqualizerBand(progress, 0);
        } else if (id == R.id.pop_seek2) {
            ScanBase scanSettings = theManager.getScan();
            if (scanSettings == null || !scanSettings.info.isEnhanced()) return;
            ((EnhancedScan)scanSettings).setEqualizerBand(progress, 1);
        } else if (id == R.id.pop_seek3) {
            ScanBase scanSettings = theManager.getScan();
            if (scanSettings == null || !scanSettings.info.isEnhanced()) return;
            ((EnhancedScan)scanSettings).setEqualizerBand(progress, 2);
        } else if (id == R.id.pop_seek4) {
            ScanBase scanSettings = theManager.getScan();
            if (scanSettings == null || !scanSettings.info.isEnhanced()) return;
            ((EnhancedScan)scanSettings).setEqualizerBand(progress, 3);
        } else if (id == R.id.pop_seek5) {
            ScanBase scanSettings = theManager.getScan();
            if (scanSettings == null || !scanSettings.info.isEnhanced()) return;
            ((EnhancedScan)scanSettings).setEqualizerBand(progress, 4);
        } else if (id == R.id.pop_seek6) {
            ScanBase scanSettings = theManager.getScan();
            if (scanSettings == null || !scanSettings.info.isEnhanced()) return;
            ((EnhancedScan)scanSettings).setEqualizerBand(progress, 5);
        } else if (id == R.id.pop_seek7) {
            ScanBase scanSettings = theManager.getScan();
            if (scanSettings == null || !scanSettings.info.isEnhanced()) return;
            ((EnhancedScan)scanSettings).setEqualizerBand(progress, 6);
        } else if (id == R.id.pop_seek8) {
            ScanBase scanSettings = theManager.getScan();
            if (scanSettings == null || !scanSettings.info.isEnhanced()) return;
            ((EnhancedScan)scanSettings).setEqualizerBand(progress, 7);
        }
    }

    //drag the seekBar
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    //stop the seekBar
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Receives device events from DeviceManager. These handlers update the shared flags, cineLoop
     * and currentViewer that the rest of the fragment reads.
     */
    public class ManagerEventListener extends DeviceListener {

        @Override
        public void onExamListUpdated() {
            // Refills spinnerData, shows the default exam, sets cardiac mode and applies that
            // exam's settings to the scan. A probe with no exam list hides the exam button.
            ScanInfo probe = theManager.getProbeInfo();
            if (probe != null) {
                List<String> examList = ExaminationConfig.getInstance(null).getExamList(probe.getProbeType());
                if (examList != null) {
                    spinnerData.clear();
                    spinnerData.addAll(examList);
                    String defaultExam = ExaminationConfig.getInstance(null).getDefaultExam(probe.getProbeType());
                    spinnerAdapter.notifyDataSetChanged();
                    buttonExamination.setVisibility(View.VISIBLE);
                    buttonExamination.setEnabled(true);
                    // The default exam name must match a string resource name, as in the exam
                    // popup.
                    int resId = getResources().getIdentifier(defaultExam, "string", theActivity.getPackageName());
                    buttonExamination.setText(getResources().getString(resId));
                    examSwitchSetting(defaultExam);
                    theManager.getScan().setExamSettings(ExaminationConfig.getInstance(null)
                            .getExamSettings(probe.getProbeType(), defaultExam));
                } else {
                    buttonExamination.setEnabled(false);
                    buttonExamination.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onStatusChanged(int status) {
            super.onStatusChanged(status);
        }

        @Override
        public void onProbeConnected(boolean probeConnected) {
            // On connection it records the Wi-Fi state, loads the exam list, shows the SSID, sets
            // the probe flags and syncs flipping, then saves the SSID. On disconnection it clears
            // the exam list and records the network as not connected.
            isConnectedProbe = true;
            isProbeConncet = probeConnected;
            if (probeConnected) {
                ScanInfo probe = theManager.getProbeInfo();
                // Unlike onExamListUpdated, this path does not apply exam settings to the scan.
                if (!disableWifiConnection && probe != null) {
                    WifiStateRecorder.getInstance(null).recordState(probe.ssid, "wifi_connected");
                }
                if (probe == null) {
                    WifiLabel.setText("");
                } else{
                    List<String> examList = ExaminationConfig.getInstance(null).getExamList(probe.getProbeType());
                    if (examList != null) {
                        spinnerData.clear();
                        spinnerData.addAll(examList);
                        String defaultExam = ExaminationConfig.getInstance(null).getDefaultExam(probe.getProbeType());
                        spinnerAdapter.notifyDataSetChanged();
                        buttonExamination.setVisibility(View.VISIBLE);
                        buttonExamination.setEnabled(true);
                        int resId = getResources().getIdentifier(defaultExam, "string", theActivity.getPackageName());
                        buttonExamination.setText(getResources().getString(resId));
                        examSwitchSetting(defaultExam);
                    } else {
                        buttonExamination.setEnabled(false);
                        buttonExamination.setVisibility(View.INVISIBLE);
                    }
                    WifiLabel.setText(probe.ssid);
                    // The flags are only set here. onProbeSwitched clears them, so a probe without
                    // colour or enhancement starts from false.
                    if (probe.usesColorScan() || probe.usesSettingsStore()) {
                        isColorProbe = true;
                    }
                    if (probe.isEnhanced()) {
                        isEnhanceProbe = true;
                    }
                    // The probe's flip setting is written to the static flag, and pushed to the
                    // viewer only when MeasureViewer or ColorViewerBase is current.
                    if (probe.isFlipped()) {
                        ScanViewBase.flipped = true;
                        boolean isRefresh = currentViewer == MeasureViewer.getInstance() | currentViewer == ColorViewerBase.getInstance();
                        if (isRefresh) {
                            ((MeasureViewer)currentViewer).setFlipped(ScanViewBase.flipped);
                        }
                    } else {
                        ScanViewBase.flipped = false;
                        boolean isRefresh = currentViewer == MeasureViewer.getInstance() | currentViewer == ColorViewerBase.getInstance();
                        if (isRefresh) {
                            ((MeasureViewer)currentViewer).setFlipped(ScanViewBase.flipped);
                        }
                    }

                }
                // The SSID, or without probe info the last one, is saved with commit(), which
                // writes synchronously. onResume reconnects to it.
                lastConnectWifi = probe == null ? lastConnectWifi : probe.ssid;
                //write information to preferences
                SharedPreferences.Editor prefsEditor = AppPreferences.getPrefs(theActivity).edit();
                prefsEditor.putString("lastConnectWifi", lastConnectWifi);
                prefsEditor.commit();
            } else {
                // Losing the probe also ends live mode, so updateButtonState below disables the
                // acquisition controls.
                WifiLabel.setText("");
                isProbeConncet = false;
                isLive = false;
                spinnerData.clear();
                spinnerAdapter.notifyDataSetChanged();
                buttonExamination.setEnabled(false);
                buttonExamination.setVisibility(View.INVISIBLE);


                // The state is recorded only while Wi-Fi handling is enabled and an SSID is known.
                if(!disableWifiConnection) {
                    if(WifiConnector.getInstance(null) != null){
                        if(lastConnectWifi != null){
                            WifiStateRecorder.getInstance(null).recordState(lastConnectWifi, "wifi_not_connected");
                        }
                    }
                }
            }
            // Runs for both outcomes, so freeze and the other controls follow the connection at
            // once.
            updateButtonState();
        }

        @Override
        public void onProbeSwitched(ScanInfo probe) {
            // Clears the capability flags on a probe change. The next onProbeConnected sets them
            // again.
            isColorProbe = false;
            isEnhanceProbe = false;
        }

        @Override
        public void onFrameReceived(FrameData frame) {
            // Frames are dropped while recording, so cineLoop keeps its size and order while
            // VideoRecorder reads frames by index.
            if (isVideoRecording) {
                return;
            }
            if (theActivity == null) {
                return;
            }
            // A live frame ends cine playback and drops its queued steps, which could index a
            // loop emptied below. loopTimer is nulled so the next play press creates a new Timer.
            if (isCineLoop) {
                isCineLoop = false;
                loopTimer.cancel();
                loopTimer = null;
            }
            // Cine playback was cancelled just above, and this removes its queued steps too.
            handler.removeMessages(PLAY_IMAGE);
            CineItem cineItem = new CineItem(frame);
            cineLoop.add(cineItem);
            // Example with VideoCountMax 100: the 101st frame removes item 0, leaving 100 items
            // with currentIndex 99.
            if (cineLoop.size() > VideoCountMax) {
                cineLoop.remove(0);
            }
            currentIndex = cineLoop.size() - 1;   // Always point to the last pushed frame.
            currentImage = cineItem;

            // The branch is chosen by frame kind. B-mode frames use BModeView, and the other kinds
            // are tested in the order colour or PDI Doppler, PW, colour or PDI, PW data, enhanced,
            // and finally the general MeasureViewer.
            if (frame.isBMode()) {
                isBM = true;
                isColor = false;
                isPW = false;
                isenhance = false;
                buttonExamination.setEnabled(false);
                // The flip flag follows the frame's scan info on every B-mode frame.
                if (frame.scanInfo.isFlipped()) {
                    ScanViewBase.flipped = true;
                } else {
                    ScanViewBase.flipped = false;
                }

                // Switching into B mode clears the buffer, including the frame just added, so
                // frames from another mode never stay mixed with B-mode ones.
                boolean isRefresh = false;
                if (currentViewer != BModeView.getInstance()) {
                    currentViewer = BModeView.getInstance();
                    ScanViewBase.attach(imageArea, currentViewer, patientView);
                    cineLoop.clear();
                    isRefresh = true;
                }
                currentViewer.showFrame(frame);
                if (isRefresh) {
                    if (ScanViewBase.showInfo)
                        BModeView.getInstance().setTextAlpha(10);
                    else
                        BModeView.getInstance().setTextAlpha(0);
                }
                ScanBase baseScan = theManager.getScan();
                ScanInfo info = theManager.getProbeInfo();
                if (info.isEnhanced() && info.supportsBiopsy()) {
                    ((EnhancedScan)baseScan).configure(false, 0.0f, 0);    // Turn the biopsy lines off
                }
            } else {
                // Leaving BModeView clears the buffer for the same reason as entering it.
                if (currentViewer == BModeView.getInstance()) {
                    cineLoop.clear();
                }
                if (frame.scanInfo.isLinear()) {
                    isLinear = true;
                } else {
                    isLinear = false;
                }
                // Colour and PDI frames force flipping off and push that to the current viewer
                // before ColorViewer is attached.
                if (frame.isColorDopplerFrame() || frame.isPdiDopplerFrame()) {
                    if (ScanViewBase.flipped) {
                        ScanViewBase.flipped = false;
                        ((MeasureViewer)currentViewer).setFlipped(ScanViewBase.flipped);
                    }

                    isColor = true;
                    isPW = false;
                    isenhance = true;
                    buttonExamination.setEnabled(false);

                    boolean isRefresh = false;
                    if (currentViewer != ColorViewer.getInstance()) {
                        isRefresh = true;
                        currentViewer = ColorViewer.getInstance();
                    }
                    ScanViewBase.attach(imageArea, ColorViewer.getInstance(), patientView);
                    ColorViewer.getInstance().showFrame(frame);
                    ColorViewer.getInstance().updateColorbarLabels(currentImage.colorBar);
                    ColorViewer.getInstance().setMessageHandler(handler);
                    if (isRefresh) {
                        if (ScanViewBase.showInfo)
                            ColorViewer.getInstance().setTextAlpha(10);
                        else
                            ColorViewer.getInstance().setTextAlpha(0);
                    }
                } else if (frame.isPwFrame()) {
                    if (ScanViewBase.flipped) {
                        ScanViewBase.flipped = false;
                    }
                    // PW frames are passed to PwPlayer as well as drawn by PwExView.
                    PwPlayer.getInstance().playFrame((ScanFrame) frame);
                    isPW = true;
                    isColor = false;
                    isenhance = true;
                    buttonExamination.setEnabled(false);

                    boolean isRefresh = false;
                    if (currentViewer != PwExView.getInstance()) {
                        isRefresh = true;
                        currentViewer = PwExView.getInstance();
                    }
                    ScanViewBase.attach(imageArea, PwExView.getInstance(), patientView);
                    PwExView.getInstance().showFrame(frame);
                    PwExView.getInstance().updateColorbarLabels(currentImage.colorBar);
                    if (isRefresh) {
                        if (ScanViewBase.showInfo)
                            PwExView.getInstance().setTextAlpha(10);
                        else
                            PwExView.getInstance().setTextAlpha(0);
                    }
                } else if (frame.isColorFrame() || frame.isPdiFrame()) {
                    if (ScanViewBase.flipped) {
                        ScanViewBase.flipped = false;
                        ((MeasureViewer)currentViewer).setFlipped(ScanViewBase.flipped);
                    }
                    isColor = true;
                    isPW = false;
                    isenhance = true;
                    buttonExamination.setEnabled(false);

                    boolean isRefresh = false;
                    if (currentViewer != ColorFlowView.getInstance()) {
                        isRefresh = true;
                        currentViewer = ColorFlowView.getInstance();
                    }
                    ScanViewBase.attach(imageArea, ColorFlowView.getInstance(), patientView);
                    ColorFlowView.getInstance().showFrame(frame);
                    ColorFlowView.getInstance().updateColorbarLabels(currentImage.colorBar);
                    ColorFlowView.getInstance().setMessageHandler(handler);
                    if (isRefresh) {
                        if (ScanViewBase.showInfo)
                            ColorFlowView.getInstance().setTextAlpha(10);
                        else
                            ColorFlowView.getInstance().setTextAlpha(0);
                    }
                } else if(frame.isPwDataFrame()){
                    if (ScanViewBase.flipped) {
                        ScanViewBase.flipped = false;
                    }
                    // PW data goes through playPwData and is drawn by PwView, the path playImage
                    // uses for this kind too.
                    PwPlayer.getInstance().playPwData((PwScanData) frame);
                    isPW = true;
                    isColor = false;
                    isenhance = true;
                    buttonExamination.setEnabled(false);

                    boolean isRefresh = false;
                    if (currentViewer != PwView.getInstance()) {
                        isRefresh = true;
                        currentViewer = PwView.getInstance();
                    }
                    ScanViewBase.attach(imageArea, PwView.getInstance(), patientView);
                    PwView.getInstance().showFrame(frame);
                    PwView.getInstance().updateColorbarLabels(currentImage.colorBar);
                    if (isRefresh) {
                        if (ScanViewBase.showInfo)
                            PwView.getInstance().setTextAlpha(10);
                        else
                            PwView.getInstance().setTextAlpha(0);
                    }
                } else if (frame.isEnhancedFrame()) {
                    isColor = false;
                    isPW = false;
                    isenhance = true;
                    // Among non-B frames, only enhanced frames enable the exam button.
                    buttonExamination.setEnabled(true);

                    boolean isRefresh = false;
                    if (currentViewer != ColorViewerBase.getInstance()) {
                        currentViewer = ColorViewerBase.getInstance();
                        isRefresh = true;
                    }
                    ScanViewBase.attach(imageArea, currentViewer, patientView);
                    currentViewer.showFrame(currentImage.frame);
                    ColorViewerBase.getInstance().updateColorbarLabels(currentImage.colorBar);
                    ColorViewerBase.getInstance().setMessageHandler(handler);
                    if (isRefresh) {
                        if (ScanViewBase.showInfo)
                            ColorViewerBase.getInstance().setTextAlpha(10);
                        else
                            ColorViewerBase.getInstance().setTextAlpha(0);
                    }
                } else {
                    // Any other frame falls back to MeasureViewer with isenhance off.
                    isColor = false;
                    isPW = false;
                    isenhance = false;
                    buttonExamination.setEnabled(false);

                    boolean isRefresh = false;
                    if (currentViewer != MeasureViewer.getInstance()) {
                        currentViewer = MeasureViewer.getInstance();
                        isRefresh = true;
                    }
                    ScanViewBase.attach(imageArea, currentViewer, patientView);
                    currentViewer.showFrame(currentImage.frame);
                    MeasureViewer.getInstance().updateColorbarLabels(currentImage.colorBar);
                    MeasureViewer.getInstance().setMessageHandler(handler);
                    if (isRefresh) {
                        if (ScanViewBase.showInfo)
                            MeasureViewer.getInstance().setTextAlpha(10);
                        else
                            MeasureViewer.getInstance().setTextAlpha(0);
                    }
                }

                // The first non-B frame after B mode turns enhancement off on enhanced biopsy
                // probes. The cast assumes the viewer selected above is a ColorViewerBase.
                if (isBM) {
                    ScanInfo info = theManager.getProbeInfo();
                    if (info.isEnhanced() && info.supportsBiopsy()) {
                        ((ColorViewerBase)currentViewer).setEnhanced(false);
                    }
                }
                isBM = false;
            }

            // Live state comes from whether the scan is running. A mode change refreshes the
            // buttons and clears cineLoop, including the new frame.
            ScanBase manualScan = DeviceManager.getInstance(null).getScan();
            if (manualScan != null) {
                if (manualScan.isRunning()) {
                    currentViewer.setLiveState(1);
                } else {
                    currentViewer.setLiveState(0);
                }
                int mode = manualScan.getMode();
                if (mode != currentMode) {
                    currentMode = mode;
                    updateButtonState();
                    cineLoop.clear();
                }
            }
            // The frame counter is 1-based over cineLoop's current size.
            currentViewer.setTabletMode(isTablet(theActivity));
            currentViewer.setFrameIndex(currentIndex + 1, cineLoop.size());
            // Every frame is captured and sent while a callback is registered, so each frame costs
            // one extra bitmap capture.
            if (wirelessUSGCallback != null) {
                wirelessUSGCallback.onRealTimeImage(imageArea2Bitmap());
            }
        }

        @Override
        public void onLiveChanged(boolean live) {
            // Live changes are ignored while recording.
            if(isVideoRecording) {
                return;
            }
            // Going live keeps the screen on and stops any countdown. Freezing starts HoldThread,
            // which clears the flag after its timeout.
            if(live){
                keepScreenOn(true);
                holdScreen(false);
            }else{
                holdScreen(true);
            }
            isLive = live;
            // Starting live clears cineLoop and stops the BM or PW controller if one of those
            // modes was active.
            if (ScanViewBase.getLiveViewer() != null) {
                if (isLive) {
                    ScanViewBase.getLiveViewer().setLiveState(1);
                    cineLoop.clear();
                    if (isBM) {
                        BModeController.getInstance().stop();
                    }
                    if (isPW) {
                        PwController.getInstance().stop();
                    }
                } else {
                    ScanViewBase.getLiveViewer().setLiveState(0);
                }
            }
            updateButtonState();
        }

        @Override
        public void onMessage(final String message) {
            super.onMessage(message);
        }
    }

    /**
     * Callbacks driven by VideoRecorder. captureFrame renders one cineLoop frame at a time, and
     * finishVideo restores the screen once the file is written.
     */
    public class VideoRecordCallback {
        /**
         * Returns null for an index outside cineLoop. Otherwise it draws that frame into imageArea
         * via playImage with live state 1 and captures it.
         */
        public Bitmap captureFrame(int index, final int videoWidth, final int videoHeight) {
            if(index < 0 || index >= cineLoop.size()) {
                return null;
            }
            playImage(index, 1);
            View rootView = imageArea;
            // The full image area is drawn over its background, or over white when it has none.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(),rootView.getHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable bgDrawable = rootView.getBackground();
            if (bgDrawable!=null) {
                bgDrawable.draw(canvas);
            }else{
                canvas.drawColor(Color.WHITE);
            }
            rootView.draw(canvas);
            Matrix matrix = new Matrix();
            // Scales the capture to the video size. Example: a 1000 x 750 area into 992 x 752 uses
            // scales 0.992 and about 1.003.
            matrix.setScale((float)videoWidth/rootView.getWidth(), (float)videoHeight/rootView.getHeight());
            Bitmap frame = Bitmap.createBitmap(bitmap, 0, 0, rootView.getWidth(), rootView.getHeight(), matrix, false);
            if(theActivity!=null){
                videoSeekLabel.setVisibility(View.VISIBLE);
                videoProgressBar.setVisibility(View.VISIBLE);
                // Progress as a percentage of frames. Example: index 25 of 100 shows 25%.
                videoSeekLabel.setText(""+(index * 100/cineLoop.size()) + "%");
            }
            return frame;
        }

        /**
         * Restores the counter for the current index, hides the overlay and progress, then clears
         * isVideoRecording so frames and live changes are handled again.
         */
        public void finishVideo(String filePath) {
            currentViewer.setLiveState(0);
            currentViewer.setFrameIndex(currentIndex + 1, cineLoop.size());
            CopyView.setVisibility(View.INVISIBLE);
            isVideoRecording = false;
            updateButtonState();
            if(theActivity!=null){
                videoProgressBar.setVisibility(View.INVISIBLE);
                videoSeekLabel.setVisibility(View.INVISIBLE);
                Toast toast = Toast.makeText(theActivity,
                        theActivity.getResources().getString(R.string.video_complete), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);//这里显示的位置在屏幕中央


                toast.show();
            }
        }
    }

    /**
     * Needs storage write permission. Without it, it requests permission instead of saving. A
     * received frame must exist, because currentImage.frame is read.
     */
    private void saveImage() {
        if (ActivityCompat.checkSelfPermission(theActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Bitmap bitmap = ImageSaver.capture(imageArea);
            // With the report list on, each capture is also added to ReportImageManager and the
            // list popup is reopened.
            if(enableReportImagesList) {
                ReportImage reportImage = new ReportImage(bitmap);
                ReportImageManager.getInstance(null).addImage(reportImage);
                createReportImagesPop();
            }
            // The same bitmap is saved through two ImageSaver overloads, the second also receiving
            // the patient object and the source frame.
            ImageSaver.save(theActivity, PatientName, bitmap, 1, wirelessUSGCallback, getPatient(currentPatient));
            ImageSaver.save(theActivity, bitmap, currentPatient, currentImage.frame, PatientName, wirelessUSGCallback);
        } else {
            ActivityCompat.requestPermissions(theActivity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_SAVE_IMAGE);
        }
    }

    /**
     * Shows the current image in CopyView, marks recording, then starts VideoRecorder with one
     * frame per cineLoop item, read back through VideoRecordCallback.
     */
    private void saveVideo() {
        if (ActivityCompat.checkSelfPermission(theActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Bitmap bitmap = ImageSaver.capture(imageArea);
            CopyView.setImageBitmap(bitmap);
            CopyView.setVisibility(View.VISIBLE);
            isVideoRecording = true;

            updateButtonState();
            VideoRecordCallback callback = new VideoRecordCallback();
            VideoRecorder videoRecorder = VideoRecorder.getInstance();
            videoRecorder.setCallback(callback);
            // Rounds to the nearest multiple of 16, rounding halves up. Example: width 1000 gives
            // 1008 / 16 = 63, so 1008, and 1090 gives 68, so 1088.
            int frameWidth = ((imageArea.getWidth() + 8) / 16) * 16;
            int frameHeight = ((imageArea.getHeight() + 8) / 16) * 16;
            // The count stays valid during recording because onFrameReceived ignores frames while
            // isVideoRecording is set.
            int frameCount = cineLoop.size();
            videoRecorder.startRecording(theActivity, frameCount, frameWidth, frameHeight);
        } else {
            ActivityCompat.requestPermissions(theActivity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_SAVE_VIDEO);
        }
    }

    /**
     * Only the save request codes are handled, and the save is retried when the first result is a
     * grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_SAVE_IMAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            }
        } else if (requestCode == REQUEST_SAVE_VIDEO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveVideo();
            }
        }
    }

    /**
     * Handles the settings result, the patient result and the return from the location settings
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTING_RETURN) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The channel defaults to 1 when the extra is missing.
                    int channel = data.getIntExtra("channel", 1);
                    Log.d("tttt", "onActivityResult: "+channel);
                    ScanBase scanSettings = theManager.getScan();
                    ScanInfo info = scanSettings == null ? null : scanSettings.info;
                    String message;
                    // Connected with the same channel shows channel_using, a different channel
                    // shows restart_probe, and no connection shows not_connected. The channel is
                    // applied only while connected.
                    if (isProbeConncet) {
                        if (info.channel == channel) {
                            message = theActivity.getResources().getString(R.string.channel_using);
                        } else {
                            message = theActivity.getResources().getString(R.string.restart_probe);
                        }
                    } else {
                        message = theActivity.getResources().getString(R.string.not_connected);
                    }
                    Toast toast = Toast.makeText(theActivity, message, Toast.LENGTH_LONG);

                    toast.setGravity(Gravity.CENTER, 0, 0);//这里显示的位置在屏幕中央
                    toast.show();
                    if (isProbeConncet) {
                        scanSettings.setChannel(channel);
                    }
                }
            }
        } else if(requestCode == PATIENT_RETURN) {
            if (resultCode == Activity.RESULT_OK) {
                if(data!=null){
                    // The returned patient replaces currentPatient, and the labels are redrawn at
                    // once.
                    currentPatient = (PatientInfo) data.getSerializableExtra("Patient");
                    /**show patient**/
                    patientName.setText(theActivity.getResources().getString(R.string.name) + " " + currentPatient.getName());
                    PatientName = currentPatient.getName();
                    patientID.setText(theActivity.getResources().getString(R.string.id) + " " + currentPatient.getId());
                    if (currentPatient.getGender() == 0) {
                        patientSex.setText(theActivity.getResources().getString(R.string.sex) + " " + theActivity.getResources().getString(R.string.Male));
                    } else {
                        patientSex.setText(theActivity.getResources().getString(R.string.sex) + " " + theActivity.getResources().getString(R.string.Female));
                    }
                    //age, assume one year is only 365 day
                    Date BirthDay = currentPatient.getBirthday();
                    Date today = new Date();
                    long selectedDay = BirthDay.getTime();
                    long nowDay = today.getTime();
                    long time = nowDay - selectedDay;
                    // Whole days elapsed, then divided by 365 to one decimal. Example: 9131 days
                    // gives 25.016, shown as 25.0.
                    time = time / 1000 / 60 / 60 / 24;
                    float year = ((float) time) / 365.0f;
                    // With the ##0.0 pattern an age under one year still shows a leading 0.
                    // Example: 182 days gives 0.4986, shown as 0.5.
                    DecimalFormat ageFormat = new DecimalFormat("##0.0");
                    String formatTime = ageFormat.format(year);
                    patientAge.setText(theActivity.getResources().getString(R.string.age) + " " + formatTime);
                }
            }
        } else if (requestCode == 1315) {
            // Makes the next checkWifiPermission call skip the GPS prompt once.
            isLocationSettingsReturn = true;
        }
    }

    /**
     * Adds or clears the window's keep-screen-on flag. It does nothing once theActivity has been
     * cleared.
     */
    protected void keepScreenOn(boolean keep) {
        if (theActivity == null) {
            return;
        }

        if (keep) {
            theActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            theActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Countdown thread started on freeze. Only one is referenced at a time.
     */
    protected HoldThread holdThread = null;

    /**
     * hold=true stops any running countdown and starts a new one. hold=false stops it and drops
     * the reference.
     */
    protected void holdScreen(boolean hold) {
        if (hold) {
            if (holdThread != null) {
                holdThread.requestStop();
            }
            holdThread = new HoldThread();
            holdThread.start();
        } else {
            if (holdThread != null) {
                holdThread.requestStop();
                holdThread = null;
            }
        }
    }

    /**
     * Counts 900 one-second sleeps, about 15 minutes, then posts KEEP_SCREEON unless stopped
     * first.
     */
    protected class HoldThread extends Thread {

        boolean running = true;

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            // The flag is checked before each sleep, so requestStop ends the loop within about one
            // second.
            for (int i = 0; running && i < 900; i++) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A stopped thread posts nothing, so a new live session keeps its screen-on flag.
            if (running) {
                Message message = new Message();
                message.what = KEEP_SCREEON;
                handler.sendMessage(message);
            }
        }
    }

    void initPatch() {
        // Posts BUTTON_STATE_UPDATE every 1000 ms, starting at once, so the buttons follow flags
        // such as isLive, isCineLoop and the cineLoop size even where no handler calls
        // updateButtonState. onDestroyView cancels this Timer.
        patchTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = BUTTON_STATE_UPDATE;
                handler.sendMessage(message);
            }
        };
        patchTimer.schedule(timerTask, 0, 1000);
    }
    
    /* Report Images List */

    private  void createReportImagesPop() {
        // Builds a new report image popup each time it is called, showing every image
        // ReportImageManager holds.
        reportImagesView = LayoutInflater.from(theActivity).inflate(R.layout.report_images_popupwindow, null, false);
        // The 300 width is in raw pixels, not dp. The height matches the image area.
        reportImagesPop = new PopupWindow(reportImagesView, 300,
                imageArea.getHeight(), true);

        int[] location = new int[2];
        mVersionLabel.getLocationOnScreen(location);
        // Placed at the right edge, just below the version label, with the y value rounded by
        // adding 0.5.
        int popY = (int) (location[1] + mVersionLabel.getHeight() + 0.5f);
        reportImagesPop.showAtLocation(imagesPop, Gravity.RIGHT|Gravity.TOP, 0, popY);

        // Any touch in the popup dismisses it. Returning false lets the list still receive the
        // touch.
        reportImagesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (reportImagesPop != null && reportImagesPop.isShowing()) {

                    reportImagesPop.dismiss();
                    reportImagesPop = null;
                }
                return false;
            }
        });

        ListView imageList = (ListView) reportImagesView.findViewById(R.id.report_images_list);
        // The manager itself serves as the list adapter.
        imageList.setAdapter(ReportImageManager.getInstance(theActivity));

    }

}

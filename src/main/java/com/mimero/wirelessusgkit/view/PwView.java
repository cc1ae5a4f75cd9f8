/*
 * Shows pulsed-wave Doppler frames in an image view, gray bar, depth scale, spectral motion view
 * and line view, and lets the user place, drag and nudge measurement markers in the lower part of
 * the screen. inflateLayout looks up the views and wires listeners, then showFrame fills the views
 * and labels from each PwScanData frame. addMeasure installs a touch handler on the mark view that
 * selects, drags and finishes markers, and onClick moves the selected handle in 2 px steps or
 * deletes items. Dragging on the line view shifts the Doppler gate through the running ColorScan,
 * while setActive fades the labels through a background FadeThread whose steps reach the UI thread
 * via messageHandler.
 */
package com.mimero.wirelessusgkit.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.driver.ProbeInfo;
import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.DeviceManager;
import com.mimero.driver.PwScanData;
import com.mimero.driver.ColorScan;
import com.mimero.driver.ScanInfo;
import com.mimero.driver.FrameData;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.ImageMarker;
import com.mimero.wirelessusgkit.measure.MeasureGroup;
import com.mimero.wirelessusgkit.measure.MeasureItem;
import com.mimero.wirelessusgkit.measure.MarkerGroup;
import com.mimero.wirelessusgkit.measure.RegionMeasure;
import com.mimero.wirelessusgkit.measure.TextAnnotation;
import com.mimero.wirelessusgkit.measure.USMarkView;

import java.text.SimpleDateFormat;

/**
 * Singleton Doppler scan view. inflateLayout must run before showFrame, addMeasure or any click,
 * because every view field is looked up there and stays null until then.
 */
public class PwView extends ScanViewBase implements View.OnClickListener {

  /**
   * Created lazily by the synchronized getInstance; the protected constructor keeps other classes
   * from making further instances.
   */
  protected static PwView sharedInstance = null;

  /**
   * Pixels in 10 mm on this display, set in inflateLayout. Touch code uses 0.7 of it (7 mm) both
   * to place handles up and left of the finger and to widen the lower touch band.
   */
  protected float pxOffset;
  /**
   * Last frame passed to showFrame; addMeasure reads the PRF, angle and samples from it, so a
   * marker can only be added after at least one frame was shown.
   */
  private PwScanData pwData;
  private ScanInfo scanInfo;
  private USPWMotionView motionView;
  private USPWLineView lineView;
  /**
   * Shared helper under the key "BM_VIEW_DSCOR"; showFrame fetches it again on every frame and
   * sets its view size there.
   */
  CoordinateHelper coordinateHelper;
  USMarkView markView;

  TextView timeLabel;
  TextView gainLabel;
  TextView zoomLabel;
  TextView enhLabel;
  TextView drLabel;
  TextView freqLabel;
  TextView pwLabel;
  TextView pwGainLabel;
  TextView steerLabel;
  TextView volumeLabel;
  TextView angleLabel;

  RelativeLayout fiveButtonsLayout;

  // five buttons
  USButton upButton;
  USButton leftButton;
  ImageButton sureButton;
  USButton rightButton;
  USButton downButton;

  // side buttons
  USButton outLeftButton;
  USButton outRightButton;
  ImageButton cleanButton;

  /**
   * Bound to the looper of the thread that constructs the view. It takes code 20004 with an
   * Integer step from 0 to 10 and applies it to the labels; it ignores every other code.
   */
  @SuppressLint("HandlerLeak")
  protected Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 20004:
          setTextAlpha((Integer)msg.obj);
          break;
      }
    }
  };

  /**
   * Posts ten alpha steps 100 ms apart, about one second in all. With increasing set it sends 1 to
   * 10; otherwise it sends 9 down to 0, because alpha is raised before each send (first send 10 -
   * 1 = 9, last 10 - 10 = 0).
   */
  protected class FadeThread extends Thread {
    boolean increasing = false;

    boolean running = true;

    public void cancel() {
      running = false;
    }

    public void setIncreasing(boolean val) {
      increasing = val;
    }

    @Override
    public void run() {
      int alpha = 0;

      // Stops after the tenth step or as soon as cancel clears running.
      while (running && alpha < 10) {
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          e.printStackTrace();
        }

        ++alpha;

        // Checked again after the sleep so a thread cancelled while waiting posts no further step
        // over the thread that replaced it.
        if (!running) {
          break;
        }

        Message msg = new Message();
        msg.what = 20004;
        if (increasing) {
          msg.obj = alpha;
        } else {
          msg.obj = 10 - alpha;
        }
        messageHandler.sendMessage(msg);
      }
    }
  }

  @Override
  public boolean isPwMode() {
    return true;
  }

  protected PwView() {

  }

  // current fade thread
  protected FadeThread fadeThread = null;

  // set on touch down, cleared once a drag starts
  private boolean dragActive = false;
  /**
   * After 300 ms, moves the pending item's selected handle to the touch point, but only if
   * dragActive is still set, meaning the finger has not yet moved more than 10 px. Once a drag
   * starts, ACTION_MOVE places the handle instead. The handle goes 0.7 × pxOffset (7 mm) up and
   * left of the touch, the same shift the touch handler uses. The delay runs off the UI thread,
   * and the move is posted back to it, where the touches change the same fields.
   */
  private void moveActiveMarker(final float x, final float y){
    new Thread() {
      @Override
      public void run() {
        super.run();
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        markView.post(new Runnable() {
          @Override
          public void run() {
            if (dragActive){
              // Both checks run after the 300 ms wait, because during it the pending item can be
              // cleared or lose its selected handle.
              if (markView.pendingItem != null && markView.pendingItem.getSelectedHandle() != null) {
                markView.pendingItem.getSelectedHandle().centerX = (float)(x - pxOffset * 0.7);
                markView.pendingItem.getSelectedHandle().centerY = (float)(y - pxOffset * 0.7);
                markView.postInvalidate();
              }
            }
          }
        });
      }
    }.start();
  }

  // sharedInstance Singleton
  public static synchronized PwView getInstance() {
    // Synchronized so two threads racing on the first call cannot each build an instance.
    if (sharedInstance == null) {
      sharedInstance = new PwView();
    }
    return sharedInstance;
  }

  protected void setTextAlpha(int alphaIndex) {
    // Maps the step 0..10 onto 0..255 with integer math: step 5 gives 255 * 5 / 10 = 127, step 10
    // gives 255.
    int alpha = 255 * alphaIndex / 10;

    timeLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
    gainLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
    zoomLabel.setTextColor(Color.argb(alpha, 255, 255, 255));

    enhLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
    drLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
    freqLabel.setTextColor(Color.argb(alpha, 255, 255, 255));

    pwLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
    pwGainLabel.setTextColor(Color.argb(alpha, 255, 255, 255));

    steerLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
    volumeLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
    angleLabel.setTextColor(Color.argb(alpha, 255, 255, 255));

    // Before inflateLayout, or when the layout has no patient view, only the scan labels fade.
    if (patientView == null) {
      return;
    }

    // patient info follows the fade only while it is shown, else it stays transparent
    if (patientInfoVisible) {
      TextView pidTv = (TextView)patientView.findViewById(R.id.patient_id_label);
      // A layout without the id label skips the patient block entirely; once that label is found,
      // the other three are assumed present.
      if (pidTv == null) {
        return;
      }

      pidTv.setTextColor(Color.argb(alpha, 255, 255, 255));
      TextView pnTv = (TextView)patientView.findViewById(R.id.patient_name_label);
      pnTv.setTextColor(Color.argb(alpha, 255, 255, 255));
      TextView psTv = (TextView)patientView.findViewById(R.id.patient_sex_label);
      psTv.setTextColor(Color.argb(alpha, 255, 255, 255));
      TextView paTv = (TextView)patientView.findViewById(R.id.patient_age_label);
      paTv.setTextColor(Color.argb(alpha, 255, 255, 255));
    } else {
      TextView pidTv = (TextView)patientView.findViewById(R.id.patient_id_label);
      if (pidTv == null) {
        return;
      }

      pidTv.setTextColor(Color.argb(0, 255, 255, 255));
      TextView pnTv = (TextView)patientView.findViewById(R.id.patient_name_label);
      pnTv.setTextColor(Color.argb(0, 255, 255, 255));
      TextView psTv = (TextView)patientView.findViewById(R.id.patient_sex_label);
      psTv.setTextColor(Color.argb(0, 255, 255, 255));
      TextView paTv = (TextView)patientView.findViewById(R.id.patient_age_label);
      paTv.setTextColor(Color.argb(0, 255, 255, 255));
    }
  }

  @Override
  public void inflateLayout(Activity activity) {

    // Kept for later toasts in addMeasure and for the dimension lookups in finishMeasure.
    this.activity = activity;
    // find layout
    rootView = this.activity.getLayoutInflater().inflate(R.layout.pw_viewer, null);
    // find scalview
    scaleView = (USScaleView)rootView.findViewById(R.id.pw_scale);
    // find imageview
    imageView = (USImageView)rootView.findViewById(R.id.pw_image);
    grayBarsView = (ImageView)rootView.findViewById(R.id.pw_grayBars);
    motionView = (USPWMotionView)rootView.findViewById(R.id.pw_motion_image);
    lineView = (USPWLineView)rootView.findViewById(R.id.pw_lineimage);
    // find Time label
    timeLabel = (TextView)rootView.findViewById(R.id.pw_timelabel);
    // find GN label
    gainLabel = (TextView)rootView.findViewById(R.id.pw_gainlabel);
    // find Zoom label
    zoomLabel = (TextView)rootView.findViewById(R.id.pw_zoomlabel);
    // find PatientView
    patientView = (LinearLayout)rootView.findViewById(R.id.pw_patient_view);
    // find ENH label
    enhLabel = (TextView)rootView.findViewById(R.id.pw_enhance_enh);
    // find DR label
    drLabel = (TextView)rootView.findViewById(R.id.pw_enhance_dr);
    // find Frequency label
    freqLabel = (TextView)rootView.findViewById(R.id.pw_enhance_f);
    // find pw label
    pwLabel = (TextView)rootView.findViewById(R.id.pw_pwlabel);
    // find pw gain label
    pwGainLabel = (TextView)rootView.findViewById(R.id.pw_pwgainlabel);
    // find Steer label
    steerLabel = (TextView)rootView.findViewById(R.id.pw_steer);
    // find Volume label
    volumeLabel = (TextView)rootView.findViewById(R.id.pw_volume);
    // find Angle pw label
    angleLabel = (TextView)rootView.findViewById(R.id.pw_angle);
    // find live label
    liveLabel = (TextView)rootView.findViewById(R.id.pw_livelabel);
    // find count label
    countLabel = (TextView)rootView.findViewById(R.id.pw_countlabel);
    // find Information layout
    informationLayout = (LinearLayout)rootView.findViewById(R.id.pw_information);
    // find measure view
    markView = (USMarkView)rootView.findViewById(R.id.pw_measure);
    // find five buttons layout
    fiveButtonsLayout = (RelativeLayout)rootView.findViewById(R.id.pw_fivebuttons_layout);
    // find five buttons
    // find button up
    upButton = (USButton)rootView.findViewById(R.id.pw_btn_up);
    // find button left
    leftButton = (USButton)rootView.findViewById(R.id.pw_btn_left);
    // find button yes
    sureButton = (ImageButton)rootView.findViewById(R.id.pw_btn_sure);
    // find button right
    rightButton = (USButton)rootView.findViewById(R.id.pw_btn_right);
    // find button down
    downButton = (USButton)rootView.findViewById(R.id.pw_btn_down);
    // find side buttons
    // find button outleft
    outLeftButton = (USButton)rootView.findViewById(R.id.pw_btn_out_left);
    // find button outright
    outRightButton = (USButton)rootView.findViewById(R.id.pw_btn_out_right);
    // find button clean
    cleanButton = (ImageButton)rootView.findViewById(R.id.pw_clean);

    // init pixel value
    pxOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

    // Both read the view fields looked up above, so they must run after every lookup.
    initLineViewDrag();
    setButtonListeners();
  }

  @Override
  public void showFrame(FrameData data) {
    coordinateHelper = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
    // The image area gets 60% of the root height, the same split the mark view touch handler uses
    // for its lower band; when the helper reports false, nothing in this frame is shown.
    if (!coordinateHelper.setViewSize(rootView.getWidth(), (int)(rootView.getHeight() * 0.6f))){
      return;
    }

    scanInfo = data.scanInfo;
    pwData = (PwScanData)data;

    // show image
    imageView.showFrame(data, 2, displayOption, false);
    // update grayscale
    Bitmap bm = coordinateHelper.getGrayBar(scanInfo);
    // Scales the gray bar bitmap to exactly fill its view. While the view has no size yet, the
    // previous bitmap stays.
    float bitmapWidth = bm.getWidth();
    float bitmapHeight = bm.getHeight();
    float newWidth = grayBarsView.getWidth();
    float newHeight = grayBarsView.getHeight();

    if(newHeight > 0.0f && newWidth > 0.0f) {
      Matrix m = new Matrix();

      m.setScale(newWidth / bitmapWidth, newHeight / bitmapHeight);
      grayBarsView.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true));
    }
    // update scaleview
    scaleView.applyScale(coordinateHelper.getScale(), false);

    // A single mark at the depth of the current gate index, drawn on the scale in the given ARGB
    // colour.
    float[] tps = new float[1];
    tps[0] = ((ProbeInfo)data.scanInfo).doppler.gateDepths[pwData.pwParams.gateIndex];
    scaleView.setMarks(tps, 0xFF009966);

    // 显示时间
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    timeLabel.setText(sdf.format(data.time));
    // 显示GN
    gainLabel.setText("GN: " + data.gain);
    // 显示D
    zoomLabel.setText("D: " + data.scanInfo.depthConfig.depths[data.depthIndex]);

    // 显示ENH
    enhLabel.setText("ENH: " + pwData.enhance);
    // 显示DR
    drLabel.setText("DR: " + pwData.dynamicRange);
    // 显示F
    ProbeInfo info = (ProbeInfo)pwData.scanInfo;
    freqLabel.setText("F: " + info.transducer.frequency + " MHz");

    // 显示PW Gain
    pwGainLabel.setText("GN: " + pwData.pwParams.gain);
    // 显示Steering
    steerLabel.setText("Steer: " + pwData.pwParams.steer);
    // 显示Volume
    float measureVolume = pwData.pwParams.gateSize / data.scanInfo.depthConfig.getSampleRate(data.depthIndex) * 1560.0f / 2.0f * 1000.0f;
    volumeLabel.setText("Volume: " + (int)(measureVolume + 0.5) + "mm");
    // 显示Angle
    angleLabel.setText("Angle: " + pwData.pwParams.angle);

    // update measure
    lineView.setData(pwData, true);
    motionView.setData(pwData, true);
  }

  @SuppressLint("ClickableViewAccessibility")
  public void addMeasure(MeasureItem item) {
    // Refuses while a text or a marker is still being created. Type 1 items are treated as
    // ImageMarker and type 2 as TextAnnotation throughout.
    if (markView == null) {
      return;
    }

    if (markView.activeText != null) {
      Log.d("TTT","Finish Annotate Creating first.");

      return;
    }

    if (markView.activeItem != null) {
      Log.d("TTT","Finish Measure Creating first.");

      return;
    }

    // At most four type 1 markers: a fifth is refused with a toast.
    if ((item.getType() == 1) && (markView.group.countItems(1) >= 4)) {
      Log.d("TTT","Too much Measuring.");
      Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_LONG).show();
      return;
    }

    if (item.getType() == 1) {
      // a dirty group drops its last marker before a new one is added
      if (markView.group.dirty && ((ImageMarker)item).needsRedraw()) {
        ImageMarker lastMarker = markView.group.getLastMarker();

        if (lastMarker != null) {
          markView.group.remove(lastMarker);
          markView.group.dirty = false;
        }
      }
    }

    // finishMeasure hands the group to the mark view again and hides the buttons before the
    // selection is reset and the new item is added.
    finishMeasure(markView.group);
    markView.group.reset();
    markView.group.add(item);

    if (item.getType() == 1) {
      markView.activeItem = (ImageMarker)item;

      // Needs pwData from a shown frame. For PRF 4000, frequency 2.5 and angle 0: 154000 × 4000 /
      // (2.5e6 × 4 × 1) = 61.6, and over half of a 400 px view it is 0.308 per pixel. Near 90
      // degrees the cosine nears zero and the factor grows very large; the height is halved in
      // integer math.
      ProbeInfo info = (ProbeInfo)pwData.scanInfo;
      int depthIndex = pwData.depthIndex;

      float prf = info.doppler.prfs[depthIndex];
      float verticalScale = 154000.0f * prf
              / (info.doppler.frequency * 1E06f * 4.0f * (float)Math.cos((float)(pwData.pwParams.angle / 180.0f * Math.PI)))
              / (motionView.getHeight() / 2);
      markView.activeItem.setScaleX(verticalScale);

      // Sample count divided by BINS, then by prf × 0.0625, is the span the view width less MARGIN
      // must cover. If that were 25600 / 128 / 250 = 0.8 over 800 px, the factor is 1000. The
      // vertical factor goes to setScaleX and this one to setScaleY.
      float horizontalScale = (motionView.getWidth() - USPWMotionView.MARGIN) / (pwData.pwParams.samples.length / USPWMotionView.BINS / (prf * 0.0625f));
      markView.activeItem.setScaleY(horizontalScale);
      // Passing the motion view's current baseline keeps the marker in line with the spectrum as
      // drawn.
      markView.activeItem.setBaseLineIndex(motionView.getBaseLineIndex());

      markView.activeItem.setBounds(measureBounds);

      Bitmap markNormal = null;
      Bitmap markDown = null;

      // Items that need a redraw use icon 4 for both states; other markers use their own type,
      // with a separate pressed icon.
      if (markView.activeItem.needsRedraw()) {
        markNormal = markView.getMarkIcon(4, false);
        markDown = markView.getMarkIcon(4, false);
      } else {
        markNormal = markView.getMarkIcon(markView.activeItem.getMarkerType(), false);
        markDown = markView.getMarkIcon(markView.activeItem.getMarkerType(), true);
      }

      markView.activeItem.setImages(markNormal, markDown);
      // Clearing the pending selection leaves only the new active item for the touch handler to
      // act on.
      markView.pendingItem = null;
    } else if (item.getType() == 2) {
      markView.activeText = (TextAnnotation)item;
      markView.activeText.highlight();
      markView.pendingText = null;
    }

    markView.invalidate();
    markView.setClickable(true);
    // Each call replaces the listener. Returning false lets the view's own touch handling run as
    // well.
    markView.setOnTouchListener(new View.OnTouchListener() {
      // Y of the last touch down, for the 10 px drag test in ACTION_MOVE.
      float downY;
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return handleTouch(view,event);
      }
      protected boolean handleTouch(View view, MotionEvent event) {
        Log.d("tttt","editMeasure: ");
        float eventX = event.getX();
        float eventY = event.getY();
        CoordinateHelper.Point point = new CoordinateHelper.Point(eventX, eventY);
        // The touch point shifted 7 mm up and left, where a fixed marker's handle is placed.
        CoordinateHelper.Point downPoint = new CoordinateHelper.Point((float)(eventX - pxOffset * 0.7), (float)(eventY - pxOffset * 0.7));
        ImageMarker.Handle selectedHandle;
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            dragActive = true;
            downY = event.getY();
            // While an item is being built, region-type items take the raw point; other markers
            // take the shifted point, but only inside the lower band. With root height 1000 and
            // 0.7 × pxOffset = 42, that band is 642 < y < 1042.
            if ((markView.activeItem != null) && (!markView.activeItem.isComplete())) {
              if (markView.activeItem.needsRedraw()) {
                markView.activeItem.select(point);
              } else if ((event.getY() > rootView.getHeight() * 0.6f + pxOffset * 0.7f) && (event.getY() < rootView.getHeight() + pxOffset * 0.7f)) {
                markView.activeItem.select(downPoint);
                markView.invalidate();
                // Once selection completes the item, it stops being active, so later touches go to
                // the hit-test branch.
                if (markView.activeItem.isComplete()) {
                  markView.activeItem = null;
                }

                MeasureItem hit = markView.group.hitTest(downPoint);

                if ((hit != null) && (hit.getType() == 1)) {
                  markView.pendingItem = (ImageMarker)hit;
                }
              }
            } else {
              // With nothing being built, any selection is cleared, and a marker under the finger
              // becomes pending; its handle jumps to the finger after 300 ms unless a drag starts
              // first.
              markView.group.reset();
              markView.pendingItem = null;

              MeasureItem hit = markView.group.hitTest(point);

              if (hit != null) {
                if (hit.getType() == 1) {
                  markView.pendingItem = (ImageMarker) hit;
                  moveActiveMarker(eventX,eventY);
                }
              } else {
                markView.pendingItem = null;
              }
            }

            // The clean button sits 40 px in from the item's right edge and 10 px below its top,
            // and only for a highlighted item.
            if (markView.pendingItem != null) {
              if (markView.pendingItem.isHighlighted()) {
                cleanButton.setX(markView.pendingItem.getBounds().x + markView.pendingItem.getBounds().width - 40.0f);
                cleanButton.setY(markView.pendingItem.getBounds().y + 10.0f);
                cleanButton.setVisibility(View.VISIBLE);
              }
            } else {
              cleanButton.setVisibility(View.INVISIBLE);
            }

            markView.invalidate();
            // With nothing pending the view stops consuming touches, provided nothing is being
            // built or the region being built is closed.
            if (markView.pendingItem == null) {
              // gone fivebuttons
              setFiveButtonsVisible(false);

              // Short-circuit order means isClosed is only called on a non-null item that needs
              // a redraw, and such an item must be a RegionMeasure or the cast throws.
              if ((markView.activeItem == null) || ((markView.activeItem.needsRedraw()) && (((RegionMeasure) markView.activeItem).isClosed() == true))) {
                markView.setClickable(false);
              }
            } else {
              // visible fivebuttons
              markView.setClickable(true);
              // The five buttons appear only when a handle is selected; a pending item without one
              // leaves them hidden.
              selectedHandle = markView.pendingItem.getSelectedHandle();
              if (selectedHandle != null) {
                setFiveButtonsVisible(true);
              }
            }
            break;
          case MotionEvent.ACTION_MOVE:
            if (markView.pendingItem != null) {
              selectedHandle = markView.pendingItem.getSelectedHandle();
              if(selectedHandle != null) {
                // Only vertical travel counts, so a purely sideways move never starts a drag or
                // cancels the delayed jump.
                if(Math.abs(downY-event.getY()) > 10){
                  dragActive=false;
                  // The drag band ends 10 px short of the tap band: with height 1000 and offset
                  // 42, the handle follows only for 642 < y < 1032.
                  if ((event.getY() > rootView.getHeight() * 0.6f + pxOffset * 0.7f) && !(event.getY() >= rootView.getHeight() + pxOffset * 0.7f - 10)) {
                      selectedHandle.centerX = (float) (event.getX() - pxOffset * 0.7);
                      selectedHandle.centerY = (float) (event.getY() - pxOffset * 0.7);

                      markView.invalidate();
                    }
                }
              }
            }
            break;
          case MotionEvent.ACTION_UP:
            // A lift outside the lower band is ignored, so a region still being drawn stays open.
            if ((event.getY() < rootView.getHeight() * 0.6f + pxOffset * 0.7f) || (event.getY() > rootView.getHeight() + pxOffset * 0.7f)) {
              break;
            }
            // A region still being drawn takes the lift point as its last point, is finished and
            // is released.
            if (markView.activeItem != null && markView.activeItem.needsRedraw()) {
              point = new CoordinateHelper.Point(event.getX(), event.getY());
              markView.activeItem.select(point);
              ((RegionMeasure) markView.activeItem).finish();

              markView.activeItem = null;
            }
            break;
          default:
            break;
        }

        return false;
      }
    });
  }

  @Override
  public void finishMeasure(MeasureGroup measure) {
    // The summary box is 180 by 60 dp, flush with the right edge of the root, with its top 80 px
    // below the patient view's screen position.
    int[] loc = new int[2];

    patientView.getLocationOnScreen(loc);
    float width = rootView.getWidth();

    float boxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, activity.getResources().getDisplayMetrics());
    float boxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics());
    MarkerGroup.setRegion(new ImageMarker.HitBox(width - boxWidth, loc[1] + 80, boxWidth, boxHeight));
    markView.setGroup(measure);
    setFiveButtonsVisible(false);
    cleanButton.setVisibility(View.INVISIBLE);
  }

  @Override
  protected void setActive(boolean a) {
    // Activation fades the labels in and deactivation fades them out.
    super.setActive(a);

    restartFade(a);
  }

  @SuppressLint("ClickableViewAccessibility")
  protected void initLineViewDrag() {
    // Stays clickable after setup; setLiveState later switches it on or off.
    lineView.setClickable(true);
    lineView.setOnTouchListener(new View.OnTouchListener() {
      private boolean dragging = false;
      private float downX;
      private float downY;

      protected int startOffsetX;
      protected int startOffsetY;
      protected int startVolume;
      // never assigned, so the conversion always uses mode 0
      protected int coordinateMode;
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The drag acts only while a scan is running; with no scan, or a stopped one, every touch
        // is ignored.
        DeviceManager dmgr = DeviceManager.getInstance(null);
        ColorScan scanner = (ColorScan)dmgr.getScan();

        if(scanner == null ||! dmgr.getScan().isRunning()) return false;
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // The gate position and volume at touch down are the base that every move is added to.
            startOffsetX = scanner.getPwLeft();
            startOffsetY = scanner.getPwTop();
            startVolume = scanner.getVolume();
            downX = event.getX();
            downY = event.getY();
            dragging = true;
            break;

          case MotionEvent.ACTION_MOVE:
              float x = event.getX();
              float y = event.getY();
              CoordinateHelper chelp = CoordinateHelper.getInstance("BM_VIEW_DSCOR");
              // Both points are taken from the touch-down position, so each move sets start plus
              // total offset and small steps do not pile up rounding.
              CoordinateHelper.Point downPt = chelp.screenToImage(new CoordinateHelper.Point(downX, downY));
              CoordinateHelper.Point curPt = chelp.screenToImage(new CoordinateHelper.Point(x, y));

              // Casting truncates toward zero, so a shift under one image unit moves nothing.
              int tx = (int)(curPt.x - downPt.x);
              int ty = (int)(curPt.y - downPt.y);
              scanner.setPwLeft(startOffsetX + tx);
              // The volume is passed through unchanged from touch down.
              scanner.setRegion(startOffsetY + ty, startVolume);
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            dragging = false;
            break;
          default:
            break;
        }

        return false;
      }
    });
  }

  @Override
  public void setLiveState(int mode) {
    super.setLiveState(mode);

    // Mode 1 turns on gate dragging and stops the mark view from consuming touches; any other mode
    // only turns gate dragging off and leaves the mark view as it is.
    if (mode == 1) {
      markView.setClickable(false);
      lineView.setClickable(true);
    } else {
      lineView.setClickable(false);
    }
  }

  /**
   * The old thread is cancelled before a new one starts, so at most one fade keeps stepping; both
   * branches differ only in direction.
   */
  protected void restartFade(boolean in) {
    if (in) {
      if (fadeThread != null) {
        fadeThread.cancel();
      }

      fadeThread = new FadeThread();
      fadeThread.setIncreasing(true);
    } else {
      if (fadeThread != null) {
        fadeThread.cancel();
      }

      fadeThread = new FadeThread();
      fadeThread.setIncreasing(false);
    }

    fadeThread.start();
  }

  public int getBaseLineIndex() {
    return motionView.getBaseLineIndex();
  }

  public void setBaseLineIndex(int lineIdx) {
    motionView.setBaseLineIndex(lineIdx);
  }

  // shows or hides the five buttons layout
  protected void setFiveButtonsVisible(boolean flag) {
    // The count label is shown exactly when the five buttons are hidden; this method only ever
    // hides the side buttons.
    if (flag == true) {
      // show five buttons
      fiveButtonsLayout.setVisibility(View.VISIBLE);

      // hide count label
      countLabel.setVisibility(View.INVISIBLE);
    } else {
      // hide five buttons
      fiveButtonsLayout.setVisibility(View.INVISIBLE);

      // show count label
      countLabel.setVisibility(View.VISIBLE);

      // hide side buttons
      outLeftButton.setVisibility(View.INVISIBLE);
      outRightButton.setVisibility(View.INVISIBLE);
    }
  }

  // set click listeners
  protected void setButtonListeners() {
    // All eight buttons share onClick, which tells them apart by id.
    upButton.setOnClickListener(this);
    leftButton.setOnClickListener(this);
    sureButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
    downButton.setOnClickListener(this);

    cleanButton.setOnClickListener(this);
    outLeftButton.setOnClickListener(this);
    outRightButton.setOnClickListener(this);
  }

  // clear measureview current measure
  public void clearMeasure(){
    // Does nothing when there is no group; the pending and active items on the mark view are left
    // as they are.
    if(markView.group != null){
      markView.group.clear();
      markView.invalidate();
      // Cleared after clear() so the next addMeasure does not drop a marker from the emptied
      // group.
      markView.group.dirty = false;
      fiveButtonsLayout.setVisibility(View.INVISIBLE);
    }
  }

  // click event
  @Override
  public void onClick(View v) {
    // Each action also accepts a second id of the same name with "ex", so the same handler can
    // serve another set of buttons.
    int vid = v.getId();
    ImageMarker.Handle hd = null;

    if ((vid == R.id.pw_btn_up) || (vid == R.id.pw_ex_btn_up)) {
      // Up moves 2 px while the handle is above 0.6 × height − 10. With height 1000 the limit is
      // 590: 595 goes to 593, 591 and then 589, where the test fails, so the handle can end one
      // step past the limit.
      if ((markView.pendingItem == null) || (markView.pendingItem.getSelectedHandle() == null) || (!(markView.pendingItem.getSelectedHandle().centerY > markView.getHeight() * 0.6f - 10))) {
        return;
      }

      hd = markView.pendingItem.getSelectedHandle();
      if (hd == null) {
        return;
      }

      hd.centerY = hd.centerY - 2.0f;
    } else if ((vid == R.id.pw_btn_left) || (vid == R.id.pw_ex_btn_left)) {
      // Left moves 2 px while the handle's x is above 10.
      if ((markView.pendingItem == null) || (markView.pendingItem.getSelectedHandle() == null) || (!(markView.pendingItem.getSelectedHandle().centerX > 10))) {
        return;
      }

      hd = markView.pendingItem.getSelectedHandle();
      if (hd == null) {
        return;
      }

      hd.centerX = hd.centerX - 2.0f;
    } else if ((vid == R.id.pw_btn_sure) || (vid == R.id.pw_ex_btn_sure)) {
      // Confirming resets the pending item, drops the selection and hides the buttons.
      if (markView.pendingItem == null) {
        return;
      }

      markView.pendingItem.reset();
      markView.pendingItem = null;
      setFiveButtonsVisible(false);
    } else if ((vid == R.id.pw_btn_right) || (vid == R.id.pw_ex_btn_right)) {
      // Right moves 2 px while x stays under the view width less 200.
      if ((markView.pendingItem == null) || (markView.pendingItem.getSelectedHandle() == null) || (!(markView.pendingItem.getSelectedHandle().centerX < markView.getWidth() - 200))) {
        return;
      }

      hd = markView.pendingItem.getSelectedHandle();
      if (hd == null) {
        return;
      }

      hd.centerX = hd.centerX + 2.0f;
    } else if ((vid == R.id.pw_btn_down) || (vid == R.id.pw_ex_btn_down)) {
      // Down moves 2 px while y stays under the view height less 60.
      if ((markView.pendingItem == null) || (markView.pendingItem.getSelectedHandle() == null) || (!(markView.pendingItem.getSelectedHandle().centerY < markView.getHeight() - 60))) {
        return;
      }

      hd = markView.pendingItem.getSelectedHandle();
      if (hd == null) {
        return;
      }

      hd.centerY = hd.centerY + 2.0f;
    } else if ((vid == R.id.pw_clean) || (vid == R.id.pw_ex_clean)) {
      // A pending marker returns early after its own redraw; a pending text falls through to the
      // redraw at the end; with nothing pending, nothing happens.
      if (markView.pendingItem != null) {
        markView.group.remove(markView.pendingItem);
        cleanButton.setVisibility(View.INVISIBLE);
        markView.invalidate();
        fiveButtonsLayout.setVisibility(View.INVISIBLE);
        return;
      } else if (markView.pendingText != null) {
        markView.group.remove(markView.pendingText);
        cleanButton.setVisibility(View.INVISIBLE);
      } else {
        return;
      }
    } else {
      return;
    }

    // Reached after a handle moves, a confirm or a text removal; a refused move returns before it.
    markView.invalidate();
  }

}

/*
 * Shows color-flow and PDI frames as one shared view. showFrame first lets the base class handle
 * the frame, then dispatches by frame type to draw the flow overlay, the color or power bar, the
 * steered flow region and the parameter labels. showColorFrame and showPdiFrame keep the frame
 * they draw and set the other frame field to null. updateScale reloads the shared CoordinateHelper
 * and sets one depth mark. While the device is in color mode, the touch handler moves or resizes
 * the flow region through the scan's SettingsStore; otherwise touches go to a gesture detector.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.driver.ColorFrame;
import com.mimero.driver.ScanSettings;
import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.driver.ScanBase;
import com.mimero.driver.DeviceManager;
import com.mimero.driver.PdiFrame;
import com.mimero.driver.FrameData;
import com.mimero.driver.SettingsStore;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.USMarkView;

import java.text.DecimalFormat;

public class ColorViewer extends ColorViewerBase {
	protected static ColorViewer instance = null;

	TextView gainLabel;
	TextView steerLabel;
	TextView modeLabel;
	TextView prfLabel;
	TextView wfLabel;

	ScanSettings colorConfig;
	USColorView colorView;

	ImageView colorbarView;
	TextView topLabel;
	TextView bottomLabel;

	ColorFrame colorFrame;
	PdiFrame pdiFrame;
	protected ColorViewer() {
		super();
	}

    /**
     * The flow region's bounds from the last frame's params, taken before steering is applied.
     */
    float minX, maxX, minY, maxY;

	public static synchronized ColorViewer getInstance() {
		if (instance == null) {
			instance = new ColorViewer();
		}
		return instance;
	}

    private void updateColorbarLabels(ColorFrame frame) {
        // With prf 4000 and transmitFrequency 5, the denominator is 5e6 * 4 * cos(1.0471976) = 5e6
        // * 4 * 0.5 = 1e7. Then 4000 * 154000 / 1e7 = 61.6, divided by 4 gives 15.4, plus 0.05
        // gives about 15.45. This is shown to one decimal, and its negative goes on the bottom
        // label.
        float maxSpeed = frame.params.prf * 154000.0F / (frame.params.transmitFrequency * 1E06F * 4.0F * (float) Math.cos(1.0471976F)) / 4.0F + 0.05F;
        DecimalFormat df = new DecimalFormat("##0.0");
        topLabel.setText("" + df.format(maxSpeed));
        bottomLabel.setText("" + df.format(-maxSpeed));
    }

	@Override
	public void initViews(Activity ownerAct) {
		// Sets activity directly, without calling the base initViews.
		activity = ownerAct;
		rootView = activity.getLayoutInflater().inflate(R.layout.color_ex_viewer, null);

		imageView = (USImageView) rootView.findViewById(R.id.color_ex_image);
		scaleView = (USScaleView) rootView.findViewById(R.id.color_ex_scale);
		grayBarsView = (ImageView) rootView.findViewById(R.id.color_ex_grayBars);
		colorView = (USColorView) rootView.findViewById(R.id.color_ex_color_ex_image);
		markView = (USMarkView) rootView.findViewById(R.id.color_ex_mark_view);

		timeInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_timelabel);
		gainInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_gainlabel);
		zoomInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_zoomlabel);
		liveLabel = (TextView) rootView.findViewById(R.id.color_ex_live_label);
		patientView = (LinearLayout) rootView.findViewById(R.id.color_ex_patient_view);

		enhanceInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_enh);
		drInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_dr);
		frequencyInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_f);
		gainLabel = (TextView) rootView.findViewById(R.id.color_ex_gain);
		steerLabel = (TextView) rootView.findViewById(R.id.color_ex_steer);
		modeLabel = (TextView) rootView.findViewById(R.id.color_ex_);
		liveLabel = (TextView) rootView.findViewById(R.id.color_ex_live_label);
		countLabel = (TextView) rootView.findViewById(R.id.color_ex_count_label);
		prfLabel = (TextView) rootView.findViewById(R.id.color_ex_prf);
		wfLabel = (TextView) rootView.findViewById(R.id.color_ex_wf);
		colorbarView = (ImageView) rootView.findViewById(R.id.color_ex_colorbar);
		topLabel = (TextView) rootView.findViewById(R.id.colorbar_top_label);
		bottomLabel = (TextView) rootView.findViewById(R.id.colorbar_bottom_label);
		informationLayout = (LinearLayout) rootView.findViewById(R.id.color_ex_information);


		fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.color_ex_fivebuttons_layout);
		upButton = (USButton) rootView.findViewById(R.id.color_ex_btn_up);
		leftButton = (USButton) rootView.findViewById(R.id.color_ex_btn_left);
		sureButton = (ImageButton) rootView.findViewById(R.id.color_ex_btn_sure);
		rightButton = (USButton) rootView.findViewById(R.id.color_ex_btn_right);
		downButton = (USButton) rootView.findViewById(R.id.color_ex_btn_down);
		outLeftButton = (USButton) rootView.findViewById(R.id.color_ex_btn_out_left);
		outRightButton = (USButton) rootView.findViewById(R.id.color_ex_btn_out_right);
		cleanButton = (ImageButton) rootView.findViewById(R.id.color_ex_clean);
		annotationEditText = (EditText) rootView.findViewById(R.id.color_ex_annote_editext);

		// Converts 10 mm into pixels for the current screen's display metrics.
		annotationTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, ownerAct.getResources().getDisplayMetrics());

		initButtons();
		initTouch();
	}

	@Override
	public void showFrame(FrameData frame) {
		super.showFrame(frame);
		// A frame of any other type gets only the base class's handling.
		if(frame instanceof  ColorFrame) {
            showColorFrame((ColorFrame)frame);
		}
		else if(frame instanceof  PdiFrame) {
			showPdiFrame((PdiFrame)frame);
        }
	}

	private void showPdiFrame(PdiFrame pdiFrame){
		this.pdiFrame = pdiFrame;
		this.colorFrame = null;
		colorConfig = (ScanSettings) pdiFrame.scanInfo;

		// The same pixel scale is used for both axes of the flow image.
		float zoomLevel = coordinateHelper.getPixelScale();
		colorView.setImage(coordinateHelper.getFlowImage(pdiFrame), zoomLevel, zoomLevel);

		// The speed labels are hidden for PDI frames; showColorFrame shows them again.
		topLabel.setVisibility(View.INVISIBLE);
		bottomLabel.setVisibility(View.INVISIBLE);

		Matrix matrix = new Matrix();
		// The bar is stretched 15 times in width and 1.5 times in height, so a 4x256 bar becomes
		// 60x384.
		matrix.postScale(15, 1.5f);
		Bitmap scaledBitmap = Bitmap.createBitmap(coordinateHelper.getPowerBar(null), 0, 0, coordinateHelper.getPowerBar(null).getWidth(),
				coordinateHelper.getPowerBar(null).getHeight(), matrix, true);
		colorbarView.setImageBitmap(scaledBitmap);
        minX = pdiFrame.params.left;
        maxX = pdiFrame.params.right;
        minY = pdiFrame.params.top;
        maxY = pdiFrame.params.bottom;
		int level = pdiFrame.params.steer;
		// The params rectangle gives four corners, and each is moved by applySteer at the frame's
		// steer level. For left 10, right 50, top 20 and bottom 80, the corners before steering
		// are (10,20), (50,20), (10,80) and (50,80).
		Point topLeft = new Point(minX, minY);
		Point topRight = new Point(maxX, minY);
		Point bottomLeft = new Point(minX, maxY);
		Point bottomRight = new Point(maxX, maxY);

		topLeft = coordinateHelper.applySteer(topLeft, level);
		topRight = coordinateHelper.applySteer(topRight, level);
		bottomLeft = coordinateHelper.applySteer(bottomLeft, level);
		bottomRight = coordinateHelper.applySteer(bottomRight, level);

		// A linear scan draws the steered corners as a box. Any other scan draws them as a sector
		// around the helper's apex.
		if(pdiFrame.scanInfo.isLinear()) {
			colorView.setBox(topLeft, topRight, bottomLeft, bottomRight);
		}
		else {
			colorView.setApex(coordinateHelper.getApex());
			colorView.setSector(topLeft, topRight, bottomLeft, bottomRight, false);
		}

		modeLabel.setText("PDI");
		gainLabel.setText("GN: " + pdiFrame.params.gain);
		steerLabel.setText("Steer: " + pdiFrame.params.steer);
		// The PRF is shown in thousands; 2500 gives "PRF: 2.5K".
		prfLabel.setText("PRF: " + pdiFrame.params.prf / 1000f + "K");
		wfLabel.setText("WF: " + this.pdiFrame.params.wallFilter);
	}

	private void showColorFrame(ColorFrame colorFrame) {
		this.colorFrame = colorFrame;
        this.pdiFrame = null;
		colorConfig = (ScanSettings) colorFrame.scanInfo;

		colorView.setImage(coordinateHelper.getFlowImage(colorFrame), coordinateHelper.getPixelScale(),
				coordinateHelper.getPixelScale());

		topLabel.setVisibility(View.VISIBLE);
		bottomLabel.setVisibility(View.VISIBLE);

		Matrix matrix = new Matrix();
		matrix.postScale(15, 1.5f);
		Bitmap scaledBitmap = Bitmap.createBitmap(coordinateHelper.getColorBar(null), 0, 0, coordinateHelper.getColorBar(null).getWidth(),
				coordinateHelper.getColorBar(null).getHeight(), matrix, true);
		colorbarView.setImageBitmap(scaledBitmap);
		// The speed range on the bar labels comes from this frame's prf and transmitFrequency.
		updateColorbarLabels(colorFrame);

		Log.d("test", "putImage: " + colorView.getWidth() + "-" + colorView.getHeight());

        // The corners are built and steered the same way as for PDI frames.
        minX = colorFrame.params.left;
        maxX = colorFrame.params.right;
        minY = colorFrame.params.top;
        maxY = colorFrame.params.bottom;

        Point topLeft = new Point(minX, minY);
        Point topRight = new Point(maxX, minY);
        Point bottomLeft = new Point(minX, maxY);
        Point bottomRight = new Point(maxX, maxY);
        int level = colorFrame.params.steer;
        topLeft = coordinateHelper.applySteer(topLeft, level);
        topRight = coordinateHelper.applySteer(topRight, level);
        bottomLeft = coordinateHelper.applySteer(bottomLeft, level);
        bottomRight = coordinateHelper.applySteer(bottomRight, level);



		if(colorFrame.scanInfo.isLinear()) {
            colorView.setBox(topLeft, topRight, bottomLeft, bottomRight);
        }
        else {
            colorView.setApex(coordinateHelper.getApex());
            colorView.setSector(topLeft, topRight, bottomLeft, bottomRight, false);
        }

		modeLabel.setText("Color");
		gainLabel.setText("GN: " + colorFrame.params.gain);
		steerLabel.setText("Steer: " + colorFrame.params.steer);
		prfLabel.setText("PRF: " + colorFrame.params.prf / 1000f + "K");
		wfLabel.setText("WF: " + colorFrame.params.wallFilter);
	}

	@Override
	protected void setTextAlpha(int v) {
		Log.e("TTTT", "setInformationColor: " + v);
		super.setTextAlpha(v);
		// Applies the same 0-to-10 alpha mapping as the base class to this viewer's five extra
		// labels.
		float g = (float) (255 * v) / 10;
		gainLabel.setTextColor(Color.argb((int)g, 255, 255, 255));
		steerLabel.setTextColor(Color.argb((int)g, 255, 255, 255));
		modeLabel.setTextColor(Color.argb((int)g, 255, 255, 255));
		prfLabel.setTextColor(Color.argb((int)g, 255, 255, 255));
		wfLabel.setTextColor(Color.argb((int)g, 255, 255, 255));
	}

	@Override
	protected void updateScale(FrameData frame) {
		// Reloads the named helper into the field that showColorFrame and showPdiFrame use for
		// images and coordinates.
		this.coordinateHelper = CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR");
		scaleView.applyScale(this.coordinateHelper.getScale(), false);
		colorConfig = (ScanSettings)frame.scanInfo;
		float[] p;
		// A frame that is not color flow is cast to PdiFrame, so any other type throws. In both
		// cases the scale shows one mark at the frame's markDepth.
		if(frame.isColorFlow()) {
			colorFrame = (ColorFrame) frame;
			p = new float[1];
			p[0] = colorConfig.getScaleMark(colorFrame.params.markDepth);
		}
		else {
			pdiFrame = (PdiFrame)frame;
			p = new float[1];
			p[0] = colorConfig.getScaleMark(pdiFrame.params.markDepth);
		}
		scaleView.setMarks(p, -16737946);
	}

	protected boolean fullSize = false;

	/**
	 * Also passed to colorView. The flag switches the drag in initTouch between moving the region
	 * and resizing it.
	 */
	public void setFullSize(boolean fullSize) {
		this.fullSize = fullSize;
		colorView.setSizeState(this.fullSize);
	}

	public boolean isFullSize() {
		return this.fullSize;
	}

	@Override
	protected void initTouch() {
		rootView.setClickable(true);
		this.gestureDetector = new GestureDetector(activity, new MeasureViewer.GestureListener());
		rootView.setOnTouchListener(new View.OnTouchListener() {
			private float downX;
			private float downY;
			// Snapshot of the region and the touch point, taken on ACTION_DOWN.
			private int startLeft, startRight, startTop, startHeight;
			
			private boolean dragging = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The device is checked on every event. With no scan, or a scan not in color mode,
				// the touch goes to the gesture detector.
				ScanBase device = DeviceManager.getInstance(activity)
						.getScan();

				if (device != null && device.isColorMode()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Each move is measured from this snapshot, so the region follows the
						// finger without errors piling up across events.
						SettingsStore settings = (SettingsStore) DeviceManager.getInstance(null).getScan();
						startLeft = settings.getLeft();
						startRight = settings.getRight();
						startTop = settings.getTop();
						startHeight = settings.getHeight();
						downX = event.getX();
						downY = event.getY();
						dragging = true;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						dragging = false;
						break;
					case MotionEvent.ACTION_MOVE:
						float curX = event.getX();
						float curY = event.getY();
						CoordinateHelper helper = CoordinateHelper
								.getInstance("GENERAL_VIEW_DSCOR");
						// Both points are converted to image coordinates so that the deltas use
						// the same units as the settings. Each delta is cut to an int.
						Point p1 = helper.screenToImage(new Point(downX, downY));
						Point p2 = helper.screenToImage(new Point(curX, curY));
						int xDelta = (int) (p2.x - p1.x);
						int yDelta = (int) (p2.y - p1.y);

						settings = (SettingsStore) DeviceManager.getInstance(null).getScan();
						if (fullSize) {
							// In full size, the width grows around its center: left 40 and right
							// 80 with xDelta 10 become 35 and 85. Integer halving makes an xDelta
							// of 5 move each edge by 2.
							settings.setHorizontalRange(startLeft - (xDelta / 2), startRight + (xDelta / 2));
							// The resize is applied only while the new height stays above 20; at
							// or below that, the depth is left unchanged.
							if (startHeight + yDelta > 20) {
								settings.setColorDepth(startTop - (yDelta / 2), startHeight + (yDelta));
							}
						} else {
							// Otherwise the region moves by the deltas and keeps its width and
							// height.
							settings.setHorizontalRange(startLeft + xDelta, startRight + xDelta);
							settings.setColorDepth(startTop + yDelta, startHeight);
						}

						break;
					}
					// Touches are never consumed, so the root view's click handling still sees
					// them.
					return false;
				} else {
					gestureDetector.onTouchEvent(event);
				}
				return false;
			}

		});
	}

	@Override
	public boolean isInteractive() {
		return true;
	}
}

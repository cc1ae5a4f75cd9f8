/*
 * Shows each B frame across the whole view through the helper got by the "GENERAL_VIEW_DSCOR" key,
 * fades its info labels, and lets the user place, select, nudge and delete measures and text
 * annotations held in the mark view's group. addMeasure puts a new item into the group as the
 * active one. Touches on the mark view then go to onMeasureTouch, which places that item point by
 * point or, with nothing active, hit-tests the group and makes the hit the pending selection.
 * Every change ends in updateTools, which shows the five buttons, the clean button and the edit
 * text according to the active and pending state. Mirror and flip store their option and redraw
 * the last frame through showFrame.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.driver.FrameData;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.ImageMarker;
import com.mimero.wirelessusgkit.measure.MarkerGroup;
import com.mimero.wirelessusgkit.measure.MeasureItem;
import com.mimero.wirelessusgkit.measure.RegionMeasure;
import com.mimero.wirelessusgkit.measure.TextAnnotation;
import com.mimero.wirelessusgkit.measure.USMarkView;

import java.text.SimpleDateFormat;

/**
 * Singleton viewer of plain B frames, with measures, annotations, biopsy lines, mirror and flip.
 * It uses the color_ex_viewer layout without its colour widgets. The image fills the view
 * ("GENERAL_VIEW_DSCOR"), and measures work in view px over all of it.
 */
public class MeasureViewer extends ScanViewBase {
    /**
     * Set once by getInstance; every caller after that shares this viewer and its measures.
     */
    protected static MeasureViewer instance = null;
    /**
     * Limit on group items of type 1; addMeasure refuses a fifth one with a toast.
     */
    static final int MAX_MEASURES = 4;

    USMarkView markView;
    TextView timeInfoLabel;
    TextView gainInfoLabel;
    TextView zoomInfoLabel;
    TextView enhanceInfoLabel;
    TextView drInfoLabel;
    TextView frequencyInfoLabel;
    RelativeLayout fiveButtonsLayout;
    USButton upButton;
    USButton leftButton;
    USButton rightButton;
    USButton downButton;
    USButton outLeftButton;
    USButton outRightButton;
    ImageButton sureButton;
    ImageButton cleanButton;
    EditText annotationEditText;
    /**
     * Ten millimetres in px for this screen, set in inflateLayout; onMeasureTouch uses it as the
     * height of a placed annotation's box.
     */
    float annotationTextSize;
    /**
     * Set on every showFrame; addMeasure reads its scale, so a frame must have been shown before a
     * marker is added.
     */
    CoordinateHelper coordinateHelper;
    GestureDetector gestureDetector;
    /**
     * Drawn above the first two children of the root; setMirrored, setFlipped and setBiopsyPlane
     * invalidate it.
     */
    USBiopsyView biopsyView;
    /**
     * The last frame that passed showFrame's size check; mirror and flip draw it again.
     */
    FrameData currentFrame;

    /**
     * Pointer position at the previous touch event, so a drag moves a handle by the difference.
     */
    private float lastX, lastY;
    /**
     * Counts 1 to 10 during a fade; setActive resets it.
     */
    private int fadeStep;
    private boolean fadeIn;
    private final Runnable fadeTick = new Runnable() {
        @Override
        public void run() {
            // Fading in gives alpha 1, 2 … 10; fading out gives 9, 8 … 0, both over about one
            // second.
            fadeStep++;
            setTextAlpha(fadeIn ? fadeStep : 10 - fadeStep);
            // The tenth tick posts nothing more, which ends the fade.
            if (fadeStep < 10) uiHandler.postDelayed(this, 100);
        }
    };

    public static synchronized MeasureViewer getInstance() {
        // Lazy creation under the class lock, so two threads cannot each make a viewer.
        if (instance == null) instance = new MeasureViewer();
        return instance;
    }

    @Override
    public void inflateLayout(Activity activity) {
        // Inflated with no parent; attach later adds rootView to the image area.
        rootView = activity.getLayoutInflater().inflate(R.layout.color_ex_viewer, null);
        imageView = (USImageView) rootView.findViewById(R.id.color_ex_image);
        scaleView = (USScaleView) rootView.findViewById(R.id.color_ex_scale);
        grayBarsView = (ImageView) rootView.findViewById(R.id.color_ex_grayBars);
        markView = (USMarkView) rootView.findViewById(R.id.color_ex_mark_view);
        timeInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_timelabel);
        gainInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_gainlabel);
        zoomInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_zoomlabel);
        liveLabel = (TextView) rootView.findViewById(R.id.color_ex_live_label);
        countLabel = (TextView) rootView.findViewById(R.id.color_ex_count_label);
        patientView = (LinearLayout) rootView.findViewById(R.id.color_ex_patient_view);
        enhanceInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_enh);
        drInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_dr);
        frequencyInfoLabel = (TextView) rootView.findViewById(R.id.color_ex_f);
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
        // Ten mm converted with the display metrics, so the annotation height is physically the
        // same on every screen.
        annotationTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        // Colour widgets go; ENH/DR/F are for enhanced probes (ColorViewerBase).
        for (int id : new int[] {R.id.color_ex_color_ex_image, R.id.colorbar_top_label, R.id.color_ex_colorbar,
                R.id.colorbar_bottom_label, R.id.color_ex_, R.id.color_ex_gain, R.id.color_ex_steer, R.id.color_ex_prf,
                R.id.color_ex_wf, R.id.color_ex_enh, R.id.color_ex_dr, R.id.color_ex_f}) {
            ((View) rootView.findViewById(id)).setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE, so these two keep their place in the five-button layout.
        outLeftButton.setVisibility(View.INVISIBLE);
        outRightButton.setVisibility(View.INVISIBLE);
        // Hidden until an annotation is being placed or is selected; updateTools shows it then.
        annotationEditText.setVisibility(View.GONE);
        // Index 2 puts the guide after the first two children in drawing order, so it draws over
        // them and under the rest; rootView must be a ViewGroup for this cast.
        biopsyView = new USBiopsyView(activity);
        ((ViewGroup) rootView).addView(biopsyView, 2, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Buttons and touch are wired only after every widget is found, because their listeners
        // read these fields.
        initButtons();
        initTouch();
    }

    @Override
    public void showFrame(FrameData frame) {
        // The helper is fetched for every frame and given the current root size; a false return
        // leaves the frame undrawn and currentFrame unchanged.
        coordinateHelper = CoordinateHelper.getInstance("GENERAL_VIEW_DSCOR");
        if (!coordinateHelper.setViewSize(rootView.getWidth(), rootView.getHeight())) return;
        currentFrame = frame;
        // displayOption carries the mirror and the static flipped carries the flip.
        imageView.showFrame(frame, 0, displayOption, flipped);
        updateScale(frame);
        // The scale is reversed together with the image, so its depths match a flipped picture.
        scaleView.setRevert(flipped);
        timeInfoLabel.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(frame.time));
        gainInfoLabel.setText("GN: " + frame.gain + "dB");
        // Depth is looked up by the frame's index in its scan info's depth list.
        zoomInfoLabel.setText("D: " + frame.scanInfo.depthConfig.depths[frame.depthIndex] + "mm");
        grayBarsView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Gray bar bitmap built by the helper from the frame's scan info and stretched to fill its
        // view.
        grayBarsView.setImageBitmap(coordinateHelper.getGrayBar(frame.scanInfo));
    }

    protected void updateScale(FrameData frame) {
        // Uses the helper's current scale, so it must run after setViewSize in showFrame.
        scaleView.applyScale(coordinateHelper.getScale(), false);
    }

    @Override
    protected void setTextAlpha(int v) {
        // The enhance, DR and frequency labels are hidden, but they still get the alpha.
        setLabelAlpha(v, timeInfoLabel, gainInfoLabel, zoomInfoLabel, enhanceInfoLabel, drInfoLabel, frequencyInfoLabel);
    }

    /** Ten alpha steps, 100 ms apart. */
    @Override
    protected void setActive(boolean active) {
        fadeIn = active;
        fadeStep = 0;
        // Cancelling a running fade first keeps two fades from ticking at once; the new fade
        // starts over at step 0.
        uiHandler.removeCallbacks(fadeTick);
        uiHandler.postDelayed(fadeTick, 100);
    }

    /** Going live ends editing: an unfinished measure goes, the selection and its tools too. */
    @Override
    public void setLiveState(int state) {
        // Read before super updates live, so that only the change from frozen to live is caught.
        boolean wasLive = live;
        super.setLiveState(state);
        if (live && !wasLive) {
            dropUnfinished();
            updateTools();
        }
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    /**
     * Starts a measure (placed by the next taps, or drawn for a trace) or a text annotation
     * (placed by the next tap, with the edit text's text). An unfinished one is dropped. Markers
     * are limited to four; their scale is mm per view px, and their results stack at the right.
     */
    public void addMeasure(MeasureItem item) {
        // Checked before dropUnfinished, so an unfinished type-1 item still counts toward the
        // four.
        if (item.getType() == 1 && markView.group.countItems(1) >= MAX_MEASURES) {
            Toast.makeText(activity, R.string.measure_max, Toast.LENGTH_LONG).show();
            return;
        }
        // At most one item is unfinished at a time: the earlier one leaves the group first.
        dropUnfinished();
        markView.group.add(item);
        if (item instanceof ImageMarker) {
            ImageMarker marker = (ImageMarker) item;
            // getScale is taken as view px per mm, so its inverse converts marker lengths; 5 px
            // per mm gives 0.2 mm per px.
            float mmPerPx = 1 / coordinateHelper.getScale();
            marker.setScaleX(mmPerPx);
            marker.setScaleY(mmPerPx);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // The result box is 180 by 60 dp, placed 60 dp in from the right edge and 80 dp down;
            // at density 2 on a 1080 px root it is 360 by 120 px at x 600, y 160.
            float width = 180 * metrics.density, height = 60 * metrics.density;
            measureBounds = new ImageMarker.HitBox(rootView.getWidth() - width - 60 * metrics.density,
                    80 * metrics.density, width, height);
            // The region is set on MarkerGroup itself as well as on this marker, so it holds at
            // class level.
            MarkerGroup.setRegion(measureBounds);
            marker.setBounds(measureBounds);
            // A marker that needs redraw uses icon 4 and takes both images from getMarkIcon(4,
            // false); any other marker uses its own type's icon.
            int icon = marker.needsRedraw() ? 4 : marker.getMarkerType();
            marker.setImages(markView.getMarkIcon(icon, false), markView.getMarkIcon(icon, !marker.needsRedraw()));
            // Active means still being placed: the next taps on the mark view go to this marker.
            markView.activeItem = marker;
        } else {
            // Any item that is not an ImageMarker must be a TextAnnotation, or this cast fails.
            markView.activeText = (TextAnnotation) item;
            // The tap that places the annotation takes the edit text's text, so the new annotation
            // starts empty unless something is typed first.
            annotationEditText.setText("");
        }
        updateTools();
    }

    /** Removes every measure and annotation. */
    public void clearMeasures() {
        markView.group.clear();
        // setGroup follows every change to the group in this viewer, and the tools are updated
        // afterwards.
        markView.setGroup(markView.group);
        updateTools();
    }

    /** 0 no guide, 1 in-plane, 2 out-of-plane (ColorViewer, built by its own initViews, has no guide). */
    public void setBiopsyPlane(int plane) {
        // The mode is static on USBiopsyView, so every guide view follows it; the null check
        // covers calls made before inflateLayout.
        USBiopsyView.mode = plane;
        if (biopsyView != null) biopsyView.invalidate();
    }

    /** Reverses the image and the biopsy guide left to right. */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        // This assignment leaves only MIRRORED or 0, replacing any other option bits.
        displayOption = mirrored ? USImageView.MIRRORED : 0;
        if (biopsyView != null) {
            biopsyView.mirrored = mirrored;
            biopsyView.invalidate();
        }
        // When no frame has been shown yet, the option waits for the first showFrame.
        if (currentFrame != null) showFrame(currentFrame);
    }

    /** Turns the image, the depth scale and the biopsy guide upside down. */
    public void setFlipped(boolean flipped) {
        // Static, so every viewer draws flipped from now on.
        ScanViewBase.flipped = flipped;
        if (biopsyView != null) biopsyView.invalidate();
        if (currentFrame != null) showFrame(currentFrame);
    }

    /** The arrows move the selected handle 2 px, sure ends the selection, clean deletes it. */
    protected void initButtons() {
        View.OnClickListener nudge = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a selected handle of the pending marker moves; without one, the arrows do
                // nothing.
                ImageMarker.Handle handle = markView.pendingItem == null ? null : markView.pendingItem.getSelectedHandle();
                if (handle == null) return;
                // View y grows downward, so up subtracts.
                if (v == upButton) handle.centerY -= 2;
                else if (v == downButton) handle.centerY += 2;
                else if (v == leftButton) handle.centerX -= 2;
                else handle.centerX += 2;
                markView.invalidate();
            }
        };
        for (View button : new View[] {upButton, downButton, leftButton, rightButton}) {
            button.setOnClickListener(nudge);
        }
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A text's edit reaches the annotation only here or at placement; typing alone
                // changes nothing.
                if (markView.pendingText != null) markView.pendingText.setText(annotationEditText.getText().toString());
                // Ends the selection: the group is reset and given back, and then the tools hide.
                markView.group.reset();
                markView.setGroup(markView.group);
                updateTools();
            }
        });
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected marker wins over a selected text; with neither, only the refresh
                // runs.
                MeasureItem selected = markView.pendingItem != null ? markView.pendingItem : markView.pendingText;
                if (selected != null) markView.group.remove(selected);
                markView.setGroup(markView.group);
                updateTools();
            }
        });
        // Mark view touches go to onMeasureTouch; any gesture it declines falls to the root's
        // gesture detector.
        markView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onMeasureTouch(event);
            }
        });
    }

    /** Touches that no measure takes go to the gestures. */
    protected void initTouch() {
        gestureDetector = new GestureDetector(activity, new GestureListener());
        // Being clickable makes the root's own onTouchEvent take the down event, so the rest of
        // the gesture comes back to this listener even though it returns false.
        rootView.setClickable(true);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event reaches the detector, which reports a fling only after the whole
                // gesture.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Places the point of the measure being made (a trace takes every point of the stroke),
     * places the pending annotation, or selects what is under the finger and drags its handle.
     * A tap on nothing ends the selection and is not taken.
     */
    private boolean onMeasureTouch(MotionEvent event) {
        // Coordinates are in mark view px, the space that the markers and hit boxes use.
        Point p = new Point(event.getX(), event.getY());
        ImageMarker active = markView.activeItem;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (markView.activeText != null) {
                    TextAnnotation text = markView.activeText;
                    // The annotation's box runs from the tap to the view's right edge and is one
                    // text height tall; on a 1080 px view, a tap at x 300 gives a box 780 px wide.
                    text.setBounds(new ImageMarker.HitBox(p.x, p.y, markView.getWidth() - p.x, annotationTextSize));
                    text.setText(annotationEditText.getText().toString());
                    // Placed at once, so the next tap selects instead.
                    markView.activeText = null;
                } else if (active != null) {
                    active.select(p);
                    // select takes one point per tap; once the marker reports complete it stops
                    // being active, and later taps hit-test instead.
                    if (active.isComplete()) markView.activeItem = null;
                } else {
                    // The old selection ends before the hit test, so at most one item is pending.
                    markView.group.reset();
                    MeasureItem hit = markView.group.hitTest(p);
                    markView.pendingItem = hit instanceof ImageMarker ? (ImageMarker) hit : null;
                    markView.pendingText = hit instanceof TextAnnotation ? (TextAnnotation) hit : null;
                    // A selected text loads its text into the edit text, so it can be changed and
                    // applied with OK.
                    if (markView.pendingText != null) annotationEditText.setText(markView.pendingText.getText());
                    if (hit == null) {
                        updateTools();
                        // Returning false lets the tap fall through to the root's gestures; the
                        // mark view then gets no more of this gesture.
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                ImageMarker.Handle handle = markView.pendingItem == null ? null : markView.pendingItem.getSelectedHandle();
                // A drawn measure takes every move point; otherwise a selected handle follows the
                // finger by the step since the last event.
                if (active != null && active.needsRedraw()) {
                    active.select(p);
                } else if (handle != null) {
                    // For example, a last x of 100 and a new x of 104 move the handle 4 px to the
                    // right.
                    handle.centerX += p.x - lastX;
                    handle.centerY += p.y - lastY;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The lift adds the last point and finishes the drawn region; such a marker must
                // be a RegionMeasure.
                if (active != null && active.needsRedraw()) {
                    active.select(p);
                    ((RegionMeasure) active).finish();
                    markView.activeItem = null;
                }
                break;
        }
        // Stored after every handled event, including the down, so the first move is measured from
        // the down point.
        lastX = p.x;
        lastY = p.y;
        updateTools();
        return true;
    }

    private void dropUnfinished() {
        // Removes whatever is still being placed, then ends any selection as the sure button does.
        if (markView.activeItem != null) markView.group.remove(markView.activeItem);
        if (markView.activeText != null) markView.group.remove(markView.activeText);
        markView.group.reset();
        markView.setGroup(markView.group);
    }

    /**
     * The five buttons replace the frame counter while a handle or a text is selected (OK applies
     * the text's edit); clean sits on the selected item's box; the edit text shows while an
     * annotation is placed or selected.
     */
    private void updateTools() {
        ImageMarker item = markView.pendingItem;
        TextAnnotation text = markView.pendingText;
        // && binds before ||: the buttons show for a marker only when one of its handles is
        // selected, and for a text whenever one is pending.
        boolean buttons = item != null && item.getSelectedHandle() != null || text != null;
        fiveButtonsLayout.setVisibility(buttons ? View.VISIBLE : View.INVISIBLE);
        countLabel.setVisibility(buttons ? View.INVISIBLE : View.VISIBLE);
        ImageMarker.HitBox box = item != null ? item.getBounds() : text != null ? text.getBounds() : null;
        cleanButton.setVisibility(box != null ? View.VISIBLE : View.INVISIBLE);
        if (box != null) {
            // Puts the button at the box's top-right corner; a box at x 600 that is 360 wide, with
            // a 48 px button, gives x 912.
            cleanButton.setX(box.x + box.width - cleanButton.getWidth());
            cleanButton.setY(box.y);
        }
        // Shown both while a new annotation waits for its tap and while an existing one is
        // selected.
        boolean editing = markView.activeText != null || text != null;
        annotationEditText.setVisibility(editing ? View.VISIBLE : View.GONE);
        markView.invalidate();
    }

    /** A horizontal fling on a frozen image steps the cine loop: left to the next frame, right back. */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returns false (not handled) for live images, for a missing handler and for flings
            // that are more vertical than horizontal.
            if (live || messageHandler == null || Math.abs(velocityX) < Math.abs(velocityY)) return false;
            // A leftward fling has negative speed, so it sends 8194.
            messageHandler.sendEmptyMessage(velocityX < 0 ? 8194 : 8193);
            return true;
        }
    }
}

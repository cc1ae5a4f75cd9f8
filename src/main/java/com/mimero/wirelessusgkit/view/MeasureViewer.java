package com.mimero.wirelessusgkit.view;

import android.view.GestureDetector;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.driver.CoordinateHelper;
import com.mimero.driver.FrameData;
import com.mimero.wirelessusgkit.measure.MeasureItem;
import com.mimero.wirelessusgkit.measure.USMarkView;

/**
 * Singleton viewer of plain B frames, with measures, annotations, biopsy lines, mirror and flip.
 */
public class MeasureViewer extends ScanViewBase {
    protected static MeasureViewer instance = null;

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
    float annotationTextSize;
    CoordinateHelper coordinateHelper;
    GestureDetector gestureDetector;

    public static synchronized MeasureViewer getInstance() {
        if (instance == null) instance = new MeasureViewer();
        return instance;
    }

    public void addMeasure(MeasureItem item) {}
    public void clearMeasures() {}
    public void setBiopsyPlane(int plane) {}
    public void setMirrored(boolean mirrored) {}
    public void setFlipped(boolean flipped) {}
    protected void initButtons() {}
    protected void initTouch() {}
    protected void updateScale(FrameData frame) {}

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    }
}

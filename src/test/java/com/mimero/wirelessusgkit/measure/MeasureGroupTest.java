/*
 * Exercises MeasureGroup directly on measure objects, with no view. It covers how the group sorts
 * added items into markers and text annotations, hands out marker type slots, marks itself dirty,
 * and decides which item a touch point hits. Points are placed through ImageMarker.select, one
 * call per point, and label boxes through setBounds. The hit-test cases show the order of
 * precedence: texts first with the newest on top, then a marker's handles, then label boxes, and a
 * trace's outline is never hit.
 */
package com.mimero.wirelessusgkit.measure;

import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.wirelessusgkit.measure.ImageMarker.HitBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * How a MeasureGroup routes, numbers and hit-tests its markers and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureGroupTest {
    @Before
    public void setUp() {
        // The measures get the application through the static MeasureItem.context before any test
        // builds one.
        MeasureItem.context = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes x, y pairs, so xy must have an even length; an odd length throws at xy[i + 1].
     */
    private static void place(ImageMarker m, float... xy) {
        for (int i = 0; i < xy.length; i += 2) m.select(new Point(xy[i], xy[i + 1]));
    }

    @Test
    public void routesMarkersAndTexts() {
        MeasureGroup group = new MeasureGroup();
        DistanceMeasure distance = new DistanceMeasure();
        TextAnnotation text = new TextAnnotation();
        group.add(distance);
        group.add(text);
        // countItems(1) sees the distance marker and countItems(2) sees the text. After the text
        // is removed, countItems(0) still counts the one marker, and after clear it counts 0.
        assertEquals(1, group.countItems(1));
        assertEquals(1, group.countItems(2));
        place(distance, 0, 0, 10, 10);
        // The group is complete only when every item is: the distance has both its points, but the
        // text has no bounds yet.
        assertFalse(group.isComplete());
        text.setBounds(new HitBox(0, 0, 10, 10));
        assertTrue(group.isComplete());
        group.remove(text);
        assertEquals(0, group.countItems(2));
        assertEquals(1, group.countItems(0));
        group.clear();
        assertEquals(0, group.countItems(0));
    }

    @Test
    public void markersTakeFreeSlotsAndATraceMakesTheGroupDirty() {
        MeasureGroup group = new MeasureGroup();
        DistanceMeasure first = new DistanceMeasure();
        AngleMeasure second = new AngleMeasure();
        group.add(first);
        group.add(second);
        // The first marker gets slot 3 and the next gets 2. When the first marker is removed, the
        // freed 3 goes to the next marker added.
        assertEquals(3, first.getMarkerType());
        assertEquals(2, second.getMarkerType());
        group.remove(first);
        VelocityMeasure third = new VelocityMeasure();
        group.add(third);
        assertEquals(3, third.getMarkerType());
        // Point-based markers leave dirty false. Adding a RegionMeasure sets it, and the trace
        // becomes the last marker.
        assertFalse(group.dirty);
        RegionMeasure trace = new RegionMeasure();
        group.add(trace);
        assertTrue(group.dirty);
        assertSame(trace, group.getLastMarker());
    }

    @Test
    public void textsThenHandlesThenLabelBoxesTakeTheTouch() {
        MeasureGroup group = new MeasureGroup();
        DistanceMeasure distance = new DistanceMeasure();
        distance.setBounds(new HitBox(0, 0, 200, 100));
        place(distance, 300, 300, 400, 300);
        RegionMeasure trace = new RegionMeasure();
        trace.setBounds(new HitBox(0, 100, 200, 100));
        place(trace, 600, 600, 700, 600, 700, 700);
        TextAnnotation under = new TextAnnotation();
        TextAnnotation over = new TextAnnotation();
        under.setBounds(new HitBox(0, 0, 100, 50));
        over.setBounds(new HitBox(0, 0, 100, 50));
        group.add(distance);
        group.add(trace);
        group.add(under);
        group.add(over);

        // the text added last is drawn on top
        assertSame(over, group.hitTest(new Point(10, 10)));
        // Both texts cover (10, 10), but only the newer one is highlighted by the hit, and reset
        // clears that highlight.
        assertFalse(under.highlighted);
        group.reset();
        assertFalse(over.highlighted);

        // (150, 10) lies outside both text boxes but inside the distance label box. The marker is
        // therefore hit and highlighted with no handle selected.
        assertSame(distance, group.hitTest(new Point(150, 10)));
        assertTrue(distance.isHighlighted());
        assertNull(distance.getSelectedHandle());
        // (405, 305) is 5 px from the second point, placed at (400, 300), and far from the label
        // box, so the hit selects that point's handle.
        assertSame(distance, group.hitTest(new Point(405, 305)));
        assertNotNull(distance.getSelectedHandle());

        // a trace has no handle: only its label box is hit, not its outline
        assertSame(trace, group.hitTest(new Point(10, 150)));
        assertTrue(trace.isHighlighted());
        // (690, 610) is only 10 px from the trace point at (700, 600), yet it misses. The failed
        // hit also clears the trace's highlight.
        assertNull(group.hitTest(new Point(690, 610)));
        assertFalse(trace.isHighlighted());
    }
}

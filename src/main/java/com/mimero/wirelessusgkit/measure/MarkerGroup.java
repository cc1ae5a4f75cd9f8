/*
 * Groups up to four image markers into one measure item. addChild gives each child a slot id from
 * 0 to 3 as its type, and removeChild and clearChildren hand ids back. Hit testing, drawing, reset
 * and completeness are passed to the children in list order. The free ids live in freeIds, whose
 * first freeCount entries are the unused ones: acquireSlot takes from that end and releaseSlot
 * appends there. Drawing stacks the children inside the static region shared by every group, so
 * until setRegion is called the step between children is the height of a zero box.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Canvas;

import com.mimero.driver.CoordinateHelper;

import java.util.ArrayList;

/**
 * Holds up to four markers; each one gets a free slot id from 0 to 3 as its type, and the markers
 * are drawn stacked in a shared region.
 */
public class MarkerGroup extends ImageMarker{
    /**
     * This is static, so setRegion moves the stack for every group at once.
     */
    protected static HitBox region = new HitBox(0,0,0,0);
    /**
     * Created by the first addChild and null until then, which is why every method checks it
     * first.
     */
    protected ArrayList<ImageMarker> children;
    /**
     * Only the first freeCount entries are free ids; entries past that point are leftovers and are
     * never read.
     */
    protected int[] freeIds ={0,1,2,3};
    protected int freeCount=4;

    public static void setRegion(HitBox newRegion) {
        region = newRegion;
    }

    @Override
    public MeasureItem hitTest(CoordinateHelper.Point hitPoint){
        ImageMarker hitMarker=null;
        if(children !=null) {
            for (int i = 0; i < this.children.size(); i++) {
                // The first child in list order that reports a hit wins. The result is null when
                // nothing is hit or there is no list.
                hitMarker = (ImageMarker) this.children.get(i).hitTest(hitPoint);
                if(hitMarker != null){
                    return hitMarker;
                }
            }
        }else{
            return hitMarker;
        }

        return hitMarker;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if(children != null) {
            // The static region is read once per draw, so a setRegion call during the loop cannot
            // split one layout between two regions.
            HitBox current = region;
            float step;
            step = current.height;
            // Example: with a region height of 40, child 2 is placed 80 below the region top.
            for (int i=0;i<children.size();++i) {
                ImageMarker  marker = children.get(i);
                // each child is placed one region height below the previous one
                marker.setBounds(current.offset(0,i*step));
                marker.draw(canvas);
            }
        }
    }

    public void addChild(ImageMarker marker){
        // A null marker still creates the list but takes no slot and adds nothing.
        if(children==null)
        {
            children = new ArrayList<ImageMarker>();
        }

        if(marker!=null) {
            // When all four slots are taken, acquireSlot gives -1 and the child is still added
            // with that type.
            marker.setType(acquireSlot());
            children.add(marker);
        }
    }
    public void removeChild(ImageMarker marker){
        if(marker == null)
            return;
        if(children == null)
            return ;
        for(int i=0;i<children.size();++i){
            // Matches by identity; only the first occurrence is removed and has its slot released.
            if(children.get(i) == marker){
                // A child added while all slots were taken carries type -1, and releaseSlot
                // ignores it, so removing it frees nothing.
                releaseSlot(marker.getMarkerType());
                children.remove(i);
                break;
            }
        }
    }

    @Override
    public void reset() {
        if(children != null) {
            // Only the children are reset; slot ids and list order stay as they are.
            for (int i=0;i<children.size();++i) {
                ImageMarker  marker = children.get(i);
                marker.reset();
            }
        }
    }

    /**
     * Ids outside 0..3, such as the -1 from a full acquireSlot, are ignored. The duplicate scan
     * keeps freeCount at most 4, so the write below stays in bounds.
     */
    public void releaseSlot(int current){
        if(current<0||current>3)
            return;
        if(freeCount>0) {
            //to avoid duplicated releasing
            for (int i = 0; i < freeCount; i++) {
                if (current == freeIds[i])
                    return;
            }
        }
        // Example: after two adds (types 3 and 2) freeCount is 2; releasing 3 writes freeIds[2] =
        // 3 and raises freeCount to 3, so the free ids read 0, 1, 3.
        freeIds[freeCount] = current;
        freeCount++;
    }

    @Override
    public boolean isComplete(){
        // An empty or absent list counts as complete.
        if(children != null) {
            for (int i = 0; i < children.size(); ++i) {
                ImageMarker marker = children.get(i);
                // A single unfinished child, such as an open RegionMeasure, makes the whole group
                // incomplete.
                if(!marker.isComplete())
                    return false;
            }
        }
        return true;
    }

    /**
     * Takes from the end of the free list, so a fresh group hands out 3, 2, 1, 0, and a
     * just-released id is the next one given.
     */
    public int acquireSlot(){
        if(freeCount>0) {
            freeCount--;
            return freeIds[freeCount];
        }else{
            return -1;
        }
    }

    public void clearChildren() {
        if(children != null) {
            children.clear();
            // Slot ids are reset only together with an existing list.
            freeIds = new int[]{0,1,2,3};
            freeCount = 4;
        }
    }

    public int childCount() {
        return children != null ? children.size() : 0;
    }

    // Returns the last child whose needsRedraw() is true
    public ImageMarker getSelectedChild() {
        // Stays null when no child needs a redraw. A RegionMeasure child always reports true, so
        // it is picked whenever nothing later in the list is.
        ImageMarker marker = null;
        if (children != null) {
            for (int i=0;i < children.size();++i) {
                ImageMarker imageMarker = children.get(i);
                if (imageMarker.needsRedraw()) marker=imageMarker;
            }
        }
        return marker;
    }
}

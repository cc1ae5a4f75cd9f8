package com.mimero.wirelessusgkit.view;

/**
 * The viewer shown before any frame arrives.
 */
public class IdleView extends ScanViewBase {
    protected static IdleView instance = null;

    public static synchronized IdleView getInstance() {
        if (instance == null) instance = new IdleView();
        return instance;
    }
}

package com.mimero.wirelessusgkit.view;

/**
 * Shared UI metrics.
 */
public class ViewMetrics {
    /** Handle touch size in px: 48 dp, set from the screen density when the viewers are built. */
    public static float touchSize = 48;
}

package com.mimero.wirelessusgkit.view;

/**
 * Shared UI metrics.
 */
public class ViewMetrics {
    public static float touchSize = 48;
}

package com.mimero.driver;

/**
 * A colour Doppler frame: its flow samples are signed velocities.
 */
public class ColorFrame extends PdiFrame {
}

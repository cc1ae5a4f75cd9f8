/*
 * Callbacks that UsbDriver's read thread makes to its owner.
 */
package com.mimero.driver;

/**
 * Callback of UsbDriver's read thread.
 */
public interface DriverListener {
    void onAcquisitionChanged(boolean acquiring);
    byte[] buildCommand(int counter);
    void onFrame(byte[] frame);
}

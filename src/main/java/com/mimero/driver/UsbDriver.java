/*
 * Opens a USB device that matches the DeviceManager vendor and product IDs, then runs a background
 * thread. The thread repeatedly sends a command built by the listener and reads back one frame
 * made of 512-byte lines. start resets and powers on the device before the thread begins, and stop
 * flags the thread and powers the device off. The static context must be set before construction.
 * While the thread runs, acquiring decides whether it does any transfers. lineCount is shared with
 * the reading thread under lock.
 */
package com.mimero.driver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class UsbDriver {

    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private UsbDeviceConnection connection;
    ReadThread readThread = null;
    /**
     * The constructor calls getSystemService on this, so setContext must run before any UsbDriver
     * is created.
     */
    public static Context context;
    DriverListener callback;
    private int lineCount = 128;
    private Object lock = new Object();
    /**
     * Volatile because ReadThread reads it on every loop pass, while setEnabled is called from
     * another thread.
     */
    private volatile boolean acquiring = false;

    public static void setContext(Context context){
        UsbDriver.context = context;
    }

    public void setEnabled(boolean enabled) {
        this.acquiring = enabled;
    }

    /**
     * If permission is not yet granted, only a request is sent and connection stays null, so start
     * does nothing until a new driver is built. When several devices match, the last one found
     * wins. A wrong endpoint direction is only logged; construction still goes on.
     */
    public UsbDriver(DriverListener callback){
        this.callback = callback;

        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.mimero.USB_PERMISSION"), 0);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        UsbDevice device = null;
        while(deviceIterator.hasNext()){
            UsbDevice usbDevice = deviceIterator.next();
            if(DeviceManager.USB_VENDOR == usbDevice.getVendorId() && DeviceManager.USB_PRODUCT == usbDevice.getProductId()){
                if(!manager.hasPermission(usbDevice)){
                    manager.requestPermission(usbDevice, pi);
                } else {
                    connection = manager.openDevice(usbDevice);
                }
                device = usbDevice;
            }
        }

        if(null != device) {
            UsbInterface usbInterface = device.getInterface(0);
            outEndpoint = usbInterface.getEndpoint(0);
            if (outEndpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                Log.e("USB", "OUT EP Error!");
            }
            inEndpoint = usbInterface.getEndpoint(2);
            if (inEndpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                Log.e("USB", "IN EP Error!");
            }
        }
    }

    /**
     * Blocks for at most 10 ms and returns the number of bytes sent, or a negative value on
     * failure.
     */
    protected int sendBytes(byte[] sendBytes){
        // синхронная отправка
        return connection.bulkTransfer(outEndpoint, sendBytes, sendBytes.length, 10);
    }

    /**
     * Only flags the thread and does not wait for it. The thread may still finish its current
     * frame after the power-off request.
     */
    public void stop(){
        if(readThread != null) {
            readThread.requestStop();
            readThread = null;
            setPowerState(false);
        }
    }

    protected void setLineCount(int count){
        synchronized(lock) {
            lineCount = count;
        }
    }

    protected void setPowerState(boolean state){
        if(state){
            connection.controlTransfer(0, 0xC2, 1, 0, null, 0, 100);
        } else {
            connection.controlTransfer(0, 0xC2, 0, 0, null, 0, 100);
        }
    }

    /**
     * Reset comes before power-on so the device starts from a known state before reading begins.
     * Without an open connection it does nothing.
     */
    public void start(){
        if(readThread == null && connection != null) {
            resetDevice();
            setPowerState(true);
            readThread = new ReadThread();
            readThread.start();
        }
    }

    /**
     * Clamps the interval to 20..200 ms, so 5 becomes 20 and 500 becomes 200. The value is not
     * stored here, so a thread started later begins at its default of 100 ms.
     */
    protected void setInterval(int intervalMs){
        if(intervalMs < 20){
            intervalMs = 20;
        } else if(intervalMs > 200){
            intervalMs = 200;
        }
        if(readThread != null) {
            readThread.setInterval(intervalMs);
        }
    }

    protected void resetDevice(){
        if(connection != null) {
            connection.controlTransfer(0, 0xC1, 0, 0, null, 0, 100);
        }
    }

    /**
     * Each bulk read holds 32 lines of 512 bytes. A line counts only if one of its first 16 byte
     * pairs is not AA 55. Returns null unless lineCount data lines were collected.
     */
    protected byte[] readFrame(){
        byte[] synch = {(byte)0xAA, 0x55};
        byte[] frame, readBuffer;


        synchronized(lock) {
            frame = new byte[512 * lineCount];
        }

        int brSize = 512 * 32;
        readBuffer = new byte[brSize];
        int rCount = 0;
        int lineCount;

        // Derived from the buffer size rather than the field, so a setLineCount during the read
        // cannot change the target.
        lineCount = frame.length / 512;

        int attempts = 0;
        while(rCount < lineCount) {
            // At most 21 transfers are tried. For example, 128 lines need at least 4 full
            // transfers in which every line carries data.
            if(attempts > 20){
                Log.d("DRIVER", "----- READ FAILED: readtime  " + attempts);
                break;
            }
            attempts++;
            int result = connection.bulkTransfer(inEndpoint, readBuffer, brSize, 100);
            if (result < 0) {
                Log.d("DRIVER", "----- READ FAILED: " + result);
                continue;
            } else if(result != brSize){
                // A short transfer ends the read, so the frame is returned only if enough lines
                // were already collected.
                break;
            }
            for(int i = 0; i < 32; i++) {
                // a line whose first 32 bytes are all sync pairs carries no data
                int pos = 0;
                boolean hasData = false;
                for (int j = 0; j < 16; j++) {
                    int curpos = i * 512 + pos;
                    if(readBuffer[curpos] == synch[0] && readBuffer[curpos+1] == synch[1]){
                        pos += synch.length;
                    } else {
                        hasData = true;
                        break;
                    }
                }
                if(hasData) {
                    if (rCount < lineCount) {
                        System.arraycopy(readBuffer, i * 512, frame, rCount * 512, 512);
                    }
                    if ((rCount < 5) || (rCount > lineCount - 5))
                        Log.d("DRIVER", "----- LINE:" + rCount);
                    rCount++;
                    if (rCount >= lineCount) {
                        // Once the frame is full, one extra transfer is read and discarded, and
                        // the rest of the current buffer is ignored.
                        connection.bulkTransfer(inEndpoint, readBuffer, brSize, 100); // read one more packet
                        break;
                    }
                } else {
                    Log.d("DRIVER", "----- LINE: ----");
                }
            }
        }

        if (rCount < lineCount) {
            return null;
        }

        return frame;
    }


    private class ReadThread extends Thread{

        private volatile boolean stopRequested = false;
        private int intervalMs = 100;

        public void requestStop(){
            this.stopRequested = true;
        }

        public void setInterval(int intervalMs){
            this.intervalMs = intervalMs;
        }

        @Override
        public void run() {
            // Each pass sleeps first, then sends a command and reads a frame only while acquiring
            // is set. counter rises only on those active passes.
            super.run();
            int errors = 0;
            int counter = 0;
            if(callback != null) {
                callback.onAcquisitionChanged(true);
            }
            while(!stopRequested){
                try{
                    Thread.sleep(intervalMs);
                    if(callback != null && acquiring) {
                        counter++;

                        byte[] command = callback.buildCommand(counter);
                        sendBytes(command);

                        byte[] frame = readFrame();

                        if(frame != null) {
                            errors = 0;
                            try{
                                callback.onFrame(frame);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // null when not all lines of the frame could be read
                            errors++;
                            // Twenty null frames in a row end the thread. readThread is not
                            // cleared here, so start will not launch a new thread until stop runs.
                            if(errors >= 20){
                                break;
                            }
                        }
                    }
                } catch (Exception e){
                    // Exceptions here, including interruptions of the sleep and transfer failures,
                    // are printed and the loop carries on.
                    e.printStackTrace();
                }
            }
            if(callback != null) {
                callback.onAcquisitionChanged(false);
            }
        }
    }

}

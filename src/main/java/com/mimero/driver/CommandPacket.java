/*
 * Holds device settings and encodes them as a 16-byte command frame, but only if a setter has
 * changed something since the last frame was built. Each setter sets dirty. toPacket clears it, so
 * each change produces one frame, and later calls return null until another setter call or
 * setDirty(true).
 */
package com.mimero.driver;

public class CommandPacket {

    private boolean dirty;

    private byte mode;
    private byte channel;
    private int frequency;

    private byte gain;
    private byte depth;
    private byte focus;
    private byte power;
    private byte filter;
    private byte pulse;

    public byte getMode() {
        return mode;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
        this.dirty = true;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
        this.dirty = true;
    }

    public byte getChannel() {
        return channel;
    }

    public void setDepth(byte depth) {
        this.depth = depth;
        this.dirty = true;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setPower(byte power) {
        this.power = power;
        this.dirty = true;
    }

    public byte getGain() {
        return gain;
    }

    public void setFilter(byte filter) {
        this.filter = filter;
        this.dirty = true;
    }

    public byte getDepth() {
        return depth;
    }

    public byte getFocus() {
        return focus;
    }

    public byte getPower() {
        return power;
    }

    public byte getFilter() {
        return filter;
    }

    public byte getPulse() {
        return pulse;
    }

    public byte[] toPacket(){
        if(!dirty){
            return null;
        }
        dirty = false;
        int checksum = 0;
        // Bytes 2, 3, 13 and 14 stay zero. Only the low 8 bits of frequency are sent, so 300
        // (0x12C) goes out as 0x2C.
        byte[] send = new byte[]{(byte)0x5F, (byte)0xf5, 0, 0, mode, channel, (byte)(frequency & 0xFF), gain, depth, focus, power, filter, pulse, 0, 0, 0};
        for(int i = 0; i <= 15; i++){
             checksum += send[i] & 0xFF;
        }
        // Byte 15 is still zero during the sum, and this value makes all 16 bytes add to 0 mod
        // 256. For example, a total of 0x1A3 gives 0x100 - 0xA3 = 0x5D.
        checksum = 0 - (checksum & 0xFF);
        send[15] = (byte)(checksum & 0xFF);
        return  send;
    }

}

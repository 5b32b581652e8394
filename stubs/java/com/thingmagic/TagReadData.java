/*
 * Stand-in for a type of the RFID reader's SDK, which no registry serves: see Reader.
 */
package com.thingmagic;

/** One tag as one read saw it. */
public class TagReadData {
    private final int antenna;
    private final String epc;
    private final int readCount;
    private final int rssi;
    private final int frequency;
    private final byte[] data;

    TagReadData(int antenna, String epc, int readCount, int rssi, int frequency, byte[] data) {
        this.antenna = antenna;
        this.epc = epc;
        this.readCount = readCount;
        this.rssi = rssi;
        this.frequency = frequency;
        this.data = data;
    }

    public int getAntenna() {
        return antenna;
    }

    public int getReadCount() {
        return readCount;
    }

    /** In dBm. */
    public int getRssi() {
        return rssi;
    }

    /** In kHz. */
    public int getFrequency() {
        return frequency;
    }

    public String epcString() {
        return epc;
    }

    /** The tag memory that the read plan's operation read: none here. */
    public byte[] getData() {
        return data;
    }
}

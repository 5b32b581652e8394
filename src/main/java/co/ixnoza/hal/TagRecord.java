/*
 * Plain holder for one tag read: physical and chip antenna, read count, signal strength,
 * frequency, EPC text and raw data, all public and mutable.
 */
package co.ixnoza.hal;

public class TagRecord {
    public int antenna;
    public int chipAntenna;
    public int readCount;
    public int rssi;
    public int frequency;
    public String epcString;
    public byte[] data;

    public TagRecord(int antenna, int chipAntenna, int readCount, int rssi, int frequency, String epcString, byte[] data) {
        this.antenna = antenna;
        this.chipAntenna = chipAntenna;
        this.readCount = readCount;
        this.rssi = rssi;
        this.frequency = frequency;
        this.epcString = epcString;
        this.data = data;
    }
}

/*
 * Stand-in for the RFID reader's SDK, which no registry serves and which speaks to a device. It is
 * not the maker's code: it keeps only the members that co.ixnoza.hal.RfidReader and the app call,
 * and plays a reader on the USB device that AndroidUsbReflection was last given. The reader holds
 * its parameters and reads the tags that a test places in its field with placeTags.
 */
package com.thingmagic;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Reader {
    /** Regions with their hop tables (kHz); the constants are the names that the app's spinner lists. */
    public enum Region {
        UNSPEC(),
        NA(902750, 915250, 927250),
        EU3(865700, 866300, 866900, 867500),
        IN(865700, 866300, 866900),
        JP(916800, 918000, 919200, 920400),
        PRC(920625, 921625, 922625, 923625),
        OPEN(860000, 880000, 900000, 920000);

        private final int[] hopTable;

        Region(int... hopTable) {
            this.hopTable = hopTable;
        }
    }

    /** The tags in the field, by chip antenna. */
    private static final Map<Integer, String[]> field = new ConcurrentHashMap<>();

    private final UsbDevice device;
    private final Map<String, Object> params = new HashMap<>();
    private boolean connected;
    private int reads;

    private Reader(UsbDevice device) {
        this.device = device;
        Region[] supported = Arrays.copyOfRange(Region.values(), 1, Region.values().length);
        params.put("/reader/region/id", Region.UNSPEC);
        params.put("/reader/region/supportedRegions", supported);
        params.put("/reader/radio/readPower", 3000);
        params.put("/reader/region/hopTime", 400);
        params.put("/reader/region/hopTable", Region.UNSPEC.hopTable.clone());
        params.put("/reader/gen2/BLF", Gen2.LinkFrequency.LINK250KHZ);
        params.put("/reader/gen2/tari", Gen2.Tari.TARI_25US);
        params.put("/reader/gen2/tagEncoding", Gen2.TagEncoding.M4);
        params.put("/reader/gen2/session", Gen2.Session.S0);
        params.put("/reader/gen2/target", Gen2.Target.A);
        params.put("/reader/read/plan", new SimpleReadPlan(new int[]{1}, TagProtocol.GEN2, null, null, 0));
    }

    /**
     * Test entry: the tags (EPCs in hex) that stand in the field of a chip antenna from now on;
     * none empties it.
     */
    public static void placeTags(int antenna, String... epcs) {
        field.put(antenna, epcs.clone());
    }

    /** "tmr:///dev" names the USB device that AndroidUsbReflection was last given. */
    public static Reader create(String uri) throws ReaderException {
        if (!uri.startsWith("tmr:///")) {
            throw new ReaderException("Unknown reader URI: " + uri);
        }
        return new Reader(AndroidUsbReflection.device);
    }

    /**
     * Needs the device to be attached, and a per-interface device to be open through its FTDI
     * driver.
     */
    public void connect() throws ReaderException {
        if (device == null || AndroidUsbReflection.manager == null
                || !AndroidUsbReflection.manager.getDeviceList().containsKey(device.getDeviceName())) {
            throw new ReaderException("No reader is attached");
        }
        if (AndroidUsbReflection.deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE
                && AndroidUsbReflection.ftDevice == null) {
            throw new ReaderException("The reader's FTDI device is not open");
        }
        connected = true;
    }

    public void destroy() {
        // Only clears the flag, unlike the Mercury API, which closes the connection to the reader.
        connected = false;
    }

    public synchronized Object paramGet(String key) throws ReaderException {
        checkConnected();
        Object value = params.get(key);
        if (value == null) {
            throw new ReaderException("Unknown parameter: " + key);
        }
        return value instanceof int[] ? ((int[]) value).clone() : value;
    }

    /** A value of another type than the parameter's, or a region that the reader lacks, is refused. */
    public synchronized void paramSet(String key, Object value) throws ReaderException {
        checkConnected();
        Object current = params.get(key);
        if (current == null || key.equals("/reader/region/supportedRegions")) {
            throw new ReaderException("Parameter cannot be set: " + key);
        }
        if (value == null || !current.getClass().isInstance(value)) {
            throw new ReaderException("Wrong value for " + key + ": " + value);
        }
        if (value instanceof Region) {
            if (!Arrays.asList((Region[]) params.get("/reader/region/supportedRegions")).contains(value)) {
                throw new ReaderException("Unsupported region: " + value);
            }
            params.put("/reader/region/hopTable", ((Region) value).hopTable.clone());
        }
        params.put(key, value instanceof int[] ? ((int[]) value).clone() : value);
    }

    /**
     * Reads for timeout milliseconds on the read plan's antennas, and returns each tag in their field
     * once, seen on the next channel of the hop table.
     */
    public TagReadData[] read(long timeout) throws ReaderException {
        SimpleReadPlan plan;
        int[] hopTable;
        int rssi;
        synchronized (this) {
            checkConnected();
            plan = (SimpleReadPlan) params.get("/reader/read/plan");
            hopTable = (int[]) params.get("/reader/region/hopTable");
            // The signal comes back stronger at a higher read power.
            rssi = (int) params.get("/reader/radio/readPower") / 100 - 90;
        }
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ReaderException("Read interrupted");
        }
        // No radio is used, unlike a real reader, which measures what it reads: the frequency
        // steps one channel through the hop table per call and is 0 for UNSPEC's empty table, the
        // RSSI comes from read power, 3000 giving 3000 / 100 - 90 = -60, and each listed EPC
        // returns once per call with read count 1.
        int frequency = hopTable.length == 0 ? 0 : hopTable[reads++ % hopTable.length];
        List<TagReadData> tags = new ArrayList<>();
        for (int antenna : plan.antennas) {
            for (String epc : field.getOrDefault(antenna, new String[0])) {
                tags.add(new TagReadData(antenna, epc, 1, rssi, frequency, new byte[0]));
            }
        }
        return tags.toArray(new TagReadData[0]);
    }

    private void checkConnected() throws ReaderException {
        if (!connected) {
            throw new ReaderException("Reader is not connected");
        }
    }
}

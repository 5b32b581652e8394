/*
 * Stand-in for the FTDI USB driver (D2xx), which no registry serves and which speaks to a device.
 * It is not the maker's code: it keeps only the members that co.ixnoza.hal.RfidReader calls. It
 * lists the attached per-interface USB devices, which it drives, and opens one only where one is
 * attached.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
    private static D2xxManager instance;

    private List<UsbDevice> devices = new ArrayList<>();

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    /** One entry of the device list. */
    public static class FtDeviceInfoListNode {
    }

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (context == null) {
            throw new D2xxException("No context");
        }
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** Lists the attached devices again and returns their count. */
    public synchronized int createDeviceInfoList(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        devices = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                devices.add(device);
            }
        }
        return devices.size();
    }

    /**
     * Fills each node with an empty object, unlike the FTDI library, whose nodes hold each
     * device's serial number and description.
     */
    public synchronized int getDeviceInfoList(int count, FtDeviceInfoListNode[] nodes) {
        int filled = Math.min(count, Math.min(nodes.length, devices.size()));
        for (int i = 0; i < filled; i++) {
            nodes[i] = new FtDeviceInfoListNode();
        }
        return filled;
    }

    /** The listed device at index, or null where there is none. */
    public synchronized FT_Device openByIndex(Context context, int index) {
        // Opens nothing and returns a new FT_Device, unlike the FTDI library, which opens the
        // device.
        return index >= 0 && index < devices.size() ? new FT_Device() : null;
    }
}

/*
 * Stand-in for a type of the RFID reader's SDK, which no registry serves: see Reader.
 */
package com.thingmagic;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ftdi.j2xx.FT_Device;

/** Hands the USB device (and, for a per-interface device, its FTDI driver) to Reader.create. */
public class AndroidUsbReflection {
    static UsbManager manager;
    static FT_Device ftDevice;
    static UsbDevice device;
    static int deviceClass;

    public AndroidUsbReflection(UsbManager manager, FT_Device ftDevice, UsbDevice device, int deviceClass) {
        AndroidUsbReflection.manager = manager;
        AndroidUsbReflection.ftDevice = ftDevice;
        AndroidUsbReflection.device = device;
        AndroidUsbReflection.deviceClass = deviceClass;
    }
}

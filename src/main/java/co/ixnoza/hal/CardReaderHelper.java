/*
 * Collects every attached USB device whose vendor ID equals a fixed constant, asking
 * PermissionsHelper to grant access for any device that lacks it.
 */
package co.ixnoza.hal;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CardReaderHelper {
    private static final int MAGTEK_VENDOR_ID = 2049;

    public static List<UsbDevice> receiveMagtekDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> magteks = new ArrayList<>();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            if (device.getVendorId() == MAGTEK_VENDOR_ID) {
                // Permission is requested only when missing, but the device is added either way,
                // so callers should still check hasPermission. An empty list comes back when
                // nothing matches.
                if (!usbManager.hasPermission(device)) {
                    PermissionsHelper.grantPermission(usbManager, device);
                }

                magteks.add(device);
            }
        }

        return magteks;
    }
}

/*
 * Reflectively calls each method named grantPermission on the UsbManager's class, first with the
 * device alone and, if that throws, with the device plus a fixed package name.
 */
package co.ixnoza.hal;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.lang.reflect.Method;

public class PermissionsHelper {
    private static final String TAG = "PermissionsHelper";

    public static void grantPermission(UsbManager usbManager, UsbDevice device) {
        Method[] methods = usbManager.getClass().getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals("grantPermission")) {
                try {
                    method.invoke(usbManager, device);
                    Log.d(TAG, "grantPermission: called " + usbManager.hasPermission(device));
                } catch (Exception e) {
                    Log.e(TAG, "grantPermission: ", e);
                    try {
                        // The failures here are only logged, so the method never throws.
                        method.invoke(usbManager, device, "co.ixnoza.hal.app");
                        Log.d(TAG, "grantPermission: called " + usbManager.hasPermission(device));
                    } catch (Exception interalE) {
                        Log.e(TAG, "grantPermission: ", interalE);
                    }
                }
            }
        }
    }
}

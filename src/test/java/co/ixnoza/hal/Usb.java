/*
 * Builds Mockito UsbDevice mocks with a given name, vendor id, product id and serial. Each is
 * registered with Robolectric's shadow UsbManager, with or without permission, so CardReader and
 * RfidReader tests find them through the application's UsbManager.
 */
package co.ixnoza.hal;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

/** Attaches USB devices to the test's UsbManager. */
public final class Usb {
    /**
     * Vendor id of the Magtek readers that CardReaderHelper lists.
     */
    public static final int MAGTEK = 2049;

    private Usb() {
    }

    public static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public static UsbDevice attach(String name, int vendorId, int productId, String serial, boolean permission) {
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn(name);
        when(device.getVendorId()).thenReturn(vendorId);
        when(device.getProductId()).thenReturn(productId);
        when(device.getSerialNumber()).thenReturn(serial);
        when(device.getDeviceClass()).thenReturn(UsbConstants.USB_CLASS_PER_INTERFACE);
        shadowOf(manager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static UsbDevice attachThingMagic(boolean permission) {
        // Always the same device name and serial, so a test attaches one ThingMagic reader.
        return attach("/dev/bus/usb/001/009", RfidReader.THING_MAGIC_VENDOR_ID, RfidReader.THING_MAGIC_PRODUCT_ID,
                "TM1", permission);
    }
}

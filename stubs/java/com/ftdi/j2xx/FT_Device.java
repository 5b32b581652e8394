/*
 * Stand-in for the FTDI USB driver's device, which no registry serves: see D2xxManager.
 */
package com.ftdi.j2xx;

/** An FTDI device that D2xxManager opened. */
public class FT_Device {
    /**
     * Offers no read or write, unlike the FTDI library's FT_Device.
     */
    FT_Device() {
    }
}

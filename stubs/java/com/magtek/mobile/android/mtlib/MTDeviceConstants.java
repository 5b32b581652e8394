/*
 * Stand-in for a type of the card reader's SDK, which no registry serves: see MTSCRA.
 */
package com.magtek.mobile.android.mtlib;

public class MTDeviceConstants {
    /** Command 48 (LED), one data byte: 01 on, 00 off. */
    public static final String SCRA_DEVICE_COMMAND_STRING_SET_LED_ON = "480101";
    public static final String SCRA_DEVICE_COMMAND_STRING_SET_LED_OFF = "480100";
}

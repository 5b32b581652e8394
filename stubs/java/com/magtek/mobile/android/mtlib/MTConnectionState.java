/*
 * Stand-in for a type of the card reader's SDK, which no registry serves: see MTSCRA.
 */
package com.magtek.mobile.android.mtlib;

public enum MTConnectionState {
    Disconnected, Connecting, Error, Connected, Disconnecting
}

/*
 * Stand-in for a type of the card reader's SDK, which no registry serves: see MTSCRA.
 */
package com.magtek.mobile.android.mtlib;

/** The data of one card read. */
public interface IMTCardData {
    String getTLVPayload();
}

/*
 * Stand-in for a type of the RFID reader's SDK, which no registry serves: see Reader.
 */
package com.thingmagic;

/** What the reader reads, and on which antennas. */
public abstract class ReadPlan {
}

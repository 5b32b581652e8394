/*
 * Stand-in for a type of the RFID reader's SDK, which no registry serves: see Reader.
 */
package com.thingmagic;

/** Reads one protocol's tags on the given chip antennas; filter and op are not played here. */
public class SimpleReadPlan extends ReadPlan {
    final int[] antennas;

    /**
     * Protocol and weight are dropped too, unlike the Mercury API's SimpleReadPlan, which keeps
     * them.
     */
    public SimpleReadPlan(int[] antennas, TagProtocol protocol, Object filter, Object op, int weight) {
        this.antennas = antennas.clone();
    }
}

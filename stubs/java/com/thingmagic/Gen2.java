/*
 * Stand-in for a type of the RFID reader's SDK, which no registry serves: see Reader.
 */
package com.thingmagic;

/** The Gen2 air protocol's settings; the constants are the names that the app's spinners list. */
public class Gen2 {
    public enum LinkFrequency { LINK250KHZ, LINK320KHZ, LINK640KHZ }

    public enum Tari { TARI_25US, TARI_12_5US, TARI_6_25US }

    public enum TagEncoding { FM0, M2, M4, M8 }

    public enum Session { S0, S1, S2, S3 }

    public enum Target { A, B, AB, BA }
}

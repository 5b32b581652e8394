/*
 * Stand-in for a type of the RFID reader's SDK, which no registry serves: see Reader.
 */
package com.thingmagic;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the card reader's SDK, which no registry serves and which speaks to a device. It is
 * not the maker's code: it keeps only the members that co.ixnoza.hal.CardReader calls and plays a
 * reader on an attached USB device. It answers only through the Handler given to its constructor,
 * with the message codes that CardReader reads (0 connection state, 1 card data state, 2 card data,
 * 3 device response, 200 to 206 the EMV events). What it sends to the reader is logged under the
 * tag MTSCRA. A test acts as the reader and the card in it through fromReader.
 */
package com.magtek.mobile.android.mtlib;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MTSCRA {
    private static final String TAG = "MTSCRA";
    /** Reader property 0x68: the EMV message format, 0 on a new reader. */
    private static final int PROPERTY_EMV_MESSAGE_FORMAT = 0x68;

    /** The SDK whose reader is open: fromReader reaches it. */
    private static MTSCRA open;

    private final Context context;
    private final Handler handler;
    private MTConnectionType connectionType;
    private String address;
    private boolean connected;
    /** The reader's properties, read and written by commands 00 (get) and 01 (set). */
    private final Map<Integer, byte[]> properties = new HashMap<>();
    /** The fields of the card last read, by getter name without "get". */
    private Map<String, String> card = new HashMap<>();

    public MTSCRA(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        properties.put(PROPERTY_EMV_MESSAGE_FORMAT, new byte[]{0});
    }

    /**
     * Test entry: the reader sends message what with data, as the device would. For 0 data is the
     * reader's new connection state. For 2 data is the swiped card's fields (a Map of String by
     * getter name without "get", "TLVPayload" among them): they become the last card read, and the
     * card data state DataReady comes first. Any other message is sent as it is.
     */
    @SuppressWarnings("unchecked")
    public static void fromReader(int what, Object data) {
        MTSCRA sdk = open;
        if (sdk == null) {
            throw new IllegalStateException("No reader is open");
        }
        if (what == 0) {
            sdk.setState((MTConnectionState) data);
            return;
        }
        if (what == 2) {
            sdk.card = new HashMap<>((Map<String, String>) data);
            sdk.post(1, MTCardDataState.DataReady);
            final String payload = sdk.field("TLVPayload");
            data = (IMTCardData) () -> payload;
        }
        sdk.post(what, data);
    }

    public void setConnectionType(MTConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** Connects to the USB device at the address set, if one is attached there. */
    public void openDevice() {
        post(0, MTConnectionState.Connecting);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean attached = connectionType == MTConnectionType.USB && address != null
                && manager.getDeviceList().containsKey(address);
        // Only checks that the address is in the USB device list, unlike the SDK, which opens a
        // connection to the reader.
        setState(attached ? MTConnectionState.Connected : MTConnectionState.Error);
    }

    public void closeDevice() {
        if (connected) {
            post(0, MTConnectionState.Disconnecting);
        }
        setState(MTConnectionState.Disconnected);
    }

    private void setState(MTConnectionState state) {
        connected = state == MTConnectionState.Connected;
        if (connected) {
            open = this;
        } else if (open == this) {
            open = null;
        }
        post(0, state);
    }

    /** The reader played here is an EMV reader. */
    public boolean isDeviceEMV() {
        // Reports whether a reader is connected, not its model, unlike the SDK, which tells EMV
        // readers from others.
        return connected;
    }

    /**
     * Sends a command (hex: command byte, data length, data) and answers it with a device response
     * (hex: result code, data length, data). Returns 0 when sent, 1 with no reader connected.
     */
    public int sendCommandToDevice(String command) {
        if (!connected) {
            return 1;
        }
        Log.i(TAG, "command " + command);
        byte[] bytes = fromHex(command);
        // The answer is made up here from the property table, not sent by a device: a get of a
        // known property answers 00, its length and its value, so 000168 gives 000100, a malformed
        // command or unknown property gives 0100, and any other command gives 0000.
        String response = "0000";
        if (bytes == null || bytes.length < 2 || bytes.length != 2 + (bytes[1] & 0xFF)) {
            response = "0100";
        } else if (bytes[0] == 0x00 && bytes.length == 3) {
            byte[] value = properties.get(bytes[2] & 0xFF);
            response = value == null ? "0100" : String.format(Locale.US, "00%02X", value.length) + toHex(value);
        } else if (bytes[0] == 0x01 && bytes.length >= 3) {
            byte[] value = new byte[bytes.length - 3];
            System.arraycopy(bytes, 3, value, 0, value.length);
            properties.put(bytes[2] & 0xFF, value);
        }
        post(3, response);
        return 0;
    }

    public int startTransaction(byte timeLimit, byte cardType, byte option, byte[] amount, byte transactionType,
                                byte[] cashBack, byte[] currencyCode, byte reportingOption) {
        return send("startTransaction", toHex(timeLimit), toHex(cardType), toHex(option), toHex(amount),
                toHex(transactionType), toHex(cashBack), toHex(currencyCode), toHex(reportingOption));
    }

    public int cancelTransaction() {
        return send("cancelTransaction");
    }

    public int setAcquirerResponse(byte[] response) {
        return send("acquirerResponse", toHex(response));
    }

    public int setUserSelectionResult(byte status, byte selection) {
        return send("userSelectionResult", toHex(status), toHex(selection));
    }

    private int send(String name, String... fields) {
        if (!connected) {
            return 1;
        }
        // Only logs the call with its fields in hex, unlike the SDK, which sends it to the reader.
        Log.i(TAG, name + (fields.length > 0 ? " " + String.join(" ", fields) : ""));
        return 0;
    }

    private void post(int what, Object data) {
        handler.obtainMessage(what, data).sendToTarget();
    }

    private String field(String name) {
        String value = card.get(name);
        return value == null ? "" : value;
    }

    private int number(String name) {
        String value = field(name);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static String toHex(byte... bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return builder.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public String getMaskedTracks() { return field("MaskedTracks"); }
    public String getTrack1() { return field("Track1"); }
    public String getTrack2() { return field("Track2"); }
    public String getTrack3() { return field("Track3"); }
    public String getTrack1Masked() { return field("Track1Masked"); }
    public String getTrack2Masked() { return field("Track2Masked"); }
    public String getTrack3Masked() { return field("Track3Masked"); }
    public String getMagnePrint() { return field("MagnePrint"); }
    public String getMagnePrintStatus() { return field("MagnePrintStatus"); }
    public String getDeviceSerial() { return field("DeviceSerial"); }
    public String getSessionID() { return field("SessionID"); }
    public String getKSN() { return field("KSN"); }
    public String getCapMagnePrint() { return field("CapMagnePrint"); }
    public String getCapMagnePrintEncryption() { return field("CapMagnePrintEncryption"); }
    public String getCapMagneSafe20Encryption() { return field("CapMagneSafe20Encryption"); }
    public String getCapMagStripeEncryption() { return field("CapMagStripeEncryption"); }
    public String getCapMSR() { return field("CapMSR"); }
    public String getCapTracks() { return field("CapTracks"); }
    public int getCardDataCRC() { return number("CardDataCRC"); }
    public String getCardExpDate() { return field("CardExpDate"); }
    public String getCardIIN() { return field("CardIIN"); }
    public String getCardLast4() { return field("CardLast4"); }
    public String getCardName() { return field("CardName"); }
    public String getCardPAN() { return field("CardPAN"); }
    public int getCardPANLength() { return number("CardPANLength"); }
    public String getCardServiceCode() { return field("CardServiceCode"); }
    public String getCardStatus() { return field("CardStatus"); }
    public String getHashCode() { return field("HashCode"); }
    public int getDataFieldCount() { return number("DataFieldCount"); }
    public String getEncryptionStatus() { return field("EncryptionStatus"); }
    public String getMagTekDeviceSerial() { return field("MagTekDeviceSerial"); }
    public String getResponseType() { return field("ResponseType"); }
    public String getTLVVersion() { return field("TLVVersion"); }
    public String getTrackDecodeStatus() { return field("TrackDecodeStatus"); }
    public int getBatteryLevel() { return number("BatteryLevel"); }

    public String getSDKVersion() {
        // A fixed string, unlike the SDK, which reports its version.
        return "stand-in";
    }
}

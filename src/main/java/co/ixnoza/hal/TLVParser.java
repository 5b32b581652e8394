/*
 * Turns the reader's BER-TLV bytes into a flat, ordered list of tag and value hex strings, with
 * helpers to look values up and to convert between bytes, hex and text. parseEMVData trims an
 * optional two-byte size header and hands the range to parse. parse walks the tags and recurses
 * into constructed ones, so nested entries follow their parent. getTagValue then searches that
 * list, and its empty result for a missing tag becomes an empty array through
 * getByteArrayFromHexString.
 */
package co.ixnoza.hal;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads the BER-TLV data of the card reader's EMV messages. Tags and values are upper-case hex
 * strings; an absent tag reads as an empty value, which gives an empty byte array.
 */
public class TLVParser {
    private static final String TAG = "TLVParser";

    /**
     * Lists the tags of data in order, each as a map with "tag" and "value". A constructed tag
     * (bit 0x20 of its first byte, as F9, FA or 70) is listed with its whole value, followed by the
     * tags inside it. With hasSizeHeader the first two bytes give the length of what follows them.
     * Bytes 00 and FF between tags are padding. Data that ends inside a tag ends the list there.
     */
    public static List<HashMap<String, String>> parseEMVData(byte[] data, boolean hasSizeHeader, String indent) {
        List<HashMap<String, String>> list = new ArrayList<>();
        if (data == null) {
            return list;
        }
        int start = 0;
        int end = data.length;
        if (hasSizeHeader) {
            if (data.length < 2) {
                return list;
            }
            start = 2;
            // Example: a header of 0005 gives end 7. The cap at data.length keeps a header that
            // claims more than is present from reading past the array.
            end = Math.min(end, start + (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)));
        }
        parse(data, start, end, indent, list);
        return list;
    }

    /**
     * Reads entries from pos up to end. The recursive call passes the end of a constructed value,
     * so a malformed inner tag stops only that level, and the outer loop resumes after the parent.
     */
    private static void parse(byte[] data, int pos, int end, String indent, List<HashMap<String, String>> list) {
        while (pos < end) {
            int tagStart = pos;
            int first = data[pos++] & 0xFF;
            if (first == 0x00 || first == 0xFF) {
                continue;
            }
            // Low five bits all set: the tag goes on while bit 0x80 of each next byte is set.
            if ((first & 0x1F) == 0x1F) {
                // The byte with bit 0x80 clear is consumed before the test, so it ends the tag:
                // for DF DF 54 the loop takes DF and 54 and then stops.
                while (pos < end && (data[pos++] & 0x80) != 0) {
                }
            }
            int tagEnd = pos;
            if (pos >= end) {
                return;
            }
            int length = data[pos++] & 0xFF;
            // Long form: the low bits count the length bytes that follow.
            if ((length & 0x80) != 0) {
                int count = length & 0x7F;
                // At most three length bytes keep the length within 0xFFFFFF, so it cannot
                // overflow an int; 82 00 82 reads as 130.
                if (count == 0 || count > 3 || pos + count > end) {
                    return;
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + length > end) {
                return;
            }
            HashMap<String, String> entry = new HashMap<>();
            entry.put("tag", hexString(data, tagStart, tagEnd));
            entry.put("value", hexString(data, pos, pos + length));
            list.add(entry);
            Log.v(TAG, indent + entry.get("tag") + "=" + entry.get("value"));
            if ((first & 0x20) != 0) {
                parse(data, pos, pos + length, indent + "  ", list);
            }
            // Skips the whole value, including any nested tags already listed, so they are not
            // read twice.
            pos += length;
        }
    }

    /**
     * The value of the first entry with the given tag, or an empty string when there is none.
     */
    public static String getTagValue(List<HashMap<String, String>> list, String tag) {
        if (list != null) {
            for (HashMap<String, String> entry : list) {
                if (tag.equalsIgnoreCase(entry.get("tag"))) {
                    return entry.get("value");
                }
            }
        }
        return "";
    }

    /**
     * Two hex digits a byte; spaces are skipped, and null or an empty string gives an empty array.
     */
    public static byte[] getByteArrayFromHexString(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // An odd digit count drops the last digit, since the array size rounds down. A non-hex
            // pair throws NumberFormatException from parseInt.
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String getHexString(byte[] data) {
        return data == null ? "" : hexString(data, 0, data.length);
    }

    /**
     * The text from start up to the first zero byte or the end; empty when start is past the end.
     */
    public static String getTextString(byte[] data, int start) {
        if (data == null || start >= data.length) {
            return "";
        }
        int end = start;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, start, end - start, StandardCharsets.ISO_8859_1);
    }

    private static String hexString(byte[] data, int from, int to) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < to; i++) {
            builder.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }
}

/*
 * Checks TLVParser on hand-built BER-TLV bytes, comparing each parsed entry as tag=value in list
 * order.
 */
package co.ixnoza.hal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TLVParserTest {

    private static List<String> tags(List<HashMap<String, String>> list) {
        return list.stream().map(e -> e.get("tag") + "=" + e.get("value")).collect(Collectors.toList());
    }

    @Test
    public void parsesMultiByteTagsLongLengthsAndConstructedTags() {
        String value = "AB".repeat(130);
        byte[] data = TLVParser.getByteArrayFromHexString(
                "F90E" + "DFDF540300112200" + "FA0470025A00" + "00FF" + "9F02820082" + value + "DF810101");
        assertEquals(List.of("F9=DFDF540300112200FA0470025A00", "DFDF54=001122", "FA=70025A00", "70=5A00", "5A=",
                "9F02=" + value), tags(TLVParser.parseEMVData(data, false, "")));
    }

    @Test
    public void sizeHeaderBoundsTheDataAndAbsentTagsReadEmpty() {
        // Header 0005 ends the data after DFDF1A0100, which leaves DFDF25 outside and so absent.
        byte[] data = TLVParser.getByteArrayFromHexString("0005DFDF1A0100DFDF250131");
        List<HashMap<String, String>> list = TLVParser.parseEMVData(data, true, "");
        assertEquals(List.of("DFDF1A=00"), tags(list));
        assertEquals("", TLVParser.getTagValue(list, "DFDF25"));
        assertArrayEquals(new byte[0], TLVParser.getByteArrayFromHexString(TLVParser.getTagValue(list, "DFDF25")));
        assertEquals("", TLVParser.getTextString(new byte[0], 2));
        // Start 2 skips the dots, and the zero byte ends the text.
        assertEquals("SN1", TLVParser.getTextString("..SN1\0x".getBytes(), 2));
        assertEquals("0A0B", TLVParser.getHexString(new byte[]{10, 11}));
    }
}

/*
 * Drives CardReader on Robolectric against the Magtek SDK class MTSCRA. fromReader injects reader
 * events by number, and every command the SDK sends is read back from the log under tag MTSCRA. A
 * listener records each callback name in events and keeps the last payload in eventData, cardData
 * or tlvPayload, so tests can compare whole call sequences. Posted work runs only when a test
 * idles the main looper, which is why assertions follow idle() or idleFor.
 */
package co.ixnoza.hal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.magtek.mobile.android.mtlib.MTSCRA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    /**
     * A size header of 001D (29) covers F9 1B: a 27-byte constructed tag holding a 10-byte DFDF54,
     * a one-byte DFDF55 and a four-byte DFDF25.
     */
    private static final String ARQC = "001DF91B" + "DFDF540A" + "FFFF9876543210E00001" + "DFDF550101"
            + "DFDF2504534E3132";

    private final List<String> events = new ArrayList<>();
    private MagneticCardData cardData;
    private String tlvPayload;
    private byte[] eventData;
    private CardReader reader;
    private UsbDevice device;

    @Before
    public void setUp() {
        ShadowLog.clear();
        Activity activity = Robolectric.setupActivity(Activity.class);
        reader = new CardReader(activity);
        reader.setDeviceStateListener(new CardReader.DeviceStateListener() {
            public void onARQCReceived(byte[] data) { events.add("arqc"); eventData = data; }
            public void onConnected() { events.add("connected"); }
            public void onConnecting() { events.add("connecting"); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onDisconnecting() { events.add("disconnecting"); }
            public void onDisplayMessageRequest(String message) { events.add("display " + message); }
            public void onError() { events.add("error"); }
            public void onMagneticCardData(MagneticCardData data, String payload) { cardData = data; tlvPayload = payload; }
            public void onTransactionResult(byte[] data) { events.add("result"); eventData = data; }
            public void onTransactionStatus(byte[] data) { events.add("status"); eventData = data; }
        });
        // A Magtek reader with permission already granted, so connecting needs no permission step.
        device = Usb.attach("/dev/bus/usb/001/002", Usb.MAGTEK, 0x11, "B123", true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the SDK sent to the reader, in order. */
    private static List<String> sent() {
        return ShadowLog.getLogsForTag("MTSCRA").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Connects, with the reader's EMV message format set to format, and lets the format request run. */
    private void connect(int format) {
        reader.connectDevice(device.getDeviceName());
        idle();
        reader.sendCommand(String.format("010268%02X", format));
        // The one-second wait lets the delayed request after connecting run. Clearing the log
        // leaves sent() with only the test's own commands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowLog.clear();
    }

    private static byte[] bytes(String hex) {
        return TLVParser.getByteArrayFromHexString(hex);
    }

    @Test
    public void connectSetsUpAnEmvReaderAndDisconnects() {
        reader.connectDevice(device.getDeviceName());
        idle();
        assertEquals(List.of("connecting", "connected"), events);
        assertTrue(sent().get(0).startsWith("command 49220000030C001C"));
        assertEquals("command 700119", sent().get(1));
        assertEquals(2, sent().size());
        // The 000168 request is sent only after one second has passed on the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("command 000168", sent().get(2));

        reader.disconnectDevice();
        idle();
        assertEquals(List.of("connecting", "connected", "disconnecting", "disconnected"), events);

        events.clear();
        // A name with no attached device still reports connecting, then error instead of
        // connected.
        reader.connectDevice("/dev/bus/usb/009/009");
        idle();
        assertEquals(List.of("connecting", "error"), events);
    }

    @Test
    public void transactionStartsOnTheReadersReplyAndCancels() throws Exception {
        connect(0);
        reader.startTransaction(12.34, (short) 0x0840);
        idle();
        // 12.34 becomes the six-byte field 000000001234, and currency 0x0840 prints as 0840.
        // Command 480101 goes out before the transaction.
        assertEquals(List.of("command 480101", "startTransaction 00 04 80 000000001234 00 000000000000 0840 02"), sent());

        ShadowLog.clear();
        reader.cancelTransaction();
        idle();
        assertEquals(List.of("cancelTransaction", "command 480100"), sent());

        // 99999999.99 at two decimals is 9999999999, which fits the twelve digits of six bytes;
        // 12345678901.0 needs thirteen digits and throws.
        assertArrayEquals(bytes("009999999999"), CardReader.numberToByteArray(99999999.99, 2));
        assertThrows(Exception.class, () -> CardReader.numberToByteArray(12345678901.0, 2));
    }

    @Test
    public void swipedCardReachesTheListener() {
        connect(0);
        Map<String, String> card = new HashMap<>();
        card.put("Track1Masked", "%B4111********1111^CARD/TEST^2512?");
        card.put("Track2", "9A8B7C");
        card.put("MagnePrint", "0F0E0D");
        card.put("KSN", "FFFF9876543210E00002");
        card.put("TLVPayload", "DFDF250442313233");
        card.put("TrackDecodeStatus", "000102");
        MTSCRA.fromReader(2, card);
        idle();
        assertEquals("DFDF250442313233", tlvPayload);
        assertEquals("9A8B7C", cardData.getEncryptedTrack2());
        assertEquals("FFFF9876543210E00002", cardData.getKsn());
        assertTrue(cardData.isValid());
        String info = reader.getCardInfo();
        assertTrue(info.contains("Track2.Encrypted=9A8B7C \n"));
        // Track 3's status is the third byte, 02, of TrackDecodeStatus 000102.
        assertTrue(info.contains("Track3.Status=02 \n"));
        assertFalse(info.contains("Cap.MSR"));

        // Without MagnePrint the same swipe yields card data that is not valid.
        card.remove("MagnePrint");
        MTSCRA.fromReader(2, card);
        idle();
        assertFalse(cardData.isValid());
    }

    @Test
    public void arqcIsAnsweredOnceInTheReadersFormat() {
        reader.setQuickChipEnabled(false);
        connect(1);
        // Event 203 delivers the ARQC. Events 0 and 1 are the connection callbacks, hence
        // subList(2).
        MTSCRA.fromReader(203, bytes(ARQC));
        idle();
        assertEquals(List.of("arqc"), events.subList(2, events.size()));
        assertArrayEquals(bytes(ARQC), eventData);
        reader.setAcquirerResponse(true);
        // The repeated call sends nothing more: the ARQC is answered only once.
        reader.setAcquirerResponse(true);
        // In format 1 the answer keeps the size header (002A, 42 bytes). It echoes DFDF54, DFDF55
        // and DFDF25 inside F9, adds FA with 8A 3030 for approval, and ends with five zero bytes;
        // 2 + 35 + 5 gives the 42.
        assertEquals(List.of("acquirerResponse 002AF923DFDF540AFFFF9876543210E00001DFDF550101DFDF2504534E3132"
                + "FA0670048A0230300000000000"), sent());

        reader.disconnectDevice();
        connect(0);
        MTSCRA.fromReader(203, bytes(ARQC));
        idle();
        reader.setAcquirerResponse(false);
        // In format 0 only DFDF25 is echoed, a decline puts 3035 in 8A, no padding follows, and
        // 0012 counts the 18 bytes.
        assertEquals(List.of("acquirerResponse 0012F910DFDF2504534E3132FA0670048A023035"), sent());

        ShadowLog.clear();
        reader.setQuickChipEnabled(true);
        MTSCRA.fromReader(203, bytes(ARQC));
        idle();
        reader.setAcquirerResponse(true);
        // With quick chip on, the ARQC gets no answer at all.
        assertEquals(List.of(), sent());
    }

    @Test
    public void transactionEventsReachTheListenerAndTheResultTurnsTheLedOff() {
        connect(0);
        events.clear();
        MTSCRA.fromReader(200, bytes("0300"));
        // Event 201's message is read up to its zero byte, so the bytes after it never reach the
        // display text.
        MTSCRA.fromReader(201, bytes("415050524F564544003132"));
        MTSCRA.fromReader(204, bytes("000000" + "F90CFA0A" + "DFDF1A0100" + "DFDF250100"));
        idle();
        assertEquals(List.of("status", "display APPROVED", "result"), events);
        // Only the result sends 480100, the command the test name ties to turning the LED off.
        assertEquals(List.of("command 480100"), sent());
        assertTrue(ShadowLog.getLogsForTag("CardReader").stream().anyMatch(l -> l.msg.equals("DFDF1A Approval status: true")));

        ShadowLog.clear();
        // DFDF1A 01 reports false even though F9 holds it directly, with no FA around it.
        MTSCRA.fromReader(204, bytes("000000" + "F905DFDF1A0101"));
        idle();
        assertTrue(ShadowLog.getLogsForTag("CardReader").stream().anyMatch(l -> l.msg.equals("DFDF1A Approval status: false")));
        assertEquals(List.of("command 480100"), sent());
    }

    @Test
    public void userSelectionDialogSendsPickCancelOrTimeout() {
        connect(0);
        // Two zero-terminated entries follow the title: en, which EMVLanguage names English, and
        // xx, which has no language and shows as it is.
        byte[] request = bytes("0105" + "4C616E677561676500" + "656E00" + "787800");
        MTSCRA.fromReader(202, request);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Language", shadowOf(dialog).getTitle().toString());
        assertEquals("English", shadowOf(dialog).getItems()[0].toString());
        assertEquals("xx", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        idle();

        MTSCRA.fromReader(202, request);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        MTSCRA.fromReader(202, request);
        idle();
        // Leaving the third dialog unanswered for five seconds sends the timeout result 02 00. A
        // pick sends 00 with its index, and the negative button sends 01 00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("userSelectionResult 00 01", "userSelectionResult 01 00", "userSelectionResult 02 00"),
                sent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten more seconds send nothing, so the timeout fires once.
        assertEquals(3, sent().size());
    }

    @Test
    public void helperListsMagtekReadersAndGrantsPermission() {
        UsbDevice other = Usb.manager().getDeviceList().get(device.getDeviceName());
        UsbDevice second = Usb.attach("/dev/bus/usb/001/003", Usb.MAGTEK, 0x12, "B456", false);
        Usb.attach("/dev/bus/usb/001/004", 0x1234, 0x12, "X", false);
        // Both readers with the Magtek vendor id are listed whatever their product id. The other
        // vendor is left out, and the reader lacking permission is granted it.
        List<UsbDevice> readers = CardReaderHelper.receiveMagtekDevices(Robolectric.setupActivity(Activity.class));
        assertEquals(2, readers.size());
        assertTrue(readers.contains(other) && readers.contains(second));
        assertTrue(Usb.manager().hasPermission(second));
    }
}

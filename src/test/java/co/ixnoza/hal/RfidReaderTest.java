/*
 * Tests RfidReader against the ThingMagic Reader class, which placeTags fills with tags per
 * antenna, and against the board's GPIO lines. Callbacks may arrive on another thread, so they
 * push names into a blocking queue that next() waits on, and records and afterRead are volatile.
 * afterRead runs inside onReadFinish before readFinish is queued, which lets a test act while a
 * read is just finishing.
 */
package co.ixnoza.hal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.thingmagic.Gen2;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.TagReadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RfidReaderTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private volatile TagReadData[] records;
    private volatile Runnable afterRead = () -> { };
    private Context context;
    private RfidReader reader;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Tag E2001 sits at chip antenna 1 and E2005 at chip antenna 2.
        Reader.placeTags(1, "E2001");
        Reader.placeTags(2, "E2005");
        reader = new RfidReader(context);
        reader.setDeviceListener(new RfidReader.DeviceListener() {
            public void onConnected() { events.add("connected"); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onReadStart() { events.add("readStart"); }
            public void onReadFinish(TagReadData[] data) { records = data; afterRead.run(); events.add("readFinish"); }
            public void onError(Exception e) { events.add("error " + e.getMessage()); }
        });
    }

    private String next() throws InterruptedException {
        // Waits up to ten seconds and fails the test on timeout rather than blocking forever.
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        return event;
    }

    private void connect() throws InterruptedException {
        reader.connect(context, Usb.attachThingMagic(true));
        assertEquals("connected", next());
    }

    /** Reads once and returns the EPC and chip antenna of each tag. */
    private String read(int timeout) throws Exception {
        assertTrue(reader.startRead(timeout));
        assertEquals("readStart", next());
        assertEquals("readFinish", next());
        StringBuilder tags = new StringBuilder();
        for (TagReadData tag : records) {
            // Entries are joined with no separator, so a single tag reads as E2001@1.
            tags.append(tag.epcString()).append('@').append(tag.getAntenna());
        }
        return tags.toString();
    }

    private long permissionReceivers() {
        // Counts receivers registered for the USB permission action, to show that repeated
        // requests register one receiver and a grant removes it.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("com.thingmagic.rfidreader.services.USB_PERMISSION")).count();
    }

    @Test
    public void findsReadersAsksPermissionAndConnectsOnGrant() throws Exception {
        reader.requestPermission(context);
        // With no ThingMagic device attached, the request only shows a toast.
        assertEquals("ThingMagic device is not present", ShadowToast.getTextOfLatestToast());

        // The ThingMagic product id under the Magtek vendor id is not listed: both ids must match.
        Usb.attach("/dev/bus/usb/001/002", Usb.MAGTEK, RfidReader.THING_MAGIC_PRODUCT_ID, "M1", false);
        UsbDevice device = Usb.attachThingMagic(false);
        assertEquals(List.of(device), RfidReader.getThingMagicDevices(context));
        reader.requestPermission(context);
        reader.requestPermission(context);
        assertEquals(1, permissionReceivers());
        // A granted permission broadcast is followed by the connection, the removal of the
        // receiver and a recorded permission.
        context.sendBroadcast(new Intent("com.thingmagic.rfidreader.services.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected", next());
        assertEquals(0, permissionReceivers());
        assertTrue(Usb.manager().hasPermission(device));
        assertEquals(device, reader.getDeviceWithPermission());
    }

    @Test
    public void connectSetsTheFirstSupportedRegionAndDisconnectReleases() throws Exception {
        // Disconnecting before any connection still reports disconnected.
        reader.disconnect();
        assertEquals("disconnected", next());
        connect();
        assertEquals(Reader.Region.NA, reader.getRegionId());
        // Connecting picks region NA, whose hop table holds 902750, 915250 and 927250.
        assertArrayEquals(new int[]{902750, 915250, 927250}, reader.getFrequencyHopTable());
        reader.disconnect();
        assertEquals("disconnected", next());
        // Once disconnected, a read is refused and reported through onError.
        assertFalse(reader.startRead(10));
        assertEquals("error RFID Reader not connected!", next());
    }

    @Test
    public void antennaPicksChipAntennaAndSwitchesAndReadsItsTags() throws Exception {
        connect();
        assertEquals("E2001@1", read(10));
        assertEquals(1, reader.getRfidAntenna());

        reader.setRfidAntenna(7);
        assertEquals("0", GpioTest.line("gpiochip5", 2));
        assertEquals("1", GpioTest.line("gpiochip2", 27));
        assertEquals("E2005@2", read(10));

        reader.setRfidAntenna(2);
        assertEquals("1", GpioTest.line("gpiochip5", 2));
        assertEquals("0", GpioTest.line("gpiochip2", 27));
        assertEquals("E2001@1", read(10));
    }

    @Test
    public void secondReadIsRefusedAndStopReadCancelsAQueuedRead() throws Exception {
        connect();
        assertTrue(reader.startRead(300));
        assertEquals("readStart", next());
        // A second read is refused while the first, with its 300 timeout, is running.
        assertFalse(reader.startRead(10));

        afterRead = () -> {
            try {
                assertTrue(reader.startRead(10));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // From inside onReadFinish a new read is accepted and then stopped, so it starts and
            // ends with the interrupt error instead of readFinish.
            reader.stopRead();
        };
        assertEquals("readFinish", next());
        assertEquals("readStart", next());
        assertEquals("error RFID Reader received read interrupt!", next());
    }

    @Test
    public void settingsAreReadSetAndRestored() throws Exception {
        connect();
        // Read power starts at 3000 after connecting.
        assertEquals(3000, reader.getReadPower());
        reader.setReadPower(2500);
        assertEquals(2500, reader.getReadPower());

        int hopTime = reader.getFrequencyHopTime();
        reader.setFrequencyHopTime(hopTime + 100);
        assertEquals(hopTime + 100, reader.getFrequencyHopTime());
        // The default setters restore the hop time and hop table read before the change.
        reader.setDefaultFrequencyHopTime();
        assertEquals(hopTime, reader.getFrequencyHopTime());

        int[] hopTable = reader.getFrequencyHopTable();
        reader.setFrequencyHopTable(new int[]{915000});
        assertArrayEquals(new int[]{915000}, reader.getFrequencyHopTable());
        reader.setDefaultFrequencyHopTable();
        assertArrayEquals(hopTable, reader.getFrequencyHopTable());

        reader.setRegionId(Reader.Region.EU3);
        assertEquals(Reader.Region.EU3, reader.getRegionId());
        // Region EU3 is accepted but UNSPEC throws ReaderException, and each Gen2 setting reads
        // back as set.
        assertThrows(ReaderException.class, () -> reader.setRegionId(Reader.Region.UNSPEC));
        reader.setBlf(Gen2.LinkFrequency.LINK640KHZ);
        reader.setTari(Gen2.Tari.TARI_6_25US);
        reader.setTagEncoding(Gen2.TagEncoding.FM0);
        reader.setSession(Gen2.Session.S2);
        reader.setTarget(Gen2.Target.BA);
        assertEquals(Gen2.LinkFrequency.LINK640KHZ, reader.getBlf());
        assertEquals(Gen2.Tari.TARI_6_25US, reader.getTari());
        assertEquals(Gen2.TagEncoding.FM0, reader.getTagEncoding());
        assertEquals(Gen2.Session.S2, reader.getSession());
        assertEquals(Gen2.Target.BA, reader.getTarget());
    }
}

/*
 * Drives MainActivity under Robolectric and checks its views, GPIO levels and log lines, with GPIO
 * lines and USB devices set through GpioTest and Usb and the reader SDK classes driven by their
 * test entries MTSCRA.fromReader and Reader.placeTags. setUp attaches the devices before the
 * activity is built, so each test begins after the activity's start-up work. What the app sends to
 * the readers is checked through the messages that logs collects by tag. Work on background
 * threads reaches the screen only when the test idles the main looper, which waitFor does between
 * short sleeps.
 */
package co.ixnoza.hal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import co.ixnoza.hal.GpioTest;
import co.ixnoza.hal.Usb;
import co.ixnoza.hal.app.databinding.TagDataRowBinding;

import com.magtek.mobile.android.mtlib.MTConnectionState;
import com.magtek.mobile.android.mtlib.MTSCRA;
import com.thingmagic.Reader;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starts each test with an empty log, so the log checks below see only this test's lines.
        ShadowLog.clear();
        // Sets the line high before the activity starts, so the 0 read in the first test shows
        // that the activity lowered it.
        GpioTest.setLine("gpiochip3", 31, 1);
        // The third device has another vendor id than the two MAGTEK ones, and connectCardReader
        // expects the chooser to leave it out.
        Usb.attach("/dev/bus/usb/001/002", Usb.MAGTEK, 0x11, "A1", true);
        Usb.attach("/dev/bus/usb/001/003", Usb.MAGTEK, 0x11, "B2", false);
        Usb.attach("/dev/bus/usb/001/004", 0x1234, 0x11, "C3", true);
        // setup() takes the activity through create, start and resume, so its start-up work is
        // done before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The messages logged under one tag, in the order logged.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until the condition holds, while background threads go on. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs what background threads posted to the main thread, such as fragment changes.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The first attached fragment of the given type, or null, which tells the tests which screen
     * is up.
     */
    private Fragment shown(Class<?> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.stream().filter(type::isInstance).findFirst().orElse(null);
    }

    private void connectCardReader(int which) {
        activity.findViewById(R.id.connect_card_reader).performClick();
        // The button opened a list dialog, and the reader is picked from it as a tap would pick
        // it.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Only the two MAGTEK devices are listed, with B2 at position 1, so position 0 is A1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("B2", list.getAdapter().getItem(1).toString());
        // performItemClick needs a row view, so one is made from the adapter for the chosen
        // position.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        // Delivers the connection-state messages that the reader SDK posted to its Handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPowersRfidLogsSerialAndShowsButtons() throws Exception {
        Button start = activity.findViewById(R.id.start_transaction);
        assertTrue(activity.findViewById(R.id.connect_card_reader).isShown());
        assertTrue(activity.findViewById(R.id.open_rfid).isShown());
        assertTrue(start.isShown());
        assertFalse(start.isEnabled());
        // The line set to 1 in setUp is now 0, lowered by the activity at start.
        assertEquals("0", GpioTest.line("gpiochip3", 31));
        assertTrue(logs("MainActivity").contains(Build.SERIAL));
    }

    @Test
    public void connectCardReaderConnectsTheChosenReader() {
        Button start = activity.findViewById(R.id.start_transaction);
        connectCardReader(1);
        assertTrue(start.isEnabled());
        // Choosing position 1 connects B2, whose device path the CardReader log names.
        assertTrue(logs("CardReader").contains("CardReader connectDevice: /dev/bus/usb/001/003"));

        // The reader reports that it dropped; the state message reaches the app only once the
        // looper idles, and the start button is then disabled.
        MTSCRA.fromReader(0, MTConnectionState.Disconnected);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(start.isEnabled());
    }

    @Test
    public void startTransactionSendsOneDollarWithQuickChip() {
        connectCardReader(0);
        // Lets delayed main-thread work after connecting run; the log is then cleared so that only
        // the transaction's sends are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowLog.clear();
        activity.findViewById(R.id.start_transaction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 480101 is MTDeviceConstants' LED-on command; the startTransaction fields follow its
        // parameters in order: time limit 00, card type 04, option 80, amount 000000000100,
        // transaction type 00, cash back, currency code 0840 and reporting option 02.
        assertEquals(List.of("command 480101", "startTransaction 00 04 80 000000000100 00 000000000000 0840 02"),
                logs("MTSCRA"));
    }

    @Test
    public void rfidSettingsOpenTheTableWhichReadsTagsAndGoesBack() throws Exception {
        Usb.attachThingMagic(true);
        // E2001 is placed twice, so every read returns it twice and its row shows the count 2.
        Reader.placeTags(1, "E2001", "E2002", "E2001");
        activity.findViewById(R.id.open_rfid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(ConnectFragment.class));
        // Every settings spinner offers more than one choice and starts on its first one.
        int[] spinners = {R.id.region, R.id.blf, R.id.tari, R.id.tag_encoding, R.id.session, R.id.target};
        for (int id : spinners) {
            Spinner spinner = activity.findViewById(id);
            assertTrue(spinner.isShown());
            assertTrue(spinner.getCount() > 1);
            assertEquals(0, spinner.getSelectedItemPosition());
        }
        ((Spinner) activity.findViewById(R.id.region)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.session)).setSelection(2);
        // Raises the line again, so the check after the click shows that connecting lowers it.
        GpioTest.setLine("gpiochip3", 31, 1);

        activity.findViewById(R.id.do_connection).performClick();
        // Checked straight after the click, without idling, so the line is lowered during the
        // click itself.
        assertEquals("0", GpioTest.line("gpiochip3", 31));
        Thread.sleep(4000);
        // Past the delay, but the table opens only once the main thread runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        waitFor(() -> shown(TableFragment.class) != null);
        // The progress bar is hidden once the table opens.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());

        TableLayout table = activity.findViewById(R.id.rfid_table_view);
        // One row for each distinct EPC.
        waitFor(() -> table.getChildCount() == 2);
        Set<String> rows = new TreeSet<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                cells.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(String.join(" ", cells));
        }
        // The numbers are checked apart from the rest because the row order is not fixed;
        // substring(2) then drops the single-digit number and its space, leaving EPC and count.
        Set<String> numbers = rows.stream().map(row -> row.split(" ")[0]).collect(Collectors.toSet());
        assertEquals(Set.of("1", "2"), numbers);
        assertEquals(Set.of("E2001 2", "E2002 1"), rows.stream().map(row -> row.substring(2)).collect(Collectors.toSet()));
        // The region and session positions 1 and 2 chosen above reach the reader as EU3 and S2.
        assertTrue(logs("RfidReader").contains("Setting Region ID to EU3"));
        assertTrue(logs("RfidReader").contains("Setting Session to S2"));

        activity.findViewById(R.id.do_back).performClick();
        waitFor(() -> shown(TableFragment.class) == null);
        // The disconnect message is searched for under every tag.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("RFID onDisconnected")));
        // Back returns to the settings screen with its connect button.
        assertTrue(activity.findViewById(R.id.do_connection).isShown());
    }

    @Test
    public void systemBackLeavesTheTableOrSettingsAndStopsTheirWork() throws Exception {
        Usb.attachThingMagic(true);
        activity.findViewById(R.id.open_rfid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.do_connection).performClick();
        waitFor(() -> shown(TableFragment.class) != null);
        // System back on the table must act like the do_back button.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> shown(TableFragment.class) == null);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("RFID onDisconnected")));

        activity.findViewById(R.id.do_connection).performClick();
        // Back straight after the click leaves the settings before the table would open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(ConnectFragment.class));
        List<Throwable> errors = new ArrayList<>();
        // Collects the errors that RxJava could not deliver to a subscriber while the connection
        // delay passes; none may arise.
        RxJavaPlugins.setErrorHandler(errors::add);
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        // Reset before the assertion, so a failure leaves no handler installed for later tests.
        RxJavaPlugins.reset();
        assertEquals(List.of(), errors);
        // The connection left behind never opens the table.
        assertNull(shown(TableFragment.class));
    }

    @Test
    public void tagDataRowBindingIsConcreteAndTagsItsRoot() {
        TagDataRowBinding binding = TagDataRowBinding.inflate(activity.getLayoutInflater());
        // The binding is kept as the root view's tag under R.id.dataBinding.
        assertSame(binding, binding.getRoot().getTag(R.id.dataBinding));
        assertNotNull(binding.epc);
    }
}

/*
 * Drives a USB-attached ThingMagic RFID reader on Android. It finds devices by vendor and product
 * id, asks the user for USB permission, and on a grant connects through the FTDI D2xx driver and
 * the Mercury API. Setup and each read run as tasks on one single-thread executor, so they run in
 * submission order and never overlap. Results and failures go to the one registered
 * DeviceListener. Up to eight physical antennas are reached through two chip antennas plus two RF
 * switch lines, which setRfidAntenna selects. The parameter getters and setters call the reader
 * directly, so they need the reader field that only the connect task sets.
 */
package co.ixnoza.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.thingmagic.AndroidUsbReflection;
import com.thingmagic.Gen2.LinkFrequency;
import com.thingmagic.Gen2.Session;
import com.thingmagic.Gen2.TagEncoding;
import com.thingmagic.Gen2.Tari;
import com.thingmagic.Gen2.Target;
import com.thingmagic.ReadPlan;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.SimpleReadPlan;
import com.thingmagic.TagProtocol;
import com.thingmagic.TagReadData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RfidReader {
    /**
     * Both ids must match for a device to count in getThingMagicDevices, getDeviceWithPermission
     * and requestPermission.
     */
    public static final int THING_MAGIC_VENDOR_ID = 0x2008;
    public static final int THING_MAGIC_PRODUCT_ID = 0x1004;
    /**
     * URI passed to Reader.create in the connect task, after AndroidUsbReflection has been
     * constructed with the USB handles.
     */
    private static final String TM_URI_STRING = "tmr:///dev";
    /**
     * Action of the permission broadcast; requestPermission sends it through a PendingIntent and
     * the receiver's filter listens for it, so both must use this one string.
     */
    private static final String ACTION_USB_PERMISSION = "com.thingmagic.rfidreader.services.USB_PERMISSION";
    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    private static final String TAG = "RfidReader";

    /**
     * Sizes readPlanAntInd; setRfidAntenna maps antennas 1-4 to chip antenna 1 and 5-8 to chip
     * antenna 2.
     */
    private static final int chipAntennasCount = 2;

    private FT_Device ftDev = null;
    private D2xxManager ftD2xx = null;
    private final UsbManager manager;
    private Reader reader = null;
    /**
     * Holds -1 until setRfidAntenna runs; startRead treats any value outside 1..8 as unset and
     * selects antenna 1.
     */
    private int physicalAntenna = -1;
    /**
     * 1-based, so readPlanAntInd is indexed with chipAntenna - 1.
     */
    private int chipAntenna = 1;
    /**
     * One plan per chip antenna, built once; setRfidAntenna swaps the reader's read plan between
     * them.
     */
    private final ReadPlan[] readPlanAntInd;
    /**
     * Written from the caller's thread and the executor thread, hence volatile; true from the
     * moment startRead accepts a read until its task ends.
     */
    private volatile boolean isReading = false;
    /**
     * Set by stopRead and disconnect, cleared by startRead; a queued read checks it once before
     * calling reader.read, so it does not cut short a read already running.
     */
    private volatile boolean readInterrupt = false;
    /**
     * Hop table and hop time captured right after connect, so the setDefault methods can restore
     * them; null and -1 mean connect never got that far.
     */
    private int[] defaultHopTable;
    private int defaultHopTime = -1;

    private DeviceListener deviceListener;
    private ExecutorService executor;
    private BroadcastReceiver usbReceiver;

    public RfidReader(Context context) {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        //Initialize separate ReadPlans for antenna 1(chip antenna1) and antenna2(chip antenna2)
        readPlanAntInd = new ReadPlan[chipAntennasCount];
        for (int i = 0; i < chipAntennasCount; i++) {
            // Each plan reads Gen2 tags on a single antenna: plan 0 uses antenna 1 and plan 1 uses
            // antenna 2.
            readPlanAntInd[i] = new SimpleReadPlan(new int[]{i + 1}, TagProtocol.GEN2, null, null, 0);
        }
    }

    /**
     * Static, so it needs no instance; returns every attached device with both matching ids, or an
     * empty list.
     */
    public static List<UsbDevice> getThingMagicDevices(Context context) {
        UsbManager m = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> result = new ArrayList<>();
        for (UsbDevice d : m.getDeviceList().values()) {
            if (d.getVendorId() == THING_MAGIC_VENDOR_ID && d.getProductId() == THING_MAGIC_PRODUCT_ID) {
                result.add(d);
            }
        }
        return result;
    }

    /**
     * Returns the first matching device even when it still lacks permission, after passing it to
     * PermissionsHelper.grantPermission; returns null when none is attached.
     */
    public UsbDevice getDeviceWithPermission() {
        Map<String, UsbDevice> deviceMap = manager.getDeviceList();
        for (UsbDevice device : deviceMap.values()) {
            if (device.getVendorId() == THING_MAGIC_VENDOR_ID && device.getProductId() == THING_MAGIC_PRODUCT_ID) {
                if (!manager.hasPermission(device))
                    PermissionsHelper.grantPermission(manager, device);
                return device;
            }
        }
        return null;
    }

    /**
     * A device lacking permission registers the one receiver, unless it waits already; a grant
     * arrives there and triggers connect. The toast shows only when no matching device is attached.
     */
    public void requestPermission(Context context) {
        boolean deviceIsPresent = false;
        Map<String, UsbDevice> deviceMap = manager.getDeviceList();
        for (UsbDevice device : deviceMap.values()) {
            if (device.getVendorId() == THING_MAGIC_VENDOR_ID && device.getProductId() == THING_MAGIC_PRODUCT_ID) {
                deviceIsPresent = true;
                if (!manager.hasPermission(device)) {
                    registerReceiver(context);
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    manager.requestPermission(device, permissionIntent);
                }
            }
        }

        if (!deviceIsPresent) {
            Toast.makeText(context, "ThingMagic device is not present", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the D2xx manager and opens the FTDI device once, caching both in fields so later
     * calls return the same ftDev; any failure is rethrown as an Exception with the cause
     * attached.
     */
    public FT_Device useFtdiDriver(Context context) throws Exception {
        Context appContext = context.getApplicationContext();

        if (ftD2xx == null) {
            try {
                ftD2xx = D2xxManager.getInstance(appContext);
            } catch (D2xxManager.D2xxException e) {
                Log.d(TAG, "useDriver: D2xxManager.  " + e.getMessage());
                throw new Exception("D2xxManager initialization error", e);
            }
        }

        try {
            if (ftDev == null) {
                int devCount = ftD2xx.createDeviceInfoList(appContext);
                D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
                ftD2xx.getDeviceInfoList(devCount, deviceList);

                // Opens the device at index 0 of the list built above.
                ftDev = ftD2xx.openByIndex(appContext, 0);

                if (ftDev == null) {
                    throw new Exception("ftDev is null");
                }
            }
        } catch (Exception ex) {
            // The null check above lands here too, so the caller sees "ftDev initialization error"
            // wrapping "ftDev is null".
            throw new Exception("ftDev initialization error", ex);
        }

        return ftDev;
    }

    /**
     * On a granted permission this connects to the first matching device, not to the device in the
     * broadcast. The receiver is unregistered once the answer arrives.
     */
    private void registerReceiver(final Context context) {
        // Keeps at most one receiver registered at a time.
        if (usbReceiver != null)
            return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Unregistering and clearing the field here lets a later requestPermission
                    // register a fresh receiver.
                    context.unregisterReceiver(this);
                    usbReceiver = null;
                    // A missing extra counts as denied, so nothing connects.
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permission)
                        connect(context, getDeviceWithPermission());
                }
            }
        };
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * Returns at once: the driver setup runs on the calling thread, while opening the reader and
     * reading its settings run on the executor, which is created here if disconnect has cleared
     * it.
     */
    public void connect(Context context, UsbDevice device) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        int deviceClass = device.getDeviceClass();

        // Only a device whose class is set per interface goes through the FTDI driver; for other
        // classes ftDev keeps the value it already had.
        if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
            try {
                ftDev = useFtdiDriver(context);
            } catch (Exception e) {
                // A driver failure is only logged, and connect goes on with ftDev as it stands.
                Log.e(TAG, "useFtdiDriver error: ", e);
            }
        }

        new AndroidUsbReflection(manager, ftDev, device, deviceClass);

        executor.submit(() -> {
            try {
                // A reader from an earlier connect is destroyed before the new one replaces it.
                if (reader != null)
                    reader.destroy();
                reader = Reader.create(TM_URI_STRING);
                reader.connect();

                // A reader with no region set gets the first region it reports as supported; an
                // empty list ends the task before onConnected.
                if (Reader.Region.UNSPEC == (Reader.Region) reader.paramGet("/reader/region/id")) {
                    Reader.Region[] supportedRegions = (Reader.Region[]) reader.paramGet("/reader/region/supportedRegions");
                    if (supportedRegions.length < 1) {
                        throw new Exception("Reader doesn't support any regions");
                    } else {
                        reader.paramSet("/reader/region/id", supportedRegions[0]);
                    }
                }

                // These two calls are made for their log output; their return values are not kept.
                getReadPower();
                getRegionId();

                // Snapshot of the reader's own hop settings, taken before any setter can change
                // them.
                defaultHopTable = getFrequencyHopTable();
                defaultHopTime = getFrequencyHopTime();

                if (deviceListener != null)
                    deviceListener.onConnected();
            } catch (Exception e) {
                // Failures in this task are only logged; the listener gets no onError from
                // connect.
                Log.e(TAG, "connect error: ", e);
            }
        });
    }

    /**
     * Runs on the caller's thread and may block for up to five seconds while queued work finishes.
     */
    public void disconnect() {
        // Set first so that a read still waiting in the queue bails out instead of reading.
        readInterrupt = true;

        if (executor != null) {
            try {
                Log.d(TAG, "attempt to shutdown executor");
                executor.shutdown();
                // Gives a running read or connect up to 5 s to end on its own before shutdownNow
                // interrupts what is left.
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "tasks interrupted");
            } finally {
                if (!executor.isTerminated()) {
                    Log.d(TAG, "cancel non-finished tasks");
                }

                // Called on every path; after a clean termination there is nothing left for it to
                // stop.
                executor.shutdownNow();
                Log.d(TAG, "shutdown finished");
            }
        }

        // Cleared so the next connect builds a new executor, because a shut-down executor refuses
        // tasks.
        executor = null;
        if (reader != null)
            reader.destroy();
        reader = null;

        // onDisconnected fires even when nothing was connected.
        if (deviceListener != null)
            deviceListener.onDisconnected();
    }

    /**
     * Returns true only when a read task was queued. It returns false when there is no reader,
     * which also sends onError, or when a read is already in progress. The task reports
     * onReadStart and then onReadFinish or onError, all from the executor thread.
     */
    public boolean startRead(int timeout) throws ReaderException, IOException {
        if (reader == null) {
            Log.e(TAG, "RFID Reader not connected!");

            if (deviceListener != null)
                deviceListener.onError(new Exception("RFID Reader not connected!"));

            return false;
        }
        if (isReading) {
            Log.d(TAG, "RFID Reader already reading");
            return false;
        }
        // Clears an interrupt left by an earlier stopRead or disconnect so it cannot cancel this
        // new read.
        readInterrupt = false;
        // Set before queuing, so a second call is refused even before this task starts.
        isReading = true;
        executor.submit(() -> {
            if (deviceListener != null)
                deviceListener.onReadStart();

            try {
                Log.d(TAG, "Reading antenna: " + physicalAntenna);

                // A stopRead between queuing and start cancels the read here; onReadStart has
                // already fired, so listeners see a start followed by an error.
                if (readInterrupt) {
                    Log.e(TAG, "Received read interrupt");
                    isReading = false;

                    if (deviceListener != null)
                        deviceListener.onError(new Exception("RFID Reader received read interrupt!"));

                    return;
                }

                // Example: on a fresh instance physicalAntenna is -1, so the first read calls
                // setRfidAntenna(1), which picks plan 0 and passes false to both switch setters.
                if (physicalAntenna < 1 || physicalAntenna > 8) {
                    Log.w(TAG, "Antenna not set, defaulting to 1!");
                    setRfidAntenna(1);
                }

                // Blocks the executor thread until the timeout, so a disconnect called meanwhile
                // waits on this call.
                TagReadData[] records = reader.read(timeout);
                // Cleared before the callback so a listener can start another read from
                // onReadFinish.
                isReading = false;

                if (deviceListener != null)
                    deviceListener.onReadFinish(records);
            } catch (Exception e) {
                Log.e(TAG, "read error: ", e);
                // Cleared on every exit path; if it stayed true, later startRead calls would all
                // be refused.
                isReading = false;

                if (deviceListener != null)
                    deviceListener.onError(e);
            }
        });
        return true;
    }

    /**
     * Only sets the flag, so it affects a read that has not reached reader.read yet.
     */
    public void stopRead() {
        readInterrupt = true;
    }

    public boolean isReading() {
        return isReading;
    }

    public int getRfidAntenna() {
        return physicalAntenna;
    }

    /**
     * Needs a connected reader. Within each group of four antennas, the position 0-3 drives the
     * two switch values as its low and high bits. Example: ant 7 gives chip antenna 2 and pos 2,
     * so rf1 is false and rf2 is true. No range check is made: ant 0 gives pos -1 in Java, so both
     * values come out true.
     */
    public void setRfidAntenna(int ant) throws ReaderException, IOException {
        chipAntenna = ant > 4 ? 2 : 1;
        physicalAntenna = ant;
        reader.paramSet("/reader/read/plan", readPlanAntInd[chipAntenna - 1]);
        int pos = (ant - 1) % 4;
        boolean rf1 = (pos & 1) == 1;
        boolean rf2 = ((pos >> 1) & 1) == 1;
        Log.d(TAG, "rf switches: " + rf2 + ":" + rf1);
        Gpio.setRfSwitchOne(rf1);
        Gpio.setRfSwitchTwo(rf2);
    }

    /**
     * Power is in centi-dBm, so a value of 2500 means 25 dBm.
     */
    public int getReadPower() throws ReaderException {
        int power = (int) reader.paramGet("/reader/radio/readPower");
        Log.d(TAG, String.format("Read power: %d cdBm", power));
        return power;
    }

    public void setReadPower(int cdBm) throws ReaderException {
        Log.d(TAG, "Setting read power to " + String.format("%d cdBm", cdBm));
        reader.paramSet("/reader/radio/readPower", cdBm);
    }

    public int getFrequencyHopTime() throws ReaderException {
        int hopTime = (int) reader.paramGet("/reader/region/hopTime");
        Log.d(TAG, String.format("Frequency hop time: %d ms", hopTime));
        return hopTime;
    }

    public void setFrequencyHopTime(int ms) throws ReaderException {
        Log.d(TAG, String.format("Setting frequency hop time to %d ms", ms));
        reader.paramSet("/reader/region/hopTime", ms);
    }

    /**
     * Does nothing when no default was captured, meaning connect never read the hop time.
     */
    public void setDefaultFrequencyHopTime() throws ReaderException {
        Log.d(TAG, "Setting frequency hop time to default");
        if (defaultHopTime != -1)
            setFrequencyHopTime(defaultHopTime);
    }

    /**
     * Logs each channel frequency in kHz before returning the table.
     */
    public int[] getFrequencyHopTable() throws ReaderException {
        Log.d(TAG, "Getting frequency hop table");
        int[] ht = (int[]) reader.paramGet("/reader/region/hopTable");
        for (int i = 0; i < ht.length; i++) {
            Log.d(TAG, String.format("Frequency %d: %d KHz", i, ht[i]));
        }
        return ht;
    }

    public void setFrequencyHopTable(int[] freqs) throws ReaderException {
        Log.d(TAG, "Setting frequency hop table");
        for (int i = 0; i < freqs.length; i++) {
            Log.d(TAG, String.format("Frequency %d: %d KHz", i, freqs[i]));
        }
        reader.paramSet("/reader/region/hopTable", freqs);
    }

    /**
     * Does nothing until connect has captured the reader's original table.
     */
    public void setDefaultFrequencyHopTable() throws ReaderException {
        Log.d(TAG, "Setting frequency hop table to default");
        if (defaultHopTable != null)
            setFrequencyHopTable(defaultHopTable);
    }

    public Reader.Region getRegionId() throws ReaderException {
        Reader.Region regionId = (Reader.Region) reader.paramGet("/reader/region/id");
        Log.d(TAG, "Region ID: " + regionId.toString());
        return regionId;
    }

    public void setRegionId(Reader.Region regionId) throws ReaderException {
        Log.d(TAG, "Setting Region ID to " + regionId.toString());
        reader.paramSet("/reader/region/id", regionId);
    }

    /**
     * Each Gen2 getter and setter maps to one /reader/gen2 parameter. A setter given null throws
     * NullPointerException in its log line, before paramSet runs.
     */
    public LinkFrequency getBlf() throws ReaderException {
        LinkFrequency linkFrequency = (LinkFrequency) reader.paramGet("/reader/gen2/BLF");
        Log.d(TAG, "BLF: " + linkFrequency.toString());
        return linkFrequency;
    }

    public void setBlf(LinkFrequency linkFrequency) throws ReaderException {
        Log.d(TAG, "Setting BLF to " + linkFrequency.toString());
        reader.paramSet("/reader/gen2/BLF", linkFrequency);
    }

    public Tari getTari() throws ReaderException {
        Tari tari = (Tari) reader.paramGet("/reader/gen2/tari");
        Log.d(TAG, "Tari: " + tari.toString());
        return tari;
    }

    public void setTari(Tari tari) throws ReaderException {
        Log.d(TAG, "Setting Tari to " + tari.toString());
        reader.paramSet("/reader/gen2/tari", tari);
    }

    public TagEncoding getTagEncoding() throws ReaderException {
        TagEncoding tagEncoding = (TagEncoding) reader.paramGet("/reader/gen2/tagEncoding");
        Log.d(TAG, "TagEncoding: " + tagEncoding.toString());
        return tagEncoding;
    }

    public void setTagEncoding(TagEncoding tagEncoding) throws ReaderException {
        Log.d(TAG, "Setting TagEncoding to " + tagEncoding.toString());
        reader.paramSet("/reader/gen2/tagEncoding", tagEncoding);
    }

    public Session getSession() throws ReaderException {
        Session session = (Session) reader.paramGet("/reader/gen2/session");
        Log.d(TAG, "Session: " + session.toString());
        return session;
    }

    public void setSession(Session session) throws ReaderException {
        Log.d(TAG, "Setting Session to " + session.toString());
        reader.paramSet("/reader/gen2/session", session);
    }

    public Target getTarget() throws ReaderException {
        Target target = (Target) reader.paramGet("/reader/gen2/target");
        Log.d(TAG, "Target: " + target.toString());
        return target;
    }

    public void setTarget(Target target) throws ReaderException {
        Log.d(TAG, "Setting Target to " + target.toString());
        reader.paramSet("/reader/gen2/target", target);
    }

    /**
     * The listener is called from the executor thread for connect and read events, and from the
     * caller's thread in disconnect and in startRead's not-connected case.
     */
    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    public DeviceListener getDeviceListener() {
        return deviceListener;
    }

    /**
     * Every call site checks for a null listener first, so registering one is optional.
     */
    public interface DeviceListener {
        void onConnected();
        void onDisconnected();
        void onReadStart();
        void onReadFinish(TagReadData[] records);
        void onError(Exception e);
    }
}

/*
 * Drives RfidService under Robolectric through the MyBinder a bound app gets, against a
 * StandInSled holding one tag. setUp records every listener callback as a text line in events. The
 * helpers connect, then createReader, then wait on those lines with Host.waitFor. Checks are made
 * through the binder, the reader and the sled's own state. Host.pass moves time forward for the
 * service's timed steps, such as reconnect retries and flash reads.
 */
package com.honeywell.rfidservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sled.Host.MAC;
import static sled.Host.waitFor;

import android.content.Intent;

import com.honeywell.rfidservice.rfid.FreqHopTable;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.RfidReaderException;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.miderix.api.cls.Comm_Bluetooth;
import com.zenmelio.SLBthReader;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sled.Host;
import sled.StandInSled;
import sled.StandInTag;

/** What the service does, through MyBinder, as a bound app uses it, against the stand-in sled. */
@RunWith(RobolectricTestRunner.class)
public class RfidServiceTest {
    /**
     * The sled's single tag; reads must report its EPC as this exact hex text.
     */
    private static final String EPC = "E28011700000020A1B2C3D01";

    /**
     * Gives each test a fresh directory, removed afterwards, for the firmware files.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StandInSled sled;
    private ServiceController<RfidService> controller;
    private RfidService.MyBinder binder;
    /**
     * Callbacks may arrive on other threads while waitFor reads, so a copy-on-write list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because onReaderCreated writes it on the callback's thread and the test thread
     * reads it.
     */
    private volatile RfidReader reader;

    @Before
    public void setUp() {
        // Common.regionId is static and reconnectAndCreateReader waits for it to leave -1, so each
        // test resets it and cannot see an earlier test's flash read.
        Common.regionId = -1;
        sled = new StandInSled(MAC, "RFID sled");
        sled.module().addTag(new StandInTag(EPC));
        controller = Robolectric.buildService(RfidService.class).create();
        binder = (RfidService.MyBinder) controller.get().onBind(new Intent());
        binder.addEventListener(new EventListener() {
            @Override
            public void onDeviceConnected(Object connInfo) {
                // Each callback becomes one line, e.g. "connected " plus the connection info;
                // tests count exact lines.
                events.add("connected " + connInfo);
            }

            @Override
            public void onDeviceDisconnected(Object connInfo) {
                events.add("disconnected " + connInfo);
            }

            @Override
            public void onReaderCreated(boolean success, RfidReader r) {
                events.add("reader " + success);
                // Kept whatever success says; tests only use it after waiting for "reader true".
                reader = r;
            }

            @Override
            public void onRfidTriggered(boolean pressed) {
                events.add("triggered " + pressed);
            }

            @Override
            public void onTriggerModeSwitched(TriggerMode mode) {
                events.add("mode " + mode);
            }
        });
    }

    @After
    public void tearDown() {
        controller.destroy();
        sled.close();
    }

    private long count(String event) {
        // Counts exact matches only, so "reader true" never counts a "reader false" line.
        return events.stream().filter(event::equals).count();
    }

    private void connect() {
        assertTrue(binder.connect(MAC));
        // A true return alone is not enough: the caller goes on only once a connected event for
        // MAC has arrived.
        waitFor("connected", () -> count("connected " + MAC) > 0);
    }

    private void connectAndCreateReader() {
        connect();
        binder.createReader();
        waitFor("reader", () -> count("reader true") > 0);
    }

    @Test
    public void connectReachesTheSledAndOnlyTakesAMacString() {
        // Neither null nor a non-String is taken, and a refused call must leave the state
        // disconnected with no event at all.
        assertFalse(binder.connect(null));
        assertFalse(binder.connect(42));
        assertEquals(ConnectionState.STATE_DISCONNECTED, binder.getConnectionState());
        assertTrue(events.isEmpty());

        connect();
        assertTrue(binder.isConnected());
        assertEquals(ConnectionState.STATE_CONNECTED, binder.getConnectionState());
    }

    @Test
    public void createReaderWaitsForTheConnection() {
        // createReader with no connection: after a 300 ms sleep and 100 ms more through Host.pass,
        // there must still be no reader and no success event.
        binder.createReader();
        Host.sleep(300);
        Host.pass(Duration.ofMillis(100));
        assertFalse(binder.readerAvailable());
        assertEquals(0, count("reader true"));

        connectAndCreateReader();
        assertTrue(binder.readerAvailable());
        assertEquals(EPC, reader.syncRead(300)[0].getEpcHexStr());
    }

    @Test
    public void disconnectDetachesTheReaderAndResetsTheTriggerMode() {
        connectAndCreateReader();
        // The mode is moved away from RFID so the test can see the disconnect put it back.
        binder.setTriggerMode(TriggerMode.BARCODE_SCAN);
        assertEquals(TriggerMode.BARCODE_SCAN, binder.getTriggerMode());

        assertTrue(binder.disconnect());
        // Exactly one disconnect event, not at least one.
        waitFor("disconnected", () -> count("disconnected " + MAC) == 1);
        assertFalse(binder.readerAvailable());
        assertFalse(binder.isConnected());
        assertEquals(TriggerMode.RFID, binder.getTriggerMode());
    }

    @Test
    public void autoReconnectRetriesEveryThreeSecondsAndRebuildsTheReader() {
        connectAndCreateReader();
        List<TagReadData> seen = new CopyOnWriteArrayList<>();
        RfidReader before = reader;
        before.setOnTagReadListener(trds -> seen.addAll(Arrays.asList(trds)));
        binder.setAutoReconnect(true);

        // Out of range, the link drops and gives the first disconnect event.
        sled.setInRange(false);
        waitFor("dropped", () -> count("disconnected " + MAC) == 1);
        // After 3000 ms the first retry runs while still out of range; it fails with a second
        // disconnect event and no second connect.
        Host.pass(Duration.ofMillis(3000));
        waitFor("first retry refused", () -> count("disconnected " + MAC) == 2);
        assertEquals(1, count("connected " + MAC));

        // Back in range, the next retry 3000 ms later connects, and the reader is built again,
        // giving a second "reader true".
        sled.setInRange(true);
        Host.pass(Duration.ofMillis(3000));
        waitFor("reader again", () -> count("reader true") == 2);
        assertTrue(binder.readerAvailable());
        // Reference equality: the listener set on before must still get tags, so the same
        // RfidReader object is handed back.
        assertTrue(reader == before);
        assertTrue(reader.read(new TagReadOption()));
        // Tags from the new link must reach the listener registered before the drop.
        waitFor("tags on the rebuilt reader", () -> !seen.isEmpty());
        assertTrue(reader.stopRead());
    }

    @Test
    public void triggerModeAndTheSledsButtons() {
        connectAndCreateReader();
        // One press and one release give exactly one "triggered true" and one "triggered false".
        sled.pressTrigger();
        sled.releaseTrigger();
        waitFor("trigger", () -> count("triggered true") == 1 && count("triggered false") == 1);

        sled.pressModeButton();
        waitFor("mode", () -> count("mode " + TriggerMode.BARCODE_SCAN) == 1);
        assertEquals(TriggerMode.BARCODE_SCAN, binder.getTriggerMode());
        // In BARCODE_SCAN a press sends the scan-button broadcast instead of a trigger event, so
        // "triggered true" stays at 1.
        sled.pressTrigger();
        waitFor("scan key", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.honeywell.intent.action.SCAN_BUTTON".equals(i.getAction())));
        assertEquals(1, count("triggered true"));

        binder.setTriggerMode(TriggerMode.RFID);
        assertEquals(TriggerMode.RFID, binder.getTriggerMode());
    }

    @Test
    public void beeperLedBatteryVersionsAndBluetoothUpdateReachTheSled() {
        connectAndCreateReader();
        // The last argument, 9, is what the sled records at index 2 of its last beeper command.
        assertTrue(binder.setBeeper(true, 2, 9));
        assertTrue(binder.setLEDBlink(true));
        assertTrue(binder.updateBluetoothFirmware());
        // The three commands reach the sled asynchronously, so all three are awaited before
        // checking.
        waitFor("sled commands", () -> sled.lastBeeper() != null && sled.ledBlinking() && sled.bluetoothFotaStarted());
        assertEquals(9, sled.lastBeeper()[2]);

        // Values set on the sled come back through the binder: level as the text "55", the
        // temperature parsed to 28.5f, the cycle count as 301.
        sled.setBattery(55, "28.5", 301);
        assertEquals("55", binder.getBatteryLevel());
        assertEquals(28.5f, binder.getBatteryTemperature(), 0f);
        assertEquals(301, binder.getBatteryChargeCycle());
        assertEquals("BLE-SW-2.3", binder.getBLEModuleSwVersion());
        assertEquals("BLE-HW-1.0", binder.getBLEModuleHwVersion());
    }

    @Test
    public void regionAndFrequenciesInFlashAreAppliedOnTheNextConnect() throws Exception {
        connectAndCreateReader();
        Host.pass(Duration.ofMillis(1100));
        reader.setRegion(Region.Korea);
        // setRegion writes the region's ordinal into byte 0 of the sled's flash user area.
        waitFor("flash record", () -> sled.flashUserArea()[0] == Region.Korea.ordinal());

        // First the flash record is read before the reader exists, then the reader is made before
        // the read; both orders must end with Korea and its table applied.
        reconnectAndCreateReader(true);
        // listeners hear of the reader first; the region, then the table, are applied right after
        waitFor("region and table from flash", () -> koreaApplied());

        reconnectAndCreateReader(false);
        waitFor("region and table from a flash read after the reader", () -> koreaApplied());
    }

    @Test
    public void aFlashRegionBeyondTheRegionsIsNotApplied() throws Exception {
        connectAndCreateReader();
        reader.setRegion(Region.Korea);
        Host.sleep(60);
        // An 8-byte record whose first byte is one past the last Region ordinal, the rest 0xFF.
        byte[] record = new byte[8];
        record[0] = (byte) Region.values().length;
        Arrays.fill(record, 1, 8, (byte) 0xFF);
        // Written straight through the service's link, bypassing setRegion, which would only write
        // a valid ordinal.
        assertTrue(controller.get().mComm_Bluetooth.wirteFlash(record));
        waitFor("flash record", () -> sled.flashUserArea()[0] == Region.values().length);

        reconnectAndCreateReader(true);
        // The bad record is not applied: the reader reports NA and a 50-entry hop table.
        assertEquals(Region.NA, reader.getRegion());
        assertEquals(50, reader.getFreqHopTable().length);
    }

    private boolean koreaApplied() {
        try {
            // Applied means the region and exactly Korea's FreqHopTable entries; an exception
            // counts as not applied yet.
            return reader.getRegion() == Region.Korea
                    && Arrays.equals(FreqHopTable.get(Region.Korea), reader.getFreqHopTable());
        } catch (RfidReaderException e) {
            return false;
        }
    }

    /**
     * Puts the module back to its defaults, as after power-up, disconnects, connects again, and
     * creates the reader after the flash record is read, or before it (flashFirst false).
     */
    private void reconnectAndCreateReader(boolean flashFirst) throws Exception {
        // Counts taken before the reconnect, so each wait looks for exactly one more event.
        int readers = (int) count("reader true");
        long links = count("connected " + MAC);
        // A new SLBthReader on the service's link resets the module, so the region can only come
        // back from flash.
        new SLBthReader(controller.get().mComm_Bluetooth).Set_default();
        assertTrue(binder.disconnect());
        // Every connect so far is now matched by a disconnect, so the two counts are equal.
        waitFor("disconnected", () -> count("disconnected " + MAC) == links);
        assertTrue(binder.connect(MAC));
        waitFor("connected", () -> count("connected " + MAC) == links + 1);
        if (flashFirst) {
            // Time moves 1100 ms for the flash read; regionId leaving -1 shows it has happened.
            Host.pass(Duration.ofMillis(1100));
            waitFor("flash read", () -> Common.regionId != -1);
        }
        binder.createReader();
        waitFor("reader", () -> count("reader true") == readers + 1);
        // Time moves again so the region and table can be applied before the caller checks.
        Host.pass(Duration.ofMillis(1100));
    }

    @Test
    public void destroyStopsTheReconnectDaemonAndClosesTheLink() {
        connectAndCreateReader();
        binder.setAutoReconnect(true);
        sled.setInRange(false);
        waitFor("dropped", () -> count("disconnected " + MAC) == 1);

        // Back in range just before destroy: a still-running retry would connect after 3000 ms, so
        // DISCONNECTED shows the loop stopped and the link closed.
        sled.setInRange(true);
        controller.destroy();
        Host.pass(Duration.ofMillis(3000));
        Host.sleep(200);
        Host.pass(Duration.ofMillis(100));
        assertEquals(Comm_Bluetooth.DISCONNECTED, controller.get().mComm_Bluetooth.ConnectState());
    }

    @Test
    public void firmwareUpdateLoadsTheModuleAndNeedsAFile() throws Exception {
        connectAndCreateReader();
        List<String> progress = new CopyOnWriteArrayList<>();
        RfidFirmwareUpdateListener l = Host.firmwareListener(progress);
        // A path to a file that does not exist is refused at once.
        assertFalse(binder.firmwareUpdate(new File(dir.getRoot(), "none.bin").getPath(), l));

        File fw = dir.newFile("fw.bin");
        // A 256-byte image of 0x3C; progress must report 50, 100, then finished.
        byte[] image = new byte[256];
        Arrays.fill(image, (byte) 0x3C);
        Files.write(fw.toPath(), image);
        assertTrue(binder.firmwareUpdate(fw.getPath(), l));
        // Also ends on "failed", so a failed update shows up in the assertion below instead of a
        // wait timeout.
        waitFor("update", () -> progress.contains("finished") || progress.contains("failed"));
        assertEquals(Arrays.asList("50", "100", "finished"), progress);
        // The module must now hold exactly the bytes written.
        assertTrue(Arrays.equals(image, sled.module().getFirmwareImage()));
    }
}

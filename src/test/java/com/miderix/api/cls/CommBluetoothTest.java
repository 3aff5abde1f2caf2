/*
 * Exercises Comm_Bluetooth against a StandInSled under Robolectric: search, BLE and classic links,
 * characteristic binding, bonding, sled buttons and sled commands. setUp registers one
 * local-broadcast receiver for the connection, authentication-data, inventory and mode-switch
 * actions, and it copies each intent into local, which tests poll through received or waitFor.
 * Module traffic is checked by having SLBthReader read the region over the link and expecting NA.
 */
package com.miderix.api.cls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sled.Host.MAC;
import static sled.Host.connect;
import static sled.Host.waitFor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.honeywell.HoneyCMDHelper;
import com.norrilin.Region.RegionE;
import com.zenmelio.SLBthReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sled.StandInSled;

@RunWith(RobolectricTestRunner.class)
public class CommBluetoothTest {
    private Application app;
    private StandInSled sled;
    private Comm_Bluetooth comm;
    /**
     * Holds copies of every local broadcast the receiver gets, in arrival order; tests read the
     * last one for its extras.
     */
    private final List<Intent> local = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sled = new StandInSled(MAC, "RFID sled");
        comm = new Comm_Bluetooth(app);
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {"HON_RFID_DEV_CONNECTED", "HON_RFID_DEV_DISCONNECTED", "HON_RFID_RECV_AUTH_DATA",
                HoneyCMDHelper.ACTION_HONEY_BEGIN_INVENTORY, HoneyCMDHelper.ACTION_HONEY_STOP_INVENTORY,
                HoneyCMDHelper.ACTION_HONEY_MODE_SWITCH}) {
            f.addAction(a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A copy is kept so later changes to the delivered intent cannot alter what the
                // test checks.
                local.add(new Intent(intent));
            }
        }, f);
    }

    @After
    public void tearDown() {
        sled.close();
    }

    /**
     * Once an action has been seen, this stays true for the rest of the test, because entries are
     * never removed.
     */
    private boolean received(String action) {
        return local.stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void searchFindsTheSledByLeScanAndClassicDiscovery() {
        List<String> found = new ArrayList<>();
        // comm.ALL runs both scan kinds, so the one advertisement is reported twice with the same
        // address, name and RSSI; 0 means the start succeeded.
        assertEquals(0, comm.StartSearch(comm.ALL, d -> found.add(d.getAddress() + " " + d.getName() + " " + d.getRssi())));
        sled.advertise(-40);
        waitFor("two sightings", () -> found.size() == 2);
        assertEquals(MAC + " RFID sled -40", found.get(0));
        assertEquals(found.get(0), found.get(1));
        assertEquals(0, comm.StopSearch());
    }

    @Test
    public void bleLinkCarriesModuleFramesAndAnnouncesItsEnds() throws Exception {
        connect(comm);
        waitFor("connect broadcast", () -> received("HON_RFID_DEV_CONNECTED"));
        assertEquals(RegionE.NA, new SLBthReader(comm).Get_Region());
        // module data is not mistaken for SecurityGuard's authentication data
        assertTrue(!received("HON_RFID_RECV_AUTH_DATA"));

        // the get-temperature frame from the middle of an array, in 2-byte pieces and a rest of 1
        comm.SetFrameParams(2, 100);
        byte[] frame = {9, 9, (byte) 0xFF, 0x00, 0x46, 0x1D, 0x49, 9};
        // Offset 2 and length 5 mean the 9s on either side are never sent, and a return of 0 means
        // success.
        assertEquals(0, comm.Comm_Write(frame, 2, 5));
        byte[] reply = new byte[8];
        // Of the 8 bytes read, the first six are compared: FF, data length 1, command 0x46, two
        // status bytes, and one data byte of 25; the last two are the CRC.
        assertEquals(8, comm.Comm_Read(reply, 0, 8));
        assertArrayEquals(new byte[] {(byte) 0xFF, 1, 0x46, 0, 0, 25}, Arrays.copyOf(reply, 6));

        // ConnectState reads DISCONNECTED as soon as DisConnect returns, while the broadcast that
        // carries the sled's address in its mac extra comes later.
        assertEquals(0, comm.DisConnect());
        assertEquals(Comm_Bluetooth.DISCONNECTED, comm.ConnectState());
        waitFor("disconnect broadcast", () -> received("HON_RFID_DEV_DISCONNECTED"));
        assertEquals(MAC, local.get(local.size() - 1).getStringExtra("mac"));
    }

    @Test
    public void setUuidBindsTheModuleCharacteristicsByTheirEnds() throws Exception {
        connect(comm);
        // After ResetUUID the module characteristics are bound again from the trailing part of
        // each UUID alone, and a region read then works over the new binding.
        comm.ResetUUID();
        assertTrue(comm.SetUUID("40016e0edc24", "40026e0edc24", false));
        assertTrue(comm.SetUUID("40016e0edc24", "40036e0edc24", true));
        assertEquals(RegionE.NA, new SLBthReader(comm).Get_Region());
    }

    @Test
    public void classicLinkCarriesModuleFrames() throws Exception {
        sled.listenRfcomm();
        // A second argument of 2 opens the classic link, which needs the sled listening on RFCOMM
        // first.
        assertEquals(0, comm.Connect(MAC, 2));
        assertEquals(RegionE.NA, new SLBthReader(comm).Get_Region());
        assertEquals(0, comm.DisConnect());
    }

    @Test
    public void matchingByAddressBondsAndTheAdapterCanBeReset() {
        // ToMatch returns the bond state reached for that address, and after ResetBlueTooth the
        // adapter reports STATE_ON again.
        assertEquals(BluetoothDevice.BOND_BONDED, comm.ToMatch(MAC));
        comm.ResetBlueTooth();
        assertEquals(BluetoothAdapter.STATE_ON, comm.getState());
    }

    @Test
    public void sledButtonsBecomeTriggerModeAndScanEvents() {
        connect(comm);
        // A trigger press and release become begin-inventory and stop-inventory broadcasts.
        sled.pressTrigger();
        waitFor("begin", () -> received(HoneyCMDHelper.ACTION_HONEY_BEGIN_INVENTORY));
        sled.releaseTrigger();
        waitFor("stop", () -> received(HoneyCMDHelper.ACTION_HONEY_STOP_INVENTORY));

        sled.pressModeButton();
        waitFor("mode switch", () -> received(HoneyCMDHelper.ACTION_HONEY_MODE_SWITCH));
        // The mode button moves to mode 1, which shows both in the broadcast's mode extra and in
        // getCurrentMode.
        assertEquals(1, local.get(local.size() - 1).getIntExtra("mode", -1));
        assertEquals(1, comm.getCurrentMode());

        // In mode 1 a trigger press becomes an app-wide scan-button broadcast, so it is checked
        // through Robolectric's shadow of the app and not the local receiver.
        sled.pressTrigger();
        waitFor("scan key", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.honeywell.intent.action.SCAN_BUTTON".equals(i.getAction())));
    }

    @Test
    public void sledCommandsReachItAndItsValuesAreRead() {
        connect(comm);
        // Each command returns true once sent, and the sled's state is polled afterwards because
        // it may change later.
        assertTrue(comm.setBeeper((byte) 1, (byte) 3, (byte) 7));
        assertTrue(comm.setLEDBlink((byte) 1));
        assertTrue(comm.doBluetoothFotaUpdate());
        waitFor("commands", () -> sled.lastBeeper() != null && sled.ledBlinking() && sled.bluetoothFotaStarted());
        assertArrayEquals(new byte[] {1, 3, 7}, sled.lastBeeper());

        // Battery values are set as numbers but come back as strings.
        sled.setBattery(64, "31.5", 120);
        assertEquals("64", comm.getBatteryLevel());
        assertEquals("31.5", comm.getBatteryTemperature());
        assertEquals("120", comm.getBatteryChargeCycle());
        assertEquals("BLE-HW-1.0", comm.getBLEModuleHwVersion());
        assertEquals("BLE-SW-2.3", comm.getBLEModuleSwVersion());

        // A record written to flash comes back inside a 34-byte result that starts with 0x55 and
        // 0xAA, with the record from index 2.
        byte[] record = {2, 1, 2, 3, 4, 5, 6, 7};
        assertTrue(comm.wirteFlash(record));
        // The read request and the check are both repeated until the record's first byte appears
        // at index 2.
        waitFor("flash record", () -> comm.sendReadFlash() && comm.getFlashProcessResult()[2] == 2);
        byte[] result = comm.getFlashProcessResult();
        assertEquals(34, result.length);
        assertEquals(0x55, result[0] & 0xFF);
        assertEquals(0xAA, result[1] & 0xFF);
        for (int i = 0; i < record.length; i++) {
            assertEquals(record[i], result[2 + i]);
        }
        // a characteristic the sled lacks reads as nothing
        assertTrue(comm.Btc4.readCharacteristic(HoneyCMDHelper.UUID_SEVICE, UUID.randomUUID()).isEmpty());
    }
}

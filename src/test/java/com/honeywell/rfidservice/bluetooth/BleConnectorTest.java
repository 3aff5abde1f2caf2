/*
 * Checks one BleConnector round trip against a StandInSled. Connecting must report the connected
 * event for MAC and write the notification-enable descriptor value. Disconnecting must report the
 * disconnected event.
 */
package com.honeywell.rfidservice.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sled.Host.MAC;
import static sled.Host.waitFor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.honeywell.rfidservice.ConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sled.StandInSled;

@RunWith(RobolectricTestRunner.class)
public class BleConnectorTest {

    @Test
    public void connectsTurnsOnNotificationsAndReportsBothEnds() {
        StandInSled sled = new StandInSled(MAC, "RFID sled");
        List<String> events = new CopyOnWriteArrayList<>();
        // Each end of the link becomes a text line such as "connected " plus the connection info.
        BleConnector connector = new BleConnector(RuntimeEnvironment.getApplication());
        connector.setConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected(Object connInfo) {
                events.add("connected " + connInfo);
            }

            @Override
            public void onDisconnected(Object connInfo) {
                events.add("disconnected " + connInfo);
            }
        });

        assertTrue(connector.connect(RuntimeEnvironment.getApplication(), MAC));
        // Robolectric's shadow of the remote device lists the GATT clients opened on it; the test
        // reads the first.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        // Waits for both the event and a written descriptor value, then checks that value is
        // ENABLE_NOTIFICATION_VALUE.
        waitFor("connect and notifications on", () -> events.contains("connected " + MAC)
                && shadowOf(gatts.get(0)).getLatestWrittenBytes() != null);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatts.get(0)).getLatestWrittenBytes());

        assertTrue(connector.disconnect());
        waitFor("disconnect", () -> events.contains("disconnected " + MAC));
        // There is no @After here, so the sled is closed at the end of the test itself.
        sled.close();
    }
}

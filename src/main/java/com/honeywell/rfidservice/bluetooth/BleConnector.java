/*
 * Connects to a BLE device by MAC address through Android's GATT API and reports connects and
 * disconnects to the inherited connection listener. bleConnect replaces any earlier GATT handle,
 * and every callback ignores events that do not come from the current handle. After a successful
 * connection it starts service discovery. Once services are found, it turns on notifications for
 * the UART notify characteristic. Disconnects and failed status changes close the handle inside
 * the callback.
 */
package com.honeywell.rfidservice.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.honeywell.rfidservice.Connector;
import com.honeywell.rfidservice.Message;
import com.honeywell.rfidservice.utils.Log;

import java.util.UUID;

public class BleConnector extends Connector {
    private static final String TAG = "BleConnector";

    public static final UUID UART_SERVICE_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40016e0edc24");
    public static final UUID UART_CHAR_NOTIFY_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40026e0edc24");
    public static final UUID UART_CHAR_WRITE_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40036e0edc24");
    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor tells the peripheral to start sending
     * notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothManager mBtManager;
    private BluetoothAdapter mBtAdapter;
    private BluetoothGatt mBtGatt;

    public BleConnector(Context ctx) {
        init(ctx);
    }

    /**
     * Leaves mBtAdapter null when there is no Bluetooth manager or adapter, and bleConnect then
     * refuses every connection.
     */
    private void init(Context ctx) {
        if (mBtManager == null) {
            mBtManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBtManager == null) {
                Log.e(TAG,  "Unable to initialize BluetoothManager.");
                return;
            }
        }

        mBtAdapter = mBtManager.getAdapter();
        if (mBtAdapter == null) {
            Log.e(TAG,  "Unable to obtain a BluetoothAdapter.");
            return;
        }
    }

    /**
     * Accepts only a String MAC address; null or any other type returns false without connecting.
     */
    @Override
    public boolean connect(Context ctx, Object obj) {
        if (obj == null) {
            Log.e(TAG, "MAC address can't be null!");
            return false;
        }

        if (obj instanceof String) {
            String address = (String) obj;
            return bleConnect(ctx, address);
        } else {
            Log.e(TAG, "Parameter should be a String object.");
        }
        return false;
    }

    /**
     * Only asks for a disconnect; the handle is closed and the listener told in
     * onConnectionStateChange. Returns false when no connection was ever started.
     */
    @Override
    public boolean disconnect() {
        if (mBtGatt != null) {
            mBtGatt.disconnect();
            return true;
        }
        return false;
    }

    @Override
    public boolean send(Message msg) {

        return false;
    }

    /**
     * Returns true once an attempt starts, not when it completes; the outcome arrives in
     * mGattCallback. An invalid address string makes getRemoteDevice throw
     * IllegalArgumentException. Any earlier handle is closed first, so its late callbacks fail the
     * mBtGatt check. autoConnect false asks for a direct connection.
     */
    public boolean bleConnect(Context ctx, String mac) {
        if (mBtAdapter == null) {
            Log.e(TAG, "BluetoothAdapter not initialized!");
            return false;
        }

        if (mac == null) {
            Log.e(TAG, "Mac address can't be null!");
            return false;
        }

        final BluetoothDevice device = mBtAdapter.getRemoteDevice(mac);
        if (device == null) {
            Log.w(TAG,  "Device not found.  Unable to connect.");
            return false;
        }

        if (mBtGatt != null) {
            mBtGatt.close();
        }
        mBtGatt = device.connectGatt(ctx, false, mGattCallback);
        Log.i(TAG, "Trying to create a new BLE connection.");
        return true;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange()    gatt = [" + gatt + "], status = [" + status + "], newState = [" + newState + "]");

            // Events from a replaced handle are dropped so they cannot report a state for the
            // current connection.
            if (mBtGatt != gatt) {
                Log.e(TAG, "GATT not match!");
                return;
            }

            String mac = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The listener hears onConnected before discovery starts, so notifications are not
                // yet enabled when it runs.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "BLE connected, mac = " + mac);

                    if (mConnectionListener != null) {
                        mConnectionListener.onConnected(mac);
                    }

                    // Attempts to discover services after successful connection.
                    boolean ret = gatt.discoverServices();
                    Log.i(TAG, "Attempting to start service discovery: " + ret);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "BLE disconnected, mac = " + mac);
                    gatt.close();
                    if (mConnectionListener != null) {
                        mConnectionListener.onDisconnected(mac);
                    }
                }
            } else {
                // Any non-success status counts as a lost connection: the handle is closed and
                // onDisconnected is reported, whatever newState says.
                Log.e(TAG, "******** status != BluetoothGatt.GATT_SUCCESS ********");
                gatt.close();
                if (mConnectionListener != null) {
                    mConnectionListener.onDisconnected(mac);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mBtGatt != gatt) {
                Log.e(TAG, "GATT not match!");
                return;
            }

            // Notifications can only be enabled after discovery, because getService relies on the
            // discovered services.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableNotification(gatt);
            } else {
                Log.e(TAG, "******** onServicesDiscovered received: " + status + " ********");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (mBtGatt != gatt) {
                Log.e(TAG, "GATT not match!");
                return;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (mBtGatt != gatt) {
                Log.e(TAG, "GATT not match!");
                return;
            }

            //这个需要先打开 通知  否则数据过来 接收不到
        }
    };

    /**
     * Returns false, and enables nothing, when the UART service or the notify characteristic is
     * missing; the caller ignores the result. Both steps are needed: setCharacteristicNotification
     * routes notifications locally to onCharacteristicChanged, and the descriptor write makes the
     * peripheral send them.
     */
    private boolean enableNotification(BluetoothGatt gatt) {
        Log.i(TAG, "enableNotification( " + gatt + " )");

        BluetoothGattService uartService = gatt.getService(UART_SERVICE_UUID);
        if (uartService == null) {
            Log.e(TAG, "******** Error: Uart service not found! ********");
            return false;
        }

        BluetoothGattCharacteristic charNotify =
                uartService.getCharacteristic(UART_CHAR_NOTIFY_UUID);
        if (charNotify == null) {
            Log.e(TAG, "******** Error: Tx characteristic not found! ********");
            return false;
        }

        gatt.setCharacteristicNotification(charNotify, true);
        BluetoothGattDescriptor descriptor = charNotify.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);

        return true;
    }


}

/*
 * STAND-IN, not product code: the handheld RFID sled is a device, so tests and the start run
 * against this replacement. It plugs into Robolectric's Bluetooth shadows: it answers GATT
 * connections to its address with its services, executes the sled commands (beeper, LED,
 * Bluetooth FOTA flag, flash write and read), serves battery and version values, sends trigger and
 * mode-button notifications, plays the device half of SecurityGuard's handshake, drops the link
 * on demand, advertises for searches, serves an RFCOMM link for classic Bluetooth, and carries
 * the RFID module (StandInRfidModule) behind both links.
 */
package sled;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.honeywell.HoneyCMDHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class StandInSled {
    /** How the sled answers SecurityGuard's handshake. */
    public enum AuthAnswer { GENUINE, WRONG, SILENT }

    static final UUID RFID_READ = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40026e0edc24");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final byte[] AUTH_SALT = "&honRFID".getBytes(StandardCharsets.US_ASCII);
    private static final int NOTIFY_SIZE = 20;
    private static final int FLASH_USER_AREA = 32;

    private final String mac;
    private final BluetoothDevice device;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in sled");
        t.setDaemon(true);
        return t;
    });
    private final StandInRfidModule module = new StandInRfidModule(thread);
    private final BluetoothGattService rfidService;
    private final BluetoothGattService batteryService;
    private final BluetoothGattService infoService;
    private final SecureRandom random = new SecureRandom();

    private volatile boolean inRange = true;
    private volatile AuthAnswer authAnswer = AuthAnswer.GENUINE;
    private volatile boolean appAuthenticated;
    private int deviceAuthVariable;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Set<UUID> notifying = new HashSet<>();
    private boolean answerOnRfcomm;
    private InputStream rfcommIn;
    private OutputStream rfcommOut;

    private final byte[] flash = new byte[FLASH_USER_AREA];
    private volatile byte[] lastBeeper;
    private volatile boolean ledBlinking;
    private volatile boolean bluetoothFotaStarted;

    public StandInSled(String mac, String name) {
        this.mac = mac;
        Arrays.fill(flash, (byte) 0xFF);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        rfidService = new BluetoothGattService(HoneyCMDHelper.UUID_SEVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(rfidService, RFID_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(rfidService, HoneyCMDHelper.UUID_RFID_WRITE_CMD, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(rfidService, HoneyCMDHelper.UUID_HONEY_WRITE_CMD, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(rfidService, HoneyCMDHelper.UUID_HANDLER_BTN, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(rfidService, HoneyCMDHelper.UUID_HANDLER_BATTERY_TEMPERATURE, BluetoothGattCharacteristic.PROPERTY_READ);
        addCharacteristic(rfidService, HoneyCMDHelper.UUID_HANDLER_BATTERY_CHARGE_CYCLE, BluetoothGattCharacteristic.PROPERTY_READ);
        addCharacteristic(rfidService, HoneyCMDHelper.UUID_HONEY_FLASH_OPT_RESULT, BluetoothGattCharacteristic.PROPERTY_READ);
        batteryService = new BluetoothGattService(HoneyCMDHelper.UUID_BATTERY_SEVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(batteryService, HoneyCMDHelper.UUID_BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
        infoService = new BluetoothGattService(HoneyCMDHelper.UUID_DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(infoService, HoneyCMDHelper.UUID_HANDLER_HW_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
        addCharacteristic(infoService, HoneyCMDHelper.UUID_HANDLER_SW_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
        setBattery(80, "25.5", 12);
        setBluetoothVersions("BLE-HW-1.0", "BLE-SW-2.3");
        flashResult();
        module.setOutput(this::moduleOutput);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    public StandInRfidModule module() {
        return module;
    }

    /** Values of the battery service and the sled's battery characteristics. */
    public void setBattery(int levelPercent, String temperature, int chargeCycles) {
        value(batteryService, HoneyCMDHelper.UUID_BATTERY_LEVEL, new byte[] {(byte) levelPercent});
        value(rfidService, HoneyCMDHelper.UUID_HANDLER_BATTERY_TEMPERATURE, temperature.getBytes(StandardCharsets.US_ASCII));
        value(rfidService, HoneyCMDHelper.UUID_HANDLER_BATTERY_CHARGE_CYCLE,
                String.valueOf(chargeCycles).getBytes(StandardCharsets.US_ASCII));
    }

    /** Hardware and software revision strings of the Bluetooth module (NUL-padded, as sent). */
    public void setBluetoothVersions(String hardware, String software) {
        value(infoService, HoneyCMDHelper.UUID_HANDLER_HW_VERSION, Arrays.copyOf(hardware.getBytes(StandardCharsets.US_ASCII), 16));
        value(infoService, HoneyCMDHelper.UUID_HANDLER_SW_VERSION, Arrays.copyOf(software.getBytes(StandardCharsets.US_ASCII), 16));
    }

    public void setAuthAnswer(AuthAnswer answer) {
        authAnswer = answer;
    }

    /** Whether the app has proved itself in the second half of the handshake. */
    public boolean appAuthenticated() {
        return appAuthenticated;
    }

    /** The flash user area (erased flash reads 0xFF). */
    public synchronized byte[] flashUserArea() {
        return flash.clone();
    }

    /** The last beeper command as {on, tone, volume}, or null. */
    public byte[] lastBeeper() {
        return lastBeeper;
    }

    public boolean ledBlinking() {
        return ledBlinking;
    }

    public boolean bluetoothFotaStarted() {
        return bluetoothFotaStarted;
    }

    public void pressTrigger() {
        button(HoneyCMDHelper.BTN_TRIGGER, 1);
    }

    public void releaseTrigger() {
        button(HoneyCMDHelper.BTN_TRIGGER, 0);
    }

    public void pressModeButton() {
        button(HoneyCMDHelper.BTN_MODE, 1);
        button(HoneyCMDHelper.BTN_MODE, 0);
    }

    /** Out of range, the sled drops its link and refuses connections; back in range it accepts them. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropLink();
        }
    }

    /** Loses the BLE link, as when the sled is switched off. */
    public void dropLink() {
        run(() -> {
            if (gatt != null) {
                BluetoothGatt g = gatt;
                gatt = null;
                shadowOf(g).notifyDisconnection(mac);
            }
        });
    }

    /** One advertisement: seen by running LE scans, and by a classic discovery in progress. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(device, rssi, new byte[0]);
        }
        if (adapter.isDiscovering()) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        }
    }

    /**
     * Serves the classic RFCOMM link: the socket that the app opens to this sled carries the RFID
     * module's frames too. Call before the app connects.
     */
    public void listenRfcomm() throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP);
        ShadowBluetoothSocket s = shadowOf(socket);
        rfcommIn = s.getOutputStreamSink();
        rfcommOut = s.getInputStreamFeeder();
        thread.scheduleWithFixedDelay(this::pollRfcomm, 5, 5, TimeUnit.MILLISECONDS);
    }

    /** Stops the sled's thread. */
    public void close() {
        thread.shutdownNow();
    }

    private void pollRfcomm() {
        try {
            int n = rfcommIn.available();
            if (n > 0) {
                byte[] b = new byte[n];
                n = rfcommIn.read(b);
                answerOnRfcomm = true;
                module.receive(Arrays.copyOf(b, n));
            }
        } catch (IOException e) {
            // the app closed its end; nothing more comes
        }
    }

    private void onNewGatt(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        BluetoothGattCallback appCallback = sg.getGattCallback();
        sg.setGattCallback(new Tap(appCallback));
        for (BluetoothGattService s : new BluetoothGattService[] {rfidService, batteryService, infoService}) {
            sg.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    sg.allowCharacteristicNotification(c);
                }
            }
        }
        thread.schedule(() -> {
            if (!inRange) {
                appCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            gatt = g;
            app = appCallback;
            notifying.clear();
            answerOnRfcomm = false;
            sg.notifyConnection(mac);
        }, 20, TimeUnit.MILLISECONDS);
    }

    /** Sits between the GATT shadow and the app's callback to see what the app writes. */
    private class Tap extends BluetoothGattCallback {
        private final BluetoothGattCallback inner;

        Tap(BluetoothGattCallback inner) {
            this.inner = inner;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                run(() -> {
                    if (gatt == g) {
                        gatt = null;
                    }
                });
            }
            inner.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            inner.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] v = c.getValue().clone();
            final UUID uuid = c.getUuid();
            run(() -> written(uuid, v));
            inner.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            inner.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD)) {
                final UUID uuid = d.getCharacteristic().getUuid();
                final boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                run(() -> {
                    if (on) {
                        notifying.add(uuid);
                    } else {
                        notifying.remove(uuid);
                    }
                });
            }
            inner.onDescriptorWrite(g, d, status);
        }
    }

    /** What the app wrote, on the sled's thread. */
    private void written(UUID uuid, byte[] v) {
        if (uuid.equals(HoneyCMDHelper.UUID_RFID_WRITE_CMD)) {
            if (!module.isMidFrame() && (v.length == 6 || v.length == 8) && v[0] == 0x55 && v[v.length - 1] == (byte) 0xAA) {
                authPacket(v);
            } else {
                answerOnRfcomm = false;
                module.receive(v);
            }
        } else if (uuid.equals(HoneyCMDHelper.UUID_HONEY_WRITE_CMD)) {
            sledCommand(v);
        }
    }

    /** A frame of HoneyCMDHelper.generateCMD; a malformed one is ignored. */
    private void sledCommand(byte[] v) {
        if (v.length < 5 || v[0] != HoneyCMDHelper.CMD_HEAD || v[v.length - 1] != HoneyCMDHelper.CMD_TAIL
                || (v[1] & 0xFF) != v.length - 4) {
            return;
        }
        byte check = 0;
        for (int i = 1; i < v.length - 2; i++) {
            check ^= v[i];
        }
        if (check != v[v.length - 2]) {
            return;
        }
        byte[] args = Arrays.copyOfRange(v, 3, v.length - 2);
        switch (v[2]) {
            case HoneyCMDHelper.CMD_BEEPER:
                lastBeeper = args;
                break;
            case HoneyCMDHelper.CMD_LED:
                ledBlinking = args.length > 0 && args[0] == 1;
                break;
            case HoneyCMDHelper.CMD_BLUETOOTH_FOTA:
                bluetoothFotaStarted = args.length > 0 && args[0] == 1;
                break;
            case HoneyCMDHelper.CMD_READ_FLASH:
                flashResult();
                break;
            case HoneyCMDHelper.CMD_WRITE_FLASH:
                synchronized (this) {
                    System.arraycopy(args, 0, flash, 0, Math.min(args.length, FLASH_USER_AREA));
                }
                flashResult();
                break;
            default:
                break;
        }
    }

    private synchronized void flashResult() {
        byte[] result = new byte[2 + FLASH_USER_AREA];
        result[0] = 0x55;
        result[1] = (byte) 0xAA;
        System.arraycopy(flash, 0, result, 2, FLASH_USER_AREA);
        value(rfidService, HoneyCMDHelper.UUID_HONEY_FLASH_OPT_RESULT, result);
    }

    /** SecurityGuard's handshake, device half. */
    private void authPacket(byte[] v) {
        if (authAnswer == AuthAnswer.SILENT) {
            return;
        }
        if (v.length == 6) {
            byte[] proof = proof(Arrays.copyOfRange(v, 1, 5));
            if (authAnswer == AuthAnswer.WRONG) {
                proof[0] ^= 0x5A;
            }
            deviceAuthVariable = random.nextInt();
            byte[] answer = ByteBuffer.allocate(12).put((byte) 0x55).put(proof).putInt(deviceAuthVariable).put((byte) 0xAA).array();
            notifyApp(RFID_READ, answer);
        } else {
            byte[] expected = proof(ByteBuffer.allocate(4).putInt(deviceAuthVariable).array());
            appAuthenticated = Arrays.equals(expected, Arrays.copyOfRange(v, 1, 7));
        }
    }

    private static byte[] proof(byte[] variable) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(variable);
            sha1.update(AUTH_SALT);
            return Arrays.copyOf(sha1.digest(), 6);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void moduleOutput(byte[] frame) {
        if (answerOnRfcomm) {
            try {
                rfcommOut.write(frame);
                rfcommOut.flush();
            } catch (IOException e) {
                // the app closed its end
            }
            return;
        }
        for (int off = 0; off < frame.length; off += NOTIFY_SIZE) {
            notifyApp(RFID_READ, Arrays.copyOfRange(frame, off, Math.min(frame.length, off + NOTIFY_SIZE)));
        }
    }

    private void button(byte key, int state) {
        run(() -> notifyApp(HoneyCMDHelper.UUID_HANDLER_BTN, new byte[] {key, (byte) state}));
    }

    /** A notification, on the sled's thread, if the app has switched them on for uuid. */
    private void notifyApp(UUID uuid, byte[] value) {
        if (gatt == null || !notifying.contains(uuid)) {
            return;
        }
        BluetoothGattCharacteristic c = rfidService.getCharacteristic(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }

    private static void addCharacteristic(BluetoothGattService s, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(new byte[0]);
        s.addCharacteristic(c);
    }

    private static void value(BluetoothGattService s, UUID uuid, byte[] v) {
        s.getCharacteristic(uuid).setValue(v);
    }

    private void run(Runnable r) {
        thread.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }
}

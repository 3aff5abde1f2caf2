package com.miderix.api.cls;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.honeywell.HoneyCMDHelper;
import com.honeywell.HoneyCallback;
import com.honeywell.rfidservice.utils.Log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The BLE GATT client of the sled. GATT operations run one at a time and each waits for its
 * callback. Link, write and data events go to eobject; the link also announces itself with the
 * local broadcasts HON_RFID_DEV_CONNECTED (once the services are discovered) and
 * HON_RFID_DEV_DISCONNECTED, each with the String extra "mac".
 */
public class BlueTooth4_C {
	private static final String TAG = "BlueTooth4_C";
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Payload of one ATT write with the default MTU. */
	private static final int FRAME_SIZE = 20;
	private static final int OP_TIMEOUT = 2000;
	private static final int DISCONNECT_TIMEOUT = 1000;

	public static String STATE_CONNECTED = "STATE_CONNECT";
	public static String STATE_DISCONNECTED = "STATE_DISCONNECT";
	public static String STATE_WRITESUS = "STATE_WRITESUS";
	private static final String STATE_NOT_RIGHT = "status not right";

	public static UUID UUID_BLH_COMMUNICATIONDATASEVICE;
	public static UUID UUID_BLH_COMMUNICATIONDATANOTITY_READ;
	public static UUID UUID_BLH_COMMUNICATIONDATANOTITY_WRITE;
	public static UUID UUID_BLH_COMMUNICATIONDATANOTITY_PASS;
	/** Further characteristics whose notifications are data. */
	public List<UUID> UUID_BLH_COMMUNICATIONDATANOTITY_READ_List = new CopyOnWriteArrayList<UUID>();

	BLEEventSourceObject eobject;

	private final BluetoothAdapter mAdapter;
	private final Context mContext;
	private final LocalBroadcastManager mBroadcastMgr;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/** Guards mGatt against callbacks of a link object that has been replaced. */
	private final Object mLinkLock = new Object();
	private BluetoothGatt mGatt;
	private String mAddress;
	private volatile boolean mConnected;
	private volatile boolean mServicesDiscovered;
	private volatile CountDownLatch mLinkDown;

	private final Object mOpLock = new Object();
	private volatile CountDownLatch mOpDone;
	private volatile boolean mOpOk;
	private volatile byte[] mReadValue;

	private volatile HoneyCallback mHoneyCallback;
	private volatile int mCurrentMode;
	private volatile boolean mExpandCMD;
	private final AtomicLong mRevdDataCount = new AtomicLong();

	public BlueTooth4_C(BluetoothAdapter adapter, Context ctx) {
		mAdapter = adapter;
		mContext = ctx;
		mBroadcastMgr = LocalBroadcastManager.getInstance(ctx);
	}

	public class BLEDataEvent extends EventObject {
		/** @param source a byte[] of data, or a String naming a state */
		public BLEDataEvent(Object source) {
			super(source);
		}
	}

	public abstract class BleDataEventListener implements java.util.EventListener {
		public abstract void fireCusEvent(BLEDataEvent e);
	}

	public class BLEEventSourceObject {
		private final CopyOnWriteArrayList<BleDataEventListener> mListeners = new CopyOnWriteArrayList<BleDataEventListener>();

		public void addBleDataEventListener(BleDataEventListener l) {
			mListeners.addIfAbsent(l);
		}

		public void delBleDataEventListener(BleDataEventListener l) {
			mListeners.remove(l);
		}

		void notifies(BLEDataEvent e) {
			for (BleDataEventListener l : mListeners) {
				l.fireCusEvent(e);
			}
		}
	}

	public class BLEServices {
		final String uuid;
		final List<BLECharater> characters;

		public BLEServices(String uuid, List<BLECharater> characters) {
			this.uuid = uuid;
			this.characters = characters;
		}
	}

	public class BLECharater {
		final String uuid;
		final String name;

		public BLECharater(String uuid, String name) {
			this.uuid = uuid;
			this.name = name;
		}
	}

	public void setHoneyCallback(HoneyCallback cb) {
		mHoneyCallback = cb;
	}

	/** 0 is RFID mode, 1 scanner mode. */
	public int getCurrentMode() {
		return mCurrentMode;
	}

	public void setCurrentMode(int mode) {
		mCurrentMode = mode;
	}

	public void setExpandCMDState(boolean enable) {
		mExpandCMD = enable;
	}

	public boolean getExpandCMDState() {
		return mExpandCMD;
	}

	public void ResetRevdDatacount() {
		mRevdDataCount.set(0);
	}

	/**
	 * Starts a connection; the result comes as events and broadcasts. Any earlier link is
	 * closed first. Returns 0 when the request was accepted, -1 otherwise.
	 */
	public int ConnectBth(String address, boolean addressChanged) {
		if (mAdapter == null || !mAdapter.isEnabled() || address == null
				|| !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.e(TAG, "Cannot connect to " + address);
			return -1;
		}
		DisconnectBth();
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		synchronized (mLinkLock) {
			mAddress = address;
			mGatt = device.connectGatt(mContext, false, mGattCallback);
			return mGatt == null ? -1 : 0;
		}
	}

	/** Connects again to the address of the last ConnectBth, or returns -1 if there was none. */
	public int ReConnect() {
		return mAddress == null ? -1 : ConnectBth(mAddress, false);
	}

	/**
	 * Ends the link. A live link reports its end as on any disconnect; a link that never came up
	 * is only closed.
	 */
	public int DisconnectBth() {
		BluetoothGatt gatt;
		CountDownLatch down;
		synchronized (mLinkLock) {
			gatt = mGatt;
			if (gatt == null) {
				return 0;
			}
			if (!mConnected) {
				mGatt = null;
				gatt.close();
				return 0;
			}
			down = new CountDownLatch(1);
			mLinkDown = down;
		}
		gatt.disconnect();
		try {
			down.await(DISCONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		onLinkDown(gatt, BluetoothGatt.GATT_SUCCESS);
		return 0;
	}

	/**
	 * The services of the link, discovering them first if needed; null when none are found within
	 * ms milliseconds.
	 */
	public List<BluetoothGattService> FindService(int ms) {
		BluetoothGatt gatt = mGatt;
		if (gatt == null || !mConnected) {
			return null;
		}
		if (!mServicesDiscovered) {
			gatt.discoverServices();
		}
		long end = System.currentTimeMillis() + ms;
		synchronized (mLinkLock) {
			long left;
			while (!mServicesDiscovered && (left = end - System.currentTimeMillis()) > 0) {
				try {
					mLinkLock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
		List<BluetoothGattService> services = gatt.getServices();
		return mServicesDiscovered && !services.isEmpty() ? services : null;
	}

	/** The discovered services; empty, never null, without a link. */
	public List<BluetoothGattService> getSupportedGattServices() {
		BluetoothGatt gatt = mGatt;
		return gatt == null ? new ArrayList<BluetoothGattService>() : gatt.getServices();
	}

	/** Turns notifications of c on or off and waits until the sled has taken the change. */
	public void setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
		final BluetoothGatt gatt = mGatt;
		if (gatt == null || c == null || !gatt.setCharacteristicNotification(c, enable)) {
			return;
		}
		final BluetoothGattDescriptor d = c.getDescriptor(CCCD);
		if (d == null) {
			return;
		}
		final byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
		runOp(new Op() {
			@Override
			public boolean start() {
				return d.setValue(value) && gatt.writeDescriptor(d);
			}
		});
	}

	/**
	 * Writes len bytes of data to c in one ATT write and waits for it to be acknowledged. Returns
	 * false without a link or characteristic, or when the write fails.
	 */
	public boolean SendData(final BluetoothGattCharacteristic c, byte[] data, int off, int len) {
		final BluetoothGatt gatt = mGatt;
		if (gatt == null || c == null) {
			return false;
		}
		final byte[] value = new byte[len];
		System.arraycopy(data, off, value, 0, len);
		return runOp(new Op() {
			@Override
			public boolean start() {
				return c.setValue(value) && gatt.writeCharacteristic(c);
			}
		});
	}

	/** Writes value to a characteristic, in as many ATT writes as its length needs. */
	public boolean writeCharacteristic(byte[] value, UUID service, UUID characteristic) {
		BluetoothGattCharacteristic c = findCharacteristic(service, characteristic);
		if (c == null) {
			return false;
		}
		int off = 0;
		do {
			int len = Math.min(FRAME_SIZE, value.length - off);
			if (!SendData(c, value, off, len)) {
				return false;
			}
			off += len;
		} while (off < value.length);
		return true;
	}

	/** Reads a characteristic; the list is empty when it is missing or the read fails. */
	public List<Byte> readCharacteristic(UUID service, UUID characteristic) {
		List<Byte> out = new ArrayList<Byte>();
		final BluetoothGattCharacteristic c = findCharacteristic(service, characteristic);
		final BluetoothGatt gatt = mGatt;
		if (c == null || gatt == null) {
			return out;
		}
		synchronized (mOpLock) {
			mReadValue = null;
			boolean ok = runOp(new Op() {
				@Override
				public boolean start() {
					return gatt.readCharacteristic(c);
				}
			});
			if (ok && mReadValue != null) {
				for (byte b : mReadValue) {
					out.add(b);
				}
			}
		}
		return out;
	}

	private BluetoothGattCharacteristic findCharacteristic(UUID service, UUID characteristic) {
		BluetoothGatt gatt = mGatt;
		BluetoothGattService s = (gatt == null || service == null) ? null : gatt.getService(service);
		return (s == null || characteristic == null) ? null : s.getCharacteristic(characteristic);
	}

	private interface Op {
		boolean start();
	}

	/** Starts one GATT operation and waits for its callback. */
	private boolean runOp(Op op) {
		synchronized (mOpLock) {
			CountDownLatch done = new CountDownLatch(1);
			mOpOk = false;
			mOpDone = done;
			try {
				if (!op.start() || !done.await(OP_TIMEOUT, TimeUnit.MILLISECONDS)) {
					return false;
				}
				return mOpOk;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			} finally {
				mOpDone = null;
			}
		}
	}

	private void opFinished(boolean ok) {
		CountDownLatch done = mOpDone;
		if (done != null) {
			mOpOk = ok;
			done.countDown();
		}
	}

	private boolean isCurrent(BluetoothGatt gatt) {
		synchronized (mLinkLock) {
			return gatt == mGatt;
		}
	}

	private void fire(Object source) {
		BLEEventSourceObject o = eobject;
		if (o != null) {
			o.notifies(new BLEDataEvent(source));
		}
	}

	private void broadcast(String action, String mac) {
		mBroadcastMgr.sendBroadcast(new Intent(action).putExtra("mac", mac));
	}

	/** Handles the end of the link gatt once, whether reported by the stack or by DisconnectBth. */
	private void onLinkDown(BluetoothGatt gatt, int status) {
		CountDownLatch down;
		synchronized (mLinkLock) {
			if (gatt != mGatt) {
				return;
			}
			mGatt = null;
			mConnected = false;
			mServicesDiscovered = false;
			down = mLinkDown;
			mLinkDown = null;
		}
		gatt.close();
		opFinished(false);
		if (status != BluetoothGatt.GATT_SUCCESS) {
			fire(STATE_NOT_RIGHT);
		}
		fire(STATE_DISCONNECTED);
		broadcast("HON_RFID_DEV_DISCONNECTED", gatt.getDevice().getAddress());
		if (down != null) {
			down.countDown();
		}
	}

	/** Trigger and mode button, delivered to the HoneyCallback on the main thread. */
	private void onButton(byte[] v) {
		final HoneyCallback cb = mHoneyCallback;
		if (cb == null || v.length < 2) {
			return;
		}
		final boolean pressed = v[1] != 0;
		final boolean rfid = mCurrentMode == 0;
		if (v[0] == HoneyCMDHelper.BTN_TRIGGER) {
			postToMain(new Runnable() {
				@Override
				public void run() {
					if (rfid) {
						if (pressed) {
							cb.onInventoryBegin();
						} else {
							cb.onInventoryStop();
						}
					} else if (pressed) {
						cb.onScanBegin();
					} else {
						cb.onScanStop();
					}
				}
			});
		} else if (v[0] == HoneyCMDHelper.BTN_MODE && pressed) {
			postToMain(new Runnable() {
				@Override
				public void run() {
					cb.onModeSwitch(mCurrentMode == 0 ? 1 : 0);
				}
			});
		}
	}

	private void postToMain(final Runnable r) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} catch (RuntimeException e) {
					Log.e(TAG, "Button event failed: " + e);
				}
			}
		});
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
			if (!isCurrent(gatt)) {
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				fire(STATE_CONNECTED);
				gatt.discoverServices();
			} else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
				onLinkDown(gatt, status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (!isCurrent(gatt) || status != BluetoothGatt.GATT_SUCCESS || mServicesDiscovered) {
				return;
			}
			synchronized (mLinkLock) {
				mServicesDiscovered = true;
				mLinkLock.notifyAll();
			}
			broadcast("HON_RFID_DEV_CONNECTED", gatt.getDevice().getAddress());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			if (!isCurrent(gatt)) {
				return;
			}
			opFinished(status == BluetoothGatt.GATT_SUCCESS);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				fire(STATE_WRITESUS);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			if (!isCurrent(gatt)) {
				return;
			}
			byte[] v = c.getValue();
			mReadValue = v == null ? null : v.clone();
			opFinished(status == BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			if (isCurrent(gatt)) {
				opFinished(status == BluetoothGatt.GATT_SUCCESS);
			}
		}

		/**
		 * Button notifications drive the HoneyCallback. On the RFID read characteristic, a
		 * notification that begins with 0x55 and ends with 0xAA is SecurityGuard's authentication
		 * data; everything else there, and on the pass and extra read characteristics, is data.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			byte[] v = c.getValue();
			if (!isCurrent(gatt) || v == null || v.length == 0) {
				return;
			}
			v = v.clone();
			UUID uuid = c.getUuid();
			if (uuid.equals(HoneyCMDHelper.UUID_HANDLER_BTN)) {
				onButton(v);
			} else if (uuid.equals(UUID_BLH_COMMUNICATIONDATANOTITY_READ) && v[0] == 0x55
					&& v[v.length - 1] == (byte) 0xAA) {
				mBroadcastMgr.sendBroadcast(new Intent("HON_RFID_RECV_AUTH_DATA").putExtra("data", v));
			} else if (uuid.equals(UUID_BLH_COMMUNICATIONDATANOTITY_READ)
					|| uuid.equals(UUID_BLH_COMMUNICATIONDATANOTITY_PASS)
					|| UUID_BLH_COMMUNICATIONDATANOTITY_READ_List.contains(uuid)) {
				mRevdDataCount.addAndGet(v.length);
				fire(v);
			}
		}
	};
}

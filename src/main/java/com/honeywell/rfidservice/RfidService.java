/*
 * Runs a bound Android service that owns one Bluetooth link to an RFID module and exposes it to
 * clients through MyBinder. Link events arrive as local broadcasts. On connect, the service marks
 * the device verified, retries service discovery and reads a region and frequency bitmap from the
 * module's flash. createReader builds a library Reader on a background thread and injects it into
 * the shared RfidReader through reflection, and whichever of the reader or the flash record is
 * ready last pushes the region and enabled frequencies into the reader. With auto reconnect on, a
 * ConnectionDaemon retries the link after each disconnect and recreates the reader after each
 * reconnect.
 */
package com.honeywell.rfidservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miderix.api.cls.BlueTooth4_C;
import com.miderix.api.cls.Comm_Bluetooth;
import com.honeywell.HoneyCMDHelper;
import com.honeywell.rfidservice.rfid.FreqHopTable;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.RfidReaderException;
import com.honeywell.rfidservice.utils.FotaUtil;
import com.honeywell.rfidservice.utils.Log;
import com.norrilin.HardWareDetector;
import com.norrilin.ParamNames;
import com.norrilin.Reader;
import com.norrilin.ReaderType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RfidService extends Service {
	private static final String TAG = "RfidService";
	private static final int AUTH_PHASE_SEND_VARIABLE = 0;
	private static final int AUTH_PHASE_SEND_AUTH_DATA = 1;
	/**
	 * The single binder handed to every client in onBind, so all clients share the same link,
	 * reader and listener set.
	 */
	private MyBinder mBinder = new MyBinder();
	private LocalBroadcastManager mLocalBroadcastMgr;

	/**
	 * The connection-state value set by setState and returned by getState; getConnectionState does
	 * not read it and asks the Bluetooth layer instead.
	 */
	private Connector mConnector;
	private ConnectionState mState;
	/**
	 * True between a connected and a disconnected event; isConnected returns it, and it gates
	 * reader creation and firmware update.
	 */
	private boolean mDeviceVerified;

	/**
	 * Guarded by its own monitor; every add, remove and notification loop synchronizes on it.
	 */
	private Set<EventListener> mEventListenerSet = new HashSet<>();

	private RfidReader mReader = new RfidReader(); // build this object here for
													// using methods which are
													// related to frequency
													// information

	private String mPrevConnectedMac;
	/**
	 * Read and written under the RfidService.this lock, together with mConnDaemonRunning and
	 * mConnDaemon.
	 */
	private boolean mAutoReconnect = false;
	private boolean mConnDaemonRunning = false;
	/**
	 * Non-null only while mConnDaemonRunning is true; stopConnectionDaemon clears both together.
	 */
	private ConnectionDaemon mConnDaemon;

	// UUIDs
	public static final String SERVICE_STR = "e093f3b5-00a3-a9e5-9eca-40016e0edc24";
	/**
	 * Passed with SERVICE_STR to SetServiceUUIDs each time the Bluetooth services are selected
	 * after discovery.
	 */
	public static final String READ_CHAR_STR = "e093f3b5-00a3-a9e5-9eca-40026e0edc24";
	public static final String WRITE_CHAR_STR = "e093f3b5-00a3-a9e5-9eca-40036e0edc24";

	/**
	 * Forwards client calls to the service; several methods talk to mComm_Bluetooth directly, so
	 * they assume onCreate has already run init().
	 */
	public class MyBinder extends Binder {
		public boolean connect(Object connInfo) {
			return RfidService.this.connect(connInfo);
		}

		public boolean disconnect() {
			return RfidService.this.disconnect();
		}

		/**
		 * Enabling starts a daemon only if the reader is already usable; otherwise onReaderCreated
		 * starts it after the next successful reader creation. The daemon constructor throws if
		 * mPrevConnectedMac is still null, which is the case until connect() has succeeded once.
		 */
		public void setAutoReconnect(boolean autoReconnect) {
			Log.i(TAG, "setAutoReconnect(" + autoReconnect + ")");
			synchronized (RfidService.this) {
				mAutoReconnect = autoReconnect;

				if (mAutoReconnect) {
					if (mReader.available() && !mConnDaemonRunning) { // 如果蓝牙连接和RFID模块都已就绪了，而且并没有该模块已运行，则创建连接监控辅助模块
						Log.i(TAG, "Create connection daemon.");
						mConnDaemonRunning = true;
						mConnDaemon = new ConnectionDaemon(mPrevConnectedMac, mHandler);
					}
				} else {
					stopConnectionDaemon();
				}
			}
		}

		/**
		 * Listeners are called while this set's lock is held, so a callback that adds or removes a
		 * listener changes the set during its own iteration.
		 */
		public void addEventListener(EventListener l) {
			synchronized (mEventListenerSet) {
				mEventListenerSet.add(l);
			}
		}

		public void removeEventListener(EventListener l) {
			synchronized (mEventListenerSet) {
				mEventListenerSet.remove(l);
			}
		}

		public ConnectionState getConnectionState() {
			return RfidService.this.getConnectionState();
		}

		public boolean isConnected() {
			return RfidService.this.isConnected();
		}

		public void createReader() {
			RfidService.this.createReader(true);
		}

		public boolean readerAvailable() {
			return mReader != null && mReader.available();
		}

		public void setTriggerMode(TriggerMode mode) {
			RfidService.this.setTriggerMode(mode);
		}

		public TriggerMode getTriggerMode() {
			// Mode 0 maps to RFID and every other value to barcode scanning, matching
			// setTriggerMode, which writes 0 or 1.
			return mComm_Bluetooth.getCurrentMode() == 0 ? TriggerMode.RFID
					: TriggerMode.BARCODE_SCAN;
		}

		public boolean setBeeper(boolean on, int freq, int vol) {
			// freq and vol are narrowed to a byte, so only the low 8 bits are sent; for example
			// 300 becomes 44.
			return (mComm_Bluetooth.setBeeper(on ? (byte) 1 : (byte) 0,
					(byte) freq, (byte) vol));
		}

		public String getBatteryLevel() {
			return mComm_Bluetooth.getBatteryLevel();
		}

		public float getBatteryTemperature() {
			// A null or non-numeric string makes valueOf throw, and the catch turns that into 0,
			// so 0 also means "unreadable".
			String str = mComm_Bluetooth.getBatteryTemperature();
			try {
				return Float.valueOf(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		public int getBatteryChargeCycle() {
			// Parse failures return 0 in the same way as the battery temperature.
			String str = mComm_Bluetooth.getBatteryChargeCycle();
			try {
				return Integer.valueOf(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		public String getBLEModuleSwVersion() {
			return mComm_Bluetooth.getBLEModuleSwVersion();
		}

		public String getBLEModuleHwVersion() {
			return mComm_Bluetooth.getBLEModuleHwVersion();
		}

		public boolean updateBluetoothFirmware() {
			return mComm_Bluetooth.doBluetoothFotaUpdate(); // 模块固件升级
		}

		public boolean setLEDBlink(boolean on_off) {
			// 设置LED指示灯的闪烁
			byte temp = 0;
			if (on_off == true) {
				temp = 1;
			} else {
				temp = 0;
			}

			return mComm_Bluetooth.setLEDBlink(temp);

		}

		/**
		 * 对RFID模块进行固件升级
		 * 
		 * @param filePath
		 *            固件文件路径
		 * @param listener
		 *            固件升级回调
		 * @return 函数调用是否成功
		 */
		public boolean firmwareUpdate(String filePath, RfidFirmwareUpdateListener listener) {
			return RfidService.this.firmwareUpdate(filePath, listener);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The reconnect daemon and pending handler callbacks are stopped, the link is closed and
		// the receiver registered in init() is removed. Unregister errors are only printed.
		disconnect();
		// Clears pending daemon retries and the delayed flash read, so neither runs after the
		// service is gone.
		mHandler.removeCallbacksAndMessages(null);
		if (mSecurityGuard != null) {
			mSecurityGuard.release(); // release resource
		}

		try {
			mLocalBroadcastMgr.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private SecurityGuard mSecurityGuard;

	private void init() {
		// Created first so that onDestroy can release it.
		mSecurityGuard = new SecurityGuard(this);

		setState(ConnectionState.STATE_DISCONNECTED);

		// The two HON_RFID_DEV actions drive the connection state, and the other three only
		// forward trigger and mode events to listeners.
		IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter.addAction("HON_RFID_DEV_CONNECTED");
		broadcastFilter.addAction("HON_RFID_DEV_DISCONNECTED");
		broadcastFilter.addAction(HoneyCMDHelper.ACTION_HONEY_BEGIN_INVENTORY);
		broadcastFilter.addAction(HoneyCMDHelper.ACTION_HONEY_STOP_INVENTORY);
		broadcastFilter.addAction(HoneyCMDHelper.ACTION_HONEY_MODE_SWITCH);

		mLocalBroadcastMgr = LocalBroadcastManager.getInstance(this);
		mLocalBroadcastMgr.registerReceiver(mBroadcastReceiver, broadcastFilter);

		mComm_Bluetooth = new Comm_Bluetooth(this);
	}

	/**
	 * 连接到RFID模块
	 * 
	 * @param connectInfo
	 *            与RFID模块的连接标识信息(目前只支持MAC地址，其它的尚未支持)
	 * @return 连接请求函数是否成功调用
	 */
	private boolean connect(Object connectInfo) {
		// A true result means only that the connect request was accepted with return code 0; the
		// connected state is set later, when the HON_RFID_DEV_CONNECTED broadcast arrives.
		if (connectInfo == null) {
			Log.e(TAG, "MAC address can't be null!");
			return false;
		}
		
		if(connectInfo instanceof String == false) {
			Log.e(TAG, "Parameter should be a String object.");
			return false;			
		}
		
		Log.i(TAG, "connect(" + connectInfo + ")");

		int ret = mComm_Bluetooth.Connect((String)connectInfo, 4);
		if(ret != 0) {
			Log.e(TAG,"connect()    ret = " + ret);
			return false;
		}
		// Stored only on success; the reconnect daemon reuses this address.
		mPrevConnectedMac = (String) connectInfo;
		return true;
	}

	/**
	 * 与RFID模块断开连接
	 * 
	 * @return
	 */
	public boolean disconnect() {
		Log.i(TAG, "disconnect()");

		// The daemon is stopped first so that the disconnected broadcast caused by this call does
		// not schedule a reconnect.
		stopConnectionDaemon();
		setSilionReader(null);
		return (mComm_Bluetooth.DisConnect() == 0);
	}

	public void setState(ConnectionState state) {
		mState = state;
	}

	public ConnectionState getState() {
		return mState;
	}

	/**
	 * 与RFID模块进行进行连接的监听接口
	 */
	private ConnectionListener mConnListener = new ConnectionListener() {
		@Override
		public void onConnected(Object connInfo) {
			setState(ConnectionState.STATE_CONNECTED);
			mDeviceVerified = true;

			synchronized (mEventListenerSet) {
				if (mEventListenerSet.size() > 0) {
					Iterator<EventListener> iter = mEventListenerSet.iterator();
					while (iter.hasNext()) {
						EventListener el = iter.next();
						el.onDeviceConnected(connInfo);
					}
				}
			}
		}

		@Override
		public void onDisconnected(Object connInfo) {
			setState(ConnectionState.STATE_DISCONNECTED);
			mDeviceVerified = false;

			synchronized (mEventListenerSet) {
				if (mEventListenerSet.size() > 0) {
					Iterator<EventListener> iter = mEventListenerSet.iterator();
					while (iter.hasNext()) {
						EventListener el = iter.next();
						el.onDeviceDisconnected(connInfo);
					}
				}
			}
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive " + action);

			// On connect, listeners are told first, then the daemon (which recreates the reader),
			// then the flash read is scheduled and service discovery is retried in the background.
			if ("HON_RFID_DEV_CONNECTED".equals(action)) {
				setState(ConnectionState.STATE_CONNECTED);
				mDeviceVerified = true;

				String mac = intent.getStringExtra("mac");
				Log.i(TAG, "Device connected: " + mac + "    listener.size=" + mEventListenerSet.size());
				synchronized (mEventListenerSet) {
					if (mEventListenerSet.size() > 0) {
						Iterator<EventListener> iter = mEventListenerSet.iterator();
						while (iter.hasNext()) {
							EventListener el = iter.next();
							el.onDeviceConnected(mac);
						}
					}
				}

				synchronized (RfidService.this) {
					if (mConnDaemonRunning) {
						mConnDaemon.onConnected();
					}
				}

				readFrequencyInfoFromFlash();

				// Tries up to 8 times and stops at the first attempt where discovery returns at
				// least one service and the UUIDs are accepted. Exceptions count as a failed
				// attempt.
				new Thread(new Runnable() { // 以下这段代码用于在获取限定蓝牙服务时出现错误的情况时，进行多次重复获取尝试
					@Override
					public void run() {
						for (int i = 0; i < 8; i++) {
							try {
								synchronized (mFindServicesLock) { // 连接建立时，执行服务扫描
									List<BlueTooth4_C.BLEServices> l = mComm_Bluetooth.FindServices(200);
									if (l != null && l.size() > 0) {
										boolean ret = mComm_Bluetooth.SetServiceUUIDs(SERVICE_STR, READ_CHAR_STR,
												WRITE_CHAR_STR);
										if (ret == true) {
											break;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			} else if ("HON_RFID_DEV_DISCONNECTED".equals(action)) {
				setState(ConnectionState.STATE_DISCONNECTED);
				mDeviceVerified = false;

				// Detaches the library reader and resets the trigger mode before listeners hear of
				// the disconnect, so callbacks see a reader that is not usable.
				setSilionReader(null);
				setTriggerMode(TriggerMode.RFID);

				String mac = intent.getStringExtra("mac");
				Log.i(TAG, "Device disconnected: " + mac + "    listener.size=" + mEventListenerSet.size());
				synchronized (mEventListenerSet) {
					if (mEventListenerSet.size() > 0) {
						Iterator<EventListener> iter = mEventListenerSet.iterator();
						while (iter.hasNext()) {
							EventListener el = iter.next();
							el.onDeviceDisconnected(mac);
						}
					}
				}

				synchronized (RfidService.this) {
					if (mConnDaemonRunning) {
						mConnDaemon.onDisconnected();
					}
				}
			} else if (HoneyCMDHelper.ACTION_HONEY_BEGIN_INVENTORY.equals(action)) {
				synchronized (mEventListenerSet) {
					if (mEventListenerSet.size() > 0) {
						Iterator<EventListener> iter = mEventListenerSet.iterator();
						while (iter.hasNext()) {
							EventListener el = iter.next();
							el.onRfidTriggered(true);
						}
					}
				}
			} else if (HoneyCMDHelper.ACTION_HONEY_STOP_INVENTORY.equals(action)) {
				synchronized (mEventListenerSet) {
					if (mEventListenerSet.size() > 0) {
						Iterator<EventListener> iter = mEventListenerSet.iterator();
						while (iter.hasNext()) {
							EventListener el = iter.next();
							el.onRfidTriggered(false);
						}
					}
				}
			} else if (HoneyCMDHelper.ACTION_HONEY_MODE_SWITCH.equals(action)) {
				// A missing extra defaults to 0, which is reported as RFID mode.
				int curMode = intent.getIntExtra("mode", 0);

				synchronized (mEventListenerSet) {
					if (mEventListenerSet.size() > 0) {
						Iterator<EventListener> iter = mEventListenerSet.iterator();
						while (iter.hasNext()) {
							EventListener el = iter.next();
							el.onTriggerModeSwitched(curMode == 0 ? TriggerMode.RFID : TriggerMode.BARCODE_SCAN);
						}
					}
				}
			}
		}
	};

	/**
	 * 获取RFID模块的连接状态
	 * 
	 * @return RFID模块的连接状态
	 */
	private ConnectionState getConnectionState() {
		// A link that is up but not yet verified by a connected event reports CONNECTING; any
		// state value other than the three handled ones reports DISCONNECTED.
		int st = mComm_Bluetooth.ConnectState();
			if ( st == Comm_Bluetooth.CONNECTED){
				if (mDeviceVerified) {
					return ConnectionState.STATE_CONNECTED;
				} else {
					return ConnectionState.STATE_CONNECTING;
				}
			} else if (st == Comm_Bluetooth.CONNECTING) {
				return ConnectionState.STATE_CONNECTING;
			} else if (st == Comm_Bluetooth.DISCONNECTED){
				return ConnectionState.STATE_DISCONNECTED;
			}
			return ConnectionState.STATE_DISCONNECTED;
	}

	private boolean isConnected() {
		return mDeviceVerified;
	}

	public Comm_Bluetooth mComm_Bluetooth;

	private void setTriggerMode(TriggerMode mode) {
		mComm_Bluetooth.setCurrentMode(mode == TriggerMode.RFID ? 0 : 1);
	}

	/**
	 * Does nothing unless connected. With newObject false, as the daemon calls it, the existing
	 * RfidReader wrapper is kept and only receives a new library Reader.
	 */
	private void createReader(boolean newObject) {
		if (isConnected()) {
			if (newObject == true) {
				if (mReader != null) {
					mReader.release();
				}
				mReader = new RfidReader();
			}

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Makes three attempts. A failed UUID selection or an exception moves on to
					// the next one; after all three fail, listeners get onReaderCreated(false,
					// null).
					int i = 3;
					boolean succ = false;
					while (i-- > 0) {
						try {
							boolean ret = false;

							synchronized (mFindServicesLock) {
								mComm_Bluetooth.FindServices(2000);
								ret = mComm_Bluetooth.SetServiceUUIDs(SERVICE_STR, READ_CHAR_STR, WRITE_CHAR_STR);
							}

							if (ret == false) {
								continue;
							}

							// Mode 0 is used for normal reading, while firmware update uses mode 2
							// on a separate Reader.
							mComm_Bluetooth.Comm_SetParam(ParamNames.Communication_mode, 0);
							mComm_Bluetooth.SetFrameParams(20, 100);

							Reader r = Reader.Create(ReaderType.AntTypeE.valueOf(1), mComm_Bluetooth);
							setSilionReader(r);

							succ = true;
							break;
						} catch (Exception e) {
							Log.e(TAG, "Exception on create reader: " + e.toString());
							e.printStackTrace();
						}
					}

					try {
						if (succ) {
							// Listeners receive the RfidReader wrapper, not the library Reader
							// that was just injected into it.
							onReaderCreated(true, mReader);
						} else {
							onReaderCreated(false, null);
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception on notify reader created: " + e.toString());
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}

	private void onReaderCreated(boolean succ, RfidReader reader) {
		Log.i(TAG, "onReaderCreated()    succ=" + succ + "    reader=" + reader);

		synchronized (this) {
			if (succ == true) {

				// Any earlier daemon is discarded so that, with auto reconnect on, exactly one
				// fresh daemon watches the address of the last successful connect.
				stopConnectionDaemon();

				if (mAutoReconnect) {
					Log.i(TAG, "Create connection daemon.");
					mConnDaemonRunning = true;
					mConnDaemon = new ConnectionDaemon(mPrevConnectedMac, mHandler);
				}
			} else {
				// A failed creation while the daemon is active drops the link, and disconnect also
				// stops the daemon.
				if (mConnDaemonRunning) { // 判断连接监控模块是否在运行
					disconnect(); // 与RFID模块断开连接
				}
			}
		}

		synchronized (mEventListenerSet) {
			if (mEventListenerSet.size() > 0) {
				Iterator<EventListener> iter = mEventListenerSet.iterator();
				while (iter.hasNext()) {
					EventListener el = iter.next();
					el.onReaderCreated(succ, reader);
				}
			}
		}

		// Runs after every creation attempt; it acts only once the flash record has been read,
		// covering the case where the record arrived before the reader.
		resetRegionFreq();
	}

	/**
	 * Reconnect helper driven by the service: onDisconnected arms a 3000 ms timer, the timer drops
	 * the link and calls connect with the saved address, and a refused request rearms the timer. A
	 * later connected broadcast calls onConnected, which recreates the reader.
	 */
	private class ConnectionDaemon {
		private static final int RECONNECT_RETRY_INTERVAL = 3000;
		private String mac;
		private Handler handler;
		/**
		 * Volatile because stop() can clear it from another thread while a posted runnable checks
		 * it on the Handler thread.
		 */
		private volatile boolean run;

		private Runnable mReconnectRunnable = new Runnable() {
			@Override
			public void run() {
				if (run) {
					Log.i(TAG, "======== Attempt to reconnect ========");

					mComm_Bluetooth.DisConnect(); // 先断开以上次指定的MAC地址重新连接

					if (connect(mac) == false) {
						startTimer();
					}
				}
			}
		};

		/**
		 * @param mac
		 *            不能为空
		 */
		private ConnectionDaemon(String mac, Handler handler) {
			if (mac == null) {
				throw new IllegalArgumentException("The MAC cannot be null!");
			}

			run = true;
			this.mac = mac;
			this.handler = handler;
		}

		private void startTimer() {
			// Removing first keeps at most one retry pending, even when disconnect events repeat.
			stopTimer();
			handler.postDelayed(mReconnectRunnable, RECONNECT_RETRY_INTERVAL);
		}
		private void stopTimer() {
			handler.removeCallbacks(mReconnectRunnable);
		}

		private void stop() {
			run = false;
			stopTimer();
		}

		private void onConnected() {
			if (run) {
				Log.i(TAG, "== Attempt to create reader ==");
				createReader(false);
			}
		}

		private void onDisconnected() {
			if (run) {
				startTimer();
			}
		}
	}

	private void stopConnectionDaemon() {
		Log.i(TAG, "stopConnectionDaemon()");

		synchronized (RfidService.this) {
			mConnDaemonRunning = false;
			if (mConnDaemon != null) {
				mConnDaemon.stop();
				mConnDaemon = null;
			}
		}
	}

	/**
	 * 对RFID模块进行固件升级
	 * 
	 * @param filePath
	 *            固件文件路径
	 * @param listener
	 *            固件升级回调
	 * @return 函数调用是否成功
	 */
	private boolean firmwareUpdate(String filePath, RfidFirmwareUpdateListener listener) {
		// The firmware is copied into the app's external files directory as temp_ota.bin, then
		// loaded from that copy through a separate Reader. True means the load started without an
		// exception; progress is reported to listener.
		File f = getExternalFilesDir("");
		String newPath = f.getPath() + "/temp_ota.bin";
		Log.d(TAG, "Try to save ota file to: " + newPath);
		boolean ret = FotaUtil.saveFirmwareToNewFile(filePath, newPath);
		if (ret == true) {
			if (createReaderForFirmwareUpdate()) {
				try {
					mReaderForFirmwareUpdate.FirmwareLoad(newPath, listener);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.e(TAG, "Failed to create reader for firmware update!");
			}
		} else {
			Log.e(TAG, "Failed to handle the firmware file!");
		}
		return false;
	}

	private Object mFindServicesLock = new Object();
	private Reader mReaderForFirmwareUpdate;

	/**
	 * Only when connected: makes up to three attempts at the same discovery and UUID steps as
	 * createReader, then configures communication mode 2 and the module type before creating the
	 * Reader.
	 */
	private boolean createReaderForFirmwareUpdate() {
		if (isConnected()) {
			int i = 3;
			while (i-- > 0) {
				try {
					boolean ret = false;

					synchronized (mFindServicesLock) {
						mComm_Bluetooth.FindServices(2000);
						ret = mComm_Bluetooth.SetServiceUUIDs(SERVICE_STR, READ_CHAR_STR, WRITE_CHAR_STR);
					}

					if (ret == false) {
						continue;
					}

					mComm_Bluetooth.Comm_SetParam(ParamNames.Communication_mode, 2);
					mComm_Bluetooth.Comm_SetParam(ParamNames.Communication_module, HardWareDetector.Module_Type.MODOULE_SLR5300);

					mComm_Bluetooth.SetFrameParams(20, 100);

					mReaderForFirmwareUpdate = Reader.Create(ReaderType.AntTypeE.valueOf(1), mComm_Bluetooth);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * 以下接口仅用于读取频率表使用
	 */
	private boolean sendReadFlash() {
		// 下发读Flash取结果有两步，先用这个函数下发读flash用户区的命令，然后用getFlashProcessResult()函数读取下读flash的结果
		return mComm_Bluetooth.sendReadFlash();
	}

	/**
	 * The write request is only queued here; its outcome is read afterwards with
	 * getFlashProcessResult.
	 */
	private boolean wirteFlash(byte[] bdata) {
		// 下发写Flash取结果有两步，先用这个函数下发写flash用户区命令，然后用getFlashProcessResult()函数读取下读flash的结果
		return mComm_Bluetooth.wirteFlash(bdata);
	}

	private byte[] getFlashProcessResult() {
		return mComm_Bluetooth.getFlashProcessResult();
	}

	/**
	 * Volatile because it is set on the flash-reading thread and read in resetRegionFreq from
	 * other threads.
	 */
	private volatile boolean mHasReadFlash = false;

	private void readFrequencyInfoFromFlash() {
		Log.d(TAG, "readFrequencyInfoFromFlash()");

		mHasReadFlash = false;
		// Invalidated at once so that a stale region from an earlier device is not used while the
		// new record is pending.
		Common.regionId = -1; // invalidate the region id

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Five attempts, each sending the read, waiting 10 ms and checking the
						// reply, with a 100 ms pause after a bad reply.
						int retryCount = 5;
						boolean succ = false;
						byte[] result = null;

						while (retryCount-- > 0) {
							sendReadFlash();
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							result = getFlashProcessResult();
							Log.hexViewer(TAG, result);
							// a valid result is 34 bytes and starts with 0x55 0xAA
							if (result != null && result.length == 34 && (result[0] & 0xFF) == 0x55 && (result[1] & 0xFF) == 0xAA) {
								succ = true;
								break;
							} else {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

						}

						if (succ) {
							// Byte 2 is the region index; a value not below the number of Region
							// constants is rejected and mHasReadFlash stays false.
							Common.regionId = result[2] & 0xFF;
							if (Common.regionId >= Region.values().length) {
								Log.e(TAG, "Invalid region id: " + Common.regionId);
								return;
							}

							mPropRegionFrequencies = new ArrayList<>();
							int idx = 0;
							int count = 0;
							// Rounds up to whole bytes: a table of 50 entries needs 50/8 = 6 bytes
							// plus one for the remaining 2 entries, so 7 bytes, read from
							// result[3] to result[9].
							int byteNumber = FreqHopTable.ALL_AVAILABLE.length / 8;
							byteNumber = FreqHopTable.ALL_AVAILABLE.length % 8 == 0 ? byteNumber : byteNumber + 1;
							for (int i = 0; i < byteNumber; i++) {
								int b = result[3 + i] & 0xFF;
								for (int j = 0; j < 8; j++) {
									// Bits are read low bit first, so list index i*8+j holds bit j
									// of byte i; a byte 0x05 at i = 0 enables entries 0 and 2. The
									// list can be longer than the table by the padding bits.
									boolean check = ((b >> j) & 0x01) == 1;
									mPropRegionFrequencies.add(idx++, check);
									count += check ? 1 : 0;
								}
							}
							Log.d(TAG, "Common.regionId = " + Common.regionId + "    Frequencies count = " + count);

							mHasReadFlash = true;
							// A reader created before the record was read gets it now.
							if (mReader.available()) {
								resetRegionFreq();
							}
						}
					}
				}).start();
			}
		}, 1000);
	}

	/**
	 * Builds the list of enabled frequencies in table order. If no bit is set, nothing is applied
	 * and the reader keeps its current table.
	 */
	private void resetRegionFreq() {
		Log.d(TAG, "resetRegionFreq()    mHasReadFlash=" + mHasReadFlash);

		if (mHasReadFlash) {
			try {
				int[] freqs = FreqHopTable.ALL_AVAILABLE;
				ArrayList<Integer> l = new ArrayList<>();

				for (int i = 0; i < freqs.length; i++) {
					if (mPropRegionFrequencies.get(i)) {
						Log.d(TAG, "available freq " + i + " : " + freqs[i]);
						l.add(freqs[i]);
					}
				}
				if (l.size() > 0) {
					Log.d(TAG, "Set freq hop table,    size=" + l.size());
					setFreqHopTable(l);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "resetRegionFreq() Exception: " + e.getMessage());
			}
		}
	}

	private List<Boolean> mPropRegionFrequencies;

	private Handler mHandler = new Handler();

	/**
	 * Region.values()[Common.regionId] relies on readFrequencyInfoFromFlash having checked the
	 * index. The region is applied before the hop table, and both go through private RfidReader
	 * methods found by reflection.
	 */
	private void setFreqHopTable(ArrayList<Integer> l) {
		try {
			Region r = Region.values()[Common.regionId];

			Method method = mReader.getClass().getDeclaredMethod("doSetRegion", Region.class);
			method.setAccessible(true);
			method.invoke(mReader, r);

			method = mReader.getClass().getDeclaredMethod("doSetFreqHopTable", List.class);
			method.setAccessible(true);
			method.invoke(mReader, l);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Log.e(TAG, "NoSuchMethodException: " + e.getMessage());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Log.e(TAG, "IllegalAccessException: " + e.getMessage());
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Throwable cause = e.getCause();
			if (cause instanceof RfidReaderException) {
				Log.e(TAG, "RfidReaderException: " + cause.getMessage());
			}
		}
	}

	/**
	 * Injects or, with null, detaches the library Reader inside the RfidReader wrapper through its
	 * private setSilionReader method. Failures are only logged.
	 */
	private void setSilionReader(Reader r) {
		Log.d(TAG, "setSilionReader(" + r + ")");
		try {
			Method method = mReader.getClass().getDeclaredMethod("setSilionReader", Reader.class);
			method.setAccessible(true);
			method.invoke(mReader, r);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Log.e(TAG, "NoSuchMethodException: " + e.getMessage());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Log.e(TAG, "IllegalAccessException: " + e.getMessage());
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Throwable cause = e.getCause();
			Log.e(TAG, "InvocationTargetException: " + cause.getMessage());
		}
	}
}

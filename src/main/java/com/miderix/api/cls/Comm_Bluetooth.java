/*
 * Adapts the Android Bluetooth adapter to the Communication interface. Each call drives either a
 * classic link through Btc or a BLE link through Btc4, chosen by the type (2 or 4) that the last
 * successful Connect recorded. Bytes arriving over BLE reach a listener that appends them to the
 * shared list LB, and RevdData, ToMatch and Comm_Clear consume that list by polling. Status
 * strings from either transport are published through ESO as DataEvents. BLE writes go to the
 * characteristics that SetServiceUUIDs or SetUUID choose. Reader events from Btc4 become local
 * broadcasts, system-wide scan-button key broadcasts and activity switches.
 */
package com.miderix.api.cls;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AndroidRuntimeException;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.honeywell.HoneyCMDHelper;
import com.honeywell.HoneyCallback;
import com.honeywell.rfidservice.utils.Log;
import com.norrilin.DataEvent;
import com.norrilin.EventSourceObject;
import com.norrilin.Functional;
import com.tool.log.LogD;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Comm_Bluetooth extends BroadcastReceiver  implements Communication{
	
	/**
	 * Receives a short description of a classic link state; SetBlueC2State stores it in
	 * BSCallback.
	 */
	public interface Blue2StateCallback{
		
		void OnState(String desc);
		
	}

	/**
	 * Receives each device found by the classic discovery receiver or the LE scan callback, as a
	 * CommBlueDev carrying its signal strength.
	 */
	public interface SearchCallback{
		
		void OnSearch(final CommBlueDev cbldev);
		
	}

	public enum SearchOption
	{
		
		Blue(1),BLE(2);
		
		int p_v;
	    SearchOption(int value) { this.p_v = value; }
	    public int value() { return this.p_v; }
	    /**
	     * Maps a numeric bit value back to an option; any other value, including the combined 3,
	     * gives null.
	     */
	    public static SearchOption valueOf(int value)
	    {
	        switch (value)
	        {
	            case 1: return Blue;
	            case 2: return BLE;
	            default: return null;
	        }
	    }
	}

	/**
	 * Search option bit flags: ONLYBLUE is 1, ONLYBLE is 2 and ALL is their OR, 3, so StartSearch
	 * and StopSearch test each bit on its own.
	 */
	public final int ONLYBLUE=SearchOption.Blue.value();
	public final int ONLYBLE=SearchOption.BLE.value();
	public final int ALL=ONLYBLUE | ONLYBLE;
	
	/**
	 * Keys accepted by GetUUID; each selects one of the shared UUIDs stored on BlueTooth4_C.
	 */
	public final String UUID_SERVICE="UUID_SERVICE";
	public final String UUID_READ="UUID_READ";
	public final String UUID_WRITE="UUID_WRITE";
	public final String UUID_PASS="UUID_PASS";

	/**
	 * Wraps every LE scan result with its rssi and passes it to the current search callback; the
	 * raw scan record is not used.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, 
				int rssi,byte[] scanRecord) {
			CommBlueDev cbd=new CommBlueDev(device, rssi);
			if(SCallback!=null)SCallback.OnSearch(cbd);
		}
	};
	
	/**
	 * Routes reader events from the BLE transport to the given callback; the constructor installs
	 * the anonymous callback field below here.
	 */
	public void setHoneyCallback(HoneyCallback callBack) {
		Btc4.setHoneyCallback(callBack);
	}
	
	public int getCurrentMode()
	{
		return Btc4.getCurrentMode();
	}
	
	public void setCurrentMode(int mode)
	{
		Btc4.setCurrentMode(mode);
	}
	
	/**
	 * Wraps the beeper settings in a command frame via generateCMD and writes it to the command
	 * characteristic; the result is only whether that write was accepted, as in the other command
	 * writers below.
	 */
	public boolean setBeeper(byte mask,byte sound,byte num)
	{
		if(Btc4.writeCharacteristic(HoneyCMDHelper.generateCMD(HoneyCMDHelper.setBeeper(mask, sound, num))
				, HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_HONEY_WRITE_CMD))
		{
		    return true;
		}
		return false;
	}

    /**
     * Reads the battery level characteristic and returns its first byte as a signed decimal
     * string; for example a byte 0x50 gives "80", and an empty read gives an empty string.
     */
    public String getBatteryLevel(){
        String value = "";
        List<Byte> temp=Btc4.readCharacteristic(HoneyCMDHelper.UUID_BATTERY_SEVICE, HoneyCMDHelper.UUID_BATTERY_LEVEL);
        Byte[] tempBytes = new Byte[temp.size()];   
        HoneyCMDHelper.ByteToString(temp.toArray(tempBytes),"getBatteryLevel:");
        if(tempBytes.length>0){
            value = String.valueOf(tempBytes[0].byteValue());
        }
        return value;
    }

    /**
     * Reads the temperature characteristic and decodes it with parseAscii; the charge-cycle and
     * module version getters follow the same read-then-decode pattern on other characteristics.
     */
    public String getBatteryTemperature(){
        String value = "";
        List<Byte> temp=Btc4.readCharacteristic(HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_HANDLER_BATTERY_TEMPERATURE);
        Byte[] tempBytes = new Byte[temp.size()];   
        HoneyCMDHelper.ByteToString(temp.toArray(tempBytes),"getBatteryTemperature:");
        value = HoneyCMDHelper.parseAscii(tempBytes);
        return value;
    }

    public String getBatteryChargeCycle(){
        String value = "";
        List<Byte> temp=Btc4.readCharacteristic(HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_HANDLER_BATTERY_CHARGE_CYCLE);
        Byte[] tempBytes = new Byte[temp.size()];   
        HoneyCMDHelper.ByteToString(temp.toArray(tempBytes),"getBatteryChargeCycle:");
        value = HoneyCMDHelper.parseAscii(tempBytes);
        return value;

    }

    /**
     * Unboxes the raw bytes of the flash result characteristic into a primitive array without
     * decoding them.
     */
    public byte[] getFlashProcessResult(){
        
        List<Byte> temp=Btc4.readCharacteristic(HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_HONEY_FLASH_OPT_RESULT);
        byte[] bs = new byte[temp.size()];
        for(int i=0;i<temp.size();i++){
            bs[i] = temp.get(i).byteValue();
        }
        return bs;
    }

    public String getBLEModuleSwVersion(){
        String value ="";
        List<Byte> temp=Btc4.readCharacteristic(HoneyCMDHelper.UUID_DEVICE_INFO_SERVICE, HoneyCMDHelper.UUID_HANDLER_SW_VERSION);
        Byte[] tempBytes = new Byte[temp.size()];   
        HoneyCMDHelper.ByteToString(temp.toArray(tempBytes),"getBLEModuleSwVersion:");
        value = HoneyCMDHelper.parseAscii(tempBytes);
        return value;
    }

    public String getBLEModuleHwVersion(){
		String value = "";
        List<Byte> temp=Btc4.readCharacteristic(HoneyCMDHelper.UUID_DEVICE_INFO_SERVICE, HoneyCMDHelper.UUID_HANDLER_HW_VERSION);
        Byte[] tempBytes = new Byte[temp.size()];   
        HoneyCMDHelper.ByteToString(temp.toArray(tempBytes),"getBLEModuleHwVersion:");
        value = HoneyCMDHelper.parseAscii(tempBytes);
        return value;
    }

    /**
     * Always sends the enable value 0x01 and returns only whether the write was accepted.
     */
    public boolean doBluetoothFotaUpdate(){
        byte enable = 0x01;
        if(Btc4.writeCharacteristic(HoneyCMDHelper.generateCMD(HoneyCMDHelper.setBlutoothFota(enable))
                , HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_HONEY_WRITE_CMD)){
            return true;
        }
        return false;
    }

    public boolean setLEDBlink(byte mode){
        if(Btc4.writeCharacteristic(HoneyCMDHelper.generateCMD(HoneyCMDHelper.setLEDBlink(mode))
                , HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_HONEY_WRITE_CMD))
        {
            return true;
        }
        return false;
    }

    public boolean sendReadFlash(){
        if(Btc4.writeCharacteristic(HoneyCMDHelper.generateCMD(HoneyCMDHelper.sendReadFlash())
                , HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_HONEY_WRITE_CMD))
        {
            return true;
        }
        return false;
    }

    public boolean wirteFlash(byte[] target){
        if(Btc4.writeCharacteristic(HoneyCMDHelper.generateCMD(HoneyCMDHelper.writeFlash(target))
                , HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_HONEY_WRITE_CMD))
        {
            return true;
        }
        return false;
    }

	/**
	 * 判断屏幕是否亮屏
	 */
	private boolean isScreenOn(){
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	/**
	 * 判断屏幕是否锁屏
	 */
	private boolean isScreenUnlocked(){
		KeyguardManager mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);   
		// inKeyguardRestrictedInputMode is true while the lock screen restricts input, so the
		// result is its negation.
		boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode();   
		Log.e("honRfid","isScreenlocked():"+flag);
		return !flag;
	}
	
	/**
	 * Turns reader events into local broadcasts for the app and into scan-button key events for
	 * the scanner. The Intent field i is reused across events, so an extra set by one event can
	 * still be present when the next event sends it. Local broadcasts are delivered later, so
	 * each one is sent as a copy that the next event cannot change.
	 */
	private HoneyCallback mHoneywellCallback = new HoneyCallback(){
		// onScanBegin and onScanStop replace this intent, so mode-switch handling after a scan
		// builds on the scan-button intent, including its FLAG_ACTIVITY_NEW_TASK flag.
		private Intent i = new Intent();
		private long eventTime = 0;
		private int action = 0;
		// Class name of the top activity recorded when switching to mode 1; mode 0 returns to it
		// only if it lies in this app's package.
		private String mLastStackTopActivity="";
		@Override
		public void onInventoryBegin(){
			super.onInventoryBegin();
			i.setAction(HoneyCMDHelper.ACTION_HONEY_BEGIN_INVENTORY);
	        mLocalBroadcastManager.sendBroadcast(new Intent(i));
		};
		@Override
		public void onInventoryStop(){
			super.onInventoryStop();
			i.setAction(HoneyCMDHelper.ACTION_HONEY_STOP_INVENTORY);
	        mLocalBroadcastManager.sendBroadcast(new Intent(i));
		};
		@Override
		public void onScanBegin(){
			super.onScanBegin();
			// Key event times use uptimeMillis, the clock KeyEvent timestamps are based on; down
			// time and event time are the same instant.
			eventTime = SystemClock.uptimeMillis();
			action = KeyEvent.ACTION_DOWN;

			// Each of the down and up events is sent only while the screen is on and unlocked;
			// otherwise that event is dropped.
			if(isScreenOn()&&isScreenUnlocked()){
				// Builds the press as a synthetic key event with no specific key code and the
				// virtual device id -1.
				KeyEvent kevent = new KeyEvent(eventTime, eventTime, action, KeyEvent.KEYCODE_UNKNOWN, 0, 0, -1, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				i = new Intent("com.honeywell.intent.action.SCAN_BUTTON",null);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(Intent.EXTRA_KEY_EVENT, kevent);
				// Sent as an ordered broadcast through the context to any app, unlike the reader
				// events, which go through the local broadcast manager and stay inside this app.
				mContext.sendOrderedBroadcast(i, null);
			}
			
		};
		@Override
		public void onScanStop(){
			super.onScanStop();
			eventTime = SystemClock.uptimeMillis();
			action = KeyEvent.ACTION_UP;
			if(isScreenOn()&&isScreenUnlocked()){
				KeyEvent kevent = new KeyEvent(eventTime, eventTime, action, KeyEvent.KEYCODE_UNKNOWN, 0, 0, -1, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				i = new Intent("com.honeywell.intent.action.SCAN_BUTTON",null);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(Intent.EXTRA_KEY_EVENT, kevent);
				mContext.sendOrderedBroadcast(i, null);
			}
		
		};
		@Override
		public void onModeSwitch(int newMode){
			super.onModeSwitch(newMode);
			try
			{
				// Mode 1 is handled as scanner mode and mode 0 as RFID mode, as the toasts say;
				// any other value changes nothing.
				if(newMode==1)
				{
					setCurrentMode(1);
					i.setAction(HoneyCMDHelper.ACTION_HONEY_MODE_SWITCH);
					i.putExtra("mode", newMode);
					mLocalBroadcastManager.sendBroadcast(new Intent(i));
					Toast.makeText(mContext, "Current mode switched to Scanner mode!", Toast.LENGTH_SHORT).show();
					ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
				    // getRunningTasks(1) returns at most the top task; its top activity is saved
				    // so switching back to mode 0 can return there.
				    mLastStackTopActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
				    Log.i("honRfid","activityName:"+mLastStackTopActivity);
					// This local intent shadows the field i, so starting the activity does not
					// alter the intent used for broadcasts.
					Intent i = new Intent();
	                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                i.setComponent(new ComponentName("com.honeywell.demos.scandemo","com.honeywell.demos.scandemo.ScanDemoMainActivity"));
	                mContext.startActivity(i);
				}
				else if(newMode==0)
				{
					setCurrentMode(0);
					i.setAction(HoneyCMDHelper.ACTION_HONEY_MODE_SWITCH);
					i.putExtra("mode", newMode);
					mLocalBroadcastManager.sendBroadcast(new Intent(i));
					Toast.makeText(mContext, "Current mode switched to RFID mode!", Toast.LENGTH_SHORT).show();
					// Here i is the field, now carrying the mode-switch action and mode extra, and
					// that same intent is used to start the activity.
					if(mLastStackTopActivity!="" && mLastStackTopActivity.contains(mContext.getPackageName())){
						Log.i("honRfid","activityName contains");
						i.setComponent(new ComponentName(mContext.getPackageName(), mLastStackTopActivity));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivity(i);
					}else{
						// Falls back to a fixed activity in this app's package when no activity of
						// this package was recorded.
						i.setComponent(new ComponentName(mContext.getPackageName(),"com.honeywell.bccrfid.ReaderMain"));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivity(i);
					}
				}
			}
			catch(AndroidRuntimeException e)
			{
				// Launch failures are printed and swallowed, so the mode and the broadcast are
				// already updated even when no activity opens.
				e.printStackTrace();
			}
			catch (ActivityNotFoundException e) {
                e.printStackTrace();
			}
		
		};
	};
	
	/**
	 * Values of connectstate: Connect sets CONNECTING, DisConnect sets DISCONNECTED, and the
	 * broadcast receiver and the BLE listener set the rest from transport events.
	 */
	public static final int DISCONNECTED=0;
	public static final int CONNECTING=1;
	public static final int CONNECTED=2;
	private LocalBroadcastManager mLocalBroadcastManager;

	public int ConnectState()
	{
		return connectstate;
	}
	
	/**
	 * State strings that onReceive publishes through ESO in place of the raw ACL connect and
	 * disconnect actions.
	 */
	public static String STATE_CONNECTED="STATE_CONNECT";
	public static String STATE_DISCONNECTED="STATE_DISCONNECT";

	/**
	 * Bit mask from the last StartSearch; StopSearch reuses it to decide which scans to stop.
	 */
	int cursearchoption;
	
	/**
	 * Classic and BLE transports; every dispatching method chooses between them by cetbluetype, 2
	 * or 4.
	 */
	BlueTooth_C Btc;
	BlueTooth4_C Btc4;
	
	/**
	 * Set by StartSearch; cleared by ResetBlueTooth and by the BLE listener on a "status not
	 * right" event.
	 */
	boolean ishadsearch;
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Address and type of the last Connect that returned 0; Comm_Open, ReConnect, DisConnect and
	 * the send and receive paths all dispatch on cetbluetype.
	 */
	private String cetaddress;
	private int cetbluetype;
	
	private int connectstate;
	
	/**
	 * CurBGC is the BLE characteristic data is written to and PwdBGC the one ToMatch writes the
	 * password to; both stay null until SetServiceUUIDs or SetUUID finds a match.
	 */
	BluetoothGattCharacteristic CurBGC,PwdBGC;
	
	/**
	 * Receive buffer: the BLE listener appends incoming bytes and RevdData and ToMatch take them
	 * from the front; the synchronized wrapper makes each single add or remove atomic.
	 */
	List<Byte> LB=Collections.synchronizedList(new ArrayList<Byte>());
	/**
	 * Maximum milliseconds RevdData and ToMatch wait for bytes to arrive.
	 */
	private int readtimeout=5000;
	private int writetimeout=3000;
	
	/**
	 * Event source through which transport status strings reach users of the Communication
	 * interface.
	 */
	EventSourceObject ESO=new EventSourceObject();
	@Override
	public Object Comm_EventObject()
	{
		return ESO;
	}
	
	/**
	 * Values stored by Comm_SetParam and read back by Comm_GetParam.
	 */
	private Map<String,Object> paramo=new HashMap<String ,Object>();
	
	SearchCallback SCallback;
	Blue2StateCallback BSCallback;
	BlueTooth4_C.BleDataEventListener Bdel;
	Context mContext;
	IntentFilter intentFilter;
	/**
	 * Track whether this object is registered as a broadcast receiver (islis2) and whether Bdel is
	 * attached to the BLE event source (islis4), so registration is never doubled and
	 * unregistering only runs when registered.
	 */
	boolean islis2,islis4;
	/**
	 * Keeps the application context, turns the adapter on and builds both transports; no receiver
	 * or listener is attached here, that happens in StartSearch or Connect.
	 */
	public Comm_Bluetooth(Context act)
	{
		mContext=act.getApplicationContext();
		islis2=false;islis4=false;
		ishadsearch=false;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //获得BluetoothAdapter
		mBluetoothAdapter.enable();
		Btc=new BlueTooth_C(mBluetoothAdapter);
		// Actions handled in onReceive while this object is registered, which happens only for
		// classic searches and connections.
		intentFilter=new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//配对状态
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 蓝牙启动
		intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		
		Btc4=new BlueTooth4_C(mBluetoothAdapter,mContext);
        
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        setHoneyCallback(mHoneywellCallback);
       
        // The BLE event source must exist before StartSearch or Connect add Bdel to it.
        Btc4.eobject = Btc4.new BLEEventSourceObject();
		Bdel = Btc4.new BleDataEventListener()
		{

			@Override//收到事件处理
			public void fireCusEvent(BlueTooth4_C.BLEDataEvent e) {
				// Byte arrays are received data and strings are status messages; sources of any
				// other type are ignored.
				if(e.getSource().getClass()==byte[].class)
				{
					// Appends the whole packet under the class lock, the same lock RevdData holds
					// while taking bytes, so a take never sees half a packet.
					synchronized (Comm_Bluetooth.class)
					{
						byte[] data=(byte[])e.getSource();
						for (int i = 0; i < data.length; i++) {
							LB.add(data[i]);
						}
					}
				}
				else if(e.getSource().getClass()==String.class)
				{
					// Suffix matches let the status string carry a prefix before the state text.
					if(((String)e.getSource()).endsWith(BlueTooth4_C.STATE_CONNECTED)){
						connectstate=CONNECTED;
					}
					else if(((String)e.getSource()).endsWith(BlueTooth4_C.STATE_DISCONNECTED)){
						connectstate=DISCONNECTED;
					}else if(((String)e.getSource()).endsWith("status not right")){
				        Log.e("honRfid","status not right");
                        ishadsearch=false;
                    }
					
					
					// A write-success status only sets wrtieready, which the framed SendData waits
					// on, and is not published; every other status, connected and disconnected
					// included, goes out through ESO.
					if(((String)e.getSource()).endsWith(BlueTooth4_C.STATE_WRITESUS)){
						wrtieready=true;
					}else {
					
						ESO.notifies(new DataEvent(e.getSource()));
					}
				}
			}
		};
	}

	/**
	 * Parses len hex digits of buf into len/2 bytes of hexbuf, ignoring case. Returns -1 for an
	 * odd len or a null hexbuf, 1 at the first non-hex digit with earlier bytes already written,
	 * and 0 on success; for example "1f" gives hnx 1 and lnx 15, so hexbuf[0] is 0x1F.
	 */
	public static int Str2Hex(String buf, int len, byte[] hexbuf)
    {
   	 String chex="0123456789ABCDEF";
   	 
   	 if(len%2!=0||hexbuf==null) 
   	 	return -1;
   	 for(int i=0;i<len;i+=2){
   		 byte hnx=(byte) chex.indexOf(buf.toUpperCase(Locale.US).substring(i, i+1));
   		 byte lnx=(byte) chex.indexOf(buf.toUpperCase(Locale.US).substring(i+1, i+2));
   		 if(hnx==-1||lnx==-1) return 1;
   		 hexbuf[i/2] = (byte)((((hnx<<4)&0x000000FF) | ((lnx)&0x000000FF))&0x000000FF);
   	 }
   	 return 0;
    }

	
	
	/**
	 * Formats every byte as two uppercase hex digits, padding values below 0x10 with a zero; for
	 * example {0x0A, 0xFF} gives "0AFF".
	 */
	public final String bytes_Hexstr(byte[] bArray){          
	    StringBuffer sb = new StringBuffer(bArray.length);
	    String sTemp;
	    for (int i = 0; i < bArray.length; i++){
	        sTemp = Integer.toHexString(0xFF & bArray[i]);
	        if (sTemp.length() < 2)
	            sb.append(0);
	        sb.append(sTemp.toUpperCase());
	    }
	    return sb.toString();
	}
	
	/**
	 * Same formatting limited to the first length bytes, so length must not exceed the array
	 * length.
	 */
	public static String bytes_Hexstr(byte[] bArray,int length){          
	    StringBuffer sb = new StringBuffer(bArray.length);
	    String sTemp;
	    for (int i = 0; i < length; i++){
	        sTemp = Integer.toHexString(0xFF & bArray[i]);
	        if (sTemp.length() < 2)
	            sb.append(0);
	        sb.append(sTemp.toUpperCase());
	    }
	    return sb.toString();
	}
	
	
	public String GetConnectAddr()
	{
		return cetaddress;
	}
	public int getRemoveType()
	{
		return cetbluetype;
	}
	
	/**
	 * Starts classic discovery for bit 1 and an LE scan for bit 2, attaching the receiver or the
	 * BLE listener for a set bit and detaching it for a clear one. The result is 0, or 1 if
	 * discovery failed; the LE result comes afterwards, so a successful LE scan sets 0 and a
	 * failed one ORs in 2, giving 3 for ALL when both fail.
	 */
	public int StartSearch(int searchoption,SearchCallback Scallback)
	{
		LogD.LOGD("StartSearch");int re=0;
		cursearchoption=searchoption;
		SCallback=Scallback;
		if((cursearchoption&ONLYBLUE)!=0){
			if(!islis2){
				mContext.registerReceiver(this, intentFilter);
				islis2=true;
			}
			if(mBluetoothAdapter.startDiscovery()) re=0;
			else re=1;
		}
		else if(islis2){
			mContext.unregisterReceiver(this);
			islis2=false;
		}
		if((cursearchoption&ONLYBLE)!=0){
			if(!islis4){Btc4.eobject.addBleDataEventListener(Bdel);islis4=true;}
			if(mBluetoothAdapter.startLeScan(mLeScanCallback)) re=0;
			else re|=2;
		}
		else if(islis4){
			Btc4.eobject.delBleDataEventListener(Bdel);
			islis4=false;
		}
		ishadsearch=true;
		return re;
	}
	/**
	 * Stops the scans selected by the last StartSearch while receivers and listeners stay
	 * attached; returns 1 only when cancelling discovery fails.
	 */
	public int StopSearch()
	{
		LogD.LOGD("StopSearch");
		int re=0;
		if((cursearchoption&ONLYBLUE)!=0){if(mBluetoothAdapter.cancelDiscovery())re=0;else re= 1;}
		if((cursearchoption&ONLYBLE)!=0){mBluetoothAdapter.stopLeScan(mLeScanCallback);}
		return re;
	}
	
	public void SetBlueC2State(Blue2StateCallback bs)
	{
		BSCallback=bs;
	}
	/**
	 * Reconnects with the recorded type: classic reconnects by the stored address, BLE delegates
	 * to Btc4, and with no recorded type the result is -1.
	 */
	public int ReConnect()
	{
		int re=-1;
		if(cetbluetype==2){
			return Btc.ConnectBth(cetaddress);
		}
		else if(cetbluetype==4){
			return Btc4.ReConnect();
		}
		return re;
	}
	/**
	 * Connect keeps a single event path: a classic connect registers the receiver and detaches the
	 * BLE listener, a BLE connect does the reverse. Address and type are kept only when the
	 * transport returns 0; any other bluetype returns -1 and leaves the state at CONNECTING.
	 */
	public int Connect(String address,int bluetype)
	{
		int re=-1;connectstate=CONNECTING;
		if(bluetype==2){
			if(!islis2){mContext.registerReceiver(this, intentFilter);islis2=true;}
			if(islis4){Btc4.eobject.delBleDataEventListener(Bdel);islis4=false;}
			re=Btc.ConnectBth(address);
		}
		else if(bluetype==4){
			if(!islis4){Btc4.eobject.addBleDataEventListener(Bdel);islis4=true;}
			if(islis2){mContext.unregisterReceiver(this);islis2=false;}
			boolean bl=false;
			// Tells Btc4 whether the address differs from the last successfully connected one.
			if(!address.equals(cetaddress)) bl=true;
			re=Btc4.ConnectBth(address,bl);
		}
		if(re==0){
			cetaddress=address;
			cetbluetype=bluetype;
		}
		return re;
	}
	/**
	 * Disconnects the recorded transport and detaches its event path; the state becomes
	 * DISCONNECTED whatever the transport returns, and -1 is returned when no type was recorded.
	 */
	public int DisConnect()
	{LogD.LOGD("Comm_disConnect");
		int re=-1;
		if(cetbluetype==2){
			re=Btc.DisconnectBth();
			if(islis2){mContext.unregisterReceiver(this);islis2=false;}
		}
		else if(cetbluetype==4){
			re=Btc4.DisconnectBth();
			if(islis4){Btc4.eobject.delBleDataEventListener(Bdel);islis4=false;}
		}
		connectstate=DISCONNECTED;
		return re;
	}
	/**
	 * A string containing a colon is treated as a device address and paired; anything else is a
	 * hex password written to PwdBGC.
	 */
	public int ToMatch(String adrorpwd)
	{
		if(adrorpwd.contains(":")){//address
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(adrorpwd);
			int bondState = device.getBondState();
			switch (bondState) {   
	            case BluetoothDevice.BOND_NONE:   
	                try {  
	                    // createBond is called through reflection, and any failure returns -1.
	                    Method createBondMethod = BluetoothDevice.class.getMethod("createBond");  
	                    createBondMethod.invoke(device);  
	                } catch (Exception e) { 
	                	return -1;
	                }  
	                break;  
	            case BluetoothDevice.BOND_BONDING://正在配对   
	            case BluetoothDevice.BOND_BONDED://已配对   
			}
	  
			// Polls the bond state without sleeping, first while it is BOND_NONE and then while it
			// is BOND_BONDING, both within one 20-second budget counted from here; the last state
			// seen is returned, so BOND_BONDED (12) means paired.
			long enterTime = System.currentTimeMillis();  
			int timeout=20000;
			
			do {
			    bondState = device.getBondState();
			} while (bondState == BluetoothDevice.BOND_NONE && (System.currentTimeMillis() - enterTime) <= timeout);
			
			do {
			    bondState = device.getBondState();
			} while (bondState == BluetoothDevice.BOND_BONDING && (System.currentTimeMillis() - enterTime) <= timeout);
			return bondState;
		}
		// Without a pass characteristic no password is sent and 0 is returned.
		if(PwdBGC==null) return 0;
		int result=-1;
		byte[] sendata; 
		try {sendata=Functional.hexstr_Bytes(adrorpwd);} catch (Exception e) {return -1;}//密码Hex
		// The buffer is emptied first so only the reply to this password is examined.
		Comm_Clear();LogD.LOGD("Comm_Write");
		String temp2="Send:";
		for (int i = 0; i<sendata.length; i++)
			temp2+=Functional.byte_HexString(sendata[i])+" ";
		LogD.LOGD(temp2);
		
		if (Btc4.SendData(PwdBGC, sendata, 0, sendata.length)) {
			// 等待响应
			long enterTime = System.currentTimeMillis();
			// Waits up to readtimeout in 5 ms steps for the first byte, then takes everything
			// buffered; only the exact reply 030001 in hex gives 0, and any other reply or none
			// gives -1.
			while (System.currentTimeMillis() - enterTime < readtimeout) {try {Thread.sleep(5);} catch (InterruptedException e) {}if (LB.size() > 0) {break;}}
			if (LB.size() == 0)return result;
			Byte[] temp=LB.toArray(new Byte[LB.size()]);byte[] revdata=new byte[temp.length];
			for (int i=0;i<temp.length;i++){revdata[i]=temp[i];LB.remove(0);}
			if (Functional.bytes_Hexstr(revdata).equals("030001")) {result = 0;}else {result = -1;}
		}
		return result;
	}
	
	/**
	 * Removes pairing through the reflected removeBond only for a classic link, returning its
	 * result or false when reflection fails; any other recorded type returns true without acting.
	 */
	public boolean CancleMatch(String address)
	{
		if(cetbluetype==2){
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			Boolean returnValue = false;    
		    try {    
		        Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");    
		        returnValue = (Boolean) removeBondMethod.invoke(device);    
		    } catch (NoSuchMethodException e) {    
		        e.printStackTrace();    
		    } catch (IllegalAccessException e) {    
		        e.printStackTrace();    
		    } catch (IllegalArgumentException e) {    
		        e.printStackTrace();    
		    } catch (InvocationTargetException e) {    
		        e.printStackTrace();    
		    }
		    return returnValue;
		}
		return true;
	}
	/**
	 * Returns the adapter state constant, or -1 when there is no adapter.
	 */
	public int getState()
	{
		if(mBluetoothAdapter!=null)
			return mBluetoothAdapter.getState();
		else
			return -1;
	}
	/**
	 * Blocks the caller while restarting the adapter: disables it, polls every 500 ms up to 10 s
	 * for STATE_OFF, fetches the default adapter again, enables it and polls up to 10 s for
	 * STATE_ON, so the call can last about 20 s and a timeout is not reported.
	 */
	public void ResetBlueTooth()
	{
		if(mBluetoothAdapter==null) return;
		ishadsearch=false;
		mBluetoothAdapter.disable();
		long cur = System.currentTimeMillis();
		while(mBluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF && System.currentTimeMillis() - cur <= 10000)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.enable();
		cur = System.currentTimeMillis();

		while(mBluetoothAdapter.getState()!=BluetoothAdapter.STATE_ON && System.currentTimeMillis() - cur <= 10000)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	private boolean Enable()
	{LogD.LOGD("Enable");
		if(mBluetoothAdapter==null)
			return false;
		mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter.enable();
	}
	private boolean Disable()
	{LogD.LOGD("Disable");
		if(mBluetoothAdapter==null)
			return false;
		return mBluetoothAdapter.disable();
	}
	
	/**
	 * Sends in one call: classic returns the transport's result, BLE maps the write result to 0 or
	 * -1, and no recorded type gives -1.
	 */
	protected int SendData(byte[] sendata, int offset, int length)
	{int re=-1;
		if(cetbluetype==2){
			re=Btc.SendData(sendata, offset, length);
		}else if(cetbluetype==4){
			if(Btc4.SendData(CurBGC, sendata, offset, length))re=0;
			else re=-1;
		}
		return re;
	}
	
	
	/**
	 * Splits the data into frames of framec bytes, so framec must be positive. For example length
	 * 50 with framec 20 sends bytes 0-19 and 20-39 as frames, then the 10-byte remainder 40-49.
	 * After each frame it spins up to framet ms or until wrtieready is set, stops on -1, then
	 * sleeps sendwt ms; the remainder is sent without waiting. The result is that of the last
	 * send, or -2 when nothing was sent.
	 */
	protected int SendData(byte[] sendata, int offset, int length,int framec,int framet,int sendwt)
	{
		int oncemore=framec;int interval=framet;
		int cc=length/oncemore;int re=-2;
		for(int i=0;i<cc;i++)
		{
			byte [] by2=new byte[oncemore];
			System.arraycopy(sendata, offset+i*oncemore, by2, 0,oncemore );
			if(cetbluetype==2){
				re=Btc.SendData(by2, 0, by2.length);
			}else if(cetbluetype==4){
				// Cleared before each BLE frame so the wait below ends on that frame's
				// write-success event.
				wrtieready=false;
				if(Btc4.SendData(CurBGC, by2, 0, by2.length))re=0;
				else re=-1;
			}
			long enterTime = System.currentTimeMillis();
			// 等待写入完成或超时
			while ((System.currentTimeMillis() - enterTime) < interval&&!wrtieready);
			if(re==-1)break;
			try {Thread.sleep(sendwt);
			} catch (InterruptedException e) {e.printStackTrace();}
		}
		if(re!=-1 && length%oncemore!=0 ){
			int rest=length%oncemore;byte [] by3=new byte[rest];
			System.arraycopy(sendata, offset+length-rest, by3, 0,rest);
			if(cetbluetype==2){
				re= Btc.SendData(by3, 0, by3.length);
			}else if(cetbluetype==4){
				Log.d("honRfid","SendData333333");
				if(Btc4.SendData(CurBGC, by3, 0, by3.length))re=0;
				else re=-1;
			}
		}
		
		
		return re;
	}
	
	/**
	 * wrtieready is set by the BLE listener on write success; iswaiting keeps RevdData waiting and
	 * is cleared through Comm_SetParam("command_stop_revd").
	 */
	public boolean wrtieready,iswaiting;
	
	/**
	 * For BLE, waits up to readtimeout until length bytes are buffered or iswaiting is cleared,
	 * then takes at most length bytes from the front of LB, or all of them when length is 0. For
	 * example asking for 10 with 4 buffered returns 4, and nothing buffered returns 0; the classic
	 * path returns Btc's result.
	 */
	protected int RevdData(byte[] revdata, int offset, int length)
	{
		int re = -1;
		if(cetbluetype==2)
		{
			re=Btc.RevdBth(revdata, offset, length);
		}
		else if(cetbluetype==4)
		{
			iswaiting=true;
			long enterTime = System.currentTimeMillis();
            while (((System.currentTimeMillis() - enterTime) < readtimeout)&&iswaiting)
            {
                try {Thread.sleep(5);} catch (InterruptedException e) {}
                if(LB.size()>=length){break;}
            }			
            if(LB.size()==0) return 0;
			synchronized (Comm_Bluetooth.class)
			{
				re=length;
				if(re==0||LB.size()<re) re=LB.size();
				
				Byte[] temp=LB.toArray(new Byte[re]);
				
				revcount+=temp.length;
				
				// Each copied byte is removed from the front, so bytes beyond the requested count
				// remain for the next read.
				for (int i=0;i<re;i++){try{revdata[offset+i]=temp[i];} catch(Exception ex){LogD.LOGD("ex a78:"+ex.getMessage());};LB.remove(0);}
				
			}
		}
		return re;
	}
	
	/**
	 * Found devices go to the search callback. Every other registered action goes out through ESO;
	 * ACL connect and disconnect are renamed to STATE_CONNECTED and STATE_DISCONNECTED and update
	 * connectstate, and a bond change sets CONNECTING.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
			CommBlueDev cbd=new CommBlueDev(device, rssi);
			if(SCallback!=null){
				Log.d("MYINFO", "Found:"+cbd.getName()+" "+cbd.getAddress());
				SCallback.OnSearch(cbd);
			}
		}else{
			String state=action.toString();
			if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
			{
				connectstate=CONNECTED;
				state=STATE_CONNECTED;
			}
			if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			{
				connectstate=DISCONNECTED;
				state=STATE_DISCONNECTED;
			}
			if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {// 状态改变的广播
				connectstate=CONNECTING;
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int bond = device.getBondState();
				System.out.println("bond:" + String.valueOf(bond));
			}
			Log.d("MYINFO", "Bt2:" + state);
			ESO.notifies(new DataEvent(state));
		}
	}
	
	/**
	 * Lists discovered GATT services with their characteristic UUIDs, each labelled "Unknown
	 * characteristic"; returns null for classic links, for no recorded type, or when Btc4 finds no
	 * services within millsecond.
	 */
	public List<BlueTooth4_C.BLEServices> FindServices(int millsecond)
	{LogD.LOGD("Bt4 FindServices");
		if(cetbluetype==2) return null;
		else if(cetbluetype==4){
			List<BluetoothGattService> lbgs = Btc4.FindService(millsecond);
			if(lbgs==null||lbgs.size()==0) return null;
			List<BlueTooth4_C.BLEServices> lbes=new ArrayList<BlueTooth4_C.BLEServices>();
			for (BluetoothGattService bgs:lbgs) {
				 List<BluetoothGattCharacteristic> lbc = bgs.getCharacteristics();
				 List<BlueTooth4_C.BLECharater> lbct=new ArrayList<BlueTooth4_C.BLECharater>();
				 for(BluetoothGattCharacteristic bgc:lbc)
				 {
					 lbct.add(Btc4.new BLECharater(bgc.getUuid().toString(),"Unknown characteristic"));
				 }
				 lbes.add(Btc4.new BLEServices(bgs.getUuid().toString(), lbct));
			}
			return lbes;
		}
		else{
			return null;
		}
	}
	
	public boolean IssetUUID()
	{
		return setuuid;
	}
	/**
	 * The UUIDs are static on BlueTooth4_C, so clearing them affects every user of that class;
	 * IssetUUID then reports false.
	 */
	public void ResetUUID()
	{
		BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE=null;
		BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ=null;
		BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE=null;
		BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS=null;
		
		Btc4.UUID_BLH_COMMUNICATIONDATANOTITY_READ_List.clear();
		
		setuuid=false;
		
	}
	/**
	 * Maps one of the UUID_* key strings to the stored UUID; unknown keys and unset UUIDs give
	 * null.
	 */
	public UUID GetUUID(String uuid)
	{
		if(uuid.equals(UUID_SERVICE)) return BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE;
		else if(uuid.equals(UUID_READ)) return BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ;
		else if(uuid.equals(UUID_WRITE)) return BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE;
		else if(uuid.equals(UUID_PASS)) return BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS;
		else return null;
	}
	/**
	 * Enables notification on readUUID within serviceUUID when that characteristic can notify,
	 * matching on the end of each UUID string. Returns false only for classic links; every other
	 * case, no match included, returns true.
	 */
	public boolean setExtraNotification(UUID serviceUUID,UUID readUUID){
		if(cetbluetype==2)return false;
		else if(cetbluetype==4){
			
			List<BluetoothGattService> lbs=Btc4.getSupportedGattServices();
			for (int i = 0; i < lbs.size(); i++)
			{
				String temp = lbs.get(i).getUuid().toString();
				if (temp.endsWith(serviceUUID.toString()))
				{
					List<BluetoothGattCharacteristic> lbgc = lbs.get(i)
							.getCharacteristics();
					for (int j = 0; j < lbgc.size(); j++) {
						String temp2 = lbgc.get(j).getUuid().toString().trim();
						if (readUUID != null
								&& temp2.endsWith(readUUID.toString().trim())) {
							int charaProp = lbgc.get(j).getProperties();
							if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
								Btc4.setCharacteristicNotification(lbgc.get(j), true);
						}
					}
					return true;
				}
			}
			return true;
		}
		return true;
	}
	
	private boolean setuuid=false;
    
    public void writeCharacteristic(byte[] value,UUID serivceUUID,UUID characterUUID){
    	Btc4.writeCharacteristic(value, serivceUUID,characterUUID);
    }

    public void readCharacteristic(UUID serivceUUID,UUID characterUUID){
    	Btc4.readCharacteristic(serivceUUID,characterUUID);
    }


    public void setExpandCMDState(boolean enable){
		Log.e("devtag", "setExpandCMDState:"+enable);
    	Btc4.setExpandCMDState(enable);
    }

    public boolean getExpandCMDState(){
    	return Btc4.getExpandCMDState();
    }

    /**
     * Before any check it enables notification on a fixed button characteristic. For BLE it stores
     * the three UUIDs on BlueTooth4_C, makes the matching write characteristic CurBGC and enables
     * notification on the write and read characteristics that support it.
     */
    public boolean SetServiceUUIDs(String serviceuuid,
			String readuuid, String writeuuid)
    {setExtraNotification(HoneyCMDHelper.UUID_SEVICE,HoneyCMDHelper.UUID_HANDLER_BTN);
    	if(cetbluetype==2)return false;
		else if(cetbluetype==4){
			if(serviceuuid=="" || readuuid=="" || writeuuid=="") return false;
			setuuid=true;
			BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE = UUID
					.fromString(serviceuuid);
			if (readuuid != "")
				BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ = UUID
						.fromString(readuuid);
			if (writeuuid != "")
				BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE = UUID
						.fromString(writeuuid);
			List<BluetoothGattService> lbs=Btc4.getSupportedGattServices();
			for (int i = 0; i < lbs.size(); i++)
			{
				String temp = lbs.get(i).getUuid().toString();
				// Only the first service whose UUID string ends with the stored one is searched,
				// and true is returned whether or not one was found.
				if (temp.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE.toString()))
				{
					List<BluetoothGattCharacteristic> lbgc = lbs.get(i)
							.getCharacteristics();
					for (int j = 0; j < lbgc.size(); j++) {
						String temp2 = lbgc.get(j).getUuid().toString().trim();
						if (BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE != null
								&& temp2.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE.toString().trim())) {
							int charaProp = lbgc.get(j).getProperties();
							if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
								Btc4.setCharacteristicNotification(lbgc.get(j), true);
							}
							CurBGC = lbgc.get(j);
						}
						if (BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ != null
								&& temp2.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ.toString().trim())) {
							int charaProp = lbgc.get(j).getProperties();
							if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
								Btc4.setCharacteristicNotification(lbgc.get(j), true);
						}
					}
					return true;
				}
			}
			return true;
		}
    	return true;
    }
	/**
	 * Works like the three-argument form for the password characteristic: the match becomes
	 * PwdBGC, which ToMatch writes to, with notification enabled when supported.
	 */
	public boolean SetServiceUUIDs(String serviceuuid,String passuuid)
	{
		if(cetbluetype==2)return false;
		else if(cetbluetype==4){
			if(serviceuuid=="" || passuuid=="") return false;
			setuuid=true;
			BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE = UUID
					.fromString(serviceuuid);
			if (passuuid != "")
				BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS = UUID
						.fromString(passuuid);
			
			List<BluetoothGattService> lbs=Btc4.getSupportedGattServices();
			for (int i = 0; i < lbs.size(); i++)
			{
				String temp = lbs.get(i).getUuid().toString();
				if (temp.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE.toString()))
				{
					List<BluetoothGattCharacteristic> lbgc = lbs.get(i)
							.getCharacteristics();
					for (int j = 0; j < lbgc.size(); j++) {
						String temp2 = lbgc.get(j).getUuid().toString().trim();
						if (BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS != null
								&& temp2.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS.toString().trim())) {
							int charaProp = lbgc.get(j).getProperties();
							if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
								Btc4.setCharacteristicNotification(lbgc.get(j), true);
							}
							PwdBGC = lbgc.get(j);
						}
					}
					return true;
				}
			}
			return true;
		}
		return true;
	}
	
	
	
	/**
	 * Suffix-matches the service and the characteristic. A match that can notify gets notification
	 * and is added to the read list, and one that can be written becomes CurBGC if writeable is
	 * set. The method stops at the first matching characteristic and returns true even when
	 * nothing matched.
	 */
	public boolean SetUUID(String serviceuuid, String uuid,boolean writeable)
	{
		if(cetbluetype==2)return false;
		else if(cetbluetype==4){
			if(uuid=="") return false;
			List<BluetoothGattService> lbs=Btc4.getSupportedGattServices();
			for (int i = 0; i < lbs.size(); i++)
			{
				String temp = lbs.get(i).getUuid().toString();
				if (temp.endsWith(serviceuuid))
				{
					List<BluetoothGattCharacteristic> lbgc = lbs.get(i)
							.getCharacteristics();
					for (int j = 0; j < lbgc.size(); j++) {
						String temp2 = lbgc.get(j).getUuid().toString().trim();
						// Unlike SetServiceUUIDs, the arguments are matched untrimmed as given, so
						// they must use the lowercase form UUID.toString produces.
						if (temp2.endsWith(uuid)) {
							int charaProp = lbgc.get(j).getProperties();
							if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
							{
								Btc4.setCharacteristicNotification(lbgc.get(j), true);
								// Each notifying match is added to Btc4's read list, which
								// ResetUUID clears.
								Btc4.UUID_BLH_COMMUNICATIONDATANOTITY_READ_List.add(lbgc.get(j).getUuid());
							}
							if(writeable)
							if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
							{
								CurBGC = lbgc.get(j);
							}
							return true;
						}
					}
					return true;
				}
			}
			return true;
			
		}
		return true;
	}
	/**
	 * Reconnects to the recorded address and type unless already CONNECTED; before any successful
	 * Connect no type is recorded, so Connect returns -1 and this returns false.
	 */
	@Override
	public boolean Comm_Open() throws CommunicationException {
		LogD.LOGD("Comm_Open");
		if(ConnectState()==CONNECTED) return true;
		if(Connect(cetaddress, cetbluetype)==0)
		return true;else return false;
	}

	@Override
	public void Comm_Close() {
		LogD.LOGD("Comm_Close");
		DisConnect();
	}
	/**
	 * Logs the bytes actually read, from offset to offset+re, only when something was read.
	 */
	public int Comm_Read(byte[] message,int offset,int length) throws CommunicationException{
		int re=RevdData(message, offset, length);
		if(re>0){
		String temp="Read:";
		for (int i=offset;i<re+offset;i++)
			temp+=Functional.byte_HexString(message[i])+" ";
			LogD.LOGD(temp);
		}
		return re;
	}
	/**
	 * Logs the outgoing bytes, then sends in one piece when framec is 0 or in frames as set by
	 * SetFrameParams.
	 */
	public int Comm_Write(byte[] message,int offset,int length) throws CommunicationException{
		String temp="Send:";
		for (int i=0;i<length;i++)
			temp+=Functional.byte_HexString(message[offset+i])+" ";
			LogD.LOGD(temp);
		if(framec==0)
		return SendData(message, offset, length);
		else
		return SendData(message, offset, length, framec, framet, framesw);
	}
	/**
	 * Clears the buffer, waits 50 ms and repeats while bytes keep arriving, for about 500 ms at
	 * most, so late packets of an earlier reply are dropped too.
	 */
	public void Comm_Clear(){
	LogD.LOGD("Comm_Clear:"+String.valueOf(LB.size()));
		synchronized (this)
		{
			long st=System.currentTimeMillis();
			do{
				LB.clear();
				try {Thread.sleep(50);} catch (InterruptedException e) {}
			}while(LB.size()>=1 && System.currentTimeMillis()-st<500);
		}
	}

	@Override
	public boolean Comm_SetAddr(Object obj) throws CommunicationException {
		return false;
	}

	@Override
	public String Comm_GetAddr() {
		return GetConnectAddr();
	}

	/**
	 * The key command_stop_revd acts as a command that ends a RevdData wait early; every other key
	 * is stored in paramo, replacing any previous value.
	 */
	@Override
	public boolean Comm_SetParam(String key, Object obj) throws CommunicationException {
		if(key.equals("command_stop_revd")){iswaiting=false;}
		else{paramo.put(key, obj);}
		return true;
	}

	@Override
	public Object Comm_GetParam(String key) {
		if(paramo.containsKey(key))
		return paramo.get(key);else return null;
	}

	@Override
	public void Comm_SetReadTimeout(int millseconds) throws CommunicationException{
	}

	@Override
	public void Comm_SetWriteTimeout(int millseconds) throws CommunicationException{
	}

	@Override
	public void Comm_SetBaudRate(int baud) throws CommunicationException{
	}
	@Override
	public int Comm_GetBaudRate() {
		return 0;
	}
	/**
	 * Frame size, pause after each frame in ms and per-frame write wait in ms used by Comm_Write;
	 * framec 0 turns framing off.
	 */
	int framec=0,framesw=0,framet=0;
	/**
	 * The two-argument form resets the pause between frames to 0.
	 */
	public void SetFrameParams(int fcount,int ftime)
	{
		framec=fcount;framet=ftime;framesw=0;
	}
	public void SetFrameParams(int fcount,int ftime,int fsendwt)
	{
		framec=fcount;framet=ftime;framesw=fsendwt;
	}
	/**
	 * Running count of bytes RevdData takes, reset by Comm_ResetStatistics.
	 */
	long revcount=0;
	/**
	 * Resets the local counter and, for BLE, Btc4's received-data counter; always returns 0.
	 */
	@Override
	public int Comm_ResetStatistics() {
		if(cetbluetype==4)
			Btc4.ResetRevdDatacount();
		revcount=0;
		return 0;
	}
	
}

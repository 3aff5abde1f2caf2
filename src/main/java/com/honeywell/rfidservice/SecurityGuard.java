/*
 * Runs a challenge-response handshake with a connected RFID device over Bluetooth, in both
 * directions. startDeviceAuthentication arms a timeout, sets up the link and sends a random 32-bit
 * challenge. The device's 12-byte reply arrives through a local broadcast, possibly in several
 * chunks, and onReceiverAuthData puts it back together. If the device's 6-byte answer matches the
 * start of getAuthVariableHash for our challenge, the device's own 4-byte challenge is answered
 * the same way and success is reported. mChecking marks a running session, and it lets the
 * listener hear one result per session, whether that result comes from a check or from the
 * timeout.
 */
package com.honeywell.rfidservice;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miderix.api.cls.Comm_Bluetooth;
import com.honeywell.HoneyCMDHelper;
import com.honeywell.rfidservice.utils.HashUtil;
import com.honeywell.rfidservice.utils.Log;
import com.norrilin.ParamNames;

import java.security.SecureRandom;

public class SecurityGuard {
    /**
     * Milliseconds from the start of a session until the timeout reports failure, unless a result
     * came first.
     */
    private static final int DEVICE_AUTH_TIMEOUT = 3000;    //ms
    private static final SecureRandom RANDOM = new SecureRandom();
    private Comm_Bluetooth mComm;
    private LocalBroadcastManager mLocalBroadcastMgr;
    private boolean mChecking;
    private DeviceAuthListener mListener;
    /**
     * Built with no Looper argument, so it uses the constructing thread's looper, and the timeout
     * runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Registers for the auth-data broadcast for the lifetime of this object; release unregisters
     * it.
     */
    public SecurityGuard(Context ctx) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("HON_RFID_RECV_AUTH_DATA");
        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(ctx);
        mLocalBroadcastMgr.registerReceiver(mReceiver, filter);
    }

    /**
     * Any exception while unregistering is printed and swallowed.
     */
    public void release() {
        try {
            mLocalBroadcastMgr.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action.equals("HON_RFID_RECV_AUTH_DATA")){
                Log.e("ggg", "HON_RFID_RECV_AUTH_DATA");
                // The "data" extra holds one chunk of the device reply, and onReceiverAuthData
                // stitches the chunks together.
                byte[] data = intent.getByteArrayExtra("data");
                onReceiverAuthData(data);
            }
        }
    };


    public interface DeviceAuthListener {
        void onAuthFinish(boolean success);
    }

    public static final String SERVICE_STR = "e093f3b5-00a3-a9e5-9eca-40016e0edc24";
    public static final String READ_CHAR_STR = "e093f3b5-00a3-a9e5-9eca-40026e0edc24";
    public static final String WRITE_CHAR_STR = "e093f3b5-00a3-a9e5-9eca-40036e0edc24";

    public boolean startDeviceAuthentication(Comm_Bluetooth comm, DeviceAuthListener l) {
        // Only one session runs at a time; a call made while one is running returns false and
        // changes nothing.
        if (mChecking) {
            return false;
        }

        mChecking = true;
        mComm = comm;
        mListener = l;

        // The timeout reports failure only if no result came first, and onAuthFinish removes it
        // when a result arrives earlier.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mChecking) {
                    mChecking = false;
                    if (mListener != null) {
                        mListener.onAuthFinish(false);
                    }
                }
            }
        }, DEVICE_AUTH_TIMEOUT);

        // Setup exceptions are only printed, so the handshake still goes ahead and the timeout
        // ends it if no valid reply comes. Mode and frame parameters are applied only when
        // SetServiceUUIDs returns true.
        try {
            mComm.FindServices(2000);
            boolean rel = mComm.SetServiceUUIDs(SERVICE_STR, READ_CHAR_STR, WRITE_CHAR_STR);
            if (rel) {
                mComm.Comm_SetParam(ParamNames.Communication_mode, 0);
                mComm.SetFrameParams(20, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The buffer count is reset before the challenge goes out, so the first reply chunk is the
        // one checked for the head byte.
        mRecvAuthDataSize = 0;
        // With these bounds getRandomNumber returns 0 to MAX_VALUE - 1, so the challenge is never
        // negative.
        mMyAuthVariable = getRandomNumber(0, Integer.MAX_VALUE);
        sendMyVariable();

        return true;
    }

    /**
     * Our challenge is head, 4 big-endian bytes, tail (6 bytes); the device reply is head, 6
     * answer bytes, 4 challenge bytes, tail (12 bytes); our answer is head, 6 bytes, tail (8
     * bytes).
     */
    private final int
            AUTH_MSG_HEAD = 0x55,
            AUTH_MSG_TAIL = 0xAA,
            AUTH_MSG_SIZE = 12,
            AUTH_DATA_SIZE = 6;

    private final String AUTH_SALT = "&honRFID";
    private byte[] mRecvAuthData = new byte[AUTH_MSG_SIZE]; //store the data we received.

    /**
     * Ranges from 0 to AUTH_MSG_SIZE; it is reset only when a new session starts.
     */
    private int mRecvAuthDataSize = 0; //the size of the data received. (how much data received, increase when receiving)
    private int mMyAuthVariable;

    /**
     * Nothing is sent when the device is not connected, and the session then ends by timeout.
     * Example: challenge 0x12345678 gives packet 55 12 34 56 78 AA.
     */
    private void sendMyVariable() {
        if (mComm.ConnectState() == BluetoothProfile.STATE_CONNECTED) {
            byte[] packet = new byte[]{(byte) AUTH_MSG_HEAD, 0, 0, 0, 0, (byte) AUTH_MSG_TAIL};

            int authVariable = mMyAuthVariable;

            Log.i("ggg", "My auth variable is " + authVariable);
            packet[1] = (byte) ((authVariable >> 24) & 0xFF);
            packet[2] = (byte) ((authVariable >> 16) & 0xFF);
            packet[3] = (byte) ((authVariable >> 8) & 0xFF);
            packet[4] = (byte) (authVariable & 0xFF);
            Log.hexViewer("ggg", packet);
            mComm.writeCharacteristic(packet, HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_RFID_WRITE_CMD);
        }
    }

    public void onReceiverAuthData(byte[] recvBytes) {
        Log.i("ggg", "onReceiverAuthData");
        Log.hexViewer("ggg", recvBytes);

        // Example: a reply split into 8 and 6 bytes. The first chunk copies 8 and waits for more.
        // The second has room for 4, so it copies 4, drops 2, reaches 12 and starts validation.
        int emptySize = AUTH_MSG_SIZE - mRecvAuthDataSize;
        // The head byte is checked only on the first chunk of a message; a bad head drops that
        // chunk and does not end the session.
        int copySize = recvBytes.length;

        //just in case.
        if (mRecvAuthDataSize == 0 && (recvBytes[0] & 0xFF) != AUTH_MSG_HEAD) {
            Log.e("ggg", "Invalid msg head!");
            return;
        }

        if (recvBytes.length > emptySize) {
            copySize = emptySize;
            Log.e("ggg", "Found redundant data, size = " + (recvBytes.length - copySize));
        }

        System.arraycopy(recvBytes, 0, mRecvAuthData, mRecvAuthDataSize, copySize);
        mRecvAuthDataSize += copySize;
        if (mRecvAuthDataSize == AUTH_MSG_SIZE) {
            // A wrong tail ends the session as a failure.
            if ((mRecvAuthData[AUTH_MSG_SIZE - 1] & 0xFF) != AUTH_MSG_TAIL) {
                Log.e("ggg", "Invalid msg tail!");
                onAuthFinish(false);
                return;
            }

            // Bytes 1 to 6 must equal the first six bytes of the hash of our challenge.
            byte[] check = new byte[AUTH_DATA_SIZE];
            System.arraycopy(mRecvAuthData, 1, check, 0, AUTH_DATA_SIZE);

            if (checkAuthData(mMyAuthVariable, check)) {
                // Bytes 7 to 10 are the device challenge, big-endian as in sendMyVariable. A top
                // byte of 0x80 or more gives a negative int, which getAuthVariableHash turns back
                // into the same four bytes.
                int recvVariable = (mRecvAuthData[7] & 0xFF) << 24;
                recvVariable += (mRecvAuthData[8] & 0xFF) << 16;
                recvVariable += (mRecvAuthData[9] & 0xFF) << 8;
                recvVariable += (mRecvAuthData[10] & 0xFF);
                Log.i("ggg", "Device auth variable is " + recvVariable);
                sendAuthData(recvVariable);
            } else {
                Log.i("ggg", "Device Authentication failed!");
                onAuthFinish(false);
            }
        } else {
            Log.i("ggg", "Need more date.");
        }
    }

    /**
     * Success is reported right after the write, without waiting for the device. When the device
     * is not connected, nothing is sent or reported, and the timeout fails the session.
     */
    private void sendAuthData(int variable) {
        Log.i("ggg", "sendAuthData");
        if (mComm.ConnectState() == BluetoothProfile.STATE_CONNECTED) {
            byte[] hash = getAuthVariableHash(variable);
            byte[] packet = new byte[AUTH_DATA_SIZE + 2];
            packet[0] = (byte) AUTH_MSG_HEAD;
            packet[7] = (byte) AUTH_MSG_TAIL;
            System.arraycopy(hash, 0, packet, 1, AUTH_DATA_SIZE);
            Log.hexViewer("ggg", packet);
            mComm.writeCharacteristic(packet, HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_RFID_WRITE_CMD);
            onAuthFinish(true);
        }
    }

    /**
     * Clearing mChecking and removing every pending handler callback, the timeout included, keeps
     * a later timeout or reply from reporting a second time.
     */
    private void onAuthFinish(boolean pass) {
        if (mChecking) {
            mChecking = false;
            mHandler.removeCallbacksAndMessages(null);
            if (mListener != null) {
                mListener.onAuthFinish(pass);
            }
        }
    }

    /**
     * Returns at the first mismatching byte; a check array of any length other than AUTH_DATA_SIZE
     * fails.
     */
    private boolean checkAuthData(int variable, byte[] check) {
        if (check.length == AUTH_DATA_SIZE) {
            byte[] expected = getAuthVariableHash(variable);
            Log.hexViewer("ggg", check);
            Log.hexViewer("ggg", expected);
            for (int i = 0; i < AUTH_DATA_SIZE; i++) {
                if (check[i] != expected[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Hashes the challenge as 4 big-endian bytes followed by the salt bytes in the platform
     * default charset. Callers use only the first AUTH_DATA_SIZE bytes of the result.
     */
    private byte[] getAuthVariableHash(int variable) {
        byte[] salt = AUTH_SALT.getBytes();
        byte[] buffer = new byte[4 + salt.length];
        buffer[0] = (byte) ((variable >> 24) & 0xFF);
        buffer[1] = (byte) ((variable >> 16) & 0xFF);
        buffer[2] = (byte) ((variable >> 8) & 0xFF);
        buffer[3] = (byte) (variable & 0xFF);

        System.arraycopy(salt, 0, buffer, 4, salt.length);

        return HashUtil.getSha1(buffer);
    }


    /**
     * Scales nextDouble over the range size and truncates, giving num1 to num2 inclusive. For (0,
     * MAX_VALUE), num2 - num1 + 1 would overflow to MIN_VALUE, so num2 is lowered first and
     * results fall in 0..MAX_VALUE - 1.
     */
    public static int getRandomNumber(int num1, int num2) {
        if (num1 == 0 && num2 == Integer.MAX_VALUE) {
            num2 -= 1;
        }

        return (int) (num1 + RANDOM.nextDouble() * (num2 - num1 + 1));
    }
}

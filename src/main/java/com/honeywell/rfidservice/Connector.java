package com.honeywell.rfidservice;

import android.content.Context;

/**
 * A link to a sled; its owner hands in the listener that hears of connects and disconnects.
 */
public abstract class Connector {
    protected ConnectionListener mConnectionListener;

    public void setConnectionListener(ConnectionListener l) {
        mConnectionListener = l;
    }

    public abstract boolean connect(Context ctx, Object connInfo);

    public abstract boolean disconnect();

    public abstract boolean send(Message msg);
}

/*
 * Callbacks that tell a Connector's owner when a sled link opens or ends.
 */
package com.honeywell.rfidservice;

public interface ConnectionListener {
    void onConnected(Object connInfo);

    void onDisconnected(Object connInfo);
}

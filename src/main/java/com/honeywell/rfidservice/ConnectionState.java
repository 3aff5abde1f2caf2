/*
 * The three stages of a sled link: up, being set up, down.
 */
package com.honeywell.rfidservice;

public enum ConnectionState {
    STATE_CONNECTED, STATE_CONNECTING, STATE_DISCONNECTED
}

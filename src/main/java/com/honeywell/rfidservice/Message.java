package com.honeywell.rfidservice;

/**
 * Data that a Connector sends.
 */
public class Message {
}

/*
 * Holds one networked module's address settings, fixed at construction and read back through one
 * getter each; the strings are kept as given, with no parsing or checks.
 */
package com.norrilin;

/**
 * The network settings of a networked module.
 */
public class ReaderIpInfo {
	private final String ip;
	private final String mac;
	private final String subnet;
	private final String gateway;
	private final int port;

	public ReaderIpInfo(String ip, String mac, String subnet, String gateway, int port) {
		this.ip = ip;
		this.mac = mac;
		this.subnet = subnet;
		this.gateway = gateway;
		this.port = port;
	}

	public String IP() {
		return ip;
	}

	public String Mac() {
		return mac;
	}

	public String Subnet() {
		return subnet;
	}

	public String GateWay() {
		return gateway;
	}

	public int Port() {
		return port;
	}
}

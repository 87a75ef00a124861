/*
 * Holds the device access point switch, SSID and password.
 */
package com.zenvonia.p2pComm;

/**
 * The device's own access point; filled by readP2PDevAPModeInfor, sent by setP2PDevAPModeInfor.
 */
public class P2PDataAPMode {
	public int Enabled;
	public String SSID;
	public String Pwd;

	public P2PDataAPMode() {
		super();

		Enabled = 0;
		SSID = "";
		Pwd = "";
	}
}

/*
 * Holds the SSID of one scanned Wi-Fi network.
 */
package com.zenvonia.p2pComm;

/**
 * One Wi-Fi network seen by the device; filled by readP2PDevWifiApItem.
 */
public class P2PDataWifiApItem {
	public String ssid;

	public P2PDataWifiApItem() {
		super();

		ssid = "";
	}
}

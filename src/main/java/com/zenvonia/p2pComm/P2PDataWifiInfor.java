/*
 * Holds the Wi-Fi report of a device: how many networks it sees, a status bit field, its IPv4
 * address and the network it is on. Helpers test the status bits and print the address.
 */
package com.zenvonia.p2pComm;

/**
 * Wi-Fi state of the device; filled by readP2PDevWifiInforData.
 */
public class P2PDataWifiInfor {
	public int ApCount;			// networks to read with readP2PDevWifiApItem
	public int WifiStatus;		// 0x01 connected, 0x02 own access point on
	public int WifiIP;			// IPv4, first octet in the low byte
	public String ConnSSID;		// network connected to

	public P2PDataWifiInfor() {
		super();

		ApCount = 0;
		WifiStatus = 0;
		WifiIP = 0;
		ConnSSID = "";
	}

	public boolean isWifiConnect() {
		return (WifiStatus & 0x01) != 0;
	}

	public boolean isWifiApEnaled() {
		return (WifiStatus & 0x02) != 0;
	}

	/**
	 * Dotted form of WifiIP: 0x0101A8C0 gives "192.168.1.1".
	 */
	public String GetWifiIpAddr() {
		// The first octet sits in the low byte, so it is printed first. The unsigned shift >>> on
		// the top byte keeps it within 0..255 even when WifiIP is negative.
		return String.format("%d.%d.%d.%d", WifiIP & 0xff, (WifiIP >> 8) & 0xff,
				(WifiIP >> 16) & 0xff, (WifiIP >>> 24));
	}
}

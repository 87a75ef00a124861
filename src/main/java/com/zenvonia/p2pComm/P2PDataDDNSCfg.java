/*
 * Holds a device's DDNS settings: the built-in service URL and status, the WAN address, and login
 * data for a third-party provider. DDNSStatus bits tell support and whether the built-in service
 * is on.
 */
package com.zenvonia.p2pComm;

/**
 * DDNS settings; filled by readP2PDevDDNSConfigData, sent by setP2PDevDDNSConfig.
 * No static fields: ObjectFieldUtils copies it field by field.
 */
public class P2PDataDDNSCfg {
	public int DDNSStatus;		// 0x01 DDNS supported, 0x02 built-in DDNS on
	public int Port;			// HTTP port
	public String EmbDDNSURL;
	public String EmbDDNSStatus;
	/**
	 * So 0x0101A8C0 reads as 192.168.1.1.
	 */
	public int WAN_IPADDR;		// IPv4, first octet in the low byte
	public String OthDDNSType;	// provider name, "none" when off
	public String OthDDNSUser;
	public String OthDDNSPwd;
	public String OthDDNSDomain;
	public String OthDDNSStatus;

	public P2PDataDDNSCfg() {
		super();

		DDNSStatus = 0;
		Port = 80;
		EmbDDNSURL = "";
		EmbDDNSStatus = "";
		WAN_IPADDR = 0;
		OthDDNSType = "";
		OthDDNSUser = "";
		OthDDNSPwd = "";
		OthDDNSDomain = "";
		OthDDNSStatus = "";
	}

	public boolean isSupportDDNS() {
		// DDNSStatus 3 means supported with the built-in DDNS on; 1 means supported but off.
		return (DDNSStatus & 0x01) != 0;
	}

	public boolean isEmbDDNSEnabled() {
		return (DDNSStatus & 0x02) != 0;
	}
}

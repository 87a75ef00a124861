/*
 * Holds the device time zone, NTP server, time, DST and update interval, with accessors that split
 * DateFmt into its support bit and format index.
 */
package com.zenvonia.p2pComm;

/**
 * Time settings; filled by readP2PDevNTPConfigData, sent by setP2PDevNTPConfig.
 * No static fields: ObjectFieldUtils copies it field by field.
 */
public class P2PDataNTPCfg {
	public String TimeZone;		// e.g. "GMT_000"
	public String TimeSev;		// NTP server
	public int TimeV;			// device time, seconds since 1970
	public int DSTEnabled;
	public int NTPInterv;		// hours
	public int DateFmt;			// 0x80 date format supported, bits 0-6 format index 0..2

	public P2PDataNTPCfg() {
		super();

		TimeZone = "";
		TimeSev = "";
		TimeV = 0;
		DSTEnabled = 0;
		NTPInterv = 24;
		DateFmt = 0;
	}

	public boolean isSupportDateFmt() {
		return (DateFmt & 0x80) != 0;
	}

	public int getDateShowFmt() {
		// DateFmt 0x81 gives format 1.
		return DateFmt & 0x7f;
	}

	public void SetDateShowFmt(int fmt) {
		// The support bit is kept: DateFmt 0x80 with fmt 2 becomes 0x82.
		DateFmt = (DateFmt & 0x80) | (fmt & 0x7f);
	}
}

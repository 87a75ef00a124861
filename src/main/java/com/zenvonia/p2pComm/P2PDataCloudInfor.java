/*
 * Holds the cloud service end time and how many keys a device has.
 */
package com.zenvonia.p2pComm;

/**
 * Cloud service state of a device; filled by P2PCloudReadSevInfor.
 */
public class P2PDataCloudInfor {
	public long EndTmv;		// service end, seconds since 1970; 0 = none
	public int KeyCount;	// keys to read with P2PCloudReadKeyInfor

	public P2PDataCloudInfor() {
		super();

		EndTmv = 0;
		KeyCount = 0;
	}
}

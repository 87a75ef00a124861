/*
 * Holds the result code, event time and error tag of a cloud key registration.
 */
package com.zenvonia.p2pComm;

/**
 * Reply to a cloud key registration; filled by P2PCloudRegKey.
 */
public class P2PDataCloudKeyRegRes {
	public int RegRes;		// 0 OK, 1/5 already used, 2 UID invalid, 3 bad key, 4 failed
	public long EvtTime;	// seconds since 1970 (when the key was used)
	public int Tag1;		// error code shown on failure

	public P2PDataCloudKeyRegRes() {
		super();

		RegRes = 0;
		EvtTime = 0;
		Tag1 = 0;
	}
}

/*
 * Holds the state and message of the device's FTP test.
 */
package com.zenvonia.p2pComm;

/**
 * Result of the device's FTP test; filled by readP2PDevFTPTestResData.
 */
public class P2PDataFTPTestRes {
	public int Result;		// 0 pending, 1 OK, other failed
	public String Msg;

	public P2PDataFTPTestRes() {
		super();

		Result = 0;
		Msg = "";
	}
}

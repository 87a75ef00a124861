/*
 * Holds the state and message of the device's e-mail test.
 */
package com.zenvonia.p2pComm;

/**
 * Result of the device's e-mail test; filled by readP2PDevEMailTestResData.
 */
public class P2PDataEMailTestRes {
	public int Result;		// 0 pending, 1 OK, other failed
	public String Msg;

	public P2PDataEMailTestRes() {
		super();

		Result = 0;
		Msg = "";
	}
}

/*
 * Holds one block of bytes from the device and its length, and starts out empty.
 */
package com.zenvonia.p2pComm;

/**
 * Raw user data block sent back by the device; filled by readP2PDevUserData.
 */
public class P2PUserDataBuff {
	public int DataLen;
	public byte[] Data;

	public P2PUserDataBuff() {
		super();

		DataLen = 0;
		Data = new byte[0];
	}
}

/*
 * Holds the remote name and size of one recording.
 */
package com.zenvonia.p2pComm;

/**
 * One recording on the device's SD card; filled by readP2PDevRecFileItem.
 */
public class P2PDataRecFileItem {
	public String NamePath;		// remote file name
	public int Size;			// KB

	public P2PDataRecFileItem() {
		super();

		NamePath = "";
		Size = 0;
	}
}

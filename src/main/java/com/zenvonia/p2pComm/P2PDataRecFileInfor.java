/*
 * Holds how many recordings the device's SD card lists.
 */
package com.zenvonia.p2pComm;

/**
 * SD card file list header; filled by readP2PDevRecFileData.
 */
public class P2PDataRecFileInfor {
	public int FileCount;		// files to read with readP2PDevRecFileItem

	public P2PDataRecFileInfor() {
		super();

		FileCount = 0;
	}
}

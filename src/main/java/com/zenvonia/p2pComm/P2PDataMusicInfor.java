/*
 * Holds how many music file names the device has.
 */
package com.zenvonia.p2pComm;

/**
 * Music files on the device; filled by readP2PDevMuiscInfor.
 */
public class P2PDataMusicInfor {
	public int FileCount;		// names to read with readP2PDevMuiscFile

	public P2PDataMusicInfor() {
		super();

		FileCount = 0;
	}
}

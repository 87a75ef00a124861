/*
 * Holds duration, frame size and VR camera type of a playing SD card file.
 */
package com.zenvonia.p2pComm;

/**
 * Media parameters of an SD card file being played; filled by readP2PDevRecPlayMediaInfor.
 */
public class P2PDataRecPlayMediaInfor {
	public int VideoTag;	// duration, ms
	public int FrmW;		// 0 until known
	public int FrmH;
	public int AudioTag;	// VR camera type, for ASFGetPlayFileVRCamType

	public P2PDataRecPlayMediaInfor() {
		super();

		VideoTag = 0;
		FrmW = 0;
		FrmH = 0;
		AudioTag = 0;
	}
}

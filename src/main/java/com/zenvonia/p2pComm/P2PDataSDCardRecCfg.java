/*
 * Holds SD card recording mode, frame size, file length, voice and loop switches, and the card's
 * size, free space and recording state, with a three-word schedule per day.
 */
package com.zenvonia.p2pComm;

/**
 * SD card recording settings and card state; filled by readP2PDevSDCardRecCfg, sent by setP2PDevSDCardRecCfg.
 */
public class P2PDataSDCardRecCfg {
	public int nRecMode;		// spinner index; 2 = by schedule
	public int nRecFrameW;
	public int nRecFrameH;
	public int nRecLong;		// file length
	public int bRecVoice;
	public int bRecLoop;
	public int nRecStatus;		// != 0 recording
	public int SDCardSize;		// MB; -1 no card, -2 needs format, -3 formatting
	public int SDCardFree;		// MB
	// one bit per quarter hour: day 0..6, words 0..2 (-1 = all day)
	public int SchData0_0, SchData0_1, SchData0_2;
	public int SchData1_0, SchData1_1, SchData1_2;
	public int SchData2_0, SchData2_1, SchData2_2;
	public int SchData3_0, SchData3_1, SchData3_2;
	public int SchData4_0, SchData4_1, SchData4_2;
	public int SchData5_0, SchData5_1, SchData5_2;
	public int SchData6_0, SchData6_1, SchData6_2;

	public P2PDataSDCardRecCfg() {
		super();

		nRecMode = 0;
		// Defaults to 640x480, length 5 and loop recording on.
		nRecFrameW = 640;
		nRecFrameH = 480;
		nRecLong = 5;
		bRecVoice = 0;
		bRecLoop = 1;
		nRecStatus = 0;
		// Starts as no card until the device reports.
		SDCardSize = -1;
		SDCardFree = 0;
	}
}

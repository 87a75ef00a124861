/*
 * Holds a device's 433 MHz sensor summary; the methods test MaxCount and the two LearnStatus bits.
 */
package com.zenvonia.p2pComm;

/**
 * 433 MHz sensor state of a device; filled by readP2PDev433MInfor.
 */
public class P2PData433MInfor {
	public int MaxCount;		// sensors the device can store, 0 = no 433 MHz
	public int SensorCount;		// sensors to read with readP2PDev433MSensor
	public int LearnStatus;		// 0x01 learning, 0x02 learned code already stored

	public P2PData433MInfor() {
		super();

		MaxCount = 0;
		SensorCount = 0;
		LearnStatus = 0;
	}

	public boolean isSupport433M() {
		return MaxCount > 0;
	}

	public boolean isLearnRuning() {
		// LearnStatus 3 makes both learn checks true.
		return (LearnStatus & 0x01) != 0;
	}

	public boolean isLearnGetAExistsCode() {
		return (LearnStatus & 0x02) != 0;
	}
}

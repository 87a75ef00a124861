/*
 * Holds whether a device alarm clock is ringing.
 */
package com.zenvonia.p2pComm;

/**
 * Alarm-clock state of a device; filled by readP2PDevSchClockActive.
 */
public class P2PDataSchClockActive {
	public int ActiveTime;		// 0 = no alarm clock ringing

	public P2PDataSchClockActive() {
		super();

		ActiveTime = 0;
	}
}

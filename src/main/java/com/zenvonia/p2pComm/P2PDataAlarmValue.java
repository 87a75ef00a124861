/*
 * Holds the type and value of the last alarm a device reported.
 */
package com.zenvonia.p2pComm;

/**
 * Last alarm reported by the device; filled by readP2PDevAlarmValue.
 */
public class P2PDataAlarmValue {
	public int AlarmType;		// as in the alarm callback
	public int AlarmValue;

	public P2PDataAlarmValue() {
		super();

		AlarmType = 0;
		AlarmValue = 0;
	}
}

/*
 * Holds one learned 433 MHz sensor with its code, name and device slot.
 */
package com.zenvonia.p2pComm;

/**
 * One stored 433 MHz sensor; filled by readP2PDev433MSensor.
 */
public class P2PData433MSensor {
	public int Code;			// 0 while the code is being learned
	public String Name;
	public int StoreIndex;		// slot on the device

	public P2PData433MSensor() {
		super();

		Code = 0;
		Name = "";
		StoreIndex = 0;
	}
}

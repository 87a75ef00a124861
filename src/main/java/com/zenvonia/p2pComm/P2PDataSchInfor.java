/*
 * Holds how many schedule items can be read.
 */
package com.zenvonia.p2pComm;

/**
 * Schedule list header; filled by readP2PDevSchInfor / readP2PDevSchInforType.
 */
public class P2PDataSchInfor {
	public int ItemCount;		// items to read with readP2PDevSchItem(Type)

	public P2PDataSchInfor() {
		super();

		ItemCount = 0;
	}
}

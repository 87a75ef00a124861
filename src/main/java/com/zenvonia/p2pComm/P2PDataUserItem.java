/*
 * Holds one user account whose group runs from 1 to 3, and converts that group to and from a
 * 0-based selection index.
 */
package com.zenvonia.p2pComm;

public class P2PDataUserItem {
	public static final int IPCP_USERGRP_ADMIN = 0x01;
	public static final int IPCP_USERGRP_USER = 0x02;
	public static final int IPCP_USERGRP_GUEST = 0x03;
	
	public String User;
	public String Pwd;
	public int Group;
	public int Tag;
	
	public P2PDataUserItem(){
		super();
		
		User = "";
		Pwd = "";
		Group = 0;
		Tag = 0;
	}
	
	public void CheckGroupSet(){
		if (Group <= 0) {
			Group = IPCP_USERGRP_ADMIN;
		}
		else if (Group >IPCP_USERGRP_GUEST) {
			Group = IPCP_USERGRP_GUEST;
		}
	}
	
	/**
	 * Out-of-range indices are clamped: index 5 gives group 6, which is stored as 3, and a
	 * negative index gives group 1.
	 */
	public void SetGroupSelect(int idx){
		Group = idx + 1;
		
		CheckGroupSet();
	}
	
	/**
	 * A group outside 1-3 reads as index 1.
	 */
	public int GetGroupSelIndex(){
		int idx = Group - 1;
		if (idx < 0 || idx > 2) {
			idx = 1;
		}
		
		return idx;
	}
}

/*
 * Holds a fixed table of six user slots, where a null entry or one with a blank name counts as
 * empty. Methods address users by valid index, the position among non-empty slots in array order,
 * so valid index 1 can be array slot 3 when earlier slots are empty. Each scan locks on this
 * object.
 */
package com.zenvonia.p2pComm;

public class P2PDataUserInfor {
	public final static int IPCP_USERCOUNT_DEF = 6;
	
	public int UserCount;
	public P2PDataUserItem[] Users;
	
	public P2PDataUserInfor(){
		super();
		
		UserCount = IPCP_USERCOUNT_DEF;
		Users = new P2PDataUserItem[UserCount];
	}
	
	public int GetValidUserCount(){
		int count = 0;
		if (Users != null) {
			synchronized (this) {
				for (int i = 0; i < Users.length; i++) {
					if (Users[i] != null && Users[i].User.trim().length()> 0) {
						count++;
					}
				}
			}
		}
		
		return count;
	}
	
	public P2PDataUserItem GetValidUserItemByIDX(int idx){
		P2PDataUserItem Item = null;
		if (Users != null) {
			synchronized (this) {
				int out = 0;
				for (int i = 0; i < Users.length; i++) {
					if (Users[i] != null && Users[i].User.trim().length()> 0) {
						if (out == idx) {
							Item = Users[i];
							break;
						}
						else {
							out++;
						}
					}
				}
			}
		}
		
		return Item;
	}
	
	public boolean CheckValidItemUserOK(P2PDataUserItem itme, int idx){
		boolean res = false;
		if (Users != null) {
			synchronized (this) {
				int out = 0;
				res = true;
				// Rejects the name when a non-empty slot at a different valid index holds it,
				// ignoring case; an empty name passes.
				if (itme.User.length() >0) {
					for (int i = 0; i < Users.length; i++) {
						if (Users[i] != null && Users[i].User.trim().length()> 0) {
							if (Users[i].User.compareToIgnoreCase(itme.User) == 0 && idx != out) {
								res = false;
								break;
							}
							else {
								out++;
							}
						}
					}
				}
			}
		}
		
		return res;
	}
	
	/**
	 * An idx of -1 stores the item in the first empty slot and does nothing if all six slots are
	 * used. Any other idx replaces the entry at that valid index.
	 */
	public void SaveValidItemUserOK(P2PDataUserItem itme, int idx){
		if (Users != null) {
			synchronized (this) {
				int out = 0;
				for (int i = 0; i < Users.length; i++) {
					if (Users[i] != null && Users[i].User.trim().length()> 0) {
						if (out == idx) {
							Users[i] = itme;
							break;
						}
						else {
							out++;
						}
					}
					else if (idx == -1) {
						Users[i] = itme;
						break;
					}
				}
			}
		}
	}
	
}

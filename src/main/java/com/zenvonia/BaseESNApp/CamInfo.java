package com.zenvonia.BaseESNApp;

import com.zenvonia.p2pComm.CamManager;

/**
 * Represents one discovered camera on the local network learned from a search response,
 * remembering the UID and its IP-address/port and whether a matching device already exists in
 * the manager, with a countdown so stale cameras can be dropped.
 */
public final class CamInfo
{
	private int		countdown;
	private boolean	exists;
	private int	ip;
	private int	port;

	private String		uid;

	/** Stores the discovered camera's UID, address, and port, and checks whether a device with that UID already exists. */
	public CamInfo(String strUID, int iPort, int iRev, int iDHCP, int iIPAddr, int iMask, int iGWAddr, int iDNSAddr)
	{
		uid = strUID;
		ip = iIPAddr;
		port = iPort;
		// Checked once at construction; the flag stays the same if the manager's list changes
		// later.
		exists = CamManager.getInstance().isUidUsedByOther(uid, 0);
		// Three prune passes may run without a fresh sighting before isExpired reports true.
		countdown = 3;
	}

	/** Converts a packed IPv4 address integer into its dotted string form. */
	public final static String ipToString(int ip)
	{
		return String.format("%d.%d.%d.%d", ip&0xFF, (ip>>8)&0xFF, (ip>>16)&0xFF, ip>>>24);
	}

	/** Builds the "ip:port" string used to show the camera's network address. */
	public final String getAddress()
	{
		// The two port bytes are swapped, e.g. a stored 0x901F is shown as 0x1F90 = 8080.
		return String.format("%s:%d", ipToString(ip), ((port & 0x0FF) << 8) | ((port >> 8) & 0x0FF));
	}

	/** Reports whether this camera matches the supplied UID. */
	public final boolean matchesUid(String strUID)
	{
		return uid.equals(strUID);
	}

	/** Reports whether a camera device with this UID already exists in the manager. */
	public final boolean isExisting()
	{
		return exists;
	}

	/** Resets the freshness countdown, called when the camera is sighted again on the network. */
	public final void resetCountdown()
	{
		countdown = 3;
	}

	/** Decrements the freshness countdown and reports when the camera has not been sighted recently enough. */
	public final boolean isExpired()
	{
		// Every call uses up one tick. After a reset, calls one to three return false and the
		// fourth returns true.
		if (countdown > 0)
		{
			countdown--;
			return false;
		}
		return true;
	}

	/** Returns the camera's UID string. */
	public final String getUid()
	{
		return uid;
	}

}

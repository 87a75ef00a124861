package com.zenvonia.BaseESNApp;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Maintains and adapts the list of cameras discovered on the local network, merging new sightings
 * into a list that expires stale entries and shows each one with its UID and address, highlighting
 * whether it is already configured in the manager.
 */
public final class CamListAdapter extends BaseAdapter
{
	CamSehActivity	activity	= null;

	private List	items		= new LinkedList();
	private Lock	lock		= new ReentrantLock();

	/** Builds a discovered camera from a search response and hands it to the running search activity, if any. */
	public static void deliverCamera(String strUID, int iPort, int iRev, int iDHCP, int iIPAddr, int iMask, int iGWAddr, int iDNSAddr)
	{
		final CamInfo cam = new CamInfo(strUID, iPort, iRev, iDHCP, iIPAddr, iMask, iGWAddr, iDNSAddr);
		CamSehActivity searchActivity = CamSehActivity.getInstance();
		// Sightings that arrive while no search activity exists are dropped.
		if (searchActivity != null)
			searchActivity.postItem(cam);
	}

	/** Prepares an empty list of discovered cameras for the search activity. */
	public CamListAdapter(CamSehActivity a)
	{
		new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					activity.showToast(activity.getString(R.string.stralm_UIDInvalid));
				}
			}
		};
		activity = a;
	}

	/** Adds a newly discovered camera, refreshing the countdown if it is already known and otherwise appending it to the list.*/
	public final void addCamera(CamInfo cam)
	{
		// A known UID only refreshes its countdown, so each UID appears in the list once.
		CamInfo scan = findByUid(cam.getUid());
		if (scan != null)
		{
			scan.resetCountdown();
			return;
		}
		// The lookup above and this append take the lock separately.
		this.lock.lock();
		try
		{
			items.add(cam);
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/** Empties the list before a new search; the caller redraws. */
	public final void clearItems()
	{
		this.lock.lock();
		try
		{
			items.clear();
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/** Removes cameras that have not been reported recently from the list. */
	public final void pruneExpired()
	{
		this.lock.lock();
		try
		{
			// Each pass decrements every entry's countdown, so an entry not seen again is removed
			// on the fourth pass after its last sighting.
			for (Iterator iterator = items.iterator(); iterator.hasNext();)
			{
				CamInfo item = (CamInfo) iterator.next();
				if (item.isExpired())
				{
					iterator.remove();
					continue;
				}
			}
		}
		finally
		{
			this.lock.unlock();
		}
	}

	private CamInfo findByUid(String uid)
	{
		// The lock is reentrant and guards every access to the shared LinkedList.
		this.lock.lock();
		try
		{
			Iterator iterator = items.iterator();
			do
			{
				if (!iterator.hasNext())
					return null;
				CamInfo item = (CamInfo) iterator.next();
				if (!item.matchesUid(uid))
					continue;
				return item;
			}
			while (true);
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/** Reports how many discovered cameras are currently in the list. */
	public final int getCount()
	{
		// Reads the size without taking the lock.
		return items.size();
	}

	/** Returns the discovered camera at the given row position, or null when the index is invalid. */
	public final Object getItem(int i)
	{
		Object item = null;
		this.lock.lock();
		try
		{
			// Negative and out-of-range indexes both yield null instead of throwing.
			if (i < 0)
				return null;
			if (i < items.size())
				item = items.get(i);
			return item;
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/** Returns the row position itself since the discovered cameras carry no separate identifier. */
	public final long getItemId(int i)
	{
		return i;
	}

	/** Draws a row for one discovered camera showing its UID and address, colored to mark whether it already exists in the manager. */
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater mInflater = LayoutInflater.from(activity);
		View v = mInflater.inflate(R.layout.lstitem_camsehitem, null);
		TextView uidLabel = (TextView) v.findViewById(R.id.lbMoveDetLevel);
		TextView statusLabel = (TextView) v.findViewById(R.id.lbItemStatus);
		TextView ip = (TextView) v.findViewById(R.id.lbItemIPAddr);
		CamInfo item = (CamInfo) getItem(position);
		// A null item leaves the freshly inflated row with its layout defaults.
		if (item != null)
		{
			uidLabel.setText(item.getUid());
			String iplabel = activity.getResources().getString(R.string.str_LanIPAddr);
			ip.setText(iplabel + " : " + item.getAddress());
			// Black marks a UID already configured in the manager; blue marks a new camera.
			if (item.isExisting())
			{
				statusLabel.setText(R.string.str_CamExists);
				statusLabel.setTextColor(activity.getResources().getColor(R.color.clr_Black));
			}
			else
			{
				statusLabel.setText(R.string.str_NewCamera);
				statusLabel.setTextColor(activity.getResources().getColor(R.color.clr_Blue));
			}
		}
		return v;
	}
}

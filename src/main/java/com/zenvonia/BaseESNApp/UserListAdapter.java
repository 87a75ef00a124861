package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataUserItem;

/**
 * Adapts the device's registered user accounts so they can be displayed in a
 * {@link android.widget.ListView ListView}: each row shows the user name and its
 * admin/operator/guest privilege level.
 */
public final class UserListAdapter extends BaseAdapter
{
	private Context			context	= null;
	private CamDevice		device	= null;
	private int[]   roleIcons;
	private String[]  roleNames;

	/** Holds the device whose user accounts are shown, resolving the privilege icons and labels from the app resources. */
	public UserListAdapter(Context c, CamDevice d)
	{
		context = c;
		device = d;
		// Order matters: index 0 is admin, 1 operator and 2 guest, matching the icon array below.
		roleNames = new String[3];
		roleNames[0] = c.getString(R.string.str_admin);
		roleNames[1] = c.getString(R.string.str_operator);
		roleNames[2] = c.getString(R.string.str_guest);
		roleIcons = new int[3];
		roleIcons[0] = R.drawable.usr_admin;
		roleIcons[1] = R.drawable.usr_oper;
		roleIcons[2] = R.drawable.usr_guest;
	}


	/** Reports the number of registered user accounts known for the device. */
	@Override
	public final int getCount()
	{
		return (device == null) ? 0 : device.userCfg.GetValidUserCount();
	}


	/** Returns the user account shown at the given row position, or null when the index is negative. */
	@Override
	public final Object getItem(int i)
	{
		// A missing device is checked only in getCount; this path reads the user list directly.
		return (i < 0) ? null : device.userCfg.GetValidUserItemByIDX(i);
	}


	/** Returns the row position itself since the accounts carry no separate identifier. */
	@Override
	public final long getItemId(int i)
	{
		return i;
	}


	/** Draws a row for one user account showing the privilege-level icon and the account name with its level. */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call, so the recycled view passed in is never reused.
		LayoutInflater mInflater = LayoutInflater.from(context);
		View v = mInflater.inflate(R.layout.lstitem_funitem, null);
		ImageView logo = (ImageView) v.findViewById(R.id.imgLogo);
		TextView name = (TextView) v.findViewById(R.id.lbItemName);
		P2PDataUserItem item = (P2PDataUserItem) getItem(position);
		if (item != null)
		{
			// The group index picks both the icon and the label, so it must be 0, 1 or 2 to stay
			// inside the three-entry arrays.
			logo.setImageDrawable(context.getResources().getDrawable(roleIcons[item.GetGroupSelIndex()]));
			name.setText(String.format("%s  <%s>", item.User, roleNames[item.GetGroupSelIndex()]));
		}
		else
		{
			logo.setImageDrawable(null);
			name.setText("");
		}
		return v;
	}
}

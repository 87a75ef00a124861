/*
 * Lists the cloud keys of one camera, taking the row count from its cloudStatus.KeyCount and each
 * entry from its keyList. Each row shows the key's type label and masked key text, plus a status
 * text, icon and colour chosen from the key's Status, and every row is inflated afresh on each
 * getView call.
 */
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
import com.zenvonia.p2pComm.P2PDataCloudKeyInfor;

public final class CloudKeyAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Count and items are both read through this device on every call, so changes to its key data
	 * appear the next time rows are built.
	 */
	private CamDevice cam = null;

	public CloudKeyAdapter(Context cont, CamDevice cam) {
		context = cont;
		this.cam = cam;
	}
	
	public int getCount() {
        // The count comes from cloudStatus.KeyCount, not from the size of keyList. keyList must
        // therefore hold at least KeyCount entries, or getItem throws.
        return cam.cloudStatus.KeyCount;
	}

	public Object getItem(int position) {
	    // Positions outside 0 to KeyCount-1 return null, and getView then leaves that row with the
	    // layout's text and the expired icon.
	    if (position>=0 && position<cam.cloudStatus.KeyCount) {
	        return cam.keyList.get(position);
        }
        else
        	return null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Maps the code from P2PDataCloudKeyInfor.getKeyType to a label: codes 0 to 3 each pick their
	 * own string, and any other code keeps the invalid-key label.
	 */
	public String getKeyTypeText(String szKey) {
		String str = context.getString(R.string.str_use_cloud_invalid_key);
		int ktype = P2PDataCloudKeyInfor.getKeyType(szKey);
		switch (ktype) {
		case 0:
			str = context.getString(R.string.str_use_cloud_key_day7mv);
			break;
		case 1:
			str = context.getString(R.string.str_use_cloud_key_day7all);
			break;
		case 2:
			str = context.getString(R.string.str_use_cloud_key_day30mv);
			break;
		case 3:
			str = context.getString(R.string.str_use_cloud_key_day30all);
			break;
		default:
			break;
		}
		return str;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View vw = LayoutInflater.from(context).inflate(R.layout.lstitem_cloudkey, null);
		ImageView imgKeyStu = (ImageView)vw.findViewById(R.id.imgKeyStu);
		TextView lbKeyName = (TextView)vw.findViewById(R.id.lbKeyName);
		TextView lbKeyStatus = (TextView)vw.findViewById(R.id.lbKeyStatus);

		// Starts as the expired icon, so an unknown Status or a missing item still shows it.
		int iKeyRes = R.drawable.key_exp;

		P2PDataCloudKeyInfor item = (P2PDataCloudKeyInfor)getItem(position);
		if( item != null ) {
			lbKeyName.setText(String.format("%s, %s", 
					this.getKeyTypeText(item.Key),
					item.GetKeyMaskShow()));
			String szStu = "";

			// Only expired and in-use keys append their period, as "status, start-end"; an unused
			// key reuses the bound icon and colour, and any other Status leaves the status text
			// empty.
			switch (item.Status) {
			case 1: // bound
				szStu = context.getString(R.string.str_use_cloud_keybind);
				iKeyRes = R.drawable.key_bind;
				lbKeyStatus.setTextColor(context.getResources().getColor(R.color.clr_cloud_key_bind));
				break;
			case 3: // expired
				szStu = context.getString(R.string.str_use_cloud_keyexp);
				szStu = String.format("%s, %s-%s",
						szStu,
						item.GetKeyStartTime(),
						item.GetKeyEndTime());
				iKeyRes = R.drawable.key_exp;
				lbKeyStatus.setTextColor(context.getResources().getColor(R.color.clr_cloud_key_exp));
				break;
			case 2: // in use
				szStu = context.getString(R.string.str_use_cloud_keyinuse);
				szStu = String.format("%s, %s-%s",
						szStu,
						item.GetKeyStartTime(),
						item.GetKeyEndTime());
				iKeyRes = R.drawable.key_used;
				lbKeyStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
				break;
			case 0: // unused
				szStu = context.getString(R.string.str_use_cloud_keyunused);
				iKeyRes = R.drawable.key_bind;
				lbKeyStatus.setTextColor(context.getResources().getColor(R.color.clr_cloud_key_bind));
				break;
			default:
				break;
			}
			lbKeyStatus.setText(szStu);
			imgKeyStu.setImageResource(iKeyRes);
		}
		return vw;
	}
}

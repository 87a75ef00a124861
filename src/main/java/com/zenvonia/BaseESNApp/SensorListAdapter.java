/*
 * Adapts the sensor list held by a CamDevice into list rows, each showing an icon and the sensor
 * name. A sensor with Code 0 is shown as a pending entry: small text with a status tag after its
 * name, red when the device's sensor configuration reports an existing code and otherwise a
 * learning tag. Any other code shows the plain name in black. The count and the items are read
 * from the device's list on every call, so the rows follow that list's current contents.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PData433MSensor;

public final class SensorListAdapter extends BaseAdapter {

	private Context context = null;
	private CamDevice device = null;
	 
	public SensorListAdapter(Context ctx, CamDevice cd) {
		context = ctx;
		device = cd;
	}

	@Override
	public final int getCount() {
		 // A null device gives an empty list.
		 return (device == null) ? 0 : device.sensorList.size();
	}

	@Override
	public final Object getItem(int pos) {
		// Out-of-range positions return null, which getView draws as a blank row.
		return ((pos >= 0)&&(pos<device.sensorList.size())) ? device.sensorList.get(pos) : null;
	}

 
	@Override
	public final long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public final View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context); 
		// A fresh row is inflated on every call because convertView is ignored, so each row starts
		// from the layout defaults.
		View v = inflater.inflate(R.layout.lstitem_funitem,null); 
		
	    ImageView  imgLogo = (ImageView)  v.findViewById(R.id.imgLogo);
	    TextView  itemName = (TextView) v.findViewById(R.id.lbItemName);
	    
		P2PData433MSensor dt = (P2PData433MSensor) getItem(pos);
		
		if( dt != null)
		{
			imgLogo.setImageDrawable( context.getResources().getDrawable( R.drawable.fun_433m)); 			
			if ( dt.Code == 0) {
				if ( device.sensorCfg.isLearnGetAExistsCode() ) {
					itemName.setText(String.format("%s <%s>", dt.Name, 
							v.getResources().getString(R.string.str_sensor_exists)));
					itemName.setTextColor(Color.RED);
				} else { 
					itemName.setText(String.format("%s <%s>", dt.Name, 
								v.getResources().getString(R.string.str_learning_sensor)));
					itemName.setTextColor(v.getResources().getColor(R.color.clr_tabtxt_a));
				}
				itemName.setTextSize(11);
			} else {
				itemName.setText(dt.Name);
				itemName.setTextColor(Color.BLACK);
				itemName.setTextSize(14);
			}
		} 
		else
		{
			imgLogo.setImageDrawable(null); 
			itemName.setText("");
		}
		return v;
	} 

}

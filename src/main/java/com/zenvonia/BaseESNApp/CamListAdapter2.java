/*
 * Fills a device list from the CamManager singleton's cams list, building one row per device whose
 * layout, icons and click wiring depend on the camera type: switch, PIR sensor, light, or any
 * other type shown as a camera with a snapshot. getCount and getItem read that shared list on
 * every call, so the adapter holds no copy of it. Each clickable view is tagged with its row
 * position, and its click handler looks the device up again through getItem before calling the
 * public listener.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.SDCardTool;

public final class CamListAdapter2 extends BaseAdapter {
	private Context context = null;
	/**
	 * Resolves the on-disk logo path for a device UID when no snapshot bitmap is loaded yet; only
	 * the default camera row uses it.
	 */
	private SDCardTool sdCardTool;

	/**
	 * Callbacks a row raises; each receives the device re-read from the list at click time, and
	 * the click handlers ignore the boolean each returns.
	 */
	public interface CamItemListener {
		boolean onItemClick(CamDevice dev);
		boolean onSwitchClick(CamDevice dev);
		boolean onEditClick(CamDevice dev);
		boolean onLampClick(CamDevice dev);
	}
	/**
	 * Set by the owner after construction; while it is null, every row click does nothing.
	 */
	public CamItemListener listener = null;
	
	public CamListAdapter2(Context cont, CamListActivity activity) {
		context = cont;

		sdCardTool = new SDCardTool(cont);
	}
	
	public int getCount() {
        return CamManager.getInstance().cams.size();
	}

	public Object getItem(int position) {
		CamManager cmgr = CamManager.getInstance();
	    // Out-of-range positions yield null instead of throwing, which getView and the click
	    // handlers rely on; e.g. a tag of 5 read after the list shrank to 3 devices gives null,
	    // and that null is what reaches the listener.
	    if (position>=0 && position<cmgr.cams.size()) {
	        return cmgr.cams.get(position);
        }
        else
        	return null;
	}

	/**
	 * The id is the position, so ids shift whenever devices are added, removed or reordered.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * A new row is inflated on every call and convertView is not reused; the row's shape is chosen
	 * from camBean.getCamType().
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		CamDevice dev = (CamDevice)getItem(position);
		// With no device at this position a bare camera row is returned, with tags set but no
		// text, icons or click handlers.
		if (dev == null) {
            view = LayoutInflater.from(context).inflate(R.layout.lstitem_p2pcam, null);
            ImageView imgRecLevel = (ImageView)view.findViewById(R.id.imgRecLogo);
            ImageView btnCamEdit = (ImageView)view.findViewById(R.id.btnCamEdit);
            TextView lbName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
            TextView lbID = (TextView)view.findViewById(R.id.lbRecFile);
            TextView lbStatus = (TextView)view.findViewById(R.id.lbItemStatus);
            btnCamEdit.setTag(position);
            imgRecLevel.setTag(position);
            return view;
		}
		
		switch( dev.camBean.getCamType() ) {
		case 4: // switch device
			view = LayoutInflater.from(context).inflate(R.layout.lstitem_p2pcam, null);
            ImageView imgRecLevel = (ImageView)view.findViewById(R.id.imgRecLogo);
            ImageView btnCamEdit = (ImageView)view.findViewById(R.id.btnCamEdit);
            TextView lbName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
            TextView lbID = (TextView)view.findViewById(R.id.lbRecFile);
            TextView lbStatus = (TextView)view.findViewById(R.id.lbItemStatus);
			int resBtnId = 0;
            // Tags hold the position rather than the device, so a click resolves whatever device
            // sits at that index when the click happens.
            btnCamEdit.setTag(position);
            imgRecLevel.setTag(position);
            if (dev != null) {
				BeanCam beanCam = dev.camBean;
				lbName.setText(beanCam.getName());
				lbID.setText(beanCam.getUID());
				lbStatus.setText(dev.getStatusText());

                if (dev.isOnline()) {
					// A non-zero IRLED_Opened is read as the switch being on, giving the on icon
					// and green status; zero gives the off icon with blue status.
					if (dev.devStatus.IRLED_Opened != 0) {
						resBtnId = R.drawable.swh_on;
						lbStatus.setTextColor(Color.GREEN);
					} else {
						resBtnId = R.drawable.swh_off;
						lbStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
					}
                }else{
					// Offline devices get the offline icon and black status text whatever
					// IRLED_Opened holds.
					resBtnId = R.drawable.swh_offline;
					lbStatus.setTextColor(context.getResources().getColor(R.color.clr_Black));
				}

				// On switch rows the edit button reports onItemClick and the state icon reports
				// onEditClick; light rows use the same pairing.
				btnCamEdit.setOnClickListener(
                        new View.OnClickListener() {
							public void onClick(View v) {
								int pos = (int)v.getTag();
								CamDevice obj = (CamDevice)getItem(pos);
								if (listener != null) {
									listener.onItemClick(obj);
								}
							}
						}
				);
				imgRecLevel.setOnClickListener(
                        new View.OnClickListener() {
							public void onClick(View v) {
								int pos = (int)v.getTag();
								CamDevice obj = (CamDevice)getItem(pos);
								if (listener != null) {
									listener.onEditClick(obj);
								}
							}
						}
				);
			}
			imgRecLevel.setImageResource(resBtnId);
			break;
		case 2: // PIR sensor
			view = LayoutInflater.from(context).inflate(R.layout.lstitem_sensor, null);
            ImageView imgSensorLevel = (ImageView)view.findViewById(R.id.imgRecLogo);
            ImageView btnSensorEdit = (ImageView)view.findViewById(R.id.btnSwitch);
            lbName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
            lbID = (TextView)view.findViewById(R.id.lbRecFile);
            lbStatus = (TextView)view.findViewById(R.id.lbItemStatus);
			// Defaults are the off toggle and the offline PIR icon, replaced below only when the
			// device is online.
			resBtnId = R.drawable.sel_off;
			int resIconId = R.drawable.pir_offline;
            btnSensorEdit.setTag(position);
            imgSensorLevel.setTag(position);
            if (dev != null) {
				BeanCam beanCam = dev.camBean;
				lbName.setText(beanCam.getName());
				lbID.setText(beanCam.getUID());
				lbStatus.setText(dev.getStatusText());

                if (dev.isOnline()) {
                	btnSensorEdit.setEnabled(true);
    				// The toggle mirrors the PIR alarm setting, while the icon and status colour
    				// show whether an alarm is raised now: red with pir_alarm, otherwise blue with
    				// pir_normal.
    				resBtnId = dev.alarmCfg.isPIRAlarmEnabled() ? R.drawable.sel_on : R.drawable.sel_off;
    				if (dev.isPirAlarm()) {
    					resIconId = R.drawable.pir_alarm;
    					lbStatus.setTextColor(context.getResources().getColor(R.color.clr_Red));
    				}
    				else {
    					resIconId = R.drawable.pir_normal;
    					lbStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
    				}
                }else{
                	resBtnId = R.drawable.sel_off;
    				resIconId = R.drawable.pir_offline;
                	lbStatus.setTextColor(context.getResources().getColor(R.color.clr_Black));
                }
                
				// The toggle reports onSwitchClick and the sensor icon reports onEditClick;
				// neither handler changes a drawable, so the row only changes when getView builds
				// it again.
				btnSensorEdit.setOnClickListener(
                        new View.OnClickListener() {
							public void onClick(View v) {
								int pos = (int)v.getTag();
								CamDevice obj = (CamDevice)getItem(pos);
								if (listener != null) {
									listener.onSwitchClick(obj);
								}
							}
						}
				);
				imgSensorLevel.setOnClickListener(
                        new View.OnClickListener() {
							public void onClick(View v) {
								int pos = (int)v.getTag();
								CamDevice obj = (CamDevice)getItem(pos);
								if (listener != null) {
									listener.onEditClick(obj);
								}
							}
						}
				);
			}
            else {
            	btnSensorEdit.setEnabled(false);
            }
            btnSensorEdit.setImageResource(resBtnId);
			imgSensorLevel.setImageResource(resIconId);
			break;
		case 5: // light device
			view = LayoutInflater.from(context).inflate(R.layout.lstitem_p2pcam, null);
            ImageView imgSwitch = (ImageView)view.findViewById(R.id.imgRecLogo);
            ImageView imgSetting = (ImageView)view.findViewById(R.id.btnCamEdit);
            lbName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
            lbID = (TextView)view.findViewById(R.id.lbRecFile);
            lbStatus = (TextView)view.findViewById(R.id.lbItemStatus);
			resBtnId = 0;
            imgSetting.setTag(position);
            imgSwitch.setTag(position);
            if (dev != null) {
				BeanCam beanCam = dev.camBean;
				lbName.setText(beanCam.getName());
				lbID.setText(beanCam.getUID());
				lbStatus.setText(dev.getStatusText());

                if (dev.isOnline()) {
    				// Light rows reuse IRLED_Opened as their on/off state, with light_* drawables
    				// in place of the switch ones and the same green, blue and black status
    				// colours.
    				if (dev.devStatus.IRLED_Opened != 0) {
    					resBtnId = R.drawable.light_on;
    					lbStatus.setTextColor(Color.GREEN);
    				}
    				else {
    					resBtnId = R.drawable.light_off;
    					lbStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
    				}
                }else{
                	resBtnId = R.drawable.light_offline;
					lbStatus.setTextColor(context.getResources().getColor(R.color.clr_Black));
                }
                
				imgSetting.setOnClickListener(
                        new View.OnClickListener() {
							public void onClick(View v) {
								int pos = (int)v.getTag();
								CamDevice obj = (CamDevice)getItem(pos);
								if (listener != null) {
									listener.onItemClick(obj);
								}
							}
						}
				);
				imgSwitch.setOnClickListener(
                        new View.OnClickListener() {
							public void onClick(View v) {
								int pos = (int)v.getTag();
								CamDevice obj = (CamDevice)getItem(pos);
								if (listener != null) {
									listener.onEditClick(obj);
								}
							}
						}
				);
			}
			imgSwitch.setImageResource(resBtnId);
			break;
		default:
			view = LayoutInflater.from(context).inflate(R.layout.lstitem_p2pcam, null);
			imgRecLevel = (ImageView)view.findViewById(R.id.imgRecLogo);
            btnCamEdit = (ImageView)view.findViewById(R.id.btnCamEdit);
            lbName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
            lbID = (TextView)view.findViewById(R.id.lbRecFile);
            lbStatus = (TextView)view.findViewById(R.id.lbItemStatus);
			resBtnId = 0;
            btnCamEdit.setTag(position);
            imgRecLevel.setTag(position);
            // The lamp button is made visible and wired to onLampClick only when the app type is
            // not ESNAPP_IMINICAM and the device supports RGBW LEDs or reports itself as an ES90
            // PIR.
            if(AppCustomize.appType != AppCustomize.CameraType.ESNAPP_IMINICAM ) {
            	if (dev != null && (dev.devStatus.SupportLEDRGBW() || dev.devIPInfo.isDeviceES90PIR())) {
            		ImageView btnCamLight = (ImageView)view.findViewById(R.id.btnCamLamp);
            		btnCamLight.setVisibility(View.VISIBLE);
            		btnCamLight.setTag(position);
            		btnCamLight.setOnClickListener(
	                        new View.OnClickListener() {
								public void onClick(View v) {
									int pos = (int)v.getTag();
									CamDevice obj = (CamDevice)getItem(pos);
									if (listener != null) {
										listener.onLampClick(obj);
									}
								}
							}
	        			);
            	}
            }
            if (dev != null) {
				BeanCam beanCam = dev.camBean;
				lbName.setText(beanCam.getName());
				lbID.setText(beanCam.getUID());
				lbStatus.setText(dev.getStatusText());
                // Camera rows show only online or offline through the status colour, blue or
                // black, with no green state.
                if (dev.isOnline())
                	lbStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
                else
                	lbStatus.setTextColor(context.getResources().getColor(R.color.clr_Black));

				// If no bitmap is loaded, a logo file stored under the UID's path is attached to
				// the device and read back, so later calls find the snapshot path already set;
				// with neither, the layout's own image stays.
				Bitmap bmp = dev.getSnapshot();
				if( bmp == null ) {
					String szFile = sdCardTool.getLogoPath(dev.camBean.getUID());
					if( SDCardTool.fileExists(szFile) ) {
						dev.setSnapshotPath(szFile);
						bmp = dev.getSnapshot();
					}
				}
				if( bmp != null) {
					imgRecLevel.setImageBitmap(bmp);
				}
                
				// Camera rows wire only the edit button, to onItemClick; the snapshot image gets
				// no click handler.
				btnCamEdit.setOnClickListener(
                        new View.OnClickListener() {
							public void onClick(View v) {
								int pos = (int)v.getTag();
								CamDevice obj = (CamDevice)getItem(pos);
								if (listener != null) {
									listener.onItemClick(obj);
								}
							}
						}
				);
			}

			break;
		}
		return view;
	}
}

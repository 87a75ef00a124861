/*
 * Turns an alarm report from a camera into a stored alarm record, an optional saved image and,
 * when push is enabled, a list refresh and a notification. saveAlarm finds the camera by handle
 * and reuses a stored record with the same camera ID, time string and type, or builds a new one.
 * It saves that record to the database if it has no alarm ID or no record ID yet. The one shared
 * instance keeps the last camera, the current record and the time of the last alarm, and that time
 * throttles notifications for older alarms.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.util.Log;

import com.zenvonia.BaseESNApp.CamAlarmView;
import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.util.Date;

/**
 * Records alarms reported by cameras, stores their images and raises notifications.
 */
public final class AlarmManager {

	private static AlarmManager instance = null;

	/**
	 * Returns null until getOrCreateInstance has been called once.
	 */
	public static AlarmManager getInstance() {
		return instance;
	}

	public static AlarmManager getOrCreateInstance(Context context) {
		if (instance == null) {
			instance = new AlarmManager(context);
		}
		return instance;
	}

	private BeanAlamRec currentAlarm;
	private CamDevice channel;
	Context context;
	SDCardTool sdCardTool;
	/**
	 * Wall-clock milliseconds of the previous saveAlarm call that reached the push branch; a stale
	 * alarm arriving within 20 seconds of it gets no notification.
	 */
	private long lastAlarmTime;


	private AlarmManager(Context c) {
		context = c;
		sdCardTool = new SDCardTool(c);
	}

	private boolean newAlarm;

	public final void saveAlarm(int nCamHandle, int nSevID, int nRecID,
			int nAlmType, int nAlmTime, int channelMask, byte[] pData) {

		this.channel = CamManager.getInstance().getCamByHandle(nCamHandle);
		// Reports for a handle with no known camera are dropped without creating any record.
		if (channel == null) {
			return;
		}

		// look up an existing record for this camera, time and type, or build a new one
		String almTime = BeanAlamRec.TransCTimeIntToTimeStr(nAlmTime, false);
		BeanAlamRec rec = DBCamStore.peekInstance().findAlarm(channel.camBean.getID(), almTime, nAlmType);
		if (rec == null) {
			rec = new BeanAlamRec();
			rec.setCamID(channel.camBean.getID());
			rec.setCamName(channel.camBean.getName());
			rec.setUID(channel.camBean.getUID());
			// Each type maps to a message string; types 9 and 10 share the gas sensor text, and
			// every type not listed here, such as 1 or 4, falls back to the motion detection text.
			if (nAlmType == 2) {
				rec.setAlmMsg(context.getResources().getString(R.string.str_AlmIO));
			} else if (nAlmType == 5) {
				rec.setAlmMsg("Ball Switch Alarm");
			} else if (nAlmType == 6) {
				rec.setAlmMsg(context.getResources().getString(R.string.str_AlmPIR));
			} else if (nAlmType == 7) {
				rec.setAlmMsg(context.getResources().getString(R.string.str_Alm433M));
			} else if (nAlmType == 9) {
				rec.setAlmMsg(context.getResources().getString(R.string.str_alarm_gas_sensor));
			} else if (nAlmType == 3) {
				rec.setAlmMsg(context.getResources().getString(R.string.str_AlmVoiceDet));
			} else if (nAlmType == 10) {
				rec.setAlmMsg(context.getResources().getString(R.string.str_alarm_gas_sensor));
			} else if (nAlmType == 15) {
				rec.setAlmMsg(context.getResources().getString(R.string.str_alarm_tamp_high));
			} else if (nAlmType == 14) {
				rec.setAlmMsg(context.getResources().getString(R.string.str_alarm_tamp_low));
			} else if (nAlmType == 16) {
				rec.setAlmMsg(context.getResources().getString(R.string.str_alarm_low_power));
			} else {
				rec.setAlmMsg(context.getResources().getString(R.string.str_AlmMoveDet));
			}
			rec.setAlmtime(almTime);
			rec.setAlmType(nAlmType);
			rec.setAlmStatus(0);
			rec.SetRecordReaded(false);
		}
		channel.lastAlarm = rec;
		currentAlarm = channel.lastAlarm;

		channel.beginAlarm();
		channel.updateAlarmIds(nRecID, nSevID);

        newAlarm = false;

		// An alarm ID of 0 means the record was never stored, so it is saved with these IDs and
		// counted as new. A stored record whose record ID is 0 gets the IDs and is saved again,
		// but it is not treated as new.
		if (currentAlarm.getAlmID() == 0) {
			currentAlarm.setRECID(nRecID);
			currentAlarm.setSevID(nSevID);
			int id = (int) DBCamStore.peekInstance().saveAlarm(currentAlarm);
			currentAlarm.setAlmID(id);
            newAlarm = true;
		} else if (currentAlarm.getRECID() == 0) {
			currentAlarm.setRECID(nRecID);
			currentAlarm.setSevID(nSevID);
			int id = (int) DBCamStore.peekInstance().saveAlarm(currentAlarm);
			currentAlarm.setAlmID(id);
		}

		// Payloads of 32 bytes or less are not saved as an image, and a path of one character or
		// less means no image location was available.
		if (pData!= null && pData.length > 32) {
			String path = sdCardTool.getAlarmImagePath(channel.camBean.getUID(), currentAlarm.getAlmID(), currentAlarm.getAlmTime(), channelMask);
			if (path.length()> 1) {
				sdCardTool.saveImage(path, pData, pData.length, null, false, channel.camBean.getUID());
			}
			else {
				Log.d("AlarmMng", "Cannot Save Alarm Image");
			}
		}
		
		if (channel.camBean.isDeviceEnablePush()) {
		    CamAlarmView amView = CamAlarmView.getInstance();
            if (amView != null) {
                amView.requestRefresh();
            }

			// A new alarm stamped within the last 20 seconds always notifies. An older one is
			// silenced if the previous alarm came less than 20 seconds ago. Example: with nAlmTime
			// 100 s behind now and lastAlarmTime 5 s ago, the alarm produces no notification.
			if (newAlarm) {
				long now20 = new Date().getTime() / 1000 - 20;
				if (nAlmTime > now20) {
					newAlarm = true;
				}
				else if (lastAlarmTime > System.currentTimeMillis()-20000) {
					newAlarm = false;
				}
			}

			// Updated on every push-enabled call, whether or not a notification follows.
			lastAlarmTime = System.currentTimeMillis();
			if (newAlarm) {
				P2PCommSev sev = P2PCommSev.getInstance();
				if (sev != null) {
					sev.showAlarmNotification(currentAlarm.getCamName(), currentAlarm.getAlmMsg(), currentAlarm.getCamID());
				}
			}
		}
	}

}

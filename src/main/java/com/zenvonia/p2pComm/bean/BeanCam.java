/*
 * Holds one camera_rec row and is Serializable, so screens can pass it whole in intents.
 * ReadCamFromDB fills it from a Cursor. Getters and setters change only this object. Four device
 * flags share the Status int through setStatusBit, so saving the row with cam_status saves them
 * too.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.io.Serializable;

/**
 * One row of camera_rec. Screens pass it in intents as the extra "cam". The device flags have no
 * column of their own: they are bits of cam_status, so they are stored with the row.
 */
public class BeanCam implements Serializable {
	/**
	 * A fixed id lets a serialized extra read back with the same class even if unrelated members
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	// cam_status bits; a new camera (0) has push and audio on
	private static final int STATUS_PUSH_OFF = 0x01;
	/**
	 * Like STATUS_PUSH_OFF, this bit records "off", so a new camera with Status 0 has audio
	 * recording on.
	 */
	private static final int STATUS_AUDIO_REC_OFF = 0x02;
	/**
	 * Unlike the first two bits, this one and the next are set when the feature is on.
	 */
	private static final int STATUS_RGB_LED_CLS_BUG = 0x04;
	private static final int STATUS_NEED_UPDATE_NAME = 0x08;

	private int ID = 0;		// camid, 0 = not stored yet
	private String Name = "";
	private String UID = "";
	private String User = "admin";
	private String Pwd = "8888";	// factory password: search, Wi-Fi setup and addCamByUid save new cameras with it
	private int CamType = 0;	// 2 PIR sensor, 4 switch/plug, 5 light, otherwise camera
	private String ImagePath = "";
	private String Params = "";
	private int Status = 0;
	private int LastMsgID = 0;
	private int LastSevID = 0;

	/** Reads the cursor's current row. */
	public static BeanCam ReadCamFromDB(Cursor c) {
		BeanCam cam = new BeanCam();
		cam.ID = c.getInt(c.getColumnIndex("camid"));
		cam.Name = c.getString(c.getColumnIndex("cam_name"));
		cam.UID = c.getString(c.getColumnIndex("cam_uid"));
		cam.User = c.getString(c.getColumnIndex("cam_user"));
		cam.Pwd = c.getString(c.getColumnIndex("cam_pwd"));
		cam.CamType = c.getInt(c.getColumnIndex("cam_type"));
		cam.ImagePath = c.getString(c.getColumnIndex("cam_imgpath"));
		cam.Params = c.getString(c.getColumnIndex("cam_param"));
		cam.Status = c.getInt(c.getColumnIndex("cam_status"));
		cam.LastMsgID = c.getInt(c.getColumnIndex("cam_last_msgid"));
		cam.LastSevID = c.getInt(c.getColumnIndex("cam_last_sevid"));
		return cam;
	}

	/**
	 * Changes only the given bit. Status 0x03 with bit 0x01 cleared becomes 0x02.
	 */
	private void setStatusBit(int bit, boolean on) {
		if (on)
			Status |= bit;
		else
			Status &= ~bit;
	}

	public int getID() { return ID; }
	public void setID(int id) { ID = id; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	public String getUID() { return UID; }
	public void setUID(String uid) { UID = uid; }
	public String getUser() { return User; }
	public String getPwd() { return Pwd; }
	public void setPwd(String pwd) { Pwd = pwd; }
	public int getCamType() { return CamType; }
	public void setCamType(int type) { CamType = type; }
	public String getImagePath() { return ImagePath; }
	public String getParams() { return Params; }
	public int getStatus() { return Status; }
	public int getLastMsgID() { return LastMsgID; }
	public void setLastMsgID(int id) { LastMsgID = id; }
	public int getLastSevID() { return LastSevID; }
	public void setLastSevID(int id) { LastSevID = id; }

	/**
	 * The stored bit means "off", so the test is inverted. Status 0 reads as push enabled.
	 */
	public boolean isDeviceEnablePush() { return (Status & STATUS_PUSH_OFF) == 0; }
	/**
	 * The argument is negated to match the bit's inverted sense. Enabling push clears bit 0x01.
	 */
	public void SetDevicePushEnabled(boolean b) { setStatusBit(STATUS_PUSH_OFF, !b); }
	public boolean isDevAudioRecEnabled() { return (Status & STATUS_AUDIO_REC_OFF) == 0; }
	public void SetDevAudioRecEnabled(boolean b) { setStatusBit(STATUS_AUDIO_REC_OFF, !b); }
	/**
	 * Direct sense: the bit set means enabled.
	 */
	public boolean isDevRGBLedClsBugEnb() { return (Status & STATUS_RGB_LED_CLS_BUG) != 0; }
	public void SetDevRGBLedClsBug(boolean b) { setStatusBit(STATUS_RGB_LED_CLS_BUG, b); }
	/**
	 * Direct sense: set means the stored name should be refreshed.
	 */
	public boolean isNeedUpdateCamName() { return (Status & STATUS_NEED_UPDATE_NAME) != 0; }
	public void setNeedUpdateCamName(boolean b) { setStatusBit(STATUS_NEED_UPDATE_NAME, b); }
}

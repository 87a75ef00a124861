/*
 * Holds one alarm_rec row, read from a Cursor and carried through getters and setters. It also
 * formats device seconds into the time string that alarm records are stored and matched under. Bit
 * 0 of AlmStatus tracks read/unread.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One row of alarm_rec. Bit 0 of alm_status marks the record as read.
 */
public class BeanAlamRec {
	/**
	 * Only this bit of AlmStatus is touched by the read helpers. Any other bits are kept as they
	 * are.
	 */
	private static final int STATUS_READED = 0x01;

	private int AlmID = 0;		// almid, 0 = not stored yet
	private int CamID = 0;
	private String CamName = "";
	private String AlmMsg = "";
	private String AlmTime = "";	// TransCTimeIntToTimeStr(time, false)
	private int AlmType = 0;
	private int AlmStatus = 0;
	private String UID = "";
	private int RECID = 0;
	private int SevID = 0;

	/** Reads the cursor's current row. */
	public static BeanAlamRec ReadAlarmRecFromDB(Cursor c) {
		BeanAlamRec rec = new BeanAlamRec();
		// Columns are found by name, so the query's column order does not matter. Every column
		// must still be in the projection.
		rec.AlmID = c.getInt(c.getColumnIndex("almid"));
		rec.CamID = c.getInt(c.getColumnIndex("camid"));
		rec.CamName = c.getString(c.getColumnIndex("cam_name"));
		rec.AlmMsg = c.getString(c.getColumnIndex("alm_msg"));
		rec.AlmTime = c.getString(c.getColumnIndex("alm_time"));
		rec.AlmType = c.getInt(c.getColumnIndex("alm_type"));
		rec.AlmStatus = c.getInt(c.getColumnIndex("alm_status"));
		rec.UID = c.getString(c.getColumnIndex("cam_uid"));
		rec.RECID = c.getInt(c.getColumnIndex("alm_recid"));
		rec.SevID = c.getInt(c.getColumnIndex("alm_sevid"));
		return rec;
	}

	/**
	 * Formats C time seconds as "yyyy-MM-dd HH:mm:ss". bUTC true shows the seconds as they are
	 * (a device clock counting its own local time); false converts to the phone's time zone.
	 * Alarm records store the false form, and findAlarm looks them up by the same string.
	 */
	public static String TransCTimeIntToTimeStr(int secs, boolean bUTC) {
		// Locale.US keeps the digits ASCII, so the same seconds give the same string on every
		// phone locale. findAlarm's string lookups rely on this.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		if (bUTC)
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The multiply is done in long. 3,000,000 seconds times 1000 is already past int's range.
		return fmt.format(new Date(secs * 1000L));
	}

	/**
	 * A record counts as new until bit 0 is set. Status 0 and 2 are new, 1 and 3 are read.
	 */
	public boolean isNewRecord() { return (AlmStatus & STATUS_READED) == 0; }
	/**
	 * Sets or clears bit 0 only. Any other bits in AlmStatus survive.
	 */
	public void SetRecordReaded(boolean b) {
		if (b)
			AlmStatus |= STATUS_READED;
		else
			AlmStatus &= ~STATUS_READED;
	}

	public int getAlmID() { return AlmID; }
	public void setAlmID(int id) { AlmID = id; }
	public int getCamID() { return CamID; }
	public void setCamID(int id) { CamID = id; }
	public String getCamName() { return CamName; }
	public void setCamName(String name) { CamName = name; }
	public String getAlmMsg() { return AlmMsg; }
	public void setAlmMsg(String msg) { AlmMsg = msg; }
	public String getAlmTime() { return AlmTime; }
	public void setAlmtime(String time) { AlmTime = time; }
	public int getAlmType() { return AlmType; }
	public void setAlmType(int type) { AlmType = type; }
	public int getAlmStatus() { return AlmStatus; }
	public void setAlmStatus(int status) { AlmStatus = status; }
	public String getUID() { return UID; }
	public void setUID(String uid) { UID = uid; }
	public int getRECID() { return RECID; }
	public void setRECID(int id) { RECID = id; }
	public int getSevID() { return SevID; }
	public void setSevID(int id) { SevID = id; }
}

/*
 * Holds one media_rec row: a snapshot, a local recording or an SD card download. The SetupNew
 * methods fill a fresh record from a camera and the current time, through one shared helper.
 * ReadMediaRecFromDB fills one from a Cursor.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

/**
 * One row of media_rec. MediaType 0 snapshot, 1 local recording, 2 SD card download; Status 1
 * complete, 0 downloading. While downloading, CamName holds the remote file key and SevID the
 * size in KB.
 */
public class BeanMediaRec {
	/**
	 * Set with setMDID once the row has an id; until then it stays 0.
	 */
	private int MDID = 0;		// mdid, 0 = not stored yet
	private int CamID = 0;
	private String CamName = "";
	private String MediaPath = "";
	private String MediaTime = "";	// "yyyy-MM-dd HH:mm:ss", phone time
	private int MediaType = 0;
	private int MediaFormat = 0;	// 0 JPG, 1 recording
	private int Status = 0;
	private int PHID = 0;
	private int SevID = 0;

	/** Reads the cursor's current row. */
	public static BeanMediaRec ReadMediaRecFromDB(Cursor c) {
		BeanMediaRec rec = new BeanMediaRec();
		rec.MDID = c.getInt(c.getColumnIndex("mdid"));
		rec.CamID = c.getInt(c.getColumnIndex("camid"));
		rec.CamName = c.getString(c.getColumnIndex("cam_name"));
		rec.MediaPath = c.getString(c.getColumnIndex("rec_path"));
		rec.MediaTime = c.getString(c.getColumnIndex("rec_time"));
		rec.MediaType = c.getInt(c.getColumnIndex("rec_type"));
		rec.MediaFormat = c.getInt(c.getColumnIndex("format_type"));
		rec.Status = c.getInt(c.getColumnIndex("rec_status"));
		rec.PHID = c.getInt(c.getColumnIndex("rec_phid"));
		rec.SevID = c.getInt(c.getColumnIndex("rec_sevid"));
		return rec;
	}

	/**
	 * MediaFormat copies type. Snapshot type 0 gives format 0 (JPG), and the recording types give
	 * format 1.
	 */
	private void setupNew(String path, BeanCam cam, int type) {
		CamID = cam.getID();
		CamName = cam.getName();
		MediaPath = path;
		// Uses the same phone-time string form that alarm records use, so both sort and compare
		// alike.
		MediaTime = BeanAlamRec.TransCTimeIntToTimeStr((int) (System.currentTimeMillis() / 1000), false);
		MediaType = type;
		MediaFormat = type;
		// Every record made here starts out complete, the download one included.
		Status = 1;
	}

	/** A finished JPG snapshot of cam, taken now. */
	public void SetupNewImageSnapshotJPG(String path, BeanCam cam) { setupNew(path, cam, 0); }

	/** A local recording of cam, started now. */
	public void SetupNewRecordAsf(String path, BeanCam cam) { setupNew(path, cam, 1); }

	/** A recording downloaded from cam's SD card, started now. */
	public void SetupNewDownload(String path, BeanCam cam) { setupNew(path, cam, 1); MediaType = 2; }

	public void setMDID(int id) { MDID = id; }

	public int getMDID() { return MDID; }
	public int getCamID() { return CamID; }
	public String getCamName() { return CamName; }
	public void setCamName(String name) { CamName = name; }
	public String getMediaPath() { return MediaPath; }
	public String getMediaTime() { return MediaTime; }
	public int getMediaType() { return MediaType; }
	public int getMediaFormat() { return MediaFormat; }
	public int getStatus() { return Status; }
	public void setStatus(int status) { Status = status; }
	public int getPHID() { return PHID; }
	public void setPHID(int id) { PHID = id; }
	public int getSevID() { return SevID; }
	public void setSevID(int id) { SevID = id; }
}

/*
 * Holds one syscfg_rec key/value row, read field by field from a Cursor.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

/**
 * One row of syscfg_rec: a key and its text value. m_nCfgID 0 means not stored yet.
 */
public class BeanSysCfg {
	public int m_nCfgID = 0;
	public String m_strKey = "";
	public String m_strValue = "";

	/** Reads the cursor's current row. */
	public static BeanSysCfg ReadSysConfigFromDB(Cursor c) {
		BeanSysCfg cfg = new BeanSysCfg();
		// Columns are looked up by name, so the query's column order does not matter.
		cfg.m_nCfgID = c.getInt(c.getColumnIndex("cfgid"));
		cfg.m_strKey = c.getString(c.getColumnIndex("cfg_key"));
		cfg.m_strValue = c.getString(c.getColumnIndex("cfg_value"));
		return cfg;
	}
}

/*
 * Stores cameras, alarm records, media records and key/value settings in four SQLite tables,
 * shared through a lazily created single instance. The constructor opens the writable database at
 * once, so table creation or upgrade runs when the instance is built. Every read and write goes
 * through the one `database` handle inside `synchronized (this)`, which serialises calls on the
 * same instance. The save methods treat an ID of 0 as a new row to insert and any other ID as a
 * row to update. Query methods return open cursors that the caller must close, while the find and
 * get methods close their own cursors.
 */
package com.zenvonia.p2pComm.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;

import java.util.Locale;

/**
 * DBCamStore is data persistence layer
 * includes manage camera infomation
 */
public class DBCamStore extends SQLiteOpenHelper {
    /**
     * Set on the first getInstance call; until then peekInstance returns null.
     */
    private static DBCamStore instance = null;

    /**
     * Schema version handed to SQLiteOpenHelper; a database stored at a lower version is passed to
     * onUpgrade, and a new database is built at this version by onCreate.
     */
    private static final int	DB_FORMAT	= 5;

    /**
     * The factory and version arguments are not passed on: the helper always uses the default
     * cursor factory and DB_FORMAT. Calling getWritableDatabase here means onCreate or onUpgrade
     * runs inside the constructor, and an open failure surfaces as an exception from it.
     */
    private DBCamStore(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, DB_FORMAT);
        database = getWritableDatabase();
    }

    private DBCamStore(Context context, String name) {
        this(context, name, null, DB_FORMAT);
    }

    /**
     * Uses the fixed file name "zg_p2p_cam_db"; each call makes a new helper, apart from the
     * cached instance.
     */
    public DBCamStore(Context context) {
        this(context, "zg_p2p_cam_db");
    }

    /**
     * The first call builds and caches the helper; later calls return that same object and ignore
     * the Context given.
     */
    public static DBCamStore getInstance(Context c)
    {
        if (instance == null)
        {
            instance = new DBCamStore(c);
        }
        return instance;
    }

    public static DBCamStore peekInstance()
    {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // camid is the key that saveCamera tests for 0 and that deleteCamera and the media and
        // alarm tables refer to.
        db.execSQL("create table camera_rec (camid integer primary key autoincrement, cam_name text not null, cam_uid text not null, cam_user text not null,"
                + "cam_pwd text not null, cam_type integer not null, cam_imgpath text not null, cam_param text not null, cam_status integer not null, "
                + "cam_last_msgid integer not null, cam_last_sevid integer not null);");

        db.execSQL("create table alarm_rec (almid integer primary key autoincrement, camid integer not null, cam_name text not null, alm_msg text not null, "
                + "alm_time text not null,alm_type integer not null, alm_status integer not null,  cam_uid text not null, "
                + "alm_recid integer not null,  alm_sevid integer not null);");

        db.execSQL("create table media_rec (mdid integer primary key autoincrement,  camid integer not null, cam_name text not null, rec_path text not null, "
                + "rec_time text not null,rec_type integer not null, format_type integer not null, rec_status integer not null, "
                + "rec_phid integer not null, rec_sevid integer not null);");

        db.execSQL("create table syscfg_rec (cfgid integer primary key autoincrement,  cfg_key text not null, cfg_value text not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version checks run in sequence, so an old database gets every later step too, e.g.
        // one at version 3 runs the `< 4` block and then the `< 5` block. Columns added here with
        // ALTER TABLE are nullable, unlike the not-null columns that onCreate makes.
        if(oldVersion < 2)
        {
            db.execSQL("ALTER TABLE alarm_rec ADD COLUMN cam_uid text");
            db.execSQL("create table syscfg_rec (cfgid integer primary key autoincrement,  cfg_key text not null, cfg_value text not null);");
        }
        if(oldVersion < 3)
        {
            db.execSQL("ALTER TABLE alarm_rec ADD COLUMN alm_recid integer");
            db.execSQL("ALTER TABLE alarm_rec ADD COLUMN alm_sevid integer");
            db.execSQL("ALTER TABLE media_rec ADD COLUMN rec_phid integer");
            db.execSQL("ALTER TABLE media_rec ADD COLUMN rec_sevid integer");
        }
        if(oldVersion < 4)
        {
            db.execSQL("ALTER TABLE camera_rec ADD COLUMN cam_status integer");
        }
        if(oldVersion < 5)
        {
            db.execSQL("ALTER TABLE camera_rec ADD COLUMN cam_last_msgid integer");
            db.execSQL("ALTER TABLE camera_rec ADD COLUMN cam_last_sevid integer");
        }
    }

    /**
     * Inserts when getID() is 0 and returns the new row ID; insertOrThrow throws an SQLException
     * if the insert fails. Otherwise it updates the row with that camid and returns the existing
     * ID, whether or not a row matched.
     */
    public final long saveCamera(BeanCam cam) {
        ContentValues values = new ContentValues();
        values.put("cam_name ", cam.getName());
        values.put("cam_uid",   cam.getUID());
        values.put("cam_user",  cam.getUser());
        values.put("cam_pwd",   cam.getPwd());
        values.put("cam_type",  cam.getCamType());
        values.put("cam_imgpath", cam.getImagePath());
        values.put("cam_param", cam.getParams());
        values.put("cam_status", cam.getStatus());
        values.put("cam_last_msgid", cam.getLastMsgID());
        values.put("cam_last_sevid", cam.getLastSevID());

        synchronized (this)
        {
            if (cam.getID() == 0) {
                return database.insertOrThrow("camera_rec", null, values);

            } else {
                database.update("camera_rec", values, "camid=" + cam.getID(), null);
                return cam.getID();
            }
        }
    }

    /**
     * Returns every camera row in an open cursor that the caller must close.
     */
    public final Cursor queryCameras() {
        synchronized (this)
        {
            return database.rawQuery("Select * From camera_rec;", null);
        }
    }

    /**
     * Deletes the camera row, then that camera's media rows with rec_type 2 and rec_status other
     * than 1. The two deletes take the lock separately, so other locked calls can run between
     * them.
     */
    public final void deleteCamera(int camId) {
        synchronized (this)
        {
            database.delete("camera_rec", "camid=" + camId, null);
        }

        synchronized (this)
        {
            database.delete("media_rec", "rec_status <> 1 and rec_type=2 and camid=" + camId, null);
        }
    }

    /**
     * tableName and keyCol are pasted into the SQL, so they must be plain table and column names.
     * Example: with keys 1..25000, the 20000th key in descending order is 5001, and rows with keys
     * below 5001 are deleted, which leaves 20000 rows. With fewer than 20000 rows, or a boundary
     * key of 0, nothing is deleted.
     */
    public final void trimRecords(final String tableName, final String keyCol, int maxCount) {
        synchronized (this)
        {
			// keep only the newest 20000 entries
            Cursor cursor = database.rawQuery("Select " + keyCol + " From " + tableName
                    + " Order by " + keyCol + " DESC Limit 20000 ;", null);

            if (cursor.getCount() >= 20000 && cursor.moveToLast()) {
                final int id      = cursor.getInt(cursor.getColumnIndex(keyCol));

                if (id != 0) {
                    database.delete(tableName, keyCol + "<" + id, null);
                }
            }
            cursor.close();
        }
    }

    /**
     * Always inserts a new row, whatever getMDID() returns, unlike saveMediaRec.
     */
    public final long insertMediaRec(BeanMediaRec rec) {
        ContentValues values = new ContentValues();
        values.put("camid ", rec.getCamID());
        values.put("cam_name", rec.getCamName());
        values.put("rec_path",   rec.getMediaPath());
        values.put("rec_time",   rec.getMediaTime());
        values.put("rec_type",  rec.getMediaType());
        values.put("format_type", rec.getMediaFormat());
        values.put("rec_status", rec.getStatus());
        values.put("rec_phid", rec.getPHID());
        values.put("rec_sevid", rec.getSevID());

        synchronized (this)
        {
            return database.insertOrThrow("media_rec", null, values);
        }
    }

    /**
     * Inserts when getMDID() is 0 and returns the new ID; otherwise updates the row with that mdid
     * and returns the existing ID.
     */
    public final long saveMediaRec(BeanMediaRec rec) {
        ContentValues values = new ContentValues();
        values.put("camid ", rec.getCamID());
        values.put("cam_name", rec.getCamName());
        values.put("rec_path",   rec.getMediaPath());
        values.put("rec_time",   rec.getMediaTime());
        values.put("rec_type",  rec.getMediaType());
        values.put("format_type", rec.getMediaFormat());
        values.put("rec_status", rec.getStatus());
        values.put("rec_phid", rec.getPHID());
        values.put("rec_sevid", rec.getSevID());

        synchronized (this)
        {
            if (rec.getMDID() == 0) {
                return database.insertOrThrow("media_rec", null, values);

            } else {
                database.update("media_rec", values, "mdid=" + rec.getMDID(), null);
                return rec.getMDID();
            }
        }
    }

    /**
     * A negative recType means any type and a camID of 0 or less means any camera, e.g. (2, 5)
     * builds "Select * From media_rec where rec_type = 2 and camid = 5 Order by mdid DESC ;". Rows
     * come newest first, and the caller closes the cursor.
     */
    public final Cursor queryMediaRecords(int recType, int camID) {
        StringBuffer sql = new StringBuffer(256);
        sql.append("Select * From ");
        sql.append("media_rec");
        boolean bWhere = false;
        if(recType >= 0)
        {
            sql.append(" where rec_type = " + recType);
            bWhere = true;
        }
        if(camID > 0)
        {
            if(bWhere) sql.append(" and "); else sql.append(" Where ");
            sql.append("camid = " + camID);
        }
        sql.append(" Order by mdid DESC ;");

        synchronized (this)
        {
            return database.rawQuery(sql.toString(), null);
        }
    }

    public final void deleteMediaRec(int mediaid) {
        synchronized (this)
        {
            database.delete("media_rec", "mdid=" + mediaid, null);
        }
    }

    /**
     * rec_type is fixed at 2, and a negative stat matches any status, e.g. (x, 3, 0) adds "and
     * camid = 3 and rec_status = 0". Rows come newest mdid first.
     */
    public final Cursor queryRecordings(int recStatus, int camID, int stat) {
        StringBuffer sql = new StringBuffer(256);
        sql.append("Select * From ");
        sql.append("media_rec");
        sql.append(" where rec_type = " + 2);
        if(camID > 0)
        {
            sql.append(" and ");
            sql.append("camid = " + camID);
        }
        if(stat >= 0)
        {
            sql.append(" and ");
            sql.append("rec_status = " + stat);
        }
        sql.append(" Order by mdid DESC ;");

        synchronized (this)
        {
            return database.rawQuery(sql.toString(), null);
        }
    }

    /**
     * Inserts when getAlmID() is 0 and returns the new ID; otherwise updates the row with that
     * almid and returns the existing ID.
     */
    public final long saveAlarm(BeanAlamRec rec) {
        ContentValues values = new ContentValues();
        values.put("camid ", rec.getCamID());
        values.put("cam_name",   rec.getCamName());
        values.put("alm_msg",    rec.getAlmMsg());
        values.put("alm_time",   rec.getAlmTime());
        values.put("alm_type",   rec.getAlmType());
        values.put("alm_status", rec.getAlmStatus());
        values.put("cam_uid", rec.getUID());
        values.put("alm_recid", rec.getRECID());
        values.put("alm_sevid", rec.getSevID());

        synchronized (this)
        {
            if (rec.getAlmID() == 0) {
                return database.insertOrThrow("alarm_rec", null, values);

            } else {
                database.update("alarm_rec", values, "almid=" + rec.getAlmID(), null);
                return rec.getAlmID();
            }
        }
    }

    public final void deleteAlarm(int almid) {
        synchronized (this)
        {
            database.delete("alarm_rec", "almid=" + almid, null);
        }
    }

    /**
     * almTime is bound as a LIKE pattern, so % and _ in it act as wildcards, and a null almTime is
     * sent as the text "null". Returns the first matching row, or null when none match.
     */
    public final BeanAlamRec findAlarm(int camid, final String almTime, int alm_type) {
        synchronized (this)
        {
            final String sql = String.format(Locale.US, "Select * From %s Where camid=%d and alm_type=%d and alm_time like ?;", "alarm_rec", camid, alm_type);
            final Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(almTime) });
            cursor.moveToFirst();
            BeanAlamRec rec = null;
            if(!cursor.isAfterLast())
            {
                rec = BeanAlamRec.ReadAlarmRecFromDB(cursor);
            }
            cursor.close();
            return rec;
        }
    }

    /**
     * Returns the alarm with the highest almid whose alm_recid is non-zero, or null when that
     * camera has none.
     */
    public final BeanAlamRec getLatestAlarm(int camid) {
        synchronized (this)
        {
            final String sql = String.format(Locale.US, "Select * From %s Where camid=%d and alm_recid <> 0 order by almid DESC Limit 1;", "alarm_rec", camid);
            final Cursor cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            BeanAlamRec rec = null;
            if(!cursor.isAfterLast())
            {
                rec = BeanAlamRec.ReadAlarmRecFromDB(cursor);
            }
            cursor.close();
            return rec;
        }
    }

    /**
     * A camID of 0 or less returns alarms for every camera, newest almid first, in a cursor the
     * caller must close.
     */
    public final Cursor queryAlarms(int type, int camID) {
        StringBuffer sql = new StringBuffer(256);
        sql.append("Select * From ");
        sql.append("alarm_rec");
        if(camID > 0)
        {
            sql.append(" Where ");
            sql.append("camid = " + camID);
        }
        sql.append(" Order by almid DESC ;");

        synchronized (this)
        {
            return database.rawQuery(sql.toString(), null);
        }
    }

    /**
     * Inserts when m_nCfgID is 0 and returns the new ID; otherwise updates the row with that cfgid
     * and returns the existing ID.
     */
    public final long saveSysConfig(BeanSysCfg cfg) {
        ContentValues values = new ContentValues();
        values.put("cfg_key ", cfg.m_strKey);
        values.put("cfg_value", cfg.m_strValue);

        synchronized (this)
        {
            if (cfg.m_nCfgID == 0) {
                return database.insertOrThrow("syscfg_rec", null, values);

            } else {
                database.update("syscfg_rec", values, "cfgid=" + cfg.m_nCfgID, null);
                return cfg.m_nCfgID;
            }
        }
    }

    /**
     * Never returns null: when no row matches the LIKE pattern, it returns a new BeanSysCfg that
     * holds only the requested key.
     */
    public final BeanSysCfg getSysConfig(final String key) {
        synchronized (this)
        {
            final String sql = String.format(Locale.US, "Select * From %s Where cfg_key like ?;", "syscfg_rec");
            final Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(key) });
            cursor.moveToFirst();
            BeanSysCfg rec;
            if(!cursor.isAfterLast())
            {
                rec = BeanSysCfg.ReadSysConfigFromDB(cursor);
            }
            else
            {
                rec = new BeanSysCfg();
                rec.m_strKey = key;
            }
            cursor.close();
            return rec;
        }
    }

    /**
     * True only when the stored value equals "yes" in any letter case, e.g. "YES" or "Yes"; the
     * key is matched with LIKE, as in getSysConfig.
     */
    public final boolean isConfigEnabled(final String key) {
        synchronized (this)
        {
            final String sql = String.format(Locale.US, "Select * From %s Where cfg_key like ?;", "syscfg_rec");
            final Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(key) });
            cursor.moveToFirst();
            BeanSysCfg rec;
            if(!cursor.isAfterLast())
            {
                rec = BeanSysCfg.ReadSysConfigFromDB(cursor);
            }
            else
            {
                rec = new BeanSysCfg();
                rec.m_strKey = key;
            }
            cursor.close();
            return rec != null && rec.m_strValue.equalsIgnoreCase("yes");
        }
    }

    /**
     * Writable handle opened in the constructor and shared by every method; each use is inside
     * `synchronized (this)`.
     */
    private SQLiteDatabase database = null;
}

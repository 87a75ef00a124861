/*
 * Keeps the app's list of camera channels (CamDevice) and four layout config records, loaded from
 * the DBCamStore database when the single instance is built. Lookups by UID, database ID, service
 * handle or index walk the list under one ReentrantLock. saveCam and removeCam write to the store
 * first and then change the list. handleCommand and notifyCamRequest route P2P service events to
 * the channel found by handle. Callers set context, call getInstance, then startAll; release
 * disconnects every channel and drops the instance.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.database.Cursor;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 摄像机通道管理类
 */
public final class CamManager
{
	/**
	 * Built lazily and not synchronized; context must be set before the first getInstance call,
	 * because the constructor reads the database through it.
	 */
	private static CamManager instance = null;
	/**
	 * Every DBCamStore.getInstance call in this class (constructor, saveSysCfg, saveCam,
	 * removeCam) goes through this field.
	 */
	public static Context context = null;		//使用该类时需要先设置
	
	/**
	 * Guards the cams list for lookups, adds, removals and event routing; the methods here take it
	 * one at a time, never nested.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * Holds whatever getSysConfig returned for the four layout keys; saveSysCfg edits these
	 * objects in place and writes them back.
	 */
	public BeanSysCfg sysCfgs[] = new BeanSysCfg[4];
	/**
	 * Raw list whose elements are all CamDevice objects, so every reader casts.
	 */
	public List cams = new ArrayList();
	/**
	 * Set through setNeedUpdateCamName; saveCam hands its negation to each bean it saves.
	 */
	private boolean needUpdateCamName;

	/**构造函数**/
	private CamManager()
	{
		// The first getInstance call therefore does database work on the calling thread.
		loadFromDb();
	}
	
	
	/**获取CamManager实例**/
	public static CamManager getInstance()
	{
		if( instance == null )
		{
			// After release() has cleared instance, the next call builds and reloads a new manager
			// here.
			instance = new CamManager();
		}
		return instance;
	}
	
	/**释放资源**/
	public static void release()
	{
		// Releases every channel under the lock and drops the instance, so the next getInstance
		// reloads everything from the database.
		if( null != instance )
		{
			instance.lock.lock();
			try
			{
				// The lock is held for every disconnect, so lookups from other threads wait until
				// all channels are released.
				for( Object obj:instance.cams )
				{
					CamDevice cc = (CamDevice)obj;
					cc.disconnect();
				}
				instance.cams.clear();
			}finally
			{
				instance.lock.unlock();
			}
			instance = null;
		}
	}
	
	
	private void loadFromDb()
	{
		lock.lock();
		try{
			DBCamStore mgr = DBCamStore.getInstance(context);
	        Cursor c = mgr.queryCameras();
	        
	        // An empty cursor is already after the last row here, so no channels are created.
	        c.moveToFirst();
	        while( !c.isAfterLast() )
	        {
	        	// Each row becomes a BeanCam and a channel that is not started yet; startAll
	        	// starts these, while saveCam starts new channels itself.
	        	BeanCam cam = BeanCam.ReadCamFromDB(c);
	        	CamDevice cc = new CamDevice(cam);
	        	cams.add(cc);
	        	
	        	//下一个
	        	c.moveToNext();
	        }
	        c.close();
	        
	        //读取布局配置
	        // Four layout slots; saveSysCfg accepts only indexes 0 to 3 to match this array.
	        sysCfgs[0] = mgr.getSysConfig("camwin4_1");
	        sysCfgs[1] = mgr.getSysConfig("camwin4_2");
	        sysCfgs[2] = mgr.getSysConfig("camwin4_3");
	        sysCfgs[3] = mgr.getSysConfig("camwin4_4");
		}finally
		{
			lock.unlock();
		}
	}
	
	
	/**开始所有的摄像机通道**/
	public void startAll()
	{
		// Starts channels in list order.
		for( Object obj:cams )
		{
			CamDevice cc = (CamDevice)obj;
			cc.start();
		}
	}
	
	
	/**保存通用设置**/
	public boolean saveSysCfg(String value, int idx)
	{
		boolean bSuc = false;
		// Only indexes 0 to 3 reach the store; idx 4 or -1 returns false and changes nothing.
		if( idx>=0 && idx<=3 )
		{
			DBCamStore mgr = DBCamStore.getInstance(context);
			sysCfgs[idx].m_strValue = value;
			// The store's long result is cast to int and replaces the record ID, so a later save
			// of the same slot carries that ID.
			sysCfgs[idx].m_nCfgID = (int)mgr.saveSysConfig(sysCfgs[idx]);
			// Succeeds only when the store returns a nonzero record ID.
			if( sysCfgs[idx].m_nCfgID != 0 )
			{
				bSuc = true;
			}
		}
		return bSuc;
	}
	
	/**根据UID获取摄像机通道**/
	public CamDevice getCamByUid(String strUid)
	{
		lock.lock();
		try
		{
			for( Object obj:cams )
			{
				// Returns the first match in list order, or null when no UID matches.
				CamDevice cc = (CamDevice)obj;
				// UID matching here ignores case.
				if( cc.camBean.getUID().compareToIgnoreCase(strUid) == 0 )
				{
					return cc;
				}
			}
		}finally
		{
			lock.unlock();
		}
		return null;
	}
	
	/**根据数据库ID获取摄像机通道**/
	public CamDevice getCamById(int nCamID)
	{
		lock.lock();
		try
		{
			for( Object obj:cams )
			{
				CamDevice cc = (CamDevice)obj;
				// First channel in list order whose bean ID equals nCamID; null if none.
				if( cc.camBean.getID() == nCamID )
				{
					return cc;
				}
			}
		}finally
		{
			lock.unlock();
		}
		return null;
	}
	
	/**根据服务句柄获取摄像机通道**/
	public CamDevice getCamByHandle(int nHandle)
	{
		lock.lock();
		try
		{
			for( Object obj:cams )
			{
				CamDevice cc = (CamDevice)obj;
				// A zero handle never matches, so getCamByHandle(0) always returns null.
				if( nHandle!=0 && cc.handle==nHandle )
				{
					return cc;
				}
			}
		}finally
		{
			lock.unlock();
		}
		return null;
	}
	
	
	/**获取摄像机数量**/
	public int getCount()
	{
		lock.lock();
		try{
			// size() is read before the finally block unlocks.
			return cams.size();
		}finally
		{
			lock.unlock();
		}
	}
	
	/**获取在线的摄像机数量**/
	public int getOnlineCount()
	{
		int nCount = 0;
		lock.lock();
		try
		{
			for( int i=0; i<cams.size(); i++ )
			{
				// Counts channels that report online at the moment of the scan, so the number can
				// change between calls.
				CamDevice cc = (CamDevice)cams.get(i);
				if( cc.isOnline() )
				{
					nCount++;
				}
			}
		}finally
		{
			lock.unlock();
		}
		return nCount;
	}
	
	
	/**根据索引获取摄像机通道**/
	public CamDevice getCamAt(int idx)
	{
		lock.lock();
		try
		{
			// An index outside 0..size-1 returns null after the finally block releases the lock.
			if( idx>=0 && idx<cams.size() )
			{
				return (CamDevice)cams.get(idx);
			}
		}finally
		{
			lock.unlock();
		}
		return null;
	}
	
	
	/**取在线的摄像机**/
	public CamDevice getOnlineCamAt(int idx)
	{
		// idx counts online channels only. With online flags [off, on, off, on], idx 1 returns the
		// fourth channel. A negative idx, or one past the online count, returns null.
		int nOnlineIdx = 0;
		lock.lock();
		try
		{
			for( int i=0; i<cams.size(); i++ )
			{
				CamDevice cc = (CamDevice)cams.get(i);
				if( cc.isOnline() )
				{
					if( nOnlineIdx==idx )
					{
						return cc;
					}else
					{
						nOnlineIdx++;
					}
				}
			}
		}finally
		{
			lock.unlock();
		}
		return null;
	}
	
	
	/**判断是否有其它同UID但ID不同的摄像机**/
	public boolean isUidUsedByOther(String strUid, int nNotCheckId)
	{
		lock.lock();
		try
		{
			for( Object obj:cams )
			{
				CamDevice cc = (CamDevice)obj;
				// This match is case-sensitive. A channel whose ID equals nNotCheckId is skipped.
				if( cc.camBean.getUID().equals(strUid) )
				{
					// With channels {ID 5, "X"} and {ID 7, "X"}, isUidUsedByOther("X", 5) is true
					// because of ID 7; with only ID 5 it is false. An nNotCheckId that no channel
					// has makes every UID match count.
					if( cc.camBean.getID() != nNotCheckId )
					{
						return true;
					}
				}
			}
		}finally
		{
			lock.unlock();
		}
		return false;
	}
	
	public void setNeedUpdateCamName(boolean bNeed)
	{
		needUpdateCamName = bNeed;
	}
	
	/**保存摄像机，它有可能是新增，返回数据库ID**/
	public int saveCam(BeanCam cam)
	{
		DBCamStore mgr = DBCamStore.getInstance(context);
		// The store's long result is cast to int.
		int nCamID = (int)mgr.saveCamera(cam);
		// A negative ID is returned unchanged and the channel list is left alone.
		if( nCamID < 0 )
		{
			return nCamID;
		}
		cam.setNeedUpdateCamName(!needUpdateCamName);
		
		// An unknown ID gets a new channel, which is added under the lock and started after the
		// lock is released. A known ID updates its existing channel.
		CamDevice cc = getCamById(nCamID);
		if( cc == null )
		{
			// The bean gets its store ID before the channel is built from it, so getCamById can
			// find the new channel.
			cam.setID(nCamID);
			cc = new CamDevice(cam);
			lock.lock();
			try
			{
				cams.add(cc);
			}finally
			{
				lock.unlock();
			}
			cc.start();
		}else
		{
			// An existing channel takes the new bean data in place and keeps its position in the
			// list.
			cc.updateCam(cam);
		}
		
		//判断是否配置成功了
		if( cc.isConfigured() )
		{
			// A configured channel that is offline gets the camera saved to the store again. When
			// it is online, the name goes to the channel instead.
			if( !cc.isOnline() )
			{
				// The result of this second save is not used; nCamID from the first save is
				// returned.
				mgr.saveCamera(cam);
			}else
			{
				cc.setDevName(cam.getName());
			}
		}
		return nCamID;
	}
	
	/**删除摄像机通道**/
	public void removeCam(CamDevice cc)
	{
		if( null != cc )
		{
			DBCamStore mgr = DBCamStore.getInstance(context);
			// The database row and the P2P device are removed before the channel is released and
			// dropped from the list.
			mgr.deleteCamera(cc.camBean.getID());
			nvcP2PComm.DeleteP2PDevice(cc.handle);
			lock.lock();
			try
			{
				// Disconnect and removal happen together under the lock, so no lookup sees a
				// disconnected channel still in the list.
				cc.disconnect();
				cams.remove(cc);
			}finally
			{
				lock.unlock();
			}
		}
	}
	
	/**发送语音采样数据**/
	public boolean sendTalkAudio(byte data[], int nSize)
	{
		boolean bSndSuc = false;
		lock.lock();
		try
		{
			for( Object obj:cams )
			{
				CamDevice cc = (CamDevice)obj;
				boolean bSnd = false;
				if( cc.isOnline() )
				{
					if( cc.isTalkActive() )
					{
						// The same buffer and nSize go to every online channel with talk active;
						// the send result is not checked.
						nvcP2PComm.sendP2PDeviceTalkAudioData(cc.handle, data, nSize);
						bSnd = true;
					}
				}
				// True if at least one online, talking channel was sent the data.
				if( bSnd )
				{
					bSndSuc = true;
				}
			}
		}finally
		{
			lock.unlock();
		}
		return bSndSuc;
	}
	
	/**处理P2P服务返回的指令所出来的命令**/
	public boolean handleCommand(int nCamHandle, int handleCmd)
	{
		// The lookup takes the lock on its own. Unknown handles return false, while unknown
		// commands still return true.
		CamDevice cc = getCamByHandle(nCamHandle);
		if( cc == null )
			return false;
		lock.lock();
		try
		{
			// Commands 0, 2, 5, 9 and 11 call refresh methods whatever the online state; 4, 6, 7,
			// 8, 15, 160 and 161 read data from the P2P layer only when online, passing the
			// current object and storing the one returned.
			switch( handleCmd )
			{
			case 0:
				cc.refreshAlarmConfig();
			break;
			case 2:
				cc.refreshSDCardRecCfg();
			break;
			case 4:
				if( cc.isOnline() )
				{
					cc.sdPlayInfo = nvcP2PComm.readP2PDevRecPlayMediaInfor(cc.handle, cc.sdPlayInfo);
				}
			break;
			case 5:
				cc.refreshIRConfig();
			break;
			case 6:
				if( cc.isOnline() )
				{
					cc.ntpConfig = nvcP2PComm.readP2PDevNTPConfigData(cc.handle, cc.ntpConfig);
				}
			break;
			case 7:
				if( cc.isOnline() )
				{
					// configLoaded is set only when the channel is online.
					cc.configLoaded = true;
					cc.emailConfig = nvcP2PComm.readP2PDevEMailConfigData(cc.handle, cc.emailConfig);
				}
			break;
			case 8:
				if( cc.isOnline() )
				{
					cc.configLoaded = true;
					cc.ftpCfg = nvcP2PComm.readP2PDevFTPConfigData(cc.handle, cc.ftpCfg);
				}
			break;
			case 9:
				cc.refreshNetServiceConfig();
			break;
			case 11:
				cc.refreshFunInfo();
			break;
			case 15:
				if( cc.isOnline() )
				{
					cc.userData = nvcP2PComm.readP2PDevUserData(cc.handle, cc.userData);
				}
			break;
			case 160:
				if( cc.isOnline() )
				{
					cc.emailTestResult = nvcP2PComm.readP2PDevEMailTestResData(cc.handle, cc.emailTestResult);
				}
			break;
			case 161:
				if( cc.isOnline() )
				{
					cc.ftpTestResult = nvcP2PComm.readP2PDevFTPTestResData(cc.handle, cc.ftpTestResult);
				}
			break;
			default:
			break;
			}
		}finally
		{
			lock.unlock();
		}
		return true;
	}
	
	
	/**
	 * Routes a download event from the P2P service to the channel with that handle and then to its
	 * first task whose matchesCam accepts strName. Returns false only when no channel has the
	 * handle.
	 */
	public boolean notifyCamRequest(int nServHandle, int nType, String strName, int nProgress, int nOffset)
	{
		boolean bSuc = false;
		CamDevice cc = getCamByHandle(nServHandle);
		if( cc != null )
		{
			// Returns true whenever the channel exists, even if no task matches. Only the first
			// matching task is notified.
			synchronized(cc.downloadTasks)
			{
				// Locking the task collection, not the manager lock, keeps this routing from
				// waiting on list lookups.
				bSuc = true;
				if( cc.downloadTasks.size() > 0 )
				{
					Iterator<DownloadTask> i = cc.downloadTasks.iterator();
					while( i.hasNext() )
					{
						DownloadTask dl = i.next();
						if( dl.matchesCam(strName) )
						{
							// Every matching event is forwarded; type 2 also removes the task.
							dl.onEvent(nType, nProgress, nOffset);
							//请求结束时移除下载任务
							if( nType == 2 )
							{
								// The loop breaks right after the removal, so the iterator is
								// never used again on the changed collection.
								cc.downloadTasks.remove(dl);
							}
							break;
						}
					}
				}
			}
		}
		return bSuc;
	}
}

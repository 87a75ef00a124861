/*
 * Wraps one session of the nvcP2PComm library around a BeanCam. Most methods pass handle to a
 * single native call and turn a result of 0 into true. The read natives take the cached object and
 * return the one to keep, so each field is reassigned on every read. The read methods do not wait
 * for an answer, so they must run after the device has replied. Flags such as playing, talkActive,
 * speakerOn and alarming exist only in this object and are never read back from the device.
 */
package com.zenvonia.p2pComm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One camera or smart device (plug, lamp, sensor) and its P2P session. handle is the id that
 * AddNewP2PDevice returns and every native and callback carries; 0 = not started. The config
 * objects are cached here: request* sends the req* native, the read happens when the config
 * callback arrives (CamManager.handleCommand), save* sends the set* native.
 */
public class CamDevice
{
	public static boolean showDebugInfo = false;

	public BeanCam camBean;
	public int handle = 0;
	public int status = 0;				//0 unconfigured, 1 logging in, 2 requesting server, 3 connecting, 4 online
	public boolean recording;			//set by the record-status callback
	public boolean configLoaded;		//the device has sent its config at least once
	public boolean netServiceCfgReady;	//ddnsParams was read
	/**
	 * Holds the result of the last checkAdminPassword, so a later failed check clears it.
	 */
	public boolean adminPasswordChecked;

	public P2PDataDevIPInfor devIPInfo = new P2PDataDevIPInfor();		//device info, misc config, function bits (code 11)
	public P2PDevMediaType devInfo = new P2PDevMediaType();				//video parameters
	public P2PDataAlarmConfig alarmCfg = new P2PDataAlarmConfig();		//code 0
	public P2PDataSDCardRecCfg recConfig = new P2PDataSDCardRecCfg();	//code 2
	public P2PDataIRLedConfig devStatus = new P2PDataIRLedConfig();		//IR LED config and lamp/plug status (code 5)
	public P2PDataDDNSCfg ddnsParams = new P2PDataDDNSCfg();			//code 9
	public P2PDataEMailCfg emailConfig = new P2PDataEMailCfg();
	public P2PDataEMailTestRes emailTestResult = new P2PDataEMailTestRes();
	public P2PDataFtpCfg ftpCfg = new P2PDataFtpCfg();
	public P2PDataFTPTestRes ftpTestResult = new P2PDataFTPTestRes();
	public P2PDataNTPCfg ntpConfig = new P2PDataNTPCfg();
	public P2PDataCloudDevCfg cloudCfg = new P2PDataCloudDevCfg();
	public P2PDataCloudInfor cloudStatus = new P2PDataCloudInfor();
	/**
	 * Rebuilt by requestCloudKeyList from cloudStatus.KeyCount.
	 */
	public List<P2PDataCloudKeyInfor> keyList = new ArrayList<P2PDataCloudKeyInfor>();
	public P2PData433MInfor sensorCfg = new P2PData433MInfor();
	/**
	 * Rebuilt by refreshSensorList; entry i is the library's sensor item i.
	 */
	public List<P2PData433MSensor> sensorList = new ArrayList<P2PData433MSensor>();
	public P2PDataUserInfor userCfg = new P2PDataUserInfor();
	public P2PUserDataBuff userData = new P2PUserDataBuff();			//user data channel (code 15)
	public P2PDataWifiInfor wifiStatus = new P2PDataWifiInfor();
	/**
	 * Filled by prepareWifiApList; getConnectedWifiAp searches it.
	 */
	public List<P2PDataWifiApItem> wifiApList = new ArrayList<P2PDataWifiApItem>();
	public P2PDataSchClockActive clockInfo = new P2PDataSchClockActive();
	//schedule lists by type: 0 device, 1 plug, 2 LED, 3 alarm clock
	public List<P2PDataSchItem> schItemsType0 = new ArrayList<P2PDataSchItem>();
	public List<P2PDataSchItem> schItemsType1 = new ArrayList<P2PDataSchItem>();
	public List<P2PDataSchItem> schItemsType2 = new ArrayList<P2PDataSchItem>();
	public List<P2PDataSchItem> schItemsType3 = new ArrayList<P2PDataSchItem>();
	/**
	 * Rebuilt by updateRecFileList; getRecFile indexes it directly.
	 */
	public List<P2PDataRecFileItem> recFiles = new ArrayList<P2PDataRecFileItem>();
	public P2PDataRecPlayMediaInfor sdPlayInfo = new P2PDataRecPlayMediaInfor();	//code 4
	/**
	 * findDownload and startDownload both lock this list; other code that walks or changes it
	 * should take the same lock.
	 */
	public List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	public BeanAlamRec lastAlarm;

	/**
	 * Becomes true on the first refreshSDCardRecCfg; nothing in this class clears it.
	 */
	private boolean recConfigReady;
	/**
	 * The live view's audio choice: prepare seeds it from the BeanCam, requestMedia overwrites it
	 * and connect reuses it.
	 */
	private boolean speakerOn;
	private boolean talkActive;
	private boolean playing;
	private boolean alarming;
	/**
	 * Null until setSnapshotPath runs, and null again when the file cannot be decoded, since
	 * BitmapFactory.decodeFile returns null in that case.
	 */
	private Bitmap snapshot;
	private P2PDataSchItem schOperItem;		//timer item last sent, ended by cancelSchOper
	/**
	 * The type sent together with schOperItem, so that cancelSchOper ends the timer in the same
	 * list.
	 */
	private int schOperType;

	/**
	 * No session exists yet; handle stays 0 until start runs.
	 */
	public CamDevice(BeanCam cam)
	{
		camBean = cam;
	}

	/**************** session ****************/

	public void start()
	{
		// The returned id replaces handle; updateCam deletes the old session before it calls this
		// again.
		handle = nvcP2PComm.AddNewP2PDevice(camBean.getUID(), camBean.getUser(), camBean.getPwd());
	}

	/**a new UID is another device: its own session replaces the old one*/
	public void updateCam(BeanCam cam)
	{
		// Compared before camBean is overwritten, because afterwards both sides would hold the new
		// UID.
		boolean sameDevice = cam.getUID().equals(camBean.getUID());
		camBean = cam;
		if( sameDevice )
			nvcP2PComm.UpdateP2PDevice(handle, cam.getUser(), cam.getPwd(), cam.getName());
		else
		{
			// The old session goes first; start then stores the new id, and refreshStatus reads
			// the new session's state.
			nvcP2PComm.DeleteP2PDevice(handle);
			start();
			refreshStatus();
		}
	}

	public void setDevName(String name)
	{
		nvcP2PComm.setP2PDevName(handle, name);
	}

	public int getId()
	{
		return handle;
	}

	public boolean isOnline()
	{
		return status == 4;
	}

	/**between login and online*/
	public boolean isBusy()
	{
		// Status 1, 2 or 3 gives true; 0 and 4 give false.
		return status > 0 && status < 4;
	}

	public void refreshStatus()
	{
		// isOnline and isBusy read this cached value, so they are only as fresh as the last call
		// here.
		status = nvcP2PComm.getP2PDeviceStatus(handle);
	}

	public String getStatusText()
	{
		return StatusText.getStatusText(status);
	}

	/**last error; 2 = password rejected*/
	public int getLoginStatus()
	{
		return nvcP2PComm.getP2PDeviceLastError(handle);
	}

	/**0 offline, 1 relay, 2 P2P, 3 LAN*/
	public int getLinkMode()
	{
		return nvcP2PComm.getP2PDeviceLinkMode(handle);
	}

	public int getProtocolVersion()
	{
		return nvcP2PComm.getDevP2PVersion(handle);
	}

	public boolean isConfigured()
	{
		return configLoaded;
	}

	public void resetConnection()
	{
		nvcP2PComm.reConnectDevice(handle);
	}

	/**drops the session; the library reconnects and reports status 4 again*/
	public void disconnect()
	{
		// Cleared before the connection closes, so isPlaying stays false while the library
		// reconnects.
		playing = false;
		nvcP2PComm.closeDeviceConnection(handle);
	}

	/**session flags of a new live view; asks for its LED state*/
	public void prepare()
	{
		talkActive = false;
		// Each new view starts with talk off and the speaker taken from the stored camera setting,
		// which connect then uses.
		speakerOn = camBean.isDevAudioRecEnabled();
		requestDevStatus();
	}

	/**************** live media ****************/

	/**type 1 video, 2 audio, 3 both*/
	public boolean requestMedia(boolean video, boolean audio)
	{
		speakerOn = audio;
		// Video sets bit 0 and audio bit 1: video only gives 1, both give 1|2 = 3. speakerOn is
		// set before the call and stays even if the request fails.
		return nvcP2PComm.reqP2PDeviceAVMedia(handle, (video ? 1 : 0) | (audio ? 2 : 0)) == 0;
	}

	public void connect()
	{
		// Always asks for video; audio follows speakerOn from prepare or from the last
		// requestMedia.
		requestMedia(true, speakerOn);
	}

	/**stops the stream; the caller's flag is not used by the library call*/
	public void pauseLive(boolean pause)
	{
		nvcP2PComm.StopP2PDeviceAVMedia(handle);
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public void setPlaying(boolean nowPlaying)
	{
		playing = nowPlaying;
	}

	public boolean isSpeakerOn()
	{
		return speakerOn;
	}

	public boolean setTalk(boolean on)
	{
		boolean ok = nvcP2PComm.reqP2PDeviceTalk(handle, on ? 1 : 0) == 0;
		// talkActive turns true only when talk was switched on and the call returned 0; on=true
		// with a result of -1 leaves it false.
		talkActive = ok && on;
		return ok;
	}

	public boolean isTalkActive()
	{
		return talkActive;
	}

	public String getTalkError()
	{
		// The last error is mapped through the alarm-text table, not the status one.
		return StatusText.getAlarmText(nvcP2PComm.getP2PDeviceLastError(handle));
	}

	/**binds the device's decoder output to a GL view (VRND handle)*/
	public void setHandle(int viewHandle)
	{
		nvcP2PComm.VRNDBindCamYUVTextureRender(handle, viewHandle);
	}

	public void setFps(int fps)
	{
		nvcP2PComm.setP2PDevicePlayFps(handle, fps);
	}

	/**resolution is (width<<16)|height, quality 0 = device default*/
	public boolean setResolution(int width, int height, int quality)
	{
		// Width goes in the upper 16 bits: 1280x720 gives (1280<<16)|720 = 83886800. A height
		// above 16 bits would spill into the width bits.
		return nvcP2PComm.setVideoEncodeInfor(handle, (width << 16) | height, quality, 0, 0, 0) == 0;
	}

	public void switchToRelay()
	{
		// Mode 1 is the value getLinkMode reports for relay.
		nvcP2PComm.setDevP2PLinkMode(handle, 1);
	}

	/**media command: 2..5 move, 10/11 patrol, 13/14 save/go preset, 15 PTZ speed*/
	public boolean ptzMove(int cmd, int value)
	{
		return nvcP2PComm.sendP2PDeviceMediaCmd(handle, cmd, value) == 0;
	}

	public void setBrightness(int value)
	{
		// Brightness and contrast go out as media commands 0 and 1 through ptzMove; their success
		// result is dropped.
		ptzMove(0, value);
	}

	public void setContrast(int value)
	{
		ptzMove(1, value);
	}

	/**bit 0 mirror, bit 1 flip*/
	public void flipImage(boolean flip, boolean mirror)
	{
		// flip=true with mirror=false gives 0|2 = 2; setting both gives 3.
		ptzMove(6, (mirror ? 1 : 0) | (flip ? 2 : 0));
	}

	public int getPTZSpeed()
	{
		// Read from the cached devInfo, so it reflects the last requestVideoCfg.
		return devInfo.vdFrame_PTZSpeed;
	}

	/**re-reads the video parameters (also on Callback_OnP2PDevMediaParamsChanged)*/
	public void requestVideoCfg()
	{
		// The library fills the object passed in, and the result replaces devInfo.
		devInfo = nvcP2PComm.readP2PDeviceMediaParams(handle, devInfo);
	}

	/**************** snapshots ****************/

	public boolean captureSnapshot(String path)
	{
		return nvcP2PComm.saveP2PDevSnapshot(handle, path, 3) == 0;
	}

	/**the list image, loaded from path*/
	public void setSnapshotPath(String path)
	{
		snapshot = BitmapFactory.decodeFile(path);
	}

	public Bitmap getSnapshot()
	{
		return snapshot;
	}

	/**************** local recording ****************/

	/**mode 1 avi, 2 mp4*/
	public boolean startRecord(String path, int mode, int fps)
	{
		return nvcP2PComm.recordP2PDeviceStartWithType(handle, path, mode, fps) == 0;
	}

	public void stopRecord()
	{
		nvcP2PComm.recordP2PDeviceStop(handle);
	}

	public boolean isRecordingActive()
	{
		// Any non-zero native status counts as recording.
		return nvcP2PComm.getRecordStatus(handle) != 0;
	}

	/**************** SD card ****************/

	public void querySDCardStatus()
	{
		nvcP2PComm.reqP2PDevSDCardRecConfig(handle);
	}

	public void refreshSDCardRecCfg()
	{
		recConfig = nvcP2PComm.readP2PDevSDCardRecCfg(handle, recConfig);
		// Set after the read whatever values came back.
		recConfigReady = true;
	}

	public boolean isSDCardRecCfgReady()
	{
		return recConfigReady;
	}

	public boolean setSDCardRecConfig(int mode, int frameW, int frameH, int fileLen, int voice, int loop)
	{
		// The cached recConfig changes before sending, so it holds the new values even when the
		// call fails.
		recConfig.nRecMode = mode;
		recConfig.nRecFrameW = frameW;
		recConfig.nRecFrameH = frameH;
		recConfig.nRecLong = fileLen;
		recConfig.bRecVoice = voice;
		recConfig.bRecLoop = loop;
		return nvcP2PComm.setP2PDevSDCardRecCfg(handle, recConfig) == 0;
	}

	public boolean formatSDCard()
	{
		return nvcP2PComm.setP2PDevSDCardFormat(handle) == 0;
	}

	/**also reads the device info, whose function bits tell whether the files play remotely*/
	public void requestRecFileList()
	{
		requestDevParams();
		nvcP2PComm.reqP2PSDCardAllFiles(handle);
	}

	public void updateRecFileList()
	{
		P2PDataRecFileInfor info = nvcP2PComm.readP2PDevRecFileData(handle, new P2PDataRecFileInfor());
		recFiles.clear();
		// The loop runs over indexes 0 to FileCount-1 of the file-info block, so a FileCount of 0
		// leaves recFiles empty.
		for( int i=0; i<info.FileCount; i++ )
		{
			recFiles.add(nvcP2PComm.readP2PDevRecFileItem(handle, i, new P2PDataRecFileItem()));
		}
	}

	public P2PDataRecFileItem getRecFile(int i)
	{
		return recFiles.get(i);
	}

	public void deleteRecFile(String name)
	{
		nvcP2PComm.delDevSDCardFile(handle, name);
		// The list is rebuilt right after the delete request from the library's file data at that
		// moment.
		updateRecFileList();
	}

	public boolean startSdPlay(String name)
	{
		return nvcP2PComm.playDevSDCardRecFile(handle, name, 0) == 0;
	}

	public void stopSdPlay()
	{
		nvcP2PComm.stopDevSDCardRecFilePlay(handle);
	}

	public void seekSdPlay(int pos)
	{
		nvcP2PComm.playDevSDCardRecFileGoto(handle, pos);
	}

	public void pauseSdPlay(boolean pause)
	{
		nvcP2PComm.pauseDevSDCardPlay(handle, pause ? 0 : 1);
	}

	public void setSdPlaySpeed(int speed)
	{
		nvcP2PComm.setDevSDCardPlaySpeed(handle, speed);
	}

	/**************** downloads ****************/

	public DownloadTask findDownload(String name)
	{
		// Same lock as the add in startDownload, so a search never sees the list while it is
		// changing.
		synchronized(downloadTasks)
		{
			for( DownloadTask dt : downloadTasks )
			{
				// Returns the first task whose matchesCam accepts the name; null when none does.
				if( dt.matchesCam(name) )
					return dt;
			}
		}
		return null;
	}

	/**downloads an SD card file; while it runs the record holds the remote name and size in KB*/
	public boolean startDownload(P2PDataRecFileItem item)
	{
		SDCardTool sd = new SDCardTool(CamManager.context);
		sd.initCamFolder(camBean.getUID());
		BeanMediaRec rec = new BeanMediaRec();
		// The local file goes in the camera's record folder under the last part of the remote
		// path: a remote /rec/a.mp4 is saved as a.mp4 in that folder.
		rec.SetupNewDownload(sd.getCamRecordDir(camBean.getUID())
				+ File.separator + new File(item.NamePath).getName(), camBean);
		rec.setCamName(item.NamePath);
		rec.setSevID(item.Size);
		rec.setStatus(0);
		// The database row id becomes the record's MDID, narrowed from long to int.
		rec.setMDID((int) DBCamStore.peekInstance().insertMediaRec(rec));
		DownloadTask dt = new DownloadTask(this, rec);
		// The task is listed before it is enqueued, so findDownload can already see it while it
		// runs.
		synchronized(downloadTasks)
		{
			downloadTasks.add(dt);
		}
		// The result is enqueue's result; the task stays listed even when that result is false.
		return dt.enqueue();
	}

	/**cloud recording of lenSec seconds from startMs*/
	public boolean startDownload(long startMs, int lenSec, String path, int fileType)
	{
		// startMs is cut to whole seconds (90500 ms gives 90) and cast to int.
		return nvcP2PComm.P2PCloudStartDownloadCloudSave(handle, fileType, (int)(startMs / 1000), path, lenSec) == 0;
	}

	public int getDownloadRemaining()
	{
		return nvcP2PComm.P2PCloudGetDownloadRemainSec(handle);
	}

	public void stopDownloadTask()
	{
		nvcP2PComm.P2PCloudStopDownload(handle);
	}

	/**************** cloud ****************/

	/**the device supports the cloud; if withRecordings, its cloud also holds recordings*/
	public boolean hasCloudData(boolean withRecordings)
	{
		// Cloud support must be positive. With withRecordings, the range checked runs from second
		// 0 to now, so any recording up to now counts.
		return nvcP2PComm.P2PCloudIsSupport(handle) > 0 && (!withRecordings || getCloudState(0, (int)(System.currentTimeMillis() / 1000)) >= 0);
	}

	/**<0 no recording in [startMs, startMs+spanSec), else flags in the high 16 bits*/
	public int getCloudState(long startMs, int spanSec)
	{
		int sec = (int)(startMs / 1000);
		// startMs 90500 with spanSec 60 asks about seconds 90 to 150; the fraction of a second is
		// dropped.
		return nvcP2PComm.P2PCloudHaveThisGMTTimeRec(handle, sec, sec + spanSec);
	}

	public void seekCloud(long ms)
	{
		nvcP2PComm.P2PCloudPlayThisGMTTimeRec(handle, (int)(ms / 1000));
	}

	public void pauseCloudStream()
	{
		nvcP2PComm.P2PCloudPausePlay(handle);
	}

	/**ends cloud playback, back to live*/
	public void resumeCloudStream()
	{
		nvcP2PComm.P2PCloudStopPlay(handle);
	}

	public void requestCloudStatus()
	{
		// Must run before requestCloudKeyList, which takes its loop count from
		// cloudStatus.KeyCount.
		cloudStatus = nvcP2PComm.P2PCloudReadSevInfor(handle, cloudStatus);
	}

	public void requestCloudKeyList()
	{
		// Cleared first, so a KeyCount of 0 leaves the list empty.
		keyList.clear();
		for( int i=0; i<cloudStatus.KeyCount; i++ )
		{
			keyList.add(nvcP2PComm.P2PCloudReadKeyInfor(handle, i, new P2PDataCloudKeyInfor()));
		}
	}

	public void requestCloudConfig()
	{
		nvcP2PComm.P2PCloudRequDeviceCfg(handle);
		// The read follows the request at once and does not wait for the device's answer to it.
		cloudCfg = nvcP2PComm.P2PCloudReadDeviceCfg(handle, cloudCfg);
	}

	public void saveCloudConfig()
	{
		nvcP2PComm.P2PCloudSetDeviceCfg(handle, cloudCfg);
	}

	public P2PDataCloudKeyRegRes registerCloudKey(String key, int secId, long clickTime)
	{
		// The outcome comes back in a new P2PDataCloudKeyRegRes; secId and clickTime are passed as
		// given.
		return nvcP2PComm.P2PCloudRegKey(handle, key, secId, clickTime, new P2PDataCloudKeyRegRes());
	}

	/**************** alarm ****************/

	public void requestAlarmConfig()
	{
		nvcP2PComm.reqDevAlarmConfig(handle);
	}

	public void refreshAlarmConfig()
	{
		alarmCfg = nvcP2PComm.readP2PDevAlarmConfigData(handle, alarmCfg);
	}

	public boolean applyAlarmConfig()
	{
		return nvcP2PComm.setP2PDevAlarmConfig(handle, alarmCfg) == 0;
	}

	public boolean isAlarmEnabled()
	{
		// Asks the library on each call, unlike alarmCfg, which may be older.
		return nvcP2PComm.isP2PDevAlarmOpened(handle) != 0;
	}

	/**also in alarmCfg, which applyAlarmConfig sends next*/
	public void setAlarmEnabled(boolean enabled)
	{
		// Enabling sets MoveDetLevel to 1 and disabling sets it to 0, overwriting any other level
		// in the cache.
		alarmCfg.MoveDetLevel = enabled ? 1 : 0;
		nvcP2PComm.setP2PDevAlarmOpen(handle, enabled ? 1 : 0);
	}

	public void updatePushEnabled(boolean enabled)
	{
		nvcP2PComm.setupP2PDevicePushMsg(handle, enabled ? 1 : 0);
	}

	/**an alarm arrived and was not read yet*/
	public boolean isPirAlarm()
	{
		return alarming;
	}

	public void beginAlarm()
	{
		// Only markAlarmRead clears this again.
		alarming = true;
	}

	/**keeps the newest message ids of the device*/
	public void updateAlarmIds(int recId, int sevId)
	{
		// Ids only move upward: with 40 stored, a recId of 37 leaves 40, and 45 stores 45.
		if( recId > camBean.getLastMsgID() )
			camBean.setLastMsgID(recId);
		if( sevId > camBean.getLastSevID() )
			camBean.setLastSevID(sevId);
	}

	public void markAlarmRead()
	{
		alarming = false;
		// Sends the stored message id, which is the highest one updateAlarmIds has seen; 1 is
		// passed as is.
		nvcP2PComm.setP2PDevLastMsgID(handle, camBean.getLastMsgID(), 1);
	}

	/**************** device info, misc config (code 11) ****************/

	public void requestDevParams()
	{
		nvcP2PComm.reqDevIPInfor(handle);
	}

	public void refreshFunInfo()
	{
		devIPInfo = nvcP2PComm.readP2PDevIPInfor(handle, devIPInfo);
	}

	public boolean saveMiscConfig()
	{
		// Sends the whole devIPInfo, so fields the UI did not touch go back as they were last
		// read.
		return nvcP2PComm.setP2PDevIPInfor(handle, devIPInfo) == 0;
	}

	/**a camera added from the search takes the name the device reports*/
	public void refreshName()
	{
		// Takes effect once per camera: it needs loaded config, the flag still false and a
		// non-empty reported name, then sets the flag and stores the camera.
		if( configLoaded && !camBean.isNeedUpdateCamName() && devIPInfo.CamName.length() > 0 )
		{
			camBean.setName(devIPInfo.CamName);
			camBean.setNeedUpdateCamName(true);
			DBCamStore.peekInstance().saveCamera(camBean);
		}
	}

	public boolean rebootDevice()
	{
		return nvcP2PComm.doDevReboot(handle) == 0;
	}

	public boolean isSupportReset()
	{
		// Reset is offered only when the CGI check returns a positive value.
		return nvcP2PComm.P2PDevISSupportCGI(handle) > 0;
	}

	/**factory reset through the device's CGI*/
	public boolean resetDevice()
	{
		// Any non-null reply counts as success; 0 is passed as is.
		return nvcP2PComm.P2PDevCGIProc(handle, "factoryreset.cgi", 0) != null;
	}

	/**************** device kind (BeanCam type) ****************/

	public boolean isMenuOnlyDevice()
	{
		return camBean.getCamType() == 2;
	}

	public boolean isPlugDevice()
	{
		return camBean.getCamType() == 4;
	}

	public boolean isLedDevice()
	{
		return camBean.getCamType() == 5;
	}

	public boolean isVideoDevice()
	{
		// Every type other than 2, 4 and 5 counts as video, unknown types included.
		return !isMenuOnlyDevice() && !isPlugDevice() && !isLedDevice();
	}

	//no capability bit is known for these: video devices have them
	public boolean isSupportEmailCfg()
	{
		return isVideoDevice();
	}

	public boolean isSupportFtpCfg()
	{
		return isVideoDevice();
	}

	public boolean isSupportTimeServer()
	{
		return isVideoDevice();
	}

	/**************** users, passwords ****************/

	public void requestUserList()
	{
		nvcP2PComm.reqDevUserInfor(handle);
	}

	public void refreshUserList()
	{
		int n = nvcP2PComm.readP2PDevUserItemCount(handle);
		// The loop covers the whole Users array: with 8 slots and n = 3, slots 0 to 2 are read and
		// 3 to 7 set to null. A count above the array length is cut to that length.
		for( int i=0; i<userCfg.Users.length; i++ )
		{
			userCfg.Users[i] = (i < n) ? nvcP2PComm.readP2PDevUserItem(handle, i, new P2PDataUserItem()) : null;
		}
	}

	public boolean saveUserList()
	{
		// The device list is reset first, then each non-null slot is written at its own index, so
		// gaps keep their positions; only the final save decides the result.
		nvcP2PComm.resetP2PDevUserInfor(handle);
		for( int i=0; i<userCfg.Users.length; i++ )
		{
			if( userCfg.Users[i] != null )
				nvcP2PComm.setP2PDevUserItem(handle, i, userCfg.Users[i]);
		}
		return nvcP2PComm.saveP2PDevUserInfor(handle) == 0;
	}

	/**0 = changed (the camera is then stored with the new password), < -1 = old password wrong*/
	public int changePassword(String oldPwd, String newPwd)
	{
		// newPwd is passed twice, once as the new password and once as its confirmation.
		int ret = nvcP2PComm.setDevAccessPwd(handle, oldPwd, newPwd, newPwd);
		if( ret == 0 )
		{
			// The stored camera changes only on 0; on any other result camBean keeps the old
			// password.
			camBean.setPwd(newPwd);
			CamManager.getInstance().saveCam(camBean);
		}
		return ret;
	}

	/**plugs, lights and sensors apply a new password at once; cameras reboot*/
	public boolean isNoRebootNeeded()
	{
		return !isVideoDevice();
	}

	public boolean isAdminPasswordRequired()
	{
		return nvcP2PComm.haveDevManagePwd(handle) != 0;
	}

	public boolean checkAdminPassword(String pwd)
	{
		adminPasswordChecked = nvcP2PComm.validDevManagePwd(handle, pwd) == 0;
		return adminPasswordChecked;
	}

	/**************** e-mail, FTP, NTP, DDNS ****************/

	public void requestEmailConfig()
	{
		nvcP2PComm.reqDevEMailConfig(handle);
	}

	public boolean saveEmailConfig()
	{
		return nvcP2PComm.setP2PDevEMailConfig(handle, emailConfig) == 0;
	}

	public void requestEmailTestResult()
	{
		nvcP2PComm.reqDevEMailTestRes(handle);
	}

	public void requestFtpCfg()
	{
		nvcP2PComm.reqDevFTPConfig(handle);
	}

	public boolean saveFtpCfg()
	{
		return nvcP2PComm.setP2PDevFTPConfig(handle, ftpCfg) == 0;
	}

	public void queryFtpTestResult()
	{
		nvcP2PComm.reqDevFTPTestRes(handle);
	}

	public void requestNtpCfg()
	{
		nvcP2PComm.reqDevNTPConfig(handle);
	}

	public boolean saveNtpCfg()
	{
		return nvcP2PComm.setP2PDevNTPConfig(handle, ntpConfig) == 0;
	}

	public void syncTime()
	{
		nvcP2PComm.setDevNTPSyncTime(handle);
	}

	public void requestDDNSConfig()
	{
		nvcP2PComm.reqDevDDNSConfig(handle);
	}

	public void refreshNetServiceConfig()
	{
		ddnsParams = nvcP2PComm.readP2PDevDDNSConfigData(handle, ddnsParams);
		// Set after the read; nothing in this class clears it.
		netServiceCfgReady = true;
	}

	public boolean submitDDNSConfig()
	{
		return nvcP2PComm.setP2PDevDDNSConfig(handle, ddnsParams) == 0;
	}

	/**************** Wi-Fi ****************/

	public void requestWifiApList()
	{
		// The scan starts before the info request; prepareWifiApList reads the result after the
		// device has answered.
		nvcP2PComm.startP2PDevWifiScan(handle);
		nvcP2PComm.reqDevWifiInfor(handle);
	}

	public void prepareWifiApList()
	{
		// The loop takes its count from the wifiStatus just read, so the count and the items come
		// from the same read.
		wifiStatus = nvcP2PComm.readP2PDevWifiInforData(handle, wifiStatus);
		wifiApList.clear();
		for( int i=0; i<wifiStatus.ApCount; i++ )
		{
			wifiApList.add(nvcP2PComm.readP2PDevWifiApItem(handle, i, new P2PDataWifiApItem()));
		}
	}

	public P2PDataWifiApItem getConnectedWifiAp()
	{
		for( P2PDataWifiApItem item : wifiApList )
		{
			// Returns the first access point whose ssid equals ConnSSID; null when the connected
			// network is not in the list.
			if( item.ssid.equals(wifiStatus.ConnSSID) )
				return item;
		}
		return null;
	}

	public boolean setWifiConfig(String ssid, String pwd, int authMode, int encType)
	{
		return nvcP2PComm.setP2PDevWifiConnect(handle, ssid, pwd, authMode, 0, encType) == 0;
	}

	/**************** 433 MHz sensors ****************/

	public void requestSensorStatus()
	{
		nvcP2PComm.reqP2PDev433MInfor(handle);
	}

	public void refreshSensorList()
	{
		sensorCfg = nvcP2PComm.readP2PDev433MInfor(handle, sensorCfg);
		sensorList.clear();
		// SensorCount from the sensorCfg just read bounds the loop, and the list is cleared first,
		// so a count of 0 leaves it empty.
		for( int i=0; i<sensorCfg.SensorCount; i++ )
		{
			sensorList.add(nvcP2PComm.readP2PDev433MSensor(handle, i, new P2PData433MSensor()));
		}
	}

	//doP2PDev433MOper commands: 1 learn a new sensor, 2 rename, 3 delete
	public void addSensor(String name)
	{
		nvcP2PComm.doP2PDev433MOper(handle, 1, name, 0);
	}

	public void renameSensor(String name, int storeIndex)
	{
		nvcP2PComm.doP2PDev433MOper(handle, 2, name, storeIndex);
	}

	public void deleteSensor(P2PData433MSensor sensor)
	{
		// The device receives both the sensor's name and its StoreIndex.
		nvcP2PComm.doP2PDev433MOper(handle, 3, sensor.Name, sensor.StoreIndex);
	}

	/**************** schedules ****************/

	public void requestSchItems(int type)
	{
		nvcP2PComm.reqDevSchInforType(handle, type);
	}

	public List<P2PDataSchItem> getSchItemList(int type)
	{
		// Types outside 1 to 3 fall through to the type-0 list; type 7, for example, returns
		// schItemsType0.
		switch( type )
		{
		case 1:
			return schItemsType1;
		case 2:
			return schItemsType2;
		case 3:
			return schItemsType3;
		}
		return schItemsType0;
	}

	public void loadSchItems(int type)
	{
		P2PDataSchInfor info = nvcP2PComm.readP2PDevSchInforType(handle, type, new P2PDataSchInfor());
		List<P2PDataSchItem> list = getSchItemList(type);
		// The list for the type is cleared and refilled in place, so references held elsewhere see
		// the new items.
		list.clear();
		for( int i=0; i<info.ItemCount; i++ )
		{
			list.add(nvcP2PComm.readP2PDevSchItemType(handle, type, i, new P2PDataSchItem()));
		}
	}

	/**re-reads the on/off state of the listed items; true if one changed*/
	public boolean updateSchItemStates(List<P2PDataSchItem> list, int type)
	{
		boolean changed = false;
		for( int i=0; i<list.size(); i++ )
		{
			// Device item i is compared with list entry i, so the list must follow the device's
			// order; only SchOper is copied, and null reads are skipped.
			P2PDataSchItem item = nvcP2PComm.readP2PDevSchItemType(handle, type, i, new P2PDataSchItem());
			if( item != null && item.SchOper != list.get(i).SchOper )
			{
				list.get(i).SchOper = item.SchOper;
				changed = true;
			}
		}
		return changed;
	}

	private static final int MAX_SCH_ITEMS = 10;		//slots of a schedule list on the device
	private static final int MAX_TIMER_ITEMS = 1;		//one running timer per list

	public boolean isSchListFull(int type)
	{
		// Returns true at 10 items or more.
		return getSchItemList(type).size() >= MAX_SCH_ITEMS;
	}

	public static boolean isTimerFull(List<P2PDataSchItem> list)
	{
		int n = 0;
		for( P2PDataSchItem item : list )
		{
			if( item.isTimerSchItem() )
				n++;
		}
		// With a limit of 1, a single timer item already makes the list full.
		return n >= MAX_TIMER_ITEMS;
	}

	public boolean setTimerSchItem(P2PDataSchItem item, int type)
	{
		// The item and type are kept before the call, so cancelSchOper can end this timer later.
		schOperItem = item;
		schOperType = type;
		return nvcP2PComm.addP2PDevSchTimerItemType(handle, type, item) == 0;
	}

	public void cancelSchOper()
	{
		// With no kept item nothing is sent; either way the item is forgotten afterwards.
		if( schOperItem != null )
			nvcP2PComm.endP2PDevSchTimerItemType(handle, schOperType, schOperItem);
		schOperItem = null;
	}

	/**writes one item, adding it to the list when new*/
	public boolean updateSchItem(P2PDataSchItem item, int type)
	{
		List<P2PDataSchItem> list = getSchItemList(type);
		// contains uses P2PDataSchItem's equals; a new item is appended, and the index sent is its
		// position after that.
		if( !list.contains(item) )
			list.add(item);
		return nvcP2PComm.setDevSchItemType(handle, type, list.indexOf(item), item) == 0;
	}

	/**writes the whole list of a type and commits it*/
	public boolean saveSchList(int type)
	{
		List<P2PDataSchItem> list = getSchItemList(type);
		for( int i=0; i<list.size(); i++ )
		{
			// Slots are written in list order and their results ignored; only the commit, with the
			// list size as the count, decides the result.
			nvcP2PComm.setDevSchItemType(handle, type, i, list.get(i));
		}
		return nvcP2PComm.saveDevSchInforType(handle, type, list.size()) == 0;
	}

	public void loadClockInfo()
	{
		clockInfo = nvcP2PComm.readP2PDevSchClockActive(handle, clockInfo);
	}

	public void stopClockRinging()
	{
		nvcP2PComm.resetP2PDevSchClockActive(handle);
	}

	/**************** IR LED, lamps, plugs (devStatus) ****************/

	public void requestDevStatus()
	{
		nvcP2PComm.reqDevIRLedConfig(handle);
	}

	public void refreshIRConfig()
	{
		devStatus = nvcP2PComm.readP2PDevIRLedConfigData(handle, devStatus);
	}

	public boolean saveIRLedConfig()
	{
		return nvcP2PComm.setP2PDevIRLedConfig(handle, devStatus) == 0;
	}

	/**IR LED, or the relay of a plug*/
	public void setIrLed(int on)
	{
		nvcP2PComm.setDevIRLedOn(handle, on);
	}

	//setDevIRLedControl modes: 0 relay, 1 colour, 2 lamp value, 3 PWM channel, 4 all LEDs, 5 SMG
	public void setRelay(int on)
	{
		nvcP2PComm.setDevIRLedControl(handle, 0, 0, on);
	}

	public void toggleSwitch()
	{
		// Decided from the cached devStatus, so it needs a recent refreshIRConfig to flip the
		// device's real state.
		setRelay(devStatus.isRelayON() ? 0 : 1);
	}

	/**mode 0 off, 1 on with colour*/
	public void setLedColor(int mode, int color)
	{
		nvcP2PComm.setDevIRLedControl(handle, 1, mode, color);
	}

	public void setLedValue(int value)
	{
		nvcP2PComm.setDevIRLedControl(handle, 2, 0, value);
	}

	/**PWM LED 0 off, 1 on, with its level*/
	public boolean setLedPwm(int on, int value)
	{
		return nvcP2PComm.setDevIRLedControl(handle, 3, on, value) == 0;
	}

	/**closed 1 switches all LEDs off, 0 on*/
	public void setLedAllSwitch(int closed)
	{
		// closed 1 sends 0, closed 0 sends 1, and any other non-zero value also sends 0.
		nvcP2PComm.setDevIRLedControl(handle, 4, 0, closed == 0 ? 1 : 0);
	}

	public void setSmg(boolean on)
	{
		nvcP2PComm.setDevIRLedControl(handle, 5, 0, on ? 1 : 0);
	}
}

/*
 * Loads two native libraries and bridges the app to them in both directions: static native methods
 * expose the media player, device-side server, per-camera settings, live media, schedule,
 * rendering and cloud calls, and static Callback_ methods receive events and pass them on to
 * managers and screens. Nearly all per-camera calls and callbacks are keyed by an int handle nID,
 * which the callbacks map back to a CamDevice through CamManager.getCamByHandle. Many settings
 * take a request, read and set shape, such as reqDevFTPConfig, readP2PDevFTPConfigData and
 * setP2PDevFTPConfig. CallBack_OnRecvP2PDevConfigData hands each arriving config code first to
 * CamManager and then to the matching screen. Every UI class is reached through its static
 * getInstance and skipped when that returns null, so events for a screen that is not open are
 * dropped, not queued.
 */
package com.zenvonia.p2pComm;

import android.util.Log;

import com.zenvonia.BaseESNApp.AppCustomize;
import com.zenvonia.BaseESNApp.AsfPlayerActivity;
import com.zenvonia.BaseESNApp.CamCfg433MActivity;
import com.zenvonia.BaseESNApp.CamCfgAlarmActivity;
import com.zenvonia.BaseESNApp.CamCfgDDNSActivity;
import com.zenvonia.BaseESNApp.CamCfgDevWifiSetupActivity;
import com.zenvonia.BaseESNApp.CamCfgEMailActivity;
import com.zenvonia.BaseESNApp.CamCfgES90PirMode;
import com.zenvonia.BaseESNApp.CamCfgFTPActivity;
import com.zenvonia.BaseESNApp.CamCfgMiscActivity;
import com.zenvonia.BaseESNApp.CamCfgNTPActivity;
import com.zenvonia.BaseESNApp.CamCfgSDCardRecActivity;
import com.zenvonia.BaseESNApp.CamCfgUserGrpActivity;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.CamListAdapter;
import com.zenvonia.BaseESNApp.CamLiveActivity;
import com.zenvonia.BaseESNApp.CamRecordView;
import com.zenvonia.BaseESNApp.CamSehActivity;
import com.zenvonia.BaseESNApp.CamShow4Activity;
import com.zenvonia.BaseESNApp.LampES90Activity;
import com.zenvonia.BaseESNApp.LightMainActivity;
import com.zenvonia.BaseESNApp.PulgSchActivity;
import com.zenvonia.BaseESNApp.WIFISetupNextActivity;
import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;

public class nvcP2PComm {
 
	/**
	 * Read only by isH264HWdecoder in this class; as a static int it holds 0 until something
	 * assigns it.
	 */
	public static int m_nDecodeMode;
	/**
	 * Gates only Callback_OnP2PDeviceStatusChanged and Callback_OnP2PDevRecordStatusChanged;
	 * events reaching those two while it is false are discarded and never replayed, while every
	 * other callback runs regardless of it.
	 */
	public static boolean m_bInitOK = false;
	 static { 
		// Runs once, when the class is first initialised, so both libraries are in place before
		// any native method below can be invoked; if either cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and the class fails to initialise.
		System.loadLibrary("openh264");
		System.loadLibrary("ZGP2PComm"); 
		}
	
	/**
	 * Reads the shared field once into a local and returns true only for the value 2; the default
	 * 0 and every other value give false.
	 */
	public static boolean isH264HWdecoder() {
		int nDecodeMode = m_nDecodeMode;
		if ( nDecodeMode == 2 )
			return true;
		return false;
	}
	
	 /*************************************** for mp4 player ************************************************/
	public static native String getVersion();
	/**
	 * The ASF* calls key one player instance by nID, the same id that
	 * CallBack_OnRecvP2PPlayerStatueChanged and CallBack_OnRecvP2PPlayerFrameData later report
	 * back.
	 */
	public static native int setH264DecoderMode(int nMode);
	public static native int ASFPlayFile(int nID, String sFile);
	public static native int ASFStopPlay(int nID);
	public static native int ASFPausePlay(int nID, int nPause);
	public static native int ASFGotoTimeV(int nID, int iTimes);
	public static native int ASFisRuning(int nID);
	
	public static native int ASFisPlaying(int nID);
	public static native int ASFGetPlaySpeed(int nID);
	public static native int ASFSetPlaySpeed(int nID, int nSpeed);
	public static native int ASFGetPlayFileTimeLong(int nID);
	public static native int ASFGetPlayFileResultion(int nID);
	public static native int ASFGetPlayFileVRCamType(int nID);

	
	/**
	 * The ELAIN* smart-connection calls take no camera handle; Init takes a host domain, a port
	 * and a bind port, and Start takes the SSID, password, a local token and a one-byte encoding
	 * type.
	 */
	public static native int ELAINGetLibVersion();
	public static native int ELAINGetProtoVersion();	
	public static native int ELAINInitSmartConnection(String hDomain, int nPort, int nBindPort);
	public static native int ELAINStartSmartConnection(String sSSID, String sPwd, String sLocToken, byte encodeType);	
	public static native int ELAINStopSmartConnection();

 
	/**
	 * The DEV* calls carry no nID, unlike the per-camera calls further down, so they act on a
	 * single device-side state inside the library instead of on one camera.
	 */
	public static native int DEVInitP2PDeviceServer(String sUID, String sAESString, String sUsr, String sPwd, String sHostDomain,
			String sSVRPacketName, String sServerIdentStr, 
			short nTCPPort, short nUDPPort, String sP2PszSvrChk);
	public static native void DEVDestory();
	public static native int DEVGetDevStatus();
	public static native int DEVGetDevLastError();	 
	public static native int DEVSetMyLocalIP(int nLocalIP);
	public static native int DEVGetOnlineUserCnt();
	
	public static native int DEVSendVideoFrameData(byte[] bVideoData, int nW, int nH);
	public static native int DEVSendAudioFrameData(byte[] bAudioData);
	public static native int DEVSetAVParams(int nImageMode, int nImageType, int nQuality, int nMinFPS, int nMaxFPS, 
			int nMaxKeyInterval, int nBps, int nAudioFormat);
	
	/**
	 * Client-side counterpart of DEVInitP2PDeviceServer, taking the server, key, credentials, a
	 * short port and a log level; DestoryP2PComm is the matching teardown.
	 */
	public static native int InitP2PServer(String sZGServer, String sSvrKey, String sUsr, String sPwd,
			short nPort, int nLogLevel);

	public static native void DestoryP2PComm();

	public static native int AddNewP2PDevice(String sUID, String sUsr,
			String sPwd);

	public static native int UpdateP2PDevice(int nID, String sUsr, String sPwd,
			String sName);

	public static native int DeleteP2PDevice(int nID);

	public static native int getP2PDeviceStatus(int nID);

	public static native int getP2PDeviceLastError(int nID);
	public static native int resetP2PDeviceLastError(int nID);

	public static native int getP2PDeviceLinkMode(int nID);

	public static native int getP2PDeviceOnlineUserCnt(int nID);

	public static native int startP2PDevWifiScan(int nID);

	public static native int reqDevWifiInfor(int nID);

	/**
	 * Like the other read* calls, it takes a caller-supplied object of the same type it returns;
	 * which object comes back is decided in native code, so callers use the returned reference
	 * instead of relying on the argument being filled.
	 */
	public static native P2PDataWifiInfor readP2PDevWifiInforData(
			int nID, P2PDataWifiInfor cfg);

	public static native P2PDataWifiApItem readP2PDevWifiApItem(int handle, int nIndex, P2PDataWifiApItem cfg);

	public static native int setP2PDevWifiConnect(int nID, String apName,
													  String apPwd, int nAuthModeEx, int nCode, int nEnType);

	public static native int setP2PDevWifiDisconnect(int nID);
 

	/**
	 * Called from CamDevice-side code after Callback_OnP2PDevMediaParamsChanged triggers
	 * requestVideoCfg; it follows the same pass-in, return-out shape as the other readers.
	 */
	public static native P2PDevMediaType readP2PDeviceMediaParams(int nID, P2PDevMediaType vre);

	public static native int reqP2PDev433MInfor(int nID);

	public static native P2PData433MInfor readP2PDev433MInfor(int nID,
			P2PData433MInfor cfg);
	public static native P2PData433MSensor readP2PDev433MSensor(int nID, int nIndex,
																P2PData433MSensor cfg);
	public static native int doP2PDev433MOper(
			int nID, int nCmd, String sSensorID, int nValue);

	public static native int getRecordStatus(int nID);
	public static native int pauseDevSDCardPlay(int nID, int nResume);

	public static native int reConnectDevice(int nID);
	public static native int ResetNetworkCnnt(int nID);
	public static native int getP2PDevMsgReadStatus(int nID);
	public static native int setP2PDevLastMsgID(int nID, int nMsgID, int nResult);

	public static native int setVideoCodecLock(int nID, int nLock, int nBgnX,
			int nBgnY);

	public static native int setVideoEncodeInfor(int nID, int nResolution, int nQuality, int nFps,
			int nBps, int nKeyInterval);

	public static native int setP2PDevicePlayFps(int nID, int nFps);

	public static native int setP2PDevName(int nID, String sName);

	 
	/**
	 * Takes no device handle: the push token, user name, byte-array push id and UID are registered
	 * once for the app, alongside a language id and a step time.
	 */
	public static native int SetMAppPushInfor(String hToken, String sUsrName, byte[] bPushID,
			String sUID, int nLanID, int nStepTime);

	public static native int StartSehP2PDeviceStatus();

	public static native int setupP2PDevicePushMsg(int nID, int nPushType);

	public static native int reqP2PDeviceAVMedia(int nID, int nType);

	public static native int getP2PDeviceCurrLiveMode(int nID);

	public static native int sendP2PDeviceMediaCmd(int nID, int nCmdType,
			int nMode);

	public static native int recordP2PDeviceStart(int nID, String sSavePath);

	public static native int recordP2PDeviceStartWithType(int nID, String sSavePath, int nWidth, int nHeight);
	
	public static native int recordP2PDeviceStop(int nID);

	public static native int StopP2PDeviceAVMedia(int nID);

	public static native int reqP2PDeviceRelayData(int nID, int nType);

	public static native int requP2PDeviceSnapshotImg(int nID);

	public static native int saveP2PDevSnapshot(int nID, String sFile,
			int nIndex);

	public static native int P2PDevSnapshotFrameDec(int nID, int nW, int nH, byte[] bFrameData,
			int nFrameLen);

	public static native int setDevAccessPwd(int nID, String sAdmPwd,
			String sUserPwd, String sGuestPwd);

	public static native int validDevManagePwd(int nID, String sDevPwd);

	public static native int haveDevManagePwd(int nID);

	public static native int reqDevDDNSConfig(int nID);

	public static native P2PDataDDNSCfg readP2PDevDDNSConfigData(int nID,
			P2PDataDDNSCfg cfg);

	public static native int setP2PDevDDNSConfig(int nID, P2PDataDDNSCfg item);

	public static native int reqDevIPInfor(int nID);

	public static native P2PDataDevIPInfor readP2PDevIPInfor(int nID,
			P2PDataDevIPInfor cfg);

	public static native int setP2PDevIPInfor(int nID, P2PDataDevIPInfor cfg);

	 
	public static native int reqDevUserInfor(int nID);

	public static native P2PUserDataBuff readP2PDevUserData(int nID,
			P2PUserDataBuff cfg);

	public static native P2PDataUserItem readP2PDevUserItem(int nID,
			int nIndex, P2PDataUserItem item);

	public static native int setP2PDevUserItem(int nID, int nIndex,
			P2PDataUserItem item);

	public static native int resetP2PDevUserInfor(int nID);

	public static native int readP2PDevUserItemCount(int nID);

	public static native int saveP2PDevUserInfor(int nID);

	 
	public static native int reqDevMusic(int nID);

	public static native P2PDataMusicInfor readP2PDevMuiscInfor(int nID,
			P2PDataMusicInfor cfg);

	public static native String readP2PDevMuiscFile(int nID, int nIndex);

	public static native int stopDevMusicPlay(int nID);

	public static native int playDevMusic(int nID, int nLoopCnt,
			String sMusicFile, int nIndex);

	public static native int setDevMusicPlayMode(int nID, int nMode);

	public static native int setDevNTPSyncTime(int nID);

	public static native int reqDevEMailConfig(int nID);

	public static native P2PDataEMailCfg readP2PDevEMailConfigData(int nID,
			P2PDataEMailCfg cfg);

	public static native int setP2PDevEMailConfig(int nID, P2PDataEMailCfg cfg);

	public static native int reqDevEMailTestRes(int nID);

	public static native P2PDataEMailTestRes readP2PDevEMailTestResData(
			int nID, P2PDataEMailTestRes cfg);

	public static native int reqDevFTPConfig(int nID);

	public static native P2PDataFtpCfg readP2PDevFTPConfigData(int nID,
			P2PDataFtpCfg cfg);

	public static native int setP2PDevFTPConfig(int nID, P2PDataFtpCfg cfg);

	public static native int reqP2PDevSDCardRecConfig(int nID);

	public static native P2PDataSDCardRecCfg readP2PDevSDCardRecCfg(int nID,
			P2PDataSDCardRecCfg cfg);

	public static native int setP2PDevSDCardRecCfg(int nID, P2PDataSDCardRecCfg cfg);

	public static native int setP2PDevSDCardFormat(int nID);

	public static native int setP2PDevAlarmOpen(int nID, int nOpen);

	public static native P2PDataAlarmConfig readP2PDevAlarmConfigData(int nID,
			P2PDataAlarmConfig cfg);

	public static native P2PDataAlarmValue readP2PDevAlarmValue(int nID, P2PDataAlarmValue alg);

	public static native int reqDevAlarmConfig(int nID);

	public static native int setP2PDevAlarmConfig(int nID,
			P2PDataAlarmConfig cfg);

	public static native int isP2PDevAlarmOpened(int nID);

	public static native int resetP2PDevAlarm(int nID, int nOldLevel, int nNewLevel);

	public static native int reqDevSchInfor(int nID);

	public static native P2PDataSchInfor readP2PDevSchInfor(int nID,
			P2PDataSchInfor cfg);

	public static native P2PDataSchItem readP2PDevSchItem(int nID, int nDay,
			P2PDataSchItem cfg);

	/**
	 * Schedule items are addressed per day through nDay; the *Type variants further down add an
	 * nType key so that several schedule kinds can coexist on one device.
	 */
	public static native int setDevSchItem(int nID, int nDay, P2PDataSchItem item);

	public static native int resetDevSchInfor(int nID, int nIndex);

	public static native int saveDevSchInfor(int nID, int nIndex);

	public static native int reqDevSchInforType(int nID, int nType);

	public static native P2PDataSchInfor readP2PDevSchInforType(int nID,
			int nType, P2PDataSchInfor cfg);

	public static native P2PDataSchItem readP2PDevSchItemType(int nID,
			int nType, int nDay, P2PDataSchItem cfg);

	public static native int setDevSchItemType(int nID, int nType, int nDay, P2PDataSchItem item);

	public static native int saveDevSchInforType(int nID, int nType, int nIndex);

	public static native int doDevReboot(int nID);

	public static native int getDevP2PVersion(int nID);

	public static native int reqDevAPModeInfor(int nID);

	public static native P2PDataAPMode readP2PDevAPModeInfor(int nID,
			P2PDataAPMode cfg);

	public static native int setP2PDevAPModeInfor(int nID, P2PDataAPMode item);

	public static native int sendP2PDeviceUserData(int nID, byte[] bData,
			int nSize, int nFlag);

	public static native int setP2PDeviceType(int nID, int nType);

	public static native int closeDeviceConnection(int nID);

	public static native int sendP2PDeviceTalkAudioData(int nID, byte[] bData,
			int nSize);

	public static native int reqP2PDeviceTalk(int nID, int nMode);

	public static native int setP2PDevAccessUserDisabled(int nID, int nStatus);

	public static native int requP2PDevSchClockActive(int nID);

	public static native int resetP2PDevSchClockActive(int nID);

	public static native int setDevSDCardPlaySpeed(int nID, int nSpeed);

	/**
	 * Starts remote SD-card playback; frames then arrive through
	 * CallBack_OnRecvP2PSDCardPlayFrame, and playDevSDCardRecFileGoto, setDevSDCardPlaySpeed and
	 * stopDevSDCardRecFilePlay steer the same nID session.
	 */
	public static native int playDevSDCardRecFile(int nID, String sFileName, int sT);

	public static native int playDevSDCardRecFileGoto(int nID, int nT);

	public static native int stopDevSDCardRecFilePlay(int nID);

	public static native P2PDataRecFileInfor readP2PDevRecFileData(int nID, P2PDataRecFileInfor cfg);

	public static native P2PDataRecPlayMediaInfor readP2PDevRecPlayMediaInfor(int nID,
			P2PDataRecPlayMediaInfor cfg);

	public static native int setDevP2PLinkMode(int nID, int nLink);

	public static native int getDevSchRecvType(int nID);

	public static native P2PDataSchClockActive readP2PDevSchClockActive(int nID,
			P2PDataSchClockActive cfg);

	public static native int reqP2PSDCardAllFiles(int nID);

	public static native P2PDataRecFileItem readP2PDevRecFileItem(int nID, int nIndex,
			P2PDataRecFileItem cfg);

	/**
	 * Queues a download by remote file name and local path, with speed bounds; progress comes back
	 * through CallBack_OnP2PDevDownloadEvent.
	 */
	public static native int addDownloadFile(int nID, String md5File, String localFile, int nMaxSpeed, int nMinSpeed);

	public static native P2PDataFTPTestRes readP2PDevFTPTestResData(int nID,
			P2PDataFTPTestRes cfg);
	public static native int reqDevFTPTestRes(int nID);

	public static native int addP2PDevSchTimerItem(int nID, P2PDataSchItem item);
	public static native int delP2PDevSchTimerItem(int nID, P2PDataSchItem item);
	public static native int endP2PDevSchTimerItem(int nID, P2PDataSchItem item);
	public static native int clearP2PDevSchTimerItem(int nID);

	public static native int addP2PDevSchTimerItemType(int nID, int nType, P2PDataSchItem item);
	public static native int delP2PDevSchTimerItemType(int nID, int nType, P2PDataSchItem item);
	public static native int endP2PDevSchTimerItemType(int nID, int nType, P2PDataSchItem item);
	public static native int clearP2PDevSchTimerItemType(int nID, int nType);
	
	public static native int isDevSDCardPlayerFree(int nID);
	
	public static native int getP2PDevAccoInfor(int nID);

	public static native int reqDevNTPConfig(int nID);

	public static native P2PDataNTPCfg readP2PDevNTPConfigData(int nID,
			P2PDataNTPCfg cfg);

	public static native int setP2PDevNTPConfig(int nID, P2PDataNTPCfg cfg);

	public static native P2PDataIRLedConfig readP2PDevIRLedConfigData(int nID,
			P2PDataIRLedConfig cfg);

	public static native int setP2PDevIRLedConfig(int nID,
			P2PDataIRLedConfig cfg);

	public static native int reqDevIRLedConfig(int nID);

	public static native int setDevIRLedOn(int nID, int nOn);

	public static native int setDevIRLedControl(int nID, int nMode, int nID2,
			int nPeriod);
	
	/**
	 * The VRND* calls are named after the GLSurfaceView.Renderer and GestureDetector callbacks,
	 * and each one is keyed by nID so that several rendered views can share the library.
	 */
	public static native int VRNDonSurfaceCreated(int nID);
	public static native int VRNDonSurfaceChanged(int nID, int nscrW, int nscrH);
	public static native int VRNDonDrawFrame(int nID);
	public static native int VRNDonScroll(int nID, float distanceX, float distanceY);
	public static native int VRNDonLongPress(int nID, int nSrcX, int nScrY);
	public static native int VRNDonSingleTapUp(int nID, int nSrcX, int nScrY);
	public static native int VRNDonDoubleTap(int nID, int nSrcX, int nScrY);
	public static native int VRNDGetRenderMode(int nID);
	public static native int VRNDisVRCam(int nID);
	public static native float VRNDgetScaleFactor(int nID);
	public static native int VRNDsetScaleFactor(int nID, float nScaleFactor);
	public static native int VRNDUpdateExtTextureShow(int nID, int nExtTexID, int nW, int nH);
	public static native int VRNDUpdateImageTextureShow(int nID, int nExtTexID, int nW, int nH);
	public static native int VRNDBindCamYUVTextureRender(int nID, int nExtTexID);
	
	public static native int VRNDResetVideo(int nID);
	public static native int VRNDSetupCameraType(int nID, int nCamType);
	public static native int VRNDGetLenShowMode(int nID);
	public static native int VRNDGetCameraType(int nID);
	public static native int VRNDSwitchVRMode(int nID);
	public static native int VRNDGetLenShowStatus(int nID);
	
	public static native int P2PCloudIsSupport(int nID); 
	public static native int P2PCloudStartDownloadCloudSave(int nID, int nType, int nID2, String sFile,    int nIntervalS);
	public static native int P2PCloudStopDownload(int nID);
	public static native int P2PCloudGetDownloadRemainSec(int nID); 
	public static native int P2PCloudRequDeviceCfg(int nID); 
	public static native P2PDataCloudDevCfg P2PCloudReadDeviceCfg(int nID, P2PDataCloudDevCfg cfg);
	public static native int P2PCloudSetDeviceCfg(int nID, P2PDataCloudDevCfg cfg);
	public static native P2PDataCloudInfor P2PCloudReadSevInfor(int nID, P2PDataCloudInfor ndi); 
	public static native int P2PCloudHaveThisGMTTimeRec(int nID, int nGMTSec);
	public static native P2PDataCloudKeyInfor P2PCloudReadKeyInfor(int nID, int nIndex, P2PDataCloudKeyInfor ndi);
	public static native int P2PCloudSetPlayCacheDir(int nID, String sDirFile);
	public static native int P2PCloudPlayThisGMTTimeRec(int nID, int nGMTSec);
	public static native int P2PCloudPausePlay(int nID);
	public static native int P2PCloudStopPlay(int nID);
	/**
	 * Overload of the two-argument P2PCloudHaveThisGMTTimeRec; Java picks this one by its third
	 * int argument, which makes the query take a start and an end GMT second instead of a single
	 * instant.
	 */
	public static native int P2PCloudHaveThisGMTTimeRec(int nID, int nGMTSec1, int nGMTsec2);
	
	public static native int P2PDevISSupportCGI(int nID);
	public static native String P2PDevCGIProc(int nID,  String sCGI, int nMode);
	public static native int P2PUIDGetUIDID(int nID, String sUID);

	/**
	 * The only native method here that takes a long argument, nClickSecTime; the registration
	 * outcome comes back in the P2PDataCloudKeyRegRes object instead of in an int code.
	 */
	public static native P2PDataCloudKeyRegRes  P2PCloudRegKey(int nID, String sKey, int nSecID, long nClickSecTime, P2PDataCloudKeyRegRes rr);
	
	/* local sennsor smart link*/
	public static native int StartWIFIConfig(String SSID, String Password, String DeviceName, int Gateway1, int Gateway2, int Gateway3);
	public static native int StopWIFIConfig();
	public static native int GetWIFIConfigStatus();
 
	public static native int setP2PDecoderWorkMode(int nID, int nDecodeMode);
 
	public static native int delDevSDCardFile(int nID, String sFileName);

	public static native int delDownloadFile(int nID, String sMd5File);
	
  
	/**
	 * Writes the new status into the CamDevice before any screen is told, so screens that read
	 * cam.status see the new value. An unknown handle skips only that write and the list refresh;
	 * the live, four-view and list-status notifications still fire.
	 */
	public static void Callback_OnP2PDeviceStatusChanged(int nID, int nStatus) {
		if (m_bInitOK) {
			CamDevice cam = CamManager.getInstance().getCamByHandle(nID);
			if (cam != null) {
				cam.status = nStatus;
				CamListActivity listActivity = CamListActivity.getInstance();
				if (listActivity != null) {
					listActivity.notifyCamListChanged();
				}
			}
			CamLiveActivity liveActivity = CamLiveActivity.getInstance();
			if (liveActivity != null) {
				liveActivity.onDeviceStatus(nID, nStatus);
			}
			CamShow4Activity show4Activity = CamShow4Activity.getInstance();
			if (show4Activity != null) {
				show4Activity.postRedraw();
			}
			// The list screen can hear of one change twice: notifyCamListChanged when the camera was
			// found, and onCamStatusChanged in every case.
			CamListActivity camListActivity = CamListActivity.getInstance();
			if (camListActivity != null) {
				camListActivity.onCamStatusChanged(nID, nStatus);
			}
		}
	}

	/**
	 * Not gated by m_bInitOK, unlike the status callback; for an unknown handle nothing happens,
	 * otherwise the camera object re-requests its video configuration.
	 */
	public static void Callback_OnP2PDevMediaParamsChanged(int nID) {
		CamDevice cam = CamManager.getInstance().getCamByHandle(nID);
		if (cam != null) {
			cam.requestVideoCfg();
		}
	}

	public static void Callback_OnP2PDevRecvVideoData(int nID,
			int nStreamNo, int nVideoW, int nVideoH, int nImageType,
			int nImageSize, int nSpanms, byte[] bFrameData,
			byte[] bDecodeBuff, byte[] bAppData) {
		// A null frame is logged and dropped, so neither screen ever receives a null frame array.
		if (bFrameData == null) {
			Log.e("nvcP2PComm", "FRME NULL");
		} else {
			CamLiveActivity liveActivity = CamLiveActivity.getInstance();
			if (liveActivity != null) {
				// The live screen and the four-view screen are handed the same array references in
				// turn, the live screen first, and only the four-view screen also gets nStreamNo
				// and bAppData.
				liveActivity.onLiveFrame(nID, nSpanms, nVideoW, nVideoH, nImageType, bFrameData, nImageSize, bDecodeBuff);
			}
			CamShow4Activity show4Activity = CamShow4Activity.getInstance();
			if (show4Activity != null) {
				show4Activity.onVideoFrame(nID, nStreamNo, nVideoW, nVideoH, nImageType, nSpanms, bFrameData, nImageSize,
						bDecodeBuff, bAppData);
			}
		}
	}

	public static void Callback_OnP2PDevRecvAudioData(int nID,
			int nType, int nFormat, byte[] bAudioFrame) {
		// The service receives the whole audio frame for output, while the live screen only
		// receives its byte count, which it adds to its running total.
		P2PCommSev sev = P2PCommSev.getInstance();
		if (sev != null) {
			sev.writeFrame(nID, bAudioFrame);
		}
		CamLiveActivity liveActivity = CamLiveActivity.getInstance();
		if (liveActivity != null) {
			liveActivity.addFrameBytes(bAudioFrame.length);
		}
	}

	/**
	 * Cloud playback frames go only to the live screen; the arguments are passed in the order that
	 * onCloudVideoFrame declares, not in the order they arrive here.
	 */
	public static void CallBack_OnRecvCloudPlayerFrameData(int handle, int stream, byte[] data, int width, int height,
																int type, byte[] info, byte[] obj2, int len, int frameIdx, int subSec, int btm) {
		CamLiveActivity liveActivity = CamLiveActivity.getInstance();
		if (liveActivity != null) {
			liveActivity.onCloudVideoFrame(handle, stream, data, len, frameIdx, type, info, width, height, subSec);
		}
	}

	public static void Callback_OnP2PDevRecvOtherData(int nID, int nType, byte[] bData) {}

	/**
	 * Any nType other than 0, including negative values, counts as recording: for example, 0
	 * clears cam.recording and both 1 and -1 set it. The live screen is told even when the handle
	 * matches no camera.
	 */
	public static void Callback_OnP2PDevRecordStatusChanged(int nID,  String sRecFile, int nType) {
		if (m_bInitOK) {
			CamDevice cam = CamManager.getInstance().getCamByHandle(nID);
			if (cam != null) {
				if (nType == 0) {
					cam.recording = false;
				} else {
					cam.recording = true;
				}
			}
			CamLiveActivity liveActivity = CamLiveActivity.getInstance();
			if (liveActivity != null) {
				liveActivity.onRecordingUiChanged(nID);
			}
		}
	}

	/**
	 * Results whose UID fails isValidDeviceId are dropped completely. The search list is filled only
	 * while the search screen exists, but the list and Wi-Fi setup screens are told regardless.
	 */
	public static void Callback_OnRecvP2PDevSehResult(String sUID, int nIP, int nPort1, int nPort2,
			int nPort3, int nIPEx, int nLanID, int nLocalCnnt) {
		if (AppCustomize.getInstance().isValidDeviceId(sUID)) {
			if (CamSehActivity.getInstance() != null) {
				// Only the UID, the first port and the IP are passed on, and the remaining fields
				// are fixed at 0.
				CamListAdapter.deliverCamera(sUID, nPort1, 0, 0, nIP, 0, 0, 0);
			}
			CamListActivity listActivity = CamListActivity.getInstance();
			if (listActivity != null) {
				// nLocalCnnt is forwarded so that the list screen can report how the found device
				// is reachable.
				listActivity.showDeviceMessage(sUID, nLocalCnnt);
			}
			WIFISetupNextActivity wifiActivity = WIFISetupNextActivity.getInstance();
			if (wifiActivity != null) {
				wifiActivity.onDeviceFound(sUID);
			}
		}
	}

	public static void Callback_OnRecvP2PDevImageFrame(int nID, int nType, int nBgn,
			int nFormat, int nImgType, int nResult, int nIndex2, int nTime1, int nTime2, byte[] bData) {
		// Branches on nImgType: 0 hands the image to the list screen, 4 follows the doorbell path,
		// and any other value is stored as an alarm.
		if (nImgType == 0) {
			CamListActivity listActivity = CamListActivity.getInstance();
			if (listActivity != null) {
				listActivity.sendFrame(nID, nResult, bData);
			}
		} else if (nImgType == 4) {
			// doorbell button pressed: save the image and notify
			AlarmManager alarmMng = AlarmManager.getInstance();
			if (alarmMng != null) {
				CamDevice cam = CamManager.getInstance().getCamByHandle(nID);
				// Payloads of 128 bytes or fewer are ignored, so a 128-byte image is skipped and a
				// 129-byte one is saved.
				if (cam != null && bData != null && bData.length > 128) {
					String sFile = alarmMng.sdCardTool.newSnapshotPath(cam.camBean.getUID());
					// The database record and the notification are produced only after the
					// snapshot file is written successfully; a failed save leaves no trace.
					if (alarmMng.sdCardTool.saveImage(sFile, bData, bData.length, null, true, cam.camBean.getUID())) {
						BeanMediaRec rec = new BeanMediaRec();
						rec.SetupNewImageSnapshotJPG(sFile, cam.camBean);
						DBCamStore.getInstance(alarmMng.context).insertMediaRec(rec);
						Log.d("AlarmMng", String.format("New DoorBell Button Clik %s - %s ", cam.camBean.getName(), sFile));
						P2PCommSev sev = P2PCommSev.getInstance();
						if (sev != null) {
							// The notification text is the camera name, " - ", and the localised
							// doorbell string, and it is timed with the record's media time.
							sev.showAlarmNotification(rec.getMediaTime(),
									rec.getCamName() + " - "
									+ alarmMng.context.getResources().getString(R.string.str_doorbell_button_click), cam.camBean.getID());
						}
					}
				}
			}
		} else {
			// The alarm is stored before the list screen is told, so the screen can already find
			// the new alarm when it reacts.
			AlarmManager.getInstance().saveAlarm(nID, nType, nBgn, nImgType, nTime2, nIndex2, bData);
			CamListActivity listActivity = CamListActivity.getInstance();
			if (listActivity != null) {
				listActivity.sendStatus(nID, nImgType);
			}
		}
	}

	/**
	 * Forwards player state only; when the player screen is closed the status is dropped.
	 */
	public static void CallBack_OnRecvP2PPlayerStatueChanged(int nID, int nStatus) {
		AsfPlayerActivity playerActivity = AsfPlayerActivity.getInstance();
		if (playerActivity != null) {
			playerActivity.sendPlayStatus(nID, nStatus);
		}
	}

	public static void CallBack_OnRecvP2PPlayerFrameData(int nID,
			int nStreamType, byte[] data, int len, int nType,
			int nW, byte[] bData, byte[] bAlData, int  nFS, int nJpegLen) {
		AsfPlayerActivity playerActivity = AsfPlayerActivity.getInstance();
		if (playerActivity != null) {
			// Stream type 1 goes to onFrameData and type 2 to sendAudio. sendAudio receives only
			// the array, without len, and any other type is logged. With no player screen open,
			// nothing is logged either.
			if (nStreamType == 1) {
				playerActivity.onFrameData(nID, nType, data, len, nW, bData, nFS, nJpegLen);
			} else if (nStreamType == 2) {
				playerActivity.sendAudio(data);
			} else {
				Log.d("nvcP2PComm",
						String.format("CallBack_OnRecvP2PPlayerFrameData Unknown Stream: %d\n", nStreamType));
			}
		}
	}

	public static void CallBack_OnRecvP2PDevConfigData(int nID, int nCfg) {
		CamManager camMng = CamManager.getInstance();
		if (camMng != null) {
			// The manager handles every config code before the screen-specific switch below, so
			// each screen is told only after CamManager has processed the arrival.
			camMng.handleCommand(nID, nCfg);
		}
		switch (nCfg) {
			case 0: {
				CamCfgAlarmActivity activity = CamCfgAlarmActivity.getInstance();
				if (activity != null) {
					activity.onDeviceStatus(nID);
				}
				if (CamListActivity.getInstance() != null) {
					CamListActivity.getInstance().sendCamUpdate(0, CamManager.getInstance().getCamByHandle(nID));
				}
				break;
			}
			case 1: {
				CamCfgDevWifiSetupActivity activity = CamCfgDevWifiSetupActivity.getInstance();
				if (activity != null) {
					activity.onDeviceStatusChanged(nID);
				}
				break;
			}
			case 2: {
				// recording voice on the SD card is switched off for this build
				if (AppCustomize.getInstance().isDisableSDCardRecVoice()) {
					CamDevice cam = camMng.getCamByHandle(nID);
					// Writes back only when the camera's SD-card config is ready and voice
					// recording is on, so a config whose bRecVoice is already 0 is never re-sent.
					// The zero is set locally first, so the screen told below sees the value that
					// was pushed to the device.
					if (cam != null && cam.isSDCardRecCfgReady() && cam.recConfig.bRecVoice > 0) {
						cam.recConfig.bRecVoice = 0;
						setP2PDevSDCardRecCfg(cam.handle, cam.recConfig);
					}
				}
				CamCfgSDCardRecActivity activity = CamCfgSDCardRecActivity.getInstance();
				if (activity != null) {
					activity.onCameraStatusChanged(nID);
				}
				break;
			}
			case 3: {
				// CamRecordView is a view, not an activity, but it is reached the same way through
				// its static instance.
				CamRecordView view = CamRecordView.getInstance();
				if (view != null) {
					view.onCamStatusChanged(nID);
				}
				break;
			}
			case 4: {
				AsfPlayerActivity activity = AsfPlayerActivity.getInstance();
				if (activity != null) {
					activity.onStreamReady(nID);
				}
				break;
			}
			case 5: {
				// Four screens share this code, each told independently, so any combination of
				// them may be open at once.
				CamLiveActivity liveActivity = CamLiveActivity.getInstance();
				if (liveActivity != null) {
					liveActivity.onLedStateChanged(nID);
				}
				CamListActivity listActivity = CamListActivity.getInstance();
				if (listActivity != null) {
					listActivity.notifyCamReady(nID);
				}
				LightMainActivity lightActivity = LightMainActivity.getInstance();
				if (lightActivity != null) {
					lightActivity.onStatusChanged(nID);
				}
				LampES90Activity lampActivity = LampES90Activity.getInstance();
				if (lampActivity != null) {
					lampActivity.onStatusChanged(nID);
				}
				break;
			}
			case 6: {
				CamCfgNTPActivity activity = CamCfgNTPActivity.getInstance();
				if (activity != null) {
					activity.onConnectStatus(nID);
				}
				break;
			}
			case 7: {
				CamCfgEMailActivity activity = CamCfgEMailActivity.getInstance();
				if (activity != null) {
					activity.onDeviceStatusChanged(nID);
				}
				break;
			}
			case 8: {
				CamCfgFTPActivity activity = CamCfgFTPActivity.getInstance();
				if (activity != null) {
					activity.onDataChanged(nID);
				}
				break;
			}
			case 9: {
				CamCfgDDNSActivity activity = CamCfgDDNSActivity.getInstance();
				if (activity != null) {
					activity.onDeviceStatusChanged(nID);
				}
				break;
			}
			case 10: {
				CamCfgUserGrpActivity activity = CamCfgUserGrpActivity.getInstance();
				if (activity != null) {
					activity.refreshIfCurrent(nID);
				}
				break;
			}
			case 11: {
				// refreshName runs last, after configLoaded is set, so the name refresh can rely
				// on the loaded config.
				CamDevice cam = camMng.getCamByHandle(nID);
				if (cam != null) {
					// The config is read before configLoaded is set and before the display update,
					// so nothing sees the flag as true with stale data. The screens are told after
					// the camera state is complete.
					cam.refreshFunInfo();
					cam.configLoaded = true;
					cam.refreshName();
				}
				CamCfgMiscActivity activity = CamCfgMiscActivity.getInstance();
				if (activity != null) {
					activity.onCameraStatus(nID);
				}
				CamCfgES90PirMode pirMode = CamCfgES90PirMode.getInstance();
				if (pirMode != null) {
					pirMode.onDataChanged(nID);
				}
				break;
			}
			case 12: {
				PulgSchActivity activity = PulgSchActivity.getInstance();
				if (activity != null) {
					activity.onScheduleUpdated(nID);
				}
				break;
			}
			case 13: {
				CamCfg433MActivity activity = CamCfg433MActivity.getInstance();
				if (activity != null) {
					activity.onDeviceUpdated(nID);
				}
				break;
			}
			// Codes 14 to 20 fall to default, so they reach only CamManager.handleCommand.
			case 21: {
				CamListActivity activity = CamListActivity.getInstance();
				if (activity != null) {
					activity.notifyRinging(nID);
				}
				break;
			}
			// Codes 160 and 161 go to the same email and FTP screens as 7 and 8, but through their
			// test-result handlers instead.
			case 160: {
				CamCfgEMailActivity activity = CamCfgEMailActivity.getInstance();
				if (activity != null) {
					activity.onTestStatusChanged(nID);
				}
				break;
			}
			case 161: {
				CamCfgFTPActivity activity = CamCfgFTPActivity.getInstance();
				if (activity != null) {
					activity.onTestResult(nID);
				}
				break;
			}
			// Unlisted codes are still seen by handleCommand above; only the screen notification
			// is skipped.
			default:
				break;
		}
	}

	public static void CallBack_OnRecvP2PSDCardPlayFrame(int nID,
			int nDay, int nType, byte[] obj, int len, int nSModel, int nW,
			byte[] bData, byte[] bAlData, int  nFS, int nJpegLen) {
		AsfPlayerActivity playerActivity = AsfPlayerActivity.getInstance();
		if (playerActivity != null) {
			// Unlike CallBack_OnRecvP2PPlayerFrameData, the audio branch here passes nSModel and
			// len as well, and video frames also carry bAlData.
			if (nType == 1) {
				playerActivity.onRemoteFrame(nID, nSModel, obj, len, nW, bData, bAlData, nFS, nJpegLen);
			} else if (nType == 2) {
				playerActivity.onAudioData(nID, nSModel, obj, len);
			} else {
				Log.d("nvcP2PComm",
						String.format("CallBack_OnRecvP2PSDCardPlayFrame Unknown Stream: %d\n", nType));
			}
		}
	}

	public static void CallBack_OnP2PDevDownloadEvent(int nID, 
			int nEvent, String sFileName, int nPrs, int nErr) {
		// The manager is told of every download event before the record view, and the view
		// schedules a refresh keyed by nEvent instead of redrawing at once.
		CamManager.getInstance().notifyCamRequest(nID, nEvent, sFileName, nPrs, nErr);
		CamRecordView view = CamRecordView.getInstance();
		if (view != null) {
			view.scheduleRefresh(nEvent);
		}
	}
	
	/**
	 * Only logs the handle and status, leaving CamDevice and all screens untouched; camera state
	 * changes go through Callback_OnP2PDeviceStatusChanged.
	 */
	public static void Callback_OnCamDeviceStatusChanged(int nID, int nStatus) {
		Log.d("nvcP2PComm",
				String.format("Callback_OnCamDeviceStatusChanged %d - %d", nID, nStatus));
	}
	
}

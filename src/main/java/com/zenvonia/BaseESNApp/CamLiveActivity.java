/*
 * Shows one camera's live video and, when the camera has cloud data, lets the user replay and
 * download cloud footage from a timeline. Frame callbacks arrive off the UI thread; they update
 * counters and feed the GL view, and post UI work to uiHandler under integer message codes. A
 * one-second timer drives onRefreshTick, which shows fps and bitrate, hides the toolbar after a
 * countdown and steps up when frames stop: lowest resolution, then relay, then reconnect, then
 * closing the screen. Toolbar clicks send commands to the CamDevice for PTZ, flip, LEDs,
 * resolution, recording, snapshots and talk. onPause pauses the stream and records in
 * pendingResume what onResume must request again; onStop stops recording and saves the camera;
 * onDestroy saves a thumbnail snapshot and cancels the timer.
 */
package com.zenvonia.BaseESNApp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.CamZoomView;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.PacketQueue;
import com.zenvonia.p2pComm.TimeLine.ColorProvider;
import com.zenvonia.p2pComm.TimeLine.EsnTimeLineView;
import com.zenvonia.p2pComm.TimeLine.TimeLineListener;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.CustomPopupWindow.CalendarPopup;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.LogUtil;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CamLiveActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener,
		View.OnTouchListener, AdapterView.OnItemSelectedListener, PopupWindow.OnDismissListener,
		SeekBar.OnSeekBarChangeListener, CamZoomView.ZoomListener, EsnCheckBox.OnToggleListener,
		ColorProvider, TimeLineListener, GLESMyCamView.TouchCallback,
		CalendarPopup.OnCalendarListener {

	/**
	 * Set in onStart and cleared in onStop and onDestroy, so getInstance returns null whenever no
	 * live screen is started and callers must check for that.
	 */
	private static CamLiveActivity currentInstance = null;

	public static CamLiveActivity getInstance() {
		return currentInstance;
	}

	private GLESMyCamView liveView = null;
	/**
	 * Null when the intent's camera ID is 0 or CamManager has no camera with that ID; many methods
	 * below test for null before using it.
	 */
	CamDevice cam = null;

	private AudioManager audioManager = null;

	private SDCardTool sdCardTool = null;

	// 录像计时按钮
	private RadioButton recTimeButton = null;
	// 录像状态
	private boolean isRecording = false;
	// 录像文件路径
	private String recordFilePath;

	/**
	 * Looked up from the lbMoveDetLevel view and hidden in onCreate, but its text still becomes
	 * the loading dialog's title, and updateTimeDisplay appends the zoom factor to it.
	 */
	private TextView camNameLabel = null;

	private TextView liveTimeLabel = null;
	/**
	 * Receives the fps and bitrate text at the end of each three-second stats window in
	 * onRefreshTick.
	 */
	private TextView liveFpsLabel = null;

	// 刷新时钟、用于刷新时间，状态，计算帧率，或者连接超时重连
	private Timer refreshTimer = null;

	// 帧缓冲区接收的字节数
	private int bytesReceived;
	// 帧缓冲区接收的总字节数
	private int totalBytesReceived;
	// 帧缓冲区接收的帧数
	private int frameCount;
	// 统计帧率的秒数
	private int statsSeconds;
	// 收到第一帧的时间
	private long firstFrameTime;
	/**
	 * Seconds since a frame or byte count last arrived: onLiveFrame, addFrameBytes and cloud
	 * frames reset it, and each refresh tick increments it and compares it with the thresholds 6,
	 * 8, 10, 15, 25 and 70.
	 */
	private int noFrameTicks;
	// 是否收到新帧
	private boolean hasFrame;

	/**
	 * Counts consecutive stats windows below 10 fps on an HD H.264 device; the third one resets it
	 * and may resend the lowest resolution.
	 */
	private int lowResCount;

	/**
	 * Used only as the fallback recording frame rate; the record button computes it from the
	 * current window as frameCount / statsSeconds + 1 while it is still 0.
	 */
	private int realFps;

	/**
	 * Created in onCreate and cleared in onDestroy; nothing else here touches it.
	 */
	private PacketQueue audioQueue;

	// 时间格式化，用于显示时间
	private SimpleDateFormat timeFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();

	private TextView gpuStateText;
	// h264解码配置项
	EsnCheckBox gpuCheckBox;
	/**
	 * camStore and sysCfg are filled when the decoding dialog opens and read later by its OK
	 * button, so the button writes back the same h264dec_type record that was displayed.
	 */
	DBCamStore camStore;
	BeanSysCfg sysCfg;

	// 最后一帧
	private byte[] lastFrameData;
	// 最后一帧数据长度
	private int lastFrameLength;
	/**
	 * In frame mode 2 this ARGB_8888 bitmap is reused while the size stays the same; in other
	 * modes it is recycled and decoded again from compressed bytes for each message.
	 */
	private Bitmap frameBitmap;
	/**
	 * Last picture size seen; a frame with a different size first calls liveView.setVideoSize and
	 * then updates these.
	 */
	private int frameWidth, frameHeight;

	/**
	 * Mode reported with the latest frame; 1 and 2 select the push or decode path, and 2 on a
	 * non-VGA H.264 device also makes recordings and downloads use .mp4 instead of .avi.
	 */
	private int frameEncodeMode;

	/**
	 * Time of the last single tap; a second tap within 400 ms toggles the screen orientation.
	 */
	private long lastTapTime;

	private int linkMode;

	/**
	 * Volatile because a posted message reads it later; stopTalk runs 800 ms after release and
	 * acts only if this is still false, so pressing again within that window keeps talk running.
	 */
	private volatile boolean isTalking;

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat timeFormat2 = new SimpleDateFormat("hh:mm:ss");

	/**
	 * Gates onRefreshTick; it is false between onPause and onResume, so the no-frame watchdog does
	 * not count up while the screen is paused.
	 */
	private boolean isLiveActive;

	/**
	 * Shown on start and again when frames stop; the first ready frame dismisses it through
	 * message 1.
	 */
	private ProgressDialog loadingDialog;

	/**
	 * Set when the launching intent's call_win extra is win4; then exiting sets
	 * CamShow4Activity.running, and onDestroy leaves the service's primary audio open.
	 */
	private boolean fromWin4;
	/**
	 * Volatile because the frame callbacks read it from other threads; frames for this camera are
	 * dropped while it is false.
	 */
	private volatile boolean isActive;
	/**
	 * Records which path the last snapshot took, so saveSnapshot knows whether to scan the file at
	 * once or poll with message 12.
	 */
	private boolean isSnapshotFromDecoder;

	/**
	 * showFpsInfo picks the label format that includes fps; showAudioRecFailTip makes each talk
	 * release show the audio-recording failure toast.
	 */
	public static boolean showFpsInfo = false;
	public static boolean showAudioRecFailTip = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content, so
		// this order must stay.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_cam_live);

		sdCardTool = new SDCardTool(this);

		// The intent must carry a BeanCam under "cam"; an ID of 0 leaves cam null and
		// resolutionNames empty, and most later set-up then skips camera work.
		BeanCam param = (BeanCam) getIntent().getSerializableExtra("cam");
		if (param.getID() == 0)
			cam = null;
		else
			cam = CamManager.getInstance().getCamById(param.getID());

		if (cam != null) {

			// The device is prepared, refreshed and connected before any UI is built, so the first
			// status and frame callbacks can arrive while onCreate is still running.
			cam.prepare();
			cam.refreshStatus();
			cam.connect();

			sdCardTool.initCamFolder(cam.camBean.getUID());

			// The labels depend on app customization and device capabilities; whether the list has
			// three or four entries matters, because selectResolution and syncSeekBarsWithDevice
			// shift the index by one for three-entry lists on HD devices.
			if (AppCustomize.peekInstance().isSpecialModel()) {
				if (cam.devInfo.isHD2k4kDevice())
					resolutionNames = new String[]{"4K", "2K", "1080p", "720p"};
				else if (cam.devInfo.ISHDH264Device()) {
					if (cam.devInfo.isCam16X9ResluCam())
						resolutionNames = new String[]{"1080p", "960p", "720p", "640p"};
					else if (cam.devInfo.isVRCam())
						resolutionNames = new String[]{"1296p", "720p", "640p", "480p"};
					else
						resolutionNames = new String[]{"1080p", "720p", "640p", "480p"};
				}
				else {
					if (AppCustomize.peekInstance().isExtendedFeatureModel())
						resolutionNames = new String[]{"1080p", "640p", "480p"};
					else
						resolutionNames = new String[]{"720p", "640p", "480p"};
				}
			}
			else {
				if (cam.devInfo.ISHDH264Device()) {
					if (!AppCustomize.peekInstance().isBasicResolutionOnly()) {
						if (cam.devInfo.ISFullHDDevice())
							resolutionNames = new String[]{"Full HD", getString(R.string.str_resu_High), getString(R.string.str_resu_Middle), getString(R.string.str_resu_Low)};
						else
							resolutionNames = new String[]{getString(R.string.str_resu_HD), getString(R.string.str_resu_High), getString(R.string.str_resu_Middle), getString(R.string.str_resu_Low)};
					}
					else
						resolutionNames = new String[]{getString(R.string.str_resu_High), getString(R.string.str_resu_Middle), getString(R.string.str_resu_Low)};
				} else
					resolutionNames = new String[]{getString(R.string.str_resu_High), getString(R.string.str_resu_Middle), getString(R.string.str_resu_Low)};
			}

		}

		isRecording = false;
		totalBytesReceived = 0;

		appCustomize = AppCustomize.getInstance(this);
		camNameLabel = (TextView) findViewById(R.id.lbMoveDetLevel);
		liveTimeLabel = (TextView) findViewById(R.id.lbLiveTime);
		liveFpsLabel = (TextView) findViewById(R.id.lbLiveFps);

		liveView = (GLESMyCamView) findViewById(R.id.liveImgView);

		liveView.setOnClickListener(this);
		liveView.setLongClickable(true);
		// The view starts with handle 0; onLiveFrame later passes liveView.getHandle() to the
		// camera when a frame arrives with extra info.
		liveView.setHandle(0);

		recTimeButton = (RadioButton) findViewById(R.id.rdRecing);
		recTimeButton.setVisibility(View.GONE);

		// Makes this activity receive the GL view's onSwipe, onTouchAction and onResetRequested
		// callbacks.
		liveView.listener = this;
		liveView.setClearColor(Color.BLACK);

		gestureDetector.setIsLongpressEnabled(true);

		toolFrame = (FrameLayout) findViewById(R.id.frmLiveTool);
		resolutionSpinner = (Spinner) findViewById(R.id.selLiveResolution);
		brightnessIcon = (ImageView) findViewById(R.id.imgLiveBrt);
		brightnessSeek = (SeekBar) findViewById(R.id.sekLiveBrt);
		contrastIcon = (ImageView) findViewById(R.id.imgLiveCst);
		contrastSeek = (SeekBar) findViewById(R.id.sekLiveCst);
		decodeButton = (ImageView) findViewById(R.id.imgDecode);
		smgButton = (ImageView) findViewById(R.id.imgSMG);
		speakerButton = (ImageView) findViewById(R.id.imgLiveSpk);
		talkButton = (ImageView) findViewById(R.id.imgLiveTalk);
		snapshotButton = (ImageView) findViewById(R.id.imgLiveSnapshot);
		recButton = (ImageView) findViewById(R.id.imgLiveRec);
		ptzHorizontalButton = (ImageView) findViewById(R.id.imgLivePTZRH);
		ptzVerticalButton = (ImageView) findViewById(R.id.imgLivePTZRV);
		flipHorizontalButton = (ImageView) findViewById(R.id.imgLiveFlipH);
		flipVerticalButton = (ImageView) findViewById(R.id.imgLiveFlipV);
		ledButton = (ImageView) findViewById(R.id.imgLed);
		rgbLedButton = (ImageView) findViewById(R.id.imgWRGBLed);
		topMountButton = (ImageView) findViewById(R.id.imgLiveTopMount);
		wallMountButton = (ImageView) findViewById(R.id.imgLiveWallMount);
		deskMountButton = (ImageView) findViewById(R.id.imgLiveDeskMount);
		vrModeButton = (ImageView) findViewById(R.id.imgSwitchVRMode);
		backButton = (ImageView) findViewById(R.id.imgLiveBack);
		// The back button is hidden when customization says so; the hardware back key still exits
		// through onKeyDown.
		if (!AppCustomize.isBackButtonShown()) {
			backButton.setVisibility(View.GONE);
		}

		brightnessIcon.setOnClickListener(this);
		contrastIcon.setOnClickListener(this);
		speakerButton.setOnClickListener(this);
		talkButton.setOnClickListener(this);
		decodeButton.setOnClickListener(this);
		smgButton.setOnClickListener(this);
		snapshotButton.setOnClickListener(this);
		recButton.setOnClickListener(this);
		ptzHorizontalButton.setOnClickListener(this);
		ptzVerticalButton.setOnClickListener(this);
		flipHorizontalButton.setOnClickListener(this);
		flipVerticalButton.setOnClickListener(this);
		ledButton.setOnClickListener(this);
		rgbLedButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		topMountButton.setOnClickListener(this);
		wallMountButton.setOnClickListener(this);
		deskMountButton.setOnClickListener(this);
		vrModeButton.setOnClickListener(this);

		// VR cameras hide the PTZ and flip buttons and show the mount and VR-mode buttons; every
		// other camera, and no camera, gets the reverse.
		if (cam != null && cam.devInfo.isVRCam()) {
			ptzHorizontalButton.setVisibility(View.GONE);
			ptzVerticalButton.setVisibility(View.GONE);
			flipHorizontalButton.setVisibility(View.GONE);
			flipVerticalButton.setVisibility(View.GONE);
		}
		else {
			topMountButton.setVisibility(View.GONE);
			wallMountButton.setVisibility(View.GONE);
			deskMountButton.setVisibility(View.GONE);
			vrModeButton.setVisibility(View.GONE);
		}

		if (cam != null && cam.devStatus.SupportLEDRGBW()) {
			rgbLedButton.setVisibility(View.VISIBLE);
		}

		// This runs after the capability check, so the RGBW LED button stays visible only when the
		// device supports it and the app type is ESNAPP_IMINICAM.
		if (AppCustomize.appType != AppCustomize.CameraType.ESNAPP_IMINICAM) {
			// 隐藏彩灯按钮
			rgbLedButton.setVisibility(View.GONE);
		}

		chatButton = (ImageView) findViewById(R.id.btnChat);
		// Press-and-hold talk: the listener consumes every event and hands it to handleTalkTouch,
		// which starts talk on ACTION_DOWN and schedules the stop on ACTION_UP.
		chatButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				handleTalkTouch(event);
				return true;
			}
		});

		// Hidden until the talk button is tapped; its visibility also decides the talk icon and
		// stops the toolbar auto-hide countdown.
		chatButton.setVisibility(View.GONE);

		// 设置列表的选择监听器
		resolutionAdapter = new ArrayAdapter < String > (this, android.R.layout.simple_spinner_item, resolutionNames);
		// 1 设置下拉列表的风格
		resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 2 将adapter 添加到spinner中

		resolutionSpinner.setAdapter(resolutionAdapter);
		// onItemSelected ignores changes made while isSettingUi is set, so syncSeekBarsWithDevice
		// can move the spinner without sending a resolution command back.
		resolutionSpinner.setOnItemSelectedListener(this);

		brightnessSeek.setOnSeekBarChangeListener(this);
		contrastSeek.setOnSeekBarChangeListener(this);

		ledControlLayout = (LinearLayout) findViewById(R.id.layLedCtl);
		ledCtlButton = (ImageView) findViewById(R.id.imgLedCtl);
		ledCtlButton.setOnClickListener(this);
		ledSeek = (SeekBar) findViewById(R.id.sekLed);
		ledSeek.setOnSeekBarChangeListener(this);
		// The LED, brightness and contrast panels start hidden; showToolPanel opens at most one of
		// them at a time.
		ledControlLayout.setVisibility(View.GONE);

		brightnessToolLayout = (LinearLayout) findViewById(R.id.layToolBrt);
		contrastToolLayout = (LinearLayout) findViewById(R.id.layToolCst);
		brightnessToolLayout.setVisibility(View.GONE);
		contrastToolLayout.setVisibility(View.GONE);
		toolBrightnessButton = (ImageView) findViewById(R.id.imgLiveToolBrt);
		toolContrastButton = (ImageView) findViewById(R.id.imgLiveToolCst);
		ledToolButton = (ImageView) findViewById(R.id.imgLedToolCtl);
		ledToolButton.setVisibility(View.GONE);

		toolBrightnessButton.setOnClickListener(this);
		toolContrastButton.setOnClickListener(this);
		ledToolButton.setOnClickListener(this);

		camNameLabel.setVisibility(View.GONE);
		liveTimeLabel.setVisibility(View.GONE);

		presetGoButton = (ImageView) findViewById(R.id.imgPresetGo);
		presetSaveButton = (ImageView) findViewById(R.id.imgPresetSave);
		// Presets are shown here from customization alone; updateControlVisibility later also
		// requires PTZ support from the device.
		presetGoButton.setVisibility(AppCustomize.getInstance(this).isPresetShown() ? View.VISIBLE : View.GONE);
		presetSaveButton.setVisibility(AppCustomize.getInstance(this).isPresetShown() ? View.VISIBLE : View.GONE);
		presetGoButton.setOnClickListener(this);
		presetSaveButton.setOnClickListener(this);

		presetLayout = (LinearLayout) findViewById(R.id.layPreset);
		presetLabel = (TextView) findViewById(R.id.lbPreset);
		// Button i is preset number i + 1 in onClick; presetMode decides whether a press saves or
		// recalls that preset.
		presetButtons = new Button[6];

		presetButtons[0] = (Button) findViewById(R.id.btnPreset1);
		presetButtons[1] = (Button) findViewById(R.id.btnPreset2);
		presetButtons[2] = (Button) findViewById(R.id.btnPreset3);
		presetButtons[3] = (Button) findViewById(R.id.btnPreset4);
		presetButtons[4] = (Button) findViewById(R.id.btnPreset5);
		presetButtons[5] = (Button) findViewById(R.id.btnPreset6);

		presetButtons[0].setOnClickListener(this);
		presetButtons[1].setOnClickListener(this);
		presetButtons[2].setOnClickListener(this);
		presetButtons[3].setOnClickListener(this);
		presetButtons[4].setOnClickListener(this);
		presetButtons[5].setOnClickListener(this);

		presetLayout.setVisibility(View.GONE);

		if (cam != null) {
			camNameLabel.setText(cam.camBean.getName());
			cam.refreshName();
		} else
			camNameLabel.setText("");
		liveFpsLabel.setText("");

		if (AppCustomize.isFpsAlignLeft()) {
			liveFpsLabel.setGravity(Gravity.LEFT);
		}

		cloudPlayLayout = (RelativeLayout) findViewById(R.id.layCloudPlay);
		currDayLayout = (RelativeLayout) findViewById(R.id.layCurrDay);
		layShowButton = (ImageView) findViewById(R.id.imgLayShow);
		closeButton = (ImageView) findViewById(R.id.imgClose);
		currentButton = (ImageView) findViewById(R.id.imgCurrent);
		cloudDownloadButton = (ImageView) findViewById(R.id.imgCldDowmload);
		layShowButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		currentButton.setOnClickListener(this);
		cloudDownloadButton.setOnClickListener(this);

		currCloudTimeLabel = (TextView) findViewById(R.id.lbCurrCloudTime);
		currDayLabel = (TextView) findViewById(R.id.lbCurrDay);

		currDayLabel.setText(DateTimeTools.getCurrentDay());
		currDayLayout.setOnClickListener(this);

		timeLineView = (EsnTimeLineView) findViewById(R.id.tml_CloudPlay);

		if (cam != null) {
			camNameLabel.setText(cam.camBean.getName());
			cam.refreshName();

			// hasCloudData(true) decides whether the cloud panel stays and the timeline gets its
			// listeners; hasCloudPlay then gates the cloud part of every refresh tick.
			if (!cam.hasCloudData(true)) {
				cloudPlayLayout.setVisibility(View.GONE);
				layShowButton.setVisibility(View.GONE);
				hasCloudPlay = false;
			} else {
				hasCloudPlay = true;
				timeLineView.setTimeLineListener(this);
				timeLineView.setColorProvider(this);
				timeLineView.setCurrentTime(System.currentTimeMillis());
			}
		}
		else {
			hasCloudPlay = false;
			camNameLabel.setText("");
			timeLineView.setVisibility(View.GONE);
		}

		// Initial sync of the clock, toolbar and sliders; the toolbar stays hidden because
		// toolHideCounter is still 0.
		updateTimeDisplay();
		updateToolbarVisibility();
		syncSeekBarsWithDevice();

		// A daemon timer posts message 3 every second, starting after one second, so view work
		// stays on the UI thread. onDestroy cancels it.
		refreshTimer = new Timer(true);
		refreshTimer.schedule(refreshTask, 1000, 1000);

		noFrameTicks = 0;

		// YUV rendering is used when there is no camera or the device is not HD H.264.
		liveView.setYuvMode(cam == null || !cam.devInfo.ISHDH264Device());
		// View modes 1, 2 and 3 go with top, wall and desk mounted VR cameras, the same values the
		// mount buttons set in onClick; 0 is used otherwise.
		if (cam != null && cam.devInfo.isVRCamTopMount()) {
			liveView.setMode(1);
		}
		else if (cam != null && cam.devInfo.isVRCamWallMount()) {
			liveView.setMode(2);
		}
		else if (cam != null && cam.devInfo.isVRCamDeskMount()) {
			liveView.setMode(3);
		}
		else
			liveView.setMode(0);

		audioQueue = new PacketQueue();

		isActive = true;
	}

	/**
	 * Non-cancelable indeterminate dialog titled with the camera name; its key listener makes back
	 * exit the screen. The field is overwritten, so callers dismiss or check the old dialog first.
	 */
	private void showLoadingDialog(String strMsg) {
		loadingDialog = ProgressDialog.show(this, camNameLabel.getText(), strMsg, true, false, null);
		loadingDialog.setOnKeyListener(backKeyListener);
	}

	/**
	 * Set after message 11 rotates the screen; onStop rotates back when the screen is still
	 * landscape.
	 */
	boolean resumeAfterRotate = false;

	@Override
	protected void onStart() {
		super.onStart();

		System.gc();
		resumeAfterRotate = false;
		// For ESNAPP_IMINICAM, a start that is not in landscape posts message 11, whose handler
		// toggles orientation and sets resumeAfterRotate after the reset just above.
		if ( (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) && (AppCustomize.appType == AppCustomize.CameraType.ESNAPP_IMINICAM)) {
			Message msg = Message.obtain();
			msg.what = 11;
			uiHandler.sendMessage(msg);
		}
		// Per-start state is reset here because the same activity can be stopped and started again
		// without onCreate.
		frameBitmap = null;
		currentInstance = this;
		noFrameTicks = 0;
		lastTapTime = 0;
		updateOrientationLayout();

		if (cam != null)
			linkMode = cam.getLinkMode();
		resolutionSettleTicks = 0;

		isActive = true;
		isLiveActive = true;
		hasFrame = false;

		updateControlVisibility();

		if (cam != null) {
			// Sets the decoder work mode for this camera ID on each start, before frames begin
			// arriving.
			nvcP2PComm.setP2PDecoderWorkMode(1, cam.getId());
		}

		String callWho = getIntent().getStringExtra("call_win");
		if (callWho != null && callWho.equals("win4"))
			fromWin4 = true;

		// With the speaker on, the camera's audio goes through the service's primary player,
		// opened but with primary disabled; onDestroy closes it unless the screen came from win4.
		if (cam != null && cam.isSpeakerOn()) {
			P2PCommSev sev = P2PCommSev.getInstance();
			sev.openPrimary(cam.getId());
			sev.setPrimaryEnabled(false);
		}
		// Stays up until onLiveFrame sees a ready frame and posts message 1 with zero arguments,
		// which handleLiveMessage uses to dismiss it.
		showLoadingDialog(getString(R.string.str_live_loading));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing the stats here keeps time spent paused out of the first fps window after
		// resume.
		resetFrameStats();
		updateRecordingUi();
		updateOrientationLayout();

		// Releases any orientation forced by toggleOrientation so the sensor can rotate the screen
		// again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		if (cam != null)
			cam.refreshStatus();

		isActive = true;
		isLiveActive = true;

		if (AppCustomize.needsAudioFocus() && cam != null && cam.isSpeakerOn())
			requestAudioFocus();

		// Bit 0 means video was live and bit 1 means the speaker was on, passed as requestMedia's
		// two flags; with the speaker on at pause, 3 becomes requestMedia(true, true). onPause
		// sets bits only when cam is non-null.
		if (pendingResume != 0) {
			cam.requestMedia((pendingResume & 0x01) > 0, (pendingResume & 0x02) > 0);
			pendingResume = 0;
		}
	}

	private int pendingResume = 0;

	@Override
	protected void onPause() {
		super.onPause();

		isActive = false;
		isLiveActive = false;

		pendingResume = 0;
		// While recording, the stream is left running so the recording continues, and
		// pendingResume stays 0 so nothing is requested on resume.
		if (!isRecording && cam != null) {
			pendingResume = 1;
			if (cam.isSpeakerOn()) pendingResume |= 2;
			cam.pauseLive(true);
		}
	}

	@Override
	protected void onStop() {

		isActive = false;
		isLiveActive = false;

		// Recording is stopped before the GL view is released, and on every stop, even across
		// rotations.
		if (cam != null)
			stopRecording();

		liveView.release();

		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (AppCustomize.needsAudioFocus() && audioManager != null && audioFocusListener != null)
			audioManager.abandonAudioFocus(audioFocusListener);
		// Undoes the rotation that message 11 forced, so the screen is not left landscape.
		if (resumeAfterRotate && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toggleOrientation();
			resumeAfterRotate = false;
		}

		// Persists the camera bean, including the audio-enabled flag that the speaker button
		// changes.
		if (cam != null)
			DBCamStore.getInstance(this).saveCamera(cam.camBean);

		// Leaving while in cloud playback switches the device back to live before the screen goes
		// away.
		if (isCloudPlaying)
			switchToCloudPlay( false, System.currentTimeMillis() );

		currentInstance = null;

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		isActive = false;
		isLiveActive = false;
		audioQueue.clear();
		refreshTimer.cancel();

		// Saves the current picture as the camera's logo path without a toast and asks the camera
		// list, if it exists, to refresh this camera with a 2000 argument.
		if (sdCardTool.isAvailable() && cam != null) {
			final String filePath = sdCardTool.getLogoPath(cam.camBean.getUID());
			if (saveSnapshot(filePath, false)) {
				Log.d("GLESSnapshotMaker", "m_Cam.UpdateCameraLogo");
				cam.setSnapshotPath(filePath);
				CamListActivity listActivity = CamListActivity.getInstance();
				if (listActivity != null)
					listActivity.sendCamUpdate(2000, cam);
			}
		}

		this.frameBitmap = null;

		// Matches onStart: the primary player opened for the speaker is closed and re-enabled,
		// except when the screen was opened from win4.
		if (cam != null && cam.isSpeakerOn()) {
			P2PCommSev sev = P2PCommSev.getInstance();
			if (!fromWin4) {
				sev.closePrimary(cam.getId());
				sev.setPrimaryEnabled(true);
			}
		}

		currentInstance = null;

		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always exits through exitLive and is never passed to super, which also sets
		// CamShow4Activity.running when needed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			exitLive();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on start, resume and every configuration change; showing the cloud panel again here
	 * undoes a hide by the close button.
	 */
	private void updateOrientationLayout() {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			adjustToolPadding(true);
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			adjustToolPadding(false);
		}

		if (cam != null && cam.hasCloudData(true)) {
			cloudPlayLayout.setVisibility(View.VISIBLE);
			layShowButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing until the calendar popup exists; a 1080 px wide screen gets 270 px side padding
	 * in landscape and 135 px in portrait.
	 */
	private void adjustToolPadding(boolean isLand) {
		if (calendarPopup == null)
			return;

		int screenSize = getResources().getDisplayMetrics().widthPixels;
		int mar1 = screenSize / 4;
		int mar2 = screenSize / 8;

		if (isLand) {
			calendarPopup.contentLayout.setPadding(mar1, 0, mar1, 0);
		} else {
			calendarPopup.contentLayout.setPadding(mar2, 0, mar2, 0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Any exception from the relayout is swallowed so a configuration change cannot crash the
		// screen.
		try {

			super.onConfigurationChanged(newConfig);

			updateOrientationLayout();

		} catch (Exception e) {

		}
	}

	final void toggleOrientation() {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Uses one of three sources: a compressed frame over 32 bytes is written directly; otherwise,
	 * in decode mode 2, the GL view renders the picture; otherwise the device captures it. Media
	 * records are added only when a toast is wanted.
	 */
	private boolean saveSnapshot(String filePath, boolean bShowToast) {
		boolean bSucess = false;
		if (lastFrameData != null && lastFrameData.length > 32) {
			byte[] snapshotData = lastFrameData;
			if (bShowToast) {
				StringBuffer showTipString = new StringBuffer(256);
				showTipString.append(getResources().getString(R.string.strinfo_SnapshotSave));
				bSucess = sdCardTool.saveImage(filePath, snapshotData, snapshotData.length, showTipString, true, cam.camBean.getUID());

				if (bSucess) {

					BeanMediaRec recSnapshot = new BeanMediaRec();
					recSnapshot.SetupNewImageSnapshotJPG(filePath, cam.camBean);
					DBCamStore.getInstance(this).insertMediaRec(recSnapshot);

					showToast(showTipString.toString());
				}
			} else
				bSucess = sdCardTool.saveImage(filePath, snapshotData, snapshotData.length, null, true, cam.camBean.getUID());
		} else {
			// The GL snapshot is refused while the view still has frames pending, returning false
			// with a "too fast" toast, so two renders cannot overlap.
			if (nvcP2PComm.m_nDecodeMode == 2) {

				if (liveView.getFrameCount() > 0) {
					if (bShowToast)
						showToast(getResources().getString(R.string.str_FastOperations));
					return false;
				}

				bSucess = liveView.saveSnapshot(filePath);
				isSnapshotFromDecoder = true;
			} else if (cam != null) {
				bSucess = cam.captureSnapshot(filePath);
				isSnapshotFromDecoder = false;
			}

			if (bSucess) {
				if (bShowToast) {

					BeanMediaRec recSnapshot = new BeanMediaRec();
					recSnapshot.SetupNewImageSnapshotJPG(filePath, cam.camBean);
					DBCamStore.getInstance(this).insertMediaRec(recSnapshot);

					// A device capture is scanned at once; a decoder snapshot is scanned by
					// message 12, which polls every 200 ms until the view has no pending frames.
					if (!isSnapshotFromDecoder) {
						sdCardTool.scanMediaFile(filePath, 1);
						showToast(getResources().getString(R.string.strinfo_SnapshotSave));
					}
					else {
						// 等待解码器写完图片后再通知媒体库
						snapshotFile = new File(filePath);
						Message msg = Message.obtain();
						msg.what = 12;
						uiHandler.sendMessageDelayed(msg, 200);
					}
				}
			}
		}

		return bSucess;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	// 显示隐藏的工具面板
	private void showToolPanel(int nIndex) {
		// Each call opens the requested panel if it is hidden and closes every other one; calling
		// with the same index twice closes it, and 0 closes all three.
		if (nIndex == 1 && !brightnessToolLayout.isShown())
			brightnessToolLayout.setVisibility(View.VISIBLE);
		else
			brightnessToolLayout.setVisibility(View.GONE);

		if (nIndex == 2 && !contrastToolLayout.isShown())
			contrastToolLayout.setVisibility(View.VISIBLE);
		else
			contrastToolLayout.setVisibility(View.GONE);

		if (nIndex == 3 && !ledControlLayout.isShown())
			ledControlLayout.setVisibility(View.VISIBLE);
		else
			ledControlLayout.setVisibility(View.GONE);
	}

	/**
	 * ACTION_DOWN requests audio focus, enables talk and, on success, enables the primary player
	 * and microphone sending; a failed setTalk shows the device's error text instead. ACTION_UP
	 * only schedules the stop.
	 */
	public final void handleTalkTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (AppCustomize.needsAudioFocus())
				requestAudioFocus();
			boolean bSucess = cam.setTalk(true);
			if (!bSucess) {
				showToast(cam.getTalkError());
			} else {

				P2PCommSev sev = P2PCommSev.getInstance();
				if (sev != null) {
					sev.setPrimaryEnabled(true);
					// the microphone thread sends to talking cameras only once sending is enabled
					sev.talkRecorder.enableSending();
				}

				isTalking = true;
				chatButton.setImageResource(R.drawable.btn_talk1);
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			scheduleTalkStop();
		}
	}

	/**
	 * Focus is requested only while music is playing, as transient gain on the music stream;
	 * otherwise this returns true without asking. Failure shows a toast asking to turn music off.
	 */
	final boolean requestAudioFocus() {
		boolean bSucess = true;
		if (audioManager == null)
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.isMusicActive()) {
			int result = audioManager.requestAudioFocus( audioFocusListener,
			                                                                   AudioManager.STREAM_MUSIC,
			                                                                   AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			bSucess = result!=AudioManager.AUDIOFOCUS_REQUEST_FAILED;

			if(!bSucess)
				showToast(getString(R.string.str_FailureMusicOff));

		}

		return bSucess;

	}

	/**
	 * Runs from message 8; it turns off device talk, disables the primary player and resets the
	 * icon only if no new press has set isTalking in the meantime.
	 */
	final void stopTalk() {
		if(!isTalking) {
			if (cam.isTalkActive())
				cam.setTalk(false);

			P2PCommSev sev = P2PCommSev.getInstance();
			if (sev != null)
				sev.setPrimaryEnabled(false);

			chatButton.setImageResource(R.drawable.btn_talk0);
		}
	}

	/**
	 * Clears isTalking at once and delays the real stop by 800 ms so that a quick re-press cancels
	 * it.
	 */
	private void scheduleTalkStop() {

		if(showAudioRecFailTip) {
			showToast(getResources().getString(R.string.str_audiorec_callfail));
		}

		isTalking = false;
		Message msg = Message.obtain();
		msg.what = 8;
		uiHandler.sendMessageDelayed(msg, 800);
	}

	/** The device's flag is cleared at once too, so a refresh before its stop callback can't restart the recording. */
	private void stopRecording() {
		isRecording = false;
		cam.recording = false;
		cam.stopRecord();
	}

	@Override
	public void onClick(View v) {

		// A tap on the live view toggles toolHideCounter between 0 and 10 ticks, so the toolbar
		// either hides now or shows for ten seconds.
		if (v == liveView) {

			if (toolHideCounter == 0)
				toolHideCounter = 10;
			else
				toolHideCounter = 0;

			updateToolbarVisibility();

		} else if (v == currDayLayout) {
			// The calendar popup is created once, on first use; message 16 with -1 year and month
			// makes showCalendarPopup fall back to the current month.
			if (calendarPopup == null || !calendarPopup.isShowing()) {
				if (calendarPopup == null) {
					calendarPopup = new CalendarPopup(this, 3);
					calendarPopup.setCalendarListener(this);
					calendarPopup.setOnDismissListener(this);
				}

				showToast(getString(R.string.str_wait_calendar));

				Message msg = Message.obtain();
				msg.what = 16;
				msg.arg1 = -1; // year
				msg.arg2 = -1; // month
				uiHandler.sendMessage(msg);

			}
		} else if (v == closeButton) {

			// Only hides the panel; updateOrientationLayout shows it again on the next rotation or
			// resume.
			cloudPlayLayout.setVisibility(View.GONE);
			layShowButton.setVisibility(View.VISIBLE);

		} else if (v == currentButton) {

			// Leaves cloud playback for live and moves the time labels to now.
			switchToCloudPlay(false, System.currentTimeMillis());
			sendCloudTime(System.currentTimeMillis());

		} else if (v == cloudDownloadButton) {
			// Downloading starts from the current cloud position, so it needs cloud playback; the
			// cloud stream is paused while the length menu is open.
			if (!isCloudPlaying)
				showToast(getString(R.string.str_SelDownloadStartTime));
			else {
				downloadStartTime = cloudPlayTime;
				cam.pauseCloudStream();

				// The four items offer 10, 5, 3 and 1 minutes and are passed to startDownload in
				// seconds, so the second item gives 300.
				String fmtString = getString(R.string.str_Dowmload_CloudMnu);
				String[] menuString = { String.format(fmtString, 10), String.format(fmtString, 5), String.format(fmtString, 3),
						String.format(fmtString, 1) };

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(cam.camBean.getName());
				builder.setItems(menuString, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (cam != null)
							switch (which) {
							case 0:
								startDownload(downloadStartTime, 10 * 60);
								break;
							case 1:
								startDownload(downloadStartTime, 5 * 60);
								break;
							case 2:
								startDownload(downloadStartTime, 3 * 60);
								break;
							case 3:
								startDownload(downloadStartTime, 1 * 60);
								break;
							default:
								resumePlayAt(downloadStartTime);
							}
					}
				});

				builder.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resumePlayAt(downloadStartTime);
					}
				});

				builder.show();
			}
		} else if (v == layShowButton) {

			cloudPlayLayout.setVisibility(View.VISIBLE);
			layShowButton.setVisibility(View.GONE);

		} else if (v == speakerButton) {
			// Turning the speaker off keeps video but drops audio; the flag stored on the bean is
			// what switchToCloudPlay requests again when returning to live.
			if (cam.isSpeakerOn()) {
				cam.requestMedia(true, false);
				cam.camBean.SetDevAudioRecEnabled(false);
				if (AppCustomize.needsAudioFocus())
					audioManager.abandonAudioFocus(audioFocusListener);

			} else {
				if (AppCustomize.needsAudioFocus())
					requestAudioFocus();
				cam.requestMedia(true, true);
				cam.camBean.SetDevAudioRecEnabled(true);
				// the camera's audio plays on the service's primary player, as in onStart
				P2PCommSev.getInstance().openPrimary(cam.getId());
				P2PCommSev.getInstance().setPrimaryEnabled(false);
			}
			toolHideCounter = 10;
			updateControlVisibility();
		} else if (v == decodeButton) {
			// The h264dec_type setting ends in S for software decoding; OK stores H when the box
			// is checked and S otherwise, and Cancel discards the change.
			final Dialog gpuChangeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			gpuChangeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			gpuChangeDialog.setContentView(R.layout.lay_dialog_decoding);
			gpuChangeDialog.setCancelable(false);

			gpuCheckBox = (EsnCheckBox) gpuChangeDialog.findViewById(R.id.chkGPU);
			gpuCheckBox.listener = this;
			gpuStateText = (TextView) gpuChangeDialog.findViewById(R.id.tvGPU);

			camStore = DBCamStore.peekInstance();
			sysCfg = camStore.getSysConfig("h264dec_type");
			if (sysCfg.m_strValue.endsWith("S")) {
				gpuCheckBox.setChecked(false);
				gpuStateText.setText(getResources().getString(R.string.strfun_gpu_off));

			} else {
				gpuCheckBox.setChecked(true);
				gpuStateText.setText(getResources().getString(R.string.strfun_gpu_on));

			}
			Button okButton = (Button) gpuChangeDialog.findViewById(R.id.btnOK);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					sysCfg.m_strValue = gpuCheckBox.isChecked() ? "H" : "S";
					camStore.saveSysConfig(sysCfg);

					showToast(gpuCheckBox.isChecked() ? getString(R.string.str_tip_harddecode_on) : getString(R.string.str_tip_harddecode_off));

					gpuChangeDialog.dismiss();
				}
			});

			Button cancelButton = (Button) gpuChangeDialog.findViewById(R.id.btnCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gpuChangeDialog.dismiss();
				}
			});

			gpuChangeDialog.show();

			// The size is set after show(), taking 60% of the display width in landscape and 90%
			// in portrait.
			WindowManager.LayoutParams params = gpuChangeDialog.getWindow().getAttributes();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6); // 设置对话框的宽度
			else
				params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9); // 设置对话框的宽度

			gpuChangeDialog.getWindow().setAttributes(params); // 用这个方法设置生效

		} else if (v == talkButton) {
			// Tapping the talk button shows or hides the hold-to-talk button; hiding it also ends
			// any talk and disables the primary player.
			if (chatButton.getVisibility() == View.VISIBLE) {
				if (cam.isTalkActive())
					cam.setTalk(false);

				P2PCommSev sev = P2PCommSev.getInstance();
				if (sev != null)
					sev.setPrimaryEnabled(false);

				chatButton.setImageResource(R.drawable.btn_talk0);
				chatButton.setVisibility(View.GONE);
			} else {
				chatButton.setVisibility(View.VISIBLE);
			}

			toolHideCounter = 10;
			updateControlVisibility();
		} else if (v == flipHorizontalButton) {
			// Flip and PTZ buttons send fixed codes to the device and restart the ten-tick toolbar
			// countdown.
			if (cam != null) {
				cam.flipImage(false, true);
				toolHideCounter = 10;
			}
		} else if (v == flipVerticalButton) {
			if (cam != null) {
				cam.flipImage(true, false);
				toolHideCounter = 10;
			}
		} else if (v == ptzHorizontalButton) {
			if (cam != null) {
				cam.ptzMove(11, 0);
				toolHideCounter = 10;
			}
		} else if (v == ptzVerticalButton) {
			if (cam != null) {
				cam.ptzMove(10, 0);
				toolHideCounter = 10;
			}
		} else if (v == snapshotButton) {
			// Snapshots need available storage and a camera; saveSnapshot handles the toast and
			// the media record.
			if (sdCardTool.isAvailable() && cam != null) {
				String filePath = sdCardTool.newSnapshotPath(cam.camBean.getUID());
				saveSnapshot(filePath, true);
				toolHideCounter = 10;
			}
		} else if (v == recButton) {
			// Toggles recording on cam.recording; a start builds the file name, estimates the
			// frame rate, starts the device recorder and saves a .jpg preview beside the file.
			if (cam != null) {
				toolHideCounter = 10;
				if (cam.recording) {
					stopRecording();
					showToast(getResources().getString(R.string.strinfo_RecStop));
				} else {
					// frameMode 2 with .mp4 is used only for non-VGA devices whose last frame was
					// mode 2; every other case records mode 1 to .avi.
					int frameMode = 1;
					if (!cam.devInfo.H264VGADevice() && frameEncodeMode == 2) {
						frameMode = 2;
					}
					if (frameMode == 2) {
						recordFilePath = sdCardTool.newRecordPath(cam.camBean.getUID(), ".mp4");
					} else {
						recordFilePath = sdCardTool.newRecordPath(cam.camBean.getUID(), ".avi");
					}
					String tmpFilePath = recordFilePath + ".jpg";

					// 根据已收到的帧计算录像帧率
					int nFps = -1;
					// The rate is frameCount * 1000 / elapsed + 1 over the current stats window,
					// capped at 25 and used only when between 4 and 30; 40 frames in 2500 ms give
					// 16 + 1 = 17.
					if (firstFrameTime != 0 && frameCount > 0) {
						long lSpendTime = System.currentTimeMillis() - firstFrameTime;
						if (lSpendTime > 100) {
							long lFps = frameCount * 1000 / lSpendTime + 1;
							Log.i("CamLive", "Before.Fps--->fps:" + lFps);
							if (lFps > 25) {
								lFps = 25;
							}
							if (lFps > 3 && lFps < 31) {
								Log.i("CamLive", "Fps--->fps:" + lFps);
								nFps = (int) lFps;
							}
						}
					}
					// Otherwise realFps is used, derived once from the current window if still 0
					// and capped at 25.
					if (nFps < 0) {
						if (realFps == 0 && statsSeconds > 0) {
							realFps = frameCount / statsSeconds + 1;
						}
						if (realFps > 25) {
							realFps = 25;
						}
						if (realFps <= 10 && realFps >= 31) {
							Log.i("CamLive", "Real Fps--->return 20!");
							nFps = 20;
						} else {
							Log.i("CamLive", "Real Fps--->m_nRealFps:" + realFps);
							nFps = realFps;
						}
					}

					// A successful start is registered in the media database and followed by a
					// preview snapshot without a toast.
					boolean bSucess = cam.startRecord(recordFilePath, frameMode, nFps);
					if (bSucess) {
						BeanMediaRec recordRecord = new BeanMediaRec();
						recordRecord.SetupNewRecordAsf(recordFilePath, cam.camBean);
						DBCamStore.getInstance(this).insertMediaRec(recordRecord);

						saveSnapshot(tmpFilePath, false);
						showToast(getResources().getString(R.string.strinfo_RecStart));
					}
				}

				// When neither flag shows recording after the click, which covers the stop branch,
				// the media scanner is told about recordFilePath.
				if (!cam.recording && !isRecording) {
					sdCardTool.scanMediaFile(recordFilePath, 2);
				}
				updateControlVisibility();
			}
		} else if (v == ledButton) {
			// The IR LED is toggled from the device's last reported state, and the icon is set at
			// once without waiting for a status update.
			if (cam.devStatus.IRLED_Opened == 0) {
				cam.setIrLed(1);
				ledButton.setImageResource(R.drawable.led_on);
			} else {
				cam.setIrLed(0);
				ledButton.setImageResource(R.drawable.led_off);
			}

		} else if (v == rgbLedButton) {
			Intent intent = new Intent(this, LightMainActivity.class);
			intent.putExtra("cam", cam.camBean);
			startActivity(intent);
		} else if (v == backButton) {
			// In portrait the screen closes; in landscape back first posts message 11 to rotate,
			// and a second press then closes it.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (this.fromWin4)
					CamShow4Activity.running = true;
				finish();
			} else {

				Message msg = Message.obtain();
				msg.what = 11;
				uiHandler.sendMessage(msg);
			}
		} else if (v == ledCtlButton) {
			// When PWM LED 0 is open, it is turned off while keeping its level; when closed, it is
			// opened at the stored level, or 90 if that is 0 or negative, and the slider follows.
			if (cam.devStatus.isLedPwm0Opened()) {
				cam.setLedPwm(0, cam.devStatus.getLedPwm0Value());
				ledCtlButton.setImageResource(R.drawable.btn_led_c);
				ledToolButton.setImageResource(R.drawable.btn_led_c);
			} else {
				ledCtlButton.setImageResource(R.drawable.btn_led_o);
				ledToolButton.setImageResource(R.drawable.btn_led_o);

				byte nVale = cam.devStatus.getLedPwm0Value();
				if (nVale <= 0)
					nVale = 90;

				cam.setLedPwm(1, nVale);
				ledSeek.setProgress(nVale);
			}
		} else if (v == toolBrightnessButton) {

			showToolPanel(1);

		} else if (v == toolContrastButton) {

			showToolPanel(2);

		} else if (v == ledToolButton) {
			// Devices with an all-LED switch toggle it directly; others open the LED brightness
			// panel instead.
			if (cam.devStatus.SupportLedAllSwitch()) {
				cam.setLedAllSwitch(cam.devStatus.LEDAllSwitchIsClosed() ? 0 : 1);
				updateLedButtons();
			} else {
				showToolPanel(3);
			}

		} else if (v == smgButton) {

			if (cam.devStatus.ISSupportSMGSw()) {
				if (cam.devStatus.ISSMGClosed()) {
					cam.setSmg(true);
					smgButton.setImageResource(R.drawable.btn_smg_a);
				} else {
					cam.setSmg(false);
					smgButton.setImageResource(R.drawable.btn_smg_c);
				}
			}
		} else if (v == topMountButton) {
			// Each mount button sets the same view mode used in onCreate and zooms in by 1.5.
			liveView.setMode(1);
			liveView.zoomIn(1.5f);
		} else if (v == wallMountButton) {
			liveView.setMode(2);
			liveView.zoomIn(1.5f);
		} else if (v == deskMountButton) {
			liveView.setMode(3);
			liveView.zoomIn(1.5f);
		} else if (v == vrModeButton) {
			// Only the view's own rendering changes; no device command is sent.
			liveView.switchVrMode();
		} else if (v == presetGoButton) {
			toolHideCounter = 10;
			// presetMode 1 means recall and 2 means save; both buttons toggle the same panel and
			// only change its label.
			presetMode = 1;
			presetLabel.setText(R.string.str_preset_go);
			if (presetLayout.getVisibility() == View.VISIBLE)
				presetLayout.setVisibility(View.GONE);
			else
				presetLayout.setVisibility(View.VISIBLE);

		} else if (v == presetSaveButton) {
			toolHideCounter = 10;
			presetMode = 2;
			presetLabel.setText(R.string.str_preset_save);
			if (presetLayout.getVisibility() == View.VISIBLE)
				presetLayout.setVisibility(View.GONE);
			else
				presetLayout.setVisibility(View.VISIBLE);

		} else {
			// Button index i is preset i + 1, sent with code 13 when saving and 14 when recalling;
			// the panel closes after the press.
			for (int presetIdex = 0; presetIdex < presetButtons.length; presetIdex++) {
				if (v == presetButtons[presetIdex]) {
					int presetIndex = presetIdex + 1;
					if (presetMode == 2) {
						cam.ptzMove(13, presetIndex);
					} else if (presetMode == 1)
						cam.ptzMove(14, presetIndex);

					presetLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Ticks left before the toolbar hides: interactions set it to 10, each refresh tick lowers it
	 * while the talk button is hidden, and reaching 0 hides the toolbar.
	 */
	private int toolHideCounter;
	private ImageView ledButton;
	private ImageView rgbLedButton;
	private ImageView backButton;
	private ImageView chatButton;

	private ImageView topMountButton;
	private ImageView wallMountButton;
	private ImageView deskMountButton;
	private ImageView vrModeButton;

	/**
	 * Only updates the dialog's on/off text; returning false leaves the toggle to the checkbox.
	 */
	@Override
	public final boolean onToggle(EsnCheckBox v) {
		if (v == gpuCheckBox) {
			gpuStateText.setText(gpuCheckBox.isChecked() ? R.string.strfun_gpu_on : R.string.strfun_gpu_off);
		}

		return false;
	}

	/**
	 * A user choice is applied at once, and resolutionSettleTicks = 10 keeps
	 * syncSeekBarsWithDevice from moving the spinner back for ten ticks while the device switches.
	 */
	@Override
	public void onItemSelected(AdapterView v, View contentView, int pos, long id) {
		if (v == resolutionSpinner && !isSettingUi) {
			selectResolution(pos);
			resolutionSettleTicks = 10;
		}
	}

	@Override
	public void onNothingSelected(AdapterView v) {

	}

	/**
	 * Throttles live updates to every sixth change while dragging: five events only count up, and
	 * the sixth sends the value and resets. The LED slider is applied only when the drag ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (cam != null && !isSettingUi) {
			toolHideCounter = 10;
			if (seekChangeCount < 5) {
				seekChangeCount++;
			} else {
				seekChangeCount = 0;
				if (seekBar == brightnessSeek)
					cam.setBrightness(progress);
				else if (seekBar == contrastSeek)
					cam.setContrast(progress);
			}
		}
	}

	/**
	 * Restarting the count on each drag means the first five changes of a drag are never sent from
	 * here.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		seekChangeCount = 0;
		toolHideCounter = 10;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The final value is always sent on release, so throttled intermediate steps cannot leave
		// the device on a stale value.
		if (cam != null) {
			toolHideCounter = 10;
			if (seekBar == brightnessSeek)
				cam.setBrightness(seekBar.getProgress());
			else if (seekBar == contrastSeek)
				cam.setContrast(seekBar.getProgress());
			else if (seekBar == ledSeek) {
				if (cam.setLedPwm(1, seekBar.getProgress()))
					ledCtlButton.setImageResource(R.drawable.btn_led_o);
			}
		}
	}

	/**
	 * Maps a spinner position to a device resolution and returns the device's result, or false for
	 * an out-of-range position or no camera.
	 */
	private boolean selectResolution(int position) {
		int nWidth = 160, nHeight = 120;
		boolean bSucess = false;

		// With no camera resolutionNames is empty, so every position, including the -1 that
		// onRefreshTick passes, is rejected here.
		if (position < 0 || position >= resolutionNames.length)
			return bSucess;
		if (cam == null)
			return bSucess;

		Log.d("CamLiveActivity", "SelectrVideoResultion :" + position);
		// Three-entry HD lists are shifted by one, so position 0 hits case 1 and sends 640x480 (or
		// 960x540 on 16:9 cameras) with third argument 1.
		if (cam.devInfo.ISHDH264Device()) {
			// 只有三档时从第二档开始对应
			switch ( (resolutionNames.length == 3) ? (position + 1) : position ) {
				case 0:
					if (cam.devInfo.ISFullHDDevice())
						bSucess = cam.setResolution(1920, 1080, 2);
					else
						bSucess = cam.setResolution(1280, 720, 2);
					break;

				case 1:
					if (cam.devInfo.isCam16X9ResluCam())
						bSucess = cam.setResolution(960, 540, 1);
					else
						bSucess = cam.setResolution(640, 480, 1);
					break;

				case 2:
					if (cam.devInfo.isCam16X9ResluCam())
						bSucess = cam.setResolution(960, 540, 3);
					else
						bSucess = cam.setResolution(640, 480, 3);
					break;

				case 3:
					if (cam.devInfo.isCam16X9ResluCam())
						bSucess = cam.setResolution(640, 360, 0);
					else
						bSucess = cam.setResolution(320, 240, 0);
					break;

				default:
					bSucess = false;
					break;
			}
		} else {
			// Non-HD devices use 640x480 for position 0 and 320x240 for 1; any other position
			// keeps the initial 160x120.
			switch (position) {
			case 0:
				nWidth = 640;
				nHeight = 480;
				break;
			case 1:
				nWidth = 320;
				nHeight = 240;
				break;
			default:
			}

			bSucess = cam.setResolution(nWidth, nHeight, 0);
		}
		return bSucess;
	}

	/**
	 * One Toast is reused so that quick successive messages replace each other instead of
	 * queueing.
	 */
	public final void showToast(String strMsg) {
		if (toast == null)
			toast = Toast.makeText(getApplicationContext(), strMsg,// 显示的字符串
					Toast.LENGTH_SHORT);// 显示的时间长短
		else
			toast.setText(strMsg);
		toast.show();
	}

	/**
	 * A hidden toolbar is shown only while the counter is positive, with button states refreshed
	 * first; a shown toolbar is hidden once the counter reaches 0, closing its panels and the
	 * preset row.
	 */
	private void updateToolbarVisibility() {

		if (toolFrame.getVisibility() == View.GONE) {
			if (toolHideCounter > 0) {
				updateControlVisibility();
				toolFrame.setVisibility(View.VISIBLE);
			}
		} else if (toolHideCounter <= 0) {

			toolFrame.setVisibility(View.GONE);
			showToolPanel(0);
			presetLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Also runs from message 6 when the device reports an LED change; PWM LED support takes
	 * priority over the all-switch for the tool button.
	 */
	final void updateLedButtons() {

		if (cam != null) {
			if (cam.devStatus.SupportLedCtl()) {
				if (cam.devStatus.IRLED_Opened == 0) {
					ledButton.setImageResource(R.drawable.led_off);
				} else {
					ledButton.setImageResource(R.drawable.led_on);
				}
				ledButton.setVisibility(View.VISIBLE);
			} else
				ledButton.setVisibility(View.GONE);

			if (cam.devStatus.SupportLedPwm0()) {
				ledToolButton.setVisibility(View.VISIBLE);
				ledSeek.setProgress(cam.devStatus.getLedPwm0Value());
				ledCtlButton.setImageResource(cam.devStatus.isLedPwm0Opened() ? R.drawable.btn_led_o : R.drawable.btn_led_c);
				ledToolButton.setImageResource(cam.devStatus.isLedPwm0Opened() ? R.drawable.btn_led_o : R.drawable.btn_led_c);
			}

			else if (cam.devStatus.SupportLedAllSwitch()) {
				ledToolButton.setVisibility(View.VISIBLE);
				ledToolButton.setImageResource(cam.devStatus.LEDAllSwitchIsClosed() ? R.drawable.btn_led_c : R.drawable.btn_led_o);

			} else
				ledToolButton.setVisibility(View.GONE);

		}

	}

	/**
	 * For the SMG, talk, speaker and PTZ buttons a missing capability only hides the button; this
	 * method never makes those visible again.
	 */
	private void updateControlVisibility() {

		if (cam != null) {

			if (!cam.devStatus.ISSupportSMGSw()) {
				smgButton.setVisibility(View.GONE);
			} else {
				smgButton.setImageResource(cam.devStatus.ISSMGClosed() ? R.drawable.btn_smg_c : R.drawable.btn_smg_a);
			}

			if (cam.isSpeakerOn()) {
				speakerButton.setImageResource(R.drawable.voc_1);
			} else {
				speakerButton.setImageResource(R.drawable.voc_0);
			}

			// The talk icon reflects whether the hold-to-talk button is showing, not whether the
			// device is talking.
			if (chatButton.getVisibility() == View.GONE) {
				talkButton.setImageResource(R.drawable.mic_0);
			} else {
				talkButton.setImageResource(R.drawable.mic_1);
			}

			if (!cam.devIPInfo.isSupportCamFunSpk()) {
				talkButton.setVisibility(View.GONE);
			}

			if (cam.recording) {
				recButton.setImageResource(R.drawable.live_recing);
			} else {
				recButton.setImageResource(R.drawable.live_rec);
			}

			if (!cam.devIPInfo.isSupportCamFunMic()) {
				speakerButton.setVisibility(View.GONE);
			}

			if (cam.devIPInfo.isSupportCamFunPTZ()) {
				if(!AppCustomize.getInstance(this).isPtzButtonShown()) {

					ptzHorizontalButton.setVisibility(View.GONE);
					ptzVerticalButton.setVisibility(View.GONE);
				}

			}
			else
			{
				ptzHorizontalButton.setVisibility(View.GONE);
				ptzVerticalButton.setVisibility(View.GONE);

			}

			updateLedButtons();

			// Presets need the customization flag, device PTZ support and PTZ in the IP info; the
			// last check can hide them again.
			boolean isShowPreset = AppCustomize.getInstance(this).isPresetShown() && cam.devInfo.isSupportPTZ();
			presetGoButton.setVisibility(isShowPreset?View.VISIBLE:View.GONE);
			presetSaveButton.setVisibility(isShowPreset?View.VISIBLE:View.GONE);

			if (!cam.devIPInfo.isSupportCamFunPTZ()) {
				presetGoButton.setVisibility(View.GONE);
				presetSaveButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With zoom above 1 the name gets the scale appended, so at scale 1.5 it reads "name   X
	 * 1.50".
	 */
	private void updateTimeDisplay() {

		liveTimeLabel.setText(timeFormat.format(new Date()));
		if (cam != null) {
			float fScale = liveView.scale;
			if (fScale > 1.0f)
				camNameLabel.setText(String.format("%s   X %.2f", cam.camBean.getName(), fScale));
			else
				camNameLabel.setText(cam.camBean.getName());
		}
	}

	/**
	 * Decodes compressed frame bytes at full size and returns null on any failure, which
	 * handleLiveMessage only logs.
	 */
	private static Bitmap decodeFrameBitmap(byte[] frameData) {
		Bitmap bmpTmp = null;
		InputStream stream = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inInputShareable = true;
			options.inPurgeable = true;

			stream = new ByteArrayInputStream(frameData);
			SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(BitmapFactory.decodeStream(stream, null, options));
			bmpTmp = softReference.get();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
		}
		return bmpTmp;
	}

	/**
	 * Runs on the UI thread for message 1 and closes the loading dialog first. Both frame
	 * callbacks here post it with a zero size, which takes the early return and only redraws.
	 */
	public final void handleLiveMessage(Message msg) {

		if (isActive) {

			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}

			if (msg.arg1 == 0 && msg.arg2 == 0) {
				liveView.invalidate();
				return;
			}

			boolean bFrameChangeSize = false;
			byte[] frameData = (byte[]) msg.obj;
			lastFrameLength = frameData.length;

			// Mode 2 messages carry raw ARGB pixels; a size change recycles the bitmap and marks
			// the frame as resized, which skips the redraw below.
			if (frameEncodeMode == 2) {
				if (frameBitmap != null && (msg.arg1 != frameWidth || msg.arg2 != frameHeight)) {
					if (!frameBitmap.isRecycled())
						frameBitmap.recycle();
					frameBitmap = null;
				}
				if (frameBitmap == null) {
					frameWidth = msg.arg1;
					frameHeight = msg.arg2;
					frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
					bFrameChangeSize = true;

					Log.d("CamLiveActivity", String.format("Create Bitmap %d x %d", frameWidth, frameHeight));
				}

				// copyPixelsFromBuffer needs at least width * height * 4 bytes, so a 640x480 frame
				// needs 1,228,800 bytes in msg.obj.
				ByteBuffer buffer = ByteBuffer.wrap(frameData);
				frameBitmap.copyPixelsFromBuffer(buffer);
			} else {

				// Other modes decode compressed data into a fresh bitmap each time, so every such
				// frame counts as resized.
				if (frameBitmap != null) {
					if (!frameBitmap.isRecycled())
						frameBitmap.recycle();
					frameBitmap = null;
				}

				frameWidth = msg.arg1;
				frameHeight = msg.arg2;
				frameBitmap = decodeFrameBitmap(frameData);

				bFrameChangeSize = true;
			}

			// A null bitmap only logs the failure; the view keeps showing its previous picture.
			if (frameBitmap != null) {
				if (!bFrameChangeSize)
					liveView.invalidate();
			} else {
				Log.d("CamLiveActivity", String.format("Decode Frame Error, FrmID %d, Len: %d", msg.arg1, lastFrameLength));
			}

		}
	}

	// 录像返回函数
	final void onRecordResult(Message msg) {
		// 录像操作
		if(isRecording) {
			// Message 10 arrives when the device stopped a recording by itself; the recording is
			// stopped here and onClick(recButton), now seeing cam.recording false, starts a new
			// one in a new file.
			cam.stopRecord();
			cam.recording = false;
			isRecording = false;

			onClick(recButton);
		}

		pendingRecStop = false;
	}

	// 视频帧返回函数
	public final boolean onLiveFrame(int id, int frameType, int pict_width, int pict_height, int mode, byte[] pict_buffer, int pict_len,
			byte[] pict_info) {

		// Called off the UI thread for every live frame; frames are dropped while inactive or for
		// another camera, and the return value is always false.
		if (!isActive || cam == null || cam.getId() != id)
			return false;

		// Bytes are counted even for an empty callback, feeding the bitrate shown every three
		// ticks.
		bytesReceived += pict_len;
		totalBytesReceived += pict_len;
		frameEncodeMode = mode;
		if (hasFrame)
			noFrameTicks = 0;

		// A null buffer counts bytes only; it neither marks a frame nor resets the watchdog,
		// except through hasFrame on the line above.
		if (pict_buffer != null) {
			hasFrame = true;
			noFrameTicks = 0;

			// 录像操作
			if (isRecording && pendingRecStop) {
				// pendingRecStop is set by updateRecordingUi when the device reports recording
				// inactive; the next frame turns it into message 10 carrying the frame size.
				pendingRecStop = false;

				Message msg = Message.obtain();
				msg.what = 10;
				msg.arg1 = pict_width;
				msg.arg2 = pict_height;
				uiHandler.sendMessage(msg);
			}

			frameCount++;
			if (firstFrameTime == 0)
				firstFrameTime = System.currentTimeMillis();
			boolean bFrameReady = true;
			// The GL view learns a new size before the frame that has it is pushed or decoded.
			if (pict_width != frameWidth || pict_height != frameHeight) {
				liveView.setVideoSize(pict_width, pict_height);
				frameWidth = pict_width;
				frameHeight = pict_height;
			}

			// Mode 1 buffers are kept in lastFrameData so saveSnapshot can write them directly,
			// and are pushed to the view.
			if (frameEncodeMode == 1) {
				lastFrameLength = pict_buffer.length;
				lastFrameData = pict_buffer;
				liveView.pushFrame(pict_buffer);
			}

			// Without extra info, decode mode 2 with frame mode 2 decodes on the GL view, and
			// isReady decides whether the loading dialog may close; otherwise the buffer is pushed
			// as is.
			if (pict_buffer.length != 0 && (pict_info == null || pict_info.length <= 0)) {
				if (pict_buffer != null && pict_buffer.length > 0) {
					if (nvcP2PComm.m_nDecodeMode == 2 && frameEncodeMode == 2) {
						liveView.decodeFrame(pict_buffer, frameType, id);
						bFrameReady = liveView.isReady();
					} else {
						lastFrameLength = pict_buffer.length;
						lastFrameData = pict_buffer;
						liveView.pushFrame(pict_buffer);
					}
				}
			} else {
				// With extra info the camera gets the view's handle and the view requests the
				// frame itself.
				cam.setHandle(liveView.getHandle());
				liveView.requestFrame();
			}

			// While the loading dialog is still up, each ready frame posts message 1 with zero
			// size, which dismisses it.
			if (loadingDialog != null && bFrameReady) {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = 0;
				msg.arg2 = 0;
				msg.obj = null;
				uiHandler.sendMessage(msg);
			}
		}

		return false;
	}

	/**
	 * isSettingUi is set in try/finally, so listeners ignore these programmatic changes and the
	 * flag is cleared even if something throws.
	 */
	public final void syncSeekBarsWithDevice() {
		if (cam != null) {
			isSettingUi = true;
			try {
				// HD devices: width over 1000 selects 0, height under 400 selects the last entry,
				// otherwise entry 1 for three-entry lists or encode index below 2, else 2. So
				// 1280x720 gives 0 and 640x360 gives the last entry.
				if (resolutionSettleTicks == 0) {
					if (cam.devInfo.ISHDH264Device()) {
						if (cam.devInfo.vdFrame_Width > 1000)
							resolutionSpinner.setSelection(0);
						else if (cam.devInfo.vdFrame_Height < 400)
							resolutionSpinner.setSelection(resolutionNames.length - 1);
						else {
							if (resolutionNames.length == 3) {
								resolutionSpinner.setSelection(1);
							} else if (cam.devInfo.vdFrame_EncodeModeIdx < 2) {
								resolutionSpinner.setSelection(1);
							} else
								resolutionSpinner.setSelection(2);
						}
					} else {

						if (cam.devInfo.vdFrame_Width >= 400)
							resolutionSpinner.setSelection(0);
						else if (cam.devInfo.vdFrame_Width >= 200)
							resolutionSpinner.setSelection(1);
						else
							resolutionSpinner.setSelection(2);
					}
				}

				// Brightness and contrast are applied only within 0 to 100, so a device value
				// outside that range leaves the slider where it was.
				if (cam.devInfo.vdFrame_Brightness >= 0 && cam.devInfo.vdFrame_Brightness <= 100)
					brightnessSeek.setProgress(cam.devInfo.vdFrame_Brightness);
				if (cam.devInfo.vdFrame_Contrast >= 0 && cam.devInfo.vdFrame_Contrast <= 100)
					contrastSeek.setProgress(cam.devInfo.vdFrame_Contrast);

			} finally {
				isSettingUi = false;
			}
		}
	}

	// 设备状态变化返回函数
	public final void onDeviceStatus(int id, int status) {
		// Status 4 for this camera makes it reconnect and posts message 4, which resyncs the
		// spinner and sliders on the UI thread.
		if (cam != null && cam.getId() == id && status == 4) {
			cam.connect();

			Message msg = Message.obtain();
			msg.what = 4;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * totalBytesReceived is left alone, so the running total in the label survives each window
	 * reset.
	 */
	private void resetFrameStats() {
		bytesReceived = 0;
		frameCount = 0;
		statsSeconds = 0;
		firstFrameTime = 0;
	}

	/**
	 * Counts bytes that arrive without a picture and resets the watchdog, so a stream with data
	 * but no frames does not trigger the timeouts.
	 */
	public final void addFrameBytes(int nReceivedBytes) {
		bytesReceived += nReceivedBytes;
		totalBytesReceived += nReceivedBytes;
		noFrameTicks = 0;
	}

	/**
	 * Dismisses the loading dialog before finishing, so the window is not left open during
	 * teardown.
	 */
	final void exitLive() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (fromWin4)
			CamShow4Activity.running = true;
		finish();
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				handleLiveMessage(msg);
				break;
			case 3: // 刷新界面的时间字符信息
				onRefreshTick();
				break;
			case 4:
				syncSeekBarsWithDevice();
				break;
			case 5:
				updateRecordingUi();
				break;
			case 6:
				updateLedButtons();
				break;
			case 7:
				onSingleTapUp(null);
				break;
			case 8:
				stopTalk();
				break;
			case 10:
				onRecordResult(msg);
				break;
			case 11:
				toggleOrientation();
				resumeAfterRotate = true;
				break;
			case 12:
				// Reposts itself every 200 ms until the view has no pending frames, then tells the
				// media scanner about the decoder snapshot and shows the saved toast once.
				if(liveView.getFrameCount() == 0)
				{
					if(snapshotFile != null) {
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(snapshotFile);
						mediaScanIntent.setData(contentUri);
						sendBroadcast(mediaScanIntent);
						showToast(getResources().getString(R.string.strinfo_SnapshotSave));
						snapshotFile = null;
					}
				}
				else {
					Message msgDelay = Message.obtain();
					msgDelay.what = 12;
					uiHandler.sendMessageDelayed(msgDelay, 200);
				}
				break;
			case 13:
				requestAudioFocus();
				break;
			case 14:
				switchToCloudPlay(false, System.currentTimeMillis());
				break;
			case 15:
				updateCloudTimeLabels((Long)msg.obj);
				break;
			case 16:
				showCalendarPopup(msg.arg1, msg.arg2);
				break;
			case 17:
				// Clears the selection flag so a later dismiss without a choice resumes the old
				// position, then plays from the chosen date only if the screen is still active.
				isDateSelected = false;
				Date selDate = (Date)msg.obj;
				if(isActive && selDate != null)
					resumePlayAt(DateTimeTools.toMillis(selDate));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the Timer's daemon thread, so it only posts message 3 and leaves all work to the
	 * handler.
	 */
	class RefreshTask extends TimerTask {
		@Override
		public void run() {

			Message msg = Message.obtain();
			msg.what = 3;
			uiHandler.sendMessage(msg);
		}
	}


	@SuppressWarnings("unused")
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			exitLive();
		}
	};

	/**
	 * Returning false lets the dialog still process the key after exitLive has started finishing
	 * the screen.
	 */
	private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				exitLive();
			}
			return false;
		}
	};
	private FrameLayout toolFrame = null;
	private Spinner resolutionSpinner = null;
	/**
	 * Starts empty, so with no camera the adapter has no items and selectResolution rejects every
	 * position.
	 */
	private String[] resolutionNames = new String[0];
	private ArrayAdapter < String > resolutionAdapter;
	private ImageView brightnessIcon = null;
	private SeekBar brightnessSeek = null;
	private ImageView contrastIcon = null;
	private SeekBar contrastSeek = null;
	private ImageView decodeButton = null;
	private ImageView smgButton = null;
	private ImageView speakerButton = null;
	private ImageView talkButton = null;
	private ImageView snapshotButton = null;
	private ImageView recButton = null;
	private ImageView ptzVerticalButton = null, ptzHorizontalButton = null;
	private ImageView flipVerticalButton = null, flipHorizontalButton = null;

	/**
	 * Volatile because updateRecordingUi sets it on the UI thread and the frame callbacks read and
	 * clear it on theirs.
	 */
	private volatile boolean pendingRecStop = false;

	private List < String > localCapturePictureList = new ArrayList < String > ();
	private LinearLayout ledControlLayout;
	private ImageView ledCtlButton;
	private SeekBar ledSeek;
	private LinearLayout brightnessToolLayout, contrastToolLayout;
	private ImageView toolBrightnessButton, toolContrastButton, ledToolButton;
	private ImageView presetGoButton, presetSaveButton;
	private LinearLayout presetLayout;
	private TextView presetLabel;
	private Button[] presetButtons;
	private int presetMode;

	private RelativeLayout cloudPlayLayout;

	private RelativeLayout currDayLayout;
	private ImageView layShowButton;
	private ImageView closeButton, currentButton, cloudDownloadButton;
	private TextView currDayLabel, currCloudTimeLabel;
	private EsnTimeLineView timeLineView;

	/**
	 * Cloud playback position in milliseconds; while not in cloud playback, each refresh tick sets
	 * it to the current wall-clock time.
	 */
	private long cloudPlayTime = 0;
	/**
	 * isCloudPaused stops the tick from moving the timeline; isCloudPlaying says the device is
	 * streaming cloud footage instead of live; hasCloudPlay is fixed in onCreate.
	 */
	private boolean isCloudPaused, isCloudPlaying, hasCloudPlay;

	/**
	 * While set, onRefreshTick only updates download progress and returns before the watchdog and
	 * stats.
	 */
	private boolean isDownloading = false;
	private ProgressDialog downloadDialog = null;

	/**
	 * Counts slider changes for the every-sixth throttle in onProgressChanged.
	 */
	private int seekChangeCount = 0;

	private boolean isSettingUi = false;

	/**
	 * Counts down once per tick; syncSeekBarsWithDevice leaves the spinner alone until it reaches
	 * 0, then runs once.
	 */
	private int resolutionSettleTicks;

	private GestureDetector gestureDetector = new GestureDetector(this);

	private Toast toast;
	private AppCustomize appCustomize;
	/**
	 * Shows the wait toast and posts message 16 so the day states are queried and shown on the UI
	 * thread.
	 */
	public final void requestCalendar(int year, int month) {

		showToast(getString(R.string.str_wait_calendar));

		Message msg = Message.obtain();
		msg.what = 16;
		msg.arg1 = year;
		msg.arg2 = month;
		uiHandler.sendMessage(msg);
	}

	private CalendarPopup calendarPopup;
	private Date selectedDate;
	private boolean isDateSelected = true;
	/**
	 * Called when a day is picked: it stores the date, marks the choice and dismisses the popup,
	 * whose onDismiss then posts message 17.
	 */
	public final void setSelectedDate(Date date)
	{
		this.selectedDate = date;
		isDateSelected = true;
		currDayLabel.setText(""+DateTimeTools.dayOfMonthOf(date));

		if (calendarPopup != null)
			if (calendarPopup.isShowing())
				calendarPopup.dismiss();
	}

	/**
	 * A picked date is played through message 17; any other dismissal clears the shown flag and
	 * resumes at the last cloud position.
	 */
	@Override
	public void onDismiss()
	{
		if(isDateSelected)
		{
			Message msg = Message.obtain();
			msg.what = 17;
			msg.obj = selectedDate;
			uiHandler.sendMessage(msg);
		}
		else
		{
			CalendarPopup.isCalendarShown = false;
			resumePlayAt(cloudPlayTime);
		}
	}

	/**
	 * Needs calendarPopup and cam to exist; onClick creates the popup before posting message 16.
	 * Year or month of 0 or less means the current month.
	 */
	final void showCalendarPopup(int year, int month)
	{
		if (year <= 0 || month <= 0)
		{
			long ms = System.currentTimeMillis();
			year = DateTimeTools.getYear(ms);
			month = DateTimeTools.getMonth(ms);
		}

		pauseCloudPlay();

		int daysInMonth = DateTimeTools.getDaysInMonth(year, month);
		Map<Integer, Integer> dayStates = new HashMap<Integer, Integer>();
		// One cloud-state query per day, each spanning 86400 seconds from midnight, so a 31-day
		// month makes 31 device calls on the UI thread.
		for(int day=1; day<=daysInMonth; day++)
		{
			long ms = DateTimeTools.toMillis(DateTimeTools.makeDateTime(year, month, day, 0, 0, 0));
			int state = cam.getCloudState(ms, 86400);
			dayStates.put(day, state);
		}

		calendarPopup.setDayStates(dayStates, daysInMonth);

		calendarPopup.showAtLocation(currDayLayout, Gravity.CENTER, 0, 0);

		CalendarPopup.isCalendarShown = true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Moves one step per 20 px of travel with a minimum of 2; 150 px gives 7 and 30 px gives 2.
	 */
	private static int clampFlingSteps(float distance) {
		int estimate = (int) (Math.abs(distance) / 20);
		return estimate >= 2 ? estimate : 2;
	}

	/**
	 * The dominant axis picks the PTZ command and its length the step count; from (300,200) to
	 * (100,220) is a 200 px left swipe, so ptzMove(4, 10).
	 */
	private void handleFling(int fromX, int fromY, int toX, int toY, boolean larger30Dp) {
		int offsetX = Math.abs(fromX - toX);
		int offsetY = Math.abs(fromY - toY);

		// Only onSwipe passes true, so a GL-view swipe under 10 px on both axes becomes a tap via
		// message 7, while a small onFling still moves by two steps.
		if (offsetX < 10 && offsetY < 10 && larger30Dp) {
			Message msg = Message.obtain();
			msg.what = 7;
			uiHandler.sendMessage(msg);
			return;
		}

		// Any swipe while talking schedules the talk stop before moving the camera.
		if (chatButton.getVisibility() == View.VISIBLE && cam.isTalkActive()) {
			scheduleTalkStop();
		}

		// 滑动方向控制云台
		if (offsetX > offsetY) {
			// Horizontal swipes use codes 4 and 5 and vertical ones 2 and 3, chosen by the
			// direction of travel.
			int moveStep = clampFlingSteps(offsetX);
			if (fromX > toX)
				cam.ptzMove(4, moveStep);
			else
				cam.ptzMove(5, moveStep);
		} else {
			int moveStep = clampFlingSteps(offsetY);
			if (fromY > toY)
				cam.ptzMove(2, moveStep);
			else
				cam.ptzMove(3, moveStep);
		}
	}

	/**
	 * Receives swipes from the GL view and always returns false.
	 */
	@Override
	public final boolean onSwipe(int fromX, int fromY, int toX, int toY) {

		Log.i("Touch", "------>onCamZoomFling()");

		handleFling(fromX, fromY, toX, toY, true);

		return false;
	}

	@Override
	public final boolean onTouchAction(int touchY) {

		return false;
	}

	/**
	 * Handles flings from the GestureDetector, which only receives events passed to onTouch.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		handleFling((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), false);

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * While talking, a tap only schedules the talk stop; otherwise it checks for a double tap and
	 * toggles the toolbar countdown. Message 7 calls this with null, which it never reads.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		Log.i("Touch", "------>onSingleTapUp()");

		if (chatButton.getVisibility() == View.VISIBLE && cam.isTalkActive()) {
			scheduleTalkStop();
		} else {

			// 双击切换横竖屏
			long clickTime = System.currentTimeMillis();
			// lastTapTime is updated only when no toggle happens, so the second tap of a pair
			// measures from the first.
			if (clickTime - lastTapTime < 400) {
				toggleOrientation();
			} else {
				lastTapTime = clickTime;
			}

			if (toolHideCounter == 0)
				toolHideCounter = 10;
			else
				toolHideCounter = 0;

			updateToolbarVisibility();
		}

		return false;
	}

	/**
	 * Every event goes to the gesture detector and is consumed, so the view's own touch handling
	 * does not run.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private Date recordStartDate = null;

	/**
	 * The first tick that sees cam.recording adopts it by setting isRecording and the start time;
	 * 3725 elapsed seconds show as 01:02:05.
	 */
	private void updateRecordingTimer() {
		if (cam != null && cam.recording) {
			if (!isRecording) {
				isRecording = true;
				recordStartDate = new Date();
			}

			// recordStartDate is set in the branch above before this first use.
			long times = (new Date().getTime() - recordStartDate.getTime()) / 1000;

			int h = (int) (times / 3600);// 小时
			long rest = times % 3600;
			int m = (int) (rest / 60);// 分钟
			long s = rest % 60;// 秒

			recTimeButton.setText(String.format("%02d:%02d:%02d", h, m, s));
		}
	}

	/**
	 * Runs on resume and for message 5: it flags a restart when this screen is recording but the
	 * device is not, shows the timer while recording, and otherwise hides it and clears
	 * isRecording.
	 */
	public final void updateRecordingUi() {
		if(isRecording && !cam.isRecordingActive())
			pendingRecStop = true;
		else if (cam != null && cam.recording) {
			recTimeButton.setVisibility(View.VISIBLE);
			updateRecordingTimer();
		} else {
			recTimeButton.setVisibility(View.GONE);
			isRecording = false;

		}
	}

	/**
	 * Device callback from another thread; the UI update is posted as message 5 only for this
	 * screen's camera.
	 */
	public final void onRecordingUiChanged(int id) {
		if (cam != null && id == cam.getId()) {
			Message msg = Message.obtain();
			msg.what = 5;
			uiHandler.sendMessage(msg);
		}
	}

	public final void onLedStateChanged(int id) {
		if (cam != null && id == cam.getId()) {
			Message msg = Message.obtain();
			msg.what = 6;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * The GL view's reset gesture toggles orientation and reports it handled.
	 */
	@Override
	public final boolean onResetRequested() {
		toggleOrientation();
		return true;
	}

	/**
	 * The mode changes only when bOpen differs: entering cloud stops recording and pauses live,
	 * leaving resumes the stream, moves the timeline to now and requests live media with the
	 * stored audio flag.
	 */
	final void switchToCloudPlay( boolean bOpen, long startTime ) {
		Log.d("P2PLiveCam", "SwitchToCloudPlay " + bOpen + " , tmv:" + startTime );
		if (isCloudPlaying != bOpen) {
			isCloudPlaying = bOpen;
			if (isCloudPlaying) {
				cam.stopRecord();
				cam.pauseLive(false);
			} else {
				cam.resumeCloudStream();
				timeLineView.setCurrentTime( System.currentTimeMillis() );

				cam.requestMedia(true, cam.camBean.isDevAudioRecEnabled());
			}
		}

		// While in cloud playback every call opens primary audio, seeks the device and stores the
		// position, so calling again with true just seeks.
		if (isCloudPlaying) {
			P2PCommSev p2pCommSev = P2PCommSev.getInstance();
			if (p2pCommSev != null) {
				p2pCommSev.openPrimary(cam.getId());
			}
			cam.seekCloud( startTime );

			cloudPlayTime = startTime;
			LogUtil.logInfoTagged( "Cloud", "--------CloudPlayThisTime...m_nCurrCloudPlayTmv:" + cloudPlayTime );
		}
	}

    /**
     * Colors come from the state's upper 16 bits: bit 0 picks the first color, else bit 1 the
     * second, else the third; a negative state or no cloud data leaves white. A state of
     * 0x00020005 gives the second color.
     */
    @Override
    public final int getTimeColor( long packTime, int fileType ) {
		int nColor = Color.WHITE;
        if( cam != null && cam.hasCloudData(true) ) {
			int nState = cam.getCloudState(packTime, fileType);
			if (nState >= 0) {
				int nStateFlag = (nState >> 16);
				if ((nStateFlag & 0x0001) > 0)
					nColor = -211258;
				else if ((nStateFlag & 0x0002) > 0)
					nColor = -5984;
				else
					nColor = -1644826;
			}
        }

        return nColor;
    }

	private TimerTask refreshTask = new RefreshTask();

	long downloadStartTime = 0;

	/**
	 * The callback does nothing; the listener exists so focus can be requested and abandoned with
	 * the same object.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {

		}
	};
	private File snapshotFile;

	/**
	 * Cloud frames are ignored unless cloud playback is on; a negative timestamp type posts
	 * message 14, which switches back to live.
	 */
	public final void onCloudVideoFrame( int id, int timeStampType, byte[] pict_buffer, int pict_len, int frameIdx, int mode, byte[] pict_info,
										 int pict_width, int pict_height, int subSec ) {
		if( !isCloudPlaying )
			return;

		if( timeStampType < 0 ) {
			Message msg = Message.obtain();
			msg.what = 14;
			uiHandler.sendMessage(msg);
		}
		else {
			// frameIdx is put into the long field before multiplying, so frameIdx * 1000 cannot
			// overflow int; frameIdx 12 with subSec 250 gives 12250.
			cloudPlayTime = frameIdx;
			cloudPlayTime = cloudPlayTime*1000 + subSec;

			noFrameTicks = 0;

			// Type 1 buffers are written to the service under this camera ID and counted through
			// addFrameBytes; type 0 buffers go through the same steps as onLiveFrame.
			if( timeStampType == 1 ) {
				P2PCommSev p2pCommSev = P2PCommSev.getInstance();
				if(p2pCommSev!=null)
					p2pCommSev.writeFrame( id, pict_buffer );

				addFrameBytes( pict_buffer.length );
			}
			else if( timeStampType == 0 ) {
				bytesReceived += pict_len;
				totalBytesReceived += pict_len;
				frameEncodeMode = mode;
				if (pict_buffer != null) {
					hasFrame = true;

					if (isRecording && pendingRecStop) {
						pendingRecStop = false;

						Message msg = Message.obtain();
						msg.what = 10;
						msg.arg1 = pict_width;
						msg.arg2 = pict_height;
						uiHandler.sendMessage(msg);
					}

					frameCount++;
					if (firstFrameTime == 0)
						firstFrameTime = System.currentTimeMillis();
					boolean bFrameReady = true;
					if (pict_width != frameWidth || pict_height != frameHeight) {
						liveView.setVideoSize(pict_width, pict_height);
						frameWidth = pict_width;
						frameHeight = pict_height;
					}

					// Unlike onLiveFrame, mode 1 buffers take only this branch, and the decoder
					// receives subSec in place of the frame type.
					if (frameEncodeMode == 1) {
						lastFrameLength = pict_buffer.length;
						lastFrameData = pict_buffer;
						liveView.pushFrame(pict_buffer);
					}
					else if (pict_buffer.length != 0 && (pict_info == null || pict_info.length <= 0)) {
						if (pict_buffer != null && pict_buffer.length > 0) {
							if (nvcP2PComm.m_nDecodeMode == 2 && frameEncodeMode == 2) {
								liveView.decodeFrame(pict_buffer, subSec, id);
								bFrameReady = liveView.isReady();
							} else {
								bFrameReady = true;
								lastFrameLength = pict_buffer.length;
								lastFrameData = pict_buffer;
								liveView.pushFrame(pict_buffer);
							}
						}
					} else {
						cam.setHandle(liveView.getHandle());
						liveView.requestFrame();
					}

					if (loadingDialog != null && bFrameReady) {
						Message msg = Message.obtain();
						msg.what = 1;
						msg.arg1 = 0;
						msg.arg2 = 0;
						msg.obj = null;
						uiHandler.sendMessage(msg);
					}
				}
			}
		}
	}

	/**
	 * Freezes the timeline because onRefreshTick returns early while isCloudPaused is set.
	 */
	private void pauseCloudPlay() {
		isCloudPaused = true;
		cam.pauseCloudStream();
		LogUtil.logInfoTagged( "Cloud", "PauseCloudPlay" );
	}

	/**
	 * Chooses live or cloud from the requested time and clears the pause so the timeline moves
	 * again.
	 */
	final void resumePlayAt( long ms ) {
		LogUtil.logInfoTagged( "Cloud", "--------ResumePlay...currentTime:" + ms );
		long now = System.currentTimeMillis();
		// Outside cloud playback cloudPlayTime follows the wall clock, so resuming at it means
		// going back to live now.
		if (!isCloudPlaying && ms == cloudPlayTime)
			ms = now;

		// Times more than 25 s before now are played from the cloud; newer ones return to live. A
		// time 60 s old seeks the cloud, one 10 s old switches to live.
		switchToCloudPlay(ms < (now - 25000), ms);
		isCloudPaused = false;
	}

	/**
	 * Dragging the timeline pauses playback and only updates the labels via message 15; playback
	 * restarts when onCloudResume arrives.
	 */
	@Override
	public final void onCloudSeek( long ms ) {
		LogUtil.logInfoTagged( "Cloud", "currentTime:" + ms );
		pauseCloudPlay();
		sendCloudTime( ms );
	}

	private void sendCloudTime( long ms ) {
		Message msg = Message.obtain();
		msg.what = 15;
		msg.obj = ms;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Shows the day of month and time of day for the given milliseconds.
	 */
	final void updateCloudTimeLabels( long currTime ) {
		currDayLabel.setText( ""+ DateTimeTools.getDayOfMonth(currTime) );
		currCloudTimeLabel.setText( DateTimeTools.formatTime( currTime ) );
	}


	/**
	 * Passes the timeline's release position to resumePlayAt, which picks live or cloud.
	 */
	@Override
	public final void onCloudResume( long ms ) {
			resumePlayAt( ms );
	}

	/**
	 * fileLen is in seconds and becomes the progress maximum; the container follows the same rule
	 * as recording, .mp4 only for frame mode 2 on non-VGA devices.
	 */
	final void startDownload(long startTmv, int fileLen) {
		int fileType = 1;
		if( !cam.devInfo.H264VGADevice() && frameEncodeMode==2 )
			fileType = 2;

		// The file name is built from the download start time rather than the current time.
		Date downloadDate = new Date();
		downloadDate.setTime(startTmv);

		if (fileType == 2)
			recordFilePath = sdCardTool.newRecordPathAt(cam.camBean.getUID(), ".mp4", downloadDate);
		else
			recordFilePath = sdCardTool.newRecordPathAt(cam.camBean.getUID(), ".avi", downloadDate);

		// On failure no dialog appears and the cloud stream paused by the download menu stays
		// paused.
		if(!cam.startDownload(startTmv, fileLen, recordFilePath, fileType) )
			showToast(getString(R.string.str_oper_failed));
		else {
			BeanMediaRec recordRecord = new BeanMediaRec();
			recordRecord.SetupNewRecordAsf( recordFilePath, cam.camBean );
			DBCamStore.getInstance( this ).insertMediaRec(recordRecord);

			downloadDialog = new ProgressDialog(this);
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setCancelable(false);
			downloadDialog.setCanceledOnTouchOutside(false);

			downloadDialog.setIcon(R.drawable.ic_launcher);
			downloadDialog.setTitle(cam.camBean.getName());
			downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_Cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelDownload();
				}
			});
			downloadDialog.setMax(fileLen);
			downloadDialog.setProgress(0);
			downloadDialog.setMessage(getString(R.string.str_Dowmloading));
			downloadDialog.show();
			isDownloading = true;
		}
	}

	/**
	 * Only a press on the popup's close view counts; it marks no date chosen, so onDismiss resumes
	 * the previous position.
	 */
	@Override
	public final void onCalendarDismiss(View anchor) {
		if (calendarPopup != null && calendarPopup.isShowing() && anchor == calendarPopup.closeView) {
			isDateSelected = false;
			calendarPopup.dismiss();
		}
	}

	/**
	 * Also called from onRefreshTick when the remaining length reaches 0, so a finished download
	 * shows the same "ok" toast and resumes at the same cloud position.
	 */
	public final void cancelDownload() {
		isDownloading = false;
		cam.stopDownloadTask();
		if( downloadDialog != null ) {
			downloadDialog.dismiss();
			downloadDialog = null;
			showToast( getString(R.string.str_oper_ok) );
		}
		resumePlayAt( cloudPlayTime );
	}

	/**
	 * Runs every second for message 3. The cloud part may return early; then come the watchdog,
	 * resolution settling, stats, clock, recording timer and toolbar countdown, in that order.
	 */
	public final void onRefreshTick() {
		if(!isLiveActive) return;

		// While downloading or paused in cloud mode the tick returns here, so the watchdog and
		// stats do not run.
		if (hasCloudPlay) {

			if( isDownloading ) {

				if( downloadDialog != null ) {
					int nRemainLen = cam.getDownloadRemaining();
					if( nRemainLen > 0 ) {
						// Progress is the maximum minus what remains; with 300 s requested and 120
						// s left it shows 180.
						int nDownloadlen = downloadDialog.getMax() - nRemainLen;
						if( nDownloadlen < 0 )
							nDownloadlen = 0;
						downloadDialog.setProgress( nDownloadlen );
					}
					else
						cancelDownload();
				}
				return;
			}

			if( isCloudPaused )
				return;

			if( !isCloudPlaying )
				cloudPlayTime = System.currentTimeMillis();

			timeLineView.setCurrentTime( cloudPlayTime );
			updateCloudTimeLabels(cloudPlayTime);
		}

		statsSeconds++;
		noFrameTicks++;

		// After six idle ticks a dialog appears: "connecting" when the camera is offline, or
		// "loading" once past ten ticks while online.
		if( noFrameTicks > 6 && (loadingDialog==null || !loadingDialog.isShowing() ) ) {
			if(cam != null && !cam.isOnline())
				showLoadingDialog(getString(R.string.str_Cnnting));
			else if( noFrameTicks > 10 )
				showLoadingDialog(getString(R.string.str_live_loading));
		}

		// hasFrame is reset only in onStart, so this fallback to the lowest resolution fires at
		// ticks 8 and 10 only before the first frame of a start.
		if((noFrameTicks==8 || noFrameTicks==10) && !hasFrame) {
			Log.d("CamLiveActivity", "DEVP2P Switch To Lowbaund!");

			selectResolution( resolutionNames.length - 1 );
		}
		else if( noFrameTicks == 15 && cam != null ) {
			cam.switchToRelay();
			if(!cam.isOnline()) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				showLoadingDialog(getString(R.string.str_Cnnting));
			}
			Log.d("CamLiveActivity", "DEVP2P Switch Link Mode To Relay!");
			}
		else if( noFrameTicks == 25 && cam != null ) {
			if(loadingDialog!=null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			cam.disconnect();
			showLoadingDialog(getString(R.string.str_Cnnting));
		}
		else if(noFrameTicks>70) {
			if(loadingDialog!=null) {
					loadingDialog.dismiss();
					loadingDialog = null;
			}

			showToast(getString(R.string.stralm_network_timeout));
			if (cam != null)
				cam.disconnect();
			noFrameTicks = 0;
			finish();
			return;
		}


		// When the countdown started by a user resolution choice ends, the spinner and sliders are
		// synced once with what the device reports.
		if( resolutionSettleTicks > 0 ) {

			resolutionSettleTicks--;
			if( resolutionSettleTicks == 0 )
				syncSeekBarsWithDevice();
		}

		// 每隔几秒计算并显示帧率和码率
		if (statsSeconds > 2) {
			// The window closes on its third tick; 72 frames and 384 KiB over 3 s give 24 fps and
			// 128 KiB/s, and the device is told 25.
			int bps = bytesReceived / 1024;
			float fps = (float) frameCount / statsSeconds;
			float bpsS = (float) bps / statsSeconds;

			resetFrameStats();
			float totalBps = (float) totalBytesReceived / (1024.0f * 1024.0f);
			if (cam != null ) {
					cam.setFps((int) (1.0f + fps));
				// Three low windows in a row on an HD device resend the lowest resolution, but
				// only when the spinner already shows it.
				if( (fps < 10.0f) && cam.devInfo.ISHDH264Device() ) {
					lowResCount++;
					if( lowResCount > 2 ) {
						lowResCount = 0;
						if( resolutionSpinner.getSelectedItemPosition() == resolutionNames.length-1 && cam.devInfo.ISHDH264Device() ) {
							selectResolution( resolutionNames.length - 1 );
						}

					}
				}
				else
					lowResCount = 0;
			}
			// The total is in MiB from totalBytesReceived, which resetFrameStats does not clear.
			if (showFpsInfo)
				liveFpsLabel.setText(String.format(getResources().getString(R.string.strinfo_PlayFpsInfor), fps, bpsS, totalBps));
			else
				liveFpsLabel.setText(String.format(getResources().getString(R.string.strinfo_PlayBpsInfor), bpsS, totalBps));
		}

		// The clock and recording timer refresh every tick, not only when stats are shown.
		updateTimeDisplay();
		updateRecordingTimer();

		// The countdown pauses while the hold-to-talk button shows, so the toolbar stays up during
		// talk.
		if (toolHideCounter > 0 && chatButton.getVisibility() != View.VISIBLE) {
			toolHideCounter--;
			if (toolHideCounter == 0) {
				updateToolbarVisibility();
			}
		}
	}
}

/*
 * Lets the user view and edit a camera's SD-card recording settings and format its card. onCreate
 * builds the spinners and calls refreshView, which fills the widgets from camDevice.recConfig,
 * takes a baseline copy in sdRecCfg and decodes the timed schedule; onCameraStatusChanged reposts
 * refreshView through handler when that camera reports. Edits are sent by saveConfig, from the OK
 * button or the confirm dialog, while Back first writes them into recConfig to compare with the
 * baseline. Formatting and saving each show a progress dialog driven by delayed handler messages,
 * and a non-null progressDialog blocks starting another.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataSDCardRecCfg;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ObjectFieldUtils;
import com.zenvonia.p2pComm.tools.QuarterHourTimePickerDialog;

import java.util.Calendar;

public class CamCfgSDCardRecActivity extends Activity implements View.OnClickListener
{
	/**
	 * Points at the live screen from the end of onCreate until onDestroy and is null otherwise, so
	 * callers of getInstance must check for null.
	 */
	private static CamCfgSDCardRecActivity sInstance = null;

	public static CamCfgSDCardRecActivity getInstance() { return sInstance; }

	private Spinner recSpinner = null;
	private Spinner resolutionSpinner = null;
	private EditText fileLenEdit = null;
	private EsnCheckBox voiceCheckBox = null;
	private EsnCheckBox loopCheckBox = null;
	private TextView sdStatusText = null;
	private TextView sdFreeText = null;
	private ProgressBar sdProgressBar = null;
	private TextView recStatusText = null;
	private Button formatButton = null;
	private Button okButton = null;
	private Button cancelButton = null;

	/**
	 * Spinner positions 0-3 are none, alarm, all-day and timed; position 3 has no device mode of
	 * its own and is sent as mode 2 with a schedule.
	 */
	private String [] recModeNames;
	private ArrayAdapter recModeAdapter;
	private String [] resolutionNames;
	private ArrayAdapter resolutionAdapter;
	private LinearLayout resolutionLayout = null;

	private BeanCam cam = null;
	private CamDevice camDevice = null;

	/**
	 * Format ticks left before timeout; non-zero only while a format is being watched, which lets
	 * refreshView tell a format dialog from a save dialog.
	 */
	private int formatCountdown = 0;
	private ProgressDialog progressDialog = null;


	LinearLayout timingLayout=null;
	private Button startTimingButton = null;
	private Button endTimingButton = null;
	private LinearLayout voiceLayout = null;

	/**
	 * Timed window, filled by the picker and re-derived from the day-0 bitmask in
	 * parseTimingSchedule.
	 */
	private int startHour, startMinute;
	private int endHour, endMinute;
	/**
	 * Tells the shared picker callback which pair of fields to fill.
	 */
	boolean pickingStart=true;
	/**
	 * True when the decoded schedule has 1 to 3 on/off transitions; applyTiming builds no mask
	 * while it is false.
	 */
	boolean timingValid;

	/**
	 * Opens the picker preset to the current start or end; the callback stores the choice and
	 * rebuilds the mask at once through applyTiming, so a start equal to the end only raises the
	 * toast.
	 */
	private void showTimePicker(boolean start) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int hour = start ? startHour : endHour;
		int minute = start ? startMinute : endMinute;
		pickingStart = start;

		new QuarterHourTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				if (pickingStart) {
					startHour = hour; startMinute = minute;
				} else {
					endHour = hour; endMinute = minute;
				}
				timingValid=true;
				applyTiming();
			}
		}, hour, minute, true).show();
	}

	/**
	 * Baseline copy of the device config taken in refreshView; Back compares against it and the
	 * discard button copies it back.
	 */
	private P2PDataSDCardRecCfg sdRecCfg = null;
	private ObjectFieldUtils cfgHelper = null;
	/**
	 * Set once the user picks save in the confirm dialog, so the next Back finishes without asking
	 * again.
	 */
	private boolean saveDone = false;

	private AppCustomize appCustomize = null;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cam_cfg_sdcard_rec);

		// The intent must carry a BeanCam under "cam"; an ID of 0 leaves camDevice null, and then
		// the refresh below is skipped and the widgets keep their layout defaults.
		cam = (BeanCam)getIntent().getSerializableExtra( "cam");
		if (cam.getID() != 0)
			camDevice = CamManager.getInstance().getCamById(cam.getID());

		recModeNames = new String[]{getString(R.string.str_rec_none), getString(R.string.str_rec_alarm), getString(R.string.str_rec_allday),getString(R.string.str_rec_timing)};
		recModeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,recModeNames);
		recModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		{

			// The name order must stay highest to lowest, because updateResolution and refreshView
			// use the indices 0-2 that way.
			// Without a device the generic names are used.
			if (camDevice != null && AppCustomize.getInstance().isSpecialModel()) {
				if(camDevice.devInfo.isHD2k4kDevice()){
					resolutionNames = new String[]{"4K", "2K", "1080p"};
				}
				else if (camDevice.devInfo.ISHDH264Device()) {
					String midName="720p", lowName="480p";
					if (camDevice.devInfo.isCam16X9ResluCam()) {
						midName="960p";
						lowName="640p";
					}
					if(camDevice.devInfo.isVRCam()){
						resolutionNames = new String[]{"1296p", midName, lowName};
					}
					else{
						resolutionNames = new String[]{"1080p", midName, lowName};
					}

				} else if (AppCustomize.getInstance().isExtendedFeatureModel())
					resolutionNames = new String[]{"1080p", "640p", "480p"};
				else
					resolutionNames = new String[]{"720p", "640p", "480p"};
			}else {
				// Other builds use localized quality labels; the generic High/Middle/Low set also
				// covers the case with no device.
				if (camDevice != null && camDevice.devInfo.ISHDH264Device() && !AppCustomize.getInstance().usesGenericResolutionLabels()) {
					if (camDevice.devInfo.ISFullHDDevice())
						resolutionNames = new String[]{"Full HD", getString(R.string.str_resu_High), getString(R.string.str_resu_Low)};
					else
						resolutionNames = new String[]{getString(R.string.str_resu_HD), getString(R.string.str_resu_High), getString(R.string.str_resu_Low)};
				} else
					resolutionNames = new String[]{getString(R.string.str_resu_High), getString(R.string.str_resu_Middle), getString(R.string.str_resu_Low)};
			}
			resolutionAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,resolutionNames);
			resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		appCustomize=AppCustomize.getInstance(this);

		formatButton = (Button)findViewById(R.id.btnFormat);
		okButton = (Button)findViewById(R.id.btnOK);
		cancelButton = (Button)findViewById(R.id.btnCancel);
		startTimingButton = (Button)findViewById(R.id.startTiming);
		endTimingButton = (Button)findViewById(R.id.endTiming);

		resolutionSpinner = (Spinner)findViewById(R.id.selReslution);
		recSpinner = (Spinner)findViewById(R.id.selRecord);
		fileLenEdit = (EditText)findViewById(R.id.edFileLen);
		voiceCheckBox = (EsnCheckBox)findViewById(R.id.chkRecVoice);
		loopCheckBox = (EsnCheckBox)findViewById(R.id.chkRecLoop);

		timingLayout = (LinearLayout)findViewById(R.id.timingRecLayShow);

		resolutionLayout = (LinearLayout)findViewById(R.id.layRecReslu);
		voiceLayout = (LinearLayout)findViewById(R.id.llRecVoice);
		// Legacy models never show the voice option; refreshView can also hide it later when the
		// camera reports no microphone.
		if (appCustomize.isLegacyModel()){
			voiceLayout.setVisibility(View.GONE);
		}
		
		sdStatusText = (TextView)findViewById(R.id.lbSCardStatus);
		sdProgressBar = (ProgressBar)findViewById(R.id.prgSDCardSize);
		sdFreeText = (TextView)findViewById(R.id.lbSDCardFree);
		recStatusText = (TextView)findViewById(R.id.lbSDRecStu);
        // Cleared so nothing shows until refreshView finds a card with a known size.
        recStatusText.setText("");

		formatButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		startTimingButton.setOnClickListener(this);
		endTimingButton.setOnClickListener(this);


		recSpinner.setAdapter(recModeAdapter);
		recModeAdapter.notifyDataSetChanged();
		resolutionSpinner.setAdapter(resolutionAdapter);
		resolutionAdapter.notifyDataSetChanged();
		// Only the timed choice (index 3) shows the start/end buttons; the mask itself is built
		// only when a time is picked.
		recSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent,View view, int position, long id){
				if (position == 3)
					timingLayout.setVisibility(View.VISIBLE);
				else
					timingLayout.setVisibility(View.GONE);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if (camDevice != null) {
			// Asks the camera for fresh card status, then fills the screen at once from whatever
			// recConfig already holds.
			camDevice.querySDCardStatus();
			refreshView();
			// Cameras without H.264 HD support hide the resolution row.
			if (!camDevice.devInfo.ISHDH264Device())
				resolutionLayout.setVisibility(View.GONE);
			else
				resolutionLayout.setVisibility(View.VISIBLE);
		}

		// Published last, so getInstance never returns a half-built screen.
		sInstance = this;
	}

	@Override protected void onDestroy()
	{
		sInstance = null;
		super.onDestroy();
	}

	@Override public void onClick(View v)
	{
		if(v==okButton){
			saveConfig();
		}else if(v==cancelButton){
			finish();
		}else if(v== formatButton){
			// Formatting needs an online camera; when formatSDCard returns false no dialog or
			// polling starts.
			if (camDevice == null || !camDevice.isOnline()) {
				showToast(getString(R.string.stralm_CameraOffLine));
				return;
			}

			if (!camDevice.formatSDCard())
				return;
			if( progressDialog != null )
				return;
			if (camDevice !=null) {
				if (!camDevice.isOnline()) {
					return;
				}
				// Polls every 2 s: each tick re-posts while the count is above zero, so the dialog
				// times out on tick 101, about 202 s after the request, unless refreshView sees
				// the card leave the formatting state (-3) first.
				formatCountdown = 100;
				Message msg = Message.obtain();
				msg.what = TICK_FORMAT;
				handler.sendMessageDelayed(msg, 2000);

				// The dialog is cancelable; cancelling runs dismissProgress, which nulls
				// progressDialog so the next tick stops polling.
				progressDialog = ProgressDialog.show(this, camDevice.camBean.getName(), getString(R.string.str_Formating) + " ....", true, true, cancelListener);
			}
		}
		else if(v == startTimingButton){
			showTimePicker(true);
		}
		else if(v == endTimingButton){
			showTimePicker(false);
		}
	}

	/**
	 * Turns the picked start/end into a 96-slot day mask, one bit per 15 minutes with slot i
	 * starting at minute i*15, packs it into three ints, writes it into all seven day groups of
	 * recConfig and decodes it again so the buttons show what will be sent. Returns false with a
	 * toast when timingValid is false or start equals end.
	 */
	protected boolean applyTiming() {

		// 构建一个数组，记录每个24小时内每15分钟是否启用
		int res = 96;
		if(timingValid && (startHour != endHour || startMinute != endMinute)) {
			// Example 08:00-10:30: startTime 480, endTime 630; slots 32 to 41 (minutes 480 to 615)
			// are set, all in data[1], giving data = {0, 0x3FF, 0}.
			int startTime = startHour * 60 + startMinute;
			int endTime = endHour * 60 + endMinute;

			// sch每个UINT值代表32个值，3个值总共有96个值，组成分别是:SchData[0][0-96]
			boolean processXW = false;
			int [] data = new int[3];
			data[0] = 0;
			data[1] = 0;
			data[2] = 0;

			// Process 1: 如果跨天
			int curTime = 0;
			// Crossing midnight, e.g. 22:00-06:00 (1320 > 360): every slot is set except those
			// from endTime up to startTime, leaving slots 0-23 and 88-95 on.
			if( !processXW && startTime > endTime ) {
				for (int i = 0; i < res; i++) {
					if (curTime < startTime && curTime >= endTime) {
					} else {
						int iIndex = i / 32;
						int iShift = i % 32;
						// Slot i goes to int i/32 at bit i%32; bit 31 makes that int negative, and
						// parseTimingSchedule only tests bits.
						data[iIndex] |= 1 << iShift;
					}
					// 60 / (96 / 24) is 15 minutes per slot.
					curTime += (60 / (res / 24));
				}
				processXW = true;
			}

			// Process 2: 一天内
			curTime = 0;
			// Same-day window: slots with startTime <= minute < endTime are set, so the slot
			// starting at endTime stays off.
			if( !processXW ) {
				for (int i = 0; i < res; i++) {
					if (curTime < endTime && curTime >= startTime) {
						int iIndex = i / 32;
						int iShift = i % 32;
						data[iIndex] |= 1 << iShift;
					}
					curTime += (60 / (res / 24));
				}
				processXW = true;
			}

			// Each day group gets the same mask, so the schedule repeats daily.
			for (int i=0; i<7; i++) {

				camDevice.recConfig.SchData0_0 = data[0];
				camDevice.recConfig.SchData0_1 = data[1];
				camDevice.recConfig.SchData0_2 = data[2];

				camDevice.recConfig.SchData1_0 = data[0];
				camDevice.recConfig.SchData1_1 = data[1];
				camDevice.recConfig.SchData1_2 = data[2];

				camDevice.recConfig.SchData2_0 = data[0];
				camDevice.recConfig.SchData2_1 = data[1];
				camDevice.recConfig.SchData2_2 = data[2];

				camDevice.recConfig.SchData3_0 = data[0];
				camDevice.recConfig.SchData3_1 = data[1];
				camDevice.recConfig.SchData3_2 = data[2];

				camDevice.recConfig.SchData4_0 = data[0];
				camDevice.recConfig.SchData4_1 = data[1];
				camDevice.recConfig.SchData4_2 = data[2];

				camDevice.recConfig.SchData5_0 = data[0];
				camDevice.recConfig.SchData5_1 = data[1];
				camDevice.recConfig.SchData5_2 = data[2];

				camDevice.recConfig.SchData6_0 = data[0];
				camDevice.recConfig.SchData6_1 = data[1];
				camDevice.recConfig.SchData6_2 = data[2];
			}

			// Decoding from day 0 rounds the times to whole slots and recomputes timingValid.
			parseTimingSchedule();
			updateTimingButtons();
		}
		else {
			showToast(getString(R.string.str_TimingRecord));
			return false;
		}

		return true;
	}

	private void updateTimingButtons() {
		startTimingButton.setText(String.format("%s %02d:%02d", getString(R.string.str_StartTime), startHour, startMinute));
		endTimingButton.setText(String.format("%s %02d:%02d", getString(R.string.str_EndTime), endHour, endMinute));
	}

	/**
	 * Rebuilds start and end from the day-0 mask by scanning slots in order: the first off-to-on
	 * edge past slot 0 gives the start, the first on-to-off edge gives the end, and transCount
	 * counts every edge. slotIndex is 1-based, so each time is slotIndex*15 minus one slot.
	 */
	private void  parseTimingSchedule(){

		// 通过data得到start和end：
		startHour = 0;
		startMinute = 0;
		endHour = 0;
		endMinute = 0;

		int [] data = new int[3];
		data[0] = camDevice.recConfig.SchData0_0;
		data[1] = camDevice.recConfig.SchData0_1;
		data[2] = camDevice.recConfig.SchData0_2;

		// sch每个UINT值代表32个值，3个值总共有96个值，组成分别是:SchData[0][0-96]
		int curSlot = 0;
		int transCount = 0;
		int slotIndex = 0;
		boolean findEnd = false;
		boolean findStart = false;
		int preState = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 32; j++) {
				int bitMask = 1 << j;
				slotIndex ++;
				preState =  data[i] & bitMask;
				if (preState != 0) {
					// Mask {0, 0x3FF, 0}: the first set bit is slot 32, slotIndex 33, so start =
					// 33*15-15 = 480 = 08:00; the first clear bit after it has slotIndex 43, so
					// end = 630 = 10:30, with 2 transitions.
					if (curSlot == 0) {
						// A run starting at slot 0 is not taken as the start: for 22:00-06:00 the
						// end comes from slotIndex 25 (06:00) and the start from slotIndex 89
						// (22:00), with 3 transitions.
						if( !findStart && slotIndex > 1)
						{
							// first valid index
							int startTime = slotIndex * (60 / (96 / 24));
							if( startTime > 0 )
								startTime -= (60 / (96 / 24));
							startHour   = startTime / 60;
							startMinute = startTime % 60;
							findStart = true;
						}

						transCount ++;
					}
					curSlot = 1;
				} else {
					if (curSlot == 1) {
						transCount ++;
						if( !findEnd )
						{
							// first invalid index after a valid range
							int endTime = slotIndex * (60 / (96 / 24));
							if( endTime > 0 )
								endTime -= (60 / (96 / 24));
							endHour = endTime / 60;
							endMinute = endTime % 60;
							findEnd = true;
						}
					}
					curSlot = 0;
				}
			}
		}

		// 对异常情况进行处理
		if( (endHour == 0 && endMinute == 0) ) {
			// A run still on at slot 95 with no earlier end, as for 20:00-00:00, shows the end as
			// 23:59; an all-set mask (the -1 written for untimed modes) decodes as 00:00-23:59
			// with one transition.
			if( curSlot == 1 && !findEnd ) {
				endHour = 23;
				endMinute = 59;
			}
		}

		// 0 transitions means an empty mask; 4 or more means at least two on-runs that do not join
		// across midnight.
		if( transCount > 0 && transCount < 4 )
		{
			timingValid = true;
		} else {
			timingValid = false;
		}
	}


	private final int REFRESH_VIEW = 1;
	private final int TICK_FORMAT = 2;
	private final int TICK_SAVE = 3;
	/**
	 * Runs on the looper of the thread that built the activity, so refreshes, format ticks and the
	 * save finish happen there whatever thread calls onCameraStatusChanged.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
				case REFRESH_VIEW:
					refreshView();
					break;
				case TICK_FORMAT:
					onFormatTick();
					break;
				// Fires 1 s after a successful save: closes the saving dialog and leaves the
				// screen without waiting for a device reply.
				case TICK_SAVE:
					dismissProgress();
					finish();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Back writes the widgets into camDevice.recConfig, then compares with the sdRecCfg baseline
	 * to decide whether to leave at once or ask to save.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean preDown = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (saveDone || camDevice == null)
				finish();
			else {
				if (sdRecCfg==null)
					sdRecCfg = new P2PDataSDCardRecCfg();
				if (cfgHelper==null)
					cfgHelper = new ObjectFieldUtils();

				// Timed (index 3) is stored as mode 2 keeping the picked mask; any other choice
				// clears the schedule to -1, the form refreshView reads as not timed.
				if (recSpinner.getSelectedItemPosition() == 3)
					camDevice.recConfig.nRecMode=2;
				else{
					camDevice.recConfig.SchData0_0 = -1;
					camDevice.recConfig.SchData0_1 = -1;
					camDevice.recConfig.SchData0_2 = -1;
					camDevice.recConfig.SchData1_0 = -1;
					camDevice.recConfig.SchData1_1 = -1;
					camDevice.recConfig.SchData1_2 = -1;
					camDevice.recConfig.SchData2_0 = -1;
					camDevice.recConfig.SchData2_1 = -1;
					camDevice.recConfig.SchData2_2 = -1;
					camDevice.recConfig.SchData3_0 = -1;
					camDevice.recConfig.SchData3_1 = -1;
					camDevice.recConfig.SchData3_2 = -1;
					camDevice.recConfig.SchData4_0 = -1;
					camDevice.recConfig.SchData4_1 = -1;
					camDevice.recConfig.SchData4_2 = -1;
					camDevice.recConfig.SchData5_0 = -1;
					camDevice.recConfig.SchData5_1 = -1;
					camDevice.recConfig.SchData5_2 = -1;
					camDevice.recConfig.SchData6_0 = -1;
					camDevice.recConfig.SchData6_1 = -1;
					camDevice.recConfig.SchData6_2 = -1;
					camDevice.recConfig.nRecMode= recSpinner.getSelectedItemPosition();
				}

				// Frame size goes through updateResolution so it matches the rounding used for the
				// baseline in refreshView.
				updateResolution();

				camDevice.recConfig.nRecFrameW= frameWidth;
				camDevice.recConfig.nRecFrameH= frameHeight;
				String flen=fileLenEdit.getText().toString();
				if (flen.length() > 0)
					try {
						camDevice.recConfig.nRecLong=Integer.parseInt(fileLenEdit.getText().toString());
					} catch (NumberFormatException ex) {
						// too large for an int: left out, as an empty field is
					}
				if (!getString(R.string.app_name).equals(AppCustomize.AppNames.ESNAPP_HHMINICAM))
					camDevice.recConfig.bRecVoice= voiceCheckBox.isChecked() ?1:0;
				camDevice.recConfig.bRecLoop= loopCheckBox.isChecked() ?1:0;

				// Same mode with changed fields asks only for mode 2 (all-day or timed); none and
				// alarm finish without asking. A changed mode always asks.
				if((camDevice.recConfig.nRecMode == sdRecCfg.nRecMode)){
					if (!ObjectFieldUtils.fieldsEqual(sdRecCfg, camDevice.recConfig)) {
						if ((camDevice.recConfig.nRecMode != 0) && (camDevice.recConfig.nRecMode != 1)) {
							showConfirmDialog();
							setWindowAlpha(0.6f);
						} else {
							finish();
						}
					} else
						finish();
				}
				else{
					showConfirmDialog();
					setWindowAlpha(0.6f);
				}
			}
		}
		else preDown = super.onKeyDown(keyCode, event);
		// Back is always consumed here; other keys go to the default handling.
		return preDown;
	}

	/**
	 * Modal save/discard prompt that Back cannot dismiss, so one of its two buttons must be
	 * pressed.
	 */
	private void showConfirmDialog(){
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.lay_alertdialog_green);
		dialog.setCancelable(false);

		Button btnReject=(Button)dialog.findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				// Discard restores the baseline, undoing what onKeyDown wrote into recConfig.
				ObjectFieldUtils.copyFields(sdRecCfg, camDevice.recConfig);
				finish();
			}
		});

		Button btnSave=(Button)dialog.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				setWindowAlpha(1.0f);
				// Set before saving, so a later Back leaves directly even if saveConfig rejects
				// the file length.
				saveDone = true;
				saveConfig();
			}
		});
		dialog.show();
		// Width is set after show(): 60% of the display width in landscape, 80% in portrait, e.g.
		// 1080 px portrait gives 864 px.
		WindowManager.LayoutParams layoutParams=dialog.getWindow().getAttributes();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			layoutParams.width=(int)(getWindowManager().getDefaultDisplay().getWidth()*0.6);
		else
			layoutParams.width=(int)(getWindowManager().getDefaultDisplay().getWidth()*0.8);
		dialog.getWindow().setAttributes(layoutParams);
	}
	/**
	 * Dims the whole activity window; 0.6 behind the prompt, and the save button restores 1.0.
	 */
	private void setWindowAlpha(float alpha){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha=alpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * Fills every widget from camDevice.recConfig, closes a finished format dialog, takes a new
	 * baseline and decodes the schedule; does nothing without a device.
	 */
	public final void refreshView() {
		if(camDevice != null){
			// Mode 2 with an all -1 day-0 mask is all-day; any other mask means timed (index 3);
			// modes 4 and above leave the selection as it is.
			if (camDevice.recConfig.nRecMode < 4){
				if (camDevice.recConfig.nRecMode == 2){
					boolean bNone = (camDevice.recConfig.SchData0_0 == -1 && camDevice.recConfig.SchData0_1 == -1 && camDevice.recConfig.SchData0_2 == -1);
					if(bNone)
						recSpinner.setSelection(camDevice.recConfig.nRecMode);
					else
						recSpinner.setSelection(3);
				}
				else
					recSpinner.setSelection(camDevice.recConfig.nRecMode);
			}

			// resolution
			int iRe = 0;
			int nResuFrameW = camDevice.recConfig.nRecFrameW;
			int nResuFrameH = camDevice.recConfig.nRecFrameH;
			// HD cameras map frame size to an index by bands: width >= 1000 is 0, else height >
			// 400 is 1, else 2; e.g. 960x540 and 640x480 give 1 and 640x360 gives 2, matching what
			// updateResolution picks for those indices.
			if (camDevice.devInfo.isHD2k4kDevice() || camDevice.devInfo.ISHDH264Device() || camDevice.devInfo.ISHDDevice()) {
				if (nResuFrameW >= 1000)
					iRe = 0;
				else if (nResuFrameH > 400)
					iRe = 1;
				else
					iRe = 2;
			}
			else {
				// Other cameras match exact widths: 640 is 0, 320 is 1, anything else, 160
				// included, is 2.
				if (nResuFrameW == 640)
					iRe = 0;
				else if (nResuFrameW == 320)
					iRe = 1;
				else
					iRe = 2;
			}
			resolutionSpinner.setSelection(iRe);
			fileLenEdit.setText(String.format("%d", camDevice.recConfig.nRecLong));
			voiceCheckBox.setChecked(camDevice.recConfig.bRecVoice != 0);
			loopCheckBox.setChecked(camDevice.recConfig.bRecLoop != 0);

			// Format is allowed for a card that needs formatting (-2), or for a present card while
			// nothing is recording.
			formatButton.setEnabled( (camDevice.recConfig.SDCardSize == -2) || (camDevice.recConfig.SDCardSize > 0 && (camDevice.recConfig.nRecStatus == 0)) );

			if(!camDevice.devIPInfo.isSupportCamFunMic())
				voiceLayout.setVisibility(View.GONE);
			// Negative sizes are status codes: -1 no card, -2 needs formatting, -3 formatting.
			if (camDevice.recConfig.SDCardSize == -1) {
				sdProgressBar.setProgress(0);
				sdStatusText.setText(R.string.str_SD_not);
			} else if (camDevice.recConfig.SDCardSize == -2) {
				sdProgressBar.setProgress(0);
				sdStatusText.setText(R.string.str_need_formatsdcard);
			} else if (camDevice.recConfig.SDCardSize == -3) {
				sdProgressBar.setProgress(0);
				sdStatusText.setText(R.string.str_Formating);
			} else {
				sdStatusText.setText(String.format("%s:%d MBytes",getString(R.string.str_SDTotal_Space), camDevice.recConfig.SDCardSize));
				sdFreeText.setText(String.format("%s:%d MBytes",getString(R.string.str_SDFree_Space), camDevice.recConfig.SDCardFree));
				int percent = 0;
				// Used share in whole percent, with size 0 kept from dividing: 30000 MB total and
				// 12000 free give 18000*100/30000 = 60.
				if (camDevice.recConfig.SDCardSize == 0)
					percent = 0;
				else
					percent = (camDevice.recConfig.SDCardSize - camDevice.recConfig.SDCardFree) * 100 / camDevice.recConfig.SDCardSize;
				sdProgressBar.setProgress(percent);

				if (camDevice.recConfig.nRecStatus != 0) {
					recStatusText.setText(R.string.str_Recording);
				} else {
					recStatusText.setText(R.string.str_Record_Stoped);
				}
			}

			// A non-zero countdown means a format is being watched; once the card leaves -3 its
			// dialog closes. A save dialog stays, since formatCountdown is 0 then.
			if(camDevice.recConfig.SDCardSize != -3 &&
					formatCountdown != 0)
			{
				dismissProgress();
			}


			// 设置基准值
			if (sdRecCfg==null)
				sdRecCfg = new P2PDataSDCardRecCfg();
			if (cfgHelper==null)
				cfgHelper = new ObjectFieldUtils();
			// The baseline is retaken on every refresh, but its frame size comes from the spinner
			// just set, so Back compares the UI rounding with itself, not the raw device size.
			if(ObjectFieldUtils.copyFields(camDevice.recConfig, sdRecCfg)){
				// 设置resolution
				updateResolution();

				sdRecCfg.nRecFrameW = frameWidth; 		// 分辨率
				sdRecCfg.nRecFrameH = frameHeight; 	// 分辨率

				Log.i("SDCard", "m_SdRecConfig.SchData0_0:" + sdRecCfg.SchData0_0);
			}


			// Timing record
			parseTimingSchedule();
			// Buttons show the decoded window even for untimed modes, where an all -1 mask reads
			// 00:00 to 23:59.
			updateTimingButtons();
		}
	}

	/**
	 * Sets frameWidth/frameHeight from the resolution spinner; no selection (-1) falls to the
	 * default label, which shares case 0.
	 */
	private void updateResolution() {
		int iRe = 0;
		if (camDevice.devInfo.isHD2k4kDevice() || camDevice.devInfo.ISHDH264Device() || camDevice.devInfo.ISHDDevice()) {
			switch (resolutionSpinner.getSelectedItemPosition()) {
				default:
				case 0: {
					// Index 0 is 1280x720 for an HD camera and 1920x1080 for Full HD; a camera
					// that is neither keeps the previous frame size.
					if(camDevice.devInfo.ISHDDevice()){
						frameWidth = 1280;
						frameHeight = 720;
					}
					else if(camDevice.devInfo.ISFullHDDevice()){
						frameWidth = 1920;
						frameHeight = 1080;
						break;
					}
				}
				break;

				// Indices 1 and 2 pick 16:9 or 4:3 sizes by isCam16X9ResluCam.
				case 1: {
					if(camDevice.devInfo.isCam16X9ResluCam()){
						frameWidth = 960;
						frameHeight = 540;
						break;
					}
					else{
						frameWidth = 640;
						frameHeight = 480;
						break;
					}
				}
				case 2: {
					if(camDevice.devInfo.isCam16X9ResluCam()){
						frameWidth = 640;
						frameHeight = 360;
						break;
					}
					else{
						frameWidth = 320;
						frameHeight = 240;
						break;
					}
				}
			}
		} else {
			// Non-HD cameras use fixed 4:3 sizes 640x480, 320x240 and 160x120.
			iRe = resolutionSpinner.getSelectedItemPosition();
			switch (iRe) {
				default:
				case 0: {
					frameWidth = 640;
					frameHeight = 480;
				}
				break;
				case 1: {
					frameWidth = 320;
					frameHeight = 240;
				}
				break;
				case 2: {
					frameWidth = 160;
					frameHeight = 120;
				}
				break;
			}
		}
	}
	/**
	 * Also zeroes formatCountdown, so it ends either kind of progress and stops format polling at
	 * the next tick.
	 */
	final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		formatCountdown = 0;
	}
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override public void onCancel(DialogInterface dialog) {
			dismissProgress();
		}
	};

	/**
	 * Ignores other cameras; the refresh is posted, not run here, so it reaches the widgets on the
	 * handler's thread.
	 */
	public final void onCameraStatusChanged(int camIndex)
	{
		if (camDevice != null && camIndex == camDevice.getId()) {
			Message msg = Message.obtain();
			msg.what = REFRESH_VIEW;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Output of updateResolution, read right after each call.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private void showToast(String msg)
	{
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Checks the file length (1 to 60), encodes mode and schedule and sends all through
	 * setSDCardRecConfig; on success with an online camera and no open dialog it shows a saving
	 * dialog that TICK_SAVE closes a second later along with the screen. Returns true when
	 * setSDCardRecConfig accepted the config.
	 */
	final boolean saveConfig() {
		boolean retSave=false;
		if (camDevice != null) {
			try {
				String flen = fileLenEdit.getText().toString();
				if (flen.length() <= 0) {
					showToast(getString(R.string.stralm_invalid_filelen));
					return retSave;
				}
				// parseInt throws for non-numeric or oversized text, which the catch below turns
				// into the same toast.
				int filelen = Integer.parseInt(flen);
				if (filelen <= 0 || filelen > 60) {
					showToast(getString(R.string.stralm_invalid_filelen));
					return retSave;
				}
			} catch (Exception ex) {
				showToast(getString(R.string.stralm_invalid_filelen));
				return retSave;
			}

			updateResolution();
			int recMode = recSpinner.getSelectedItemPosition();
			// Timed is sent as mode 2 with the mask applyTiming left in recConfig; other modes
			// first set all 21 schedule ints to -1.
			if (recMode == 3)
				recMode = 2;
			else{
				camDevice.recConfig.SchData0_0 = -1;
				camDevice.recConfig.SchData0_1 = -1;
				camDevice.recConfig.SchData0_2 = -1;
				camDevice.recConfig.SchData1_0 = -1;
				camDevice.recConfig.SchData1_1 = -1;
				camDevice.recConfig.SchData1_2 = -1;
				camDevice.recConfig.SchData2_0 = -1;
				camDevice.recConfig.SchData2_1 = -1;
				camDevice.recConfig.SchData2_2 = -1;
				camDevice.recConfig.SchData3_0 = -1;
				camDevice.recConfig.SchData3_1 = -1;
				camDevice.recConfig.SchData3_2 = -1;
				camDevice.recConfig.SchData4_0 = -1;
				camDevice.recConfig.SchData4_1 = -1;
				camDevice.recConfig.SchData4_2 = -1;
				camDevice.recConfig.SchData5_0 = -1;
				camDevice.recConfig.SchData5_1 = -1;
				camDevice.recConfig.SchData5_2 = -1;
				camDevice.recConfig.SchData6_0 = -1;
				camDevice.recConfig.SchData6_1 = -1;
				camDevice.recConfig.SchData6_2 = -1;
			}

			// That app name never records voice, matching onKeyDown, which leaves bRecVoice alone
			// for it.
			int bVoice = getString(R.string.app_name).equals(AppCustomize.AppNames.ESNAPP_HHMINICAM) ? 0 : (voiceCheckBox.isChecked() ? 1 : 0);
			int bLoop = loopCheckBox.isChecked() ? 1 : 0;
			if (camDevice.setSDCardRecConfig(recMode, frameWidth, frameHeight,
					Integer.parseInt(fileLenEdit.getText().toString()),
					bVoice,
					bLoop)) {
				String strMsg =  getString(R.string.str_cfgalm_saving);

				// With a dialog already up or the camera offline, it still returns true but stays
				// on screen.
				if (progressDialog == null && camDevice != null && camDevice.isOnline()) {
					Message msg = Message.obtain();
					msg.what = TICK_SAVE;
					handler.sendMessageDelayed(msg, 1000);
					progressDialog = ProgressDialog.show(this, "",
							strMsg,
							true, true, cancelListener);
				}
				retSave = true;
			}
		}
		return retSave;
	}

	/**
	 * One format poll: an offline camera fails the format; otherwise it re-queries status and
	 * re-posts itself until the countdown runs out. Does nothing once the dialog is closed, which
	 * ends the loop.
	 */
	public final void onFormatTick() {
		if (progressDialog != null){
			if (!camDevice.isOnline()) {
				dismissProgress();
				sdStatusText.setText(R.string.str_oper_failed);
				return;
			}
			camDevice.querySDCardStatus();
			if (formatCountdown <= 0) {
				dismissProgress();
				showToast(getString(R.string.stralm_oper_timeout));
			} else {
				Message msg = Message.obtain();
				msg.what = TICK_FORMAT;
				handler.sendMessageDelayed(msg, 2000);
				formatCountdown--;
			}
		}
	}
}

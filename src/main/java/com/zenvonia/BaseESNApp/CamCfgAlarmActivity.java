/*
 * Lets the user view and edit a camera's alarm settings and send them to the device. onCreate
 * loads the BeanCam passed as the "cam" extra, finds its live CamDevice, builds the spinners and
 * calls requestAlarmConfig; refreshView copies camSession.alarmCfg into the widgets and snapshots
 * it into alarmConfig, and onDeviceStatus reruns refreshView through the handler. The OK button
 * runs saveConfig, which validates the interval and temperature limits, writes the widgets into
 * the shared camSession.alarmCfg and calls applyAlarmConfig, then closes the screen a second
 * later. The back key writes the widgets into that same object and compares it with the snapshot
 * to choose between closing and asking whether to save. The schedule is a mask of 96 quarter-hour
 * bits in three ints, built by saveSchedule and read back by parseSchedule, and temperatures are
 * edited as whole degrees in the chosen unit but sent as tenths of a degree Celsius.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.ObjectFieldUtils;
import com.zenvonia.p2pComm.tools.QuarterHourTimePickerDialog;

import java.util.Calendar;

import net.lemonsoft.lemonhello.LemonHelloAction;
import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;
import net.lemonsoft.lemonhello.adapter.LemonHelloEventDelegateAdapter;
import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

public class CamCfgAlarmActivity extends Activity implements android.view.View.OnClickListener,
							android.view.View.OnFocusChangeListener,
								AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, EsnCheckBox.OnToggleListener {

	/**
	 * Set at the end of onCreate, once every widget exists, and cleared in onDestroy, so
	 * getInstance returns null whenever no screen is alive.
	 */
	private static CamCfgAlarmActivity instance = null;

	public static CamCfgAlarmActivity getInstance()
	{
		return instance;
	}
	
	/**
	 * Motion levels 1 to 7 plus a disabled entry; onCreate replaces this with a four-item list for
	 * ES90PIR devices, and getMoveDetLevel and refreshView choose their mapping by checking
	 * whether the length is 4.
	 */
	private String[] levelItems;
	private String[] pirLevelItems;
	private String[] inputItems;
	private String[] presetItems;
	
	private ArrayAdapter voiceAlarmAdapter;
	private ArrayAdapter pirAdapter;
	private ArrayAdapter inputAdapter;
	private ArrayAdapter presetAdapter;
	
	
	/**
	 * Stays true until copyFields into alarmConfig succeeds; while it is true, the back key closes
	 * the screen without comparing anything.
	 */
	private boolean alarmUnchanged = true;
	private ObjectFieldUtils alarmTools = null;
	/**
	 * Snapshot of camSession.alarmCfg taken by refreshView and again after OK; the back key
	 * compares the edited config with it, and the reject button copies it back to undo the edits.
	 */
	P2PDataAlarmConfig alarmConfig = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_cam_cfg_alarm);

		// An ID of 0 skips the session lookup, so camSession stays null and refreshView,
		// requestAlarmConfig and saveConfig all do nothing.
		cam = (BeanCam)getIntent().getSerializableExtra("cam");
		
		if ( cam.getID() != 0 )
		{
			camSession = CamManager.getInstance().getCamById(cam.getID());
		}

        levelItems = new String[8];
        levelItems[0] = getString(R.string.str_level_highest) + " - 1";
        levelItems[1] = "2";
        levelItems[2] = "3";
        levelItems[3] = getString(R.string.str_level_normal) + " - 4";
        levelItems[4] = "5";
        levelItems[5] = "6";
        levelItems[6] = getString(R.string.str_level_lowest) + " - 7";
        levelItems[7] = getString(R.string.str_level_disabled);

		// In three-level PIR mode the selected position, 0 to 3, is used directly as PIRAlmLevel,
		// with 0 meaning disabled.
		pirLevelItems = new String[4];		
		pirLevelItems[0] = getString(R.string.str_level_disabled);
		pirLevelItems[1] = getString(R.string.str_level_high);
		pirLevelItems[2] = getString(R.string.str_level_normal);
		pirLevelItems[3] = getString(R.string.str_level_low);
		
		// The selected index goes to setAlarmIOSet, and refreshView selects the index returned by
		// GetAlarmIOInputSet.
		inputItems = new String[3];
		inputItems[0] = getString(R.string.str_level_disabled);
		inputItems[1] = getString(R.string.str_normalopen);
		inputItems[2] = getString(R.string.str_normalclose);

		// The selected index is stored as AlarmPTZCall, so position 0 (disabled) sends 0 and
		// positions 1 to 6 send the preset numbers.
		presetItems = new String[7];
		presetItems[0] = getString(R.string.str_level_disabled);
		presetItems[1] = "1";
		presetItems[2] = "2";
		presetItems[3] = "3";
		presetItems[4] = "4";
		presetItems[5] = "5";
		presetItems[6] = "6";
		
		okButton = (Button)findViewById(R.id.btnOK);
		cancelButton = (Button)findViewById(R.id.btnCancel);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		moveDetSpinner = (Spinner)findViewById(R.id.selSSID);
		moveDetLayout = (LinearLayout)findViewById(R.id.layMoveDet);
		pirLayout = (LinearLayout)findViewById(R.id.layAlmPIRCfg);
		pirLev3Layout = (LinearLayout)findViewById(R.id.layAlmPIRLev3);
		alarm433MLayout = (LinearLayout)findViewById(R.id.layAlm433M);
		inputLayout = (LinearLayout)findViewById(R.id.layAlmInput);
		voiceLayout = (LinearLayout)findViewById(R.id.layAlmVoice);
		outIoLayout = (LinearLayout)findViewById(R.id.layAlmOutIO);
		presetLayout = (LinearLayout)findViewById(R.id.layAlmPreset);
		recvMsgLayout = (LinearLayout)findViewById(R.id.layRecvAlmMsg);
		timingAlarmLayout = (LinearLayout)findViewById(R.id.layTimingAlmShow);
		osdLayout = (LinearLayout)findViewById(R.id.layOSD);
		gasLayout = (LinearLayout)findViewById(R.id.layAlmGas);
		emailLayout = (LinearLayout)findViewById(R.id.layAlmEmail);
		ftpLayout = (LinearLayout)findViewById(R.id.layAlmFTP);
		findViewById(R.id.layAlmPreset);
		tempeClickLayout = (LinearLayout)findViewById(R.id.llHighLowTempeSetting);
		tempeClickLayout.setOnClickListener(this);
		
		tempeSettingsLayout = (LinearLayout)findViewById(R.id.llTempeSettings);
		tempeShadeLayout = (FrameLayout)findViewById(R.id.layAlmTempe);
		tempeShadeLayout.setOnClickListener(this);

		inputSpinner = (Spinner)findViewById(R.id.selInpAlm);
		inputAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inputItems);
		inputAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		inputSpinner.setAdapter(inputAdapter);
		inputSpinner.setOnItemSelectedListener(this);
		
		voiceAlarmSpinner = (Spinner)findViewById(R.id.selAlmVoc);
		// This adapter keeps the eight-item array built above, so the voice spinner always has
		// eight entries, even after levelItems is replaced for ES90PIR devices.
		voiceAlarmAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelItems);
		voiceAlarmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		voiceAlarmSpinner.setAdapter(voiceAlarmAdapter);
		voiceAlarmSpinner.setOnItemSelectedListener(this);
		
		pirLevelSpinner = (Spinner)findViewById(R.id.selPirLev3);
		pirAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pirLevelItems);
		pirAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pirLevelSpinner.setAdapter(pirAdapter);
		pirLevelSpinner.setOnItemSelectedListener(this);

		pirCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmPIR);
		alarm433MCheckBox = (EsnCheckBox)findViewById(R.id.chkAlm433M);
		gasCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmGas);
		alarmOutCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmOut);
		warnToneCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmWarnTone);
		emailCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmEMail);
		ftpCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmFTP);
		schedCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmSch);
		startTimingButton = (Button) findViewById(R.id.startTiming);
		endTimingButton = (Button) findViewById(R.id.endTiming);
		startTimingButton.setOnClickListener(this);
		endTimingButton.setOnClickListener(this);

		presetSpinner = (Spinner)findViewById(R.id.selPreset);
		presetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presetItems);
		presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(presetAdapter);
		presetSpinner.setOnItemSelectedListener(this);		
		intervalEdit = (EditText)findViewById(R.id.edAlmInterv);
		
		this.osdCheckBox = (EsnCheckBox)findViewById(R.id.chkOSD);
		this.pushCheckBox = (EsnCheckBox)findViewById(R.id.chkRecvAlmMsg);

		this.tempeCheckBox = (EsnCheckBox)findViewById(R.id.chkAlmTempe);
		// Toggles of the temperature box go to onToggle; the schedule box gets the same listener
		// in refreshView.
		tempeCheckBox.listener = this;
		tempeTypeGroup = (RadioGroup)findViewById(R.id.rgTemperatureType);
		celsiusButton = (RadioButton)findViewById(R.id.rbCelsius);
		fahrenheitButton = (RadioButton)findViewById(R.id.rbFahrenheit);
		tempeTypeGroup.setOnCheckedChangeListener(this);
		aboveTempeEdit = (EditText)findViewById(R.id.etTempeAbove);
		belowTempeEdit = (EditText)findViewById(R.id.etTempeBelow);
		// Losing focus runs commitTempe, which validates the typed limit and either keeps it or
		// restores the last good value.
		aboveTempeEdit.setOnFocusChangeListener(this);
		belowTempeEdit.setOnFocusChangeListener(this);
		
		if ( camSession != null )
		{
			camSession.refreshAlarmConfig();
			
			if ( camSession.devIPInfo.isDeviceES90PIR() )
			{
				// The four-item motion list must be in place before levelAdapter is built below,
				// which is why the motion spinner is not set up with the other spinners.
				levelItems = new String[4];					
				levelItems[0] = getString(R.string.str_level_high);
				levelItems[1] = getString(R.string.str_level_normal);
				levelItems[2] = getString(R.string.str_level_low);
				levelItems[3] = getString(R.string.str_level_disabled);
			}
			
			if ( !camSession.isSupportEmailCfg())
				emailLayout.setVisibility(View.GONE);
			if ( !camSession.isSupportFtpCfg())
				ftpLayout.setVisibility(View.GONE);
			// The preset row stays visible only when the device supports PTZ and
			// AppCustomize.isNotProIcamLegacy returns true; AppCustomize.getInstance is called
			// first so the static check has an instance to read.
			if(camSession.devInfo.isSupportPTZ()){
				AppCustomize.getInstance(this);
				if(!AppCustomize.isNotProIcamLegacy())
					presetLayout.setVisibility(View.GONE);
			}else{
				presetLayout.setVisibility(View.GONE);
			}
		}else{
			// Without a session, the three-level PIR row is hidden from the start.
			pirLev3Layout.setVisibility(View.GONE);
		}
		
		levelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelItems);
		levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		moveDetSpinner.setAdapter(levelAdapter);
		moveDetSpinner.setOnItemSelectedListener(this);
		
		// The first refresh runs only after the motion spinner has its adapter, so setSelection
		// has items to choose from.
		instance = this;
		// Shown once the motion spinner has its adapter, and asked for once instance is set, so
		// the device's answer refreshes the screen whenever it arrives.
		if ( camSession != null )
		{
			refreshView();
			camSession.requestAlarmConfig();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// spinnerReady is cleared so that the selection event fired when the voice spinner is
		// first laid out does not show the voice alarm tip.
		intervalEdit.clearFocus();
		spinnerReady = false;
	}
	
	@Override
	protected void onDestroy() {
		
		instance = null;
		super.onDestroy();
	}
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	/**
	 * Works only when a time has been picked or parsed (scheduleChanged) and start differs from
	 * end; otherwise it shows the str_AlmTimingSch toast and returns false.
	 */
	protected final boolean saveSchedule()
	{
		boolean bSaved = true;
		if ( scheduleChanged && (startHour != endHour || startMinute != endMinute) )
		{
			// Times become minutes of the day; for example, 08:00 gives 480 and 17:30 gives 1050.
			int start = startHour*60 + startMinute;
			int end = endHour*60 + endMinute;
			
			int[] schedule = new int[3];
			schedule[0] = 0;
			schedule[1] = 0;
			schedule[2] = 0;
			
			// one bit per quarter hour of the day
			for ( int nIndex = 0, hours = 0; nIndex < 96; hours += 15, nIndex++ )
			{
				if ( start > end )
				{
					if ( hours < end || hours >= start )
					{
						schedule[nIndex/32] |= (1<<(nIndex%32));
					}
				}
				else
				{
					if ( hours < end && hours >= start )
					{
						schedule[nIndex/32] |= (1<<(nIndex%32));
					}
				}
			}
			
			// The same daily mask is written to all seven day slots; nothing reaches the device
			// until saveConfig calls applyAlarmConfig.
			camSession.alarmCfg.SchData0_0 = schedule[0];
			camSession.alarmCfg.SchData0_1 = schedule[1];
			camSession.alarmCfg.SchData0_2 = schedule[2];
			camSession.alarmCfg.SchData1_0 = schedule[0];
			camSession.alarmCfg.SchData1_1 = schedule[1];
			camSession.alarmCfg.SchData1_2 = schedule[2];
			camSession.alarmCfg.SchData2_0 = schedule[0];
			camSession.alarmCfg.SchData2_1 = schedule[1];
			camSession.alarmCfg.SchData2_2 = schedule[2];
			camSession.alarmCfg.SchData3_0 = schedule[0];
			camSession.alarmCfg.SchData3_1 = schedule[1];
			camSession.alarmCfg.SchData3_2 = schedule[2];
			camSession.alarmCfg.SchData4_0 = schedule[0];
			camSession.alarmCfg.SchData4_1 = schedule[1];
			camSession.alarmCfg.SchData4_2 = schedule[2];
			camSession.alarmCfg.SchData5_0 = schedule[0];
			camSession.alarmCfg.SchData5_1 = schedule[1];
			camSession.alarmCfg.SchData5_2 = schedule[2];
			camSession.alarmCfg.SchData6_0 = schedule[0];
			camSession.alarmCfg.SchData6_1 = schedule[1];
			camSession.alarmCfg.SchData6_2 = schedule[2];
			
			// Re-parsing snaps startHour and endHour to the mask's quarter-hour boundaries and
			// recomputes scheduleChanged from the mask's shape.
			parseSchedule();
			
			updateTimingButtons();
		}
		else 
		{
			showToast(getString(R.string.str_AlmTimingSch));
			bSaved = false;
		}
			
		return bSaved;
	}
	
	/**
	 * The first call records the displayed times as the baseline, and timeOrigSaved is never
	 * cleared afterwards, so the back key's timing check always compares against the first
	 * schedule shown.
	 */
	private void updateTimingButtons()
	{
		startTimingButton.setText(String.format("%s %02d:%02d", 
				getString(R.string.str_StartTime), startHour, startMinute));
		endTimingButton.setText(String.format("%s %02d:%02d", 
				getString(R.string.str_EndTime), endHour, endMinute));

		if ( !timeOrigSaved )
		{
			origStartHour = startHour;
			origStartMinute = startMinute;
			origEndHour = endHour;
			origEndMinute = endMinute;
			timeOrigSaved = true;
		}
	}
	/**
	 * Reads only the day-0 mask, because saveSchedule writes the same mask to all seven days.
	 * currentMinute is advanced before each bit is tested, so while bit k is tested it equals
	 * (k+1)*15, and currentMinute-15 is that bit's start. For the 22:00 to 06:00 mask: bit 0 opens
	 * a run without recording a start, bit 24 closes it and sets the end to 06:00, and bit 88
	 * opens a run and sets the start to 22:00, for a switchCount of 3.
	 */
	private void parseSchedule()
	{
		startHour = 0;
		startMinute= 0;
		endHour	= 0;
		endMinute = 0;
		
		int[] schedule =  new int[3];
		schedule[0] = camSession.alarmCfg.SchData0_0;
		schedule[1] = camSession.alarmCfg.SchData0_1;
		schedule[2] = camSession.alarmCfg.SchData0_2;
		
		int switchCount = 0;
		int currentMinute = 0;
		boolean bStartHourFound = false;
		boolean bEndHourFound = false;
		boolean bAlarmOpened = false;
		
		for ( int nIndex = 0; nIndex < 3; nIndex++ )
		{
			// judge every bit  0 ~ 31
			for ( int mask = 0; mask < 32; mask++ )
			{
				currentMinute += 15;
				if ( ( schedule[nIndex] & (1<<mask) ) != 0 )
				{
					// judge first start hour
					if ( !bAlarmOpened )
					{
						// A run that begins at bit 0 leaves the start at the 00:00 it was reset
						// to, since currentMinute is only 15 there.
						if ( !bStartHourFound && currentMinute > 15)
						{
							int nStartDate = currentMinute > 0 ? (currentMinute-15) : currentMinute;
							startHour = nStartDate/60;
							startMinute = nStartDate%60;
							bStartHourFound = true;
						}
						++switchCount; // Open SCH
					}
					bAlarmOpened = true;
				}
				else
				{
					if ( bAlarmOpened ) // first find only one end hour
					{
						++switchCount; // Close SCH
						if ( !bEndHourFound )
						{
							int nEndDate = currentMinute > 0 ? (currentMinute-15) : currentMinute;
							endHour = nEndDate/60;
							endMinute = nEndDate%60;
							bEndHourFound = true;
						}
					}
					bAlarmOpened = false;
				}
			}
		}
		
		// A run that lasts to the end of the day with no end recorded, such as bits 80 to 95, gets
		// an end of 23:59.
		if ( endHour == 0 && endMinute == 0 && bAlarmOpened && !bEndHourFound)
		{
			endHour = 23;
			endMinute = 59;
		}
		
		// Each run onset and end adds to switchCount. One plain window counts 2 and one wrapped
		// window counts 3. An empty mask (0) or more than one window (4 or more) leaves
		// scheduleChanged false until the user picks a time.
		scheduleChanged = switchCount > 0 && switchCount < 4;
	}
	
	/**
	 * Returns the spinner position (0 to 3) on devices with three PIR levels; otherwise returns
	 * 120 when the PIR box is checked and 0 when it is not.
	 */
	private int getPirLevel()
	{
		int level = 0;
		if( camSession.alarmCfg.isPIRAlmSupportLev3() ) {
			level = pirLevelSpinner.getSelectedItemPosition();
			if ( level < 0 ) {
				level = 0;
			}
		} else {
			if ( pirCheckBox.isChecked() )
				level = 120;
		}
		return level;
	}

	/**
	 * A committed temperature text as the device stores it, in tenths of a degree Celsius. For
	 * example, 90 °C is sent as 900. A Fahrenheit entry is converted first: 194 °F becomes 90 °C
	 * (900), and 14 °F becomes -10 °C (-100).
	 */
	private int getTempeTenths(String tempe)
	{
		return (thermType <= 0 ? Integer.parseInt(tempe) : convertTempe(0, tempe)) * 10;
	}

	/**
	 * With eight items, position p maps to level p+1, and the disabled position 7 gives 8, which
	 * becomes 0. With four items, positions 0, 1 and 2 map to levels 1, 4 and 7, and position 3
	 * maps to 0. refreshView reverses this: levels 1 and 2 show position 0, levels 3 to 6 position
	 * 1, levels 7 and 8 position 2, and anything else position 3.
	 */
	private int getMoveDetLevel()
	{
		int n = moveDetSpinner.getSelectedItemPosition()+1;
		if ( levelItems.length == 4 ) {
			if ( n > 3 ) {
				n = 0;
			} else if ( n == 3) {
				n = 7;
			} else if ( n == 2) {
				n = 4;
			} else {
				n = 1;
			}
		} else {
			if ( n > 7 ) {
				n = 0;
			}
		}
		return n;
	}

	/**
	 * Runs from onCreate, from handler message 1 and after OK; each run also renews the
	 * alarmConfig snapshot and the origPresetPos baseline.
	 */
	public final void refreshView() {
		
		if ( camSession != null )
		{
			int m = 0;
			int n = camSession.alarmCfg.MoveDetLevel;
			if ( levelItems.length == 4 ) {
				if ( n > 0 && n <= 8 ) {
					if ( n < 3 )
						m = 0;
					else if ( n < 7 )
						m = 1;
					else
						m = 2;
				} else {
					m = 3;
				}
			} else {
				if ( n > 0 && n <= 8 ) {
					m = n - 1;
				} else {
					m = 7;
				}
			}
			moveDetSpinner.setSelection(m);
			// The floor of 30 is written into alarmCfg before the snapshot is taken below, so
			// raising a lower device value does not count as a user change on back.
			if ( camSession.alarmCfg.AlarmInterval < 30 )
				camSession.alarmCfg.AlarmInterval = 30;
			intervalEdit.setText(String.format("%d", camSession.alarmCfg.AlarmInterval));
			
			if ( !camSession.alarmCfg.isSupportTempAlm() )
			{
				tempeShadeLayout.setVisibility(View.GONE);
				tempeSettingsLayout.setVisibility(View.GONE);
			}
			else
			{
				tempeShadeLayout.setVisibility(View.VISIBLE);
				tempeSettingsLayout.setVisibility(View.VISIBLE);				

				// get Thermes
				prefs = getSharedPreferences("CAM_CTRL", MODE_PRIVATE);
				if ( camSession != null )
				{
					thermType = prefs.getInt("therm_type", 0);
					if(thermType == 0)
					{
						celsiusButton.setChecked(true);
					}
					else{
						fahrenheitButton.setChecked(true);
					}
					// Both limits at 0 mean the temperature alarm is off, so the section is
					// shaded, unchecked and its inputs disabled.
					if ( camSession.alarmCfg.TampRngLow == 0 && camSession.alarmCfg.TampRngHi == 0 )
					{
						// shade above layout
						setTempeShade(tempeShadeLayout, true);
						this.tempeCheckBox.setChecked(false);
						disableTempeInputs();
					}
					else
					{
						// unshade
						setTempeShade(tempeShadeLayout, false);
						this.tempeCheckBox.setChecked(true);
						enableTempeInputs();
					}

					refreshTempeText();
				}
			}
			
			if ( camSession.alarmCfg.isSupportPIR() ) {
				pirLayout.setVisibility(View.VISIBLE);
				m = camSession.alarmCfg.PIRAlmLevel > 0 ? 1 : 0;
				pirCheckBox.setChecked((m != 0));
			} else {
				pirLayout.setVisibility(View.GONE);
				pirCheckBox.setChecked(false);
			}
			
			// Devices with three PIR levels show the level spinner in place of the plain PIR
			// checkbox row; a stored level outside 0 to 3 shows as position 2.
			if ( camSession.alarmCfg.isPIRAlmSupportLev3() ) {
				pirLayout.setVisibility(View.GONE);
				pirLev3Layout.setVisibility(View.VISIBLE);
				m = camSession.alarmCfg.PIRAlmLevel;
				m = (m >= 0 && m <= 3) ? m : 2;
				pirLevelSpinner.setSelection(m);
			} else {
				pirLev3Layout.setVisibility(View.GONE);
			}

			if ( camSession.alarmCfg.isSupport433M() ) {
				alarm433MLayout.setVisibility(View.VISIBLE);
				alarm433MCheckBox.setChecked((camSession.alarmCfg.is433MAlmOpened()));
			} else {
				alarm433MLayout.setVisibility(View.GONE);
				alarm433MCheckBox.setChecked(false);
			}

			if ( camSession.alarmCfg.isSupportGas() ) {
				gasLayout.setVisibility(View.VISIBLE);
				gasCheckBox.setChecked((camSession.alarmCfg.isGasAlmOpened()));
			} else {
				gasLayout.setVisibility(View.GONE);
				gasCheckBox.setChecked(false);
			}

			if ( camSession.alarmCfg.isSupportIO() ) {
				inputLayout.setVisibility(View.VISIBLE);
				outIoLayout.setVisibility(View.VISIBLE);
				alarmOutCheckBox.setChecked(camSession.alarmCfg.isAlarmOutChecked());
				n = camSession.alarmCfg.GetAlarmIOInputSet();
				inputSpinner.setSelection(n);
			} else {
				inputLayout.setVisibility(View.GONE);
				outIoLayout.setVisibility(View.GONE);
				alarmOutCheckBox.setChecked(false);
				inputSpinner.setSelection(0);
			}
			
			if ( camSession.alarmCfg.isSupportVOICE() ) {
				voiceLayout.setVisibility(View.VISIBLE);
				n = camSession.alarmCfg.GetVoiceAlarmDetLevel();
				voiceAlarmSpinner.setSelection(n);
			} else {
				voiceLayout.setVisibility(View.GONE);
				// With voice alarms unsupported, the last entry (disabled) is selected, so the
				// value written back on save is that position.
				voiceAlarmSpinner.setSelection(voiceAlarmAdapter.getCount()-1);
			}
			
			warnToneCheckBox.setChecked(camSession.alarmCfg.isWarnToneChecked());	
			emailCheckBox.setChecked((camSession.alarmCfg.EmailAlarm > 0));
			ftpCheckBox.setChecked((camSession.alarmCfg.FTPAlarm > 0));
			presetSpinner.setSelection(camSession.alarmCfg.GetAlarmPTZPresetCall());
			osdCheckBox.setChecked(camSession.alarmCfg.isSupportOSD());
			pushCheckBox.setChecked(camSession.camBean.isDeviceEnablePush());
			schedCheckBox.listener = this;
			schedCheckBox.setChecked(camSession.alarmCfg.AlarmSCH > 0);
			
			// Devices that are not video devices hide these rows, on top of any feature checks
			// above.
			if ( !camSession.isVideoDevice() ) {
				moveDetLayout.setVisibility(View.GONE);
				inputLayout.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.GONE);
				outIoLayout.setVisibility(View.GONE);
				presetLayout.setVisibility(View.GONE);
				recvMsgLayout.setVisibility(View.GONE);
				osdLayout.setVisibility(View.GONE);
			}
			if(!camSession.devIPInfo.isSupportCamFunPTZ()){
				presetLayout.setVisibility(View.GONE);
			}
 			if (alarmConfig == null) {
 				alarmConfig = new P2PDataAlarmConfig();
 			}
 			if (alarmTools == null) {
 				alarmTools = new ObjectFieldUtils();
 			}
			// Only when copyFields reports success is alarmUnchanged cleared and the preset
			// position recorded; the preset is compared separately on back because onKeyDown does
			// not write AlarmPTZCall into alarmCfg.
			if ( ObjectFieldUtils.copyFields(camSession.alarmCfg, alarmConfig) ) {
				alarmUnchanged = false;
				origPresetPos = presetSpinner.getSelectedItemPosition();
			}
			parseSchedule();
			updateTimingButtons();
			
			if ( schedCheckBox.isChecked() )
				timingAlarmLayout.setVisibility(View.VISIBLE);
			else 
				timingAlarmLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Lays a translucent view over the temperature frame to grey it out. The view is created once
	 * and reused, and it is removed before it is added because adding a view that already has a
	 * parent throws.
	 */
	private void setTempeShade(FrameLayout sl, boolean bShow)
	{
		if ( bShow )
		{
			sl.removeView(tempeShadeView);
			if ( tempeShadeView == null )
			{
				tempeShadeView = new View(this);
				tempeShadeView.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT));
				tempeShadeView.setBackgroundColor(Color.parseColor("#44797979"));
			}
			sl.addView(tempeShadeView);
		}
		else
		{
			sl.removeView(tempeShadeView);
		}
	}


	private void showToast(String msg) {
		
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Consumes the back key. Before OK has been pressed, and once a snapshot exists, it writes the
	 * widgets straight into camSession.alarmCfg and closes only if that equals the snapshot and
	 * the push flag, schedule times and preset position are unchanged. Otherwise it shows a
	 * save-or-reject dialog. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		
			if ( saved )
				finish();
			else
			{
				if (alarmConfig == null) {
					alarmConfig = new P2PDataAlarmConfig();
				}
				if (alarmTools == null) {
					alarmTools = new ObjectFieldUtils();
				}
				
				if ( !alarmUnchanged )
				{
					camSession.alarmCfg.MoveDetLevel = getMoveDetLevel();
					camSession.alarmCfg.VoiceAlmLevel = voiceAlarmSpinner.getSelectedItemPosition();
					camSession.alarmCfg.PIRAlmLevel = (byte) getPirLevel();
					String sInterval = intervalEdit.getText().toString();
					// An empty interval leaves the stored value as it is, so it does not count as
					// a change.
					if ( sInterval.length() > 0 )
					{
						camSession.alarmCfg.AlarmInterval = Integer.parseInt(sInterval);
					}
					// Email and FTP are written only when their rows are visible, so a feature
					// hidden for this device keeps its device value and cannot cause a false
					// change.
					if ( emailLayout.getVisibility() == View.VISIBLE ) {
						camSession.alarmCfg.EmailAlarm = emailCheckBox.isChecked() ? 1 : 0;
					}
					if ( ftpLayout.getVisibility() == View.VISIBLE ) {
						camSession.alarmCfg.FTPAlarm = ftpCheckBox.isChecked() ? 1 : 0;
					}
					if ( schedCheckBox.getVisibility() == View.VISIBLE )
					{
						camSession.alarmCfg.AlarmSCH = schedCheckBox.isChecked()? 1 : 0;
					}
					boolean bTimingChanged = false;
					// A change in timing can be detected only after updateTimingButtons has
					// recorded the baseline.
					if ( timeOrigSaved )
					{
						bTimingChanged = !(origStartHour == startHour && origStartMinute == startMinute
											&& origEndHour == endHour && origEndMinute == endMinute);
					}
					camSession.alarmCfg.setAlarmIOSet(inputSpinner.getSelectedItemPosition(), alarmOutCheckBox.isChecked());
					camSession.alarmCfg.SetVoicelevelValue(warnToneCheckBox.isChecked(), voiceAlarmSpinner.getSelectedItemPosition());
					camSession.alarmCfg.setOSDISChecked(osdCheckBox.isChecked());			
					camSession.alarmCfg.Set433MAlmOpened(alarm433MCheckBox.isChecked());
					camSession.alarmCfg.SetGasAlmOpened(gasCheckBox.isChecked());
					// The temperature limits as saveConfig sends them, from the committed texts.
					if ( !tempeCheckBox.isChecked() )
						camSession.alarmCfg.TampRngLow = camSession.alarmCfg.TampRngHi = 0;
					else if ( commitTempe(true) && commitTempe(false) )
					{
						camSession.alarmCfg.TampRngHi = getTempeTenths(aboveTempeText);
						camSession.alarmCfg.TampRngLow = getTempeTenths(belowTempeText);
					}
					
					if ( ObjectFieldUtils.fieldsEqual(alarmConfig, camSession.alarmCfg)
							&& camSession.camBean.isDeviceEnablePush() == this.pushCheckBox.isChecked() 
							&& !bTimingChanged	
							&& origPresetPos == presetSpinner.getSelectedItemPosition() )
						finish();
					else
					{
						final Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
						dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dlg.setContentView(R.layout.lay_alertdialog_green);
						dlg.setCancelable(false);
						Button button = (Button) dlg.findViewById(R.id.btnReject);
						button.setOnClickListener(new View.OnClickListener() 
						{
							public void onClick(View v) 
							{	
								dlg.dismiss();
								// Restores the snapshot, undoing the widget values written into
								// the shared alarmCfg above, before the screen closes.
								ObjectFieldUtils.copyFields(alarmConfig, camSession.alarmCfg);
								finish();
							}
						});
						button = (Button) dlg.findViewById(R.id.btnSave);
						button.setOnClickListener(new View.OnClickListener() 
						{	
							public void onClick(View v) {	
								dlg.dismiss();	
								// Runs the same path as the OK button; the window dimming set
								// below is cleared here.
								CamCfgAlarmActivity.this.onClick(okButton);
								setWindowAlpha(1.0f);
							}
						});
						dlg.show();
						// The dialog's width is set after show: 60% of the screen in landscape and
						// 80% in portrait, while the activity window is dimmed to 0.6 alpha behind
						// it.
						WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
						if (this.getResources().getConfiguration().orientation == 
								Configuration.ORIENTATION_LANDSCAPE)
							lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
						else
							lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
						dlg.getWindow().setAttributes(lp);
						setWindowAlpha(0.6f);
					}				
				}
				else
					finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	
		return true;
	}
	
	private void setWindowAlpha(float alpha) {
		WindowManager.LayoutParams wl = getWindow().getAttributes();  
		wl.alpha = alpha;
		getWindow().setAttributes(wl);
	}
	
	/**
	 * Returns false without sending when there is no session, when a temperature field fails
	 * validation, when the interval is empty, not a number or outside 30..250, when the device is
	 * not connected, or when applyAlarmConfig fails. The push flag and the unit preference are
	 * stored before any of these checks.
	 */
	private boolean saveConfig() {
				
		if ( camSession == null )
			return false;
		
		// The push flag is stored in the camera database and passed to the session even if a later
		// check fails and nothing is sent.
		if ( camSession.camBean.isDeviceEnablePush() != pushCheckBox.isChecked() )
		{
			camSession.camBean.SetDevicePushEnabled(pushCheckBox.isChecked());
			DBCamStore.peekInstance().saveCamera(camSession.camBean);
			camSession.updatePushEnabled(camSession.camBean.isDeviceEnablePush());
		}
		
		if ( prefs != null )
		{
			SharedPreferences.Editor spe = prefs.edit();
			spe.putInt("therm_type", thermType);
			spe.commit();
		}
		
		int low = 0, hi = 0;
		
		if ( !this.tempeCheckBox.isChecked() )
		{
			low = hi = 0;
		}
		else
		{
			if ( !commitTempe(true) )
				return false;
			if ( !commitTempe(false) )
				return false;
			// commitTempe has already validated both texts; hi and low are taken from them in
			// tenths of a degree Celsius, for example 90 and -10 give 900 and -100.
			if ( validateTempe(aboveTempeText, true) && validateTempe(belowTempeText, false) )
			{
				hi = getTempeTenths(aboveTempeText);
				low = getTempeTenths(belowTempeText);
			}
		}
		
		
		int n = getMoveDetLevel();
		
		int nInterval = 0;
		try {
			String sInterval = intervalEdit.getText().toString();		
			if ( sInterval.length() == 0 ) {
				showToast(getString(R.string.stralm_invalid_alarm_interval));
				return false;
			}
			nInterval = Integer.parseInt(sInterval);
			if ( nInterval < 30 ) {
				showToast(getString(R.string.stralm_invalid_alarm_interval));
				return false;
			}
			if ( nInterval > 250) {
				showToast(getString(R.string.stralm_invalid_alarm_interval));
				return false;
			}				
		} catch (Exception e) {
			showToast(getString(R.string.stralm_invalid_alarm_interval));
			return false;
		}
				
		// PIR and motion levels are computed from the widgets before the online check; they are
		// written to alarmCfg only when the device is online.
		int m = getPirLevel();
		
		boolean valid = camSession.isOnline();
		if ( valid ) {
			camSession.alarmCfg.MoveDetLevel = n;
			camSession.alarmCfg.AlarmInterval = nInterval;
			camSession.alarmCfg.AlarmSCH = 0;// 这里设置为0
			camSession.alarmCfg.PIRAlmLevel = (byte) m;
			camSession.alarmCfg.setAlarmIOSet(inputSpinner.getSelectedItemPosition(), alarmOutCheckBox.isChecked());
			camSession.alarmCfg.SetVoicelevelValue(warnToneCheckBox.isChecked(), voiceAlarmSpinner.getSelectedItemPosition());
			camSession.alarmCfg.EmailAlarm = emailCheckBox.isChecked() ? 1 : 0;
			camSession.alarmCfg.FTPAlarm = ftpCheckBox.isChecked() ? 1 : 0;
			camSession.alarmCfg.AlarmPTZCall = presetSpinner.getSelectedItemPosition();
			camSession.alarmCfg.setOSDISChecked(osdCheckBox.isChecked());
			camSession.alarmCfg.Set433MAlmOpened(alarm433MCheckBox.isChecked());
			camSession.alarmCfg.SetGasAlmOpened(gasCheckBox.isChecked());
			
			// The final AlarmSCH value is the schedule checkbox state; the schedule bits
			// themselves were already placed in alarmCfg by saveSchedule.
			camSession.alarmCfg.AlarmSCH = schedCheckBox.isChecked() ? 1 : 0;		
			camSession.alarmCfg.TampRngLow = low;
			camSession.alarmCfg.TampRngHi = hi;
			valid = camSession.applyAlarmConfig();
		}
		
		if ( valid ) {
			
			String strSaving = getString(R.string.str_cfgalm_saving);

			// Message 2 fires after 1000 ms to dismiss this dialog and close the screen.
			// Cancelling the dialog only dismisses it, so the delayed close still happens.
			if ( progressDialog == null )
			{
				if ( camSession != null && camSession.isOnline() )
				{
					Message msg = Message.obtain();
					msg.what = 2;
					handler.sendMessageDelayed(msg, 1000);	
					
					progressDialog = ProgressDialog.show(
							this,
							"",
							strSaving,
							true,
							true,
							cancelListener);
				}					
			}	
		}
		
		return valid;
	}
	
	/**
	 * Built on the thread that creates the activity, so refreshView and finish run there even when
	 * onDeviceStatus is called from another thread. Message 1 refreshes the widgets, and message 2
	 * closes the progress dialog and the screen.
	 */
	private Handler handler = new Handler()
	{	
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{	
			case 1:
				refreshView();
				break;
			case 2:	
				if ( progressDialog != null )
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				finish();				
				break;
			}
		}
	};
	
	/**
	 * Only status reports whose index matches this session's id trigger a refresh.
	 */
	public final void onDeviceStatus(int nIndex) {
		
		if ( camSession != null && nIndex == camSession.getId() ) {
			Message msg = Message.obtain();
			msg.what = 1; 
			handler.sendMessage(msg);
		}
	}
	
	private DialogInterface.OnCancelListener cancelListener = 
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) 
			{						
				dialog.dismiss();
			}
		};
		
	/**
	 * Set by the OK button; afterwards the back key closes the screen without comparing.
	 */
	private boolean saved = false;
	private boolean timeOrigSaved = false;
	private ProgressDialog progressDialog = null;
	
	CamDevice camSession = null;
	
	private BeanCam cam = null;
	Button okButton = null;	
	private Button cancelButton = null;
	private LinearLayout moveDetLayout = null;
	private LinearLayout inputLayout = null;
	private LinearLayout voiceLayout = null;
	private LinearLayout pirLayout = null;
	private LinearLayout pirLev3Layout = null;
	private LinearLayout alarm433MLayout = null;
	private LinearLayout gasLayout = null;
	private LinearLayout outIoLayout = null;
	private LinearLayout presetLayout = null;
	private LinearLayout osdLayout = null;
	private LinearLayout recvMsgLayout = null;
	private FrameLayout tempeShadeLayout = null;
	private LinearLayout tempeSettingsLayout = null;
	private Spinner moveDetSpinner = null;
	private Spinner inputSpinner = null;
	private Spinner pirLevelSpinner = null;
	private Spinner voiceAlarmSpinner = null;
	private Spinner presetSpinner = null;
	private EditText intervalEdit = null;
	private EditText aboveTempeEdit = null;
	private EditText belowTempeEdit = null;
	
	private EsnCheckBox pirCheckBox = null;
	private EsnCheckBox alarm433MCheckBox = null;
	private EsnCheckBox gasCheckBox = null;
	private EsnCheckBox tempeCheckBox = null;
	private EsnCheckBox alarmOutCheckBox = null;
	private EsnCheckBox warnToneCheckBox = null;
	private EsnCheckBox emailCheckBox = null;
	private EsnCheckBox ftpCheckBox = null;
	private EsnCheckBox schedCheckBox = null;
	private EsnCheckBox osdCheckBox = null;
	private EsnCheckBox pushCheckBox = null;
	
	private ArrayAdapter levelAdapter = null;
	
	private LinearLayout emailLayout = null;
	private LinearLayout ftpLayout = null;	
	
	private LinearLayout timingAlarmLayout = null;

	private Button startTimingButton = null;
	private Button endTimingButton = null;
	
	private int origStartHour, origStartMinute, origEndHour, origEndMinute;
	/**
	 * True when the parsed mask holds one window (switchCount 1 to 3) or after a time is picked;
	 * saveSchedule refuses to build a mask while it is false.
	 */
	protected boolean scheduleChanged;
	/**
	 * Records which button opened the time picker, because the picker's listener runs later and
	 * serves both buttons.
	 */
	private boolean pickingStart;
	private int startHour, startMinute, endHour, endMinute;
	
	/**
	 * The first voice spinner selection after onStart only sets this flag; later selections of an
	 * active level show the tip.
	 */
	private boolean spinnerReady = false;
	private int thermType = 0; // 0-c°; 1-F°
	private SharedPreferences prefs;
	private RadioGroup tempeTypeGroup;
	private RadioButton celsiusButton;
	private RadioButton fahrenheitButton;
	private View tempeShadeView = null;
	/**
	 * The preset position captured with the last snapshot; the back key compares it with the
	 * current selection.
	 */
	private int origPresetPos;
	
	/**
	 * Only the voice spinner is handled. Positions 0 to 6 are active levels and 7 is disabled, so
	 * picking an active level shows a tip dialog titled with the camera name, which closes on OK
	 * or on a touch outside it.
	 */
	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		
		if ( parent == voiceAlarmSpinner )
		{
			if ( spinnerReady 
					&& voiceAlarmSpinner.getSelectedItemPosition() >= 0 
						&& voiceAlarmSpinner.getSelectedItemPosition() < 7)
			{
				LemonHelloInfo info = new LemonHelloInfo();
				info.setTitle(camSession.camBean.getName())
				.setContent(getString(R.string.str_VoiceAlmTip));
				info.setTitleFontSize(18);
				info.setContentFontSize(16);
				info.setButtonFontSize(18);
				info.setActionLineHeight(60);
				info.addAction(new LemonHelloAction(getString(R.string.str_OK), new LemonHelloActionDelegate(){
					@Override
					public void onClick(LemonHelloView view, LemonHelloInfo helloInfo, LemonHelloAction action) {
						view.hide();
					}
				})).setEventDelegate(new LemonHelloEventDelegateAdapter() {
					@Override
					public void onMaskTouch(LemonHelloView helloView, LemonHelloInfo helloInfo) {
						super.onMaskTouch(helloView, helloInfo);	
						helloView.hide();
					}
				}).show(this);	
			}
			spinnerReady = true;
		}		
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		
	}

	
	@Override
	public void onClick(View v) {
		
		// OK sends the settings, marks the screen as saved and takes a new snapshot. The start and
		// end buttons open the time picker, and tapping the temperature row while its box is
		// unchecked shows a hint.
		if (v == okButton) {
			saveConfig();
			saved = true;
			if(camSession != null && ObjectFieldUtils.copyFields(camSession.alarmCfg, alarmConfig)){
				alarmUnchanged = false;
				refreshView();
			}
		} else if (v == cancelButton) {
			finish();
		} else if ( v == startTimingButton )
		{
			showTimePicker(true);
		} else if ( v == endTimingButton)
		{
			showTimePicker(false);
		} else if ( v == tempeClickLayout)
		{
			if ( !tempeCheckBox.isChecked() )
			{
				showToast(getString(R.string.str_TempeShade_hint));
			}
		}
	}
	
	/**
	 * Opens the picker at the current start or end time. Setting a time marks the schedule as
	 * changed and rebuilds the mask at once, so picking a start equal to the end gives the
	 * str_AlmTimingSch toast and leaves the mask unchanged.
	 */
	private void showTimePicker(boolean bStart)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		int hour, minute;
		hour = bStart ? startHour : endHour;
		minute = bStart ? startMinute : endMinute;
		pickingStart = bStart;
		QuarterHourTimePickerDialog dlg = new QuarterHourTimePickerDialog(
				this, new TimePickerDialog.OnTimeSetListener() {			
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						if ( pickingStart )
						{
							startHour = hourOfDay;
							startMinute = minute;
						}
						else
						{
							endHour = hourOfDay;
							endMinute = minute;
						}
						
 						scheduleChanged = true;
 						saveSchedule();
					}
				}, hour, minute, true);
		
		dlg.show();
	}

	/**
	 * Checking the schedule box sets AlarmSCH to 1 and shows the time rows; unchecking only hides
	 * them, and saveConfig later writes the box state. Checking the temperature box unshades it
	 * and reloads the texts from alarmCfg, and unchecking shades it and clears the stored texts.
	 */
	@Override
	public boolean onToggle(EsnCheckBox checkBox) {
		if ((schedCheckBox == checkBox))
		{
			boolean checked = checkBox.isChecked();
			if ( checked )
			{
				camSession.alarmCfg.AlarmSCH = 1;
				timingAlarmLayout.setVisibility(View.VISIBLE);
			}
			else 
				timingAlarmLayout.setVisibility(View.GONE);
		}
		else if ( tempeCheckBox == checkBox )
		{
			if ( tempeCheckBox.isChecked() )
			{
				// unshade
				setTempeShade(tempeShadeLayout, false);
				enableTempeInputs();
				refreshTempeText();
			}
			else
			{
				// shade above layout
				setTempeShade(tempeShadeLayout, true);
				disableTempeInputs();
			}
		}
		return false;
	}
	
	private void enableTempeInputs()
	{
		RadioGroup rg = tempeTypeGroup;
		for ( int nIndex = 0; nIndex < rg.getChildCount(); nIndex++ )
		{
			rg.getChildAt(nIndex).setEnabled(true);
		}
		aboveTempeEdit.setEnabled(true);
		belowTempeEdit.setEnabled(true);
	}
	
	/**
	 * Clearing the stored texts makes a unit switch show empty fields, and makes a failed commit
	 * restore an empty field.
	 */
	private void disableTempeInputs()
	{
		RadioGroup rg = tempeTypeGroup;
		for ( int nIndex = 0; nIndex < rg.getChildCount(); nIndex++ )
		{
			rg.getChildAt(nIndex).setEnabled(false);
		}
		aboveTempeEdit.setEnabled(false);
		belowTempeEdit.setEnabled(false);
		this.aboveTempeText = "";
		this.belowTempeText = "";
	}
	
	/**
	 * With no limits set, the texts default to the range ends that validateTempe allows: 90 and
	 * -10 in Celsius, or 194 and 14 in Fahrenheit. Otherwise the device tenths are converted: 255
	 * gives 25 °C, because the cast truncates, and 900 gives 90 °C or 194 °F.
	 */
	private void refreshTempeText()
	{
		if ( camSession.alarmCfg.TampRngLow == 0 && camSession.alarmCfg.TampRngHi == 0 )
		{
			if ( thermType <= 0 )
			{
				aboveTempeText	= "90";
				belowTempeText	= "-10";
				aboveTempeEdit.setText(aboveTempeText + "℃");
				belowTempeEdit.setText(belowTempeText + "℃");
			}
			else
			{
				aboveTempeText	= "194";
				belowTempeText	= "14";
				aboveTempeEdit.setText(aboveTempeText + "℉");
				belowTempeEdit.setText(belowTempeText + "℉");
			}
		}
		else
		{
			if ( thermType <= 0 )
			{
				aboveTempeText = Integer.toString((int)(camSession.alarmCfg.TampRngHi*0.1));
				belowTempeText = Integer.toString((int)(camSession.alarmCfg.TampRngLow*0.1));
				aboveTempeEdit.setText(aboveTempeText + "℃");
				belowTempeEdit.setText(belowTempeText + "℃");
			}
			else
			{
				aboveTempeText = Integer.toString(Math.round(celsiusToFahrenheit((float)(camSession.alarmCfg.TampRngHi*0.1))));
				belowTempeText = Integer.toString(Math.round(celsiusToFahrenheit((float)(camSession.alarmCfg.TampRngLow*0.1))));
				aboveTempeEdit.setText(aboveTempeText + "℉");
				belowTempeEdit.setText(belowTempeText + "℉");
			}
		}
	}

	/**
	 * Converts both stored texts into the newly chosen unit, for example 90 becomes 194 and -10
	 * becomes 14 when switching to Fahrenheit; empty texts leave the fields empty.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if ( R.id.rbCelsius == checkedId )
		{
			thermType = 0;
		}
		else if ( R.id.rbFahrenheit == checkedId )
		{
			thermType = 1; // 1-F°
		}
		
		if ( !aboveTempeText.equals("") )
		{
			int tempe = convertTempe(thermType, aboveTempeText);
			aboveTempeText = ""+tempe;		
			aboveTempeEdit.setText(thermType <= 0? (aboveTempeText+"℃") : (aboveTempeText+"℉"));
		}
		else {
			aboveTempeEdit.setText("");
		}

		if ( !belowTempeText.equals("") )
		{
			int tempe = convertTempe(thermType, belowTempeText);
			belowTempeText = tempe+"";
			belowTempeEdit.setText(thermType <= 0? (belowTempeText+"℃") : (belowTempeText+"℉"));
		}
		else{
			belowTempeEdit.setText("");
		}
	}
	
	/**
	 * nType is the target unit: 0 or less converts Fahrenheit to Celsius, and anything else
	 * converts Celsius to Fahrenheit. Both results are rounded, so 26 °C becomes 79 °F, which
	 * converts back to 26 °C.
	 */
	private int convertTempe(int nType, String tempe)
	{
		int nTempe = Integer.parseInt(tempe);		
        float f;
        if ( nType <= 0 )
        {
        	f = (nTempe-32.0f)*5.0f/9.0f;
        	f = Math.round(f);
        }
		else
		{
			f = celsiusToFahrenheit(nTempe);
        	f = Math.round(f);
		}
		return (int)f;
	}
	
	private static float celsiusToFahrenheit(float celsiusTepme)
	{
		return celsiusTepme*9.0f/5.0f+32.0f;
	}
	
	private String aboveTempeText = "";
	private String belowTempeText = "";
	private LinearLayout tempeClickLayout;
	/**
	 * Returns the typed text without a ℃ or ℉ suffix, so it can be parsed as an integer.
	 */
	private String getAboveTempeText()
	{
		String tempe = aboveTempeEdit.getText().toString();
		if ( tempe.contains("℃") )
			tempe = tempe.replace("℃", "");
		if ( tempe.contains("℉") )
			tempe = tempe.replace("℉", "");
		return	tempe;
	}
	
	private String getBelowTempeText()
	{
		String tempe = belowTempeEdit.getText().toString();
		if ( tempe.contains("℃") )
			tempe = tempe.replace("℃", "");
		if ( tempe.contains("℉") )
			tempe = tempe.replace("℉", "");
		return	tempe;
	}
	/**
	 * Empty or non-numeric text fails. The upper limit must be at most 90 °C (194 °F) and the
	 * lower limit at least -10 °C (14 °F), and each is checked against the other field's current
	 * text when that field is not empty. For example, an upper limit of 20 with a lower limit of
	 * 30 gives the limit hint. A non-numeric other field throws and is caught, so the check fails.
	 */
	private boolean validateTempe(String text, boolean bAboveText)
	{
	    boolean bValid = true;
    	boolean bEmpty = text.equals("");
	    
    	try
	    {
	    	if ( !bEmpty )
	    	{
	    		int nTempe = Integer.parseInt(text);
	    		if ( bAboveText )
		    	{			
		    		String strBelowTempe = getBelowTempeText();
					int nBelowTempe = 0;
					if ( !strBelowTempe.equals("") )
					{
						nBelowTempe = Integer.parseInt(strBelowTempe);
					}
	    			
		    		if ( thermType <= 0 )
		    		{
		    			if ( nTempe <= 90 )
		    			{
		    				if ( !strBelowTempe.equals("") )
		    				{
			    				if ( nTempe < nBelowTempe )
			    				{
			    					showToast(getString(R.string.str_TempeLimitHint));
			    					bValid = false;
			    				}
		    				}
		    			} 				
		    			else
		    			{
		    				showToast(getString(R.string.str_LiveCeilpeAboveLimitHint) + "90℃");
		    				bValid = false;
		    			}
		    		}
		    		else
		    		{
		    			if ( nTempe <= 194 )
		    			{
		    				if ( !strBelowTempe.equals("") )
		    				{
			    				if ( nTempe < nBelowTempe )
			    				{
			    					showToast(getString(R.string.str_TempeLimitHint));
			    					bValid = false;
			    				}
		    				}
		    			} 				
		    			else
		    			{
		    				showToast(getString(R.string.str_LiveFahrTempeAboveLimitHint) + "194℉");
		    				bValid = false;
		    			}
		    		}
		    	}
		    	else
		    	{
		    		String strAboveTempe = getAboveTempeText();
					int nAboveTempe = 0;
					if ( !strAboveTempe.equals("") )
					{
						nAboveTempe = Integer.parseInt(strAboveTempe);
					}
					
		    		if ( thermType <= 0 )
		    		{
		    			if ( nTempe >= -10 )
		    			{
		    				if ( !strAboveTempe.equals("") )
		    				{
			    				if ( nTempe > nAboveTempe )
			    				{
			    					showToast(getString(R.string.str_TempeLimitHint));
			    					bValid = false;
			    				}
		    				}
		    			} 				
		    			else
		    			{
		    				showToast(getString(R.string.str_LiveCeilTempeLowerLimitHint) + "-10℃");
		    				bValid = false;
		    			}
		    		}
		    		else
		    		{
		    			if ( nTempe >= 14 )
		    			{
		    				if ( !strAboveTempe.equals("") )
		    				{
			    				if ( nTempe > nAboveTempe )
			    				{
			    					showToast(getString(R.string.str_TempeLimitHint));
			    					bValid = false;
			    				}
		    				}
		    			} 				
		    			else
		    			{
		    				showToast(getString(R.string.str_LiveFahrTempeLowerLimitHint) + "14℉");
		    				bValid = false;
		    			}
		    		}
		    	}
	    	}
	    	else
	    		bValid = false;
		    		
	    }
	    catch(Exception excep )
	    {
	    	bValid = false;
	    }
	    return bValid;
	}
	
	/**
	 * On failure the field is reset to the last committed text with its unit symbol and the stored
	 * text is unchanged. On success the field is reformatted with the symbol and the text becomes
	 * the committed value that saveConfig and the back key read.
	 */
	private boolean commitTempe(boolean bAboveText)
	{
		if ( bAboveText )
		{
			String tempeText = ""+getAboveTempeText();
			boolean bValid = validateTempe(tempeText, true);
			if ( !bValid )
			{
				aboveTempeEdit.setText(
						thermType<=0? (aboveTempeText+"℃") : (aboveTempeText+"℉"));
				return false;
			}
			else
			{
				aboveTempeEdit.setText(
						thermType<=0? (tempeText+"℃") : (tempeText+"℉"));
				aboveTempeText = tempeText;
			}
		}
		else
		{
			String tempeText = ""+getBelowTempeText();
			boolean bValid = validateTempe(tempeText, false);
			if ( !bValid )
			{
				belowTempeEdit.setText(
						thermType<=0? (belowTempeText+"℃") : (belowTempeText+"℉"));
				return false;
			}
			else
			{
				belowTempeEdit.setText(
						thermType<=0? (tempeText+"℃") : (tempeText+"℉"));
				belowTempeText = tempeText;
			}
		}
		return true;
	}

	/**
	 * Only the two temperature fields register this listener, so any view other than the upper
	 * field is treated as the lower field.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if ( hasFocus )
			return;
		commitTempe(v == aboveTempeEdit);
	}
}

/*
 * Lets the user view and edit a camera's clock settings (time zone, NTP server, daylight saving,
 * date display order), push them to the camera, or sync the camera's time. onCreate fills three
 * spinners from parallel arrays and asks the CamDevice for its NTP config. updateViews copies
 * device.ntpConfig into the widgets and into the ntpCfg snapshot. OK, Sync and the save dialog all
 * go through saveSettings, which writes the widgets back into device.ntpConfig and then calls
 * saveNtpCfg. Delayed handler messages close the screen or report a timeout, and onConnectStatus
 * lets outside code trigger a refresh through the static instance.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataNTPCfg;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ObjectFieldUtils;

import java.util.TimeZone;

public class CamCfgNTPActivity extends Activity implements View.OnClickListener
{
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null while no
     * screen is alive.
     */
    private static CamCfgNTPActivity instance = null;
    private Toast toast = null;

    private Spinner timeZoneSpinner = null;
    private Spinner timeSevSpinner = null;
    private Spinner timeModeSpinner = null;
    private EditText currentTimeEdit = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Button timeSyncButton = null;
    private Button helpButton = null;
    private EsnCheckBox dstCheckBox = null;
    private LinearLayout dstLayout = null;
    private LinearLayout timeSevLayout;
    private LinearLayout timeModeLayout;
    private ProgressDialog progressDialog = null;

    private BeanCam cam = null;
    /**
     * Stays null when the passed camera has ID 0; every method here that touches the camera checks
     * it for null first.
     */
    CamDevice device = null;
    /**
     * Snapshot of device.ntpConfig taken in updateViews; the back key compares against it, and the
     * reject button copies it back to undo edits.
     */
    P2PDataNTPCfg ntpCfg = null;
    private ObjectFieldUtils cfgTool = null;
    
    /**
     * Sent to the camera as its zone; index i matches timeZoneNames[i] and timeZoneOffsets[i], all
     * 41 long, so one spinner position indexes all three.
     */
    private final String[] timeZoneIds = {
			"UCT_-11", "UCT_-10", "NAS_-09", "PST_-08",
			"MST_-07", "MST_-07", "CST_-06", "UCT_-06",
			"UCT_-05", "EST_-05", "AST_-04", "UCT_-04", 
			"UCT_-03", "EBS_-03", "NOR_-02", "EUT_-01", 
			"UCT_000", "GMT_000", "MET_001", "MEZ_001", 
			"UCT_001", "EET_002", "SAS_002", "IST_003", 
			"MSK_003", "UCT_004", "UCT_005", "UCT_5:30", 
			"UCT_006", "UCT_007", "CST_008", "CCT_008", 
			"SST_008", "AWS_008", "JST_009", "KST_009", 
			"UCT_010", "AES_010", "UCT_011", "UCT_012", "NZS_012"
	};
	private String[] timeZoneNames;

	/**
	 * Only these hosts can be chosen; a camera server not in the list shows as the first entry.
	 */
	private final String[] ntpServers = {
		"time.nist.gov","time.windows.com","ntp0.broad.mit.edu","time.stdtime.gov.tw"
	};
	/**
	 * Raw UTC offsets in seconds, in non-decreasing order, which the nearest-zone search in
	 * onClick relies on; for example, index 27 holds 19800, five and a half hours.
	 */
	private final int[] timeZoneOffsets = {
			-39600, -36000, -32400, -28800, 
			-25200, -25200, -21600, -21600, 
			-18000, -18000, -14400, -14400, 
			-10800, -10800, -7200, -3600, 
			0, 0, 3600, 3600, 
			3600, 7200, 7200, 10800, 
			10800, 14400, 18000, 19800, 
			21600, 25200, 28800, 28800, 
			28800, 28800, 32400, 32400, 
			36000, 36000, 39600, 43200, 43200
	};
	private ArrayAdapter timeZoneAdapter;
	private ArrayAdapter ntpServerAdapter;
	private ArrayAdapter timeModeAdapter;
	
	private String[] timeModeNames;
	private AppCustomize customize = null;
	
	/**
	 * Date-format position at the last snapshot, kept apart because the back-key check does not
	 * write the time mode into ntpConfig before comparing.
	 */
	private int initialTimeMode;
	
	/**
	 * Created on the thread that builds the activity, so posting here moves work from callbacks
	 * such as onConnectStatus onto that thread's looper.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public final void handleMessage(Message msg) 
		{
			switch(msg.what) {
			case 1://update
				updateViews();
				break;
				
			// Fires 10 s after Sync starts; showTimeout does nothing if an update has already
			// closed the progress dialog.
			case 2://timeout
				showTimeout();
				break;
				
			// Sent 1 s after a successful save while the camera is online, so the saving dialog
			// shows briefly before the screen closes.
			case 3://finish
                if (progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                 }

				finish();
				break;
			}
		}
	};
	
	public static CamCfgNTPActivity getInstance()
	{
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cam_cfg_ntp);

		// The extra must be present; an ID of 0 leaves device null, and no camera values are
		// shown.
		cam = (BeanCam)getIntent().getSerializableExtra("cam");
		if(cam.getID() != 0) {
			device = CamManager.getInstance().getCamById(cam.getID());
			device.requestNtpCfg();
		}
		
		timeModeNames = new String[]{getString(R.string.strntp_timemode_ymd), 
				getString(R.string.strntp_timemode_dmy),getString(R.string.strntp_timemode_mdy)};
		
		//arrays and adapters
		timeZoneNames = new String[]{
				getString(R.string.strntp_mid_island),
				getString(R.string.strntp_hawaii),
				getString(R.string.strntp_alaska),
				getString(R.string.strntp_pacific),
				getString(R.string.strntp_mountain),
				getString(R.string.strntp_arizona),
				getString(R.string.strntp_central),
				getString(R.string.strntp_mid_us),
				getString(R.string.strntp_indiana_east),
				getString(R.string.strntp_eastern),
				getString(R.string.strntp_atlantic),
				getString(R.string.strntp_bolivia),
				getString(R.string.strntp_guyana),
				getString(R.string.strntp_brazil_east),
				getString(R.string.strntp_mid_atlantic),
				getString(R.string.strntp_azores_islands),
				getString(R.string.strntp_gambia),
				getString(R.string.strntp_england),
				getString(R.string.strntp_czech_republic),
				getString(R.string.strntp_germany),
				getString(R.string.strntp_tunisia),
				getString(R.string.strntp_greece),
				getString(R.string.strntp_south_africa),
				getString(R.string.strntp_iraq),
				getString(R.string.strntp_moscow_winter),
				getString(R.string.strntp_armenia),
				getString(R.string.strntp_pakistan),
				getString(R.string.strntp_india),
				getString(R.string.strntp_bangladesh),
				getString(R.string.strntp_thailand),
				getString(R.string.strntp_chinacoast),
				getString(R.string.strntp_taipei),
				getString(R.string.strntp_singapore),
				getString(R.string.strntp_australia_wa),
				getString(R.string.strntp_japan),
				getString(R.string.strntp_korean), 
				getString(R.string.strntp_guam),
				getString(R.string.strntp_australia_qld),
				getString(R.string.strntp_solomon_islands),
				getString(R.string.strntp_fiji),
				getString(R.string.strntp_newzealand)};
		
		timeZoneAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, timeZoneNames);
		ntpServerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ntpServers);
		timeModeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, timeModeNames);
		
		customize = AppCustomize.getInstance(this);
		
		currentTimeEdit = (EditText)findViewById(R.id.edCurrentTime);
		okButton = (Button) findViewById(R.id.btnOK);
		cancelButton = ((Button) findViewById(R.id.btnCancel));
		timeSyncButton = ((Button) findViewById(R.id.btnTimeSync));
		helpButton = (Button)findViewById(R.id.btnHelp);
		timeZoneSpinner = (Spinner) findViewById(R.id.selTimeZone);

		timeSevSpinner = (Spinner) findViewById(R.id.selTimeSev);
		timeModeSpinner = (Spinner) findViewById(R.id.selTimeMode);

		dstCheckBox = (EsnCheckBox) findViewById(R.id.chkDST);
		
		dstLayout = (LinearLayout)findViewById(R.id.llDST);
		if(AppCustomize.isIMiniCam()) 
			dstLayout.setVisibility(View.GONE);
		
		timeSevLayout = (LinearLayout) findViewById(R.id.layTimeSev);
		
		timeModeLayout = (LinearLayout)findViewById(R.id.llTimeMode);
		// The date-order row is made visible only when the camera reports date-format support;
		// otherwise it keeps the layout's visibility.
		if(device != null && device.ntpConfig.isSupportDateFmt())
			timeModeLayout.setVisibility(View.VISIBLE);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		timeSyncButton.setOnClickListener(this);
		helpButton.setVisibility(View.GONE);
		
		timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ntpServerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		timeZoneSpinner.setAdapter(timeZoneAdapter);
		timeSevSpinner.setAdapter(ntpServerAdapter);
		timeModeSpinner.setAdapter(timeModeAdapter);

		if (device != null) {
			if(!device.isSupportTimeServer())
				timeSevLayout.setVisibility(View.GONE);
			else
				timeSevLayout.setVisibility(View.VISIBLE);
			
			device.requestNtpCfg();
			// Fills the widgets from whatever ntpConfig holds now; a later onConnectStatus call
			// refreshes them again.
			updateViews();
		}

		instance = this;
	}

	@Override
	protected void onDestroy()
	{
		instance = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view)
	{
		if(view == okButton) {
			//save settings
			saveSettings();
			
		} else if(view == cancelButton) {
			//cancel edits
			finish();
			
		} else if(view == timeSyncButton) {
			//sync the camera time
			if(device != null) {
				if(!saveSettings()) return;
				
				// Phone's standard offset from UTC in seconds, without daylight saving, e.g. 28800
				// for UTC+8.
				int systemSeconds = TimeZone.getDefault().getRawOffset() / 1000;
				// Zone strings not in the table map to index 0, so they count as offset -39600.
				int z = findTimeZoneIndex(device.ntpConfig.TimeZone);
				int zoneOffset = 0;
				if(z < timeZoneOffsets.length)
					zoneOffset = timeZoneOffsets[z];
				// The camera zone is replaced only if it is more than 30 minutes from the phone's;
				// e.g. 18000 against 19800 differs by exactly 1800 and is kept.
				if(Math.abs(zoneOffset - systemSeconds) > 1800) {
					// pick the zone matching the system offset, or the nearest one below it
					boolean found = false;
					z = -1;
					// Example with a phone offset of 20700: every entry up to index 27 (19800) is
					// below it and sets found, and index 28 (21600) is above, so z becomes 27. An
					// exact match stops at its first index. If the phone offset lies beyond either
					// end of the table, z stays -1.
					for (int i = 0; i < timeZoneOffsets.length; i++) {
						if(timeZoneOffsets[i] == systemSeconds) {
							z = i;
							break;
						} else if(timeZoneOffsets[i] < systemSeconds) {
							found = true;
						} else if(found) {
							z = i > 0 ? i - 1 : i;
							break;
						}
					}
					
					// Only a positive index is written back and saved before syncing; -1 and 0
					// leave the camera's zone as it was.
					if(z > 0) {
						device.ntpConfig.TimeZone = timeZoneIds[z];
						device.saveNtpCfg();
					}
				}
				
				// Sync is requested whether or not the zone was changed above.
				device.syncTime();

				// saveSettings above may already have opened its saving dialog and queued the
				// finish message; in that case this dialog and the timeout are skipped.
				if (progressDialog == null && device != null && device.isOnline()) 
				{
					Message msg = Message.obtain();
					msg.what = 2;
					handler.sendMessageDelayed(msg, 1000 * 10);

					progressDialog = ProgressDialog.show(this, 
							device.camBean.getName(), 
							getString(R.string.strntp_sync_app) + " ....", true, true, cancelListener);

				}
			}
		}
	}

	private String getSelectedTimeZone()
	{
		// Position is -1 when nothing is selected, which yields an empty zone string.
		int z = timeZoneSpinner.getSelectedItemPosition();
		if(z >= 0 && z < timeZoneIds.length)
			return timeZoneIds[z];
		return "";
	}

	/**
	 * Case-insensitive linear lookup; tz must be non-null, and a zone not in the table returns 0,
	 * the first entry.
	 */
	private int findTimeZoneIndex(String tz)
	{
		for (int i = 0; i < timeZoneIds.length; i++) {
			if(tz.equalsIgnoreCase(timeZoneIds[i]))
				return i;
		}
		return 0;
	}

	/**
	 * Runs from onCreate and, via message 1, after each connection update; closing the progress
	 * dialog here is what keeps a pending Sync timeout silent.
	 */
	public final void updateViews()
	{
		dismissProgress();

		String strTime;
		if (device != null) {
			strTime = BeanAlamRec.TransCTimeIntToTimeStr(device.ntpConfig.TimeV, true);
			currentTimeEdit.setText(strTime);
			timeZoneSpinner.setSelection(findTimeZoneIndex(device.ntpConfig.TimeZone));
			
			String current = device.ntpConfig.TimeSev;
			int index = 0;
			// No match, including a server outside the list, leaves index 0 selected.
			for (int i = 0; i < ntpServers.length; i++) {
				if(current.equalsIgnoreCase(ntpServers[i])) {
					index = i;
					break;
				}
			}
			timeSevSpinner.setSelection(index);
			
			dstCheckBox.setChecked(device.ntpConfig.DSTEnabled > 0);
			
			index = device.ntpConfig.getDateShowFmt();
			// Only three date orders exist, so any other reported value falls back to the first.
			if(index < 0 || index > 2) index = 0;
			timeModeSpinner.setSelection(index);
			
			if(ntpCfg == null)
				ntpCfg = new P2PDataNTPCfg();
			if(cfgTool == null)
				cfgTool = new ObjectFieldUtils();
			// The snapshot and initialTimeMode are refreshed together, and only when the copy
			// succeeds.
			if(ObjectFieldUtils.copyFields(device.ntpConfig, ntpCfg))
				initialTimeMode = index;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(ntpCfg == null)
				ntpCfg = new P2PDataNTPCfg();
			if(cfgTool == null)
				cfgTool = new ObjectFieldUtils();
			// Without a camera there is nothing to compare, so the screen just closes.
			if(device == null) {
				finish();
				return true;
			}
			
			// Zone, server and DST are written from the widgets into device.ntpConfig so the whole
			// config can be compared with the snapshot in one call.
			device.ntpConfig.TimeZone = getSelectedTimeZone();
			device.ntpConfig.TimeSev = (String)timeSevSpinner.getSelectedItem();
			device.ntpConfig.DSTEnabled = dstCheckBox.isChecked() ? 1 : 0;
		
			// Unchanged fields and an unchanged time mode close the screen at once; any difference
			// asks whether to save.
			if(ObjectFieldUtils.fieldsEqual(ntpCfg, device.ntpConfig) &&
					initialTimeMode == timeModeSpinner.getSelectedItemPosition())
				finish();
			else {
				final Dialog sureDialog = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar);
				sureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				sureDialog.setContentView(R.layout.lay_alertdialog_green);
				sureDialog.setCancelable(false);
				
				Button btnReject = (Button) sureDialog
						.findViewById(R.id.btnReject);

				btnReject.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {

						sureDialog.dismiss();
						
						// Restores the snapshot so the edits written into the shared
						// device.ntpConfig at the top of this method do not remain.
						ObjectFieldUtils.copyFields(ntpCfg, device.ntpConfig);
							
						finish();
					}
				});

				Button btnSure = (Button) sureDialog.findViewById(R.id.btnSave);
				btnSure.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {

						sureDialog.dismiss();

						// While online, a successful save closes the screen after 1 s; otherwise
						// the screen stays open and is undimmed below.
						saveSettings();
						
						setWindowAlpha(1.0f);
					}
				});

				sureDialog.show();
				WindowManager.LayoutParams layoutParams = sureDialog
						.getWindow().getAttributes();
				// The dialog takes 60% of the screen width in landscape and 80% in portrait.
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					layoutParams.width = (int) (this.getWindowManager()
							.getDefaultDisplay().getWidth() * 0.6);
				else
					layoutParams.width = (int) (this.getWindowManager()
							.getDefaultDisplay().getWidth() * 0.8);
				sureDialog.getWindow().setAttributes(layoutParams);
				// Dims the activity behind the dialog; the save button restores full opacity.
				setWindowAlpha(0.6f);
			}
				
			// Back is always consumed here, so the system never closes the screen on its own.
			flag = true;
				
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void setWindowAlpha(float alpha)
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * Cancelling only clears the dialog; a queued message 2 then finds no dialog and stays silent,
	 * while a queued message 3 still closes the screen.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
		@Override
		public final void onCancel(DialogInterface dialog) {
			
			dismissProgress();
		}
	};
	
	final void dismissProgress()
	{
		if (progressDialog != null){
          progressDialog.dismiss();
          progressDialog = null;
       }
	}
	
	public final void showTimeout()
	{
		// Acts only while the Sync dialog is still open, so a timeout after an update has arrived
		// shows nothing.
		if (progressDialog != null) {
			dismissProgress();
			
			String msg = getString(R.string.stralm_oper_timeout);
			// One Toast is reused, so repeated timeouts replace the text instead of stacking.
			if(toast == null)
				toast = Toast.makeText(instance, msg, Toast.LENGTH_SHORT);
			else
				toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Returns false when there is no camera or saveNtpCfg reports failure; the Sync path stops on
	 * false.
	 */
	final boolean saveSettings()
	{
		boolean result = true;
		if (device == null) {
			result = false;
		} else {
			device.ntpConfig.TimeZone = getSelectedTimeZone();
			// With no server row selected, the camera keeps its previous server.
			if(timeSevSpinner.getSelectedItemPosition() >= 0) 
				device.ntpConfig.TimeSev = (String)timeSevSpinner.getSelectedItem();
			// The refresh interval is fixed at 24 on every save.
			device.ntpConfig.NTPInterv = 24;
			
			if(dstCheckBox.isChecked())
				device.ntpConfig.DSTEnabled = 1;
			else
				device.ntpConfig.DSTEnabled = 0;
			
			// Date order is sent only to cameras that report support for it.
			if(device.ntpConfig.isSupportDateFmt())
				device.ntpConfig.SetDateShowFmt(timeModeSpinner.getSelectedItemPosition());

			if(device.saveNtpCfg()) {
				String msg = getString(R.string.str_cfgalm_saving);
				// The saving dialog and delayed finish appear only when online and with no dialog
				// already up; offline, a successful save leaves the screen open.
				if (progressDialog == null && device != null && device.isOnline()) {
					Message msg1 = Message.obtain();
					msg1.what = 3;
					handler.sendMessageDelayed(msg1, 1000);

					progressDialog = ProgressDialog.show(this, "", msg, true, true, cancelListener);
				}
			} else
				result = false;
		}
		return result;
	}
	
	/**
	 * Posts message 1 so updateViews runs on the handler's thread; status changes for other
	 * cameras are ignored.
	 */
	public final void onConnectStatus(int id)
	{
		if(device != null && id == device.getId()) {
			Message msg = Message.obtain();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	
}

// vim:ts=4:sw=4:nowrap

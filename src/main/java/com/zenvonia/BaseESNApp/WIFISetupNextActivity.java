/*
 * Runs the second Wi-Fi setup step. The user picks a target network from scanned SSIDs and enters
 * its password. The activity then starts a configuration through nvcP2PComm, plus a
 * SmartConnectHelper session when the scan marked the SSID valid, and counts down for up to 180
 * seconds. A one-second timer posts to the handler, so onTimerTick runs on the main thread to poll
 * the status, cycle the smart connection and advance the progress bar. Device reports reach the
 * static instance through onDeviceFound, which may flag a match and forwards the id to setUid.
 * After success, a 40-tick countdown enables the save button, which stores a camera entry and
 * finishes through a delayed message.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WIFISetupNextActivity extends Activity implements View.OnClickListener {
	private Button setupCamButton = null; 
	private Button saveButton = null;
	
	private ImageButton refreshButton = null;
	private Spinner ssidSpinner = null;
	private EditText passwordEdit = null;
	private ProgressBar progressBar = null;  
	private TextView progressText = null; 

	private String[] ssidList;
	private int cfgType = 1;
	private ArrayAdapter ssidAdapter = null;
	/**
	 * Values at or below 0 make onTimerTick skip polling: -1 when idle, 0 after a timeout or a
	 * save.
	 */
	private int configCountdown = -1;      //Waiting 180S wificfg runing...
	
	/**
	 * When positive, counts ticks after a success. Reaching 0 shows the OK text and enables save.
	 */
	private int successCountdown = 0;      //Countdown for configDone = true...
	private boolean configDone = false;
	/**
	 * The id that save stores. setUid fills it, and on save it is replaced by connectedSsid when
	 * that is longer than 5 characters.
	 */
	private String savedUid = "";
	
	private TextView netAndPassText;
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so callers outside the activity reach
	 * the live screen or get null.
	 */
	private static WIFISetupNextActivity instance = null;
	private SmartConnectHelper smartConfig;
	private boolean configStarted = false;
	/**
	 * True only for cfg_type 0. While true, a device match is not recorded, and only status 3 ends
	 * the run as a success.
	 */
	private boolean waitWifiConnect = false;

	
	public static WIFISetupNextActivity getInstance() {
		return instance;
	}
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_wifisetup_next);
		
		smartConfig = new SmartConnectHelper();
		
		Intent intent = getIntent();
		// A missing extra yields 1.
		cfgType = intent.getIntExtra("cfg_type", 1);
		waitWifiConnect = cfgType == 0;
		
		
		setupCamButton = (Button)findViewById(R.id.btnSetupCamWIFI);
		saveButton = (Button)findViewById(R.id.btnSave);
		
		ssidSpinner = (Spinner)findViewById(R.id.edSSID); 
		refreshButton = (ImageButton)findViewById(R.id.btnRefresh);
		passwordEdit= (EditText)findViewById(R.id.edPwd); 
		progressBar = (ProgressBar)findViewById(R.id.prgBar);
		progressText = (TextView)findViewById(R.id.lbShowProg);  
		netAndPassText = (TextView)findViewById(R.id.tvNetAndPass); 
		setupCamButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		saveButton.setVisibility(View.GONE);  //hide save btn
		
		// The maximum equals the 180-tick countdown, so progress 180 - configCountdown fills the
		// bar as time runs out.
		progressBar.setMax(180);
		progressBar.setVisibility(View.GONE);//hide prgbar
		progressBar.setProgress(0);
		progressText.setVisibility(View.GONE);     //hide lbShowProg
		
		if ( cfgType == 0 )
		{
			netAndPassText.setText(R.string.str_SetPWDaNet);
		}
		
		setupCamButton.setText(getResources().getString(R.string.str_StartsetupWIFI));
		configDone = false;
		successCountdown = 0;
		String ssid = getCurrentSsid();
		refreshSsidList(ssid);
		ssidSpinner.setAdapter(ssidAdapter); 
		ssidAdapter.notifyDataSetChanged();

	    // Daemon timer. Each second it posts message 0 so onTimerTick runs on the main thread.
	    // scheduleFinish or onDestroy cancels it.
	    timer = new Timer(true);    
	    timer.schedule(timerTask, 1000, 1000);

	    instance = this; 
	}

	@Override
	protected void onDestroy() { 
		instance = null; 
		// Stops the tick messages. scheduleFinish may already have cancelled the timer, and a
		// second cancel has no further effect.
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Without Wi-Fi the start button is disabled and shows a prompt. With Wi-Fi, the current
		// network is recorded in connectedSsid, the list is rebuilt with that network selected,
		// and a device status search starts.
		if ( !isWifiConnected() ) {
			setupCamButton.setEnabled(false);
			setupCamButton.setText(R.string.stralm_PhoneConnectAP);
		} else {
	        connectedSsid = getCurrentSsid();
	        
	        setupCamButton.setEnabled(true);
			setupCamButton.setText(R.string.str_StartsetupWIFI);
			
			progressText.setText(""); 	
			refreshSsidList(connectedSsid);   
			selectSsid(connectedSsid);
			nvcP2PComm.StartSehP2PDeviceStatus();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends any running configuration and smart connection and resets the
		// button and counters, so after returning the user must start again.
		stopWifiConfig();
		smartConfig.stopSmartConnect();
		progressText.setText(""); 	 
		configDone = false;
		setupCamButton.setText(R.string.str_StartsetupWIFI);
		setupCamButton.setEnabled(true);  	
		configCountdown = -1;
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == setupCamButton) {
			if (configDone) {
				//Do it the "SAVE" is shown...
				Intent it = new Intent(WIFISetupNextActivity.this,
						CamSehActivity.class);
				startActivity(it);
				scheduleFinish();
			} else {
				String passwd = passwordEdit.getText().toString().trim();

				successCountdown = 0;
				deviceFound = false;
				progressText.setVisibility(View.VISIBLE);  
				progressBar.setVisibility(View.VISIBLE); 
				// Position -1 (nothing selected) or an index past the list leaves ssid empty, and
				// the empty-SSID check below then reports it.
				int sel = ssidSpinner.getSelectedItemPosition();
				String ssid = "";
				if (sel >= 0 && sel < ssidList.length)
					ssid = ssidList[sel];
				
				// The target must differ, ignoring case, from the network the phone is connected
				// to.
				if (ssid.equalsIgnoreCase(connectedSsid)) {
					Toast.makeText(WIFISetupNextActivity.this,
								R.string.stralm_invalid_ssid, Toast.LENGTH_SHORT)
								.show();
				} else if (ssid.length() <= 0) {
					Toast.makeText(WIFISetupNextActivity.this,
								R.string.stralm_InputSSID, Toast.LENGTH_SHORT)
								.show();
				} else if (AppCustomize.appType != AppCustomize.CameraType.ESNAPP_IMINICAM && 
						passwd.length() > 0 && passwd.length() < 8 && passwd.length() != 5) {
					// Shown for a non-empty password of 1–4, 6 or 7 characters, except in the
					// ESNAPP_IMINICAM app type. An empty password, 5 characters, or 8 or more pass
					// this check.
					Toast.makeText(WIFISetupNextActivity.this,
									R.string.stralm_WIFIPwdLenError,
									Toast.LENGTH_SHORT).show();
				} else if (validateInput(ssid, false) && validateInput(passwd, true)) {
					// Both buttons are greyed and disabled for the run. Save becomes visible but
					// stays disabled until the success countdown in onTimerTick ends.
					setupCamButton.setEnabled(false);
					setupCamButton.setTextColor(0xFF888888);
					saveButton.setText(R.string.str_save);
					saveButton.setTextColor( 0xFF888888);
					saveButton.setEnabled(false);
					saveButton.setVisibility(View.VISIBLE);

					nvcP2PComm.StartWIFIConfig(ssid, passwd, connectedSsid, 0, 0, 1);
					// Marks the run as started, so stopWifiConfig calls StopWIFIConfig once and
					// then clears the flag.
					configStarted = true;
					// The retry counter and active flag are reset first, so onTimerTick's retry
					// cycle starts from zero.
					if( smartConfig.ssidValid){
						smartConfig.retryCount = 0;
						smartConfig.active = false;
						smartConfig.startSmartConnect(passwd, connectedSsid);
					}
					progressBar.setVisibility(View.VISIBLE);  
					progressBar.setProgress(0); 
					configCountdown = 180;
					
					// e.g. right after starting, the message is formatted with 180.
					String info = String.format(getResources().getString(R.string.stralm_WIFICfgStart), configCountdown);
	     			progressText.setText(info); 	
				} 
			}
		} else if (v == saveButton) {
			// With no id at all, the camera search screen opens instead of saving. Either way the
			// screen then finishes.
			if ( connectedSsid.length() > 5) savedUid = connectedSsid; 
            if (savedUid.length() > 0) {          	  
	             String uid = savedUid;
				BeanCam cam = new BeanCam();
				cam.setCamType(0);
				cam.setUID(uid);
				cam.setName("Cam");
				
				// An id used by another camera, or one failing isValidDeviceId, is not saved and
				// only a toast is shown.
				if (CamManager.getInstance().isUidUsedByOther(uid, cam.getID())) {
					Toast.makeText(WIFISetupNextActivity.this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
				} else {
					if ( AppCustomize.getInstance().isValidDeviceId(uid) == false )
					{
						Toast.makeText(WIFISetupNextActivity.this, R.string.stralm_UIDInvalid, Toast.LENGTH_SHORT).show();						
					}
					else	
					{
						// Zeroing both counters stops further polling and success handling before
						// the screen finishes.
						configCountdown = 0;
						successCountdown = 0;
						CamManager.getInstance().saveCam(cam);
						CamListActivity camlst = CamListActivity.getInstance();
						// The camera list is notified only if that screen currently exists.
						if ( camlst != null ) camlst.notifyCamListChanged();
					}
				}
				scheduleFinish();
	        }else {
				Intent it = new Intent(WIFISetupNextActivity.this,
						CamSehActivity.class);
				startActivity(it);		
				scheduleFinish();
			}
		} else if (v == refreshButton) {
			// Refresh rescans only while on Wi-Fi, and reselects the current network in the
			// rebuilt list.
			if( isWifiConnected() ){
			String ssid = getCurrentSsid();
			refreshSsidList(ssid);
			selectSsid(ssid); 
			}
		}

	}

	/**
	 * Cancels the tick timer, then sends handler message 2 after 100 ms, so finish runs later on
	 * the main thread rather than inside the caller.
	 */
	private void scheduleFinish() {
		if (timer != null)
			timer.cancel();
		Message msg = Message.obtain();
		msg.what = 2;
		handler.sendMessageDelayed(msg, 100);
	}

	/**
	 * Builds the spinner list from the last scan results with quotes stripped. The given ssid is
	 * appended when no scanned name ends with it; an empty ssid is never appended. The spinner gets
	 * the new adapter, then a new scan is requested for later refreshes.
	 */
	private void refreshSsidList(String ssid)  {
		int i;		
		WifiManager mng = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = mng.getScanResults();
		boolean findCurrentSsid = false;
		int len = 0;
		if ( ssid.length() > 0) {
			for ( i=0; i<results.size(); i++)
			{
				String essid = results.get(i).SSID;
				len = essid.length();
                if (len > 2 && essid.charAt(0) == '\"' && essid.charAt(len - 1) == '\"')
                	essid = essid.substring(1, len - 1);
                // endsWith counts a scanned name that ends with the given ssid as present, e.g. a
                // scan containing "MyHome" keeps "Home" from being appended.
                if( essid.endsWith(ssid) ){
                	findCurrentSsid = true;
                	break;
                }
			}
		} else {
			// An empty SSID is never appended to the list
			findCurrentSsid = true;
		}
        // The extra slot is reserved only when the ssid must be appended.
        if( findCurrentSsid )
        	ssidList = new String[results.size()];
        else
        	ssidList = new String[results.size() + 1];
       
		for ( i=0; i<results.size(); i++)
		{
			String essid = results.get(i).SSID;
			len = essid.length();
            if (len > 2 && essid.charAt(0) == '\"' && essid.charAt(len - 1) == '\"')
            	essid = essid.substring(1, len - 1);
			ssidList[i] = essid;		 
		}
		if( !findCurrentSsid)
		    ssidList[results.size() ] = ssid ; 
		ssidAdapter = new ArrayAdapter(WIFISetupNextActivity.this, 
				android.R.layout.simple_spinner_item, ssidList);	 
		// Specify the layout to use when the list of choices appears
		ssidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		ssidSpinner.setAdapter(ssidAdapter);
		ssidAdapter.notifyDataSetChanged();
	
		smartConfig.updateFromScanResults(ssid, results);
		mng.startScan();
	}
	
	/**
	 * Selects the first case-insensitive match. With no match, the spinner keeps its current
	 * selection.
	 */
	private void selectSsid(String ssid) {
        int i;
		for ( i=0; i<ssidList.length; i++)
		{
			if(ssidList[i].equalsIgnoreCase( ssid)) {		
				ssidSpinner.setSelection(i);
				break;
			}
		}
	}
	 
	private void stopWifiConfig() { 
		if (configStarted) {
			nvcP2PComm.StopWIFIConfig();
			configStarted = false;
		}
	}
	
	/**
	 * Strips the quotes that getSSID may add, so comparisons with the unquoted scanned names line
	 * up.
	 */
	private String getCurrentSsid() { 
		WifiManager mng = (WifiManager) getApplicationContext()
     						.getSystemService(Context.WIFI_SERVICE);
     	String ssid = mng.getConnectionInfo().getSSID();
     	
  		int len = ssid.length();
        if (len > 2 && ssid.charAt(0) == '\"' && ssid.charAt(len - 1) == '\"')
        	ssid = ssid.substring(1, len - 1);
     	
		return ssid;  
	}
	private boolean isWifiConnected() {		 		
						ConnectivityManager connManager = (ConnectivityManager)
								getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	
						return wifiInfo.isConnected();						
	}

	
	/**
	 * Empty input passes. For the password (isPassword), every character must be in 0x20..0x7F. For
	 * both inputs, a backslash, 'x' and a third character above '7' are rejected, e.g. "\x8" fails
	 * and "\x7" passes. Each rejection shows a toast.
	 */
	private boolean validateInput(String data, boolean isPassword){
		
		if (data.equals("")) return true;
		char c;
		for (int i = 0; i < data.length(); i++) {
			try {
				c	=	data.charAt(i);
				if (isPassword){
					if (c < 0x20  || c > 0x7F)	{//not in asc zoon
						showToast(getString(R.string.str_invaliddata));
						return false;
					}
					if ( c == 0x5c ){
						// The check needs two more characters after the backslash, so a trailing
						// "\x" or "\" passes.
						if (i + 2 < data.length())	{
							if ( data.charAt(i + 1) == 'x'){
								c	=	data.charAt(i + 2);
								if ( c > '7'){
									showToast(getString(R.string.str_invaliddata));
									return false;
								}
							}
						} 
					}
				}else{
					if ( c == 0x5c ){
						if (i + 2 < data.length())	{
							if ( data.charAt(i + 1) == 'x'){
								c	=	data.charAt(i + 2);
								if ( c > '7'){
									showToast(getString(R.string.str_invaliddata));
									return false;
								}
							}
						}
						
					}
				}
				
			} catch (Exception e) {
				showToast(getString(R.string.str_invaliddata));
				e.printStackTrace();
				return false;
				
			}
		}
		
		return true;
	}
	
	private void showToast(String str){
		Toast toast = Toast.makeText(
				getApplicationContext(), str, Toast.LENGTH_LONG);
		toast.show();
	}



	private Timer timer ;	
	/**
	 * Runs on the timer thread, so it only posts message 0 and leaves all view work to the
	 * handler.
	 */
	private TimerTask timerTask = new TimerTask(){ 
		@Override
		public void run() {
			Message msg = Message.obtain();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	};
	private boolean deviceFound = false; 
	private String connectedSsid = "";

	/**
	 * Ignored once configDone is set. A report equal to connectedSsid counts as found only when
	 * not waiting for Wi-Fi and the countdown is below 80, e.g. 79 means 101 ticks have passed.
	 * Every report that gets past the configDone check is forwarded as message 1 so setUid runs on
	 * the main thread.
	 */
	public final void onDeviceFound(final String uid) {
		if (configDone)
			return;

		if (connectedSsid.equals(uid)) {
			if (!waitWifiConnect && configCountdown < 80)
				deviceFound = true;
			if (configDone && successCountdown > 1)
				successCountdown = 1;
		}
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = uid;
		handler.sendMessage(msg);
	} 
	
	/**
	 * Ignored for cfg_type 0 and for ids used by another camera. Otherwise the id becomes the one
	 * that save stores.
	 */
	public final void setUid(String uid) {
		if (cfgType == 0) 
			return;
		if (CamManager.getInstance().isUidUsedByOther(uid, 0))
			return; 
		savedUid = uid;
	}

	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				onTimerTick();
				break;
			case 1:
				setUid((String) msg.obj);
				break;
			case 2:
				finish();
				break;
			}
		}  	
	};
	
	/**
	 * Runs once per second on the main thread, posted by the timer task.
	 */
	public final void onTimerTick() {  
	  	
	    	// The smart connection alternates between states. A counter rises each tick, and once
	    	// it exceeds 20 the session is stopped if active or restarted with the stored password
	    	// and key if not. The counter then resets, so a switch happens about every 22 ticks.
	    	if(smartConfig.started)
	    	{ 
		    	if(smartConfig.active) 
		    	{
		    		if(smartConfig.retryCount > 20 )  
					{ 
						Log.d("SCHITM", "Auto ELAINStopSmartConnection");
						nvcP2PComm.ELAINStopSmartConnection();
						smartConfig.active = false; 
						smartConfig.retryCount  = 0;
					 
					} 
					else	smartConfig.retryCount++;
		    	}
		    	else
		    	{
		    		if(smartConfig.retryCount > 20 ) 
					{		 				 				
		    			smartConfig.startSmartConnect(smartConfig.password, smartConfig.pendingKey);  
						smartConfig.retryCount  = 0;
					}
					else	smartConfig.retryCount++;
		    	} 
	    	} 
	  		// Counts the 40 ticks after a success before the OK text shows and save becomes
	  		// usable.
	  		if (successCountdown > 0) {
				successCountdown--;

				if (successCountdown == 0) { 
					progressText.setText(getResources().getString(R.string.str_WIFI_SetupOK)); 
					saveButton.setTextColor(getResources().getColor(R.color.clr_Blue));
					saveButton.setEnabled(true); 
  				 } 
			}

			// Idle (-1) or finished (0) runs stop here, so only the smart-connection and success
			// steps above run.
			if (configCountdown <= 0)
				return;

			int wifcfgStatus = nvcP2PComm.GetWIFIConfigStatus();
			Log.d("nvcP2PComm", "WifCfg Status:" + wifcfgStatus + ", WaitWifiCnnt:" + waitWifiConnect + ", Found :" + deviceFound );
			// Status 3 from GetWIFIConfigStatus, or a recorded device match when not waiting for
			// Wi-Fi, ends the run as a success and starts the 40-tick success countdown.
			if ( ( wifcfgStatus == 3 || !waitWifiConnect && deviceFound))  { 
				stopWifiConfig();
				smartConfig.stopSmartConnect();
				progressText.setText(getResources().getString(R.string.str_wificfged_waitcnnt));
				waitWifiConnect = false;
				configDone = true;
				successCountdown = 40; 
				configCountdown = -1;

				return;  
			} 
			configCountdown--;
			// e.g. the first tick moves the countdown from 180 to 179, giving progress 1.
			progressBar.setProgress(180 - configCountdown);
			
			// A device status search is restarted every fifth tick, at 175, 170 and so on, and
			// also at 0.
			if( (configCountdown %5) == 0 ) nvcP2PComm.StartSehP2PDeviceStatus(); 
			
			// Reaching 0 means a timeout: configuration stops, the start button is enabled again
			// and an error message is shown.
			if (configCountdown == 0) {
				smartConfig.stopSmartConnect();
				
				stopWifiConfig();  
				setupCamButton.setEnabled(true);
				progressText.setText(getResources().getString(R.string.str_WIFI_SetupError)); 
			} else {
					
				String info = String.format(getResources().getString(R.string.stralm_WIFICfgStart), configCountdown);
	  			progressText.setText(info); 	
			}
	}
	
}

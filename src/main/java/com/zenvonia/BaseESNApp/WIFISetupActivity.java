/*
 * Runs the first Wi-Fi setup step. A button sends the user to the system Wi-Fi settings. On
 * return, the activity checks whether the phone has joined a network whose SSID fits one of two
 * name patterns. On a match it starts WIFISetupNextActivity inside this activity group with
 * cfg_type set to cfgType, and embeds that window's decor view in connectLayout. Only the button
 * sets returnedFromSettings, so the first onResume after creation skips the check.
 */
package com.zenvonia.BaseESNApp;

import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvonia.myp2pcam.R;

public class WIFISetupActivity extends ActivityGroup implements View.OnClickListener {
	/**
	 * Set to 1 in onCreate and passed on unchanged as the cfg_type extra.
	 */
	private int cfgType = 0;
	private LinearLayout connectLayout;
	
	private Button  connectButton = null; 
	/**
	 * Set true when the settings screen is launched and not reset afterwards, so every later
	 * resume rechecks the SSID.
	 */
	private boolean returnedFromSettings = false;
    	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
         
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_wifisetup);
		
		cfgType = 1;

		
	    connectLayout = (LinearLayout) findViewById(R.id.m_layCnntAP);
	    connectButton =(Button)findViewById(R.id.btnCnntAP); 
	    connectButton.setOnClickListener(this);
	    returnedFromSettings = false;
		

   }

   @Override
   protected void onResume() {
	   super.onResume();
	   
	    Intent intent;
		String ssid = "";
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo.isConnected()) {
			WifiManager mng = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
			ssid = mng.getConnectionInfo().getSSID();
			int len = ssid.length();
			// getSSID may wrap the name in double quotes, which are stripped here, e.g. "\"Home\""
			// becomes Home.
			if (len > 2 && ssid.charAt(0) == '\"'
						&& ssid.charAt(len - 1) == '\"')
				ssid = ssid.substring(1, len - 1);
		}
		
		if (!returnedFromSettings)
			return;		//Not returned from system WIFI settings
		
		boolean isESHAP = false;
		// A name longer than 25 characters needs at least three dash-separated parts: a first part
		// longer than 3, a second of exactly 12 and a third of exactly 6 characters.
		if (ssid.length() > 25) {
			String[] dstrs = ssid.split("-");
			if (dstrs != null && dstrs.length >= 3
					&& dstrs[0].length() > 3 && dstrs[1].length() == 12
					&& dstrs[2].length() == 6)
				isESHAP = true;
		}
		else if ( ssid.length() == 15 )
		{
			// A 15-character name matches when it splits on underscores into at least three parts
			// and the first part equals ZGCS.
			String[] dstrs = ssid.split("_");
			if (dstrs != null && dstrs.length >= 3
					&& dstrs[0].length() > 3 && dstrs[0].equals("ZGCS"))
				isESHAP = true;
		}
		if (isESHAP) {
				intent = new Intent(WIFISetupActivity.this,
						WIFISetupNextActivity.class);
				intent.putExtra("cfg_type", cfgType);

				Window subActivity = getLocalActivityManager().startActivity(
						WIFISetupNextActivity.class.getSimpleName(), intent);
				View rootView = subActivity.getDecorView();
				// Old children are removed first, so repeated resumes leave one embedded view.
				connectLayout.removeAllViews();
				connectLayout.setVisibility(View.VISIBLE);
				connectLayout.addView(rootView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		}
    	
   }
   

   @Override
   protected void onDestroy() {
	    super.onDestroy();
   }
   
   @Override
   public void onClick(View v) {
		if (v == connectButton) {
			Intent intent;
			// API levels above 10 use the public settings action. Older levels address the
			// settings component by its class name.
			if (Build.VERSION.SDK_INT > 10) {
				intent = new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS);
			} else {
				intent = new Intent();
				ComponentName comp = new ComponentName(
						"com.android.settings",
						"com.android.settings.WirelessSettings");
				intent.setComponent(comp);
				intent.setAction("android.intent.action.VIEW");
			}
			// Set before launching, so the onResume that follows the return runs the SSID check.
			returnedFromSettings = true;
			startActivity(intent);
		} 
	} 
   
  

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	} 
    
}

/*
 * Lets the user choose a camera's PTZ speed on a five-step seek bar, each step labelled from
 * levelNames. The camera comes from the intent. When none resolves, CamSelDialog shows a picker
 * and then asks for the admin password, and the level is loaded only after the password is
 * accepted. loadLevel records originalLevel, which the back key compares with the seek bar to
 * decide whether to offer saving. OK sends the level with ptzMove and closes the screen only when
 * the camera is online and accepts it.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgPTZActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, CamSelDialog.CamSelListener
{
    Button okButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;
    
    private SeekBar levelSeekBar = null;
    private TextView levelLabel = null;
    
    private BeanCam cam = null;
	/**
	 * Null when the intent has no camera or its ID is 0, until the selector supplies one.
	 */
	private CamDevice device = null;
	
	/**
	 * Five labels indexed by seek bar progress, so progress must stay within 0..4.
	 */
	private String[] levelNames;
	/**
	 * Speed read by the last loadLevel; it is 0 while no level has been loaded.
	 */
	private int originalLevel;
	
	private CamSelDialog onlineHelper = new CamSelDialog();
	
	private Handler handler = new Handler() 
	{
		@Override
		public final void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				// Message 1 reloads the level on the handler's thread.
				case 1:
					loadLevel();
					break;
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_ptz);
        
        cam = (BeanCam) this.getIntent().getSerializableExtra("cam");
    	if(cam != null) {
    		if(cam.getID() != 0)
    			device = CamManager.getInstance().getCamById(cam.getID());
    	}
    	
        levelNames = new String[]{getString(R.string.str_level_highest), 
				getString(R.string.str_level_high),getString(R.string.str_level_normal), 
				getString(R.string.str_level_low),getString(R.string.str_level_lowest)};
        
        okButton = (Button) findViewById(R.id.btnOK);
		cancelButton = ((Button) findViewById(R.id.btnCancel));
		levelSeekBar = (SeekBar)findViewById(R.id.sekLevel);
		levelLabel = (TextView)findViewById(R.id.lbAlarmLevel);
		
		levelSeekBar.setOnSeekBarChangeListener(this);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		helpButton = (Button) findViewById(R.id.btnHelp);
		helpButton.setOnClickListener(this);
		helpButton.setVisibility(View.GONE);
		
		if(device != null)
			loadLevel();
		
		// Without a camera the selector opens; this activity receives the pick and password
		// results through the listener methods below.
		if (device == null) {
			String msg = getResources().getString(R.string.str_Cam_online);
			onlineHelper.showCameraSelector(msg, "", this, this, true);
		}
    }
    
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
    
	@Override
	public final void onCameraPicked(int camID) {

		// A negative ID is ignored.
		if (camID >= 0) {
			device = CamManager.getInstance().getCamById(camID);
			cam = device.camBean;
			// The level loads only once the password is accepted.
			onlineHelper.requestAdminPassword(this, device, this);
		}
	}

	@Override
	public final void onPickCancelled() {
		finish();
	}

	@Override
	public final void onPasswordAccepted() {
		loadLevel();
	}

	@Override
	public final void onPasswordRejected() {
		// A wrong password closes the screen without loading anything.
		Toast.makeText(getApplicationContext(),
				this.getString(R.string.stralm_PwdError), Toast.LENGTH_LONG)
				.show();
		finish();
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v == okButton) {
			boolean resp = false;
        	if(device != null) {
        		int progress = levelSeekBar.getProgress();
        		// 15 is passed along with the level; the speed is cached in devInfo only when the
        		// camera is online and ptzMove returns true.
        		if(device.isOnline() && device.ptzMove(15, progress)) {
        			device.devInfo.vdFrame_PTZSpeed = progress;
        			resp = true;
        		}
        	}
        	// On failure the screen stays open, so the user can retry or cancel.
        	if(resp)
        		finish();
			
		} else if(v == cancelButton) {
			finish();
		}
	}
	
	private void updateLevelLabel()
	{
		int level = levelSeekBar.getProgress();
		levelLabel.setText(levelNames[level]);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		updateLevelLabel();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id)
	{
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	
	public final void loadLevel()
	{
		if(device != null) {
			// Requests the video config and then reads getPTZSpeed straight away, so the bar shows
			// the value the device holds at this moment.
			device.requestVideoCfg();
			levelSeekBar.setProgress(device.getPTZSpeed());
			// Baseline for the unsaved-change check on the back key.
			originalLevel = device.getPTZSpeed();
			updateLevelLabel();
		}					
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int current = levelSeekBar.getProgress();
			// An unchanged level closes the screen immediately.
			if(current != originalLevel) {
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
						// Reject closes without sending anything to the camera.
						finish();
					}
				});

				Button btnSure = (Button) sureDialog.findViewById(R.id.btnSave);
				btnSure.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {

						sureDialog.dismiss();
						// Reuses the OK path, which finishes only on success; otherwise the alpha
						// reset below undims the still-open screen.
						CamCfgPTZActivity.this.onClick(okButton);
						
						setWindowAlpha(1.0f);
					}
				});

				sureDialog.show();
				WindowManager.LayoutParams layoutParams = sureDialog
						.getWindow().getAttributes();
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					layoutParams.width = (int) (this.getWindowManager()
							.getDefaultDisplay().getWidth() * 0.6);
				else
					layoutParams.width = (int) (this.getWindowManager()
							.getDefaultDisplay().getWidth() * 0.8);
				sureDialog.getWindow().setAttributes(layoutParams);
				// Dims the activity behind the dialog until the save button restores it.
				setWindowAlpha(0.6f);
			} else
				finish();
			
			flag = true;
		} else 
			flag = super.onKeyDown(keyCode, event);

		return flag;
	}
	
	private void setWindowAlpha(float alpha) 
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}	
}

// vim:ts=4:sw=4:nowrap

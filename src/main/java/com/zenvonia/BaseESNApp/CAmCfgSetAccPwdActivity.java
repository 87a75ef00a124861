/*
 * Changes a camera's account password: the old field is prefilled from "curr_pwd", the new
 * password must match the confirmation, and the CamDevice then performs the change and may reboot
 * the device.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

import java.io.Serializable;

/**
 * Changes the device account password. Expects a BeanCam under "cam", and the connection is looked
 * up by its ID only when that ID is non-zero; without a connection OK changes nothing.
 */
public class CAmCfgSetAccPwdActivity extends Activity implements View.OnClickListener {

	private String pwd;
	private EditText oldPwdEdit = null;
	private EditText newPwdEdit = null;
	private EditText confirmPwdEdit = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private BeanCam cam = null;
	private CamDevice camConnection = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cam_cfg_set_acc_pwd);

		cam = (BeanCam)getIntent().getSerializableExtra("cam");
		// The "cam" extra must be present, since getID is called on it directly.
		if( cam.getID() != 0 )
			camConnection = CamManager.getInstance().getCamById(cam.getID());

		Intent intent = getIntent();
		Serializable currPwd= intent.getSerializableExtra("curr_pwd");
    	if(currPwd != null){
    		pwd = (String)currPwd;
    	}
    	else pwd = "";

    	oldPwdEdit = (EditText) findViewById(R.id.edOldPwd);
    	newPwdEdit = (EditText) findViewById(R.id.edNewPwd);
    	confirmPwdEdit = (EditText) findViewById(R.id.edCfmPwd);
    	
		okButton = (Button) findViewById(R.id.btnOK);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		oldPwdEdit.setText(pwd);
	}

	@Override
	public void onClick(View view) {
		if( view == okButton ){
			boolean			finished = false;
			String oldPwd = oldPwdEdit.getText().toString();
			String newPwd = newPwdEdit.getText().toString();
			String cfmPwd = confirmPwdEdit.getText().toString();
			// Exact, case-sensitive comparison; a mismatch shows a toast and keeps the screen
			// open.
			if( newPwd.compareTo(cfmPwd) != 0 ){
		        showToast( getString(R.string.stralm_newpwd_err) );
			}
			else if( camConnection != null ){
				int ret = camConnection.changePassword( oldPwd, newPwd );
				// 0 means success: the screen closes, after a reboot request unless
				// isNoRebootNeeded is true.
				if( ret==0 ){
					finished = true;
					if( !camConnection.isNoRebootNeeded() ){
						camConnection.rebootDevice();
						showToast( getString(R.string.strfun_rebootdev) );
					}
				}
				else{
					// Below -1 shows the old-password error; -1 keeps the screen open without a
					// message.
					if( ret < -1 ){
				        showToast( getString(R.string.stralm_oldpwd_err) );
					}
				}
			}
			if( finished )
				finish();
		}
		else if( view == cancelButton ){
			finish();
		}
	}

	private void showToast(String str)
	{
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}
}

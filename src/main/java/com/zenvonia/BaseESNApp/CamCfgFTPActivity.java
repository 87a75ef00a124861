/*
 * Edits the FTP upload settings (server, port, user, password, directory) of the camera named in
 * the intent's "cam" extra and, when a server is set, tests them on the device. loadFields fills
 * the edit boxes from device.ftpCfg and snapshots it into ftpCfg. saveAndTest validates the port,
 * writes the boxes into device.ftpCfg, saves, and starts a test that polls every two seconds
 * through handler message 2 under a progress dialog. A test result arrives through onTestResult,
 * which posts message 3 to handleTestResult, and a pass lets the next poll finish the screen. Back
 * compares the edited values with the snapshot and offers Save or Reject.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataFtpCfg;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ObjectFieldUtils;

public class CamCfgFTPActivity extends Activity implements View.OnClickListener {

	private static CamCfgFTPActivity instance = null;
	private EditText serverEdit = null;
	private EditText portEdit = null;
	private EditText userEdit = null;
	private EditText pwdEdit = null;
	private EditText dirEdit = null;
	private TextView resultText = null;
	Button okButton = null;
	private Button cancelButton = null;
	private Button helpButton = null;
	private BeanCam cam = null;
	/**
	 * Snapshot of device.ftpCfg from the last loadFields; Back compares against it and Reject
	 * copies it back.
	 */
	P2PDataFtpCfg ftpCfg;
	CamDevice device = null;
	private ObjectFieldUtils helper;
	/**
	 * testPassed and countdown drive pollTestProgress: while a test runs, countdown is the number
	 * of polls left; after a pass it is set to 1 so the next poll finishes the screen.
	 */
	private boolean testPassed = false;
	private int countdown = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Message 1 reloads the boxes, 2 runs one test poll, 3 handles a test result.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				loadFields();
				return;
			case 2:
				pollTestProgress();
				return;
			case 3:
				handleTestResult();
				return;
			default:
				return;
			}			
		}
	};
	
	/**
	 * Cancelling the wait dialog clears it and zeroes countdown, so the next poll finds no dialog
	 * and stops polling.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialog) {
			dismissProgress();
		}
	};
	
	public static CamCfgFTPActivity getInstance() {
		return instance;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cam_cfg_ftp);

		cam = (BeanCam) this.getIntent().getSerializableExtra("cam");
		if (cam.getID() != 0) {
			device = CamManager.getInstance().getCamById(cam.getID());
		}

		this.serverEdit = (EditText)findViewById(R.id.edFTPSev);
		this.portEdit = (EditText)findViewById(R.id.edFTPPort);
		this.userEdit = (EditText)findViewById(R.id.edFTPUser);
		this.pwdEdit = (EditText)findViewById(R.id.edFTPPwd);
		this.dirEdit = (EditText)findViewById(R.id.edFTPDir);
		this.resultText = (TextView)findViewById(R.id.lbTestRes);

    	this.okButton = (Button) findViewById(R.id.btnOK);
    	this.cancelButton = (Button) findViewById(R.id.btnCancel);
    	this.helpButton = (Button) findViewById(R.id.btnHelp);

        this.okButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.helpButton.setVisibility(View.GONE);
		this.resultText.setText("");
        // The boxes show what device.ftpCfg holds now; onDataChanged for this device fills them
        // again later.
        if (device != null) {
            device.requestFtpCfg();
            this.loadFields();
        }
        CamCfgFTPActivity.instance = this;
	}

	protected void onDestroy() {
		// A running FTP test ends with the screen: its dialog closes and its queued poll goes.
		dismissProgress();
		handler.removeMessages(2);
		CamCfgFTPActivity.instance = null;
		super.onDestroy();
	}

	public void onClick(View view) {
		if (view == this.okButton) {
			this.saveAndTest();
		} else if (view == this.cancelButton) {
			this.finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	int port;
        	// Without a device there is nothing to compare or save.
        	if (device == null) {
        		finish();
        		return true;
        	}
        	String val = this.portEdit.getText().toString();
        	// An empty port falls back to 25, as in saveAndTest; an unparsable one keeps the
        	// current value.
        	port = 25;
        	if ( val.length() > 0 ) {
        		try {
        			port = Integer.parseInt(val);
        		} catch (NumberFormatException e) {
        			port = device.ftpCfg.Port;
        		}
        	}
        	// The boxes are written into the live config the same way saveAndTest does, so the
        	// comparison below sees every edit; ports outside 1 to 32767 are not rejected here.
        	device.ftpCfg.FTPServer = this.serverEdit.getText().toString().trim();
    		device.ftpCfg.Port = port;
    		device.ftpCfg.User = this.userEdit.getText().toString();
    		device.ftpCfg.Pwd = this.pwdEdit.getText().toString();
    		device.ftpCfg.Dir = this.dirEdit.getText().toString();
    		// Tag is 1 only when the trimmed server name has more than one character: "ftp.lan"
    		// gives 1, while "" or "x" gives 0.
    		if ( device.ftpCfg.FTPServer.length() > 1 )
    			device.ftpCfg.Tag = 1;
    		else
    			device.ftpCfg.Tag = 0;
			// Ask whether to save before leaving when the settings were changed
			if ( !ObjectFieldUtils.fieldsEqual(this.ftpCfg, device.ftpCfg) ) {
				final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.lay_alertdialog_green);
				dialog.setCancelable(false);
				Button btn = (Button)dialog.findViewById(R.id.btnReject);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						dialog.dismiss();
						// Restores the snapshot into the live config, undoing the writes above,
						// then leaves.
						ObjectFieldUtils.copyFields(ftpCfg, device.ftpCfg);
						finish();
					}
				});
				btn = (Button)dialog.findViewById(R.id.btnSave);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						dialog.dismiss();
						// Runs saveAndTest; if the port is invalid it shows a toast and the screen
						// stays open.
						CamCfgFTPActivity.this.onClick(okButton);
						setWindowAlpha(1.0f);
					}
				});
				dialog.show();
				// 60 percent of the display width in landscape, 80 percent otherwise.
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);}
				else {
					params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
				}
				dialog.getWindow().setAttributes(params);
				setWindowAlpha(0.6f);
			}else {
				finish();
			}
		    return true;
        }
        return super.onKeyDown(keyCode, event);
	}

	private void setWindowAlpha(float alpha){
		WindowManager.LayoutParams params = getWindow().getAttributes();
		 params.alpha = alpha;
		getWindow().setAttributes(params);
	}

	public final void loadFields() {
		if (device != null) {
			this.serverEdit.setText(device.ftpCfg.FTPServer);
			this.portEdit.setText(String.format("%d", device.ftpCfg.Port));
			this.userEdit.setText(device.ftpCfg.User);
			this.pwdEdit.setText(device.ftpCfg.Pwd);
			this.dirEdit.setText(device.ftpCfg.Dir);
			// The snapshot is copied after the boxes are filled, from the same config.
			if ( this.ftpCfg == null )
				this.ftpCfg = new P2PDataFtpCfg();
			if ( this.helper == null )
				this.helper = new ObjectFieldUtils();
			ObjectFieldUtils.copyFields(device.ftpCfg, this.ftpCfg);
	    }
	}
	
	/**
	 * Zeroing countdown along with the dialog makes a pending poll stop rather than time out; with
	 * no dialog up it does nothing, countdown included.
	 */
	final void dismissProgress() {
		if (this.progressDialog != null) {
			this.countdown = 0;
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	/**
	 * After a pass, counts countdown down and finishes at 0, so the 1 set by handleTestResult
	 * finishes on the next poll. While testing, polling stops once the dialog is gone, an offline
	 * device ends it with a failure toast, and otherwise it queries the result again and
	 * reschedules, timing out when countdown reaches 0. From 200, 200 polls reschedule and the
	 * 201st, about 400 seconds after the start, reports the timeout.
	 */
	public final void pollTestProgress() {
		if (this.testPassed) {
			if (this.countdown > 0) {
				this.countdown--;
				if (this.countdown == 0) {
					finish();
				} else {
					Message msg = Message.obtain();
					msg.what = 2;
					handler.sendMessageDelayed(msg, 2000);
				}
			}
		}else 
			if (this.progressDialog == null) {
		} else if (!device.isOnline()) {
			dismissProgress();
			showToast(getString(R.string.str_oper_failed));
		} else {
			device.queryFtpTestResult();
			if (this.countdown <= 0) {
				dismissProgress();
				showToast(getString(R.string.stralm_oper_timeout));
			} else {
				Message msg = Message.obtain();
				msg.what = 2;
				handler.sendMessageDelayed(msg, 2000);
				this.countdown--;
			}
		}
	}
	
	 private void showToast(String message)
	    {
	        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    }

	private boolean saveAndTest() {
    	int port;
		if (device == null) {
			return false;
		}
		try {
			String val = this.portEdit.getText().toString();
			// Empty means 25 and only 1 to 32767 is accepted, so "0", "70000" or "abc" shows the
			// port error and returns false before anything is written.
			if (val.length() > 0) {
				port = Integer.parseInt(val);
				if (port <= 0 || port > 32767) {
					showToast(getString(R.string.str_port_error));
					return false;
				}
			}else {
				port = 25;
			}
		} catch (Exception ex) {
			showToast(getString(R.string.str_port_error));
			return false;
		}
		device.ftpCfg.FTPServer = this.serverEdit.getText().toString().trim();
		device.ftpCfg.Port = port;
		device.ftpCfg.User = this.userEdit.getText().toString();
		device.ftpCfg.Pwd = this.pwdEdit.getText().toString();
		device.ftpCfg.Dir = this.dirEdit.getText().toString();
		if ( device.ftpCfg.FTPServer.length() > 1 )
			device.ftpCfg.Tag = 1;
		else
			device.ftpCfg.Tag = 0;
		// With Tag 0 a successful save finishes at once with no test; with Tag 1 the test starts
		// only if the device is online. True is returned for any successful save, tested or not.
		if (device.saveFtpCfg()) {
        	if ( device.ftpCfg.Tag == 0 ) {
        		showToast(getString(R.string.str_oper_ok));
        		this.finish();
        	} else {
	            // Any earlier wait dialog is closed first so the check below can open a fresh one.
	            dismissProgress();
	            if (this.progressDialog == null && device != null && device.isOnline()) {
	            	testPassed = false;
	            	// 200 polls at two seconds each bound the wait to about 400 seconds.
	            	countdown = 200;
	                Message msg = Message.obtain();
	                msg.what = 2;
	                handler.sendMessageDelayed(msg, 2000);
	                device.queryFtpTestResult();
	                this.progressDialog = ProgressDialog.show(this, this.device.camBean.getName(), getString(R.string.str_ftp_test_wait),
	                        true, true, cancelListener);
	            }
        	}
        	return true;
        }
		return false;
	}
	
    /**
     * Only this device's ID triggers a reload, posted as message 1 to run on the handler's thread.
     */
    public final void onDataChanged(int sessionId)
    {
        if (this.device != null && sessionId == this.device.getId()) {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
        
    }

    final void handleTestResult()
    {
        // 0 changes nothing; 1 is a pass; any other value is a failure whose message is shown in
        // the result label and in a toast.
        if (this.device.ftpTestResult.Result != 0) {
            if (this.device.ftpTestResult.Result == 1) {
               dismissProgress();
               testPassed = true;
               // A poll still queued then sees countdown 1 and finishes the screen.
               countdown = 1;
               showToast(getString(R.string.str_oper_ok));
            }
            else {
               dismissProgress();
               resultText.setText(device.ftpTestResult.Msg);
               showToast(device.ftpTestResult.Msg);
            }
        }
    }
    
    /**
     * Other devices' IDs are ignored; the result is handled through message 3 on the handler's
     * thread.
     */
    public final void onTestResult(int sessionId)
    {
        if (this.device != null && sessionId == this.device.getId()) {
            handler.sendEmptyMessage(3);
        }
    }
}

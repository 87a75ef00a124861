/*
 * Lets the user pick one of four PIR work modes, stored as 0 to 3 in device.devIPInfo, for the
 * camera found by the ID in the intent's "cam" extra. loadWorkMode checks the radio for the
 * device's current value and copies device.devIPInfo into the devInfo snapshot, and saveWorkMode
 * writes the checked radio back into the live object. OK saves it with saveMiscConfig and, for an
 * online device, closes the screen two seconds later through handler message 3. Back compares the
 * live object with the snapshot and offers Save or Reject. onDataChanged posts message 1 so new
 * data for a matching device is reloaded on the handler's thread.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataDevIPInfor;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ObjectFieldUtils;

public class CamCfgES90PirMode extends Activity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before the
     * screen is built or after it is destroyed; the Reject button finishes the screen through it.
     */
    static CamCfgES90PirMode instance = null;
    Button okButton = null;
    private Button cancelButton = null;
    
    private RadioGroup workModeGroup;
    
    CamDevice device = null;
    private BeanCam cam = null;
    
    private RadioButton pirTestRadio = null;
    private RadioButton pirAuto2Radio = null;
    private RadioButton pirAuto6Radio = null;
    private RadioButton pirD2DRadio = null;
    
    /**
     * Copy of device.devIPInfo taken by loadWorkMode and after each successful save; Back compares
     * the live object against it to detect an unsaved change, and Reject copies it back to undo
     * one.
     */
    P2PDataDevIPInfor devInfo;
    ObjectFieldUtils helper = null;

    private ProgressDialog progressDialog = null;
    /**
     * Message 1 reloads the mode from the device; message 3, posted two seconds after a save,
     * closes the progress dialog and finishes the screen. Other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                	loadWorkMode();
                    return;
                case 3:
                    if (progressDialog != null) {
                    	progressDialog.dismiss();
                        progressDialog = null;
                    }
                    finish();
                    return;
                default:
                	 return;
            }
        }
    };
    /**
     * Only closes the dialog; the message 3 queued with it still arrives and finishes the screen.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };

    public static CamCfgES90PirMode getInstance() {
        return instance;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_es90pir);

        // A missing extra or an ID of 0 leaves device null: nothing is loaded, OK saves nothing
        // and Back just finishes.
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        if (cam != null && cam.getID() != 0) {
        	device = CamManager.getInstance().getCamById(cam.getID());
        }

        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        
        
        workModeGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        // The group's handler below is empty; the choice is read from the buttons only when saving
        // or leaving.
        workModeGroup.setOnCheckedChangeListener(this);
        pirTestRadio = (RadioButton) findViewById(R.id.rdPirTest);
        pirAuto2Radio = (RadioButton) findViewById(R.id.rdPirAuto2);
        pirAuto6Radio = (RadioButton) findViewById(R.id.rdPirAuto6);
        pirD2DRadio = (RadioButton) findViewById(R.id.rdPirD2D);
        
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // loadWorkMode shows what device.devIPInfo holds right now; a later onDataChanged for this
        // device reloads it.
        if (device != null) {
            device.requestDevParams();
            loadWorkMode();
        }
        instance = this;
    }

    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Stays false unless saveMiscConfig returns true, so the snapshot is refreshed only after
        // a save that succeeded, and a failed one still counts as unsaved on Back.
        boolean success = false;
        if (view == this.okButton) {
            if (device != null) {
            	// The radio choice has to reach device.devIPInfo before saveMiscConfig runs.
            	saveWorkMode();
                if (device.saveMiscConfig()) {
                    success = true;
                    String opMsg = getString(R.string.str_cfgalm_saving);
                    // The close-after-two-seconds path runs only for an online device with no
                    // progress dialog already up; an offline device that saves keeps the screen
                    // open.
                    if (progressDialog == null && device != null && device.isOnline()) {
                        Message msg = Message.obtain();
                        msg.what = 3;
                        handler.sendMessageDelayed(msg, 2000);
                        progressDialog = ProgressDialog.show(this, "", opMsg, true, true, cancelListener);
                    }
                }

            }
            if (success) {
            	// device is non-null here because success needs it; the snapshot now matches what
            	// was saved, so Back leaves without asking.
            	ObjectFieldUtils.copyFields(device.devIPInfo, devInfo);
            }
        } else if (view == this.cancelButton) {
            finish();
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Without a device there is nothing to compare or save.
            if (device == null) {
                finish();
                return true;
            }
            if (devInfo == null) {
            	devInfo = new P2PDataDevIPInfor();
            }
            if (helper == null) {
                helper = new ObjectFieldUtils();
            }
            // Writes the radio choice into the live object first, so a changed radio makes it
            // differ from the snapshot: with the snapshot holding 1 and pirAuto6 checked, the live
            // value becomes 2 and the dialog appears.
            saveWorkMode();
            // Ask whether to save before leaving when the settings were changed
            if (!ObjectFieldUtils.fieldsEqual(devInfo, device.devIPInfo)) {
                final Dialog dialog = new Dialog(this,
                		android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.lay_alertdialog_green);
                dialog.setCancelable(false);
                Button button = (Button) dialog.findViewById(R.id.btnReject);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        dialog.dismiss();
                        // Restores the snapshot into the live object, undoing the value
                        // saveWorkMode just wrote, before finishing.
                        ObjectFieldUtils.copyFields(devInfo, device.devIPInfo);
                        CamCfgES90PirMode.getInstance().finish();
                    }
                });

                button = (Button) dialog.findViewById(R.id.btnSave);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        dialog.dismiss();
                        // Runs the OK path, which may itself finish the screen two seconds later,
                        // and undoes the dimming.
                        CamCfgES90PirMode.this.onClick(okButton);
                        setWindowAlpha(1.0f);
                    }
                });
                dialog.show();
                // The dialog takes 60 percent of the display width in landscape and 80 percent
                // otherwise; a 1080-pixel-wide portrait display gives 864.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
                } else {
                    params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
                }
                dialog.getWindow().setAttributes(params);
                // Dims this activity while the dialog is up; Save sets it back to full opacity.
                setWindowAlpha(0.6f);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        getWindow().setAttributes(params);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Refreshes the device's data, then checks the radio for the stored mode; a value outside 0 to
     * 3 leaves the current check as it was. The snapshot is copied last, from the same object the
     * radios were set from.
     */
    public final void loadWorkMode() {

        if (device != null) {
            device.refreshFunInfo();
            
            switch (device.devIPInfo.getES90PirWorkMode()) {
				case 0:
					pirTestRadio.setChecked(true);
					break;
				case 1:
					pirAuto2Radio.setChecked(true);
					break;
				case 2:
					pirAuto6Radio.setChecked(true);
					break;
				case 3:
					pirD2DRadio.setChecked(true);
					break;
			}

            if (devInfo == null) {
            	devInfo = new P2PDataDevIPInfor();
            }
            if (helper == null) {
                helper = new ObjectFieldUtils();
            }
            ObjectFieldUtils.copyFields(device.devIPInfo, devInfo);
        }
    }
    
    /**
     * Dereferences device, so callers check it first. With no radio checked the stored mode is
     * left unchanged.
     */
    private void saveWorkMode() {
        if (pirTestRadio.isChecked())
        	device.devIPInfo.setES90PirWorkMode(0);
        else if (pirAuto2Radio.isChecked())
        	device.devIPInfo.setES90PirWorkMode(1);
        else if (pirAuto6Radio.isChecked())
        	device.devIPInfo.setES90PirWorkMode(2);
        else if (pirD2DRadio.isChecked())
        	device.devIPInfo.setES90PirWorkMode(3);
	}


    /**
     * Ignores other devices' IDs; the reload is posted as message 1 so it runs on the handler's
     * thread instead of the caller's.
     */
    public final void onDataChanged(int sessionId) {
        if (device != null && sessionId == device.getId()) {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }

    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}
}

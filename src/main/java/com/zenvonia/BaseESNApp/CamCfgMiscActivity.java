/*
 * Loads the camera named by the intent's bean, asks the device for its parameters and sets both
 * spinners from camera.devIPInfo, keeping the raw WorkLed value for comparison. OK writes the two
 * spinner positions into devIPInfo and calls saveMiscConfig; if that succeeds and the camera is
 * online, a progress dialog shows and a delayed handler message closes the screen after one
 * second. Back compares the spinners with the device values and, on a difference, offers Save,
 * which runs the OK path, or Discard. Outside code can reach the open screen through getInstance
 * and call onCameraStatus, which posts a refresh to the handler.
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
import android.widget.ImageView;
import android.widget.Spinner;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * Edits the work-LED mode (Off, On, Flash = 0..2) and the mains frequency (Disabled, 50 Hz, 60 Hz
 * = 0..2). Spinner positions are written straight into devIPInfo, so the label order must match
 * these values.
 */
public class CamCfgMiscActivity extends Activity implements  View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no screen is
     * open.
     */
    private static CamCfgMiscActivity instance = null;

    private Spinner workLedSpinner = null;
    private Spinner frequencySpinner = null;
    private String[] workLedLabels, frequencyLabels;
    private ArrayAdapter workLedAdapter, frequencyAdapter;
    /**
     * Raw WorkLed from the last refreshSelection, before clamping, compared on Back.
     */
    private int savedWorkLed;

    Button okButton = null;
    private Button cancelButton = null;

    private Button helpButton = null;
    private ImageView backButton = null;

    private BeanCam cam = null;
    private CamDevice camera = null;
    private ProgressDialog savingDialog = null;

    public static CamCfgMiscActivity getInstance() { return instance; }

    /**
     * Cancelling only drops the dialog; the delayed message still closes the screen.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if(savingDialog != null) {
                savingDialog.dismiss();
                savingDialog = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_cam_cfg_misc);

        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        // An ID of 0 leaves camera null, so the spinners stay at position 0 and OK does nothing.
        if (cam.getID() != 0)
            camera = CamManager.getInstance().getCamById(cam.getID());

        // Label order is value order: index 0 Off, 1 On, 2 Flash.
        workLedLabels = new String[] {getString(R.string.str_Off),getString(R.string.str_On),
                getString(R.string.str_Flash)};
        workLedAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, workLedLabels);
        //frequency
        frequencyLabels = new String[] {getString(R.string.str_Frq_Disabled),getString(R.string.str_Frq_50HZ),
                getString(R.string.str_Frq_60HZ)};
        frequencyAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, frequencyLabels);

        okButton = (Button) findViewById(R.id.btnOK);

        cancelButton = (Button) findViewById(R.id.btnCancel);

        helpButton = (Button) findViewById(R.id.btnHelp);

        workLedSpinner = (Spinner) findViewById(R.id.selWorkLed);
        frequencySpinner = (Spinner) findViewById(R.id.selPwrFrq);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        helpButton.setVisibility(View.GONE);

        backButton = (ImageView) findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(this);

        workLedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        workLedSpinner.setAdapter(workLedAdapter);
        //frequency
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Adapters are attached before refreshSelection, so setSelection has items to select.
        frequencySpinner.setAdapter(frequencyAdapter);

        if(camera != null) {
            // The spinners show the values already held; a later onCameraStatus refreshes them.
            camera.requestDevParams();
            refreshSelection();
        }

        instance = this;

    }

    @Override
    protected void onDestroy() {
        instance = null;

        super.onDestroy();
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:
                    refreshSelection();
                    break;
                case 2: // Ensure the progress is displayed for a minimal period of time
                {
                    if(savingDialog != null) {
                        savingDialog.dismiss();
                        savingDialog = null;
                    }
                    // Queued 1000 ms after a save, so the screen closes even if the dialog was
                    // cancelled.
                    finish();
                }
                break;

            }

        }
    };


    @Override
    public void onClick(View v)
    {
        if(v == okButton)
        {
            if(camera != null)
            {
                // Positions go straight into the device fields, so a WorkLed of 5, shown as 2, is
                // saved as 2.
                camera.devIPInfo.WorkLed = workLedSpinner.getSelectedItemPosition();
                camera.devIPInfo.PwrFrq = frequencySpinner.getSelectedItemPosition();
                // On false nothing is shown and the screen stays open.
                if(camera.saveMiscConfig())
                {
                    String savingPrompt = getString(R.string.str_cfgalm_saving);

                    if (savingDialog == null) {
                        // With the camera offline there is no dialog and no delayed finish.
                        if (camera != null && camera.isOnline()) {
                            Message msg = Message.obtain();
                            msg.what = 2;
                            handler.sendMessageDelayed(msg, 1000);
                            savingDialog = ProgressDialog.show(this, "", savingPrompt, true, true, cancelListener);
                        }
                    }
                }
            }
        }
        else if(v == cancelButton)
        {
            // Leaves without writing; devIPInfo changes only on OK.
            finish();
        }

        else if(v == backButton) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both choices are compared against the raw device values. An out-of-range WorkLed
            // such as 5 (shown as 2) always prompts.
            if (camera != null && (savedWorkLed != workLedSpinner.getSelectedItemPosition() || camera.devIPInfo.PwrFrq != frequencySpinner.getSelectedItemPosition())) {
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.lay_alertdialog_green);
                // Not cancelable, so the user must pick Save or Discard.
                dialog.setCancelable(false);

                Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
                btnReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Nothing was written to devIPInfo, so closing is enough to discard.
                        finish();
                    }
                });
                Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // If the save fails or the camera is offline, the screen stays open and
                        // its opacity is restored.
                        CamCfgMiscActivity.this.onClick(okButton);
                        WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                        lp1.alpha = 1.0f;
                        getWindow().setAttributes(lp1);
                    }
                });
                dialog.show();
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The prompt takes 60% of the display width in landscape and 80% in portrait.
                    lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
                } else {
                    lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
                }
                dialog.getWindow().setAttributes(lp);
                WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                // The screen behind stays dimmed until Save restores it or Discard closes it.
                lp1.alpha = 0.6f; //0.0-1.0
                getWindow().setAttributes(lp1);
            } else {
                // With no camera or no difference, Back just closes.
                finish();
            }
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }

        return retValue;
    }

    /**
     * Any value outside 0 to 2 maps to 2, the last item: -1 and 7 both give 2, and 0 to 2 pass
     * unchanged.
     */
    private static int clamp(int value)
    {
        if(value < 0 || value > 2)
            value = 2;
        return value;
    }

    public void refreshSelection()
    {
        if(camera != null)
        {
            workLedSpinner.setSelection(clamp(camera.devIPInfo.WorkLed));
            frequencySpinner.setSelection(clamp(camera.devIPInfo.PwrFrq));
            // Kept unclamped, so an out-of-range device value still differs from the shown
            // position on Back.
            savedWorkLed = camera.devIPInfo.WorkLed;
        }

    }
    public void onCameraStatus(int camId)
    {
        // Status for other cameras is ignored; posting message 1 instead of calling
        // refreshSelection directly makes the refresh run on the thread whose looper the handler
        // was built with.
        if(camera != null && camId == camera.getId())
        {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

}

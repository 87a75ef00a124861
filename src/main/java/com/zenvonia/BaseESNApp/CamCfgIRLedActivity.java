/*
 * Loads the camera named in the intent, or asks for one through a selector and an admin-password
 * prompt, then refreshView fills the radios, threshold bar and schedule buttons from
 * camera.devStatus and snapshots it into savedConfig. The schedule is kept as 96 quarter-hour bits
 * in three int masks; parseSchedule reads them back as one start/end pair, and saveSchedule and
 * applySchedule encode that pair again. Each time pick re-encodes the masks at once through
 * applySchedule, while OK and Back write the on-screen mode, threshold and schedule into devStatus
 * before sending or comparing. A successful save shows a progress dialog and closes the screen
 * through a delayed handler message.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataIRLedConfig;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ObjectFieldUtils;
import com.zenvonia.p2pComm.tools.QuarterHourTimePickerDialog;

import java.util.Calendar;

/**
 * Edits a camera's IR LED setup: off (IRLED_Config 0), automatic with a light-detection threshold
 * (1), or a daily time window (2). Edits go into camera.devStatus and are sent by
 * saveIRLedConfig. savedConfig holds the last loaded or saved copy, so Back can tell whether
 * anything changed.
 */
public class CamCfgIRLedActivity extends Activity implements  View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        CamSelDialog.CamSelListener {

    /**
     * Set in onCreate and cleared in onDestroy; the Discard button of the Back prompt finishes the
     * activity through it.
     */
    static CamCfgIRLedActivity instance = null;

    Button okButton = null;
    private Button cancelButton = null;

    private SeekBar levelBar = null;
    private TextView levelLabel = null;
    private Button helpButton = null;

    private BeanCam cam = null;
    /**
     * Live device looked up by ID; its devStatus is the config being edited and is what
     * saveIRLedConfig sends.
     */
    CamDevice camera = null;

    // Extended detection range: IR_DetLow above 100, mapped to seek bar 0-99
    private boolean extendedRange = false;

    /**
     * Runs camera selection and the admin-password prompt, answering through onCameraPicked,
     * onPickCancelled, onPasswordAccepted and onPasswordRejected.
     */
    private CamSelDialog waitHelper = new CamSelDialog();
    private RadioButton closeRadio = null;
    private RadioButton autoRadio = null;
    private RadioButton schRadio = null;

    private Button startTimeButton = null;
    private Button endTimeButton = null;

    private RadioGroup radioGroup;
    private LinearLayout autoLayout = null;
    private LinearLayout schLayout = null;

    ObjectFieldUtils irLedTool = null;

    /**
     * Non-null while the post-save progress dialog is up; a second OK in that time opens no second
     * dialog and queues no second delayed finish.
     */
    private ProgressDialog savingDialog = null;
    /**
     * Tells the one time-set listener whether the picked time belongs to the start or the end
     * pair.
     */
    boolean pickingStart = true;
    /**
     * The single schedule window, filled from the masks by parseSchedule and turned back into
     * masks by saveSchedule or applySchedule.
     */
    int startHour, startMinute, endHour, endMinute;
    /**
     * True when the masks decode to one window or once the user has picked a time; gates writing
     * the schedule on OK and on Back.
     */
    boolean hasSchedule;

    /**
     * Copy of devStatus from the last refreshView or successful OK; Back compares against it, and
     * Cancel and Discard copy it back.
     */
    P2PDataIRLedConfig savedConfig;
    /**
     * 0, 1 or 2 for the checked radio, kept by the group listener and written into IRLED_Config on
     * Back.
     */
    private int selectedMode;

    private void pickTime(boolean isStart) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(System.currentTimeMillis());

        // The picker opens at the time currently held for that end.
        int hour = isStart ? startHour : endHour;
        int minute = isStart ? startMinute : endMinute;
        pickingStart = isStart;

        TimePickerDialog.OnTimeSetListener whenTimeSet = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                if (pickingStart) {
                    startHour = hour;
                    startMinute = minute;
                } else {
                    endHour = hour;
                    endMinute = minute;
                }
                hasSchedule = true;
                // Re-encoding and re-parsing makes the button show the time as it is stored in
                // quarter-hour slots; if start now equals end, a toast is shown and the masks stay
                // as they were.
                applySchedule();
            }
        };
        QuarterHourTimePickerDialog tp = new QuarterHourTimePickerDialog(this, whenTimeSet, hour, minute, true);
        tp.show();
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call stays above it.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_cam_cfg_irled);

        // A missing bean or an ID of 0 leaves camera null, which sends the user to the camera
        // selector below.
        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        if (cam != null && cam.getID() != 0)
            camera = CamManager.getInstance().getCamById(cam.getID());

        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        levelBar = (SeekBar) findViewById(R.id.sekLevel);
        levelLabel = (TextView) findViewById(R.id.lbAlarmLevel);
        levelBar.setOnSeekBarChangeListener(this);

        autoLayout = (LinearLayout)findViewById(R.id.layIRAuto);
        schLayout = (LinearLayout)findViewById(R.id.laySch);

        radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
        radioGroup.setOnCheckedChangeListener(this);

        closeRadio = (RadioButton)findViewById(R.id.rdClose);
        autoRadio = (RadioButton)findViewById(R.id.rdAuto);
        schRadio = (RadioButton)findViewById(R.id.rdSch);

        startTimeButton = (Button)findViewById(R.id.btnStartTime);
        endTimeButton = (Button)findViewById(R.id.btnEndTime);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        autoRadio.setOnCheckedChangeListener(this);
        closeRadio.setOnCheckedChangeListener(this);
        schRadio.setOnCheckedChangeListener(this);

        startTimeButton.setOnClickListener(this);
        endTimeButton.setOnClickListener(this);

        helpButton = (Button) findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);
        helpButton.setVisibility(View.GONE);

        if(camera != null)
        {
            // Asks the device for fresh settings. Meanwhile refreshView shows the values already
            // held in camera.devStatus.
            camera.requestDevStatus();
            refreshView();
        }

        instance = this;

        if(camera == null)
        {
            String txtDevWait = getResources().getString(R.string.str_Cam_online);
            // The choice comes back through onCameraPicked, or onPickCancelled, which closes the
            // screen.
            waitHelper.showCameraSelector(txtDevWait, "", this, this, true);
        }

    }

    @Override
    protected void onDestroy() {
        instance = null;

        super.onDestroy();
    }

    @Override
    public void onCameraPicked(int camId) {
        // A negative ID leaves camera unset.
        if(camId >= 0)
        {
            camera = CamManager.getInstance().getCamById(camId);
            cam = camera.camBean;
            // The view is filled only after the password is accepted, in onPasswordAccepted.
            waitHelper.requestAdminPassword(this, camera, this);

        }
    }

    @Override
    public void onPickCancelled() {
        finish();
    }

    @Override
    public void onPasswordAccepted() {
        // First fill for a picked camera; this also takes the savedConfig snapshot.
        refreshView();
    }

    @Override
    public void onPasswordRejected() {

        Toast.makeText(getApplicationContext(), getString(R.string.stralm_PwdError), Toast.LENGTH_LONG).show();
        // A wrong password closes the screen without touching the config.
        finish();
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // Reloads the view from devStatus and takes a new snapshot.
                case 1:
                    refreshView();
                    break;
                case 3: // Ensure the progress is displayed for a minimal period of time
                {
                    if(savingDialog != null) {
                        savingDialog.dismiss();
                        savingDialog = null;
                    }
                    // Queued 2000 ms after a save, so the screen closes even if the dialog was
                    // cancelled first.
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
            // Cleared when the schedule is refused, there is no camera or saveIRLedConfig fails;
            // only a true result refreshes the snapshot.
            boolean saved = true;

            if(camera != null)
            {
                // Radios are checked in the order Off, Auto, Schedule; with none checked,
                // IRLED_Config keeps its value.
                if(closeRadio.isChecked()){
                    camera.devStatus.IRLED_Config = 0;
                }else if(autoRadio.isChecked()){
                    camera.devStatus.IRLED_Config = 1;
                    saveDetectLevel();
                }else if(schRadio.isChecked()){
                    // Start must differ from end: 06:00 to 06:00 would encode as no slots at all,
                    // so the save is refused with a toast.
                    if(hasSchedule && (startHour != endHour || startMinute != endMinute)) {
                        camera.devStatus.IRLED_Config = 2;
                        saveSchedule();
                    }else {
                        saved = false;
                        showToast(getString(R.string.str_AlmIRSchTime));
                    }
                }

                if(saved)
                {
                    // On false, the edits stay in devStatus but the snapshot is not updated, so
                    // Back still reports changes.
                    if(camera.saveIRLedConfig())
                    {
                        String savingPrompt = getString(R.string.str_cfgalm_saving);

                        if (savingDialog == null) {
                            // With the camera offline there is no progress dialog and no delayed
                            // finish, so the screen stays open.
                            if (camera != null && camera.isOnline()) {
                                Message msg = Message.obtain();
                                msg.what = 3;
                                handler.sendMessageDelayed(msg, 2000);
                                savingDialog = ProgressDialog.show(this, "", savingPrompt, true, true, cancelListener);
                            }
                        }
                    }
                    else
                        saved = false;
                }
            }else
                saved = false;

            if(saved) {
                // Makes the sent config the new baseline, so a later Back finds nothing changed.
                ObjectFieldUtils.copyFields(camera.devStatus, savedConfig);
            }
        }
        else if(v == cancelButton)
        {
            // Drops the edits already written into the live config, as Discard does.
            if(camera != null)
                ObjectFieldUtils.copyFields(savedConfig, camera.devStatus);
            finish();
        }

        else if(v == startTimeButton) {
            pickTime(true);
        }
        else if(v == endTimeButton) {
            pickTime(false);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The label shows the raw 0 to 99 bar position, not the device threshold.
        updateLevelText();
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
    public void onCheckedChanged(RadioGroup group, int checkedId){
        // Also fires for the setChecked calls in refreshView, so selectedMode follows the device
        // mode after loading.
        switch (checkedId){
            case R.id.rdClose:
                selectedMode = 0;
                break;
            case R.id.rdAuto:
                selectedMode= 1;
                break;
            case R.id.rdSch:
                selectedMode= 2;
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Fires for each radio that toggles, both the one unchecked and the one checked.
        updateVisibility();
    }

    private void updateLevelText()
    {
        int level = levelBar.getProgress();
        levelLabel.setText(String.format("%d", level));
    }

    /**
     * Turns the 96 mask bits into one window; bit k stands for k*15 minutes after midnight.
     */
    private void parseSchedule()
    {
        // Starting from zero means a window with no rising edge after slot 0 keeps a start of
        // 00:00.
        startHour = startMinute = endHour = endMinute = 0;
        int segment = 0;
        int[] schedules = {camera.devStatus.IRLED_SCH_0, camera.devStatus.IRLED_SCH_1,
                camera.devStatus.IRLED_SCH_2};
        boolean preEnabled = false;
        int countTransition = 0;
        boolean foundStart = false;
        boolean foundEnd = false;
        for(int i = 0; i < 3; i++) {
            for (int j = 0; j < 32; j++) {
                // segment is the 1-based slot number, so (segment - 1) * 15 is the slot's start
                // minute: bit 24 gives segment 25, 360 minutes, 06:00.
                segment++;
                if ((schedules[i] & (1 << j)) != 0) {
                    if (!preEnabled) {
                        // A rising edge at slot 0 is not taken as the start, so for a wrapping
                        // window such as 22:00 to 06:00 (bits 0 to 23 and 88 to 95) the start
                        // comes from slot 88, 22:00.
                        if (!foundStart && segment > 1) {
                            int min = segment * 15;
                            if (min > 0) min -= 15;
                            startHour = min / 60;
                            startMinute = min % 60;
                            foundStart = true;
                        }
                        countTransition++;
                    }
                    preEnabled = true;
                } else {
                    if (preEnabled) {
                        countTransition++;
                        // The first cleared bit after a set one gives the end: bits 24 to 27 set,
                        // bit 28 clear, 420 minutes, 07:00.
                        if (!foundEnd) {
                            int min = segment * 15;
                            if (min > 0) min -= 15;
                            endHour = min / 60;
                            endMinute = min % 60;
                            foundEnd = true;
                        }
                    }
                    preEnabled = false;
                }
            }
        }
        // A window that runs to the end of the day, such as bits 88 to 95 only, has no falling
        // edge, so its end is shown as 23:59.
        if(endHour == 0 && endMinute == 0 && preEnabled && !foundEnd) {
            endHour = 23;
            endMinute = 59;
        }

        // One window gives 1 edge (open end), 2 (within the day) or 3 (wrapping); two windows give
        // 4 and empty masks 0, and both of those leave hasSchedule false.
        if(countTransition > 0 && countTransition < 4) {
            hasSchedule = true;
        }else {
            hasSchedule = false;
        }
    }

    private void updateTimeButtons(){
        startTimeButton.setText(String.format("%s %02d:%02d", getString(R.string.str_StartTime), startHour, startMinute));
        endTimeButton.setText(String.format("%s %02d:%02d", getString(R.string.str_EndTime), endHour, endMinute));
    }

    private void updateVisibility()
    {
        // With IR_Disabled set, the Off choice and threshold row are hidden and the Auto radio
        // takes the str_Manual label.
        if(camera.devStatus.IR_Disabled != 0)
        {
            closeRadio.setVisibility(View.GONE);
            autoLayout.setVisibility(View.GONE);
            autoRadio.setText(R.string.str_Manual);
        }else {
            if(autoRadio.isChecked())
                autoLayout.setVisibility(View.VISIBLE);
            else
                autoLayout.setVisibility(View.GONE);
        }

        if(schRadio.isChecked())
            schLayout.setVisibility(View.VISIBLE);
        else
            schLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Writes the on-screen mode, threshold and schedule into the live config before
            // comparing it with the snapshot. Discarding copies the snapshot back. The threshold
            // is written only where refreshView showed it, and the schedule only where it is one
            // window; with start equal to end, saveSchedule writes all-zero masks.
            if(savedConfig == null)
                savedConfig = new P2PDataIRLedConfig();
            if(irLedTool == null)
                irLedTool = new ObjectFieldUtils();
            // selectedMode comes from the group listener, which also fired when refreshView
            // checked the device mode.
            camera.devStatus.IRLED_Config = selectedMode;
            if(camera.devStatus.IR_Disabled == 0)
                saveDetectLevel();
            if(hasSchedule)
                saveSchedule();

            // Any field differing between the snapshot and the live config opens the Save/Discard
            // prompt.
            if (!ObjectFieldUtils.fieldsEqual(savedConfig, camera.devStatus)) {
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.lay_alertdialog_green);
                // Not cancelable, so Back cannot dismiss the prompt; the user must pick Save or
                // Discard.
                dialog.setCancelable(false);

                Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
                btnReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Restores the snapshot, so the edits Back just wrote into devStatus do
                        // not linger.
                        ObjectFieldUtils.copyFields(savedConfig, camera.devStatus);
                        instance.finish();
                    }
                });
                Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Runs the OK path; if that refuses or the camera is offline, the screen
                        // stays open with full opacity again.
                        CamCfgIRLedActivity.this.onClick(okButton);
                        setWindowAlpha(1.0f);
                    }
                });
                dialog.show();
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                // The prompt takes 60% of the display width in landscape and 80% in portrait, and
                // the screen behind is dimmed to 0.6 until Save restores it.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
                } else {
                    lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
                }
                dialog.getWindow().setAttributes(lp);
                setWindowAlpha(0.6f);
            }else {
                finish();
            }

            // Back is always consumed here; other keys go to the default handling.
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }

        return retValue;
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = alpha;
        this.getWindow().setAttributes(lp);
    }

    /**
     * Encodes the start/end pair into 96 quarter-hour bits without changing IRLED_Config.
     */
    private void saveSchedule(){
        int slot = 0;
        // Both ends in minutes since midnight, compared against each slot's start minute.
        int start = startHour * 60 + startMinute;
        int end = endHour * 60 + endMinute;
        int[] schedules = {0, 0, 0};
        // 96 slots of 15 minutes each, spread over three 32-bit masks
        for(int i = 0; i < 96; i++) {
            // start > end wraps past midnight: 22:00 (1320) to 06:00 (360) sets slots 0 to 23 and
            // 88 to 95.
            if(start > end) {
                if(slot < end || slot >= start){
                    // Slot i goes to word i / 32, bit i % 32; slot 40 is word 1, bit 8.
                    schedules[i / 32] |= 1 << (i % 32);
                }
            }else {
                // Covers slots whose start lies in [start, end): 06:10 (370) to 07:00 first sets
                // the 375 slot, so the start rounds up to 06:15.
                if(slot < end && slot >= start){
                    schedules[i / 32] |= 1 << (i % 32);
                }
            }
            slot += 15;
        }

        camera.devStatus.IRLED_SCH_0 = schedules[0];
        camera.devStatus.IRLED_SCH_1 = schedules[1];
        camera.devStatus.IRLED_SCH_2 = schedules[2];
    }

    private void saveDetectLevel(){
        // Keeps the distance between high and low, raised to at least 7.
        int range = camera.devStatus.IR_DetHigh - camera.devStatus.IR_DetLow;
        if(range < 7) range = 7;
        if(extendedRange) {
            // Maps bar 0 to 99 onto 100 to 397, e.g. 50 gives 250.
            camera.devStatus.IR_DetLow = levelBar.getProgress() * 3 + 100;
            if(camera.devStatus.IR_DetLow < 100)
                camera.devStatus.IR_DetLow = 100;
            else if(camera.devStatus.IR_DetLow > 400)
                camera.devStatus.IR_DetLow = 400;
        } else {
            // Normal range has a floor of 3: DetLow 20 and DetHigh 24 give a span of 4, raised to
            // 7, and bar 2 then stores low 3, high 10.
            camera.devStatus.IR_DetLow = levelBar.getProgress();
            if(camera.devStatus.IR_DetLow < 3)
                camera.devStatus.IR_DetLow = 3;
        }
        camera.devStatus.IR_DetHigh = range + camera.devStatus.IR_DetLow;
    }

    public void refreshView()
    {
        if(camera != null)
        {
            // Runs before devStatus is read below.
            camera.refreshIRConfig();

            // Any mode other than 0 or 2 shows as Auto.
            if (camera.devStatus.IRLED_Config == 0) {
                closeRadio.setChecked(true);
            } else if (camera.devStatus.IRLED_Config == 2) {
                schRadio.setChecked(true);
            } else {
                autoRadio.setChecked(true);
            }

            if(camera.devStatus.IR_Disabled == 0) {
                // Determine which range mode: extended (>100) or normal (0-99)
                extendedRange = camera.devStatus.IR_DetLow > 100;
                int lv;
                if(extendedRange)
                    lv = (camera.devStatus.IR_DetLow - 100) / 3;
                else
                    lv = camera.devStatus.IR_DetLow;

                if (lv < 0) lv = 0;
                if (lv > 99) lv = 99;
                levelBar.setProgress(lv);
                updateLevelText();
            }

            // Ensure schedule time labels are updated from the current device configuration parameters
            parseSchedule();
            updateTimeButtons();

            updateVisibility();

            if (savedConfig == null) {
                savedConfig = new P2PDataIRLedConfig();
            }

            if (irLedTool == null) {
                irLedTool = new ObjectFieldUtils();
            }

            // Record current status as the snapshot for cancellation detection
            ObjectFieldUtils.copyFields(camera.devStatus, savedConfig);
        }
    }

    private void showToast(String text){
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Encodes the masks like saveSchedule but also switches IRLED_Config to 2 right away; returns
     * false with a toast when there is no schedule or start equals end.
     */
    boolean applySchedule(){
        boolean retValue = true;
        if(hasSchedule && (startHour != endHour || startMinute != endMinute)) {
            camera.devStatus.IRLED_Config = 2;
            int slot = 0;
            int start = startHour * 60 + startMinute;
            int end = endHour * 60 + endMinute;
            int[] schedules = new int[] { 0, 0, 0 };
            for (int i = 0; i < 96; i++) {
                if(start > end) {
                    if(slot < end || slot >= start){
                        schedules[i / 32] |= 1 << (i % 32);
                    }
                }else {
                    if(slot < end && slot >= start){
                        schedules[i / 32] |= 1 << (i % 32);
                    }
                }
                slot += 15;
            }
            camera.devStatus.IRLED_SCH_0 = schedules[0];
            camera.devStatus.IRLED_SCH_1 = schedules[1];
            camera.devStatus.IRLED_SCH_2 = schedules[2];
            // Re-parsing makes the buttons show the times as stored, rounded to quarter hours.
            parseSchedule();
            updateTimeButtons();
        }else {
            showToast(getString(R.string.str_AlmIRSchTime));
            retValue = false;
        }
        return retValue;
    }
}

/*
 * Edits one schedule item of a camera device and sends it to that device. onCreate reads the
 * schedule kind, camera, optional list index and colour from the Intent. It either takes the
 * existing item from the device's list for that kind or builds a new one, then binds it to the
 * repeat radio buttons, the weekday and day-of-month checkboxes, the on/off toggle and the time
 * button. OK validates the fields for the chosen mode and saves through saveSchItem. A cancelable
 * progress dialog then stays up while the handler re-checks every 3 seconds, until sendDoneMessage
 * or finishWithResult closes the screen with RESULT_FIRST_USER.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.bean.BeanCam;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DevSchItemActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, EsnCheckBox.OnToggleListener {

    /**
     * Assigned as the last step of onCreate and cleared in onDestroy, so getInstance returns null
     * before creation completes and after the screen is destroyed.
     */
    private static DevSchItemActivity instance = null;

    private TextView titleText = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private RadioGroup repeatGroup = null;
    private RadioButton timerRadio = null;
    private RadioButton oneTimeRadio = null;
    private RadioButton dayRadio = null;
    private RadioButton weekRadio = null;
    private RadioButton monthRadio = null;
    private RadioButton selectedRadio = null;
    private LinearLayout weekLayout = null;
    private LinearLayout monthLayout = null;

    /**
     * Index i of weekChecks maps to bit i of SchMask when the weekly mask is built and shown.
     */
    private CheckBox weekChecks[];
    private int weekIds[];

    /**
     * Index i of monthChecks is day i+1 of the month and maps to bit i of SchMask, so day 31 is
     * bit 30.
     */
    private CheckBox monthChecks[];
    private int monthIds[];

    private EsnCheckBox plugOperCheck = null;
    private TextView plugOperText = null;
    private TextView rgbText = null;
    private Button setTimeButton = null;

    private LinearLayout clockLayout = null;
    private EditText ringTimeEdit = null;
    private EditText ringIntervalEdit = null;
    private EditText ringRepeatEdit = null;

    private BeanCam cam = null;
    private CamDevice device = null;
    /**
     * When a valid index is passed this is the very object held in the device's list, so field
     * edits change that list element directly.
     */
    P2PDataSchItem schItem = null;
    /**
     * Stays -1 for a new item until saveSchItem appends it to the device list and records its
     * position.
     */
    private int schIndex = -1;
    /**
     * Colour for new items, 0xRRGGBB, replaced by the "rgbclr" extra when present; saveSchItem
     * packs it into the item in LED mode.
     */
    private int rgbColor = 0xFFFFFF;
    /**
     * Set by sendDoneMessage and finishWithResult; checkOperTimeout reads it to decide whether to
     * finish.
     */
    private boolean operDone = false;
    /**
     * Number of further 3-second re-checks left before checkOperTimeout gives up.
     */
    private int countdown = 0;
    private ProgressDialog progressDialog = null;
    /**
     * Chooses which device list is edited: 0 shows every repeat mode, 3 is the alarm clock with
     * ring fields, and 1 and 2 fix the LED/plug choice in isDeviceMode.
     */
    private int schType = 0;

    public static DevSchItemActivity getInstance() { return instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dev_sch_item);

        // Keeps 0 when the Intent has no "schType" extra.
        schType = getIntent().getIntExtra("schType", schType);

        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // With no camera or id 0, device stays null; OK then does nothing and updatePlugStatus
        // returns early.
        if( cam != null && cam.getID() != 0 ) {
            device = CamManager.getInstance().getCamById(cam.getID());
            List<P2PDataSchItem> list = device.getSchItemList(schType);
            // An absent index becomes -1, so the bounds check below fails and a new item is made;
            // for example idx 2 on a list of size 2 is also rejected.
            Integer idx = (Integer)getIntent().getSerializableExtra("idx");
            if (idx == null)
                idx = -1;
            if( idx >= 0 && idx < list.size() ) {
                schItem = list.get(idx);
                schIndex = idx;
            }
        }
        Integer clr = (Integer)getIntent().getSerializableExtra("rgbclr");
        if( clr != null )
            rgbColor = clr;

        // New items start at version 1 with the operation switched on; alarm-clock items also get
        // ring values 3, 1, 3, which fill the three edit fields below.
        if( schItem == null ) {
            schItem = new P2PDataSchItem();
            schItem.SchVer = 1;
            schItem.SchOper = 1;
            if( schType == 3 )
                schItem.SetClockItemTimeValue(3,1,3);
        }

        weekChecks = new CheckBox[7];
        weekIds = new int[]{R.id.chkWeek0,R.id.chkWeek1,R.id.chkWeek2,R.id.chkWeek3,
                R.id.chkWeek4,R.id.chkWeek5,R.id.chkWeek6};
        monthChecks = new CheckBox[31];
        monthIds = new int[]{R.id.chkMon1, R.id.chkMon2, R.id.chkMon3, R.id.chkMon4,
                R.id.chkMon5, R.id.chkMon6, R.id.chkMon7, R.id.chkMon8, R.id.chkMon9,
                R.id.chkMon10, R.id.chkMon11, R.id.chkMon12, R.id.chkMon13,R.id.chkMon14,
                R.id.chkMon15, R.id.chkMon16, R.id.chkMon17, R.id.chkMon18,R.id.chkMon19,
                R.id.chkMon20, R.id.chkMon21, R.id.chkMon22, R.id.chkMon23,R.id.chkMon24,
                R.id.chkMon25, R.id.chkMon26, R.id.chkMon27, R.id.chkMon28,R.id.chkMon29,
                R.id.chkMon30, R.id.chkMon31};

        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        titleText = (TextView)findViewById(R.id.lbTitle);

        repeatGroup = (RadioGroup)findViewById(R.id.rdgrpSch);
        timerRadio = (RadioButton)findViewById(R.id.rdTimer);
        oneTimeRadio = (RadioButton)findViewById(R.id.rdOneTime);
        dayRadio = (RadioButton)findViewById(R.id.rdDay);
        weekRadio = (RadioButton)findViewById(R.id.rdWeek);
        monthRadio = (RadioButton)findViewById(R.id.rdMonth);

        clockLayout = (LinearLayout)findViewById(R.id.layClockTime);
        ringTimeEdit = (EditText)findViewById(R.id.edRingTime);
        ringIntervalEdit = (EditText)findViewById(R.id.edRingInterval);
        ringRepeatEdit = (EditText)findViewById(R.id.edRingRepeeat);

        // Only kind 0 offers the one-time and monthly modes.
        if( schType != 0 ) {
            monthRadio.setVisibility(View.GONE);
            oneTimeRadio.setVisibility(View.GONE);
        }
        repeatGroup.setOnCheckedChangeListener(this);
        weekLayout = (LinearLayout)findViewById(R.id.layWeek);
        for(int i=0;i<7;i++ ) {
            weekChecks[i] = (CheckBox)findViewById(weekIds[i]);
        }
        monthLayout = (LinearLayout)findViewById(R.id.layMonth);
        for(int i=0;i<31;i++ ) {
            monthChecks[i] = (CheckBox)findViewById(monthIds[i]);
        }

        plugOperText = (TextView) findViewById(R.id.lbPlugOper);
        rgbText = (TextView) findViewById(R.id.lbRGBColor);
        plugOperCheck = (EsnCheckBox) findViewById(R.id.chkPlugOper);
        setTimeButton = (Button)findViewById(R.id.btnSetTime);
        // Toggles are reported to onToggle, which refreshes the operation label.
        plugOperCheck.listener = this;
        setTimeButton.setOnClickListener(this);

        if( schType == 3 ) {
            titleText.setText(getString(R.string.str_fun_AlarmClock));
        } else {
            clockLayout.setVisibility(View.GONE);
        }

        // Pre-selects the mode stored in the item; unknown types fall back to the timer button.
        switch (schItem.SchType) {
            case P2PDataSchItem.P2PDEVSCH_TIMER:
                selectRadio(timerRadio);
                break;
            case P2PDataSchItem.P2PDEVSCH_ONE:
                selectRadio(oneTimeRadio);
                break;
            case P2PDataSchItem.P2PDEVSCH_DAY:
                selectRadio(dayRadio);
                break;
            case P2PDataSchItem.P2PDEVSCH_WEEK:
                selectRadio(weekRadio);
                break;
            case P2PDataSchItem.P2PDEVSCH_MONTH:
                selectRadio(monthRadio);
                break;
            default:
                selectRadio(timerRadio);
                break;
        }

        // Existing items show their own stored colour and lose the timer option; new items preview
        // the colour passed in and may be timers.
        if( schIndex >= 0 ) {
            rgbText.setBackgroundColor(schItem.GetRGBLedColor());
            timerRadio.setVisibility(View.GONE);
        } else {
            rgbText.setBackgroundColor(rgbColor);
            timerRadio.setVisibility(View.VISIBLE);
        }
        if( schType == 3 ) {
            // Shows the stored ring duration, interval and repeat count as plain integers.
            ringTimeEdit.setText(String.format("%d", schItem.GetClockItemTimeAct()));
            ringIntervalEdit.setText(String.format("%d", schItem.GetClockItemTimeDelay()));
            ringRepeatEdit.setText(String.format("%d", schItem.GetClockItemRepeat()));
        }

        instance =this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Restyles the chosen mode button, shows the weekday or day-of-month panel and loads its boxes
     * from SchMask. If setChecked changes the state, the group listener re-enters this method
     * before selectedRadio is updated, so the inner call does the work and the outer one stops at
     * the identity check.
     */
    private void selectRadio(RadioButton srdb){
        if( srdb != null )
            srdb.setChecked(true);

        // Same button as before: styling and panels are already right.
        if( selectedRadio == srdb ) return;

        if( selectedRadio != null ) {
            selectedRadio.setBackgroundResource(R.color.clr_NULL);
            selectedRadio.setTextColor(getResources().getColor(R.color.clr_tabtxt));
        }
        selectedRadio = srdb;
        // srdb must be non-null from here on; every caller in this class passes a found button.
        selectedRadio.setBackgroundResource(R.color.clr_livetool_bg);
        selectedRadio.setTextColor(getResources().getColor(R.color.clr_tabtxt_a));

        if( selectedRadio == timerRadio || selectedRadio == oneTimeRadio || selectedRadio == dayRadio ) {
            weekLayout.setVisibility(View.GONE);
            monthLayout.setVisibility(View.GONE);
        } else if( selectedRadio == weekRadio ){
            weekLayout.setVisibility(View.VISIBLE);
            monthLayout.setVisibility(View.GONE);
            // Both panels read the same SchMask bits, so a weekly mask with bits 0 and 2 set shows
            // days 1 and 3 if the user switches to monthly.
            for (int i = 0; i < 7; i++) {
                weekChecks[i].setChecked(schItem.isSchmaskSelected(i));
            }
        } else if( selectedRadio == monthRadio ){
            monthLayout.setVisibility(View.VISIBLE);
            weekLayout.setVisibility(View.GONE);
            for (int i = 0; i < 31; i++) {
                monthChecks[i].setChecked(schItem.isSchmaskSelected(i));
            }
        }

        updateTimeText();

        plugOperCheck.setChecked(schItem.SchOper != 0 );
        updatePlugStatus();
    }

    /**
     * One-time items show their date before the time; every other mode shows only the time.
     */
    final void updateTimeText() {
        if( selectedRadio == oneTimeRadio )
            setTimeButton.setText(String.format("%s : %s %s", getString(R.string.str_TimeOper), schItem.MakeSchOnetimeDateShow(), schItem.MakeSchTimeStringShow()));
        else
            setTimeButton.setText(String.format("%s : %s", getString(R.string.str_TimeOper), schItem.MakeSchTimeStringShow()));
    }

    /**
     * Kind 2 is always LED mode and kind 1 never is; any other kind asks the device, so device
     * must be set for those kinds.
     */
    private boolean isDeviceMode() {
        boolean deviceMode = false;
        if( schType == 2 )
            deviceMode = true;
        else if( schType != 1 )
            deviceMode = device.isLedDevice();
        return deviceMode;
    }

    /**
     * Picks the label pair for the toggle and whether the colour swatch is shown: enabled/disabled
     * for alarms, LED on/off in LED mode, plug on/off otherwise.
     */
    private void updatePlugStatus() {
        if( device == null )
            return;
        if( schType == 3 ) {
            rgbText.setVisibility(View.GONE);
            if( plugOperCheck.isChecked() )
                plugOperText.setText(R.string.str_Enabled);
            else
                plugOperText.setText(R.string.str_Disabled);
        } else if( isDeviceMode() ) {
            // LED devices that report isDeviceES90PIR hide the colour swatch.
            if( device.devIPInfo.isDeviceES90PIR() )
                rgbText.setVisibility(View.GONE);
            else
                rgbText.setVisibility(View.VISIBLE);
            if( plugOperCheck.isChecked() )
                plugOperText.setText(R.string.str_LEDOn);
            else
                plugOperText.setText(R.string.str_LEDOFF);
        } else {
            rgbText.setVisibility(View.GONE);
            if (plugOperCheck.isChecked())
                plugOperText.setText(R.string.str_PlugOn);
            else
                plugOperText.setText(R.string.str_PlugOFF);
        }
    }

    @Override
    public void onClick(View v) {
        // OK path: device online check, ring field check, mode-specific validation, then save and
        // start the timeout watch.
        if( v == okButton) {
            if( device == null )
                return;
            if (!device.isOnline()) {
                showToast(device.getStatusText());
                return;
            }
            // Kind 0 keeps the version an existing item already has; other kinds are forced to 1.
            if( schType != 0 )
                schItem.SchVer = 1;

            if( plugOperCheck.isChecked() )
                schItem.SchOper = 1;
            else
                schItem.SchOper = 0;

            // Blank fields count as 0, and each value must lie in 1..200, so "0" or an empty field
            // is rejected and "200" is accepted.
            if( schType == 3 ) {
                String timeStr = ringTimeEdit.getText().toString(), delayStr = ringIntervalEdit.getText().toString(),
                        repeatStr = ringRepeatEdit.getText().toString();
                int time = 0, delay = 0, repeat = 0;
                if( timeStr.length() > 0 )
                    time = Integer.parseInt(timeStr);
                if( delayStr.length() > 0 )
                    delay = Integer.parseInt(delayStr);
                if( repeatStr.length() > 0 )
                    repeat = Integer.parseInt(repeatStr);
                if( time <= 0 || time > 200 || delay <= 0 || delay > 200 || repeat <= 0 || repeat > 200 )
                {
                    showToast(getString(R.string.str_InvalidClockTimeSet));
                    return;
                }
                schItem.SetClockItemTimeValue(time, delay, repeat);
            }

            // Timer
            if( timerRadio.isChecked() ) {
                // For timers the hour and minute are the delay, so 0:00 is refused;
                // validateTime(false) returns true for out-of-range values without its own toast,
                // since this line shows one.
                if( schItem.SchHour == 0 && schItem.SchMinute == 0 || validateTime(false) ) {
                    showToast(getString(R.string.stralm_invalid_time));
                    return;
                }

                // Timer capacity is checked against the timer list of the matching kind through
                // CamDevice.isTimerFull rather than isSchListFull.
                boolean full = false;
                if( schType == 2 )
                    full = CamDevice.isTimerFull(device.schItemsType2);
                else if( schType == 1 )
                    full = CamDevice.isTimerFull(device.schItemsType1);
                else if( schType == 3 )
                    full = CamDevice.isTimerFull(device.schItemsType3);
                else
                    full = CamDevice.isTimerFull(device.schItemsType0);
                if( full ) {
                    showToast(getString(R.string.stralm_schitem_full));
                    return;
                }

                schItem.SchType = P2PDataSchItem.P2PDEVSCH_TIMER;
            // OneTime
            } else if( oneTimeRadio.isChecked() ) {
                // validateMaskDate has already shown a toast when it returns false.
                if( !validateMaskDate() )
                    return;

                if( device.isSchListFull(schType) ) {
                    showToast(getString(R.string.stralm_schitem_full));
                    return;
                }
                schItem.SchType = P2PDataSchItem.P2PDEVSCH_ONE;
            // Day
            } else if( dayRadio.isChecked() ) {
                // validateTime returns true for an invalid time and has already shown its toast.
                if( validateTime(true) )
                    return;

                if( device.isSchListFull(schType)) {
                    showToast(getString(R.string.stralm_schitem_full));
                    return;
                }

                // Daily items repeat every day, so no mask bits are kept.
                schItem.SchMask = 0;
                schItem.SchType = P2PDataSchItem.P2PDEVSCH_DAY;
            // Week
            } else if( weekRadio.isChecked() ) {
                if( validateTime(true) )
                    return;

                if (device.isSchListFull(schType)) {
                    showToast(getString(R.string.stralm_schitem_full));
                    return;
                }

                // Example: boxes 0 and 2 checked give 0b101 = 5. The mask is written to the item
                // before the zero check, so a rejected empty selection also clears the item's
                // mask.
                int mask = 0;
                for (int i = 0; i < 7; i++) {
                    if (weekChecks[i].isChecked()) {
                        mask |= (1 << i);
                    }
                }
                schItem.SchMask = mask;
                if( schItem.SchMask == 0 ) {
                    showToast(getString(R.string.stralm_selrepeat_date));
                    return;
                }
                schItem.SchType = P2PDataSchItem.P2PDEVSCH_WEEK;
            // Month
            } else if( monthRadio.isChecked() ) {
                if( validateTime(true) )
                    return;

                if (device.isSchListFull(schType)) {
                    showToast(getString(R.string.stralm_schitem_full));
                    return;
                }

                // Day 1 gives bit 0 and day 31 gives 1<<30 = 0x40000000, so the mask never reaches
                // the sign bit.
                int mask = 0;
                for (int i = 0; i < 31; i++) {
                    if (monthChecks[i].isChecked()) {
                        mask |= (1 << i);
                    }
                }
                schItem.SchMask = mask;
                if( schItem.SchMask == 0 ) {
                    showToast(getString(R.string.stralm_selrepeat_date));
                    return;
                }
                schItem.SchType = P2PDataSchItem.P2PDEVSCH_MONTH;
            }

            // dismissProgress always leaves progressDialog null, so the save runs whenever the
            // device is still online.
            dismissProgress();
            if( progressDialog == null && device != null && device.isOnline() ) {
                if( !saveSchItem() ) {
                    showToast(getString(R.string.str_oper_failed));
                } else {
                    // With countdown 5 and a first check after 3 s, checkOperTimeout resends at 3,
                    // 6, 9, 12, 15 and 18 seconds and reports a timeout on the last of these
                    // unless a done message arrives first.
                    operDone = false;
                    countdown = 5;
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessageDelayed(msg, 3000);
                    // Indeterminate and cancelable; cancelling runs cancelListener, which stops
                    // the watch.
                    progressDialog = ProgressDialog.show(this, "", "", true, true, cancelListener);
                }
            }

            Log.d("SCHITM", "SchMsk:"+schItem.SchMask+", SchOper:"+schItem.SchOper);
        } else if( v == cancelButton ) {
            finish();
        } else if( v == setTimeButton ) {
            // One-time items pick a full date and time; every other mode only picks a time of day.
            if( oneTimeRadio.isChecked() ) {
                View dlgView = View.inflate(this, R.layout.dlg_datetime_sel, null);
                final DatePicker datePicker = (DatePicker) dlgView.findViewById(R.id.sel_date);
                final TimePicker timePicker = (TimePicker) dlgView.findViewById(R.id.sel_time);

                // A zero mask means no date yet, so the pickers start at the current date and
                // time.
                if( schItem.SchMask == 0 ) {
                    Calendar calendar = Calendar.getInstance();
                    datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

                    timePicker.setIs24HourView(true);
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                } else {
                    // The item stores months 1..12 while DatePicker uses 0..11, hence the -1 here
                    // and the +1 when writing back.
                    datePicker.init(schItem.GetSchMaskDateYear(), schItem.GetSchMaskDateMonth()-1, schItem.GetSchMaskDateDay(), null);
                    timePicker.setIs24HourView(true);
                    timePicker.setCurrentHour(schItem.SchHour);
                    timePicker.setCurrentMinute(schItem.SchMinute);
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setView(dlgView);
                alertDialog.setTitle(R.string.str_TimeOper);
                alertDialog.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Saves the picked date and time with seconds 0; validateMaskDate here
                        // only warns, and OK checks again before saving.
                        schItem.SetSchMaskDateValue(datePicker.getYear(), datePicker.getMonth()+1, datePicker.getDayOfMonth());
                        schItem.SchHour = timePicker.getCurrentHour();
                        schItem.SchMinute = timePicker.getCurrentMinute();
                        schItem.SchSec = 0;
                        updateTimeText();
                        validateMaskDate();
                    }
                });
                alertDialog.show();
            } else {
               // 24-hour picker seeded with the item's current hour and minute.
               new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        schItem.SchHour = hourOfDay;
                        schItem.SchMinute = minute;
                        schItem.SchSec = 0;
                            updateTimeText();
                    }
                }, schItem.SchHour, schItem.SchMinute, true).show();
            }
        }
    }

    @Override
    public boolean onToggle(EsnCheckBox checkBox) {
        updatePlugStatus();
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reads the checked id from the group; -1 means the selection was cleared, so nothing is
        // selected.
        int id = group.getCheckedRadioButtonId();
        if( id >= 0 ) {
            RadioButton rd = (RadioButton)findViewById(id);
            if( rd != null )
                selectRadio(rd);
        }
    }

    private void showToast(String txt) { Toast.makeText(this, txt, Toast.LENGTH_SHORT).show(); }


    /**
     * Returns true when the time is invalid, i.e. outside hour 0..23 or minute 0..59, and toasts
     * only when asked.
     */
    private boolean validateTime(boolean showTimeErrMsg){
        if (schItem.SchHour < 0 || schItem.SchMinute < 0 || schItem.SchHour > 23 || schItem.SchMinute > 59) {
            if( showTimeErrMsg )
                showToast(getString(R.string.stralm_invalid_time));
            return true;
        }
        return false;
    }

    /**
     * Returns true when the one-time moment is too early: the item's date and time in local time
     * must not be earlier than now plus 3 minutes. Example: at 10:00:30 the limit is 10:03:30, so
     * 10:03 is refused and 10:04 passes.
     */
    private boolean checkTimeNotPast(boolean showTimeErrMsg){
        try {
            Date date = (new GregorianCalendar(schItem.GetSchMaskDateYear(), schItem.GetSchMaskDateMonth() - 1, schItem.GetSchMaskDateDay(),
                    schItem.SchHour, schItem.SchMinute, 0)).getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MINUTE, 3);   // time limitation
            Date earliest = calendar.getTime();
            if( date.before(earliest) ) {
                showToast(getString(R.string.stralm_invalid_time));
                return true;
            }
        } catch (Exception e) {
            // Any failure while building the date counts as an invalid time.
            showToast(getString(R.string.stralm_invalid_time));
            return true;
        }
        return false;
    }

    /**
     * Unlike the two helpers, returns true when valid: the mask date must be well formed, the time
     * in range and at least 3 minutes ahead.
     */
    final boolean validateMaskDate(){
        if( !schItem.isSchMaskDateOK() ) {
            showToast(getString(R.string.stralm_invalid_time));
            return false;
        }

        if( validateTime(true) || checkTimeNotPast(true) )
            return false;

        return true;
    }

    /**
     * In LED mode the colour is packed into the item first. Timer items go to the device directly.
     * Other types save the whole list, so a new item is appended once and then edited in place; an
     * edited item is already the list element.
     */
    private boolean saveSchItem() {
        // Returns false only when the device call reports failure; checkOperTimeout calls this
        // again on each retry.
        boolean bRet = false;

        if( isDeviceMode() ) {
            schItem.SetRGBLedColor(rgbColor, schType);
            Log.d("SCHITM", String.format("SchItem SetRGBLedColor Color %08x:, Mask 0x%08x", rgbColor, schItem.SchMask));
        }

        if( schItem.SchType == P2PDataSchItem.P2PDEVSCH_TIMER ) {
            if( !device.setTimerSchItem(schItem, schType))
                return bRet;
        } else {
            if( schIndex == -1 ) {
                device.getSchItemList(schType).add(schItem);
                // Recording the index keeps later retries from appending the same item again.
                schIndex = device.getSchItemList(schType).size() - 1;
            }
            if( !device.saveSchList(schType) )
                return bRet;
        }
        return true;
    }

    /**
     * Message codes for handler: 1 re-checks the pending save, 2 finishes the screen.
     */
    private static final int msgHandleOperTimeout = 1;
    private static final int msgUpdateDlgTimeout = 2;

    /**
     * Sets the done flag at once and posts code 2, so finishWithResult runs on the thread that
     * owns handler.
     */
    public final void sendDoneMessage(){
        operDone = true;
        Message msg = Message.obtain();
        msg.what = msgUpdateDlgTimeout;
        handler.sendMessage(msg);
    }

    public final void finishWithResult(){
        operDone = true;
        dismissProgress();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Runs every 3 seconds while the progress dialog is up; a null dialog means the watch was
     * dismissed or cancelled, so a stale message does nothing.
     */
    public final void checkOperTimeout(){
        if( progressDialog == null )
            return;
        // The done flag may already be set before its own message arrives; finish with the result
        // here.
        if( operDone ) {
            dismissProgress();
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }

        // An offline device stops the retries without cancelling the device operation.
        if( !device.isOnline() ) {
            dismissProgress();
            showToast(getString(R.string.str_oper_failed));
        } else {
            // Resends the item on each round before looking at the remaining count.
            saveSchItem();
            if (countdown <= 0) {
                device.cancelSchOper();
                dismissProgress();
                showToast(getString(R.string.stralm_oper_timeout));
            } else {
                Message msg = Message.obtain();
                msg.what = msgHandleOperTimeout;
                handler.sendMessageDelayed(msg, 3000);
                countdown--;
            }
        }
    }

    /**
     * Created with the activity, so messages run on the thread that built it, the UI thread.
     */
    private Handler handler =  new Handler() {
        public final void handleMessage(Message msg) {
            switch(msg.what) {
                case msgHandleOperTimeout:
                    checkOperTimeout();
                    break;
                case msgUpdateDlgTimeout:
                    finishWithResult();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Clears the countdown and the dialog reference; any pending check then sees a null dialog and
     * returns.
     */
    final void dismissProgress() {
        if( progressDialog != null ) {
            countdown = 0;
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * On user cancel, stops the watch and asks the device to drop the pending schedule operation.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissProgress();
            device.cancelSchOper();
        }
    };
}

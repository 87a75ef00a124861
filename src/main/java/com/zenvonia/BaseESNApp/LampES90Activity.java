/*
 * Controls a two-level lamp for the one device passed in the "cam" extra. The device's cached
 * LED_EXTCNT packs brightness in the bits above 8 and a second level, set by the warm slider, in
 * the low byte. Both sliders, the lamp switch and the schedule button read or rewrite that single
 * field and push it with setLedValue. Status changes arrive through onStatusChanged, reached via
 * the static getInstance, which posts a message so that requestDevStatus and refreshView run on
 * the handler's thread. refreshView copies the packed value back into both sliders and the switch
 * icon.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class LampES90Activity extends Activity
        implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener  {
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before the
     * screen is built or after it is gone.
     */
    private static LampES90Activity instance = null;

    private BeanCam cam = null;
    private CamDevice device = null;

    private ImageView btnSchedule = null;
    private ImageView btnSetup = null;
    private ImageView btnSwitch = null;
    private ImageView btnPassword = null;
    private ImageView btnBack = null;
    private ImageView btnLampSwitch = null;

    private SeekBar brightnessSeek = null;
    private SeekBar warmSeek = null;

    private TextView title = null;

    /**
     * Brightness the lamp switch restores when turning on; updated by brightness drags and seeded
     * from the device in onCreate.
     */
    private int rate = 100;
    /**
     * Last packed LED_EXTCNT seen by refreshView, handed to the schedule screen; -1 until the
     * first refresh with a device.
     */
    private int lastLedValue = -1;

    private Handler handler = new Handler()
    {
        @Override
        public final void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0x01:
                    // Requests status again, then redraws from the values already cached in
                    // devStatus.
                    device.requestDevStatus();
                    refreshView();
                    break;

                default:
                    break;
            }
        }
    };

    public static LampES90Activity getInstance()
    {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_es90lamp_main);

        Intent i = this.getIntent();
        cam = (BeanCam) i.getSerializableExtra("cam");

        // An ID of 0 leaves device null, which makes refreshView, onClick and the slider handler
        // return without acting.
        if(cam.getID() != 0)
        {
            device = CamManager.getInstance().getCamById(cam.getID());
            device.requestDevStatus();
        }

        lastLedValue = -1;

        btnSchedule = (ImageView) findViewById(R.id.btn_sch);
        btnSetup = (ImageView) findViewById(R.id.btn_Setup);
        btnSwitch = (ImageView) findViewById(R.id.btn_Swh);
        btnPassword = (ImageView)findViewById(R.id.btn_Pwd);
        btnBack = (ImageView)findViewById(R.id.btnBack);
        btnLampSwitch = (ImageView)findViewById(R.id.btn_lampsw);

        brightnessSeek = (SeekBar) findViewById(R.id.sekLedBrt);
        warmSeek = (SeekBar)findViewById(R.id.sekLedBrtNuan);

        title = (TextView) findViewById(R.id.lbTitle);

        btnSchedule.setOnClickListener(this);
        btnSetup.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        btnPassword.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        brightnessSeek.setOnSeekBarChangeListener(this);
        warmSeek.setOnSeekBarChangeListener(this);
        btnLampSwitch.setOnClickListener(this);

        if( cam != null )
        {
            title.setText(String.format("%s[%s]", getString(R.string.str_DevLight), cam.getName()));
        }

        btnSetup.setVisibility(View.GONE);
        btnSwitch.setVisibility(View.GONE);
        btnPassword.setVisibility(View.GONE);

        // rate is read after the first refresh so it reflects the device's cached brightness; 0
        // (lamp off or no device) becomes 80 so the switch has a level to restore.
        refreshView();

        rate = getBrightness();
        if( rate == 0 ) rate = 80;

        instance = this;
    }

    @Override
    protected void onDestroy()
    {
        instance = null;
        super.onDestroy();
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Only user drags (b true) are sent; the setProgress calls in refreshView also reach this
        // listener with b false and are dropped, so a redraw never echoes back to the device.
        if( device != null && b )
        {
            if( seekBar == brightnessSeek )
            {
                rate = i;
                setBrightness(i);
            }else if( seekBar == warmSeek )
            {
                int brt = getBrightness();
                // Keeps the brightness part and replaces the low byte; brightness 60 with warm 30
                // gives (60<<8)|30 = 0x3C1E.
                device.devStatus.LED_EXTCNT = (brt<<8) | i;
                device.setLedValue(device.devStatus.LED_EXTCNT);
                Log.d("P2PCam", "SetLampRate Brt:" + brt + ", Rat:" + i + ", Valu:"+ String.format("%x", device.devStatus.LED_EXTCNT));
                refreshView();
            }
        }
    }


    @Override
    public void onClick(View view) {
        if( device == null ) return;
        if( view == btnSchedule )
        {
            Intent i = new Intent(this, PulgSchActivity.class);
            i.putExtra("cam", cam);
            int rgbv = lastLedValue;

            // A brightness byte below 5 is replaced by the fixed value 0x4646; for example 0x0350
            // has brightness byte 3 and is sent as 0x4646.
            if( ((rgbv>>8)&0xff) < 5 ) rgbv = 0x4646;

            i.putExtra("rgbclr", rgbv);
            i.putExtra("schType", 2);
            startActivity(i);
        }else if(view == btnSetup) {
            Intent i = new Intent(this, CamCfgNTPActivity.class);
            i.putExtra("cam", cam);
            startActivity(i);
        }else if( view == btnLampSwitch )
        {
            int b = getBrightness();
            // Any nonzero brightness switches off. From off, the saved rate is restored, but a
            // rate below 50 is raised to 80, so a rate of 20 turns the lamp on at 80.
            if( b > 0 )
            {
                setBrightness(0);
            }else {
                if( rate < 50 ) rate = 80;
                setBrightness(rate);
            }
        }else
        if( btnPassword == view )
        {
            Intent i = new Intent(this, CAmCfgSetAccPwdActivity.class);
            i.putExtra("cam", cam);
            startActivity(i);
        }else
        if( view == btnBack )
        {
            finish();
        }
    }

    private int getBrightness()
    {
        if( device == null ) return 0;
        // Arithmetic shift with no mask: everything above the low byte counts as brightness.
        return (device.devStatus.LED_EXTCNT >> 8);
    }

    private int getRate()
    {
        if( device == null ) return 0;
        return device.devStatus.LED_EXTCNT & 0xff;
    }

    private void setBrightness(int v)
    {
        int rt = getRate();
        // Rewrites only the brightness part and keeps the low byte; callers must have checked that
        // device is non-null, as onProgressChanged and onClick do.
        device.devStatus.LED_EXTCNT = (v<<8) | rt;
        device.setLedValue(device.devStatus.LED_EXTCNT);
        Log.d("P2PCam", "SetES90LampBright Brt:" + v + ", Rat:" + rt + ", Valu:" + String.format("%x", device.devStatus.LED_EXTCNT));
        refreshView();
    }

    public final void refreshView()
    {
        if( device == null ) return;
        int br = getBrightness();
        int rt = getRate();

        lastLedValue = device.devStatus.LED_EXTCNT;

        if( br == 0 )
        {
            btnLampSwitch.setImageResource(R.drawable.es90_close);
        }else
        {
            btnLampSwitch.setImageResource(R.drawable.es90_open);
        }

        // These calls fire onProgressChanged with fromUser false, which is filtered out there.
        brightnessSeek.setProgress(br);
        warmSeek.setProgress(rt);
    }


    public final void onStatusChanged(int nDID)
    {
        if( device == null ) return;
        // Status for other devices is ignored; a match is handed to the handler so the view work
        // runs on the thread that created it.
        if( device.getId() == nDID )
        {
            Message msg = Message.obtain();
            msg.what = 0x01;
            handler.sendMessage(msg);
        }
    }
}

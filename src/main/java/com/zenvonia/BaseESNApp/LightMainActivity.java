/*
 * Controls a colour light for the one device passed in the "cam" extra. Colour comes from a
 * ColorPickView, eight preset swatches or the level sliders, and every path ends in applyColor,
 * which sends a packed ARGB value with setLedColor after adjustments chosen by the device's status
 * flags. pendingColor and lastColor remember the colour that the switch and sliders return to,
 * color is the last value built, and lightOn is the state this screen last commanded. Status
 * changes reach checkLedBug through a handler message; after repeated mismatches between commanded
 * and reported state it persists a per-device flag that lets the switch icon follow the command.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ColorPickView;
import com.zenvonia.p2pComm.tools.DBCamStore;

public class LightMainActivity extends Activity
        implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener  {
    private static LightMainActivity instance = null;

    private BeanCam cam = null;
    private CamDevice device = null;

    private ImageView btnSchedule = null;
    private ImageView btnSetup = null;
    private ImageView btnSwitch = null;
    private ImageView btnPassword = null;
    private ImageView colorRed = null;
    private ImageView colorOrange = null;
    private ImageView colorYellow = null;
    private ImageView colorGreen = null;
    private ImageView colorBlue = null;
    private ImageView colorBall = null;
    private ImageView colorPink = null;
    private ImageView colorWhite = null;
    private ImageView btnBack = null;

    private SeekBar brightnessSeek = null;
    private SeekBar warmSeek = null;
    private ColorPickView colorPicker = null;

    private LinearLayout brightnessWarmLayout = null;
    private LinearLayout colorLayout = null;

    private TextView title = null;

    /**
     * Last colour built by applyColor or by an RGBW slider drag; passed to the schedule screen.
     */
    private int color = Color.WHITE;
    /**
     * Base colour that the plain brightness slider scales; set from color after each pick or
     * preset.
     */
    private int lastColor = Color.WHITE;
    /**
     * Colour chosen by pick or preset before any slider change; the switch and RGBW2 slider drags
     * resend it. 0 means none, and the switch then uses 0xffffff.
     */
    private int pendingColor = 0x000000;
    /**
     * True while onColorPicked moves the sliders, so any onProgressChanged calls they trigger are
     * dropped.
     */
    private boolean updating = false;
    /**
     * Set by any slider drag and cleared by a pick; while set, switching on replays the brightness
     * slider instead of resending pendingColor.
     */
    private boolean manualAdjust = false;   // 手动调整亮度
    /**
     * State last commanded from this screen, compared with the reported state in checkLedBug.
     */
    private boolean lightOn = true;

    /**
     * Time of the last setLightState; checkLedBug only compares states within 3000 ms of it.
     */
    private long lastSwitchTime = 0;
    /**
     * Rises on mismatches and falls on matches; it is set to 5 past 3 and to -5 below -3. From 5
     * it takes nine matches to reach -4, and from -5 nine mismatches to reach 4. Any positive
     * value makes shouldShowLightOn also trust lightOn.
     */
    private int ledBugCounter = 0;   // LED 上报错误数


    private Handler handler = new Handler()
    {
        @Override
        public final void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0x01:
                    checkLedBug();
                    break;

                default:
                    break;
            }
        }
    };

    public static LightMainActivity getInstance()
    {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_light_main);

        Intent i = this.getIntent();
        cam = (BeanCam) i.getSerializableExtra("cam");

        // An ID of 0 leaves device null; onClick, onColorPicked, updateLightIcon and the slider
        // handler then return early.
        if(cam.getID() != 0)
        {
            device = CamManager.getInstance().getCamById(cam.getID());
            device.requestDevStatus();
        }

        color = Color.WHITE;
        lastColor = color;
        updating = false;
        lastSwitchTime = 0;

        btnSchedule = (ImageView) findViewById(R.id.btn_sch);
        btnSetup = (ImageView) findViewById(R.id.btn_Setup);
        btnSwitch = (ImageView) findViewById(R.id.btn_Swh);
        btnPassword = (ImageView)findViewById(R.id.btn_Pwd);
        btnBack = (ImageView)findViewById(R.id.btnBack);

        brightnessSeek = (SeekBar) findViewById(R.id.sekLedBrt);
        warmSeek = (SeekBar)findViewById(R.id.sekLedBrtNuan);
        brightnessWarmLayout = (LinearLayout)findViewById(R.id.layBrtWN);

        title = (TextView) findViewById(R.id.lbTitle);

        this.colorPicker = (ColorPickView) findViewById(R.id.color_picker_view);
        colorPicker.setListener(new ColorPickView.ColorListener() {
            @Override
            public void onColorPicked(int color) {
                LightMainActivity.this.onColorPicked(color);
            }
        });

        colorLayout = (LinearLayout)findViewById(R.id.layColorItem);
        if( AppCustomize.appType == AppCustomize.CameraType.ESNAPP_IMINICAM )
        {
            // INVISIBLE rather than GONE, so the swatch row still takes its space in the layout.
            colorLayout.setVisibility(View.INVISIBLE);
        }

        colorRed = (ImageView) findViewById(R.id.imgClrRed);
        colorOrange = (ImageView) findViewById(R.id.imgClrOrg);
        colorYellow = (ImageView) findViewById(R.id.imgClrYellow);
        colorGreen = (ImageView) findViewById(R.id.imgClrGreen);
        colorBlue = (ImageView) findViewById(R.id.imgClrBlue);
        colorBall = (ImageView) findViewById(R.id.imgClrBll);
        colorPink = (ImageView) findViewById(R.id.imgclrPink);
        colorWhite = (ImageView) findViewById(R.id.imgClrWht);

        colorRed.setOnClickListener(this);
        colorOrange.setOnClickListener(this);
        colorYellow.setOnClickListener(this);
        colorGreen.setOnClickListener(this);
        colorBlue.setOnClickListener(this);
        colorBall.setOnClickListener(this);
        colorPink.setOnClickListener(this);
        colorWhite.setOnClickListener(this);

        btnSchedule.setOnClickListener(this);
        btnSetup.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        btnPassword.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        brightnessSeek.setOnSeekBarChangeListener(this);
        warmSeek.setOnSeekBarChangeListener(this);

        if( cam != null )
        {
            title.setText(String.format("%s[%s]", getString(R.string.str_DevLight), cam.getName()));
        }

        // Setup and password buttons are hidden only for devices reporting RGBW support.
        if( device != null && device.devStatus.SupportLEDRGBW() )
        {
            btnSetup.setVisibility(View.GONE);
            btnPassword.setVisibility(View.GONE);
        }

        updateLightIcon();
        instance = this;
    }

    @Override
    protected void onDestroy()
    {
        instance = null;
        super.onDestroy();
    }


    private void showToast(String txt)
    {
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }


    final void onColorPicked(int color)
    {
        if( device == null ) return;
        if( !device.isOnline() )
        {
            showToast(device.getStatusText());
            return;
        }

        // The near-white pick 0xfffdfdfd, and every pick on an HC white device, is sent as pure
        // white 0xffffffff.
        if( color == 0xfffdfdfd  || device.devStatus.isPwmLedHCWhite() )
        {
            color = 0xffffffff;
        }

        updating = true;
        pendingColor = color;

        // RGBW2 devices get both level sliders at 0 so applyColor keeps the colour channels, since
        // a level over 30 would zero them; other devices get brightness 99.
        if( device.devStatus.isPwmLedRGBW2() )
        {
            brightnessSeek.setProgress(0);
            warmSeek.setProgress(0);
        }else {
            brightnessSeek.setProgress(99);
        }

        title.setTextColor(color);

        applyColor(color);

        // lastColor takes the value applyColor actually built, after device-specific rounding, not
        // the raw pick.
        lastColor = this.color;

        updating = false;
        manualAdjust = false;
    }

    private void applyColor(int color)
    {
        // Channels are masked in place, not shifted: r0 is 0x00rr0000, g0 is 0x0000gg00, b0 is the
        // low byte.
        int g0 = color & 0x0000ff00 ;
        int b0 = color & 0x000000ff ;
        int r0 = color & 0x00ff0000 ;

        if( device.devStatus.SupportLEDRGBW() )
        {
            device.setLedColor(1, color);
            this.color = color;
            title.setTextColor(device.devStatus.MakeLedShowColor(this.color));
            setLightState(true);
        }else
        {
            boolean bAdd = false;
            // HC RGB V0 snaps channels: green under 205 becomes 0 below 60 and 205 otherwise, blue
            // under 190 becomes 0 below 70 and 190 otherwise, and red under 40 becomes 0. For
            // example 0xff2040ff becomes 0xff00cdff. If green was 16 to 59 or blue 21 to 69 and
            // the brightness slider is under 70, all three channels go dark.
            if( device.devStatus.isPwmLedHCRGBV0() )
            {
                int nCnt = 0;
                // Green is shifted down so the thresholds compare on 0 to 255; it is masked and
                // shifted back when the colour is rebuilt.
                g0 = g0 >> 8;
                if( g0 < 205 )
                {
                    if( g0 < 60 )
                    {
                        if( g0 > 15 ) nCnt ++;
                        g0 = 0;
                    }else g0 = 205;
                    bAdd = true;
                }

                if( b0 < 190 )
                {
                    if( b0 < 70 )
                    {
                        if( b0 > 20 ) nCnt ++;
                        b0 = 0;
                    }else b0 = 190;
                    bAdd = true;
                }

                if( r0 < 40*65536 ) r0 = 0;

                if( nCnt > 0 && brightnessSeek.getProgress() < 70 )
                {
                    r0 = b0 = g0 = 0;
                }
            }

            if( bAdd )
            {
                color = (r0) | (g0&0xff)<< 8 | (b0&0xff) | 0xff000000;
            }

            // RGBW2 puts two 4-bit levels in the top byte: brightness/6 in the high nibble and
            // warm/6 in the low, each capped at 0xf above 95. Brightness 60 with warm 12 gives 10
            // and 2, so the top byte is 0xA2. A level over 30 zeroes the colour channels.
            if( device.devStatus.isPwmLedRGBW2() )
            {
                int brt = brightnessSeek.getProgress();
                int brtWarm = warmSeek.getProgress();
                if( brt > 30 || brtWarm > 30 )
                {
                    b0 = r0 = g0 = 0;
                }

                byte b1 = brt > 95 ? (byte)0x0f : (byte)(brt/6);
                byte b2 = brtWarm > 95 ? (byte)0xf : (byte)(brtWarm/6);

                // Channel values under 5 are dropped.
                if( g0 < 0x0500 ) g0 = 0;
                if( b0 < 0x0005 ) b0 = 0;
                if( r0 < 0x050000 ) r0 = 0;

                color = (b1<<4 | b2)<<24 | r0 | g0 | (b0&0xff);

                Log.d("SCHITM", String.format("W2 Color %x - %d.%d.%d ==>, %x", (b1<<4 | b2), r0>>16, g0 >> 8, b0, color));
            }

            // Off is sent elsewhere as setLedColor(0, 0) from the switch.
            device.setLedColor(1, color);

            this.color = color;
            setLightState(true);
            title.setTextColor(device.devStatus.MakeLedShowColor(this.color));
        }
    }

    /**
     * A preset becomes the colour that the sliders and the switch return to, as a picked one does.
     */
    private void applyPreset(int color)
    {
        pendingColor = color;
        applyColor(color);
        lastColor = this.color;
    }

    private void sendColor(int color)
    {
        // applyColor does no online check itself, so this wrapper shows the device's status text
        // instead of sending while it is offline.
        if( !device.isOnline() )
        {
            showToast(device.getStatusText());
        }else
        {
            applyColor(color);
        }
    }


    /**
     * Percentage scaling clamped to 0 to 255, e.g. scale(200, 50) = 100; the byte return is
     * sign-extended, so callers mask it with 0xff.
     */
    private static byte scale(int rgb, int scale) {
        int r = rgb * scale / 100;
        return (byte)(r < 0 ? 0 : r > 0xff ? 0xff : r);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Ignores programmatic moves (b false), moves made while onColorPicked is updating, and a
        // screen with no device.
        if( updating || device == null || !b ) return;

        manualAdjust = true;

        // For RGBW the slider value goes to the device as is through setLedValue; the grey c only
        // tints the title. Below 10 gives 0, 99 and up give 255, and 50 gives 127, or 0x7f7f7f7f.
        if( device.devStatus.SupportLEDRGBW() )
        {
            int c = 255;
            if( i < 10 ) c = 0;
            else if( i < 99 ) c = (c*i)/100;
            color = ((c<<24)|(c<<16)|(c<<8));
            color |= (c&0xff);
            Log.d("SCHITM", String.format("W Color %x\ufffd\ufffd Prog:%d", color, i));
            title.setTextColor(device.devStatus.MakeLedShowColor(color));
            device.setLedValue(i);
            setLightState(i>10);
        }else if( device.devStatus.isPwmLedRGBW2() )
        {
            // applyColor reads both slider levels itself, so resending pendingColor is enough.
            sendColor(this.pendingColor);
            setLightState(true);
        }else {
            int r = (lastColor>>16)&0xff;
            int g = (lastColor>>8)&0xff;
            int b0 = (lastColor&0xff);

            if( device.devStatus.isPwmLedHCRGBV0() )
            {
                // Near-white on HC V0 compresses the slider: above 20, 20 to 100 maps onto 75 to
                // 100, so 60 becomes 87; 20 or less becomes 1.
                if(r > 200 && g > 200 && b0 > 200 )
                {
                    if( i > 20 ) i = (int)(((float)(i-20))/80*25.0f) + 75;
                    else i = 1;
                }
            }

            r = ((int)scale(r, i))&0xff;
            g = ((int)scale(g, i))&0xff;
            b0 = ((int)scale(b0, i))&0xff;

            int c = 0xff000000 | (r<<16) | (g<<8) |b0;
            setLightState( i>10 );
            sendColor(c);
        }
    }

    private void setLightState( boolean on )
    {
        // Also writes IRLED_Opened and LED_EXTCNT into the cached status as 100 or 0, so isLightOn
        // reads the commanded state until new status is applied.
        int r = on?R.drawable.btn_light_on:R.drawable.btn_light_off;
        lightOn = on;
        lastSwitchTime = System.currentTimeMillis();
        device.devStatus.IRLED_Opened = lightOn?100:0;

        device.devStatus.LED_EXTCNT = (!lightOn)?0:100;
        btnSwitch.setImageResource(r);
    }

    @Override
    public void onClick(View view) {
        if( device == null ) return;
        if( view == btnSchedule )
        {
            Intent i = new Intent(this, PulgSchActivity.class);
            i.putExtra("cam", cam);
            i.putExtra("rgbclr", color);
            i.putExtra("schType", 2);
            startActivity(i);
        }else if(view == btnSetup) {
            Intent i = new Intent(this, CamCfgNTPActivity.class);
            i.putExtra("cam", cam);
            startActivity(i);
        }else
        if( view == btnSwitch )
        {
            // The switch decides from shouldShowLightOn, the same test that draws its icon.
            if (shouldShowLightOn()) {
                device.setLedColor(0, 0);   //close lights
                setLightState(false);
            } else {
                if(pendingColor == 0)
                    pendingColor = 0xffffff;

                // If a slider was dragged since the last pick, its current level is replayed as a
                // user change; otherwise the remembered colour is resent.
                if (manualAdjust) {
                    onProgressChanged(brightnessSeek, brightnessSeek.getProgress(), true);
                } else {
                    sendColor(pendingColor);
                }
            }
            // Redrawn after the command; setLightState has already written the commanded state
            // into the cached status.
            updateLightIcon();
        }else
        if( btnPassword == view )
        {
            Intent i = new Intent(this, CAmCfgSetAccPwdActivity.class);
            i.putExtra("cam", cam);
            startActivity(i);
        }else
        if( colorRed == view )
        {
            // Presets go straight to applyColor through applyPreset, with no connection check.
            applyPreset(0xffff0000);
        }else
        if( colorOrange == view )
        {
            applyPreset(0xffff9c00);
        }else
        if( colorYellow == view )
        {
            applyPreset(0xffffff00);
        }else
        if( colorGreen == view )
        {
            applyPreset(0xff00ff00);
        }else
        if( colorBlue == view )
        {
            applyPreset(0xff00ffff);
        }else
        if( colorBall == view)
        {
            applyPreset(0xff0000ff);
        }else
        if( colorPink == view )
        {
            applyPreset(0xffff00ff);
        }else
        if( colorWhite == view)
        {
            applyPreset(0xffffffff);
        }else
        if( view == btnBack )
        {
            finish();
        }
    }

    private boolean isLightOn()
    {
        boolean bOn = false;
        // Offline counts as off. With SupportLedCtl any nonzero LED_EXTCNT is on; otherwise a
        // nonzero low 24 bits of LED_EXTCNT or a nonzero IRLED_Opened is.
        if( device.isOnline() )
        {
            if( device.devStatus.SupportLedCtl() )
            {
                bOn = device.devStatus.LED_EXTCNT != 0;
            }else {
                if(  (device.devStatus.LED_EXTCNT & 0xffffff) != 0 || device.devStatus.IRLED_Opened != 0 )
                    bOn = true;
            }
        }
        return bOn;
    }

    private boolean shouldShowLightOn()
    {
        boolean bOn = isLightOn();
        // This can only turn the result on: after a mismatch, or with the saved device flag, the
        // commanded state is enough.
        if( ledBugCounter > 0 || device.camBean.isDevRGBLedClsBugEnb() ) //出现亮灯和命令不同步时
        {
            bOn = bOn || lightOn;
        }
        return bOn;
    }

    private void updateLightIcon()
    {
        if( device == null ) return;
        // The level sliders are shown only for RGBW2 devices.
        brightnessWarmLayout.setVisibility( device.devStatus.isPwmLedRGBW2()?View.VISIBLE:View.GONE);

        boolean on = shouldShowLightOn();

        int r =  (!on)?R.drawable.btn_light_off:R.drawable.btn_light_on;
        btnSwitch.setImageResource(r);
    }


    /* ** 检查是否存在灯(色彩LED)故障
    */
    final void checkLedBug()
    {
        // Fresh status is requested every time, but the comparison runs only within 3000 ms of a
        // switch and while the last command was on.
        device.requestDevStatus();
        if( (System.currentTimeMillis() < (lastSwitchTime + 3000) )
                && lightOn )   //刚切换LED后的3秒内检查
        {
            boolean st = isLightOn();
            boolean bFixed = false;
            if( lightOn != st )
            {   //灯的状态和命令不同步
                ledBugCounter ++;
                if( ledBugCounter > 3 )   //多次出现灯和开关不同步
                {   //出现灯故障
                    Log.d("P2PCam", "!!! Get A Camera-Led-Bug");
                    ledBugCounter = 5;
                    // The flag is changed and saved only when it actually flips, so repeated
                    // mismatches past the limit don't rewrite the store.
                    if( !device.camBean.isDevRGBLedClsBugEnb() )
                    {
                        device.camBean.SetDevRGBLedClsBug(true);
                        bFixed = true;
                    }
                }
            }else
            {
                ledBugCounter --;
                if( ledBugCounter < -3 )   //多次出现灯和开关同步
                {
                    ledBugCounter = -5;
                    Log.d("P2PCam", "Camera-Led-Bug -- OK ");
                    if( device.camBean.isDevRGBLedClsBugEnb() )
                    {   //关闭灯的自动开关识别
                        device.camBean.SetDevRGBLedClsBug(false);
                        bFixed = true;
                    }
                }
            }

            // Persisting through the device's camBean keeps the flag for later sessions with this
            // device.
            if( bFixed ) //保存仪器的灯故障设置
            {
                DBCamStore.peekInstance().saveCamera(device.camBean);
            }
        }
        updateLightIcon();
    }

    public final void onStatusChanged(int nDID)
    {
        if( device == null ) return;
        // Only status for this screen's device triggers a check; the message moves the work onto
        // the handler's thread.
        if( device.getId() == nDID )
        {
            Message msg = Message.obtain();
            msg.what = 0x01;
            handler.sendMessage(msg);
        }
    }
}

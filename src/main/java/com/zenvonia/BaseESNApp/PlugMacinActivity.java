/*
 * Control screen for the one camera passed in the "cam" extra. onCreate looks up its CamDevice by
 * id and asks for its status. The schedule, NTP setup and password buttons open their activities
 * with the same bean. The plug button flips the IRLED_Opened state through setIrLed. The plug icon
 * shows on or off while the device is online and a disabled image while it is offline. It is
 * redrawn after a toggle and whenever onDeviceStatusChanged, reached through the static instance,
 * names this camera.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class PlugMacinActivity extends Activity implements View.OnClickListener {

    private static PlugMacinActivity instance = null;

    public static PlugMacinActivity getInstance(){
        return instance;
    }

    private ImageButton filterButton;
    private ImageView schButton;
    private ImageView setupButton;
    private ImageView plugButton;
    private ImageView pwdButton;

    private TextView titleLabel;

    private BeanCam cam = null;
    private CamDevice camHandle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_plug_macin);

        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        // An id of 0 leaves camHandle null, so every button click is ignored and the plug icon
        // keeps its layout image.
        if( cam.getID() != 0 ){
            camHandle = CamManager.getInstance().getCamById(cam.getID());
            camHandle.requestDevStatus();
        }

        filterButton = (ImageButton)findViewById(R.id.btnFilter);
        schButton = (ImageView)findViewById(R.id.btn_sch);
        setupButton = (ImageView)findViewById(R.id.btn_Setup);
        plugButton = (ImageView)findViewById(R.id.btn_Plug);
        pwdButton = (ImageView)findViewById(R.id.btn_Pwd);
        titleLabel = (TextView)findViewById(R.id.lbTitle);

        filterButton.setOnClickListener(this);
        schButton.setOnClickListener(this);
        setupButton.setOnClickListener(this);
        plugButton.setOnClickListener(this);
        pwdButton.setOnClickListener(this);

        if( cam != null ){
            titleLabel.setText(
                    String.format("%s[%s]",getString(R.string.str_DevSwitch),cam.getName())
            );
        }

        updatePlugIcon();

        // Set last, so getInstance returns this screen only once its views and handle are ready;
        // onDestroy clears it.
        instance = this;

    }


    @Override
    protected void onDestroy()
    {
        instance= null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(camHandle != null){
            if( v == schButton ){
                Intent it = new Intent(this, PulgSchActivity.class);
                it.putExtra("cam",cam);
                startActivity(it);
            }else if( v == setupButton ){
                Intent it = new Intent(this, CamCfgNTPActivity.class);
                it.putExtra("cam",cam);
                startActivity(it);
            }else if( v == plugButton ){
                // Flips the state: 0 sends 1, and any nonzero value sends 0.
                int plugSts = camHandle.devStatus.IRLED_Opened == 0 ? 1 : 0;
                camHandle.setIrLed( plugSts );
                updatePlugIcon();
            }else if( v == filterButton ){

            }else if( v == pwdButton ){
                Intent it = new Intent(this, CAmCfgSetAccPwdActivity.class);
                it.putExtra("cam",cam);
                startActivity(it);

            }

        }
    }

    private void updatePlugIcon()
    {
        if( camHandle != null ) {
            int res;
            if (camHandle.isOnline()) {
                res =
                        camHandle.devStatus.IRLED_Opened != 0 ?
                                R.drawable.plug_on : R.drawable.plug_off;

            } else {
                res = R.drawable.plug_disable;
            }

            plugButton.setImageResource(res);
        }

    }

    /**
     * Only status changes for this screen's camera id redraw the icon; other ids and a null handle
     * are ignored.
     */
    public final void onDeviceStatusChanged( int camId )
    {
        if( camHandle != null ){
            if( camHandle.getId() == camId ){
                updatePlugIcon();
            }
        }

    }

}

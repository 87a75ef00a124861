/*
 * Offers three ways to add a camera, each opening another activity. Manual entry and, on models
 * without extended features, online add both open CamDetailActivity with a new empty BeanCam.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.bean.BeanCam;

@SuppressWarnings("deprecation")
public class CamAddSelectAvtivity extends Activity
		implements android.view.View.OnClickListener

{
    private Button  addOnlineButton=null;
    private Button  addManualButton=null;
    private Button  setupWifiButton=null;
    private AppCustomize appCustomize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cam_add_select);

		appCustomize = AppCustomize.getInstance(this);

		addOnlineButton=(Button)this.findViewById(R.id.btnAddOnlineCam);
		addManualButton=(Button)this.findViewById(R.id.btnAddCamMnu);
		setupWifiButton=(Button)this.findViewById(R.id.btnSetupCamWIFI);

		addOnlineButton.setOnClickListener(this);
		addManualButton.setOnClickListener(this);
		setupWifiButton.setOnClickListener(this);

        // Only these two app types make the manual button visible; others keep the visibility set
        // in the layout.
        if(AppCustomize.appType == AppCustomize.CameraType.ESNAPP_HDMINICAM || AppCustomize.appType == AppCustomize.CameraType.ESNAPP_IMINICAM)
            addManualButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {

		if( view == addOnlineButton )
		{
			// Extended-feature models open the search screen and keep this one on the back stack;
			// others replace it.
			if (AppCustomize.isExtendedFeatureModel()) {
                Intent intent = new Intent(this, CamSehActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, CamDetailActivity.class);
                BeanCam			cam = new BeanCam();
                intent.putExtra("cam", cam);
                startActivity(intent);
                this.finish();
            }
		}
		else if( view == addManualButton  ){
            Intent intent = new Intent(this, CamDetailActivity.class);
            BeanCam			cam = new BeanCam();
            intent.putExtra("cam", cam);
            startActivity(intent);
            this.finish();
		}
		else if( view == setupWifiButton ){
			// Wi-Fi setup replaces this screen.
			Intent intent = new Intent(this, WIFISetupActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

}

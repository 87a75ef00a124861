/*
 * Menu of configuration functions for one camera, built on FunListBaseActivity. initData reads the
 * camera bean from the "cam" extra. refreshAdapter looks up its CamDevice, asks it for fresh
 * status and parameters, and adds only the entries the device reports it supports, each under a
 * numeric id. onFunItemClick switches on that id: most ids open a settings screen with the same
 * "cam" extra, while 5 and 15 confirm and then run a reboot or reset in place. The device field
 * set while the list is built is checked on every click, and a null device closes the screen.
 */
package com.zenvonia.BaseESNApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamConfigFunActivity extends FunListBaseActivity {

	private BeanCam cam = null;
	/**
	 * Set by refreshAdapter and again by the reboot and reset cases; if it is still null, any
	 * click closes the screen.
	 */
	CamDevice device = null;

	@Override
	protected final void initData() {
		setContentView(R.layout.activity_cam_config_fun);
		cam = (BeanCam) getIntent().getSerializableExtra("cam");

	}

	@Override
	protected final void initViews() {
		super.initViews();
		// Without a bean the title keeps whatever the base class set.
		if(cam!=null){
			titleText.setText(cam.getName());
		}
	}

	@Override
	public final void onFunItemClick(LabeledValue item) {
		// A null device means refreshAdapter found no matching camera, so there is nothing to
		// configure.
		if(this.device==null){
			finish();
			return;
		}
		// Every entry, including reboot and reset, needs the camera online; otherwise a toast is
		// shown and the screen closes.
		if(!this.device.isOnline()){
			showToast(getString(R.string.stralm_CameraOffLine));
			finish();
			return;
		}

		// Ids are the ones passed to adapter.addItem in refreshAdapter, not list positions, so
		// hiding an entry never shifts the cases.
		switch(item.id){
		case 1:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgAlarmActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 2:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgDevWifiSetupActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 3:{
			Intent intent = new Intent(CamConfigFunActivity.this,
					CamCfgSDCardRecActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 4:{
			Intent intent = new Intent(CamConfigFunActivity.this,
					CAmCfgSetAccPwdActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 5:{
			// The device is fetched again from the manager just before the dialog, and the dialog
			// acts on that object.
			device = CamManager.getInstance().getCamById(cam.getID());
			if(device!=null){
			    // A one-item list stands in for a yes/no question, so tapping the reboot item is
			    // the confirmation; success closes the screen and failure keeps it open.
			    final String[] items = new String[1];
                items[0] = getString(R.string.strfun_rebootdev);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(cam.getName());
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                if(device.rebootDevice()){
                                    showToast(getString(R.string.str_oper_ok));
                                    finish();
                                }else {
                                    showToast(getString(R.string.str_oper_failed));
                                }
                            }
                            break;
                        }
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.str_Cancel),
					new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                builder.show();
			}
		}
		break;
		case 6:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgPTZActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 7:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgIRLedActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 8:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgNTPActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 9:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgEMailActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 10:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgFTPActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 11:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgDDNSActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 12:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgUserGrpActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 13:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfg433MActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 14:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgMiscActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 15:{
			device = CamManager.getInstance().getCamById(cam.getID());
			if(device!=null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Reset asks with a message and an OK button, then handles success and failure the
				// same way as reboot.
				String strQuery = getString(R.string.strask_ResetCamera);
				builder.setMessage(strQuery);
				builder.setTitle(device.camBean.getName());
				builder.setPositiveButton(getString(R.string.str_OK),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(device.resetDevice()){
							String s = getString(R.string.str_oper_ok);
							showToast(s);
							finish();
						}else{
							String s = getString(R.string.str_oper_failed);
							showToast(s);
						}
					}
				});
				builder.setNegativeButton(getString(R.string.str_Cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		}
		break;
		case 16:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgES90PirMode.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		case 17:{
			Intent intent = new Intent(CamConfigFunActivity.this, PulgSchActivity.class);
			intent.putExtra("cam", cam);
			intent.putExtra("schType", 3);
			startActivity(intent);
		}break;
		case 18:{
			Intent intent = new Intent(CamConfigFunActivity.this, CamCfgCloudActivity.class);
			intent.putExtra("cam", cam);
			startActivity(intent);
		}
		break;
		}
	}


	@Override
	final void refreshAdapter(){

		// With no bean or no matching device, the method returns before adding entries or calling
		// the base refresh.
		if(cam==null){
			return;
		}

		this.device = CamManager.getInstance().getCamById(cam.getID());
		if(this.device==null){
			return;
		}

		// Status and parameters are requested before the support checks below read devInfo,
		// devIPInfo and devStatus.
		this.device.refreshStatus();
		this.device.requestDevParams();

		adapter.addItem(1,R.drawable.fun_alarm, getString(R.string.strfun_alarm), null);

        adapter.addItem(2,R.drawable.fun_wifi, getString(R.string.strfun_wifi), null);
		
		// SD-card recording, PTZ, IR and alarm-clock entries apply only to video devices. PTZ also
		// needs the device's PTZ flag, the customization switch and the IP info flag together.
		if(this.device.isVideoDevice()){
			adapter.addItem(3,R.drawable.fun_sdcrd, getString(R.string.strfun_sdcardrec), null);	
			if(this.device.devInfo.isSupportPTZ()){
				AppCustomize.getInstance(this);
				boolean isSupportPTZ = AppCustomize.isPTZConfigEnabled()&&this.device.devIPInfo.isSupportCamFunPTZ();
				if(isSupportPTZ){
					adapter.addItem(6, R.drawable.fun_ptz, getString(R.string.strfun_ptzcfg), null);
				}
			}
			if(cam!=null){
				this.device = CamManager.getInstance().getCamById(cam.getID());
				if(this.device!=null){
					this.device.refreshFunInfo();

					// ES90 PIR devices get the PIR mode entry (id 16) in place of the IR LED
					// entry.
					if(this.device.devIPInfo.isDeviceES90PIR()){
						adapter.addItem(16,R.drawable.fun_ircfg, getString(R.string.str_es90_pirmode), null);
					}else{
						this.device.refreshIRConfig();
						boolean bIsIRLedCfg;
						// Any one of three things adds the IR LED entry: a non-VGA device, an HD
						// H264 device, or IR schedule support. A VGA device that is not HD and
						// lacks IR schedules gets no entry.
						bIsIRLedCfg = !this.device.devInfo.H264VGADevice()||this.device.devInfo.ISHDH264Device() || this.device.devStatus.SupportIRSch();
						if(bIsIRLedCfg){
							adapter.addItem(7,R.drawable.fun_ircfg, getString(R.string.strfun_irledcfg), null);
						}
					}

					boolean bIsSupportSchAlarmClock = this.device.devIPInfo.isDeviceSupportSchAlarmClock();
					if(bIsSupportSchAlarmClock){
						adapter.addItem(17, R.drawable.fun_almclock, getString(R.string.str_fun_AlarmClock), null);
					}


				}
			}
		}


        // Time setting is added for every device that got this far, video or not.
        adapter.addItem(8,R.drawable.fun_ntp, getString(R.string.strfun_time_setting), null);


		if(cam!=null){
			this.device = CamManager.getInstance().getCamById(cam.getID());
			if(this.device!=null){
				this.device.refreshNetServiceConfig();

				// Email, FTP and DDNS are checked only once the network service config is ready;
				// until then they are left out of this build of the list.
				if(this.device.netServiceCfgReady){
					if(this.device.isSupportEmailCfg()){
						adapter.addItem(9,R.drawable.fun_email, getString(R.string.strfun_email_cfg), null);
					}

					if(this.device.isSupportFtpCfg()){
						adapter.addItem(10,R.drawable.fun_ftp, getString(R.string.strfun_ftp_cfg), null);
					}

					// DDNS is offered only on non-VGA H264 devices that report DDNS support
					boolean mbSupportDDNSCfg = !this.device.devInfo.H264VGADevice() && this.device.ddnsParams.isSupportDDNS();
					if(mbSupportDDNSCfg){
						adapter.addItem(11,R.drawable.fun_ddns, getString(R.string.strfun_ddns_cfg), null);
					}
				}

				// User config (id 12) and, further down, Misc (id 14) need only a device found
				// here.
				adapter.addItem(12, R.drawable.usr_admin, getString(R.string.strfun_usercfg), null);

				boolean mbSupportCloud = this.device.hasCloudData(false);
				if(mbSupportCloud){
					adapter.addItem(18,R.drawable.fun_cloud, getString(R.string.str_fun_cloud), null);
				}

				this.device.refreshSensorList();
				boolean bSupportFun433 = this.device.sensorCfg.isSupport433M();
				if(bSupportFun433){
					adapter.addItem(13,R.drawable.fun_433m, getString(R.string.str_wireless_sensor), null);
				}


				adapter.addItem(14,R.drawable.fun_setup, getString(R.string.str_fun_Misc), null);
			}
		}

		// Password and reboot are always added at the end; reset is added only when the device
		// reports support for it.
		adapter.addItem(4, R.drawable.fun_pwd, getString(R.string.strfun_accpwd), null);

		adapter.addItem(5,R.drawable.fun_reboot, getString(R.string.strfun_rebootdev), null);

		if(this.device.isSupportReset()){
			adapter.addItem(15,R.drawable.fun_setup, getString(R.string.str_ResetCamera), null);
		}


		// The base refresh runs last, after every entry has been added.
		super.refreshAdapter();
	}


	/**
	 * Shows a long toast through the application context; several paths call finish() right after
	 * it.
	 */
	final void showToast(String strMsg){
		Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
	}

}

/*
 * Runs the camera list screen. It feeds CamManager's devices through CamListAdapter2, sends taps
 * and long presses to a per-camera action menu, the live view or settings screens, and adds
 * cameras from typed, searched or pushed UIDs. The callbacks sendStatus, sendFrame,
 * notifyCamReady, notifyRinging and showDeviceMessage post numbered messages to one Handler, whose
 * handleMessage does the UI work on the activity's main thread. selectedCam is shared by the list
 * listeners, the menu and every screen launcher, so it must be set before showCamMenu, openCamera
 * or the settings openers run.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.util.TimeZone;

public class CamListActivity extends Activity implements View.OnClickListener, CamListAdapter2.CamItemListener
{
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null outside
     * that window.
     */
    static CamListActivity sInstance = null;
	public CamListAdapter2 camAdapter;

	private ProgressDialog progressDialog = null;
	private Toast toast = null;

	/**
	 * Bean built by the latest addCamByUid call; it is saved only when its UID passes the format
	 * and uniqueness checks.
	 */
	private BeanCam newCam = null;
	private CamManager deviceManager;
	
	private ImageButton addButton = null;
	private ImageButton sehButton = null;
	private ImageButton win4Button = null;
	private ImageView logoView = null;
	private TextView titleView;
	private ListView listView = null;

	/**
	 * Camera the current menu, dialog or launched screen acts on; menu item "delete" sets it back
	 * to null.
	 */
	CamDevice selectedCam = null;

	/**
	 * Not time-limited: every third tap on the logo toggles the debug flags, and onCreate resets
	 * the count.
	 */
	private int logoClickCount = 0;
    private int titleClickCount = 0;
    private long lastTitleClickTime = 0;
    private AppCustomize appCustomize = null;

    private boolean hasCamNameChecked = false;

    // motion detection level expected after switching the alarm
    private int alarmTargetState = 0;

    public static CamListActivity getInstance() { return sInstance; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cam_list);

		sdCardTool = new SDCardTool(this);
		// A missing card only produces a warning here; saveSnapshot checks readiness again before
		// each write.
		if (!sdCardTool.isSDCardReady())
		{
			Toast.makeText(this.getApplicationContext(),getResources().getString(R.string.stralm_NoSDCard),Toast.LENGTH_LONG).show();
		}

		camAdapter = new CamListAdapter2(this.getApplicationContext(), this);

		appCustomize = AppCustomize.getInstance(this);

		addButton = (ImageButton) findViewById( R.id.btnAdd );
		sehButton = (ImageButton) findViewById(R.id.btnSeh);
		win4Button = (ImageButton)findViewById(R.id.btnWin4);
		listView = (ListView) findViewById( R.id.lstFun );
		logoView = (ImageView)findViewById(R.id.imgLogo);
		titleView = (TextView) findViewById( R.id.lbTitle );
		addButton.setOnClickListener( this );
		sehButton.setOnClickListener(this);
		win4Button.setOnClickListener(this);
		logoView.setOnClickListener(this);
		titleView.setOnClickListener(this);
		
		listView.setAdapter( camAdapter );
		camAdapter.listener = this;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				// Online cameras pass three gates before opening: a link mode above zero, then a
				// password other than the default, then openCamera.
				selectedCam = (CamDevice) camAdapter.getItem(position);
				if (selectedCam != null)
				{
					if (!selectedCam.isOnline())
					{
						// login rejected: ask for the correct password
						if (selectedCam.getLoginStatus() == 2)
						{
							// Uses the static instance as the dialog context; it is set by the
							// time the list can be tapped.
							LayoutInflater factory = LayoutInflater.from(CamListActivity.getInstance());
							final View dlgView = factory.inflate(R.layout.dialog_pwd_correct, null);

							dlgView.findFocus();

							AlertDialog.Builder builder = new AlertDialog.Builder(CamListActivity.getInstance());
							builder.setCancelable(true); 
							builder.setTitle(getString(R.string.str_pwd_correct));
							builder.setView(dlgView);

							final EditText pwdEdit = (EditText)dlgView.findViewById(R.id.etPwd);
							builder.setPositiveButton(getString(R.string.str_OK), new	DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Only stores the typed password in the bean and persists it
									// through CamManager; nothing in this handler retries the
									// login.
									selectedCam.camBean.setPwd(pwdEdit.getText().toString());
									CamManager.getInstance().saveCam(selectedCam.camBean);
								}
							});
							builder.setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							builder.create().show();
							return;
						}
						else
						{
							showToast(selectedCam.getStatusText());
								return;
						}
					}
					// An online camera with no usable link is treated as a timeout and its
					// connection is restarted.
					if (selectedCam.getLinkMode() <= 0 )
					{
						showToast(getResources().getString(R.string.stralm_network_timeout));
						selectedCam.resetConnection();
						return;
					}
	                String strPwd = selectedCam.camBean.getPwd();
	                // default password: suggest changing it first
	                if (strPwd.compareTo("8888") == 0)
	                {
	                    showPwdChangeDialog();
	                    return;
	                }
					openCamera();
				}

			}
		});
		// A long press always opens the action menu and consumes the event, so no item click
		// follows.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{ 
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{ 
				CamDevice cam = (CamDevice)camAdapter.getItem(position);
				selectedCam = cam;
				showCamMenu();
				return true;
			} 
		});

        sInstance = this;
        logoClickCount = 0;
	}
	
	@Override
    protected void onDestroy()
    {
        sInstance = null;

        super.onDestroy();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity's exit dialog when that activity exists and consumes the key;
		// otherwise the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity activity = MainActivity.getInstance();
			if (activity != null)
				activity.showExitDialog();
			else
				return super.onKeyDown(keyCode, event);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Two UID shapes are accepted. A UID longer than 25 characters must split on "-" into at least
	 * three parts: a first part over 3 characters, a second of exactly 12 and a third of exactly
	 * 6. For example, 6+1+12+1+6 gives 26 characters. A UID of exactly 15 characters must split on
	 * "_" into at least three parts whose first is "ZGCS". All other lengths are rejected.
	 */
	public final void addCamByUid(String uid) {
		if (deviceManager == null)
			deviceManager = CamManager.getInstance();

		newCam = new BeanCam();
		boolean isUidValid = false;
		if (uid.length() > 25) {
			String[] items = uid.split("-");
			if (items == null || items.length < 3) {
				isUidValid = false;
			} else {
				if (items[0].length() > 3 && items[1].length() == 12
						&& items[2].length() == 6) {
					isUidValid = true;
				}
			}
		} else if (uid.length() == 15) {
			String[] items = uid.split("_");
			if (items == null || items.length < 3) {
				isUidValid = false;
			} else {
				if (items[0].length() > 3 && items[0].equals("ZGCS")) {
					isUidValid = true;
				}
			}
		}

		// Even a well-formed UID is refused when CamManager reports it is already used by a
		// different camera ID.
		isUidValid = isUidValid
				&& !deviceManager.isUidUsedByOther(uid, newCam.getID());

		// A rejected UID is dropped silently: no toast, no save.
		if (isUidValid) {
			newCam.setUID(uid);
			deviceManager.saveCam(newCam);

			camAdapter.notifyDataSetChanged();
			showToast(getString(R.string.str_NewDeviceAdded) + uid);
		}
	}

	public final void notifyCamListChanged()
	{
		sendCamUpdate(0, null);

    }

	/**
	 * Posts message 1; a null camera only refreshes the list, while a camera is refreshed with
	 * refreshStatus first. A delay of 0 posts at once, any other value is in milliseconds.
	 */
	public final void sendCamUpdate(int delay, CamDevice cam)
	{
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = cam;
		if (delay == 0)
			handler.sendMessage(msg);
		else
			handler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Reuses one Toast, so rapid messages replace the shown text instead of queuing behind each
	 * other.
	 */
	final void showToast(String strMsg)
	{
		if (toast == null)
		{
			toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT);
		}
		else
		{
			toast.setText(strMsg);
		}
		toast.show();
	}
	
	final void showCamMenu()
	{
		if (selectedCam != null)
		{
			String turnAlarmOnOff = "";
			String[] items;
			// For online P2P-family cameras the alarm config is fetched and read so the first
			// item can show "turn off" when the alarm is already enabled; otherwise it stays "turn
			// on". Opening the menu writes nothing to the device.
			if (AppCustomize.isP2pFamily())
			{
				turnAlarmOnOff = getString(R.string.str_TurnOnAlarm);
				if (selectedCam.isOnline())
				{
					selectedCam.requestAlarmConfig();
					{
						selectedCam.refreshAlarmConfig();

						if (selectedCam.isAlarmEnabled())
							turnAlarmOnOff = getString(R.string.str_TurnOffAlarm);
					}
				}
			}
			
			String edit = getResources().getString(R.string.str_EditCamera);
			String del = getResources().getString(R.string.str_DelCamera);
			String recnt = getResources().getString(R.string.str_ReCnnt);
			String advance = getResources().getString(R.string.str_advance);
			String lamp = getResources().getString(R.string.str_LightCtrl);
			String relayOffText = getResources().getString(R.string.str_RelayOff);
			String relayOnText = getResources().getString(R.string.str_RelayOn);
			
			// Menu order is fixed as alarm, edit, delete, reconnect, advanced, lamp and relay, and
			// each shape is a prefix of it, with the alarm item left out for non-P2P-family
			// builds. Protocol versions below 2 stop at reconnect. Lamp appears only for RGBW LED
			// or ES90PIR devices, and relay only when the device also supports it, labelled with
			// the opposite of its current state.
			if (selectedCam.getProtocolVersion() < 2)
			{
				if(AppCustomize.isP2pFamily())
				{
					items = new String[]{turnAlarmOnOff, edit, del, recnt};
				}
				else
				{
					items = new String[]{edit, del, recnt};
				}
			} 
			else
			{
				if (selectedCam.devStatus.SupportLEDRGBW() || selectedCam.devIPInfo.isDeviceES90PIR())
				{
					if(AppCustomize.isP2pFamily())
					{
						if(!selectedCam.devStatus.SupportRelay())
						{
							items = new String[]{turnAlarmOnOff, edit, del, recnt,advance,lamp};
						}
						else
						{
							items = new String[]{turnAlarmOnOff, edit, del, recnt,advance,lamp,
								selectedCam.devStatus.isRelayON() ? relayOffText : relayOnText};
						}
					}
					else
					{
						if(!selectedCam.devStatus.SupportRelay())
						{
							items = new String[]{ edit, del, recnt,advance,lamp};
						}
						else
						{
							items = new String[]{edit, del, recnt,advance,lamp,
								selectedCam.devStatus.isRelayON() ? relayOffText : relayOnText};
						}
					}
				}
				else
				{
					if(AppCustomize.isP2pFamily())
					{
						items = new String[]{turnAlarmOnOff, edit, del, recnt, advance};
					}
					else
					{
						items = new String[]{ edit, del, recnt, advance};
					}
				}
			}
				
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(selectedCam.camBean.getName());
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (selectedCam == null)
						return;

					// without the alarm item the menu starts at "edit"
					if(!AppCustomize.isP2pFamily())
						which += 1;

					String alarmOffTips;	
					// Example: a non-P2P menu {edit, del, recnt, advance} where "del" is tapped
					// gives which 1, which is shifted to 2 and removes the camera.
					switch (which)
					{
						case 0:
							if (!selectedCam.isOnline())
							{
								showToast(selectedCam.getStatusText());
								break;
							}
							{
								String offOn;
								// The target is the opposite of the current state, and message 4
								// compares the device's motion detection level against it.
								if (selectedCam.isAlarmEnabled())
								{
									alarmTargetState = 0;
									offOn = getString(R.string.str_TurnOffAlarm);									
								}
								else
								{
									alarmTargetState = 1;
									offOn = getString(R.string.str_TurnOnAlarm);
								}
								alarmOffTips = offOn + "......";
								selectedCam.setAlarmEnabled(!selectedCam.isAlarmEnabled());
								{
									// The progress dialog, and with it the confirmation loop,
									// starts only when the new config was sent successfully.
									if (selectedCam.applyAlarmConfig())
									{
										showProgress(alarmOffTips);
									}
								}
							}
							break;
						case 1:
							{
								Intent intent = new Intent(CamListActivity.this, CamDetailActivity.class);
								intent.putExtra("cam", selectedCam.camBean);
								intent.putExtra("start_from", "start_from_list");
								startActivityForResult(intent, RESULT_FROM_CAMEDIT);
							}
							break;
						case 2:
							// Clearing selectedCam makes any later tap on this dialog return early
							// at the null check.
							CamManager.getInstance().removeCam(selectedCam);
                            selectedCam = null;
							camAdapter.notifyDataSetChanged();
							break;
						case 3:
							selectedCam.resetConnection();
							break;
						case 4:
							if (!selectedCam.isOnline())
							{
								showToast(getResources().getString(
										R.string.stralm_CameraOffLine));
								break;
							}
							// The advanced item is only offered for protocol 2 and above, but the
							// version is checked again before opening.
							if (selectedCam.getProtocolVersion() < 2)
							{
								showToast(getResources()
										.getString(R.string.str_camNotSupport));
								break;
							}
							openFunSettings();
							break;
						case 5:
							{
								if (selectedCam.devStatus.SupportLEDRGBW())
								{
									openLightSettings();
								}
								else if (selectedCam.devIPInfo.isDeviceES90PIR())
								{
									openLightSettings();
								}
							}
							break;
						case 6:
 							{
								// Writes the opposite of the reported relay state: 1 when off, 0
								// when on.
								int value = selectedCam.devStatus.isRelayON() ? 0: 1;
								selectedCam.setRelay(value);
							}
							break;
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
		}			

	}
	
	final void openLightSettings()
	{
		// Device parameters are requested before the settings screen opens; ES90PIR devices get
		// their own lamp screen.
		this.selectedCam.requestDevParams();
		Intent intent;
		if (this.selectedCam.devIPInfo.isDeviceES90PIR())
		intent = new Intent(this, LampES90Activity.class);
		else
		intent = new Intent(this, LightMainActivity.class);
		intent.putExtra("cam", selectedCam.camBean);
		startActivity(intent);
	}

	/**
	 * Cancelling the progress dialog only dismisses it; a running alarm check keeps going and
	 * clears progressDialog itself.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			dialog.dismiss();
		}
	};
	
	/**
	 * Message codes: 1 refreshes the list, 2 saves a snapshot, 3 polls device parameters, 4 checks
	 * the alarm switch, 5 adds a camera by UID, and 6 shows a ringing alarm clock.
	 */
	private Handler handler = new Handler()
	{		
		@Override
		public final void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{		
			// device list / status changed
			case 1:
				{
					CamDevice camDevice = (CamDevice) msg.obj;
					if (camDevice != null)
					{
						camDevice.refreshStatus();
					}
					camAdapter.notifyDataSetChanged();

                    // arg1 is the call handle for sendStatus and notifyCamReady, and 0 for
                    // sendCamUpdate because Message.obtain returns cleared fields.
                    PlugMacinActivity activity = PlugMacinActivity.getInstance();
                    if (activity != null)
                    {
                        activity.onDeviceStatusChanged(msg.arg1);
                    }

				}
				break;
				
			// snapshot data received
			case 2:
				saveSnapshot(msg);
				break;
				
			case 3:
				schedulePoll();
				break;
				
			// check whether the alarm switch has taken effect
			case 4:
				{
					alarmCam.refreshAlarmConfig();
					{
						// Reads the freshly refreshed level of the camera captured in
						// showProgress, not whatever is selected now.
						int level = alarmCam.alarmCfg.MoveDetLevel;
						if (level == alarmTargetState)
						{	
							String strRes = getString(R.string.str_Succeed);
							if (level == 0)
								showToast(getString(R.string.str_TurnOffAlarm) + strRes);
							else
								showToast(getString(R.string.str_TurnOnAlarm) + strRes);
							if (progressDialog != null)
							{
								progressDialog.dismiss();
								progressDialog = null;						
							}
							
						}
						else
						{
							// Retry trace: the step counter goes 0, 1, 2, 3, 4 over the first five
							// mismatches, and on the fifth it is above 3, so the config is
							// re-applied and the step resets. With the step reset after every such
							// re-apply, the config is re-sent on every fifth mismatch. After 15
							// retries the next mismatch gives up. Retries are posted without
							// delay.
							if (alarmRetryCount < 15)
							{
								if (alarmRetryStep > 3)
								{
									alarmCam.applyAlarmConfig();
									alarmCam.refreshAlarmConfig();
									alarmRetryStep = 0;
								}
								else
								{
									alarmRetryStep += 1;
								}
								
								alarmRetryCount += 1;
								scheduleAlarmCheck(1);
							}
							else
							{
								// On failure the toast names the action that did not take, so a
								// level still 0 reports that turning on failed.
								alarmRetryCount = 0;
								String retryStr = getString(R.string.str_Retry);
								if (level == 0)
									showToast(getString(R.string.str_TurnOnAlarm) + getString(R.string.str_Fail) + "," + retryStr);
								else
									showToast(getString(R.string.str_TurnOffAlarm) + getString(R.string.str_Fail) + "," + retryStr);
								if (progressDialog != null)
								{
									progressDialog.dismiss();
									progressDialog = null;
								}
							}
						}
					}
				}
				break;
			case 5:
				{
					String uid = (String)msg.obj;
					addCamByUid(uid);
				}
				break;
				
			// alarm clock is ringing on a device
			case 6:
				{
					int camHandle = msg.arg1;
					// Kept in a field, but each message overwrites it; the dialog uses the local
					// copy.
					targetCam = CamManager.getInstance().getCamByHandle(camHandle);
					// each dialog stops the device it names, whatever rings next
					final CamDevice ringingCam = targetCam;
					if (targetCam != null)
					{
						targetCam.loadClockInfo();
						// A zero ActiveTime is taken as no active clock, and no dialog is shown.
						if (targetCam.clockInfo.ActiveTime != 0)
						{
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CamListActivity.this);
							builder.setTitle(targetCam.camBean.getName());
							builder.setMessage(getString(R.string.str_ClockISRinging));
							builder.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									ringingCam.stopClockRinging();
								}
							});
							builder.create().show();
						}
					}
				}
				break;
			}
		}
	};
	/**
	 * Stays at 1 after the first poll, so later polls request parameters and refresh the list
	 * without scheduling another.
	 */
	private int pollCount = 0;
	private CamDevice pollingCam = null;
	
	int alarmRetryStep = 0;
	int alarmRetryCount = 0;
	// the camera whose alarm switch is being checked, whatever is selected meanwhile
	private CamDevice alarmCam = null;
	
	/**
	 * First call: requests parameters, sets the count to 1 and schedules message 3 after 1000 ms.
	 * That second call requests parameters again and refreshes the list. An offline or null camera
	 * stops the sequence.
	 */
	private void schedulePoll()
	{
		if (pollingCam != null && pollingCam .isOnline())
		{
			if (pollCount > 0)
			{
				pollingCam.requestDevParams();
				camAdapter.notifyDataSetChanged();
			}
			else
			{
				pollingCam.requestDevParams();
				pollCount += 1;
				Message msg = Message.obtain();
				msg.what = 3;
				handler.sendMessageDelayed(msg, 1000);
			}
		}
	}
	
	final void openPwdSettings()
	{
        {
            // Passes the current password along so the password screen can use it for the change.
            Intent intent = new Intent(this, CAmCfgSetAccPwdActivity.class);
            intent.putExtra("cam", selectedCam.camBean);
            intent.putExtra("curr_pwd", selectedCam.camBean.getPwd());
            startActivity(intent);
        }

	}

    final void showPwdChangeDialog()
    {
        if (selectedCam != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.str_ChangedPwdTips));
            builder.setTitle(selectedCam.camBean.getName());
            builder.setPositiveButton(getString(R.string.str_Change), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    openPwdSettings();
                }
            });

            // For ProIcam builds and UIDs of 18 or more characters there is no Skip button, so the
            // camera cannot be opened from this dialog without changing the password.
            if (!AppCustomize.isProIcam() || selectedCam.camBean.getUID().length() < 18)
            {
                builder.setNegativeButton(getString(R.string.str_Skip), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { openCamera(); }
                });
            }

            AlertDialog dlg = builder.create();

            dlg.show();
        }
    }
    final void openCamera()
    {
        // Branch order decides the screen: a device that is both plug and LED opens the plug
        // screen, and any non-video device that matched nothing earlier gets the menu.
        if (this.selectedCam.isMenuOnlyDevice()) {
            this.showCamMenu();
        } else if (this.selectedCam.isPlugDevice()) {
            Intent plugIntent = new Intent(this, PlugMacinActivity.class);
            plugIntent.putExtra("cam", this.selectedCam.camBean);
            this.startActivity(plugIntent);
        } else if (this.selectedCam.isLedDevice()) {
            this.openLightSettings();
        } else if (!this.selectedCam.isVideoDevice()) {
            this.showCamMenu();
        } else if (this.selectedCam.getLinkMode() > 0 || this.selectedCam.getLinkMode() > 0) {
            // Media is requested with the camera's saved audio setting. On failure the connection
            // is restarted; on success the device is marked playing until the live screen returns.
            if (!this.selectedCam.requestMedia(true, this.selectedCam.camBean.isDevAudioRecEnabled())) {
                this.showToast(this.getResources().getString(R.string.stralm_RequMediaErr));
                this.selectedCam.resetConnection();
            } else {
                this.selectedCam.setPlaying(true);
                Intent intent = new Intent(this, CamLiveActivity.class);
                intent.putExtra("cam", this.selectedCam.camBean);
                this.startActivityForResult(intent, RESULT_FROM_CAMLIVE);
            }
        } else {
            this.showToast(this.getResources().getString(R.string.stralm_network_timeout));
            this.selectedCam.resetConnection();
        }

    }

	final void showProgress(String message)
	{
		// Only the first call while no dialog is showing starts the check loop, for the selected
		// camera and with its own retry counts; both outcomes of message 4 clear progressDialog so
		// a later switch can start a new loop.
		if (progressDialog == null)
		{
			alarmCam = selectedCam;
			alarmRetryStep = 0;
			alarmRetryCount = 0;
			progressDialog = ProgressDialog.show(this, "", message, false, true, cancelListener);
			scheduleAlarmCheck(0);
		}
	}
	
	/**
	 * A state of 0 delays the first check by 2000 ms to give the device time to apply; any
	 * positive state checks immediately.
	 */
	final void scheduleAlarmCheck(int state)
	{
		Message msg = Message.obtain();
		msg.what = 4;
		if (state > 0)
			handler.sendMessage(msg);
		else
			handler.sendMessageDelayed(msg, 2 * 1000);
	}

	@Override
	public boolean onItemClick(CamDevice camDev)
	{
		selectedCam = camDev;
		showCamMenu();
		return false;
	}

	public final void openFunSettings() {
		this.selectedCam.requestDevParams();
		Intent intent = new Intent(this, CamConfigFunActivity.class);
		intent.putExtra("cam", this.selectedCam.camBean);
		startActivity(intent);
	}
	
	/**
	 * Request codes that tell onActivityResult which screen returned.
	 */
	private static final int RESULT_FROM_CAMEDIT = 0;
	private static final int RESULT_FROM_CAMLIVE = 1;
	private static final int RESULT_FROM_CAMSEH = 2;
	private static final int RESULT_FROM_CAMWIN4 = 3;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_FROM_CAMEDIT == requestCode && RESULT_OK == resultCode)
		{
			// The list is refreshed only when the edit screen returned OK with a camera extra.
			BeanCam cam = (BeanCam) data.getSerializableExtra("cam");
			if (cam != null)
			{
				camAdapter.notifyDataSetChanged();
			}
		}

		if (RESULT_FROM_CAMLIVE == requestCode) 
		{
			// Playing is cleared whatever result the live screen returns.
			if (this.selectedCam != null)
				this.selectedCam.setPlaying(false);
		}
		if(RESULT_FROM_CAMSEH ==  requestCode && resultCode == RESULT_OK)
		{
			// Remembered so onCamStatusChanged can start parameter polling when this searched
			// camera comes online.
			this.newUid = data.getStringExtra("new_uid");
			if (this.newUid != null)
			{
				{
					camAdapter.notifyDataSetChanged();
				}
			}
		}
		if(RESULT_FROM_CAMWIN4 ==  requestCode )
		{
			camAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		
		if (v == sehButton)
		{
			Intent intent = new Intent(this,CamSehActivity.class);
			startActivityForResult(intent, RESULT_FROM_CAMSEH);
		}
		else if (v == win4Button)
		{
			// The screen named by win4Button receives a fresh empty bean, and the list is
			// refreshed on return whatever the result.
			BeanCam newCam = new BeanCam();
			Intent intent = new Intent(this,CamShow4Activity.class);
			intent.putExtra("cam", newCam);
			startActivityForResult(intent, RESULT_FROM_CAMWIN4);
		}
		else if (v == addButton)
		{
			if (AppCustomize.isMiniCamFamily())
			{
				Intent intent = new Intent(this,CamAddSelectAvtivity.class);
				startActivity(intent);
			}
			else
			{
				TimeZone tz = TimeZone.getDefault();
				Log.d("CamLiveActivity", "TimeZone RawZone : " + tz.getRawOffset());
				// The raw offset is in milliseconds. For example, UTC+8 gives 28,800,000, which
				// lies between 7,200,000 and 43,200,000 exclusive, so the add-selection screen
				// opens; UTC+0 falls through to the plain detail editor.
				if(tz.getRawOffset() > 2*60*60*1000 && tz.getRawOffset() < 12*60*60*1000){
					Intent intent = new Intent(this,CamAddSelectAvtivity.class);
					startActivity(intent);
				}else{

				Intent intent = new Intent(this, CamDetailActivity.class);
				BeanCam newCam = new BeanCam();
				intent.putExtra("cam", newCam);
				startActivityForResult(intent, RESULT_FROM_CAMEDIT);
				}
			}
		}
		else if (v == logoView)
		{
			// three taps on the logo toggle the debug display
			logoClickCount += 1;
			if (logoClickCount > 2)
			{
				CamDevice.showDebugInfo = !CamDevice.showDebugInfo;
				this.camAdapter.notifyDataSetChanged();
				CamLiveActivity.showFpsInfo = !CamLiveActivity.showFpsInfo;
				logoClickCount = 0;
			}	
		}
        else if (v == titleView)
        {
            // three quick taps on the title switch the H264 decoder
            long dwNowTime = System.currentTimeMillis();
            // Taps more than 3000 ms apart restart the count at 1. For example, taps at 0, 1.5 s
            // and 2.8 s count 1, 2 and 3 and switch the decoder, while a gap of 3.5 s restarts the
            // count.
            if (dwNowTime - lastTitleClickTime > 3000 )
            {
                titleClickCount = 1;
            }
            else
            {
                titleClickCount += 1;
            }

            lastTitleClickTime = dwNowTime;

            if (titleClickCount > 2)
            {
                BeanSysCfg cfg = DBCamStore.peekInstance().getSysConfig("h264dec_type");

                // A stored value ending in "S" switches to "H"; any other value, including "H",
                // switches to "S".
                if (cfg.m_strValue.endsWith("S"))
                {
                    showToast(getString(R.string.str_H264DecoderUserHardware));
                    cfg.m_strValue = "H";
                }
                else
                {
                    showToast(getString(R.string.str_H264DecoderUserSoftware));
                    cfg.m_strValue = "S";
                }
                DBCamStore.peekInstance().saveSysConfig(cfg);

                titleClickCount = 0;
                lastTitleClickTime = 0;
            }
        }


	}

	private SDCardTool sdCardTool;

	public final void saveSnapshot(Message msg)
	{
		// Images are dropped when storage is not ready or the handle matches no camera; the saved
		// path is recorded on the device for the list row.
		if (sdCardTool.isSDCardReady())
		{
			CamManager manager = CamManager.getInstance();
			CamDevice device = manager.getCamByHandle(msg.arg1);
			if (device != null)
			{
				String path = sdCardTool.getSnapshotPath(device.camBean.getUID());
				byte[] data = (byte[]) msg.obj;
				sdCardTool.saveImage(path, data, data.length, null, true, device.camBean.getUID());
				device.setSnapshotPath(path);
				camAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only the data and the call handle are used by message 2; the session handle is carried in
	 * arg2.
	 */
	public final void sendFrame(int callHandle, int sessionHandle, byte[] data)
	{
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = data;
		msg.arg1 = callHandle;
		msg.arg2 = sessionHandle;
		handler.sendMessage(msg);
	}

	@Override
	public final boolean onSwitchClick(CamDevice selectedCam) {
		if (selectedCam != null && selectedCam.isOnline())
		{
			 boolean value = !selectedCam.alarmCfg.isPIRAlarmEnabled();
			boolean result = false;
			if (selectedCam.isOnline())
			{
				selectedCam.alarmCfg.SetPIRAlarmEnabled(value);
				result = selectedCam.applyAlarmConfig();
			}
			
			if (result)
			{
				camAdapter.notifyDataSetChanged();
			}
		}
		return false;
	}

	@Override
	public final boolean onEditClick(CamDevice camDev)
	{
		if (camDev != null)
		{
			// Type 2 toggles its switch and then also falls through to the IR LED toggle. Type 4
			// only toggles the IR LED, and any other type does nothing.
			switch (camDev.camBean.getCamType())
			{
			case 2:
				camDev.toggleSwitch();
				this.camAdapter.notifyDataSetChanged();
				break;
			case 4:
				break;
			default:
				return false;
			}
			// Sends 0 when the LED is reported open (nonzero) and 1 otherwise.
			camDev.setIrLed(camDev.devStatus.IRLED_Opened != 0 ? 0 : 1);
			this.camAdapter.notifyDataSetChanged();
		}
		return false;
	}

	/**
	 * The status in arg2 is carried along but not read by message 1, which only uses arg1.
	 */
	public final void sendStatus(int callHandle, int status)
	{
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = null;
		msg.arg1 = callHandle;
		msg.arg2 = status;
		handler.sendMessage(msg);
	}

	/**
	 * Only plug devices trigger a refresh here, so their open PlugMacinActivity hears of the
	 * handle.
	 */
	public final void notifyCamReady(int callHandle) {
		CamDevice device = CamManager.getInstance().getCamByHandle(callHandle);
		if (device != null) {
			if (device.isPlugDevice()) {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = null;
				msg.arg1 = callHandle;
				msg.arg2 = 0;
				handler.sendMessage(msg);
			}
		}
	}

    private String newUid;

    public final void onCamStatusChanged(int callHandle, int status) {
        // Called on the P2P library's thread. Status 4 reads the device's alarm state for its row
        // and starts polling once per activity instance, on the main thread (message 3), only for
        // the online camera whose UID matches the one returned from the search screen.
        if (status == 4 )
        {
            // The field is overwritten for every status 4 callback, even when the checks below
            // fail.
            pollingCam = CamManager.getInstance().getCamByHandle(callHandle);
            if (pollingCam != null && pollingCam.isOnline())
			{
                pollingCam.requestAlarmConfig();
                if (!hasCamNameChecked && !pollingCam.camBean.isNeedUpdateCamName())
                {
                    if (TextUtils.equals(newUid, pollingCam .camBean.getUID()))
                    {
                        handler.sendEmptyMessage(3);

                        hasCamNameChecked = true;
                    }
                }
            }
        }
    }

	/**
	 * A nonzero mode in special-cam builds posts the UID to message 5, so addCamByUid runs on the
	 * main thread.
	 */
	public final void showDeviceMessage(String uid, int mode)
	{
		if (mode != 0 && AppCustomize.isSpecialCam())
		{
			Message msg = Message.obtain();
			msg.what = 5;
			msg.obj = uid;
			handler.sendMessage(msg);
		}
	}
	@Override
	public final boolean onLampClick(CamDevice camDev)
	{
		this.selectedCam = camDev;

		if (this.selectedCam.devStatus.SupportLEDRGBW()) {
			this.openLightSettings();
		} else if (this.selectedCam.devIPInfo.isDeviceES90PIR()) {
			this.openLightSettings();
		}

		return false;
	}

	CamDevice targetCam = null;

	/**
	 * Posts message 6 with the handle; the dialog shown for it stops ringing on that same camera.
	 */
	public final void notifyRinging(int callHandle) {
		Message msg = Message.obtain();
		msg.what = 6;
		msg.arg1 = callHandle;
		handler.sendMessage(msg);
	}
}

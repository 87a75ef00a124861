/*
 * Hosts the app's tab screens. After onCreate, message 0 runs 50 ms later and starts the P2P
 * service if it was not running. Live mode then follows 2000 ms later through message 1, or at
 * once if the service already ran. enterLiveMode hides the startup layout, embeds the live tab,
 * marks P2P init done, registers the push token, starts device status search and applies any alarm
 * that came with the launch intent. Tab changes arrive from TabCheckedListener through switchTab,
 * which embeds each tab activity's window in clientLayout. The back key offers exit, cancel or
 * background; only exit sets the static flag that makes onDestroy stop the service.
 */
package com.zenvonia.BaseESNApp;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.GCM.ESNFirebaseInstanceIDService;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class MainActivity extends ActivityGroup
{
	private static final String TAG = "MainActivity";

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null when no MainActivity
	 * is alive; StartupActivity reaches startP2PService through it.
	 */
	private static MainActivity instance = null;

	public static MainActivity getInstance(){
		return instance;
	}


	/**
	 * Whether application is exiting
	 */
	public static boolean exiting = false;

	private LinearLayout clientLayout = null;
	private FrameLayout startupLayout = null;
	RadioButton liveRadio = null;
	RadioButton snapShotRadio = null;
	RadioButton recordRadio = null;
	RadioButton alarmRadio = null;
	private RadioGroup toolGroup = null;

    /**
     * The selected tab button and its normal icon; switchTab puts that icon back on this button
     * when another tab is selected.
     */
    private RadioButton currentTab = null;
    private int currentIconRes = 0;

    /**
     * Camera id from the "almid" extra when the launch intent has startup="alarm"; 0 means there
     * is no alarm to show.
     */
    private int alarmId = 0;

    /**
     * Read once in onCreate; message 0 uses it to choose between starting the service and entering
     * live mode at once.
     */
    private boolean serviceRunning = false;

    private AppCustomize appCustomize = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

		Log.d(TAG, "MainActivity onCreate ");

		instance = this;

        AppCustomize.getInstance(this);
		//Set exit flag
		exiting = false;

        P2PCommSev p2pSev = P2PCommSev.getInstance();
        // With no service instance, serviceRunning stays false and message 0 starts the service.
        if( p2pSev != null ) {
            serviceRunning = p2pSev.isRunning();
        }

        // Created before message 0 is posted below; onDestroy clears all of its pending messages.
        handler = new MainHandler(this);

        appCustomize = AppCustomize.getInstance(this);

        appCustomize.detectAppType();

        currentTab = null;
        currentIconRes = 0;

        clientLayout = (LinearLayout) findViewById(R.id.layClient);
        startupLayout = (FrameLayout) findViewById(R.id.layStartup);
        liveRadio = (RadioButton) findViewById(R.id.rdLive);
        snapShotRadio = (RadioButton) findViewById(R.id.rdSnapShot);
        recordRadio = (RadioButton) findViewById(R.id.rdRecord);
        alarmRadio = (RadioButton) findViewById(R.id.rdAlarm);
        toolGroup = (RadioGroup) findViewById(R.id.grpRDTool);

        toolGroup.setOnCheckedChangeListener(new TabCheckedListener(this));


        // Message 0 runs after onCreate returns and picks the startup path in MainHandler.
        Message m = Message.obtain();
        m.what = 0;
        handler.sendMessageDelayed(m, 50);

        Intent in = getIntent();
        // The alarm id is kept only when the "startup" extra equals "alarm"; a missing extra
        // leaves alarmId at 0.
        String act = (String) in.getSerializableExtra("startup");
        if( act != null && act.equals("alarm")){
            alarmId = in.getIntExtra("almid", 0);
            Log.d(TAG, "CheckAlarmInfor :"+alarmId);
        }


    }


    /**
     * Keeps the activity through a weak reference, so a delayed message does not hold it. Message
     * 0 is the first step after onCreate; message 1 is posted 2000 ms after startP2PService.
     */
    final static class MainHandler extends Handler
    {
        private WeakReference activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }

        public final void handleMessage(Message msg){
            MainActivity act = (MainActivity)activityRef.get();
            switch(msg.what){
                case 0:
                    if( !act.serviceRunning ){
                        act.startP2PService();
                    }else{
                        act.enterLiveMode();
                    }
                    break;
                case 1:
                    act.enterLiveMode();
                    break;
                default:
                    break;
            }

        }
    }

    private MainHandler handler;

    protected final void enterLiveMode()
    {
        // Leaves fullscreen and hides the startup layout; the tab bar and client area become the
        // screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        startupLayout.setVisibility(View.GONE);
        // If checking the live radio already reached TabCheckedListener, currentTab is liveRadio
        // and the switchTab call below returns early.
        liveRadio.setChecked(true);
        switchTab(CamListActivity.class, liveRadio, R.drawable.live, R.drawable.live1);

        nvcP2PComm.m_bInitOK = true;

        // Called after switchTab, so the live tab's activity has been started through the local
        // activity manager.
        CamListActivity.getInstance().notifyCamListChanged();

        ESNFirebaseInstanceIDService.registerPushToken(this);
        nvcP2PComm.StartSehP2PDeviceStatus();

        // The launch alarm is handed to the service as a pending alarm and consumed at once; with
        // no service instance it is dropped.
        if( alarmId != 0 ){
            P2PCommSev p2psev = P2PCommSev.getInstance();
            if( p2psev != null ){
                p2psev.nAlarm_Pending_Handle = alarmId;
                p2psev.bAlarm_Pending = true;
                applyPendingAlarm();
            }
        }
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if( item.getItemId() == R.id.act_version ) {
            // Shown when the package lookup throws; otherwise the installed versionName is shown.
            String verName = "1.2";
            try{
                PackageManager pkg=getPackageManager();
                PackageInfo pkgInfo=pkg.getPackageInfo(getPackageName(), 0);
                verName = pkgInfo.versionName;
            }catch (Exception e){
            }

            Toast.makeText(instance, "Ver "+verName, Toast.LENGTH_SHORT).show();
        }else if( item.getItemId() == R.id.act_Exit){
            // Set before finish so that onDestroy stops the P2P service.
            exiting = true;
            finish();
        }

        return true;
    }


    /**
     * Exit sets the flag and finishes, which stops the service. Cancel does nothing. The
     * background option calls goHome, which leaves this activity and the service running.
     */
    public final void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.str_Exit) + " " + this.getString(R.string.app_name) + " ?");
        builder.setTitle(this.getString(R.string.app_name));
        builder.setPositiveButton(this.getString(R.string.str_Exit),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        exiting = true;
                        finish();
                    }
                });

        builder.setNegativeButton(this.getString(R.string.str_Cancel),
                new android.content.DialogInterface.OnClickListener()
                {

                    public final void onClick(DialogInterface dialog, int which)
                    {
                    }
                });


        builder.setNeutralButton(this.getString(R.string.str_backgroud_run),
                new android.content.DialogInterface.OnClickListener()
                {

                    public final void onClick(DialogInterface dialog, int which)
                    {
                        goHome();
                    }
                });

        builder.create().show();
    }


    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        boolean ret = true;
        // Back is always consumed and returns true, so the framework's default back handling never
        // finishes this activity; only the dialog's choices do.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            showExitDialog();
        }else{
            ret = super.onKeyDown(keyCode,event);
        }
        return ret;
    }


    /**
     * Resolves the home screen activity and starts it in a new task, which moves the app to the
     * background without finishing anything. It always returns true.
     */
    final boolean goHome()
    {
        ResolveInfo ri = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME), 0);
        ActivityInfo ai = ri.activityInfo;
        Intent in = new Intent(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_LAUNCHER);
        in.setComponent(new ComponentName(ai.packageName, ai.name));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.startActivity(in);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Message 1 enters live mode 2000 ms later whether or not the service has finished starting.
     * StartupActivity also calls this through getInstance.
     */
    final void startP2PService()
    {
        Intent it = new Intent();
        it.setClass(this, P2PCommSev.class);
        startService(it);

        Message m = Message.obtain();
        m.what = 1;
        handler.sendMessageDelayed(m, 2000);

    }

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "MainActivity.onDestroy");

        instance = null;
        // Live mode must not start on this screen once it is gone.
        handler.removeCallbacksAndMessages(null);

		// The service is stopped only after an explicit exit; leaving through goHome or a system
		// destroy keeps it running.
		if( exiting ){
			Intent it = new Intent();
			it.setClass(this, P2PCommSev.class);
			stopService(it);
		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// getIntent now returns the newest intent, but only onCreate reads the startup extras.
		// Alarms that arrive later are handled through the service flag in onStart and onResume.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart()
	{
        Log.d(TAG, "MainActivity.onStart");
        super.onStart();
        // Called from both onStart and onResume; the flag is cleared on its first read, so the
        // second call does nothing for the same alarm.
        applyPendingAlarm();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "MainActivity.onResume");
        applyPendingAlarm();
    }

    /**
     * Reads and clears the service's pending alarm flag. Example: flag true with handle 7 marks
     * camera 7's alarm read and checks the alarm radio, which makes TabCheckedListener switch to
     * the alarm tab. A following call sees false and does nothing.
     */
    private void applyPendingAlarm()
    {
        P2PCommSev p2pSev = P2PCommSev.getInstance();
        if( p2pSev != null ) {
            boolean needShowAlarm = p2pSev.bAlarm_Pending;
            p2pSev.bAlarm_Pending = false;
            if( needShowAlarm ){
                CamDevice camHandle = CamManager.getInstance().getCamById(p2pSev.nAlarm_Pending_Handle);
                if( camHandle != null ) {
                    camHandle.markAlarmRead();
                }

                if( P2PCommSev.getInstance() != null ){
                    toolGroup.check(R.id.rdAlarm);
                }
            }
        }
    }

    final void switchTab(Class cls, RadioButton rb, int newIcon, int selIcon)
    {
        // Returns early when the same tab is picked again, so its activity is not restarted and
        // its view is not re-added.
        if (rb == currentTab)
        {
            return;
        }

        if (currentTab != null)
        {
            // Restores the old tab's normal icon and text color before the new tab becomes
            // current.
            currentTab.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(currentIconRes), null, null);
            currentTab.setTextColor(getResources().getColor(R.color.clr_tabtxt));
        }

        currentTab = rb;
        // The new tab's normal icon is stored for later restoring, while its selected icon is the
        // one drawn now.
        currentIconRes = newIcon;
        currentTab.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(selIcon), null, null);
        currentTab.setTextColor(getResources().getColor(R.color.clr_tabtxt_a));

        Intent it = new Intent(MainActivity.this, cls);
        // The class's simple name is the id of the embedded activity in the local activity
        // manager.
        Window w = getLocalActivityManager().startActivity(
                cls.getSimpleName(), it);
        View v = w.getDecorView();
        // clientLayout holds only the current tab's window.
        clientLayout.removeAllViews();
        clientLayout.setVisibility(View.VISIBLE);
        clientLayout.addView(v,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 enters live mode, whatever the result code.
        if( requestCode == 0 ){
            enterLiveMode();
        }


    }

}

/*
 * Runs as the app's started service that brings up the P2P layer, the camera manager, one talk
 * recorder and four audio players, and keeps them alive in the foreground until it is destroyed.
 * onCreate builds the audio objects and sets the static contexts and the instance. onStartCommand
 * does the one-time startup, guarded by bRunning, so later start requests do nothing more. Other
 * classes reach the service through getInstance; they route incoming audio frames with writeFrame
 * to the player whose session id matches, and they post alarm notifications. A connectivity
 * receiver resets the P2P network link whenever the active network changes, and onDestroy stops
 * everything and clears the instance.
 */
package com.zenvonia.p2pComm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zenvonia.BaseESNApp.MainActivity;
import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.opengl.H264Decoder;
import com.zenvonia.p2pComm.opengl.SceneRenderer;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.FileCleaner;
import com.zenvonia.p2pComm.tools.LogUtil;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class P2PCommSev extends Service{
    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy, so getInstance returns null
     * while no service exists.
     */
    private static P2PCommSev instance = null;
    private final IBinder binder = new LocalBinder();
    private NotificationManager notificationManager;

    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;

    private int g_nNotifyID=0;
    /**
     * Becomes true only near the end of the first onStartCommand, which keeps that startup block
     * from running twice.
     */
    private boolean bRunning=false;

    public AudioRecorder talkRecorder = null;

    /**
     * Four players are created in onCreate; index 0 is the primary channel and the only one used
     * outside multi-channel mode.
     */
    private AudioPlayer[] arrChannels = null;
    /**
     * When true, writeFrame searches all four players by session id; when false, only player 0 is
     * tried.
     */
    boolean bMultiChannel_mode=false;

    private CamManager camManager;

	/**
	 * Set by showAlarmNotification together with the id of the latest alarm.
	 */
	public boolean bAlarm_Pending = false;
    public int nAlarm_Pending_Handle;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Re-reads the active network on every change; networkInfo is null when no network
                // is up, which the log line below reports.
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null)
                    Log.i("P2PCommSev", String.format("NetworkInfo Changed: %s", networkInfo.getTypeName()));
                else
                    Log.i("P2PCommSev", "NetworkInfo Changed: NULL");
                // Passes the current Wi-Fi address, or 0 when Wi-Fi is off, so the P2P layer
                // resets its connections for the new local address.
                nvcP2PComm.ResetNetworkCnnt(getWifiIpAddress());
            }
        }
    };

    /**
     * Returns the Wi-Fi interface address as the int that WifiInfo reports, or 0 when Wi-Fi is
     * disabled; each call also starts a Wi-Fi scan as a side effect.
     */
    final int getWifiIpAddress()
    {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled())
        {
            return 0;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        wifiManager.startScan();
        return wifiInfo.getIpAddress();
    }

    public static P2PCommSev getInstance()
	{
		return instance;
	}

    public final boolean isRunning() {
		return bRunning;
	}

    public IBinder onBind(final Intent intent) {
		return binder;
	}

    @Override
    public void onCreate() {
        // The static contexts are assigned here, so they are already set when onStartCommand
        // creates the camera manager.
        bRunning = false;
        CamManager.context = this;
        AppGlobals.context = getApplicationContext();
        StatusText.context = this;
        // Exactly four players, matching the four session ids that startMultiChannel takes.
        arrChannels = new AudioPlayer[4];
        for (int i=0;i<arrChannels.length;i++ )
            arrChannels[i] = new AudioPlayer();
        
        talkRecorder = new AudioRecorder();

        P2PCommSev.instance = this;
        this.notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        P2PCommSev.instance = this;
        if (!bRunning)
        {
        boolean bUseGLH264=false;
        MainActivity mainActivity=MainActivity.getInstance();

        // Decoder choice: a stored h264dec_type ending in S forces mode 1; otherwise mode 2 is
        // used when the SDK is above 16 and an AVC decoder is available. For example, a value not
        // ending in S on SDK 16 still gives mode 1.
        if (DBCamStore.getInstance(this).getSysConfig("h264dec_type").m_strValue.endsWith("S"))
                bUseGLH264 = false;
        else
	        if (Build.VERSION.SDK_INT >16)
        {
            if (H264Decoder.isAvcDecoderAvailable())
                bUseGLH264 = true;
            else
                bUseGLH264 = false;
        }
        else
            bUseGLH264 = false;

        // The version toast shows only while MainActivity exists; the suffix H or S shows which
        // decoder mode was chosen, H standing for mode 2.
        if (mainActivity!=null)
        {
            String strSW = "";
            try
            {
                PackageInfo pi = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                strSW = "Ver " + pi.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Falls back to the native library's version string when the package lookup fails.
                strSW = "Ver "+nvcP2PComm.getVersion();
            }

            if (bUseGLH264)
                strSW += " H";
            else
                strSW += " S";

            Toast.makeText(mainActivity, strSW , Toast.LENGTH_SHORT).show();
        }

        DBCamStore store = DBCamStore.getInstance(this);
        // Both history tables are trimmed with the same 20000 limit on each startup.
        store.trimRecords("media_rec", "mdid", 20000);
		store.trimRecords("alarm_rec", "almid", 20000);
        
        AlarmManager.getOrCreateInstance(this);

		// Starts the native P2P server with two server addresses, two host names, port 10200 and
		// the current Wi-Fi address. This runs before the decoder mode is set and before the
		// cameras are started.
		nvcP2PComm.InitP2PServer("203.0.113.10", "203.0.113.20", "relay-a.example", "dns-b.example", (short)10200, getWifiIpAddress());

        LogUtil.logInfo("Android Ver:" + Build.VERSION.SDK_INT);

        // m_nDecodeMode and the native decoder mode are kept in step, and SceneRenderer video is
        // enabled only for mode 2.
        if (bUseGLH264)
        {
            nvcP2PComm.m_nDecodeMode=2;
		    nvcP2PComm.setH264DecoderMode(2);
        }
		else
        {
            nvcP2PComm.m_nDecodeMode=1;
            nvcP2PComm.setH264DecoderMode(1);
        }

		SceneRenderer.enableVideo = bUseGLH264;
        camManager = CamManager.getInstance();
        CamManager.getInstance().startAll();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered only here, after the P2P server exists, and is unregistered
        // in onDestroy.
        registerReceiver(this.connectivityReceiver, filter);

        // The recorder and all four players start with the same arguments; onDestroy stops each of
        // them.
        talkRecorder.start(8000, 2);
        for (int i = 0; i < arrChannels.length; i++)
            arrChannels[i].start(8000, 2);
        
        // Set before the notification is built, so a later start request skips this block even if
        // the code below throws.
        bRunning = true;

        final Intent notificationIntent = new Intent(this, MainActivity.class);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        final Notification notification = new Notification.Builder(this)
            .setContentTitle(this.getString(R.string.app_name))
            .setContentText("")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(contentIntent).build();

        // Moves the service to the foreground with notification id 12346; tapping the notification
        // opens MainActivity.
        startForeground(12346, notification);

        // Cleanup runs on its own thread, so deleting files does not hold up startup.
        new Thread(new RecordCleanupTask()).start();
        }
        // A restart may pass a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop listening for network changes, release the cameras, destroy the P2P
        // layer, then stop the audio.
        super.onDestroy();
        unregisterReceiver(this.connectivityReceiver);
        CamManager.release();
        nvcP2PComm.DestoryP2PComm();

        talkRecorder.stop();
        talkRecorder = null;

        if (arrChannels != null) {
            for (int i = 0; i < arrChannels.length; i++) {
                arrChannels[i].stop();
                arrChannels[i] = null;
            }
            arrChannels = null;
        }

        notificationManager.cancel(1);
        P2PCommSev.instance = null;
    }

    // Runs once: removes old files from each camera's folder on the SD card
    final class RecordCleanupTask
    implements Runnable
    {
        /**
         * Created lazily on the worker thread from the static service instance.
         */
        private SDCardTool sdCardTool;

        private P2PCommSev owner;

        /**
         * Volatile so the flag is read consistently; run sets it after the last camera, which ends
         * the outer loop.
         */
        private volatile boolean stopped;

        private RecordCleanupTask()
        {
            this.owner = P2PCommSev.this;
            this.stopped = false;
        }

        public final void run() {
            while (!stopped) {
                if (sdCardTool == null) {
                    sdCardTool = new SDCardTool(instance);
                }
                // One timestamp serves the whole pass, so every camera folder is checked against
                // the same reference time.
                final long timeMillis = System.currentTimeMillis();
                LogUtil.logInfoTagged("Cloud", "-----------P2PCommSev...Thread.run()!-------Cam.count:" + owner.camManager.cams.size());
                // Walks the camera list by index. With three cameras it cleans indices 0, 1 and 2,
                // then i reaches 3, sets stopped and the while loop exits. With no cameras it
                // stops at once.
                for (int i = 0; ; ++i) {
                    if (i >= owner.camManager.cams.size()) {
                        stopped = true;
                        break;
                    }
                    // Each camera's record folder is looked up by its UID.
                    CamDevice device = (CamDevice) owner.camManager.cams.get(i);
                    FileCleaner.deleteOldFiles(sdCardTool.getCamRecordDir(device.camBean.getUID()), timeMillis);
                }
            }
        }
    }

    /**
     * Empty binder returned by onBind; it exposes no methods of its own.
     */
    final class LocalBinder
            extends Binder
    {
    }

    /**
     * Assigns one session id to each of the four players and switches writeFrame to search all of
     * them. For example, after startMultiChannel(5, 6, 7, 8) a frame for session 7 goes to player
     * 2.
     */
    public final void startMultiChannel(int n0, int n1, int n2, int n3) {
        arrChannels[0].setSessionId(n0);
        arrChannels[1].setSessionId(n1);
        arrChannels[2].setSessionId(n2);
        arrChannels[3].setSessionId(n3);
        this.bMultiChannel_mode = true;
    }

    /**
     * Leaves multi-channel mode and resets every player's session to 0; returns false only when
     * the players no longer exist.
     */
    public final boolean stopMultiChannel() {
        this.bMultiChannel_mode = false;
        if (arrChannels != null) {
            this.arrChannels[0].setSessionId(0);
            this.arrChannels[1].setSessionId(0);
            this.arrChannels[2].setSessionId(0);
            this.arrChannels[3].setSessionId(0);
            return true;
        }
        return false;
    }

    /**
     * Hands the whole array to the matching player and returns that player's result, or false when
     * no player holds the session id.
     */
    public final boolean writeFrame(final int sessionId, final byte[] data) {
        if (this.bMultiChannel_mode) {
            int i = 0;
            while(i < this.arrChannels.length) {
                if (this.arrChannels[i].getSessionId() == sessionId) {
                    return this.arrChannels[i].writeData(sessionId, data, data.length);
                }
                ++i;
            }
        }
        else if (this.arrChannels[0].getSessionId() == sessionId) {
            return this.arrChannels[0].writeData(sessionId, data, data.length);
        }
        return false;
    }

    /**
     * true while talking: the speaker is muted then (the live screen passes false to play).
     */
    public final void setPrimaryEnabled(boolean enabled) {
        arrChannels[0].setPaused(enabled);
    }

    /**
     * Binds or releases the session on player 0 only and returns the player's result.
     */
    public final boolean openPrimary(int sessionID) {
        return arrChannels[0].setSessionId(sessionID);
    }

    public final boolean closePrimary(int sessionID) {
        return arrChannels[0].clearSession(sessionID);
    }

    /**
     * Each call posts a new notification under the next g_nNotifyID, so alarms stack rather than
     * replace one another, and it records this alarm as the pending one.
     */
    public final void showAlarmNotification(final String title, final String text, final int nAlarmID) {
        final Intent i = new Intent(this, MainActivity.class);
        i.putExtra("startup", "alarm");
        i.putExtra("almid", nAlarmID);
        // The camera id is the request code, so an earlier camera's notification keeps its own
        // extras when a later alarm updates the intent.
        final PendingIntent pi = PendingIntent.getActivity(this, nAlarmID, i, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true).setOngoing(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher);
        this.bAlarm_Pending = true;
        this.nAlarm_Pending_Handle = nAlarmID;
        Log.d("MainActivity", "New AlarmInfor :"+this.nAlarm_Pending_Handle);
        final Notification m = b.build();
        // Flags and defaults are set again on the built notification, so it cancels itself when
        // tapped and uses all default alerts.
        m.flags = Notification.FLAG_AUTO_CANCEL;
        m.defaults = Notification.DEFAULT_ALL;
        this.notificationManager.notify(this.g_nNotifyID++, m);
    }
}

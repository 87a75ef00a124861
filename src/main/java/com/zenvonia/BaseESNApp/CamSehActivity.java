/*
 * An activity that lists devices found by a P2P status search. Results arrive through postItem,
 * which may be called from other threads, and reach the handler as message 1, which adds them to
 * the CamListAdapter. A timer runs from onResume until onPause and posts message 2 every 5 s, and
 * refreshStatus then clears the list and restarts the search. Tapping a device that does not exist
 * yet either saves it as a new camera and returns its uid (mode 0), or returns the uid as bar_code
 * (mode 1, when the intent carries "start_from").
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.Timer;
import java.util.TimerTask;

public class CamSehActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static CamSehActivity instance = null;

    private ListView listView;
    private ImageButton searchButton;
    public CamListAdapter adapter;
    private Toast toast;

    private int startMode = 0;
    private BeanCam newCam = null;
    private String uid;
    private int camType;
    private CamManager camManager = null;
    private Timer timer;

    // 定时刷新摄像机状态
    private TimerTask pollTask = new TimerTask() {
        @Override
        public final void run() {
            Message msg = Message.obtain();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    };

    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    CamInfo ci = (CamInfo) msg.obj;
                    // msg.obj is cleared so the message no longer holds the CamInfo.
                    msg.obj = null;
                    if (ci != null) {
                        adapter.addCamera(ci);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
                case 2: {
                    refreshStatus();
                }
                break;
            }
        }
    };

    public static CamSehActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cam_seh);

        adapter = new CamListAdapter(this);

        // Any non-null "start_from" value selects mode 1, and its content is never read.
        String ser = (String) getIntent().getSerializableExtra("start_from");
        if (ser != null) {
            startMode = 1;
        } else {
            startMode = 0;
        }

        searchButton = (ImageButton) findViewById(R.id.btnReSeh);
        searchButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lstFun);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        instance = this;
        // The timer is created here and again in onResume whenever onPause has dropped it.
        timer = new Timer(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public final void postItem(CamInfo ci) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = ci;
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View view) {
        if (view == searchButton) {
            refreshStatus();
        }
    }

    /**
     * 必须在UI线程中执行
     */
    final void refreshStatus() {
        // The list is cleared before the search restarts, so old entries do not linger. New
        // entries appear as postItem delivers them.
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        nvcP2PComm.StartSehP2PDeviceStatus();
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        CamInfo ca = (CamInfo) adapter.getItem(position);
        // Entries that already exist are ignored.
        if (ca != null && !ca.isExisting()) {
            if (ca.getUid().equals("Missing_UID.Contact_seller.")) {
                showToast(getString(R.string.str_MissingUid));
            } else {
                if (startMode == 0) {
                    boolean bAdd = true;

                    newCam = new BeanCam();
                    uid = ca.getUid();
                    newCam.setUID(uid);
                    newCam.setNeedUpdateCamName(false);

                    // A uid already used by another camera gets a toast. Nothing is saved and the
                    // activity stays open.
                    if (CamManager.getInstance().isUidUsedByOther(uid, newCam.getID())) {
                        Toast.makeText(this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
                        bAdd = false;
                    } else {
                        // The type comes from the uid prefix only when the uid is longer than 10
                        // characters: "PL2" gives 4 and "LD2" gives 5. Any other uid keeps the
                        // camType left from an earlier tap, which is 0 at first.
                        if (uid.length() > 10) {
                            if (uid.charAt(0) == 'P' && uid.charAt(1) == 'L' && uid.charAt(2) == '2') {
                                camType = 4;
                            } else if (uid.charAt(0) == 'L' && uid.charAt(1) == 'D' && uid.charAt(2) == '2') {
                                camType = 5;
                            }
                        }

                        newCam.setCamType(camType);
                    }

                    if (bAdd) {
                        if (camManager == null)
                            camManager = CamManager.getInstance();

                        // After the save, the camera list is redrawn if CamListActivity is live.
                        camManager.setNeedUpdateCamName(true);
                        camManager.saveCam(newCam);
                        // 在CamListActivity中更新摄像机列表
                        CamListActivity listAct = CamListActivity.getInstance();
                        if (listAct != null) {
                            listAct.camAdapter.notifyDataSetChanged();
                        }
                    }

                    if (bAdd) {
                        Intent iNew = new Intent();
                        iNew.putExtra("new_uid", uid);
                        // The caller gets the new uid as "new_uid" with RESULT_OK.
                        setResult(Activity.RESULT_OK, iNew);
                        finish();
                    }
                } else {
                    // In mode 1 nothing is saved; the uid goes back as "bar_code" in an intent
                    // that targets CamDetailActivity.
                    Intent idata = new Intent(this, CamDetailActivity.class);
                    idata.putExtra("bar_code", ca.getUid());
                    setResult(Activity.RESULT_OK, idata);
                    finish();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for request code 1 closes this activity, whatever the result code.
        if (requestCode == 1) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cancels and drops the timer, so each resume starts with a new one, and a new
        // task, as a task once scheduled can't be scheduled again. Polling runs every 5 s after a
        // 5 s delay, and refreshStatus also runs immediately below.
        if (timer == null) {
            timer = new Timer(true);
        }
        // Any exception from schedule is caught and ignored, so the refresh below still runs.
        try {
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    pollTask.run();
                }
            }, 5000L, 5000L);
        } catch (Exception e) {
        }
        refreshStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void showToast(String sMsg) {
        // One Toast is reused, so a new message replaces the shown text instead of queuing behind
        // it.
        if (toast == null) {
            toast = Toast.makeText(this, sMsg, Toast.LENGTH_LONG);
        } else {
            toast.setText(sMsg);
        }
        toast.show();
    }

}

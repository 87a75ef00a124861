/*
 * An activity that lists recordings from four sources chosen by a spinner: position 0 local
 * recordings, 1 a camera's remote SD card, 2 finished downloads and 3 downloads in progress.
 * refresh() reads the spinner and attaches either the cursor-backed CamRecFilesApd or the
 * camera-backed CamSDCardRecFilesApd, then sets the camera label. It runs on create, on spinner
 * change, after a camera is picked and after a delete. A tap plays a file and a long press opens a
 * menu whose commands depend on the source. Other code reaches the live instance through
 * getInstance, and its onCamStatusChanged and scheduleRefresh post to the handler, so list updates
 * run on the thread that created the activity.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.DownloadTask;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;
import java.util.Date;

public class CamRecordView extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, CamSelDialog.CamSelListener {
    /**
     * Set at the end of onCreate and cleared in onDestroy. It is null whenever no view is live, so
     * callers must check it.
     */
    private static CamRecordView instance = null;

    private ListView recordList = null;
    private ImageButton searchButton;
    private TextView camLabel = null;
    private Spinner sourceSpinner = null;

    /**
     * 0 means all cameras. Only onCameraPicked changes it, and it is passed to every database
     * query.
     */
    private int camId = 0;
    /**
     * Owned by this activity. It is closed before each requery and in onDestroy, while the adapter
     * only borrows it.
     */
    private Cursor cursor = null;

    private CamRecFilesApd localAdapter;
    private CamSDCardRecFilesApd sdcardAdapter;
    private CamSelDialog camSelector = new CamSelDialog();

    private String[] sourceNames;
    private ArrayAdapter sourceAdapter;
    /**
     * The spinner position captured at the last refresh. The menu and tap handlers branch on this
     * value, not on the live spinner.
     */
    private int sourceType;
    /**
     * Set when a long press opens the menu on a database row. The dialog's commands read it back
     * later through getSelectedRecord.
     */
    private BeanMediaRec selectedRec = null;

    /**
     * The time of the last refresh or scheduled refresh, which scheduleRefresh uses to throttle
     * type 1 updates.
     */
    private Date lastRefresh;


    public static CamRecordView getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_record_view);

        localAdapter = new CamRecFilesApd(this);
        sdcardAdapter = new CamSDCardRecFilesApd(this);
        // The order of these names fixes the spinner positions 0 to 3 that refresh, showItemMenu
        // and onItemClick compare against.
        sourceNames = new String[]{getString(R.string.str_rec_local),
                                getString(R.string.str_rec_rmtsdcard),
                                getString(R.string.str_Downloaded),
                                getString(R.string.str_Downloading)};
        sourceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sourceNames);
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceType = 0;

        searchButton = (ImageButton) findViewById(R.id.btnReSeh);
        searchButton.setOnClickListener(this);

        recordList = (ListView) findViewById(R.id.lstRecordRecList);
        recordList.setAdapter(localAdapter);
        recordList.setOnItemClickListener(this);
        recordList.setOnItemLongClickListener(this);
        camLabel = (TextView) findViewById(R.id.lbSehCamera);

        sourceSpinner = (Spinner) findViewById(R.id.selRecSource);
        sourceSpinner.setAdapter(sourceAdapter);
        sourceSpinner.setOnItemSelectedListener(this);

        refresh();
        instance = this;
    }

    private void showCamPicker() {
        // The SD-card source passes an empty label and true where the other sources pass the
        // all-cameras text and false, since remote files come from one camera.
        if (sourceType == 1) {
            camSelector.showCameraSelector(getResources().getString(R.string.str_Cam), "", this, this, true);
        } else {
            camSelector.showCameraSelector(getResources().getString(R.string.str_Cam),
                    getResources().getString(R.string.str_AllCam), this, this, false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == searchButton) {
            showCamPicker();
        }
    }

    @Override
    public final void onPickCancelled() {
    }

    @Override
    public final void onCameraPicked(int iCamId) {
        // Negative ids are ignored, leaving camId and the list unchanged.
        if (iCamId >= 0) {
            camId = iCamId;
            refresh();
        }
    }

    @Override
    public final void onPasswordRejected() {
    }

    @Override
    public final void onPasswordAccepted() {
    }

    @Override
    protected void onDestroy() {
        // The instance is cleared before the cursor closes, so code that goes through getInstance
        // stops reaching this activity first.
        instance = null;
        closeCursor();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean is_key_back = false;

        // When MainActivity is live, Back shows its exit dialog and is consumed. Otherwise the
        // default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainActivity it = MainActivity.getInstance();
            if (it != null) {
                it.showExitDialog();
                is_key_back = true;
            }
        }

        if (!is_key_back)
            is_key_back = super.onKeyDown(keyCode, event);

        return is_key_back;
    }

    private void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Acts only while the Downloading source is selected. type 2 requeries the database; any other
     * value only redraws the existing rows so their progress text updates.
     */
    final void onDownloadUpdate(int type) {
        // Position 3 is the Downloading source. Updates that arrive while another source is shown
        // are dropped.
        if (sourceSpinner.getSelectedItemPosition() == 3) {
            if (type == 2) {
                refresh();
            } else {
                localAdapter.notifyDataSetChanged();
            }
        }
    }

    final void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    public final void refresh() {
        sourceType = sourceSpinner.getSelectedItemPosition();
        lastRefresh = new Date();
        if (sourceType == 1) {
            // With no camera chosen, the SD adapter is emptied (a null camera gives a count of 0)
            // and the picker opens; picking a camera calls refresh again.
            if (camId == 0) {
                sdcardAdapter.camera = null;
                recordList.setAdapter(sdcardAdapter);
                showCamPicker();
            } else {
                // If the id is no longer known to CamManager, the adapter and the list are left as
                // they were.
                CamDevice cm = CamManager.getInstance().getCamById(camId);
                if (cm != null) {
                    sdcardAdapter.camera = cm;
                    boolean bShow = true;
                    if (sdcardAdapter.camera != null) {
                        if (!sdcardAdapter.camera.isOnline()) {
                            bShow = false;
                            showToast(getString(R.string.stralm_CameraOffLine));
                        }
                    }

                    if (bShow) {
                        // The file list is requested only from an online camera. An offline camera
                        // gets a toast, and the adapter still shows whatever list the camera
                        // already holds.
                        sdcardAdapter.refreshFileList(true);
                    }
                    recordList.setAdapter(sdcardAdapter);
                }
            }
        } else {
            // The old cursor is closed before the requery, so at most one cursor is open at a
            // time.
            closeCursor();
            DBCamStore db = DBCamStore.getInstance(this);
            int source = sourceSpinner.getSelectedItemPosition();
            // Positions 3 and 2 differ only in the last argument, 0 or 1. The adapter treats type
            // 2 records with status 0 as in-progress downloads, and position 0 uses
            // queryMediaRecords.
            if (source == 3) {
                cursor = db.queryRecordings(2, camId, 0);
            } else if (source == 2) {
                cursor = db.queryRecordings(2, camId, 1);
            } else {
                cursor = db.queryMediaRecords(1, camId);
            }
            recordList.setAdapter(localAdapter);
            localAdapter.setCursor(cursor);
            localAdapter.notifyDataSetChanged();
        }

        // The label shows all cameras, the camera's name, or a fallback with the raw id when
        // CamManager no longer knows the camera.
        if (camId == 0) {
            camLabel.setText(R.string.str_AllCam);
        } else {
            CamDevice cm = CamManager.getInstance().getCamById(camId);
            if (cm != null) {
                camLabel.setText(cm.camBean.getName());
            } else {
                camLabel.setText("Unknow cam " + camId);
            }
        }
    }

    final BeanMediaRec getSelectedRecord() {
        return selectedRec;
    }

    /**
     * The row the menu was opened on. It is stored because the dialog's listener runs later, after
     * the long press has returned.
     */
    int selectedPosition = 0;

    private boolean showItemMenu(int position) {
        selectedPosition = position;
        String[] scmd;
        // Commands per source: SD card offers delete and download, Downloading offers delete only,
        // and the others offer delete, open and share. The listener below dispatches by index, so
        // this order must match it.
        if (sourceType == 1) {
            scmd = new String[]{getResources().getString(R.string.str_DelRec)
                                , getResources().getString(R.string.str_Download)};
        } else if (sourceType == 3) {
            scmd = new String[]{getResources().getString(R.string.str_DelRec)};
        } else {
            scmd = new String[]{getResources().getString(R.string.str_DelRec)
                    , getResources().getString(R.string.str_OpenFiles),
                    getResources().getString(R.string.str_ActionShare)};
        }

        String title = null;
        if (sourceType == 1) {
            P2PDataRecFileItem rit = (P2PDataRecFileItem) sdcardAdapter.getItem(position);
            if (rit != null) {
                title = rit.NamePath;
            } else {
                // Returning false leaves the long press unconsumed and shows no menu.
                return false;
            }
        } else {
            selectedRec = (BeanMediaRec) localAdapter.getItem(position);
            if (selectedRec != null) {
                title = selectedRec.getMediaTime();
            } else {
                return false;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(scmd, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case 0: {
                        // An SD-card delete asks the camera to remove the remote file and then
                        // only redraws the list.
                        if (sourceType == 1) {
                            P2PDataRecFileItem rit = (P2PDataRecFileItem) sdcardAdapter.getItem(selectedPosition);
                            if (rit != null) {
                                if (sdcardAdapter.camera != null) {
                                    sdcardAdapter.camera.deleteRecFile(rit.NamePath);
                                    sdcardAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // A record with MDID 0 is skipped. For an in-progress download, the
                            // matching task is cancelled first, then the database row, the media
                            // file and its ".jpg" thumbnail are deleted, and the list is
                            // requeried.
                            BeanMediaRec selectedRec = getSelectedRecord();
                            if (selectedRec.getMDID() != 0) {
                                if (selectedRec.getMediaType() == 2) {
                                    if (selectedRec.getStatus() == 0) {
                                        CamDevice camera = CamManager.getInstance().getCamById(selectedRec.getCamID());
                                        if (camera != null) {
                                            String mediaPath = selectedRec.getCamName();
                                            // The task list is locked while it is searched.
                                            // Removing inside the for-each is followed at once by
                                            // break, so the iterator never advances past the
                                            // change.
                                            synchronized (camera.downloadTasks) {
                                                if (camera.downloadTasks.size() != 0) {
                                                    for (DownloadTask dt : camera.downloadTasks) {
                                                        if (dt.matchesCam(mediaPath)) {
                                                            dt.remove();
                                                            camera.downloadTasks.remove(dt);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                DBCamStore.getInstance(CamRecordView.this).deleteMediaRec(selectedRec.getMDID());
                                File filSrc = new File(selectedRec.getMediaPath());
                                if (filSrc.exists())
                                    filSrc.delete();

                                filSrc = new File(selectedRec.getMediaPath() + ".jpg");
                                if (filSrc.exists())
                                    filSrc.delete();

                                refresh();
                            }
                        }
                    }
                    break;

                    case 1: {
                        // The Downloading menu has only a delete command, so index 1 is guarded
                        // here.
                        if (sourceType != 3) {
                            if (sourceType == 1) {
                                P2PDataRecFileItem rit = (P2PDataRecFileItem) sdcardAdapter.getItem(selectedPosition);
                                if (rit != null) {
                                    if (sdcardAdapter.camera != null) {
                                        // If a download for the same path already exists, the user
                                        // only gets a toast; otherwise a new download starts.
                                        if (sdcardAdapter.camera.findDownload(rit.NamePath) != null) {
                                            showToast(String.format("%s %s", rit.NamePath, getString(R.string.str_already_exists)));
                                        } else {
                                            sdcardAdapter.camera.startDownload(rit);
                                            showToast(String.format("%s %s", rit.NamePath, getString(R.string.str_Downloading)));
                                        }
                                    }
                                }
                            } else {
                                BeanMediaRec selectedRec = getSelectedRecord();
                                if (selectedRec.getMDID() != 0) {
                                    File filSrc = new File(selectedRec.getMediaPath());
                                    if (filSrc.exists()) {
                                        SDCardTool.openFile(CamRecordView.this, filSrc);
                                    }
                                }
                            }
                        }
                    }
                    break;

                    // Index 2 exists only in the three-command menu, so selectedRec was set by the
                    // long press.
                    case 2: {
                        BeanMediaRec selectedRec = getSelectedRecord();
                        if (selectedRec.getMDID() != 0) {
                            File filSrc = new File(selectedRec.getMediaPath());
                            if (filSrc.exists()) {
                                SDCardTool.shareFile(CamRecordView.this, filSrc);
                            }
                        }
                    }
                    break;
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.str_Cancel),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView arg0, View v, int position, long arg3) {
        return showItemMenu(position);
    }

    @Override
    public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {
        // On the SD source with camId 0 a tap does nothing. A camera without remote play gets the
        // menu, and otherwise the player starts with "camid" and "rmt_file", even when CamManager
        // does not know the camera.
        if (sourceType == 1) {
            if (camId != 0) {
                CamDevice cm = CamManager.getInstance().getCamById(camId);
                if (cm != null && !cm.devIPInfo.isSupportRemotePlay()) {
                    showItemMenu(position);
                } else {
                    P2PDataRecFileItem rit = (P2PDataRecFileItem) sdcardAdapter.getItem(position);
                    if (rit != null) {
                        Intent intent = new Intent(this, AsfPlayerActivity.class);
                        intent.putExtra("camid", camId);
                        intent.putExtra("rmt_file", rit.NamePath);
                        startActivity(intent);
                    }
                }
            }
        } else {
            // Rows that are still downloading cannot be played, so the tap is ignored.
            if (sourceType == 3) {
                return;
            }

            BeanMediaRec rd = (BeanMediaRec) localAdapter.getItem(position);
            if (rd != null) {
                File filCheck = new File(rd.getMediaPath());
                // The player opens only when the file exists on disk.
                if (filCheck.exists()) {
                    Intent intent = new Intent(this, AsfPlayerActivity.class);
                    intent.putExtra("file", rd.getMediaPath());
                    startActivity(intent);
                }
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any exception thrown by the superclass is swallowed here.
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
        }
    }


    @Override
    public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
        // Every spinner change reloads the list through refresh.
        refresh();
    }


    @Override
    public void onNothingSelected(AdapterView arg0) {

    }

    /**
     * Refreshes the SD card list if it belongs to the given camera.
     *
     * @param id 摄像机ID
     */
    public final void onCamStatusChanged(int id) {
        // With no SD camera the id is 0. A match posts message 1, which rereads the camera's file
        // list on the handler thread without sending a new request.
        int idcam = sdcardAdapter.camera == null ? 0 : sdcardAdapter.camera.getId();
        if (idcam == id) {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    // Posts a delayed refresh of the downloading list; type 1 updates are limited to one per second.
    public final void scheduleRefresh(int type) {
        // Acts only while the Downloading source is shown. Types other than 1 are always posted,
        // but type 1 needs 1000 ms since lastRefresh. With lastRefresh at 0 ms, type 1 calls at
        // 400 ms and 1100 ms post only the second.
        if (sourceType == 3) {
            Date now = new Date();
            if (lastRefresh == null || type != 1 || now.getTime() - lastRefresh.getTime() >= 1000L) {
                lastRefresh = now;
                Message msg = Message.obtain();
                msg.what = 2;
                msg.arg1 = type;
                handler.sendMessageDelayed(msg, 1000L);
            }
        }
    }

    /**
     * Message 1 rereads the SD list, and message 2 passes arg1 to onDownloadUpdate, which
     * requeries for type 2 and otherwise redraws.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message m) {
            switch (m.what) {
                case 1: {
                    sdcardAdapter.refreshFileList(false);
                    sdcardAdapter.notifyDataSetChanged();
                }
                break;
                case 2: {
                    onDownloadUpdate(m.arg1);
                }
                break;
            }
        }
    };
}

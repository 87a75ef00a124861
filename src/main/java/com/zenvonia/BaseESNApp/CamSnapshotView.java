/*
 * Browses saved snapshot records from DBCamStore in two Gallery views that share one cursor: a
 * large view and an 80x80 thumbnail strip. onItemSelected keeps the two galleries on the same
 * position. The cursor is queried with selectedCam, which the re-search button changes through a
 * CamSelDialog. A pick reloads the cursor and rebinds both adapters in refreshViews. A long press
 * on the large view offers delete, open and share for the record selected in the strip, and the
 * detail label shows that record's camera name and time.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;

public class CamSnapshotView extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener, CamSelDialog.CamSelListener{

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null outside
     * that span.
     */
    private static CamSnapshotView instance = null;
    private ImageButton reSehButton;
    private Gallery showGallery = null;
    private Gallery listGallery = null;
    /**
     * Camera id passed to the record query; refreshViews labels 0, the initial value, as all
     * cameras.
     */
    private int selectedCam = 0;

    /**
     * Shared by both adapters. reloadCursor closes the old cursor before querying again, and
     * onDestroy closes the last one.
     */
    private Cursor cursor = null;
    private DBCamStore camStore = null;
    private ImageSnaptshotApd showAdapter = null;
    private ImageSnaptshotApd listAdapter = null;
    private TextView camLabel = null;
    private TextView detailLabel = null;
    private CamSelDialog selector = new CamSelDialog();

    public static CamSnapshotView getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_snapshot_view);

        camStore = DBCamStore.getInstance(this);
        // The cursor has to exist before the adapters receive it below.
        reloadCursor();

        listGallery = (Gallery)findViewById(R.id.gyList);
        showGallery = (Gallery)findViewById(R.id.gyShow);
        showGallery.setOnItemLongClickListener(this);

        showAdapter = new ImageSnaptshotApd(this);
        // Both adapters read the same cursor; only the strip is given an 80 by 80 size.
        showAdapter.setData(cursor, 0, 0, false);

        listAdapter = new ImageSnaptshotApd(this);
        listAdapter.setData(cursor, 80, 80, true);

        showGallery.setAdapter(showAdapter);
        showGallery.setOnItemSelectedListener( this );

        listGallery.setAdapter(listAdapter);
        listGallery.setOnItemSelectedListener( this );

        camLabel = (TextView)findViewById(R.id.lbSehCamera);
        detailLabel = (TextView)findViewById(R.id.lbImgDetail);

        reSehButton = (ImageButton)findViewById(R.id.btnReSeh);
        reSehButton.setOnClickListener(this);
        // The static instance is published only after every view and adapter is ready.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        closeCursor();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens MainActivity's exit dialog and is consumed when that activity exists;
        // otherwise default handling applies.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            MainActivity mainView = MainActivity.getInstance();
            if( mainView != null ) {
                mainView.showExitDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDetailLabel();
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Positions can be shared because both galleries show the same cursor, so each follows the
        // other's selection.
        if( parent == showGallery )
            listGallery.setSelection(position);
        else
            showGallery.setSelection(position);
        updateDetailLabel();
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    // 取得选中记录
    final BeanMediaRec getSelectedRecord() {
        // Never returns null: with no cursor or no selection, an empty BeanMediaRec comes back,
        // and callers treat MDID 0 as no record. The strip's selection is used, which
        // onItemSelected keeps in step with the large view.
        BeanMediaRec rec;
        if( cursor == null )
            rec = new BeanMediaRec();
        else {
            rec = (BeanMediaRec) listGallery.getSelectedItem();
            if (rec == null)
                rec = new BeanMediaRec();
        }
        return rec;
    }

    @Override
    public boolean onItemLongClick( AdapterView parent, View view, int position, long id) {
        boolean bRet = false;
        if( parent == showGallery ) {
            // The menu appears only when the large adapter's mediaRec has a nonzero camera id, yet
            // the actions act on getSelectedRecord.
            if( showAdapter.mediaRec.getCamID() != 0) {
                String[] actions = {getResources().getString(R.string.str_DelSnapshot),
                        getResources().getString(R.string.str_OpenSnapshot),
                        getResources().getString(R.string.str_ActionShare)};

                AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this);
                diaBuilder.setTitle(showAdapter.mediaRec.getMediaTime());
                // Item indexes follow the actions array: 0 deletes, 1 opens, 2 shares.
                diaBuilder.setItems( actions, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                BeanMediaRec rec = getSelectedRecord();
                                if( rec.getMDID() != 0 ) {
                                    DBCamStore dbStore = DBCamStore.getInstance( CamSnapshotView.this );
                                    // The database row is removed first, then the file if it
                                    // exists; refreshViews re-queries so both galleries drop the
                                    // record.
                                    dbStore.deleteMediaRec( rec.getMDID() );
                                    File mediaFile = new File(rec.getMediaPath());
                                    if( mediaFile.exists() )
                                        mediaFile.delete();
                                    refreshViews();
                                }
                                break;
                            case 1:
                                BeanMediaRec openRec = getSelectedRecord();
                                if(openRec.getMDID() != 0) {
                                    File f = new File(openRec.getMediaPath());
                                    if( f.exists() ) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        Uri uri = Uri.fromFile(f);
                                        intent.setDataAndType(uri, "image/*");
                                        startActivity(intent);
                                    }
                                }
                                break;
                            case 2:
                                BeanMediaRec shareRec = getSelectedRecord();
                                if( shareRec.getMDID() != 0 ) {
                                    File f = new File(shareRec.getMediaPath());
                                    if( f.exists() )
                                        SDCardTool.shareFile( CamSnapshotView.this, f );
                                }
                                break;
                        }
                    }

                } );
                diaBuilder.setNegativeButton(
                        getResources().getString(R.string.str_Cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                            }
                        });
                diaBuilder.show();
                bRet = true;
            }
        }
        // True only when the dialog was shown, which consumes the long press.
        return bRet;
    }

    @Override
    public void onClick(View v) {
        if( v == reSehButton ) {
            selector.showCameraSelector(getResources().getString(R.string.str_Cam),
                    getResources().getString(R.string.str_AllCam), this, this, false);
        }
    }

	@Override
	public final void onPickCancelled() {

	}

	@Override
	public final void onPasswordAccepted() {
		
	}

	@Override
	public final void onPasswordRejected() {
		
	}

	@Override
	public final void onCameraPicked(int camID) {
        // Negative ids are ignored. Any other id, including 0 for the all-cameras choice, becomes
        // the filter and triggers a refresh.
        if( camID >= 0 ) {
            selectedCam = camID;
            refreshViews();
        }
	}

    private void closeCursor() {
        if( cursor != null ) {
            cursor.close();
            cursor = null;
        }
    }

    private void reloadCursor() {
        // The previous cursor is closed before the new query replaces it.
        closeCursor();
        cursor = camStore.queryMediaRecords(0, selectedCam);
    }

    private void updateDetailLabel() {
        BeanMediaRec rec = getSelectedRecord();
        if( rec.getMDID() == 0 ) {
            detailLabel.setText( "" );
        }
        else {
            detailLabel.setText( rec.getCamName() + " - " + rec.getMediaTime() );
        }
    }

    public final void refreshViews() {
        // The adapters are given the new cursor right after reloading, because the one they held
        // was closed by reloadCursor.
        reloadCursor();
        // The views are rebound only once onCreate has created the adapters; before that, only the
        // cursor is reloaded.
        if( showAdapter != null ) {
            showAdapter.setData(cursor, 0, 0, false);
            listAdapter.setData(cursor, 80, 80, true);

            showAdapter.notifyDataSetChanged();
            listAdapter.notifyDataSetChanged();
            updateDetailLabel();

            if (selectedCam == 0) {
                camLabel.setText(R.string.str_AllCam);
            }
            else {
                // A nonzero id is shown by the camera's name when CamManager knows it, otherwise
                // by the raw id.
                CamDevice camInfo = CamManager.getInstance().getCamById(selectedCam);
                if (camInfo != null)
                    camLabel.setText(camInfo.camBean.getName());
                else
                    camLabel.setText("Unknow cam " + selectedCam);
            }
        }
    }

}

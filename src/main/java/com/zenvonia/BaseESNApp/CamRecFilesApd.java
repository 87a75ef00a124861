/*
 * A list adapter that turns the rows of a database cursor into list items for recorded media. Each
 * call to getView moves the cursor to its row and reads a BeanMediaRec from it. A row with media
 * type 2 and status 0 shows download progress, taken from the matching DownloadTask of its camera.
 * Any other row shows the file name and its size on disk, and types 1 and 2 also get an 80x80
 * thumbnail. The cursor is only borrowed through setCursor and is never closed here, so the owner
 * must close it and call notifyDataSetChanged after swapping it.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.DownloadTask;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.BitmapCache;

import java.io.File;

public class CamRecFilesApd extends BaseAdapter {

    private Cursor cursor = null;
    private Context context = null;
    /**
     * Holds the CamDevice looked up for the last download row. Later rows from the same camera
     * reuse it without asking CamManager again, and it is replaced when a row's camera id differs.
     */
    private CamDevice camera = null;

    public CamRecFilesApd(Context context) {
        this.context = context;
    }

    public final void setCursor(Cursor c) {
        cursor = c;
    }

    @Override
    public int getCount() {
        int iCount = 0;
        if (cursor != null) {
            iCount = cursor.getCount();
            // Negative counts are clamped to 0, so the list never sees a negative size.
            if (iCount < 0)
                iCount = 0;
        }
        return iCount;
    }

    @Override
    public Object getItem(int position) {
        BeanMediaRec it = null;
        if (cursor != null) {
            // moveToPosition returns false for a position outside the rows, and null is returned
            // then, so callers must handle a null item.
            if (cursor.moveToPosition(position)) {
                it = BeanMediaRec.ReadMediaRecFromDB(cursor);
            }
        }
        return it;
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so ids are not stable across a requery.
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup pvg) {
        LayoutInflater inf = LayoutInflater.from(context);
        // A new row is inflated on every call and converView is not reused, so every row starts
        // from the layout's defaults.
        View v = inf.inflate(R.layout.lstitem_rec, null);
        ImageView picRecLogo = (ImageView) v.findViewById(R.id.imgRecLogo);
        TextView lbRecCam = (TextView) v.findViewById(R.id.lbMoveDetLevel);
        TextView lbRecFile = (TextView) v.findViewById(R.id.lbRecFile);
        TextView lbItemStatus = (TextView) v.findViewById(R.id.lbItemStatus);
        ProgressBar barDown = (ProgressBar) v.findViewById(R.id.prgDownload);

        boolean bDown = false;
        BeanMediaRec it = (BeanMediaRec) getItem(position);
        if (it != null) {
            // Only type 2 records with status 0 count as in-progress downloads; everything else
            // takes the file-details branch.
            bDown = (it.getMediaType() == 2);
            if (bDown) {
                bDown = (it.getStatus() == 0);
            }
            if (bDown) {
                if (camera == null || camera.camBean.getID() != it.getCamID()) {
                    camera = CamManager.getInstance().getCamById(it.getCamID());
                }

                boolean bupdate = false;
                if (camera != null) {
                    // The task is looked up by the record's getCamName value. When a task is
                    // found, its live figures replace the stored ones.
                    DownloadTask dt = camera.findDownload(it.getCamName());
                    if (dt != null) {
                        bupdate = true;
                        lbRecCam.setText(dt.getCamName());
                        barDown.setMax(dt.getSevId());
                        // The progress value is divided by 1024 for both the bar and the text,
                        // while getSevId is used undivided as the bar maximum and the total. For
                        // example, progress 51200 gives bar position 50 and the text "50.00KB /
                        // ...".
                        barDown.setProgress(dt.getProgress() / 1024);
                        lbRecFile.setText(String.format("%.2fKB / %.2fKB", dt.getProgress() / 1024.0f,
                                dt.getSevId() / 1.0F));
                    }
                }

                // With no live task, the row shows zero progress against the record's stored
                // getSevID total.
                if (!bupdate) {
                    lbRecCam.setText(it.getCamName());
                    barDown.setMax(it.getSevID());
                    barDown.setProgress(0);
                    lbRecFile.setText(String.format("0.0KB / %.2fKB", it.getSevID() / 1.0F));
                }
            } else {
                File mediaFile = new File(it.getMediaPath());
                String sfile = mediaFile.getName();
                if (mediaFile.exists()) {
                    // The size is converted to MB, so 3145728 bytes gives ", 3.00MB". The size is
                    // added only when the file exists, so a missing file shows just its name.
                    sfile += String.format(", %.2fMB", mediaFile.length() / (1024.0f * 1024.0f));
                }
                lbRecCam.setText(it.getCamName());
                lbRecFile.setText(sfile);
                lbItemStatus.setText(it.getMediaTime());
            }

            if (it.getMediaType() == 1 || it.getMediaType() == 2) {
                // The thumbnail is the media path with ".jpg" appended. When the load returns
                // null, the layout's default image stays.
                Bitmap bmpPic = BitmapCache.loadBitmap(it.getMediaPath() + ".jpg", 80, 80);

                if (bmpPic != null) {
                    picRecLogo.setImageBitmap(bmpPic);
                }
            }
        }
        // Visibility is set after the content, so a null record still gets the bar hidden and the
        // status label shown.
        if (bDown) {
            barDown.setVisibility(View.VISIBLE);
            lbItemStatus.setVisibility(View.GONE);
        } else {
            barDown.setVisibility(View.GONE);
            lbItemStatus.setVisibility(View.VISIBLE);
        }


        return v;
    }

}

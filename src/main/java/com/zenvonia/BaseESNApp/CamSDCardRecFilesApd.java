/*
 * An adapter that shows the files on a camera's remote storage, reading them from the public
 * camera field that the owning activity sets. The count and items come from camera.recFiles and
 * getRecFile, so the list is empty while camera is null. refreshFileList can first ask the camera
 * for a new list and then has it update the list it holds.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataRecFileItem;

public class CamSDCardRecFilesApd extends BaseAdapter {

    public CamDevice camera = null;
    private Context context = null;

    /**
     * ************************************************************************************
     * <p>
     * Custom functions
     */
    public CamSDCardRecFilesApd(Context context) {
        this.context = context;
    }

    public final void refreshFileList(boolean refreshCam) {
        if (camera != null) {
            // With true, a request goes to the camera before updateRecFileList. With false, only
            // the held list is updated, which is how a status-change message uses it.
            if (refreshCam)
                camera.requestRecFileList();
            camera.updateRecFileList();
        }
    }

    /**
     * ************************************************************************************
     * <p>
     * Core functions.
     */

    @Override
    public int getCount() {
        int iCount = 0;
        if (camera != null) {
            iCount = camera.recFiles.size();
        }
        return iCount;
    }

    @Override
    public Object getItem(int position) {
        if (camera == null)
            return null;
        return camera.getRecFile(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup pvg) {
        LayoutInflater inf = LayoutInflater.from(context);
        View v = inf.inflate(R.layout.lstitem_rec, null);
        v.findViewById(R.id.imgRecLogo);
        TextView lbRecCam = (TextView) v.findViewById(R.id.lbMoveDetLevel);
        TextView lbRecFile = (TextView) v.findViewById(R.id.lbRecFile);
        TextView lbItemStatus = (TextView) v.findViewById(R.id.lbItemStatus);
        ProgressBar barDown = (ProgressBar) v.findViewById(R.id.prgDownload);
        // Remote rows never show progress; the status label holds the size instead.
        barDown.setVisibility(View.GONE);

        P2PDataRecFileItem rd = (P2PDataRecFileItem) getItem(position);
        if (rd != null) {
            // Size is divided by 1024 once and given an MB suffix, so a Size of 2048 shows ",
            // 2.00MB".
            String sFileSize = String.format(", %.2fMB", rd.Size / (1024.0f));
            // camera is non-null here, because getItem returns null whenever camera is null.
            lbRecCam.setText(camera.camBean.getName());
            lbRecFile.setText(rd.NamePath);
            lbItemStatus.setText(sFileSize);
        }

        return v;
    }

}

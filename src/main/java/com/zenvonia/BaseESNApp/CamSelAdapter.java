/*
 * Builds the rows of a camera picker list: an optional leading "all cameras" row, then cameras
 * from the CamManager singleton. The cameras come either from the online subset or from the full
 * list, depending on useLocalList. getCount and getItem apply the same offset rule. When
 * showAllRow is set, position 0 maps to null and later positions shift down by one, and getView
 * draws null as the all-cameras row. A camera row shows the name with its status text, coloured by
 * online state, and an image from the camera's snapshot or from a logo file stored under its UID.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class CamSelAdapter extends BaseAdapter {

    boolean showAllRow = true;       // 显示全部通道行
    /**
     * When true, counting and indexing use only online cameras; getCount and getItem both test
     * this flag, so positions stay consistent with the count.
     */
    boolean useLocalList = false;

	private Context context = null;
    private SDCardTool sdCardTool;

    public CamSelAdapter(Context context) {
		super();
        this.context = context;
        sdCardTool = new SDCardTool(context);
	}

	@Override
	public int getCount() {
        // The leading all-cameras row adds one to the count.
        int nRet = showAllRow ? 1 : 0;
        if( useLocalList )
            nRet += CamManager.getInstance().getOnlineCount();
        else
            nRet += CamManager.getInstance().getCount();
		return nRet;
	}

	@Override
	public Object getItem( int pos ) {
        if( showAllRow ) {
            // Returning null for the all-cameras row is how getView tells it apart from a camera
            // row.
            if( pos == 0 )
                return null;
            // Example: with the all row on and three cameras, positions 1, 2 and 3 become camera
            // indexes 0, 1 and 2.
            --pos;
        }
        Object objRet;
        if( useLocalList )
            objRet = CamManager.getInstance().getOnlineCamAt(pos);
        else
            objRet = CamManager.getInstance().getCamAt(pos);
        return objRet;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View cvtView, ViewGroup parent) {
		View vRet =  LayoutInflater.from(context).inflate(R.layout.lstitem_camsel, null);
        ImageView imageCam = (ImageView)vRet.findViewById(R.id.imgRecLogo);
		TextView txtCamName = (TextView)vRet.findViewById(R.id.lbMoveDetLevel);
        CamDevice cam = (CamDevice)getItem(pos);
        if( cam != null ) {
            txtCamName.setText(cam.camBean.getName() + "(" + cam.getStatusText() + ")");
            if( cam.isOnline() )
                txtCamName.setTextColor(context.getResources().getColor(R.color.clr_Blue));
            else
                txtCamName.setTextColor(context.getResources().getColor(R.color.clr_Black));

            Bitmap avatar = cam.getSnapshot();
            if( avatar == null ) {
                // With no snapshot loaded, the logo file kept under the camera's UID is registered
                // on the camera, and getSnapshot is asked again.
                String strFile = sdCardTool.getLogoPath( cam.camBean.getUID() );
                if (SDCardTool.isFileExists(strFile)) {
                    cam.setSnapshotPath(strFile);
                    avatar = cam.getSnapshot();
                }
            }
            // If neither source yields a bitmap, the image view keeps what the layout gives it.
            if( avatar != null )
                imageCam.setImageBitmap(avatar); }
        else {
            txtCamName.setText(R.string.str_AllCam);
            imageCam.setImageResource(R.drawable.img_cam_spl);
        }
		return vRet;
	}

}

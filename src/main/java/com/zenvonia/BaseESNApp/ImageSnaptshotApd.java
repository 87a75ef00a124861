/*
 * Supplies gallery thumbnails for media records read from a database cursor. setData installs the
 * cursor and the target size. getCount reports rows only while the SD card is ready. getView moves
 * the cursor to the requested row, rebuilds a BeanMediaRec from it and decodes the image through
 * BitmapCache, falling back to a placeholder drawable. A record whose image comes back null is
 * deleted from the store while it is being drawn.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.BitmapCache;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class ImageSnaptshotApd  extends BaseAdapter
{
    private Cursor cursor = null;
    private int width = 0;
    private int height = 0;
    private Context context = null;
    private boolean fixdSize = false;
    /**
     * Replaced on every getView call, so after a layout pass it holds whichever row was drawn
     * last, not a selected one.
     */
    public BeanMediaRec mediaRec = new BeanMediaRec();

    public ImageSnaptshotApd(Context c)
    {
        context = c;
    }

    /**
     * Until this is called the cursor is null, so getCount returns 0 and getView shows only the
     * placeholder; mediaRec is reset to an empty record.
     */
    public final void setData(Cursor cur, int wid, int hei, boolean fixedsize)
    {
        cursor = cur;
        height = hei;
        width = wid;
        fixdSize = fixedsize;
        mediaRec = new BeanMediaRec();
    }

    public int getCount()
    {
        int nCnt = 0;
        // Hides every row when the SD card is not ready, even though getItem and getView still
        // read the cursor by position.
        if(cursor != null && SDCardTool.isSDCardReady() )
        {
            nCnt = cursor.getCount();
        }

        // Clamps to zero, so a negative count from the cursor never reaches the view using this
        // adapter.
        nCnt = nCnt>0?nCnt:0;
        return nCnt;
    }

    public Object getItem(int pos)
    {
        Object obj = null;
        if( cursor != null )
        {
            if( cursor.moveToPosition(pos) )
            {
                obj = BeanMediaRec.ReadMediaRecFromDB(cursor);
            }
        }

        return obj;
    }

    public long getItemId(int pos)
    {
        return pos;
    }

    public View getView(int pos, View v, ViewGroup p)
    {
        // The recycled view argument is not reused; each call builds, fills and sizes a fresh
        // ImageView.
        ImageView iv = new ImageView(context);

        Bitmap bmp = null;
        if( cursor != null )
        {
            if( cursor.moveToPosition(pos) )
            {
                mediaRec = BeanMediaRec.ReadMediaRecFromDB(cursor);

                // An ID of 0 counts as no record: nothing is loaded and the placeholder is shown.
                if( mediaRec.getMDID() != 0 )
                {
                    bmp = BitmapCache.loadBitmap(mediaRec.getMediaPath(), width, height);
                    if (bmp == null) {
                        // The store row is removed, but this adapter's cursor and count are left
                        // as they are.
                        DBCamStore.getInstance(context).deleteMediaRec(mediaRec.getMDID());
                    }
                }
            }
        }

        if( bmp != null )
        {
            iv.setImageBitmap(bmp);
        }else
        {
            iv.setImageResource(R.drawable.live_snp);
        }

        iv.setAdjustViewBounds(true);
        // With fixdSize the view is exactly width by height; otherwise it fills the gallery width
        // and scales to fit, and width and height only bound the decode.
        if( fixdSize )
        {
            iv.setLayoutParams(new Gallery.LayoutParams(width, height));
        }else
        {
            iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.WRAP_CONTENT));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        return iv;
    }
}

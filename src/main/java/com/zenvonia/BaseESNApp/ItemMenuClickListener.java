package com.zenvonia.BaseESNApp;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenvonia.p2pComm.P2PDataSchItem;

final class ItemMenuClickListener
	implements DialogInterface.OnClickListener {
    private PulgSchActivity activity;

    ItemMenuClickListener(PulgSchActivity c) {
        this.activity = c;
    }

	public final void onClick(DialogInterface dialog, int which) {
        // The index is shifted by one, so the first menu entry (delete) lands on case 1; case 0
        // would need index -1. SchType 1 items in case 0 are saved directly, and others open the
        // editor at the selected position. Delete drops the item and writes the shorter list.
        switch(which+1){
            case 0: {
                P2PDataSchItem item = (P2PDataSchItem) activity.adapter.getItem(activity.selectedPosition);
                if (item != null) {
                    if( item.SchType == P2PDataSchItem.P2PDEVSCH_TIMER){
                        activity.saveSchedule(item, activity.selectedPosition);
                    }else {
                        Intent it = new Intent(activity, DevSchItemActivity.class);
                        it.putExtra("cam", activity.camHandle.camBean);
                        it.putExtra("idx", activity.selectedPosition);
                        it.putExtra("schType", activity.schType);

                        activity.startActivityForResult(it, 1);
                    }
                }
                break;
            }
            case 1: {
                P2PDataSchItem item = (P2PDataSchItem) activity.adapter.getItem(activity.selectedPosition);
                if (item != null) {
                    activity.camHandle.getSchItemList(activity.schType).remove(item);
                    activity.adapter.notifyDataSetChanged();
                    activity.camHandle.saveSchList(activity.schType);
                }
                break;
            }
            default:
                break;
        }
    }
}

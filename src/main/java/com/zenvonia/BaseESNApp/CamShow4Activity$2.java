package com.zenvonia.BaseESNApp;

import android.content.DialogInterface;

/**
 * Confirm button of the delete dialog: empties the selected window through deleteSelectedCam.
 */
final class CamShow4Activity$2 implements DialogInterface.OnClickListener {
    private CamShow4Activity activity = null;

    CamShow4Activity$2( CamShow4Activity activity ) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.deleteSelectedCam();
    }
}

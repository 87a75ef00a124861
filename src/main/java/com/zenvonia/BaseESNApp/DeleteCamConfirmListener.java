/*
 * Stores the activity it is given and calls deleteSelectedCam on any button index; the dialog and
 * which arguments are never read.
 */
package com.zenvonia.BaseESNApp;

import android.content.DialogInterface;

/**
 * Confirm button of the delete dialog: empties the selected window through deleteSelectedCam.
 */
final class DeleteCamConfirmListener implements DialogInterface.OnClickListener {
    private CamShow4Activity activity = null;

    DeleteCamConfirmListener( CamShow4Activity activity ) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.deleteSelectedCam();
    }
}

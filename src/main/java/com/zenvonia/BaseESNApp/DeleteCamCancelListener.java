/*
 * Empty constructor and empty onClick; the CamShow4Activity argument is dropped and no state is
 * kept.
 */
package com.zenvonia.BaseESNApp;

import android.content.DialogInterface;

/**
 * Cancel button of the delete dialog; does nothing, the dialog just closes.
 */
final class DeleteCamCancelListener implements DialogInterface.OnClickListener {

    DeleteCamCancelListener( CamShow4Activity activity ) {

    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

    }

}

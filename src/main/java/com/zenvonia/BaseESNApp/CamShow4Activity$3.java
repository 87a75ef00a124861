package com.zenvonia.BaseESNApp;

import android.content.DialogInterface;

/**
 * Cancel button of the delete dialog; does nothing, the dialog just closes.
 */
final class CamShow4Activity$3 implements DialogInterface.OnClickListener {

    CamShow4Activity$3( CamShow4Activity activity ) {

    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

    }

}

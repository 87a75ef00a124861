/*
 * Holds no state at all: the activity argument is dropped and onClick is empty.
 */
package com.zenvonia.BaseESNApp;

import android.content.DialogInterface;

/**
 * Cancel button of the manual key dialog; does nothing beyond the default dismissal.
 */
final class CloudKeyInputCancelListener implements android.content.DialogInterface.OnClickListener
{
    /**
     * The activity is accepted but not stored, so nothing here can reach it.
     */
    CloudKeyInputCancelListener(CamCfgCloudActivity activity)
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }
}

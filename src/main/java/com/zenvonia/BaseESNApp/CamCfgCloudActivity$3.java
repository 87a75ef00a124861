package com.zenvonia.BaseESNApp;

import android.content.DialogInterface;

/**
 * Cancel button of the manual key dialog; does nothing beyond the default dismissal.
 */
final class CamCfgCloudActivity$3 implements android.content.DialogInterface.OnClickListener
{
    CamCfgCloudActivity$3(CamCfgCloudActivity activity)
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }
}

/*
 * Reaches into the package fields ddnsCfg, device and finish of one CamCfgDDNSActivity, so it
 * works only with that activity type.
 */
package com.zenvonia.BaseESNApp;

import android.app.Dialog;
import android.view.View;

import com.zenvonia.p2pComm.tools.ObjectFieldUtils;

/**
 * Discard: closes the dialog, copies the snapshot into device.ddnsParams and leaves the screen.
 */
final class DDNSDiscardClickListener implements android.view.View.OnClickListener
{
	private Dialog dialog;
	private CamCfgDDNSActivity activity;

    DDNSDiscardClickListener(CamCfgDDNSActivity activity, Dialog dialog)
    {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        // The dialog is dismissed before finish, so it is not left showing on a closing window.
        dialog.dismiss();
        // ddnsCfg is the source and device.ddnsParams the target, so the device's cached DDNS
        // config takes back ddnsCfg's values.
        ObjectFieldUtils.copyFields(activity.ddnsCfg, activity.device.ddnsParams);
        activity.finish();
    }
}

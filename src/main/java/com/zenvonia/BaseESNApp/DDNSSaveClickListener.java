/*
 * Holds the DDNS activity and a dialog. A click dismisses the dialog and then calls the activity's
 * own onClick with its okButton as the view.
 */
package com.zenvonia.BaseESNApp;

import android.app.Dialog;
import android.view.View;

/**
 * Save: runs the same path as OK. Opacity is restored even when saving fails and the screen stays
 * open.
 */
final class DDNSSaveClickListener implements android.view.View.OnClickListener
{
	private CamCfgDDNSActivity activity;
    private Dialog dialog;

    DDNSSaveClickListener(CamCfgDDNSActivity activity, Dialog dialog)
    {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
        activity.onClick(activity.okButton);
        // Runs after onClick returns; 1.0f is full opacity.
        CamCfgDDNSActivity.resetWindowAlpha(activity, 1.0f);
    }
}

/*
 * Keeps the activity and the dialog's EditText given at construction. On OK it reads the field's
 * current text and hands it to the activity.
 */
package com.zenvonia.BaseESNApp;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK button of the manual key dialog. It trims the text and passes it to normalizeKey, which goes
 * on to validate and confirm it.
 */
final class CloudKeyInputOkListener implements android.content.DialogInterface.OnClickListener
{
	private CamCfgCloudActivity activity;
    private EditText input;

    CloudKeyInputOkListener(CamCfgCloudActivity activity, EditText input)
    {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i)
    {
        // The text is read at click time, not at construction; trim removes only leading and
        // trailing whitespace, so inner spaces reach normalizeKey.
        String strCode = input.getText().toString().trim();
        activity.normalizeKey(strCode);
    }
}

/*
 * Click listener for the schedule item menu's cancel button; its click does nothing.
 */
package com.zenvonia.BaseESNApp;

import android.content.DialogInterface;

final class CancelClickListener
	implements DialogInterface.OnClickListener {

    CancelClickListener(PulgSchActivity c) {
	}

	public final void onClick(DialogInterface dialog, int which) {
	}
}

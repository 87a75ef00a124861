/*
 * Forwards a tap on a schedule list row to PulgSchActivity.showItemMenu with the row's position,
 * which opens that row's menu.
 */
package com.zenvonia.BaseESNApp;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener
	implements AdapterView.OnItemClickListener {
    private PulgSchActivity activity;

    ItemClickListener(PulgSchActivity c) {
        this.activity = c;
    }

	public final void onItemClick(AdapterView parent, View view, int pos,
	                              long id) {
        activity.showItemMenu(pos);
    }
}

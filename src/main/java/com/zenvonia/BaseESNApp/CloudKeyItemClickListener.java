/*
 * Keeps the activity given at construction; of the click arguments only position is passed on,
 * while parent, row view and id are ignored.
 */
package com.zenvonia.BaseESNApp;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards list taps to onKeyItemClick with the row position.
 */
final class CloudKeyItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
	private CamCfgCloudActivity activity;

    CloudKeyItemClickListener(CamCfgCloudActivity activity)
    {
        this.activity = activity;
    }
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.onKeyItemClick(position);
	}
}

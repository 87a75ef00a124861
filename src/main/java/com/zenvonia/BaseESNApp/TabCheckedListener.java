/*
 * Maps the checked radio in MainActivity's tab bar to its embedded activity and icon pair through
 * switchTab. For the snapshot, record and alarm tabs it then refreshes that view when its instance
 * exists. The live tab gets no refresh call, and unknown ids are ignored.
 */
package com.zenvonia.BaseESNApp;

import android.widget.RadioGroup;

import com.zenvonia.myp2pcam.R;

final class TabCheckedListener
	implements android.widget.RadioGroup.OnCheckedChangeListener {
    private MainActivity activity;

	TabCheckedListener(MainActivity c) {
        activity = c;
	}

	public final void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rdLive) {
            activity.switchTab(CamListActivity.class, activity.liveRadio, R.drawable.live, R.drawable.live1);
        } else if (checkedId == R.id.rdSnapShot) {
            activity.switchTab(CamSnapshotView.class, activity.snapShotRadio, R.drawable.snapshot, R.drawable.snapshot1);
            // Looked up after switchTab has started the tab's activity; a null instance just skips
            // the refresh.
            CamSnapshotView cm = CamSnapshotView.getInstance();
            if( cm != null ){
                cm. refreshViews();
            }
        } else if (checkedId == R.id.rdRecord) {
            activity.switchTab(CamRecordView.class, activity.recordRadio, R.drawable.rec, R.drawable.rec1);
            CamRecordView rc = CamRecordView.getInstance();
            if( rc != null ){
                rc.refresh();
            }
        } else if (checkedId == R.id.rdAlarm) {
            activity.switchTab(CamAlarmView.class, activity.alarmRadio, R.drawable.alarm, R.drawable.alarm1);
            CamAlarmView cm = CamAlarmView.getInstance();
            if( cm != null ){
                cm.refreshList();
            }
        }
    }
}

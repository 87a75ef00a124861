package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way to a device settings screen: a saved camera, the app started until it is online, the
 * device menu (CamConfigFunActivity, opened as CamListActivity.openFunSettings does) and an entry.
 */
final class CfgMenu
{
	static CamDevice dev;

	private CfgMenu() {}

	/** Saves the camera, starts the app and waits until the camera is online. */
	static CamDevice startWith(String uid, String pwd, String name)
	{
		AppHost.reset();
		AppHost.saveCamera(name, uid, pwd, 0);
		AppHost.start();
		AppHost.runUntil(() -> {
			CamDevice d = CamManager.getInstance().getCamByUid(uid);
			return d != null && d.isOnline();
		}, 5000);
		dev = CamManager.getInstance().getCamByUid(uid);
		return dev;
	}

	static CamDevice startCamera()
	{
		return startWith("ZGCS_AB1234_C56", "admin123", "Garden");
	}

	/** Opens the device menu, taps the entry with this id and launches the screen it starts. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(int id, Class<T> cls)
	{
		Intent it = new Intent(RuntimeEnvironment.getApplication(), CamConfigFunActivity.class);
		dev.requestDevParams();
		it.putExtra("cam", dev.camBean);
		CamConfigFunActivity fun = AppHost.launch(CamConfigFunActivity.class, it);
		ListView lv = fun.findViewById(R.id.lstFun);
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((LabeledValue) lv.getAdapter().getItem(i)).id == id) pos = i;
		assertTrue("menu entry " + id + " missing", pos >= 0);
		lv.performItemClick(null, pos, pos);
		Intent next = shadowOf(fun).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		T a = AppHost.launch(cls, next);
		AppHost.run(400);	// the device's answer to the screen's request
		return a;
	}

	/** Back key; returns the Save/Discard dialog if one opened (lay_alertdialog_green). */
	static Dialog back(Activity a)
	{
		Dialog before = ShadowDialog.getLatestDialog();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog d = ShadowDialog.getLatestDialog();
		return d != before && d != null && d.isShowing() ? d : null;
	}

	static void choose(Dialog d, boolean save)
	{
		d.findViewById(save ? R.id.btnSave : R.id.btnReject).performClick();
	}

	/** Leaves the screen as the system would after finish() (pause, stop). */
	static void stop(Activity a)
	{
		AppHost.controller(a).pause().stop();
	}
}

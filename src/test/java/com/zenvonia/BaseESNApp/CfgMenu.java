/*
 * startWith or startCamera must run before open, because the static dev they set is what open
 * reads. open builds the device menu afresh each time from dev.camBean and finds the entry by its
 * LabeledValue id rather than by its row. It then launches whatever screen the menu started and
 * gives the device 400 ms to answer. back, choose, pickTime, text and stop all act on a screen
 * that is already open.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.*;

/**
 * The way to a device settings screen: a saved camera, the app started until it is online, the
 * device menu (CamConfigFunActivity, opened as CamListActivity.openFunSettings does) and an entry;
 * and the small steps the settings screens' tests share.
 */
final class CfgMenu
{
	/**
	 * Set only by startWith and never cleared here, so it holds the last device started.
	 */
	static CamDevice dev;

	private CfgMenu() {}

	/** Saves the camera, starts the app and waits until the camera is online. */
	static CamDevice startWith(String uid, String pwd, String name)
	{
		dev = AppHost.startWith(name, uid, pwd, 0);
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
		// pos stays at -1 when no row has this id. If several rows match, the last one wins.
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((LabeledValue) lv.getAdapter().getItem(i)).id == id) pos = i;
		assertTrue("menu entry " + id + " missing", pos >= 0);
		// The position is passed as both position and row id, with no view.
		lv.performItemClick(null, pos, pos);
		T a = AppHost.launch(cls, started(fun, cls));
		AppHost.run(400);	// the device's answer to the screen's request
		return a;
	}

	/** The next activity the screen started (AppHost.nextStarted), which must be of cls. */
	static Intent started(Activity a, Class<?> cls)
	{
		Intent it = AppHost.nextStarted(a);
		assertNotNull("nothing started from " + a, it);
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	/** Back key; returns the Save/Discard dialog if one opened (lay_alertdialog_green). */
	static Dialog back(Activity a)
	{
		Dialog before = ShadowDialog.getLatestDialog();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns a dialog only when a new one appeared and is showing. The same dialog as before,
		// a dismissed one, or none at all gives null; for example, Back that simply finishes the
		// screen returns null.
		return d != before && d != null && d.isShowing() ? d : null;
	}

	static void choose(Dialog d, boolean save)
	{
		// true presses btnSave and false presses btnReject.
		d.findViewById(save ? R.id.btnSave : R.id.btnReject).performClick();
	}

	/** Sets the time on the picker a button opened and presses its OK. */
	static void pickTime(Activity a, int buttonId, int hour, int minute)
	{
		a.findViewById(buttonId).performClick();
		// The cast throws ClassCastException if the button opened any other kind of dialog.
		TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
		tp.updateTime(hour, minute);
		tp.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Leaves the screen as the system would after finish() (pause, stop). */
	static void stop(Activity a)
	{
		// AppHost.controller returns the controller the activity was launched with, so the
		// lifecycle steps run on that same instance.
		AppHost.controller(a).pause().stop();
	}
}

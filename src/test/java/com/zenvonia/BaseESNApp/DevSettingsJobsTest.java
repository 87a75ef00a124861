/*
 * Robolectric tests drive a camera's advanced function menu and the settings screens it starts,
 * then check toasts, dialogs, widget values, the stored camera row and the device's own state.
 * openFun brings the app up with one saved camera, picks the advance entry from the row's menu and
 * launches CamConfigFunActivity from the intent the list started. clickFun selects a menu row by
 * its LabeledValue id rather than its position. openScreen and reopen launch a settings screen and
 * give the device time to answer it. The helpers back, ok and answerSaveDialog each run the loop
 * briefly, so that work posted by a click has happened before the next assertion. Every test
 * leaves static app state behind, which tearDown clears.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static com.zenvonia.BaseESNApp.AppHost.dev;
import static com.zenvonia.BaseESNApp.CfgMenu.pickTime;
import static com.zenvonia.BaseESNApp.CfgMenu.started;
import static com.zenvonia.BaseESNApp.CfgMenu.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the device's function menu (CamConfigFunActivity), its reboot and reset dialogs, and its settings screens. */
@RunWith(RobolectricTestRunner.class)
public class DevSettingsJobsTest
{
	/**
	 * The camera most tests save; PWD is also the old password the password-change test must type
	 * and the admin password the picker dialogs accept.
	 */
	static final String UID = "ZGCS_AB1234_C56";
	static final String PWD = "admin123";

	/**
	 * Clears the app, device and store state a test leaves behind, so that each test starts with
	 * no saved camera and no open screens.
	 */
	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	/** Saves the camera, starts the app, waits until it is online and opens its advanced menu. */
	static CamConfigFunActivity openFun(String uid, String pwd)
	{
		// Saves one camera named Garden; the 500 ms run gives it time to come online before its
		// row is tapped.
		AppHost.startWith("Garden", uid, pwd, 0);
		AppHost.run(500);
		CamListActivity list = CamListActivity.getInstance();
		// Tapping the row opens a list dialog whose items are plain strings. The loop finds the
		// advance entry by its text, so its position may change; advance stays -1 if the entry is
		// missing, and the assertion then reports how many items there were.
		list.onItemClick(dev(uid));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int advance = -1;
		for (int i = 0; i < items.getCount(); i++)
			if (list.getString(R.string.str_advance).equals(items.getItem(i))) advance = i;
		assertTrue("advance entry in " + items.getCount(), advance >= 0);
		shadowOf(menu).clickOnItem(advance);
		// started returns the intent the list asked for, and launching it here brings up the
		// activity as the list would have.
		return AppHost.launch(CamConfigFunActivity.class, started(list, CamConfigFunActivity.class));
	}

	/**
	 * Each adapter item is a LabeledValue, and tests name rows by its id. The result is in display
	 * order, so indexOf(id) in it is the row's position.
	 */
	static List<Integer> ids(CamConfigFunActivity fun)
	{
		ListView lv = fun.findViewById(R.id.lstFun);
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((LabeledValue) lv.getAdapter().getItem(i)).id);
		return out;
	}

	/**
	 * Maps the id to a position through ids and fails with the full id list if it is absent.
	 * getView builds the row so performItemClick has a view to hand to the listener, with the
	 * position also passed as the row id.
	 */
	static void clickFun(CamConfigFunActivity fun, int id)
	{
		ListView lv = fun.findViewById(R.id.lstFun);
		int pos = ids(fun).indexOf(id);
		assertTrue("menu id " + id + " in " + ids(fun), pos >= 0);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/** Opens the settings screen of menu id as CamConfigFunActivity starts it (extra "cam"). */
	static <T extends Activity> T openScreen(String uid, String pwd, int id, Class<T> cls)
	{
		CamConfigFunActivity fun = openFun(uid, pwd);
		clickFun(fun, id);
		Intent it = started(fun, cls);
		assertEquals(uid, ((BeanCam) it.getSerializableExtra("cam")).getUID());
		T screen = AppHost.launch(cls, it);
		AppHost.run(1500);	// the device's answers to the screen's requests
		return screen;
	}

	/** Opens the screen again with the intent the menu gave it, as the user does after saving. */
	static <T extends Activity> T reopen(T screen)
	{
		@SuppressWarnings("unchecked")
		T again = (T) AppHost.launch(screen.getClass(), new Intent(screen.getIntent()));
		AppHost.run(1500);
		return again;
	}

	/**
	 * Sends the Back key through onKeyDown. A screen with unsaved edits shows the Save/Discard
	 * dialog instead of finishing, and the 50 ms run lets either outcome happen.
	 */
	static void back(Activity a)
	{
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.run(50);
	}

	/** Presses Save (true) or Discard on the lay_alertdialog_green dialog Back opened. */
	static void answerSaveDialog(boolean save)
	{
		// The latest dialog must be the Save/Discard one, so the assertion fails here with a clear
		// message if Back opened nothing or something else.
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("Save/Discard dialog", d.findViewById(R.id.btnSave));
		d.findViewById(save ? R.id.btnSave : R.id.btnReject).performClick();
		AppHost.run(50);
	}

	/**
	 * Clicks btnOK. A screen that waits for the device to confirm needs a further run before it
	 * finishes, which the tests add as needed (1200 ms and more).
	 */
	static void ok(Activity a)
	{
		a.findViewById(R.id.btnOK).performClick();
		AppHost.run(50);
	}

	/** The camera table's column for the stand-in camera. */
	static String dbColumn(String col)
	{
		// Only one camera is saved in the tests that call this, so the first row is that camera.
		// The cursor is closed by try-with-resources even when the assertion fails.
		try (Cursor c = DBCamStore.peekInstance().queryCameras()) {
			assertTrue(c.moveToFirst());
			return c.getString(c.getColumnIndex(col));
		}
	}

	@Test
	public void funMenuListsFunctionsAndRebootsAndResets()
	{
		// The menu must offer at least these ids; more may be present. Id 5 is followed by a
		// device restart and id 15 by a confirm dialog.
		CamConfigFunActivity fun = openFun(UID, PWD);
		List<Integer> ids = ids(fun);
		for (int id : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 12, 14, 15 })
			assertTrue(id + " in " + ids, ids.contains(id));

		// Item 0 of the dialog id 5 opens confirms it. The menu shows str_oper_ok and finishes,
		// and the device must drop offline within 3 s and come back within 10 s.
		clickFun(fun, 5);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dlg).clickOnItem(0);
		assertEquals(fun.getString(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(fun.isFinishing());
		AppHost.runUntil(() -> !dev(UID).isOnline(), 3000);
		AppHost.runUntil(() -> dev(UID).isOnline(), 10000);

		// A finished activity cannot be clicked again, so a new instance is launched from the old
		// one's intent.
		fun = AppHost.launch(CamConfigFunActivity.class, new Intent(fun.getIntent()));
		clickFun(fun, 15);
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
		assertEquals(fun.getString(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(fun.isFinishing());
	}

	@Test
	public void alarmSettingsAreSavedAndShownOnReopen()
	{
		// once created, before the device's answer is handled, the screen shows the camera's settings (motion off)
		CamConfigFunActivity fun = openFun(UID, PWD);
		clickFun(fun, 1);
		// AppHost.create stops after onCreate, so the spinner can be read before any device answer
		// has been handled; the lifecycle is then driven by hand up to visible.
		ActivityController<CamCfgAlarmActivity> created = AppHost.create(CamCfgAlarmActivity.class, started(fun, CamCfgAlarmActivity.class));
		CamCfgAlarmActivity a = created.get();
		assertEquals(7, ((Spinner) a.findViewById(R.id.selSSID)).getSelectedItemPosition());
		created.start().postCreate(null).resume().visible();
		AppHost.run(1500);
		assertEquals("30", text(a, R.id.edAlmInterv));
		EsnCheckBox push = a.findViewById(R.id.chkRecvAlmMsg);
		assertTrue(push.isChecked());
		((Spinner) a.findViewById(R.id.selSSID)).setSelection(2);
		((EditText) a.findViewById(R.id.edAlmInterv)).setText("120");
		// Unchecks the push option that is on at first; after the save, the camera bean must
		// report push disabled.
		push.performClick();
		a.findViewById(R.id.chkAlmSch).performClick();
		// the first pick on an empty schedule already shows its time; the second sets the window
		pickTime(a, R.id.startTiming, 8, 0);
		assertTrue(text(a, R.id.startTiming), text(a, R.id.startTiming).endsWith("08:00"));
		pickTime(a, R.id.endTiming, 18, 0);
		assertTrue(text(a, R.id.endTiming), text(a, R.id.endTiming).endsWith("18:00"));
		ok(a);
		// OK shows a ProgressDialog while the device saves; after 1200 ms the screen has finished.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		AppHost.run(1200);
		assertTrue(a.isFinishing());
		assertFalse(dev(UID).camBean.isDeviceEnablePush());
		// The bean's status, written as a decimal string, must match the stored cam_status column,
		// so the save reaches the database too.
		assertEquals("" + dev(UID).camBean.getStatus(), dbColumn("cam_status"));

		a = reopen(a);
		assertEquals("120", text(a, R.id.edAlmInterv));
		assertEquals(2, ((Spinner) a.findViewById(R.id.selSSID)).getSelectedItemPosition());
		assertFalse(((EsnCheckBox) a.findViewById(R.id.chkRecvAlmMsg)).isChecked());
		assertTrue(((EsnCheckBox) a.findViewById(R.id.chkAlmSch)).isChecked());
		assertTrue(text(a, R.id.startTiming), text(a, R.id.startTiming).endsWith("08:00"));
		assertTrue(text(a, R.id.endTiming), text(a, R.id.endTiming).endsWith("18:00"));
	}

	@Test
	public void alarmBackAsksSaveOrDiscardChecksIntervalAndShowsVoiceTip()
	{
		// An interval of 20 is refused with a toast and the screen stays open; 30 is the device's
		// value at the start.
		CamCfgAlarmActivity a = openScreen(UID, PWD, 1, CamCfgAlarmActivity.class);
		EditText interval = a.findViewById(R.id.edAlmInterv);
		interval.setText("20");
		ok(a);
		assertEquals(a.getString(R.string.stralm_invalid_alarm_interval), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		a = reopen(a);
		((EditText) a.findViewById(R.id.edAlmInterv)).setText("60");
		// 60 is discarded at Back, so the reopened screen still shows 30. Then 90 is saved through
		// the same dialog, and Back on the unchanged screen closes at once.
		back(a);
		answerSaveDialog(false);
		assertTrue(a.isFinishing());
		a = reopen(a);
		assertEquals("30", text(a, R.id.edAlmInterv));

		((EditText) a.findViewById(R.id.edAlmInterv)).setText("90");
		back(a);
		answerSaveDialog(true);
		AppHost.run(1200);
		assertTrue(a.isFinishing());
		a = reopen(a);
		assertEquals("90", text(a, R.id.edAlmInterv));
		back(a);
		assertTrue("unchanged screen closes without asking", a.isFinishing());

		a = reopen(a);
		((Spinner) a.findViewById(R.id.selAlmVoc)).setSelection(3);
		AppHost.run(100);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(tip.isShowing());
		assertTrue(AppHost.texts(tip.getWindow().getDecorView()).contains(a.getString(R.string.str_VoiceAlmTip)));
	}

	@Test
	public void wifiListsCameraNetworksAndJoinsOneThenReboots()
	{
		CamCfgDevWifiSetupActivity w = openScreen(UID, PWD, 2, CamCfgDevWifiSetupActivity.class);
		Spinner ssids = w.findViewById(R.id.selSSID);
		// The camera reports two networks, and two fixed entries follow them, the last being Other
		// network. The status label names the joined network in angle brackets.
		assertEquals(4, ssids.getCount());
		assertEquals("Neighbour", ssids.getItemAtPosition(2));
		assertEquals(w.getString(R.string.str_OtherNetwork), ssids.getItemAtPosition(3));
		assertTrue(text(w, R.id.lbWifiStu), text(w, R.id.lbWifiStu).contains("<HomeNet>"));

		// Refresh shows a progress dialog until the scan ends, allowing up to 5 s.
		w.findViewById(R.id.btnRefresh).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		AppHost.run(1500);	// the scan's own answer comes after the status one

		ssids.setSelection(2);
		AppHost.run(50);
		((EditText) w.findViewById(R.id.edPwd)).setText("abc");
		ok(w);
		assertEquals(w.getString(R.string.stralm_WIFIPwdLenError), ShadowToast.getTextOfLatestToast());
		((EditText) w.findViewById(R.id.edPwd)).setText("secret12");
		ok(w);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("Neighbour"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(300);
		assertTrue(w.isFinishing());
		assertEquals(w.getString(R.string.strfun_rebootdev), ShadowToast.getTextOfLatestToast());
		AppHost.runUntil(() -> !dev(UID).isOnline(), 3000);
		AppHost.runUntil(() -> dev(UID).isOnline(), 10000);
		w = reopen(w);
		assertTrue(text(w, R.id.lbWifiStu), text(w, R.id.lbWifiStu).contains("<Neighbour>"));
	}

	@Test
	public void sdCardRecordingSavedFormattedAndBackDialog()
	{
		CamCfgSDCardRecActivity s = openScreen(UID, PWD, 3, CamCfgSDCardRecActivity.class);
		// The status label includes the card's figure reported by the device; the same text must
		// come back after formatting.
		assertTrue(text(s, R.id.lbSCardStatus), text(s, R.id.lbSCardStatus).contains("7580"));
		Spinner mode = s.findViewById(R.id.selRecord);
		EditText len = s.findViewById(R.id.edFileLen);
		assertEquals("5", len.getText().toString());
		// A file length of 61 is refused with a toast. Length 10 with recording mode 1 is saved,
		// and the reopened screen shows both.
		len.setText("61");
		ok(s);
		assertEquals(s.getString(R.string.stralm_invalid_filelen), ShadowToast.getTextOfLatestToast());
		mode.setSelection(1);
		len.setText("10");
		ok(s);
		AppHost.run(1200);
		assertTrue(s.isFinishing());

		s = reopen(s);
		assertEquals(1, ((Spinner) s.findViewById(R.id.selRecord)).getSelectedItemPosition());
		assertEquals("10", text(s, R.id.edFileLen));
		((Spinner) s.findViewById(R.id.selRecord)).setSelection(2);
		back(s);
		answerSaveDialog(true);
		AppHost.run(1200);
		assertTrue(s.isFinishing());

		s = reopen(s);
		assertEquals(2, ((Spinner) s.findViewById(R.id.selRecord)).getSelectedItemPosition());
		assertTrue(s.findViewById(R.id.btnFormat).isEnabled());
		// Format shows a progress dialog, then the status label reads str_Formating; the dialog
		// may take up to 12 s to close.
		s.findViewById(R.id.btnFormat).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The lambdas need an effectively final reference, and s is reassigned above.
		final CamCfgSDCardRecActivity f = s;
		AppHost.runUntil(() -> text(f, R.id.lbSCardStatus).equals(f.getString(R.string.str_Formating)), 5000);
		AppHost.runUntil(() -> !progress.isShowing(), 12000);
		assertTrue(text(s, R.id.lbSCardStatus), text(s, R.id.lbSCardStatus).contains("7580"));
	}

	@Test
	public void passwordChangeChecksOldAndConfirmThenApplies()
	{
		CAmCfgSetAccPwdActivity p = openScreen(UID, PWD, 4, CAmCfgSetAccPwdActivity.class);
		EditText old = p.findViewById(R.id.edOldPwd), nw = p.findViewById(R.id.edNewPwd), cfm = p.findViewById(R.id.edCfmPwd);
		old.setText(PWD);
		nw.setText("newpass9");
		// A confirm that differs from the new password is refused first. A wrong old password with
		// a matching confirm is refused next, and both leave the screen open.
		cfm.setText("newpass8");
		ok(p);
		assertEquals(p.getString(R.string.stralm_newpwd_err), ShadowToast.getTextOfLatestToast());
		old.setText("wrong");
		cfm.setText("newpass9");
		ok(p);
		assertEquals(p.getString(R.string.stralm_oldpwd_err), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		old.setText(PWD);
		// With every field right, the screen finishes with the reboot toast. The stored row
		// already holds the new password before the device restarts, and afterwards the device
		// accepts it.
		ok(p);
		assertTrue(p.isFinishing());
		assertEquals(p.getString(R.string.strfun_rebootdev), ShadowToast.getTextOfLatestToast());
		assertEquals("newpass9", dbColumn("cam_pwd"));
		AppHost.runUntil(() -> !dev(UID).isOnline(), 3000);		// the reboot
		AppHost.runUntil(() -> dev(UID).isOnline(), 10000);		// back with the new password
		assertTrue(dev(UID).checkAdminPassword("newpass9"));
	}

	@Test
	public void passwordAndWifiOkForCameraWithIdZeroChangeNothing()
	{
		// A new BeanCam has ID 0 and no device behind it. OK on the password screen does not
		// finish it, OK on the Wi-Fi screen opens no confirm dialog, and Cancel closes it.
		Intent it = new Intent().putExtra("cam", new BeanCam());
		CAmCfgSetAccPwdActivity p = AppHost.launch(CAmCfgSetAccPwdActivity.class, it);
		((EditText) p.findViewById(R.id.edNewPwd)).setText("newpass9");
		((EditText) p.findViewById(R.id.edCfmPwd)).setText("newpass9");
		ok(p);
		assertFalse(p.isFinishing());
		CamCfgDevWifiSetupActivity w = AppHost.launch(CamCfgDevWifiSetupActivity.class, it);
		ok(w);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		w.findViewById(R.id.btnCancel).performClick();
		assertTrue(w.isFinishing());
	}

	@Test
	public void ptzSpeedSavedAndPickedCameraAfterAdminPassword()
	{
		CamCfgPTZActivity z = openScreen(UID, PWD, 6, CamCfgPTZActivity.class);
		SeekBar level = z.findViewById(R.id.sekLevel);
		// Progress 2 is labelled normal and progress 4 lowest. Saving at Back finishes the screen
		// with no further run.
		assertEquals(2, level.getProgress());
		assertEquals(z.getString(R.string.str_level_normal), text(z, R.id.lbAlarmLevel));
		level.setProgress(4);
		assertEquals(z.getString(R.string.str_level_lowest), text(z, R.id.lbAlarmLevel));
		back(z);
		answerSaveDialog(true);
		assertTrue(z.isFinishing());

		// opened with no camera: pick an online one, then give its admin password
		z = AppHost.launch(CamCfgPTZActivity.class, new Intent(RuntimeEnvironment.getApplication(), CamCfgPTZActivity.class));
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, pick.getListView().getAdapter().getCount());
		shadowOf(pick).clickOnItem(0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(PWD);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
		assertEquals(4, ((SeekBar) z.findViewById(R.id.sekLevel)).getProgress());
		back(z);
		assertTrue(z.isFinishing());
	}

	@Test
	public void irLedScheduleSavedBackDiscardsAndWrongAdminPasswordCloses()
	{
		CamCfgIRLedActivity ir = openScreen(UID, PWD, 7, CamCfgIRLedActivity.class);
		// The device starts in auto mode at level 40. A schedule from 22:00 to 06:00 crosses
		// midnight, and the save gets 2200 ms.
		assertTrue(((RadioButton) ir.findViewById(R.id.rdAuto)).isChecked());
		assertEquals(40, ((SeekBar) ir.findViewById(R.id.sekLevel)).getProgress());
		ir.findViewById(R.id.rdSch).performClick();
		pickTime(ir, R.id.btnStartTime, 22, 0);		// the first pick on an empty schedule shows its time
		assertTrue(text(ir, R.id.btnStartTime), text(ir, R.id.btnStartTime).endsWith("22:00"));
		pickTime(ir, R.id.btnEndTime, 6, 0);
		ok(ir);
		AppHost.run(2200);
		assertTrue(ir.isFinishing());

		ir = reopen(ir);
		assertTrue(((RadioButton) ir.findViewById(R.id.rdSch)).isChecked());
		assertTrue(text(ir, R.id.btnStartTime), text(ir, R.id.btnStartTime).endsWith("22:00"));
		assertTrue(text(ir, R.id.btnEndTime), text(ir, R.id.btnEndTime).endsWith("06:00"));
		// Choosing Close and then discarding at Back leaves the saved schedule on the device.
		ir.findViewById(R.id.rdClose).performClick();
		back(ir);
		answerSaveDialog(false);
		assertTrue(ir.isFinishing());
		ir = reopen(ir);
		assertTrue(((RadioButton) ir.findViewById(R.id.rdSch)).isChecked());

		// A wrong admin password in the picker flow gives str_PwdError and closes the screen.
		ir = AppHost.launch(CamCfgIRLedActivity.class, new Intent(RuntimeEnvironment.getApplication(), CamCfgIRLedActivity.class));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("wrong");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
		assertEquals(ir.getString(R.string.stralm_PwdError), ShadowToast.getTextOfLatestToast());
		assertTrue(ir.isFinishing());
	}

	@Test
	public void ntpSettingsSavedAndCameraTimeSyncedWithPhone()
	{
		// The default time zone is global JVM state, so the finally block puts the phone's zone
		// back even when an assertion fails.
		TimeZone phone = TimeZone.getDefault();
		try {
			CamCfgNTPActivity n = openScreen(UID, PWD, 8, CamCfgNTPActivity.class);
			((Spinner) n.findViewById(R.id.selTimeZone)).setSelection(30);	// CST_008
			n.findViewById(R.id.chkDST).performClick();
			back(n);
			// The discarded edits leave the device's values: zone position 17, server
			// time.nist.gov, DST off, and a current time that starts with a four-digit year.
			answerSaveDialog(false);
			assertTrue(n.isFinishing());
			n = reopen(n);
			assertEquals(17, ((Spinner) n.findViewById(R.id.selTimeZone)).getSelectedItemPosition());	// GMT_000
			assertEquals("time.nist.gov", ((Spinner) n.findViewById(R.id.selTimeSev)).getSelectedItem());
			assertFalse(((EsnCheckBox) n.findViewById(R.id.chkDST)).isChecked());
			assertTrue(text(n, R.id.edCurrentTime), text(n, R.id.edCurrentTime).startsWith("20"));

			((Spinner) n.findViewById(R.id.selTimeZone)).setSelection(30);
			n.findViewById(R.id.chkDST).performClick();
			ok(n);
			AppHost.run(1200);
			assertTrue(n.isFinishing());
			n = reopen(n);
			assertEquals(30, ((Spinner) n.findViewById(R.id.selTimeZone)).getSelectedItemPosition());
			assertTrue(((EsnCheckBox) n.findViewById(R.id.chkDST)).isChecked());

			// a phone at +05:30 gives the camera the matching zone before the sync
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			// Sync takes the phone's zone, set just above, and the reopened screen shows the zone
			// the camera got, at position 27.
			n.findViewById(R.id.btnTimeSync).performClick();
			AppHost.run(1200);
			assertTrue(n.isFinishing());
			n = reopen(n);
			assertEquals(27, ((Spinner) n.findViewById(R.id.selTimeZone)).getSelectedItemPosition());
		} finally {
			TimeZone.setDefault(phone);
		}
	}

	/** Issue 20: the screens given a camera not stored yet (ID 0, so no device) open, save and close. */
	@Test
	public void ntpSdCardAndAlarmWithoutDeviceOpenSaveAndClose()
	{
		// Starts the app with no saved camera. Each screen gets an empty BeanCam, and OK followed
		// by Back must finish it; the SD card screen's Format must first report the camera
		// offline.
		AppHost.start();
		for (Class<? extends Activity> cls : Arrays.asList(CamCfgNTPActivity.class, CamCfgSDCardRecActivity.class, CamCfgAlarmActivity.class)) {
			Activity a = AppHost.launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("cam", new BeanCam()));
			if (a instanceof CamCfgSDCardRecActivity) {
				a.findViewById(R.id.btnFormat).performClick();
				assertEquals(a.getString(R.string.stralm_CameraOffLine), ShadowToast.getTextOfLatestToast());
			}
			ok(a);
			back(a);
			assertTrue(cls.getSimpleName(), a.isFinishing());
		}
	}

	@Test
	public void sdCardBackWithLengthTooLargeForIntCloses()
	{
		CamCfgSDCardRecActivity s = openScreen(UID, PWD, 3, CamCfgSDCardRecActivity.class);
		((EditText) s.findViewById(R.id.edFileLen)).setText("99999999999");
		back(s);
		assertTrue(s.isFinishing());
	}

	/** Issue 20: Back compares the three-level PIR spinner and the temperature limits with the device's. */
	@Test
	public void alarmBackSeesPirLevelAndTemperatureEdits()
	{
		// The lamp camera's alarm settings are read, edited and written back before the screen
		// opens, so the screen loads these values from the device.
		CamDevice lamp = CfgMenu.startWith("ZGCS_EF2468_L13", "lamp4321", "Porch");
		lamp.refreshAlarmConfig();
		lamp.alarmCfg.AlarmSupport |= 0x40;		// with a temperature alarm, 40 and 10 degrees
		lamp.alarmCfg.TampRngHi = 400;
		lamp.alarmCfg.TampRngLow = 100;
		lamp.alarmCfg.VoiceAlmLevel = 7;		// no voice alarm: disabled
		lamp.applyAlarmConfig();
		CamCfgAlarmActivity a = CfgMenu.open(1, CamCfgAlarmActivity.class);
		((Spinner) a.findViewById(R.id.selPirLev3)).setSelection(2);
		// CfgMenu.back returns the Save/Discard dialog, or null when Back closed the screen at
		// once.
		Dialog ask = CfgMenu.back(a);
		assertNotNull("a changed PIR level asks Save or Discard", ask);
		CfgMenu.choose(ask, true);
		AppHost.runUntil(a::isFinishing, 3000);

		a = CfgMenu.open(1, CamCfgAlarmActivity.class);
		assertEquals(2, ((Spinner) a.findViewById(R.id.selPirLev3)).getSelectedItemPosition());
		assertNull("nothing changed: Back closes at once", CfgMenu.back(a));
		a = CfgMenu.open(1, CamCfgAlarmActivity.class);
		((EditText) a.findViewById(R.id.etTempeAbove)).setText("50");
		assertNotNull("a changed upper limit asks Save or Discard", CfgMenu.back(a));
	}

	/** Issue 20: Back on a camera with IR off and two schedule windows, nothing edited, closes at once. */
	@Test
	public void irLedBackUnchangedWithIrDisabledAndTwoWindows()
	{
		// The IR state is written to the device before the screen opens; with nothing edited, Back
		// must close at once.
		CamDevice cam = CfgMenu.startCamera();
		cam.refreshIRConfig();
		cam.devStatus.IR_Disabled = 1;
		cam.devStatus.IRLED_SCH_0 = 0x0F0F;		// 00:00-01:00 and 02:00-03:00
		cam.saveIRLedConfig();
		CamCfgIRLedActivity ir = CfgMenu.open(7, CamCfgIRLedActivity.class);
		assertNull(CfgMenu.back(ir));
		assertTrue(ir.isFinishing());
	}
}



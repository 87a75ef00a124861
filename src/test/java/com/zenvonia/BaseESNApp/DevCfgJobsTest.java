/*
 * Robolectric tests of the device settings screens for users, 433 MHz sensors, misc, ES90 PIR mode
 * and cloud keys. Each screen is reached through CfgMenu.open with its menu entry id, and values
 * are changed through its views and dialogs. A test then shows that the values reached the device:
 * it drops the device's cached config (userCfg, sensorList or cloudCfg) and opens the screen
 * again, which must read them back. Screens that ask whether to Save or Discard are tried both
 * ways through CfgMenu.back and choose. Results of screens started for a result are handed back by
 * hand with receiveResult.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataCloudDevCfg;
import com.zenvonia.p2pComm.P2PDataUserInfor;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.bean.BeanCam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device settings: users, 433 MHz sensors, misc, ES90 PIR mode and cloud keys (issue 8, jobs 11-14). */
@RunWith(RobolectricTestRunner.class)
public class DevCfgJobsTest
{
	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	/** The row texts the list's adapter draws. */
	private static List<String> rows(ListView lv)
	{
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.lbItemName)).getText().toString());
		return out;
	}

	/** Fills the user form the group screen started for a result and hands its result back. */
	private static CamCfgUserItemActivity userForm(CamCfgUserGrpActivity grp, String name, int role)
	{
		// Throws NullPointerException if the group screen started nothing for a result.
		Intent it = shadowOf(grp).getNextStartedActivityForResult().intent;
		CamCfgUserItemActivity item = AppHost.launch(CamCfgUserItemActivity.class, it);
		((EditText) item.findViewById(R.id.edUser)).setText(name);
		((EditText) item.findViewById(R.id.edPwd)).setText("pw");
		((Spinner) item.findViewById(R.id.selGrp)).setSelection(role);
		item.findViewById(R.id.btnOK).performClick();
		// A refused form stays open and nothing is handed back; only a finished form returns its
		// result code.
		if (item.isFinishing())
			shadowOf(grp).receiveResult(it, shadowOf(item).getResultCode(), null);
		return item;
	}

	private static void menuItem(ListView lv, int row, int which)
	{
		// The row click opens a menu dialog. Item 0 edits the row and item 1 deletes it, as used
		// below.
		lv.performItemClick(null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** The device menu's Users entry (12). */
	private static CamCfgUserGrpActivity users(CamDevice dev)
	{
		return CfgMenu.open(12, CamCfgUserGrpActivity.class);
	}

	@Test
	public void usersAddedEditedDeletedAndWrittenToDevice()
	{
		CamDevice dev = CfgMenu.startCamera();
		CamCfgUserGrpActivity grp = users(dev);
		ListView lv = grp.findViewById(R.id.lstUsers);
		String admin = grp.getString(R.string.str_admin), oper = grp.getString(R.string.str_operator);
		// Each row is the name, two spaces, then the role in angle brackets.
		assertEquals(Arrays.asList("admin  <" + admin + ">"), rows(lv));

		grp.addButton.performClick();
		userForm(grp, "anna", 2);
		grp.addButton.performClick();
		userForm(grp, "bob", 2);
		grp.addButton.performClick();
		CamCfgUserItemActivity dup = userForm(grp, "ADMIN", 1);
		// "ADMIN" is refused even though the stored name is "admin", so duplicate names are
		// compared without regard to case.
		assertFalse(dup.isFinishing());
		assertEquals("ADMIN " + grp.getString(R.string.str_already_exists), ShadowToast.getTextOfLatestToast());
		menuItem(lv, 1, 0);			// renaming anna to bob is refused, and Cancel leaves her as she was
		CamCfgUserItemActivity ren = userForm(grp, "BOB", 1);
		assertFalse(ren.isFinishing());
		ren.findViewById(R.id.btnCancel).performClick();
		// After Cancel the list is unchanged: anna is still a guest and bob is still listed.
		assertEquals(Arrays.asList("admin  <" + admin + ">", "anna  <" + grp.getString(R.string.str_guest) + ">", "bob  <"
			+ grp.getString(R.string.str_guest) + ">"), rows(lv));
		menuItem(lv, 1, 0);			// edit anna
		userForm(grp, "anna", 1);
		menuItem(lv, 2, 1);			// delete bob
		assertEquals(Arrays.asList("admin  <" + admin + ">", "anna  <" + oper + ">"), rows(lv));

		CfgMenu.stop(grp);			// leaving the screen writes the list
		// A new, empty P2PDataUserInfor drops the cached list, so the reopened screen must get its
		// users from the device.
		dev.userCfg = new P2PDataUserInfor();
		CamCfgUserGrpActivity again = users(dev);
		assertEquals(Arrays.asList("admin  <" + admin + ">", "anna  <" + oper + ">"), rows(again.findViewById(R.id.lstUsers)));
	}

	@Test
	public void sensorsLearnedRenamedAndDeleted()
	{
		CamDevice dev = CfgMenu.startCamera();
		CamCfg433MActivity s = CfgMenu.open(13, CamCfg433MActivity.class);
		ListView lv = s.findViewById(R.id.lstSensors);
		// The stub starts with the single sensor "Door sensor".
		assertEquals(Arrays.asList("Door sensor"), rows(lv));

		s.findViewById(R.id.btnAdd).performClick();
		s.nameInput.setText("Window");
		ok();
		String learning = "Window <" + s.getString(R.string.str_learning_sensor) + ">";
		// The new sensor first shows as learning (within 3 s) and then under its plain name once
		// learned (within 8 s).
		AppHost.runUntil(() -> rows(lv).contains(learning), 3000);
		AppHost.runUntil(() -> rows(lv).contains("Window"), 8000);

		menuItem(lv, 0, 0);
		s.nameInput.setText("Front door");
		ok();
		// Row 1 is the newly learned Window, which is deleted; row 0 was renamed just before.
		menuItem(lv, 1, 1);
		AppHost.run(1000);
		assertEquals(Arrays.asList("Front door"), rows(lv));

		// Emptying the cached sensor list makes the reopened screen read the sensors from the
		// device.
		dev.sensorList.clear();
		assertEquals(Arrays.asList("Front door"), rows(CfgMenu.open(13, CamCfg433MActivity.class).findViewById(R.id.lstSensors)));
	}

	@Test
	public void miscLedAndMainsFrequencySavedOrDiscarded()
	{
		CfgMenu.startCamera();
		CamCfgMiscActivity m = CfgMenu.open(14, CamCfgMiscActivity.class);
		// Both the LED and the mains frequency start at position 1.
		assertEquals(1, ((Spinner) m.findViewById(R.id.selWorkLed)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) m.findViewById(R.id.selPwrFrq)).getSelectedItemPosition());
		((Spinner) m.findViewById(R.id.selPwrFrq)).setSelection(2);
		Dialog ask = CfgMenu.back(m);
		assertNotNull("a changed mains frequency asks Save or Discard", ask);
		CfgMenu.choose(ask, true);
		// Save finishes the screen only after the device has been written, so the test waits up to
		// 3000 ms.
		AppHost.runUntil(m::isFinishing, 3000);

		CamCfgMiscActivity again = CfgMenu.open(14, CamCfgMiscActivity.class);
		assertEquals(2, ((Spinner) again.findViewById(R.id.selPwrFrq)).getSelectedItemPosition());
		((Spinner) again.findViewById(R.id.selWorkLed)).setSelection(2);
		CfgMenu.choose(CfgMenu.back(again), false);
		// Discard finishes the screen at once, and the reopened screen still shows LED position 1.
		assertTrue(again.isFinishing());
		assertEquals(1, ((Spinner) CfgMenu.open(14, CamCfgMiscActivity.class).findViewById(R.id.selWorkLed)).getSelectedItemPosition());
	}

	/** Issue 20: users and misc given a camera not stored yet (ID 0, so no device): add does nothing, OK and Back close. */
	@Test
	public void usersAndMiscWithoutDevice()
	{
		AppHost.start();
		// A new BeanCam has ID 0, so no device can be found for it.
		BeanCam none = new BeanCam();
		CamCfgUserGrpActivity grp = AppHost.launch(CamCfgUserGrpActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), CamCfgUserGrpActivity.class).putExtra("cam", none));
		grp.addButton.performClick();
		// With no device, the add button starts no form.
		assertNull(shadowOf(grp).getNextStartedActivityForResult());
		CamCfgMiscActivity m = AppHost.launch(CamCfgMiscActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), CamCfgMiscActivity.class).putExtra("cam", none));
		m.findViewById(R.id.btnOK).performClick();
		// OK has already closed the screen, so Back opens no dialog.
		assertNull(CfgMenu.back(m));
		assertTrue(m.isFinishing());
	}

	@Test
	public void es90PirModeSavedOrDiscarded()
	{
		CamDevice dev = CfgMenu.startWith("ZGCS_EF2468_L13", "lamp4321", "Porch");
		CamCfgES90PirMode p = CfgMenu.open(16, CamCfgES90PirMode.class);
		// The Porch camera starts in Auto2 mode.
		assertTrue(((RadioButton) p.findViewById(R.id.rdPirAuto2)).isChecked());
		p.findViewById(R.id.rdPirD2D).performClick();
		Dialog ask = CfgMenu.back(p);
		assertNotNull("a changed PIR mode asks Save or Discard", ask);
		CfgMenu.choose(ask, true);
		AppHost.runUntil(p::isFinishing, 4000);

		CamCfgES90PirMode again = CfgMenu.open(16, CamCfgES90PirMode.class);
		assertTrue(((RadioButton) again.findViewById(R.id.rdPirD2D)).isChecked());
		again.findViewById(R.id.rdPirTest).performClick();
		CfgMenu.choose(CfgMenu.back(again), false);
		assertTrue(again.isFinishing());
		// Only the saved D2D mode reached the device; the discarded Test mode did not change the
		// stored value.
		assertEquals(3, dev.devIPInfo.getES90PirWorkMode());
		CamCfgES90PirMode third = CfgMenu.open(16, CamCfgES90PirMode.class);
		assertTrue(((RadioButton) third.findViewById(R.id.rdPirD2D)).isChecked());
		assertNull("nothing changed: Back closes at once", CfgMenu.back(third));
		assertTrue(third.isFinishing());
	}

	@Test
	public void sensorsCloudAndPirScreensForCameraWithIdZero()
	{
		// The intent has no component; AppHost.launch supplies the class, so one intent serves all
		// three screens.
		Intent it = new Intent().putExtra("cam", new BeanCam());
		CamCfg433MActivity s = AppHost.launch(CamCfg433MActivity.class, it);
		s.findViewById(R.id.btnAdd).performClick();
		assertNull("no device: no add dialog", ShadowAlertDialog.getLatestAlertDialog());
		// With no device, the cloud screen finishes while it is being launched.
		assertTrue("no device: nothing to show", AppHost.launch(CamCfgCloudActivity.class, it).isFinishing());
		CamCfgES90PirMode p = AppHost.launch(CamCfgES90PirMode.class, it);
		assertNull(CfgMenu.back(p));
		assertTrue(p.isFinishing());
	}

	private static String lastMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** OK of the latest dialog; its listener runs from the main looper. */
	private static void ok()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
	}

	@Test
	public void cloudSwitchesSavedAndKeysRegisteredOrRefused()
	{
		CamDevice dev = CfgMenu.startCamera();
		// unpaid, the device's menu offers the cloud, and a key is refused with its message
		CamCfgCloudActivity unpaid = CfgMenu.open(18, CamCfgCloudActivity.class);
		unpaid.findViewById(R.id.btnInput).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("2030-AB12-CD34-EF56");
		// The first OK asks for confirmation with the key; the second sends it. Unpaid, the device
		// refuses it.
		ok();
		ok();
		assertEquals(unpaid.getString(R.string.str_use_cloud_invalid_key), lastMessage());
		StubControl.setCloudPaid(true);
		CamCfgCloudActivity c = CfgMenu.open(18, CamCfgCloudActivity.class);
		// Once paid, the end time shows something other than the unused-key text.
		assertNotEquals(c.getString(R.string.str_use_cloud_keyunused), ((TextView) c.findViewById(R.id.edEndTime)).getText().toString());
		ListView keys = c.findViewById(R.id.lstKey);
		assertEquals(1, keys.getAdapter().getCount());
		c.findViewById(R.id.chkRecVoice).performClick();
		dev.cloudCfg = new P2PDataCloudDevCfg();
		CamCfgCloudActivity again = CfgMenu.open(18, CamCfgCloudActivity.class);
		// The voice switch is saved on the click alone, since the screen reopens with it checked
		// after the cache is dropped.
		assertTrue(((EsnCheckBox) again.findViewById(R.id.chkRecVoice)).isChecked());
		assertFalse(((EsnCheckBox) again.findViewById(R.id.chkCloudEnb)).isChecked());

		again.findViewById(R.id.btnInput).performClick();		// typed, with O for 0
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(" 2o30-ab12-cd34-ef56");
		ok();
		assertTrue(lastMessage(), lastMessage().contains("2030-AB12-CD34-EF56"));
		ok();
		assertEquals(again.getString(R.string.str_oper_ok), lastMessage());
		assertTrue("a registered key switches cloud saving on", dev.cloudCfg.isEnabledCloudSave());

		again.findViewById(R.id.btnInput).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("hello");
		ok();
		// A key that does not match the pattern is refused locally with a toast, before any
		// confirmation dialog.
		assertEquals(again.getString(R.string.str_use_cloud_invalid_key), ShadowToast.getTextOfLatestToast());

		// Unpaid again, so the scanned key below is refused by the device.
		StubControl.setCloudPaid(false);
		again.findViewById(R.id.btnScan).performClick();
		Intent scan = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner's text arrives in the bar_code extra and goes through the same confirmation
		// as a typed key.
		shadowOf(again).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("bar_code", "3030-ZZ99-YY88-XX77"));
		assertTrue(lastMessage().contains("3030-ZZ99-YY88-XX77"));
		ok();
		assertEquals(again.getString(R.string.str_use_cloud_invalid_key), lastMessage());
	}
}

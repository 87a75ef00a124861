/*
 * Robolectric tests for the device list: each test starts the app through AppHost with saved
 * cameras, then acts on the list activity's menu dialogs and row views. It then runs the main
 * looper until the camera state, a toast or a dialog shows the result. The helpers switchAlarm,
 * setLevel and runAlarmChecks work as a set: a switch leaves the camera at its old level, so the
 * list's repeated checks keep failing until setLevel changes that level. AppHost state is reset
 * after every test, and static flags touched by the hidden switches are restored in a finally.
 */
package com.zenvonia.BaseESNApp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.zenvonia.BaseESNApp.CamAddJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The device list's rows and menu: alarm switch, PIR and relay switches, thumbnails, status, hidden switches. */
@RunWith(RobolectricTestRunner.class)
public class CamListJobsTest
{
	@After
	public void tearDown()
	{
		// Cameras, activities and pending looper work from one test must not reach the next.
		AppHost.reset();
	}

	@Test
	public void alarmOnOffFromDeviceMenuWithProgress()
	{
		CamDevice dev = AppHost.startWith("Garden", GARDEN, "admin123", 0);
		CamListActivity list = CamListActivity.getInstance();
		String[] labels = { list.getString(R.string.str_TurnOnAlarm), list.getString(R.string.str_TurnOffAlarm) };
		// opening the menu and cancelling leaves the device's alarm settings as they are
		P2PDataAlarmConfig cfg = nvcP2PComm.readP2PDevAlarmConfigData(dev.handle, new P2PDataAlarmConfig());
		// EmailAlarm works as a marker: if it is still 1 after the cancel, the cancelled menu did
		// not write the config.
		cfg.EmailAlarm = 1;
		nvcP2PComm.setP2PDevAlarmConfig(dev.handle, cfg);
		list.onItemClick(dev);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(1, nvcP2PComm.readP2PDevAlarmConfigData(dev.handle, new P2PDataAlarmConfig()).EmailAlarm);

		// At the start the alarm is off, so the first menu item reads Turn on. After that switch
		// succeeds, it reads Turn off.
		for (int i = 0; i < 2; i++) {
			list.onItemClick(dev);
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(labels[i], shadowOf(menu).getItems()[0].toString());
			shadowOf(menu).clickOnItem(0);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			// The device's flag changes as soon as the item is clicked, while the progress dialog
			// is still up.
			assertEquals(i == 0, dev.isAlarmEnabled());
			AppHost.runUntil(() -> !progress.isShowing(), 5000);
			assertEquals(labels[i] + list.getString(R.string.str_Succeed), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Runs the main looper task by task until the list has run n alarm checks (its message 4), or none is left. */
	static void runAlarmChecks(int n)
	{
		// The cast works only in paused looper mode, where tasks can be run one at a time.
		org.robolectric.shadows.ShadowPausedLooper lp = (org.robolectric.shadows.ShadowPausedLooper) shadowOf(android.os.Looper.getMainLooper());
		android.os.MessageQueue q = android.os.Looper.getMainLooper().getQueue();
		// The cap of 500 tasks ends the loop if fewer than n checks are ever queued.
		for (int i = 0; n > 0 && i < 500; i++) {
			// The head of the queue is the task runOneTask will run next.
			android.os.Message m = org.robolectric.util.ReflectionHelpers.getField(q, "mMessages");
			// The prefix match also accepts nested handler classes of the list activity, such as
			// CamListActivity$1.
			boolean check = m != null && m.what == 4 && m.getTarget().getClass().getName().startsWith(CamListActivity.class.getName());
			lp.runOneTask();
			// A check counts only if its message has left the head of the queue, meaning it was
			// run rather than still waiting.
			if (check && org.robolectric.util.ReflectionHelpers.getField(q, "mMessages") != m) n--;
		}
	}

	/** Switches the alarm from the device menu; the camera still has the old level until setLevel. */
	static void switchAlarm(CamListActivity list, CamDevice dev, int oldLevel)
	{
		list.onItemClick(dev);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Writing the old level back makes the next checks see an unchanged camera, as if the
		// switch had not reached it yet.
		setLevel(dev, oldLevel);
	}

	static void setLevel(CamDevice dev, int level)
	{
		// The whole config is read and written back, so only MoveDetLevel changes.
		P2PDataAlarmConfig cfg = nvcP2PComm.readP2PDevAlarmConfigData(dev.handle, new P2PDataAlarmConfig());
		cfg.MoveDetLevel = level;
		nvcP2PComm.setP2PDevAlarmConfig(dev.handle, cfg);
	}

	@Test
	public void alarmSwitchChecksCountEachSwitchAndKeepToItsCamera()
	{
		CamDevice dev = AppHost.startWith("Garden", GARDEN, "admin123", 0);
		CamListActivity list = CamListActivity.getInstance();
		String on = list.getString(R.string.str_TurnOnAlarm), off = list.getString(R.string.str_TurnOffAlarm), ok = list.getString(R.string.str_Succeed);
		// the camera switches on at the fourth check, then off at the fourteenth (of 16 allowed)
		switchAlarm(list, dev, 0);
		// Three checks see level 0 and fail. The fourth sees level 1 and reports the turn-on
		// success.
		runAlarmChecks(3);
		setLevel(dev, 1);
		runAlarmChecks(1);
		assertEquals(on + ok, ShadowToast.getTextOfLatestToast());
		switchAlarm(list, dev, 1);
		// Thirteen checks see level 1. The fourteenth sees 0 and reports the turn-off success.
		runAlarmChecks(13);
		setLevel(dev, 0);
		runAlarmChecks(1);
		assertEquals(off + ok, ShadowToast.getTextOfLatestToast());

		// progress cancelled and the camera deleted while its check is pending
		list.onItemClick(dev);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Cancelling the progress dialog does not remove the check that is already queued.
		ShadowDialog.getLatestDialog().cancel();
		list.onItemClick(dev);
		// Item 2 deletes the camera, which clears the list's selection.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertNull(list.selectedCam);
		AppHost.run(2500);
		// The latest toast is the turn-on success, not the earlier turn-off one, so the pending
		// check still finished for this switch.
		assertEquals(on + ok, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void relayFromTheLampsDeviceMenu()
	{
		CamDevice lamp = AppHost.startWith("Porch", "ZGCS_EF2468_L13", "lamp4321", 0);
		// The menu is opened only once the device reports both values, so its items are built from
		// them.
		AppHost.runUntil(() -> lamp.devIPInfo.isDeviceES90PIR() && lamp.devStatus.SupportRelay(), 3000);
		CamListActivity list = CamListActivity.getInstance();
		String[] labels = { list.getString(R.string.str_RelayOn), list.getString(R.string.str_RelayOff) };
		for (int i = 0; i < 2; i++) {
			list.onItemClick(lamp);
			CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
			// The relay item is always the last item. Its label goes from Relay on to Relay off
			// once the first switch has taken effect.
			assertEquals(labels[i], items[items.length - 1].toString());
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.length - 1);
			// The value is copied into a local for the lambda below.
			boolean on = i == 0;
			AppHost.runUntil(() -> lamp.devStatus.isRelayON() == on, 3000);
		}
	}

	@Test
	public void rowSwitchesThumbnailAndStatus()
	{
		AppHost.saveCamera("Stairs", "ZGCS_GH1357_P24", "pir98765", 2);
		AppHost.saveCamera("Kitchen", PLUG, "plug5555", 4);
		AppHost.saveCamera("Garden", GARDEN, "admin123", 0);
		AppHost.saveCamera("Hallway", HALL, "wrong", 0);
		AppHost.saveCamera("Shed", "ZGCS_ZZ0000_Z00", "8888", 0);
		// Rows appear in the order the cameras were saved. The wrong password leaves Hallway at
		// Logging, and the unknown UID leaves Shed at Connecting.
		AppHost.start();
		CamDevice pir = waitOnline("ZGCS_GH1357_P24");
		CamDevice plug = waitOnline(PLUG);
		CamDevice cam = waitOnline(GARDEN);
		// A short run lets the list redraw its rows with the latest status.
		AppHost.run(500);
		CamListActivity list = CamListActivity.getInstance();
		ListView lv = list.findViewById(R.id.lstFun);

		// status text of each row
		String[] status = { list.getString(R.string.str_Online), list.getString(R.string.str_Online),
			list.getString(R.string.str_Online), list.getString(R.string.str_Logging), list.getString(R.string.str_Cnnting) };
		for (int i = 0; i < status.length; i++)
			assertEquals(status[i], ((TextView) row(lv, i).findViewById(R.id.lbItemStatus)).getText().toString());

		// PIR switch: the row shows the sensor's own state (on), then off and on, each written to the sensor
		assertEquals(R.drawable.sel_on, shownSwitch(lv));
		for (int level : new int[] { 0, 120 }) {
			// Each click toggles the level: on to 0, then back to 120. Both the cached alarmCfg
			// and the sensor's stored config must match.
			row(lv, 0).findViewById(R.id.btnSwitch).performClick();
			assertEquals(level, pir.alarmCfg.PIRAlmLevel);
			assertEquals(level, nvcP2PComm.readP2PDevAlarmConfigData(pir.handle, new P2PDataAlarmConfig()).PIRAlmLevel);
		}
		// switched off at the sensor itself: the row shows it once the sensor is online again
		P2PDataAlarmConfig cfg = nvcP2PComm.readP2PDevAlarmConfigData(pir.handle, new P2PDataAlarmConfig());
		cfg.PIRAlmLevel = 0;
		nvcP2PComm.setP2PDevAlarmConfig(pir.handle, cfg);
		// The reconnect makes the list read the sensor's config again, so it picks up the change
		// made at the device.
		pir.resetConnection();
		String online = list.getString(R.string.str_Online);
		AppHost.runUntil(() -> shownSwitch(lv) == R.drawable.sel_off
			&& online.equals(((TextView) lv.getChildAt(0).findViewById(R.id.lbItemStatus)).getText().toString()), 5000);

		// relay switch of the plug row
		row(lv, 1).findViewById(R.id.imgRecLogo).performClick();
		AppHost.runUntil(() -> plug.devStatus.isRelayON(), 3000);
		AppHost.run(100);
		// With the relay on, the plug row's status text turns green.
		assertEquals(Color.GREEN, ((TextView) row(lv, 1).findViewById(R.id.lbItemStatus)).getCurrentTextColor());
		row(lv, 1).findViewById(R.id.imgRecLogo).performClick();
		AppHost.runUntil(() -> !plug.devStatus.isRelayON(), 3000);

		// thumbnail from the camera's snapshot frame, with no row tapped before
		assertNull(cam.getSnapshot());
		// A non-zero return means the snapshot frame was queued.
		assertTrue(StubControl.triggerImage(GARDEN, 0) != 0);
		AppHost.runUntil(() -> cam.getSnapshot() != null, 3000);
		assertTrue(new File(new SDCardTool(list).getLogoPath(GARDEN)).isFile());
		AppHost.run(100);
		ImageView thumb = row(lv, 2).findViewById(R.id.imgRecLogo);
		// The row shows the exact bitmap object the device holds, not a copy decoded from the
		// saved file.
		assertSame(cam.getSnapshot(), ((BitmapDrawable) thumb.getDrawable()).getBitmap());
	}

	@Test
	public void hiddenDecoderAndDebugSwitches()
	{
		AppHost.start();
		CamListActivity list = CamListActivity.getInstance();
		View title = list.findViewById(R.id.lbTitle);
		String[] values = { "S", "H" };
		int[] toasts = { R.string.str_H264DecoderUserSoftware, R.string.str_H264DecoderUserHardware };
		for (int i = 0; i < 2; i++) {
			// The decoder type changes only on the third tap in a row. The first round sets S with
			// the software toast, the second sets H with the hardware toast.
			title.performClick();
			title.performClick();
			assertNotEquals(values[i], DBCamStore.peekInstance().getSysConfig("h264dec_type").m_strValue);
			title.performClick();
			assertEquals(values[i], DBCamStore.peekInstance().getSysConfig("h264dec_type").m_strValue);
			assertEquals(list.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}

		View logo = list.findViewById(R.id.imgLogo);
		boolean fps = CamLiveActivity.showFpsInfo;
		try {
			// Three logo taps toggle the FPS flag, so three more taps bring it back to where it
			// started.
			logo.performClick();
			logo.performClick();
			assertEquals(fps, CamLiveActivity.showFpsInfo);
			logo.performClick();
			assertEquals(!fps, CamLiveActivity.showFpsInfo);
			for (int i = 0; i < 3; i++) logo.performClick();
			assertEquals(fps, CamLiveActivity.showFpsInfo);
		} finally {
			// Both statics are restored even if an assert fails, so later tests start from known
			// values.
			CamLiveActivity.showFpsInfo = fps;
			CamDevice.showDebugInfo = false;
		}
	}

	/** The image of the first row's switch as the list shows it. */
	static int shownSwitch(ListView lv)
	{
		// Reads the child the list has actually laid out, not a freshly built row, so it changes
		// only after the list redraws.
		return shadowOf(((ImageView) lv.getChildAt(0).findViewById(R.id.btnSwitch)).getDrawable()).getCreatedFromResId();
	}

	/** The row as the list draws it now. */
	static View row(ListView lv, int pos)
	{
		// With a null convertView the adapter builds a new view from its current data, so this
		// reflects the state without waiting for a layout pass.
		return lv.getAdapter().getView(pos, null, lv);
	}
}

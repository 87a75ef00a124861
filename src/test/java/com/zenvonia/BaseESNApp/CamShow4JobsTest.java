/*
 * Robolectric tests drive the four-window camera screen through the same steps a user takes. Each
 * test starts the app with two saved online cameras and opens the screen from the camera list's
 * button. It then acts on one LayCamShow window through the window's own buttons, the shared tool
 * bar and the dialogs. AppHost runs the looper for a set time or until a condition holds, so every
 * click that starts asynchronous work is followed by a run before its result is checked. The
 * choice of camera for each window is checked both in the view and in DBCamStore, under the keys
 * camwin4_1 to camwin4_4, which is where a rebuilt screen gets its cameras back from.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.LayCamShow;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The four-window view: pick, play, sound, stop, refresh, remove, full screen, settings, kept windows. */
@RunWith(RobolectricTestRunner.class)
public class CamShow4JobsTest
{
	/**
	 * Used as they stand. In the selector GARDEN is row 0 and HALL is row 1, as the picks below
	 * show.
	 */
	static final String GARDEN = "ZGCS_AB1234_C56", HALL = "ZGCS_CD5678_E90";
	/**
	 * Replaced on every reopen, so tearDown only sees the latest screen; a test must destroy the
	 * old screen itself before it reopens.
	 */
	private ActivityController<CamShow4Activity> win4;

	@After
	public void tearDown()
	{
		// The isDestroyed check skips a screen that a test already closed, such as the one at the
		// end of the pinch test, so it is not destroyed twice.
		if (win4 != null && !win4.get().isDestroyed())
			win4.pause().stop().destroy();
		AppHost.reset();
	}

	/** Start with both cameras online and open the four windows from the list's button. */
	private CamShow4Activity open4()
	{
		MainActivity main = MediaJobsTest.startWith(GARDEN, "admin123", "Garden", HALL, "hall2024", "Hallway");
		// The click goes to the live CamListActivity instance, but the started intent is read from
		// main through AppHost.nextStarted.
		CamListActivity.getInstance().findViewById(R.id.btnWin4).performClick();
		Intent it = AppHost.nextStarted(main);
		assertEquals(CamShow4Activity.class.getName(), it.getComponent().getClassName());
		return reopen(it);
	}

	private CamShow4Activity reopen(Intent it)
	{
		// setup runs create, start and resume; the 400 ms that follows lets the windows restore
		// their cameras from DBCamStore before callers look at them.
		win4 = Robolectric.buildActivity(CamShow4Activity.class, it).setup();
		AppHost.run(400);
		return win4.get();
	}

	private static LayCamShow win(CamShow4Activity a, int n)
	{
		// Index n runs from 0 to 3 and maps to camShow_Win1 to camShow_Win4; any other n throws
		// ArrayIndexOutOfBoundsException.
		int[] ids = { R.id.camShow_Win1, R.id.camShow_Win2, R.id.camShow_Win3, R.id.camShow_Win4 };
		return a.findViewById(ids[n]);
	}

	/** Empty window: its add button opens the camera selector; picks row `row`. */
	private static void pick(LayCamShow w, int row)
	{
		w.findViewById(R.id.imgBtnAdd).performClick();
		// The selector is taken as the latest AlertDialog, so this relies on the add button having
		// just opened one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		AppHost.run(100);
	}

	@Test
	public void pickPlaySoundStopRefreshFullScreenAndSettings()
	{
		CamShow4Activity a = open4();
		LayCamShow w = win(a, 0);
		assertNull(w.camera);
		pick(w, 0);
		assertEquals(GARDEN, w.camera.camBean.getUID());
		// Window index 0 is stored under camwin4_1, because the key counts windows from 1.
		assertEquals(GARDEN, DBCamStore.getInstance(a).getSysConfig("camwin4_1").m_strValue);

		// play: the first frames swap the snapshot for the live view
		w.findViewById(R.id.imgBtnAdd).performClick();
		// Waits up to 3000 ms for the first frames to arrive.
		AppHost.runUntil(() -> w.liveView.getVisibility() == View.VISIBLE, 3000);
		assertEquals(View.GONE, w.liveImage.getVisibility());
		// video only was asked for: the sound icon shows it, and the first tap turns sound on
		ImageView voc = w.findViewById(R.id.imgBtnVoc);
		assertEquals(R.drawable.tool_voc0, shadowOf(voc.getDrawable()).getCreatedFromResId());

		AtomicInteger played = new AtomicInteger();
		// Counts the bytes of every write except writes of exactly 4096 bytes. For example, a
		// 4096-byte write adds 0 and a 320-byte write adds 320.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> played.addAndGet(data.length == 4096 ? 0 : data.length);	// not the gap filler
		// The listener is registered on ShadowAudioTrack for the whole run, so the finally block
		// removes it to keep it from counting in later tests.
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			voc.performClick();
			// More than 6000 counted bytes shows that decoded sound, and not just the filler,
			// reached the track.
			AppHost.runUntil(() -> played.get() > 6000, 4000);
			assertTrue(w.camera.isSpeakerOn());
			assertEquals(R.drawable.tool_voc1, shadowOf(voc.getDrawable()).getCreatedFromResId());
			w.findViewById(R.id.imgBtnVoc).performClick();
			AppHost.run(100);
			assertFalse(w.camera.isSpeakerOn());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(l);
		}

		// a tap on the window its add button selected stops it and shows its last frame
		w.liveView.performClick();
		AppHost.run(100);
		assertEquals(View.VISIBLE, w.liveImage.getVisibility());
		// The stopped window keeps its last frame as the snapshot shown in liveImage.
		assertNotNull(w.camera.getSnapshot());
		assertEquals(View.VISIBLE, w.findViewById(R.id.imgBtnAdd).getVisibility());

		a.findViewById(R.id.imgRefresh).performClick();
		AppHost.runUntil(() -> w.liveView.getVisibility() == View.VISIBLE, 3000);

		w.infoButton.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layLiveTools).getVisibility());
		a.findViewById(R.id.imgWin1).performClick();
		// Full screen is started for a result, so the window learns when it comes back.
		Intent live = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CamLiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(GARDEN, ((BeanCam) live.getSerializableExtra("cam")).getUID());
		assertEquals("win4", live.getStringExtra("call_win"));

		// full screen and back: the window plays again
		win4.pause().stop();
		ActivityController<CamLiveActivity> full = Robolectric.buildActivity(CamLiveActivity.class, live).setup();
		AppHost.run(300);
		full.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(full.get().isFinishing());
		full.pause();
		// Live mode 0 after full screen pauses means no stream is running for this handle.
		assertEquals(0, nvcP2PComm.getP2PDeviceCurrLiveMode(w.camera.handle));
		// Restart, then the result, then resume: the order Android uses when it delivers
		// onActivityResult to an activity coming back to the front.
		win4.restart();
		shadowOf(a).receiveResult(live, Activity.RESULT_CANCELED, null);
		win4.resume();
		// Full screen is destroyed only after the window has resumed, as the system does once the
		// next screen is showing.
		full.stop().destroy();
		AppHost.run(500);
		assertTrue(nvcP2PComm.getP2PDeviceCurrLiveMode(w.camera.handle) > 0);

		w.infoButton.performClick();
		a.findViewById(R.id.imgToolSetup).performClick();
		// Settings are opened with a plain start, not for a result.
		Intent set = shadowOf(a).getNextStartedActivity();
		assertEquals(CamConfigFunActivity.class.getName(), set.getComponent().getClassName());
		assertEquals(GARDEN, ((BeanCam) set.getSerializableExtra("cam")).getUID());
	}

	@Test
	public void windowsAreKeptAndRemovedAfterConfirm()
	{
		CamShow4Activity a = open4();
		// Window index 1 gets HALL and index 2 gets GARDEN; window index 0 stays empty.
		pick(win(a, 1), 1);
		pick(win(a, 2), 0);
		assertEquals(HALL, win(a, 1).camera.camBean.getUID());
		// the same camera is refused in a second window
		pick(win(a, 3), 1);
		// HALL is already in window index 1, so window index 3 stays empty.
		assertNull(win(a, 3).camera);

		// The same intent is reused for the rebuild, so the windows can only come back from their
		// stored keys.
		Intent it = a.getIntent();
		win4.pause().stop().destroy();
		a = reopen(it);
		assertEquals(HALL, win(a, 1).camera.camBean.getUID());
		assertEquals(GARDEN, win(a, 2).camera.camBean.getUID());

		// remove: Cancel keeps the camera, OK empties the window for the next opening too
		LayCamShow w = win(a, 1);
		w.infoButton.performClick();
		a.findViewById(R.id.imgToolDel).performClick();
		// The negative button is Cancel; the positive button below is OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.run(100);
		assertNotNull(w.camera);
		a.findViewById(R.id.imgToolDel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertNull(w.camera);
		// Window index 1 is stored under camwin4_2.
		assertEquals("", DBCamStore.getInstance(a).getSysConfig("camwin4_2").m_strValue);

		win4.pause().stop().destroy();
		a = reopen(it);
		// Only window index 1 comes back empty and index 2 keeps GARDEN, so removing a camera
		// clears just that window's own key.
		assertNull(win(a, 1).camera);
		assertEquals(GARDEN, win(a, 2).camera.camBean.getUID());
	}

	/** A quick two-finger pinch on v: the second finger goes down, moves 60 px away, and both lift. */
	static void pinch(View v)
	{
		// All events share down time t and are 30 ms apart, at offsets 0, 30, 60, 90, 120 and 150.
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			// Finger 0 starts at (100, 100) and finger 1 at (140, 100).
			pc[i].x = 100 + 40 * i;
			pc[i].y = 100;
		}
		// Puts pointer index 1 into the action's pointer-index bits, so the POINTER_DOWN and
		// POINTER_UP actions refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP };
		for (int k = 0; k < actions.length; k++) {
			// Each of the two MOVE events shifts finger 1 by 30 px: 140, then 170, then 200, which
			// is 60 px from where it started.
			if (actions[k] == MotionEvent.ACTION_MOVE) pc[1].x += 30;
			// The first DOWN and the last UP carry one pointer; the four events in between carry
			// two.
			int n = k == 0 || k == actions.length - 1 ? 1 : 2;
			// The zeros and ones are metaState, buttonState, xPrecision, yPrecision, deviceId and
			// edgeFlags, with flags 0 after the touchscreen source.
			MotionEvent e = MotionEvent.obtain(t, t + 30 * k, actions[k], n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** A pinch, a camera switched in after a stop, a play whose link fails, and the closed screen's frame timers. */
	@Test
	public void pinchSwitchedCameraFailedPlayAndClose() throws Exception
	{
		CamShow4Activity a = open4();
		LayCamShow w = win(a, 0);
		pick(w, 0);
		w.findViewById(R.id.imgBtnAdd).performClick();
		AppHost.runUntil(() -> w.liveView.getVisibility() == View.VISIBLE, 3000);
		// a pinch is no tap: the window keeps playing
		pinch(w.liveView);
		AppHost.run(100);
		// Play is still running and the add button is still hidden, so the pinch was not taken as
		// a tap.
		assertTrue(nvcP2PComm.getP2PDeviceCurrLiveMode(w.camera.handle) > 0);
		assertEquals(View.GONE, w.findViewById(R.id.imgBtnAdd).getVisibility());

		// stopped, then switched to the hallway, which sends no frame: its snapshot is not the garden's frame
		w.liveView.performClick();
		AppHost.run(100);
		// A pixel of the garden's last frame, kept to compare with the hallway later.
		int garden = w.camera.getSnapshot().getPixel(1, 1);
		StubControl.setFramesPaused(true);
		// selectCamera switches the window's camera directly, without the selector.
		w.selectCamera(HALL);
		w.findViewById(R.id.imgBtnAdd).performClick();
		AppHost.run(300);
		w.liveImage.performClick();
		// 3000 ms gives any late frame time to turn up before the snapshot is read.
		AppHost.run(3000);
		Bitmap hall = w.camera.getSnapshot();
		// A null snapshot passes too, since the hallway may have no frame at all; what fails is
		// the garden's frame shown for the hallway.
		assertTrue(hall == null || hall.getPixel(1, 1) != garden);

		// the link is down: the play fails and its progress bar goes again
		nvcP2PComm.setDevP2PLinkMode(w.camera.handle, 0);
		w.findViewById(R.id.imgBtnAdd).performClick();
		// Checked without running the looper, so the failed play must hide the bar within the
		// click itself.
		assertEquals(View.GONE, w.findViewById(R.id.progBar).getVisibility());

		// closed, the live views' frame timers are ended
		win4.pause().stop().destroy();
		// Every window is checked, including the ones never used. MediaJobsTest.timerCancelled
		// checks the live view's field named timer.
		for (int i = 0; i < 4; i++)
			assertTrue("frame timer of window " + i + " still runs", MediaJobsTest.timerCancelled(win(a, i).liveView, "timer"));
	}
}

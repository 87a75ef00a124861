/*
 * Robolectric tests for the live screen: openLive saves one camera, taps its list row and builds
 * the live activity from the intent that tap started. Each test then drives buttons, swipes or
 * refresh ticks. It checks the result on the device from AppHost.dev, through
 * StubControl.mediaState, or in the database and media tabs. The controller is kept in a field so
 * tearDown can destroy any screen a test left open before resetting AppHost.
 */
package com.zenvonia.BaseESNApp;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Live view: open from the device list, snapshot, record, speaker, talk and PTZ against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CamLiveJobsTest
{
	/**
	 * The UID that openLive saves and that every media and command check reads.
	 */
	static final String UID = "ZGCS_AB1234_C56";
	private ActivityController<CamLiveActivity> live;

	@After
	public void tearDown()
	{
		// Tests that already destroyed the screen are skipped, so it is never destroyed twice.
		if (live != null && !live.get().isDestroyed())
			live.pause().stop().destroy();
		AppHost.reset();
	}

	/** Start with the Garden camera saved, tap its row and open the screen the tap started. */
	private CamLiveActivity openLive()
	{
		AppHost.startWith("Garden", UID, "admin123", 0);
		CamListActivity list = CamListActivity.getInstance();
		ListView lv = list.findViewById(R.id.lstFun);
		// Gives the list time to show the saved camera's row before it is tapped.
		AppHost.run(200);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent it = AppHost.nextStarted(list);
		// If nothing started, the latest toast goes into the failure message to show why.
		assertNotNull("row tap started nothing: " + ShadowToast.getTextOfLatestToast(), it);
		assertEquals(CamLiveActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(UID, ((BeanCam) it.getSerializableExtra("cam")).getUID());
		// setup runs create, start and resume, so the screen's timers and connection begin here.
		live = Robolectric.buildActivity(CamLiveActivity.class, it).setup();
		return live.get();
	}

	private static void click(CamLiveActivity a, int id)
	{
		a.findViewById(id).performClick();
		// Lets the work posted by the click run before the caller checks anything.
		AppHost.run(100);
	}

	private static int[] lastCmd()
	{
		int[] s = StubControl.mediaState(UID);
		// Only the first two entries are compared, read here as command code and parameter.
		return new int[] { s[0], s[1] };
	}

	@Test
	public void watchLiveClosesLoadingAndBackMakesListThumbnail()
	{
		CamLiveActivity a = openLive();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.str_live_loading), shadowOf((android.app.ProgressDialog) loading).getMessage());
		AppHost.runUntil(() -> !loading.isShowing(), 5000);
		// the refresh timer shows the byte rate of the received frames every third second
		TextView fps = a.findViewById(R.id.lbLiveFps);
		AppHost.runUntil(() -> fps.getText().length() > 0, 6000);
		// A rate starting with 0.0 would mean the frames carried no bytes.
		assertFalse(fps.getText().toString(), fps.getText().toString().startsWith("0.0"));
		// No thumbnail exists while watching; it is written only when the screen closes.
		assertNull(AppHost.dev(UID).getSnapshot());

		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.isFinishing());
		live.pause().stop().destroy();
		// Destroying the screen stores the last frame as the device snapshot and as a logo file
		// over 100 bytes.
		assertNotNull(AppHost.dev(UID).getSnapshot());
		assertTrue(new File(new com.zenvonia.p2pComm.tools.SDCardTool(a).getLogoPath(UID)).length() > 100);
	}

	@Test
	public void snapshotAndRecordAreSavedAndListedInTheirTabs()
	{
		CamLiveActivity a = openLive();
		AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		DBCamStore db = DBCamStore.getInstance(a);

		click(a, R.id.imgLiveSnapshot);
		assertEquals(a.getString(R.string.strinfo_SnapshotSave), ShadowToast.getTextOfLatestToast());
		// Kind 0 holds snapshots and kind 1 holds recordings, the same lists the two tabs show.
		String snap = firstPath(db.queryMediaRecords(0, AppHost.dev(UID).camBean.getID()));
		assertTrue(snap, new File(snap).length() > 100);

		click(a, R.id.imgLiveRec);
		assertEquals(a.getString(R.string.strinfo_RecStart), ShadowToast.getTextOfLatestToast());
		AppHost.runUntil(() -> AppHost.dev(UID).recording, 3000);
		AppHost.run(1500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rdRecing).getVisibility());
		// Stop stops, even with the screen's refresh before the device's stop callback, and the
		// finished file goes to the media scan
		ShadowMediaScannerConnection.reset();
		a.findViewById(R.id.imgLiveRec).performClick();
		// A tick straight after the stop click, before the looper runs the device callback, must
		// not keep or restart the recording.
		a.onRefreshTick();
		assertEquals(a.getString(R.string.strinfo_RecStop), ShadowToast.getTextOfLatestToast());
		AppHost.run(1500);
		assertFalse(AppHost.dev(UID).recording);
		assertEquals(1, db.queryMediaRecords(1, AppHost.dev(UID).camBean.getID()).getCount());
		String rec = firstPath(db.queryMediaRecords(1, AppHost.dev(UID).camBean.getID()));
		assertTrue(rec, new File(rec).length() > 1000);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(rec));
		// Each recording gets a JPEG thumbnail next to it, named after it with .jpg added.
		assertTrue(new File(rec + ".jpg").length() > 100);

		live.pause().stop().destroy();
		MainActivity main = MainActivity.getInstance();
		// The tabs are switched through MainActivity's radio buttons, and each view loads its list
		// after a short run.
		main.snapShotRadio.setChecked(true);
		AppHost.run(200);
		Gallery g = CamSnapshotView.getInstance().findViewById(R.id.gyShow);
		assertEquals(1, g.getAdapter().getCount());
		main.recordRadio.setChecked(true);
		AppHost.run(200);
		ListView recs = CamRecordView.getInstance().findViewById(R.id.lstRecordRecList);
		assertEquals(1, recs.getAdapter().getCount());
	}

	private static String firstPath(Cursor c)
	{
		// The cursor is closed even when the assert fails.
		try {
			assertTrue("no media record", c.moveToFirst());
			return c.getString(c.getColumnIndexOrThrow("rec_path"));
		} finally {
			c.close();
		}
	}

	@Test
	public void speakerPlaysCameraAudioAndTalkSendsMicrophone()
	{
		CamLiveActivity a = openLive();
		AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		AtomicInteger played = new AtomicInteger();
		// The listener is static in ShadowAudioTrack, so the finally removes it to keep it out of
		// other tests.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> played.addAndGet(data.length == 4096 ? 0 : data.length);	// not the gap filler
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			// the speaker is on by default: the audio plays from the start, and again after off/on
			assertTrue(AppHost.dev(UID).isSpeakerOn());
			AppHost.runUntil(() -> played.get() > 6000, 4000);
			click(a, R.id.imgLiveSpk);
			assertFalse(AppHost.dev(UID).isSpeakerOn());
			// Lets audio already in flight drain before the count is cleared.
			AppHost.run(300);
			played.set(0);
			AppHost.run(500);
			assertTrue(played.get() + " bytes", played.get() < 2000);	// at most a frame in flight
			click(a, R.id.imgLiveSpk);
			assertTrue(AppHost.dev(UID).isSpeakerOn());
			played.set(0);
			AppHost.runUntil(() -> played.get() > 6000, 4000);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(l);
		}

		click(a, R.id.imgLiveTalk);
		View talk = a.findViewById(R.id.btnChat);
		assertEquals(View.VISIBLE, talk.getVisibility());
		long t = SystemClock.uptimeMillis();
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(AppHost.dev(UID).isTalkActive());
		// The third entry grows while the button is held. 3840 bytes shows that microphone data
		// reached the camera.
		AppHost.runUntil(() -> StubControl.mediaState(UID)[2] >= 3840, 4000);
		// Lifting the finger 900 ms later ends talk, and the next second of running lets the stop
		// take effect.
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 10, 10, 0));
		AppHost.run(1000);
		assertFalse(AppHost.dev(UID).isTalkActive());
	}

	@Test
	public void ptzButtonsSwipesPresetsAndPatrolReachTheCamera()
	{
		CamLiveActivity a = openLive();
		AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		click(a, R.id.imgLivePTZRH);
		assertArrayEquals(new int[] { 11, 0 }, lastCmd());
		click(a, R.id.imgLivePTZRV);
		assertArrayEquals(new int[] { 10, 0 }, lastCmd());

		// swipes on the view: left 4, right 5, up 2, down 3, one step per 20 px
		a.onSwipe(300, 100, 100, 110);
		// A left swipe of 200 px gives code 4 with 200 / 20 = 10 steps.
		assertArrayEquals(new int[] { 4, 10 }, lastCmd());
		a.onSwipe(100, 100, 150, 110);
		// A right swipe of 50 px gives code 5 with 50 / 20 = 2 steps, because integer division
		// drops the remainder.
		assertArrayEquals(new int[] { 5, 2 }, lastCmd());
		a.onSwipe(100, 300, 110, 100);
		// Vertical wins here: dy is -200 against dx of 10, so the swipe is up (code 2) with 10
		// steps.
		assertArrayEquals(new int[] { 2, 10 }, lastCmd());
		a.onSwipe(100, 100, 110, 200);
		// A down swipe of 100 px gives code 3 with 5 steps.
		assertArrayEquals(new int[] { 3, 5 }, lastCmd());

		int[] presets = { R.id.btnPreset1, R.id.btnPreset2, R.id.btnPreset3, R.id.btnPreset4, R.id.btnPreset5, R.id.btnPreset6 };
		View layout = a.findViewById(R.id.layPreset);
		for (int i = 0; i < 6; i++) {
			click(a, R.id.imgPresetSave);
			assertEquals(View.VISIBLE, layout.getVisibility());
			click(a, presets[i]);
			// Presets are numbered from 1. Picking one both sends code 13 and hides the preset
			// panel.
			assertArrayEquals(new int[] { 13, i + 1 }, lastCmd());
			assertEquals(View.GONE, layout.getVisibility());
		}
		click(a, R.id.imgPresetGo);
		click(a, presets[2]);
		// Going to the third preset sends code 14 with 3.
		assertArrayEquals(new int[] { 14, 3 }, lastCmd());
	}

	@Test
	public void liveForAnUnknownCameraOpensAndClosesAndLeavesNoTimer() throws Exception
	{
		AppHost.startWith("Garden", UID, "admin123", 0);
		// Neither id matches the saved camera. Back closes the first screen, and timeouts close
		// the second.
		for (int id : new int[] { 0, 999 }) {
			BeanCam b = new BeanCam();
			b.setID(id);
			live = Robolectric.buildActivity(CamLiveActivity.class, new Intent().putExtra("cam", b)).setup();
			AppHost.run(1500);
			CamLiveActivity a = live.get();
			if (id == 0)
				assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			else	// no frame ever comes: the screen gives up after 70 s
				for (int i = 0; i < 71; i++) a.onRefreshTick();
			assertTrue(a.isFinishing());
			live.pause().stop().destroy();
			// the screen's refresh timer ends with it
			assertTrue(MediaJobsTest.timerCancelled(a, "refreshTimer"));
		}
	}

	@Test
	public void linkDownAfterTenSecondsWithoutFramesShowsOneDialog()
	{
		CamLiveActivity a = openLive();
		AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		// Pausing frames ensures that no frame arrives during the ticks below.
		StubControl.setFramesPaused(true);
		AppHost.run(500);
		a.onLiveFrame(AppHost.dev(UID).getId(), 0, 0, 0, 0, null, 0, null);	// the last bytes: no frame for ten ticks from here
		for (int i = 0; i < 10; i++) a.onRefreshTick();
		// Disconnecting and refreshing the status means the next tick sees the link as down.
		AppHost.dev(UID).disconnect();
		AppHost.dev(UID).refreshStatus();
		int shown = ShadowDialog.getShownDialogs().size();
		a.onRefreshTick();
		// The eleventh tick without frames shows exactly one new dialog, and it says Connecting.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(a.getString(R.string.str_Cnnting), shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
	}
}

/*
 * Drives the snapshot and record tabs end to end. startWith saves cameras as the add screen does,
 * starts MainActivity and waits until they are online. StubControl makes cameras send pictures or
 * hold downloads, and the helpers pick dialog items, long-press rows and tap views. Each result is
 * checked in three places: the adapter on screen, DBCamStore's media records and the files on
 * disk. Player screens are launched from the intent the list started, and tearDown resets AppHost
 * after each test.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.zenvonia.BaseESNApp.AppHost.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Snapshot and record tabs: snapshots, local recordings and the player, a camera's SD card and its downloads. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest
{
	/**
	 * Two camera UIDs used throughout; startWith takes them in (uid, password, name) triples.
	 */
	static final String GARDEN = "ZGCS_AB1234_C56", HALL = "ZGCS_CD5678_E90";

	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	/** Saves the cameras the way the add screen does, starts the app, waits until they are online. */
	static MainActivity startWith(String... uidPwdName)
	{
		AppHost.reset();
		// Arguments come in triples, so the loop steps by 3 and hands saveCamera name, uid and
		// password in that order. With a length that is not a multiple of 3 it reads past the end,
		// for example index 5 of 4 arguments.
		for (int i = 0; i < uidPwdName.length; i += 3) {
			AppHost.saveCamera(uidPwdName[i + 2], uidPwdName[i], uidPwdName[i + 1], 0);
		}
		MainActivity main = AppHost.start();
		// Six arguments mean two cameras, so the wait ends when two are online.
		AppHost.runUntil(() -> CamManager.getInstance().getOnlineCount() == uidPwdName.length / 3, 8000);
		return main;
	}

	/**
	 * Returns the row count and closes the cursor, so a query can be passed straight in without
	 * leaving a cursor open.
	 */
	static int count(Cursor c)
	{
		int n = c.getCount();
		c.close();
		return n;
	}

	static DBCamStore db()
	{
		return DBCamStore.getInstance(RuntimeEnvironment.getApplication());
	}

	static void longPress(AdapterView<?> v, int pos)
	{
		// Calls the listener directly instead of simulating a long touch, passing the laid-out
		// child at pos as the clicked view.
		v.getOnItemLongClickListener().onItemLongClick(v, v.getChildAt(pos), pos, pos);
	}

	static void pick(int item)
	{
		// Acts on whichever alert dialog was shown last, so it must come right after the action
		// that opens the menu or picker.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dlg).clickOnItem(item);
		AppHost.run(100);
	}

	@Test
	public void snapshotTabBrowsesFiltersDeletesOpensShares()
	{
		MainActivity main = startWith(GARDEN, "admin123", "Garden", HALL, "hall2024", "Hallway");
		// doorbell pictures are stored as snapshots
		StubControl.triggerImage(GARDEN, 4);
		StubControl.triggerImage(HALL, 4);
		// The count of queryMediaRecords(0, 0) is the one that the delete below brings from 2 down
		// to 1.
		AppHost.runUntil(() -> count(db().queryMediaRecords(0, 0)) == 2, 5000);

		main.snapShotRadio.performClick();
		AppHost.run(200);
		CamSnapshotView sv = CamSnapshotView.getInstance();
		Gallery show = sv.findViewById(R.id.gyShow);
		assertEquals(2, show.getAdapter().getCount());
		// Before any filter, the picker's label reads str_AllCam.
		assertTrue(AppHost.texts(sv.getWindow().getDecorView()).contains(sv.getString(R.string.str_AllCam)));

		// one camera through the picker: row 0 is "all", row 1 Garden
		sv.findViewById(R.id.btnReSeh).performClick();
		pick(1);
		// Filtering to Garden leaves one of the two pictures.
		assertEquals(1, show.getAdapter().getCount());
		BeanMediaRec rec = (BeanMediaRec) show.getAdapter().getItem(0);
		assertEquals("Garden", rec.getCamName());
		File f = new File(rec.getMediaPath());
		// The record's path must name an existing file, because the deletion below is checked on
		// that file.
		assertTrue(f.exists());

		// open in a viewer, share
		longPress(show, 0);
		// In the long-press menu, item 1 opens the picture, item 2 shares it and item 0 deletes
		// it.
		pick(1);
		Intent view = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer is pointed at the stored file itself.
		assertEquals(f.getAbsolutePath(), view.getData().getPath());
		longPress(show, 0);
		pick(2);
		Intent share = nextStarted(main);
		// Sharing goes through a chooser.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());

		// delete: record and file
		longPress(show, 0);
		pick(0);
		// Deleting removes the gallery row, the file and one of the two records; Hallway's record
		// stays.
		assertEquals(0, show.getAdapter().getCount());
		assertFalse(f.exists());
		assertEquals(1, count(db().queryMediaRecords(0, 0)));
	}

	@Test
	public void localRecordingListsPlaysAndDeletes()
	{
		MainActivity main = startWith(GARDEN, "admin123", "Garden");
		CamDevice cam = CamManager.getInstance().getCamByUid(GARDEN);
		// a recording made the way the live screen makes one
		SDCardTool sd = new SDCardTool(RuntimeEnvironment.getApplication());
		// The camera's folder is created before newRecordPath gives a path in it.
		sd.initCamFolder(GARDEN);
		String path = sd.newRecordPath(GARDEN, ".avi");
		assertTrue(cam.startRecord(path, 1, 5));
		BeanMediaRec rec = new BeanMediaRec();
		rec.SetupNewRecordAsf(path, cam.camBean);
		db().insertMediaRec(rec);
		// Lets the recording run for 2500 ms before stopRecord, with the record row already
		// inserted.
		AppHost.run(2500);
		cam.stopRecord();

		main.recordRadio.performClick();
		AppHost.run(200);
		CamRecordView rv = CamRecordView.getInstance();
		ListView lv = rv.findViewById(R.id.lstRecordRecList);
		assertEquals(1, lv.getAdapter().getCount());
		// The row must name the camera, which comes from the camBean given to SetupNewRecordAsf.
		assertTrue(AppHost.texts(lv).toString().contains("Garden"));

		lv.performItemClick(null, 0, 0);
		Intent it = nextStarted(main);
		assertEquals(AsfPlayerActivity.class.getName(), it.getComponent().getClassName());
		// The player gets the file in the "file" extra. Robolectric only records the start, so the
		// player is launched by hand below.
		assertEquals(path, it.getStringExtra("file"));
		AsfPlayerActivity p = AppHost.launch(AsfPlayerActivity.class, it);
		SeekBar bar = p.findViewById(R.id.sekPlayerPos);
		assertTrue(bar.getMax() >= 2000);
		// the thumbnail is saved on the first frame played
		AppHost.runUntil(() -> new File(path + ".jpg").exists() && bar.getProgress() > 0, 5000);

		// a tap in the picture pauses, the speed button plays fast
		View video = p.findViewById(R.id.liveImgView);
		// The tap at half the display height lands in the picture; afterwards ASFisPlaying(0)
		// reads 0 and the layPlay controls are visible.
		tap(video, p.getResources().getDisplayMetrics().heightPixels / 2);
		assertEquals(0, nvcP2PComm.ASFisPlaying(0));
		assertEquals(View.VISIBLE, p.findViewById(R.id.layPlay).getVisibility());
		p.findViewById(R.id.btnPlaySpeed).performClick();
		assertEquals(1, nvcP2PComm.ASFisPlaying(0));
		// The speed button both resumes playback and sets speed 4.
		assertEquals(4, nvcP2PComm.ASFGetPlaySpeed(0));
		// seek with the bar
		bar.setProgress(200);
		// setProgress from code is not a user seek, so onStopTrackingTouch is called to make the
		// player act on the new position.
		p.onStopTrackingTouch(bar);
		AppHost.run(300);
		// The check is >= because playback goes on during the 300 ms after the seek.
		assertTrue(bar.getProgress() >= 200);

		// delete: record, file and thumbnail
		longPress(lv, 0);
		pick(0);
		assertEquals(0, lv.getAdapter().getCount());
		assertFalse(new File(path).exists());
		// Deleting a local recording also removes the thumbnail saved beside it as path + ".jpg".
		assertFalse(new File(path + ".jpg").exists());
	}

	/** Whether the owner's own java.util.Timer in the given field is cancelled: it takes no more tasks. */
	static boolean timerCancelled(Object owner, String field) throws ReflectiveOperationException
	{
		// getDeclaredField sees only fields declared on the runtime class itself, so a timer held
		// in a superclass would throw NoSuchFieldException.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		try {
			((java.util.Timer) f.get(owner)).schedule(new java.util.TimerTask() { public void run() { } }, 1000);
			return false;
		} catch (IllegalStateException cancelled) {
			return true;
		}
	}

	@Test
	public void playerTimerEndsWithThePlayer() throws Exception
	{
		AsfPlayerActivity p = AppHost.launch(AsfPlayerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AsfPlayerActivity.class).putExtra("file", "target/none.avi"));
		MainJobsTest.destroy(p);
		assertTrue(timerCancelled(p, "timer"));
	}

	static void tap(View v, int y)
	{
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart, which counts as a tap rather than a long
		// press.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		AppHost.run(100);
	}

	/** The SD card folder of the stand-in, back to its three recordings on the next listing. */
	static void clearCard(String uid)
	{
		// Files first, then the folder, because File.delete fails on a non-empty directory;
		// listFiles returns null when the folder does not exist yet.
		File d = new File("target/zgstub-sd/" + uid);
		File[] fs = d.listFiles();
		if (fs != null) for (File f : fs) f.delete();
		d.delete();
	}

	@Test
	public void sdCardListsPlaysDownloadsCancelsDeletes()
	{
		clearCard(GARDEN);
		MainActivity main = startWith(GARDEN, "admin123", "Garden");
		main.recordRadio.performClick();
		AppHost.run(200);
		CamRecordView rv = CamRecordView.getInstance();
		ListView lv = rv.findViewById(R.id.lstRecordRecList);
		Spinner src = rv.findViewById(R.id.selRecSource);
		// Source position 1 lists the camera's SD card; positions 3 and 2 are used below for
		// running and finished downloads.
		src.setSelection(1);
		AppHost.run(200);
		// the SD source asks for one online camera
		pick(0);
		AppHost.runUntil(() -> lv.getAdapter().getCount() == 3, 5000);
		List<String> rows = AppHost.texts(lv);
		// Row 1 must be one of the card's REC_ recordings.
		assertTrue(rows.toString(), rows.get(1).startsWith("REC_"));

		// play from the card, once the device said it plays remotely
		AppHost.runUntil(() -> CamManager.getInstance().getCamByUid(GARDEN).devIPInfo.isSupportRemotePlay(), 5000);
		lv.performItemClick(null, 0, 0);
		Intent it = nextStarted(main);
		assertEquals(AsfPlayerActivity.class.getName(), it.getComponent().getClassName());
		AsfPlayerActivity p = AppHost.launch(AsfPlayerActivity.class, it);
		SeekBar bar = p.findViewById(R.id.sekPlayerPos);
		// A file played from the card gives the bar a maximum of exactly 10000, unlike the local
		// check of at least 2000 above.
		AppHost.runUntil(() -> bar.getMax() == 10000 && bar.getProgress() > 0, 5000);

		// download two, cancel one while it waits
		CamDevice cam = CamManager.getInstance().getCamByUid(GARDEN);
		// The NamePath of the first two card entries; the toasts and lists below are matched
		// against them.
		String name0 = cam.getRecFile(0).NamePath, name1 = cam.getRecFile(1).NamePath;
		// Held downloads stay queued, so both are still listed when one is cancelled.
		StubControl.setDownloadsHeld(true);
		longPress(lv, 0);
		pick(1);
		// The toast must name the file being downloaded; the toast text is also the failure
		// message.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(name0));
		longPress(lv, 1);
		pick(1);
		src.setSelection(3);
		AppHost.run(200);
		assertEquals(2, lv.getAdapter().getCount());
		String downing = AppHost.texts(lv).toString();
		// A held download shows 0.0 in its row.
		assertTrue(downing, downing.contains(name0) && downing.contains("0.0"));
		// The order of the two rows is not fixed, so the row whose getCamName equals name1 is
		// chosen; on this list getCamName holds the file name.
		int cancel = ((BeanMediaRec) lv.getAdapter().getItem(0)).getCamName().equals(name1) ? 0 : 1;
		longPress(lv, cancel);
		pick(0);
		assertEquals(1, lv.getAdapter().getCount());
		// Cancelling removes the file from the camera's downloads as well, not only from the
		// screen.
		assertNull(cam.findDownload(name1));

		StubControl.setDownloadsHeld(false);
		AppHost.runUntil(() -> cam.findDownload(name0) == null, 5000);
		// After the last download ends, 1500 ms more lets the downloads list refresh to empty.
		AppHost.run(1500);
		assertEquals(0, lv.getAdapter().getCount());
		src.setSelection(2);
		AppHost.run(200);
		assertEquals(1, lv.getAdapter().getCount());
		BeanMediaRec done = (BeanMediaRec) lv.getAdapter().getItem(0);
		assertEquals("Garden", done.getCamName());
		// The downloaded file must be as long as the card's copy, so a partial write fails here,
		// and the cancelled name1 must not exist beside it.
		assertEquals(new File("target/zgstub-sd/" + GARDEN, name0).length(), new File(done.getMediaPath()).length());
		assertFalse(new File(new File(done.getMediaPath()).getParent(), name1).exists());

		// delete one on the card
		src.setSelection(1);
		AppHost.run(200);
		AppHost.runUntil(() -> lv.getAdapter().getCount() == 3, 5000);
		// Deleting row 2 removes one file from the card folder, so three become two.
		longPress(lv, 2);
		pick(0);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(2, new File("target/zgstub-sd/" + GARDEN).list().length);
		// Clears the card again so the next run starts from the same three recordings.
		clearCard(GARDEN);
	}
}

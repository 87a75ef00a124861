/*
 * Exercises the alarm path end to end under Robolectric. StubControl fires camera images, or the
 * tests call AlarmManager.saveAlarm directly, and then they check the database rows, the image
 * files at SDCardTool's paths, the posted notifications with their tap intents, and the alarm
 * tab's list. Push handling is driven through the Firebase services built with Robolectric, and
 * one test covers the clean-up run when the service starts. Every test begins from a reset host
 * and tearDown resets again, because the app's singletons would otherwise carry devices, rows and
 * notifications into the next test.
 */
package com.zenvonia.BaseESNApp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.AlarmManager;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.GCM.ESNFirebaseInstanceIDService;
import com.zenvonia.p2pComm.GCM.ESNFirebaseMessagingService;
import com.zenvonia.p2pComm.GCM.ESNMsgJobService;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.tools.SDCardTool;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.zenvonia.BaseESNApp.AppHost.nextStarted;
import static com.zenvonia.BaseESNApp.MediaJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alarm tab, alarm and doorbell notifications, push messages and token, and the start-up clean-up. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest
{
	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	/** Posted notifications, without the service's foreground one. */
	static List<Notification> notifications()
	{
		// Walks every notification the shadow manager holds and keeps only those with non-empty
		// text; all the sizes asserted below are sizes of this filtered list.
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> out = new ArrayList<>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (n.extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0)	// not the service's own
				out.add(n);
		return out;
	}

	static String text(Notification n)
	{
		// Title and text are joined with " | ", so a Garden alarm reads "Garden | " followed by
		// the alarm message.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	static BeanAlamRec alarmOf(int camId)
	{
		// Queries the alarms of one camera id, passing -1 as the first argument, and takes the
		// first row, or null when there is none. The cursor is closed in both cases.
		Cursor c = db().queryAlarms(-1, camId);
		BeanAlamRec r = c.moveToFirst() ? BeanAlamRec.ReadAlarmRecFromDB(c) : null;
		c.close();
		return r;
	}

	@Test
	public void alarmImageIsSavedNotifiedListedMarkedReadOpenedFilteredDeleted()
	{
		MainActivity main = startWith(GARDEN, "admin123", "Garden", HALL, "hall2024", "Hallway");
		Application app = RuntimeEnvironment.getApplication();
		CamDevice garden = CamManager.getInstance().getCamByUid(GARDEN);
		CamDevice hall = CamManager.getInstance().getCamByUid(HALL);
		// Turning push off for Hallway means one image pass stores both alarms but notifies only
		// for Garden.
		hall.camBean.SetDevicePushEnabled(false);
		StubControl.triggerImage(GARDEN, 1);
		StubControl.triggerImage(HALL, 6);
		// Both triggers complete asynchronously, so the test waits up to 5 s for the table to hold
		// two alarms.
		AppHost.runUntil(() -> count(db().queryAlarms(-1, 0)) == 2, 5000);

		BeanAlamRec g = alarmOf(garden.camBean.getID()), h = alarmOf(hall.camBean.getID());
		// The second argument of triggerImage picks the stored message: 1 gives the
		// motion-detection string and 6 the PIR string.
		assertEquals(app.getString(R.string.str_AlmMoveDet), g.getAlmMsg());
		assertEquals(app.getString(R.string.str_AlmPIR), h.getAlmMsg());
		SDCardTool sd = new SDCardTool(app);
		// The image path is built from the UID, the alarm id, the alarm time and an index (here
		// 0), so each record's own fields locate its file.
		File gImg = new File(sd.getAlarmImagePath(GARDEN, g.getAlmID(), g.getAlmTime(), 0));
		assertTrue(gImg.exists());
		assertTrue(new File(sd.getAlarmImagePath(HALL, h.getAlmID(), h.getAlmTime(), 0)).exists());
		// only the camera with push on notifies
		List<Notification> ns = notifications();
		assertEquals(1, ns.size());
		assertEquals("Garden | " + g.getAlmMsg(), text(ns.get(0)));

		main.alarmRadio.performClick();
		AppHost.run(200);
		CamAlarmView av = CamAlarmView.getInstance();
		ListView lv = av.findViewById(R.id.lstFun);
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(AppHost.texts(lv).contains("Garden, " + g.getAlmMsg()));
		// Row order is not fixed, so Garden's row is found by its text and Hallway's is the other
		// of the two.
		int gRow = AppHost.texts(lv.getChildAt(0)).toString().contains("Garden") ? 0 : 1;
		View hRowView = lv.getChildAt(1 - gRow);

		// a row tap marks it read
		assertEquals(View.VISIBLE, hRowView.findViewById(R.id.imgNotRead).getVisibility());
		// performItemClick takes the view, the position and an id; the position is reused as the
		// id.
		lv.performItemClick(hRowView, 1 - gRow, 1 - gRow);
		assertFalse(alarmOf(hall.camBean.getID()).isNewRecord());
		// the image opens in a viewer
		View thumb = lv.getChildAt(gRow).findViewById(R.id.imgAlmRec1);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		thumb.performClick();
		// The viewer intent is looked up on the alarm view, then on its parent, then on the app,
		// so it is found whichever one started it.
		Intent view = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(gImg.getAbsolutePath(), view.getData().getPath());

		// one camera
		av.findViewById(R.id.btnReSeh).performClick();
		// After the filter only one camera's alarms are listed; the delete further down works on
		// this narrowed list.
		pick(1);
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(AppHost.texts(av.getWindow().getDecorView()).contains("Garden"));

		// long press: the bottom popup; cancel leaves everything
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// Cancel only closes the popup, so both alarm records remain.
		pop.getContentView().findViewById(R.id.btnCancel).performClick();
		assertFalse(pop.isShowing());
		assertEquals(2, count(db().queryAlarms(-1, 0)));
		// select all, delete
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		// Select all covers only the rows the filter shows. Deleting therefore removes Garden's
		// record and image file and leaves Hallway's: 2 records become 1.
		pop.getContentView().findViewById(R.id.btnSelectAll).performClick();
		pop.getContentView().findViewById(R.id.btnDel).performClick();
		assertFalse(pop.isShowing());
		assertEquals(0, lv.getAdapter().getCount());
		assertFalse(gImg.exists());
		assertEquals(1, count(db().queryAlarms(-1, 0)));
	}

	@Test
	public void alarmNotificationOpensAlarmTabAndDoorbellNotifies()
	{
		startWith(GARDEN, "admin123", "Garden");
		CamDevice garden = CamManager.getInstance().getCamByUid(GARDEN);
		// Type 6 raises the camera's PIR flag together with the notification; the flag is checked
		// again after the tap.
		StubControl.triggerImage(GARDEN, 6);
		AppHost.runUntil(() -> notifications().size() == 1, 5000);
		assertTrue(garden.isPirAlarm());

		// the tap on the notification
		Intent it = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		// The PendingIntent's saved intent is what a tap would deliver. Its startup extra "alarm"
		// selects the alarm tab.
		assertEquals("alarm", it.getStringExtra("startup"));
		// A second MainActivity launched with that intent must switch to the alarm tab and clear
		// the PIR flag. The list then shows the one stored alarm.
		MainActivity opened = AppHost.launch(MainActivity.class, it);
		AppHost.runUntil(() -> CamAlarmView.getInstance() != null && opened.alarmRadio.isChecked(), 5000);
		assertFalse(garden.isPirAlarm());
		assertEquals(1, ((ListView) CamAlarmView.getInstance().findViewById(R.id.lstFun)).getAdapter().getCount());

		// doorbell: picture, snapshot record, notification
		StubControl.triggerImage(GARDEN, 4);
		// Type 4 is the doorbell. Besides a second notification, it writes a snapshot as a media
		// record, and that file must be larger than 128 bytes.
		AppHost.runUntil(() -> notifications().size() == 2, 5000);
		Cursor c = db().queryMediaRecords(0, garden.camBean.getID());
		assertTrue(c.moveToFirst());
		String path = c.getString(c.getColumnIndex("rec_path"));
		c.close();
		assertTrue(new File(path).length() > 128);
		String bell = RuntimeEnvironment.getApplication().getString(R.string.str_doorbell_button_click);
		boolean found = false;
		// Notification order is not fixed, so it is enough that any notification's text ends with
		// the camera name and the doorbell text.
		for (Notification n : notifications())
			found |= text(n).endsWith("Garden - " + bell);
		assertTrue(found);
	}

	/** saveAlarm rules: one record per camera, time and type; the 20 s rule; no image from short data; unknown cameras. */
	@Test
	public void saveAlarmReusesRecordsAndLimitsNotifications()
	{
		startWith(GARDEN, "admin123", "Garden");
		Application app = RuntimeEnvironment.getApplication();
		CamDevice garden = CamManager.getInstance().getCamByUid(GARDEN);
		AlarmManager am = AlarmManager.getInstance();
		byte[] img = new byte[64];
		// Alarm times are whole seconds since the epoch.
		int now = (int) (System.currentTimeMillis() / 1000);

		// These two calls differ only in the sixth argument and produce one record. The second
		// call reuses that record, and its image is saved under index 1, matching its argument.
		am.saveAlarm(garden.handle, 7, 7, 2, now, 0, img);
		am.saveAlarm(garden.handle, 7, 7, 2, now, 1, img);
		AppHost.run(100);
		assertEquals(1, count(db().queryAlarms(-1, 0)));
		BeanAlamRec r = alarmOf(garden.camBean.getID());
		assertEquals(app.getString(R.string.str_AlmIO), r.getAlmMsg());
		SDCardTool sd = new SDCardTool(app);
		assertTrue(new File(sd.getAlarmImagePath(GARDEN, r.getAlmID(), r.getAlmTime(), 1)).exists());
		assertEquals(1, notifications().size());

		// an old alarm right after another: stored, not notified; short data: no image
		am.saveAlarm(garden.handle, 8, 8, 9, now - 3600, 0, new byte[20]);
		// The call above is an hour old, has type 9 and carries only 20 bytes. It adds a second
		// record, posts no notification and writes no image file. Its second argument, 8, becomes
		// the camera's last message id.
		assertEquals(2, count(db().queryAlarms(-1, 0)));
		assertEquals(1, notifications().size());
		BeanAlamRec old = alarmOf(garden.camBean.getID());
		assertEquals(app.getString(R.string.str_alarm_gas_sensor), old.getAlmMsg());
		assertFalse(new File(sd.getAlarmImagePath(GARDEN, old.getAlmID(), old.getAlmTime(), 0)).exists());
		assertEquals(8, garden.camBean.getLastMsgID());

		// Handle 9999 belongs to no known camera, so nothing is stored and the count stays at 2.
		am.saveAlarm(9999, 1, 1, 1, now, 0, img);
		assertEquals(2, count(db().queryAlarms(-1, 0)));
	}

	@Test
	public void pushMessageNotifiesOrSchedulesJobAndTokenIsRegistered()
	{
		startWith(GARDEN, "admin123", "Garden");
		Application app = RuntimeEnvironment.getApplication();
		String token = FirebaseInstanceId.getInstance().getToken();
		// registered when live mode started
		assertEquals(app.getString(R.string.app_name) + " " + token + " " + app.getString(R.string.app_lang), StubControl.pushInfo());
		assertNull(StubControl.pushInfo());

		ESNFirebaseInstanceIDService ids = Robolectric.buildService(ESNFirebaseInstanceIDService.class).create().get();
		// A token refresh registers again with the same token.
		ids.onTokenRefresh();
		assertTrue(StubControl.pushInfo().contains(token));

		ServiceController<ESNFirebaseMessagingService> ms = Robolectric.buildService(ESNFirebaseMessagingService.class).create();
		int before = notifications().size();
		// A data-only message posts no notification. Instead it starts ESNMsgJobService, which
		// stops itself once its start command has run.
		ms.get().onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("k", "v"), null));
		assertEquals(before, notifications().size());
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals(ESNMsgJobService.class.getName(), job.getComponent().getClassName());
		ServiceController<ESNMsgJobService> js = Robolectric.buildService(ESNMsgJobService.class, job).create().startCommand(0, 1);
		assertTrue(shadowOf(js.get()).isStoppedBySelf());

		// A message with a notification payload is shown at once, with the payload body as its
		// text and a tap that opens MainActivity, and it starts no job.
		ms.get().onMessageReceived(new RemoteMessage("sender", Collections.<String, String>emptyMap(), new RemoteMessage.Notification("Door opened")));
		assertNull(shadowOf(app).getNextStartedService());
		List<Notification> ns = notifications();
		assertEquals(before + 1, ns.size());
		Notification n = ns.get(ns.size() - 1);
		assertEquals("Door opened", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void serviceStartRemovesOldRecordingsAndTrimsTables() throws IOException
	{
		// The host is reset so the service is not running while the old file and the surplus rows
		// are prepared; starting the app then starts the service.
		AppHost.reset();
		Application app = RuntimeEnvironment.getApplication();
		SDCardTool sd = new SDCardTool(app);
		sd.initCamFolder(GARDEN);
		File old = new File(sd.getCamRecordDir(GARDEN), "old.avi"), fresh = new File(sd.getCamRecordDir(GARDEN), "new.avi");
		new FileOutputStream(old).close();
		new FileOutputStream(fresh).close();
		// 8 × 24 × 3600 × 1000 = 691200000 ms, which dates the file eight days back; the fresh
		// file keeps the current time.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
		SQLiteDatabase w = db().getWritableDatabase();
		// The 20005 inserts run in one transaction, so they commit once.
		w.beginTransaction();
		for (int i = 0; i < 20005; i++)
			w.execSQL("insert into media_rec (camid, cam_name, rec_path, rec_time, rec_type, format_type, rec_status, rec_phid, rec_sevid)"
					+ " values (1, 'Garden', ?, '2024-01-01 00:00:00', 1, 1, 1, 0, 0)", new Object[] { "/none/" + i });
		w.setTransactionSuccessful();
		w.endTransaction();

		startWith(GARDEN, "admin123", "Garden");
		AppHost.runUntil(() -> !old.exists(), 5000);
		assertTrue(fresh.exists());
		// 20005 − 20000 = 5 rows are trimmed at start-up. The query's last row being mdid 6 pins
		// down which five went.
		assertEquals(20000, count(db().queryMediaRecords(-1, 0)));
		Cursor c = db().queryMediaRecords(-1, 0);
		c.moveToLast();
		assertEquals(6, c.getInt(c.getColumnIndex("mdid")));
		c.close();
	}

	/** Alarms from two cameras: each notification still opens with its own camera's id. */
	@Test
	public void eachAlarmNotificationKeepsItsCamera()
	{
		startWith(GARDEN, "admin123", "Garden", HALL, "hall2024", "Hallway");
		// Each alarm is fired and awaited in turn, so each camera posts its own notification.
		StubControl.triggerImage(GARDEN, 6);
		AppHost.runUntil(() -> notifications().size() == 1, 5000);
		StubControl.triggerImage(HALL, 6);
		AppHost.runUntil(() -> notifications().size() == 2, 5000);
		for (Notification n : notifications()) {
			String uid = text(n).startsWith("Garden") ? GARDEN : HALL;
			Intent it = shadowOf(n.contentIntent).getSavedIntent();
			// Each notification's tap intent must carry its own camera's database id in almid, so
			// the second notification must not overwrite the extras of the first.
			assertEquals(text(n), CamManager.getInstance().getCamByUid(uid).camBean.getID(), it.getIntExtra("almid", 0));
		}
	}
}

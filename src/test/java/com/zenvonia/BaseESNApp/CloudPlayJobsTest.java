/*
 * Robolectric tests of cloud playback on the live screen. Each test opens CamLiveActivity through
 * LivePictureJobsTest.openLive; the paid cases pass a step to openLive that switches StubControl's
 * cloud payment on. Playback mode is read from nvcP2PComm's live mode, which is 0 while the cloud
 * plays and above 0 while live. The shown cloud time is compared with the wall clock through
 * behind. Each label is read only after ticks(live, 1), and AppHost.run moves the device stub's
 * time forward between readings.
 */
package com.zenvonia.BaseESNApp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalTime;
import java.util.Arrays;

import static com.zenvonia.BaseESNApp.LivePictureJobsTest.UID;
import static com.zenvonia.BaseESNApp.AppHost.dev;
import static com.zenvonia.BaseESNApp.LivePictureJobsTest.drag;
import static com.zenvonia.BaseESNApp.LivePictureJobsTest.openLive;
import static com.zenvonia.BaseESNApp.LivePictureJobsTest.ticks;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, job 9: cloud playback on the live screen: timeline, calendar, back to live, clip download. */
@RunWith(RobolectricTestRunner.class)
public class CloudPlayJobsTest
{
	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	@Test
	public void unpaidCloudShowsNoTimeline()
	{
		CamLiveActivity live = openLive(UID, "admin123");
		// Without payment, the cloud bar and imgLayShow start hidden and stay hidden after a tick.
		assertEquals(View.GONE, live.findViewById(R.id.layCloudPlay).getVisibility());
		assertEquals(View.GONE, live.findViewById(R.id.imgLayShow).getVisibility());
		ticks(live, 1);
		assertEquals(View.GONE, live.findViewById(R.id.layCloudPlay).getVisibility());
	}

	/** Seconds the shown HH:mm:ss lies behind the clock. */
	static long behind(TextView label)
	{
		// Wall-clock seconds minus label seconds, wrapped into 0..86399 so midnight is handled.
		// For example, at 00:00:10 with a label of 23:59:50, d = 10 - 86390 = -86380, and (-86380
		// + 86400) % 86400 = 20.
		long d = LocalTime.now().toSecondOfDay() - LocalTime.parse(label.getText()).toSecondOfDay();
		return (d + 86400) % 86400;
	}

	@Test
	public void paidCloudPlaysFromTimelineDownloadsAClipAndGoesBackToLive()
	{
		CamLiveActivity live = openLive(UID, "admin123", () -> StubControl.setCloudPaid(true));
		CamDevice cam = dev(UID);
		assertEquals(View.VISIBLE, live.findViewById(R.id.layCloudPlay).getVisibility());
		TextView time = live.findViewById(R.id.lbCurrCloudTime);
		ticks(live, 1);
		// Less than 3 s behind, so the cloud time starts at the present moment.
		assertTrue(time.getText().toString(), behind(time) < 3);
		// the timeline shows its hour cells' time labels (0xFF444242)
		View timeline = live.findViewById(R.id.tml_CloudPlay);
		// Draws the timeline into a bitmap of its own size so its pixels can be searched.
		Bitmap shot = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
		timeline.draw(new Canvas(shot));
		int[] px = new int[shot.getWidth() * shot.getHeight()];
		shot.getPixels(px, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
		assertTrue("no time label drawn", Arrays.stream(px).anyMatch(c -> c == 0xFF444242));

		// a download needs a cloud position first
		live.findViewById(R.id.imgCldDowmload).performClick();
		assertEquals(live.getString(R.string.str_SelDownloadStartTime), ShadowToast.getTextOfLatestToast());

		// dragging the timeline to the right goes back about three minutes and plays from there
		drag(live.findViewById(R.id.tml_CloudPlay), 40, 20, 200);
		// Live mode is already 0 straight after the drag, before any looper run.
		assertEquals(0, nvcP2PComm.getP2PDeviceCurrLiveMode(cam.getId()));
		AppHost.run(1000);
		ticks(live, 1);
		long back = behind(time);
		// A loose range of 60 to 400 s around the three-minute target.
		assertTrue(time.getText() + " is " + back + " s back", back > 60 && back < 400);
		String shown = time.getText().toString();
		AppHost.run(1200);
		ticks(live, 1);
		// After 1200 ms the label has changed, yet its distance from the clock moved by at most 1
		// s, so playback runs at clock speed.
		assertNotEquals("cloud playback advances", shown, time.getText().toString());
		assertTrue(Math.abs(behind(time) - back) <= 1);

		// a 1 minute clip: progress, done after the library's countdown, playback resumes
		File dir = new File(new SDCardTool(live).getCamRecordDir(UID));
		// The record folder may not exist yet; it then counts as 0 files.
		int before = dir.exists() ? dir.list().length : 0;
		live.findViewById(R.id.imgCldDowmload).performClick();
		// Row 3 is the one-minute length, which gives a progress maximum of 60. Row 0 below gives
		// 600.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(60, progress.getMax());
		// The clip's file exists as soon as the download starts.
		assertEquals(before + 1, dir.list().length);
		ticks(live, 1);
		// After one tick the progress is above 50 but below its maximum of 60.
		assertTrue("progress " + progress.getProgress(), progress.getProgress() > 50 && progress.getProgress() < 60);
		AppHost.runUntil(() -> cam.getDownloadRemaining() <= 0, 6000);
		ticks(live, 1);
		assertFalse(progress.isShowing());
		assertEquals(live.getString(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());

		// a 10 minute clip cancelled from its progress dialog
		live.findViewById(R.id.imgCldDowmload).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(600, progress.getMax());
		// The dialog's positive button cancels the download, and the remaining count drops to 0
		// within 100 ms.
		progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertFalse(progress.isShowing());
		assertEquals(0, cam.getDownloadRemaining());

		// back to live
		live.findViewById(R.id.imgCurrent).performClick();
		AppHost.run(300);
		assertTrue(nvcP2PComm.getP2PDeviceCurrLiveMode(cam.getId()) > 0);
		ticks(live, 1);
		// Back to live, the shown time is within 3 s of the clock again.
		assertTrue(behind(time) < 3);
	}

	/**
	 * A depth-first search that returns the first TextView with exactly this text and a click
	 * listener. Matching text without a listener is passed over, and null means no tappable cell.
	 */
	static TextView dayCell(View v, String day)
	{
		if (v instanceof TextView && day.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners())
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = dayCell(((ViewGroup) v).getChildAt(i), day);
				if (t != null) return t;
			}
		return null;
	}

	@Test
	public void calendarPicksADayWithRecordings()
	{
		CamLiveActivity live = openLive(UID, "admin123", () -> StubControl.setCloudPaid(true));
		CamDevice cam = dev(UID);
		live.findViewById(R.id.layCurrDay).performClick();
		// The toast shows first; the popup is looked for only after 200 ms of looper.
		assertEquals(live.getString(R.string.str_wait_calendar), ShadowToast.getTextOfLatestToast());
		AppHost.run(200);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// recordings of yesterday and today: yesterday can be picked (today on the 1st)
		String today = DateTimeTools.getCurrentDay();
		// Yesterday's number, for example "15" gives "14". On the 1st there is no earlier day in
		// the month, so today is used.
		String day = today.equals("1") ? today : String.valueOf(Integer.parseInt(today) - 1);
		TextView cell = dayCell(popup.getContentView(), day);
		assertNotNull("no tappable day " + day, cell);
		cell.performClick();
		AppHost.run(300);
		assertFalse(popup.isShowing());
		assertEquals(day, ((TextView) live.findViewById(R.id.lbCurrDay)).getText().toString());
		// playback switched from live to the cloud and plays from the day's start
		assertEquals(0, nvcP2PComm.getP2PDeviceCurrLiveMode(cam.getId()));
		AppHost.run(1200);
		ticks(live, 1);
		String time = ((TextView) live.findViewById(R.id.lbCurrCloudTime)).getText().toString();
		// "00:00:0" but not "00:00:00": playback from the day's start has moved forward 1 to 9
		// seconds in 1200 ms.
		assertTrue(time, time.startsWith("00:00:0") && !time.equals("00:00:00"));
	}
}

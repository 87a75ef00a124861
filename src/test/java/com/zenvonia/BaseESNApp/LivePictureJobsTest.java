/*
 * Robolectric tests for the live screen's picture controls, decoder choice, no-frame watchdog,
 * rotation and fisheye mount views. openLive saves one camera, can change the camera before its
 * row is tapped, and launches the live screen the list started. The ticks, touch, doubleTap, drag
 * and slide helpers replay the refresh timer and user input, so tests do not wait on real time.
 * Results are read from the device fields, the stub's media state, the stored system config and
 * the screen's widgets. Other test classes reuse openLive and slide.
 */
package com.zenvonia.BaseESNApp;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zenvonia.BaseESNApp.AppHost.dev;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, jobs 6, 8 and 10: picture settings, the no-frame watchdog, rotation and VR views. */
@RunWith(RobolectricTestRunner.class)
public class LivePictureJobsTest
{
	static final String UID = "ZGCS_AB1234_C56";

	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	static CamLiveActivity openLive(String uid, String pwd)
	{
		// Opens with the camera as the stub first reports it.
		return openLive(uid, pwd, () -> { });
	}

	/**
	 * Saves the camera, starts the app, runs beforeOpen once the camera is online, taps its row
	 * and launches the live screen the list started.
	 */
	static CamLiveActivity openLive(String uid, String pwd, Runnable beforeOpen)
	{
		AppHost.startWith("Garden", uid, pwd, 0);
		AppHost.run(300);
		// beforeOpen runs after the camera has been online for 300 ms and before the row tap, so
		// changes such as paused frames or new capabilities are in place when the screen starts.
		beforeOpen.run();
		AppHost.run(200);
		CamListActivity list = CamListActivity.getInstance();
		ListView lv = list.findViewById(R.id.lstFun);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// The row tap only records an intent; the test checks that it targets CamLiveActivity and
		// launches it.
		Intent it = AppHost.nextStarted(list);
		assertNotNull("the row tap started nothing", it);
		assertEquals(CamLiveActivity.class.getName(), it.getComponent().getClassName());
		CamLiveActivity live = AppHost.launch(CamLiveActivity.class, it);
		AppHost.run(600);
		return live;
	}

	/** A user drag of the slider to value. */
	static void slide(SeekBar s, int value)
	{
		// Calling start and stop tracking around setProgress makes the listener see a complete
		// drag, as with a finger.
		SeekBar.OnSeekBarChangeListener l = shadowOf(s).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(s);
		s.setProgress(value);
		l.onStopTrackingTouch(s);
	}

	/** n seconds of the screen's refresh timer: message 3 runs onRefreshTick once a second. */
	static void ticks(CamLiveActivity live, int n)
	{
		for (int i = 0; i < n; i++) {
			live.onRefreshTick();
			// The zero-length run handles work each tick posts before the next tick.
			AppHost.run(0);
		}
	}

	static void touch(View v, long down, long at, int action, float x, float y)
	{
		// Both events carry the same down time, and recycle returns the event once it has been
		// dispatched.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void doubleTap(View v)
	{
		// Two taps 150 ms apart and 2 px apart fall inside the double-tap window and slop.
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(v, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(v, t + 150, t + 150, MotionEvent.ACTION_DOWN, 102, 100);
		touch(v, t + 150, t + 200, MotionEvent.ACTION_UP, 102, 100);
		AppHost.run(100);
	}

	/** A slow drag by dx pixels, released without a fling. */
	static void drag(View v, float x, float y, float dx)
	{
		// Ten moves 30 ms apart, then a last move at 800 ms at the same spot, so the release sees
		// almost no speed and is not taken as a fling.
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++)
			touch(v, t, t + 30 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
		touch(v, t, t + 800, MotionEvent.ACTION_MOVE, x + dx, y);
		touch(v, t, t + 850, MotionEvent.ACTION_UP, x + dx, y);
		AppHost.run(300);
	}

	@Test
	public void pictureFlipBrightnessContrastResolutionAndStoredDecoderChoice()
	{
		CamLiveActivity live = openLive(UID, "admin123");
		CamDevice cam = dev(UID);
		live.findViewById(R.id.liveImgView).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.frmLiveTool).getVisibility());
		Spinner res = live.findViewById(R.id.selLiveResolution);
		// a 720p H.264 camera: HD, high, middle, low; it sends 1280x720
		assertEquals(4, res.getCount());
		assertEquals(0, res.getSelectedItemPosition());

		live.findViewById(R.id.imgLiveFlipH).performClick();
		// The first two ints of the stub's media state hold the last command and its value after
		// each flip.
		assertArrayEquals(new int[] { 6, 1 }, java.util.Arrays.copyOf(StubControl.mediaState(UID), 2));
		live.findViewById(R.id.imgLiveFlipV).performClick();
		assertArrayEquals(new int[] { 6, 2 }, java.util.Arrays.copyOf(StubControl.mediaState(UID), 2));

		live.findViewById(R.id.imgLiveToolBrt).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.layToolBrt).getVisibility());
		slide(live.findViewById(R.id.sekLiveBrt), 80);
		live.findViewById(R.id.imgLiveToolCst).performClick();
		assertEquals(View.GONE, live.findViewById(R.id.layToolBrt).getVisibility());
		slide(live.findViewById(R.id.sekLiveCst), 30);
		// Brightness 80, contrast 30 and resolution 3 reach the device within 1500 ms; resolution
		// 3 is 640x360.
		res.setSelection(3);
		AppHost.run(1500);
		assertEquals(80, cam.devInfo.vdFrame_Brightness);
		assertEquals(30, cam.devInfo.vdFrame_Contrast);
		assertEquals(640, cam.devInfo.vdFrame_Width);
		assertEquals(360, cam.devInfo.vdFrame_Height);
		// the camera's answer does not move the spinner back
		ticks(live, 1);
		assertEquals(3, res.getSelectedItemPosition());

		// decoder choice: hardware until the user switches the GPU off; stored as "S"
		live.findViewById(R.id.imgDecode).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		EsnCheckBox gpu = d.findViewById(R.id.chkGPU);
		TextView state = d.findViewById(R.id.tvGPU);
		assertTrue(gpu.isChecked());
		gpu.performClick();
		assertEquals(live.getString(R.string.strfun_gpu_off), state.getText().toString());
		d.findViewById(R.id.btnOK).performClick();
		assertFalse(d.isShowing());
		assertEquals(live.getString(R.string.str_tip_harddecode_off), ShadowToast.getTextOfLatestToast());
		// The hardware decoder is on at first; switching it off and pressing OK stores "S" and
		// shows the hardware-off toast.
		assertEquals("S", DBCamStore.peekInstance().getSysConfig("h264dec_type").m_strValue);
		// reopened it shows the stored choice; Cancel keeps it, OK after a switch updates the row
		live.findViewById(R.id.imgDecode).performClick();
		d = ShadowDialog.getLatestDialog();
		assertFalse(((EsnCheckBox) d.findViewById(R.id.chkGPU)).isChecked());
		((EsnCheckBox) d.findViewById(R.id.chkGPU)).performClick();
		// Cancel after a switch leaves the stored value, and OK after a switch stores "H".
		d.findViewById(R.id.btnCancel).performClick();
		assertEquals("S", DBCamStore.peekInstance().getSysConfig("h264dec_type").m_strValue);
		live.findViewById(R.id.imgDecode).performClick();
		d = ShadowDialog.getLatestDialog();
		((EsnCheckBox) d.findViewById(R.id.chkGPU)).performClick();
		d.findViewById(R.id.btnOK).performClick();
		assertEquals("H", DBCamStore.peekInstance().getSysConfig("h264dec_type").m_strValue);
	}

	static String dialogText(Dialog d)
	{
		// Collects every text in the dialog's window, so the tests can look for a message anywhere
		// in a custom layout.
		return AppHost.texts(d.getWindow().getDecorView()).toString();
	}

	@Test
	public void noFrameWatchdogLowersResolutionSwitchesToRelayReconnectsAndCloses()
	{
		// the frames stop before the screen opens, so it never gets one
		CamLiveActivity live = openLive(UID, "admin123", () -> StubControl.setFramesPaused(true));
		CamDevice cam = dev(UID);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertTrue(dialogText(loading), dialogText(loading).contains(live.getString(R.string.str_live_loading)));

		// After 10 ticks with no frame, the screen asks for the lowest of the four resolutions,
		// 640x360.
		ticks(live, 10);
		AppHost.runUntil(() -> cam.devInfo.vdFrame_Height == 360, 3000);	// the lowest of four: 640x360
		assertEquals(640, cam.devInfo.vdFrame_Width);

		// 5 ticks later the link mode reads 1.
		ticks(live, 5);
		assertEquals(1, nvcP2PComm.getP2PDeviceLinkMode(cam.getId()));		// relay

		// 10 more ticks replace the loading dialog with a connecting one; the camera comes back
		// online and the screen asks for live video again.
		ticks(live, 10);
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertNotSame(loading, connecting);
		assertTrue(connecting.isShowing());
		assertTrue(dialogText(connecting), dialogText(connecting).contains(live.getString(R.string.str_Cnnting)));
		// the library reconnects by itself and the screen asks for video again
		AppHost.runUntil(() -> cam.isOnline() && nvcP2PComm.getP2PDeviceCurrLiveMode(cam.getId()) > 0, 3000);
		assertFalse(live.isFinishing());

		// 46 further ticks with still no frame close the screen with the network-timeout toast and
		// dismiss the dialog.
		ticks(live, 46);
		assertTrue(live.isFinishing());
		assertFalse(connecting.isShowing());
		assertEquals(live.getString(R.string.stralm_network_timeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void doubleTapAndBackButtonRotate()
	{
		CamLiveActivity live = openLive(UID, "admin123");
		// A double tap on the picture asks for landscape.
		doubleTap(live.findViewById(R.id.liveImgView));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());

		// Once the configuration is landscape, the Back button asks for portrait and keeps the
		// screen open; in portrait, the same button finishes it.
		RuntimeEnvironment.setQualifiers("+land");
		live.onConfigurationChanged(live.getResources().getConfiguration());
		live.findViewById(R.id.imgLiveBack).performClick();
		AppHost.run(100);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
		assertFalse(live.isFinishing());

		RuntimeEnvironment.setQualifiers("+port");
		live.findViewById(R.id.imgLiveBack).performClick();
		assertTrue(live.isFinishing());
	}

	@Test
	public void vrCameraMountsAndVrModeTakeTouchesToTheRenderer()
	{
		// a fisheye camera on a ceiling mount
		CamLiveActivity live = openLive(UID, "admin123", () -> StubControl.setCaps(UID, 0x40, 0x04 | 1 << 8));
		// These capabilities make the camera a fisheye on a top mount. The PTZ and flip buttons
		// are hidden, and the three mount buttons and the VR switch are shown.
		assertTrue(dev(UID).devInfo.isVRCamTopMount());
		assertEquals(View.GONE, live.findViewById(R.id.imgLivePTZRH).getVisibility());
		assertEquals(View.GONE, live.findViewById(R.id.imgLiveFlipH).getVisibility());
		for (int id : new int[] { R.id.imgLiveTopMount, R.id.imgLiveWallMount, R.id.imgLiveDeskMount, R.id.imgSwitchVRMode })
			assertEquals(View.VISIBLE, live.findViewById(id).getVisibility());
		View picture = live.findViewById(R.id.liveImgView);

		live.findViewById(R.id.imgLiveWallMount).performClick();
		live.findViewById(R.id.imgSwitchVRMode).performClick();
		live.findViewById(R.id.imgLiveDeskMount).performClick();
		// in a mount view a drag turns the view and a double tap goes to the renderer: no PTZ, no rotation
		drag(picture, 200, 150, -120);
		// Neither 4 nor 5 may be the last command after the drag, and the double tap leaves the
		// orientation unspecified.
		int[] s = StubControl.mediaState(UID);
		assertTrue("PTZ command " + s[0], s[0] != 4 && s[0] != 5);
		doubleTap(picture);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, live.getRequestedOrientation());
	}

	/** A snapshot asked for before the first frame, with the hardware decoder chosen: the screen stays open. */
	@Test
	public void snapshotBeforeTheFirstFrame()
	{
		CamLiveActivity live = openLive(UID, "admin123", () -> StubControl.setFramesPaused(true));
		// The stub's decode mode reads 2 before the tap.
		assertEquals(2, nvcP2PComm.m_nDecodeMode);
		live.findViewById(R.id.imgLiveSnapshot).performClick();
		AppHost.run(300);
		assertFalse(live.isFinishing());
	}
}

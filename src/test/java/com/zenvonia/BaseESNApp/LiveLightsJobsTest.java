/*
 * Robolectric tests open a camera's live screen and toggle its lights, then wait for the device's
 * status to follow each tap. openLive from LivePictureJobsTest saves the camera and launches the
 * live screen, optionally after changing the camera's capabilities. slide stands in for a user
 * drag on the LED level bar. Each wait allows up to 3 s for the device to report the change.
 */
package com.zenvonia.BaseESNApp;

import android.view.View;
import android.widget.SeekBar;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.StubControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zenvonia.BaseESNApp.AppHost.dev;
import static com.zenvonia.BaseESNApp.LivePictureJobsTest.openLive;
import static com.zenvonia.BaseESNApp.LivePictureJobsTest.slide;
import static org.junit.Assert.*;

/** Issue 6, job 7: lights from the live screen (IR LED, LED level, all-LED switch) and the RGB light screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveLightsJobsTest
{
	/**
	 * Clears the static app and device state between tests.
	 */
	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	@Test
	public void lampLedLevelFromLiveScreen()
	{
		// the porch lamp camera has a dimmable LED (level 80, off)
		String uid = "ZGCS_EF2468_L13";
		CamLiveActivity live = openLive(uid, "lamp4321");
		CamDevice cam = dev(uid);
		// Tapping the picture shows the toolbar, and the LED tool opens the level panel.
		live.findViewById(R.id.liveImgView).performClick();
		View ledTool = live.findViewById(R.id.imgLedToolCtl);
		assertEquals(View.VISIBLE, ledTool.getVisibility());
		ledTool.performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.layLedCtl).getVisibility());

		live.findViewById(R.id.imgLedCtl).performClick();
		// The switch turns the LED on at its stored level 80, and the bar starts there too.
		AppHost.runUntil(() -> cam.devStatus.isLedPwm0Opened(), 3000);
		assertEquals(80, cam.devStatus.getLedPwm0Value());
		SeekBar level = live.findViewById(R.id.sekLed);
		assertEquals(80, level.getProgress());
		slide(level, 40);
		// After the drag, the device must report 40.
		AppHost.runUntil(() -> cam.devStatus.getLedPwm0Value() == 40, 3000);
		live.findViewById(R.id.imgLedCtl).performClick();
		AppHost.runUntil(() -> !cam.devStatus.isLedPwm0Opened(), 3000);
		assertEquals(40, cam.devStatus.getLedPwm0Value());		// kept for the next switch-on
	}

	@Test
	public void irLedAndAllLedSwitchToggle()
	{
		// a camera with an IR LED switch and an all-LED switch
		String uid = LivePictureJobsTest.UID;
		// The capability flags are set before the screen opens, so it shows the IR and all-LED
		// buttons.
		CamLiveActivity live = openLive(uid, "admin123", () -> StubControl.setCaps(uid, 0x40 | 0x04 | 0x01, 0x03));
		CamDevice cam = dev(uid);
		live.findViewById(R.id.liveImgView).performClick();
		View ir = live.findViewById(R.id.imgLed), all = live.findViewById(R.id.imgLedToolCtl);
		assertEquals(View.VISIBLE, ir.getVisibility());
		assertEquals(View.VISIBLE, all.getVisibility());

		ir.performClick();
		AppHost.runUntil(() -> cam.devStatus.IRLED_Opened == 1, 3000);
		ir.performClick();
		AppHost.runUntil(() -> cam.devStatus.IRLED_Opened == 0, 3000);

		all.performClick();
		AppHost.runUntil(() -> cam.devStatus.LEDAllSwitchIsClosed(), 3000);
		all.performClick();
		AppHost.runUntil(() -> !cam.devStatus.LEDAllSwitchIsClosed(), 3000);
		// The all-LED switch does not open the level panel.
		assertEquals(View.GONE, live.findViewById(R.id.layLedCtl).getVisibility());
	}
}

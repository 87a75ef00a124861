/*
 * Robolectric tests that drive MainActivity, the tab host, through AppHost. start() brings it up,
 * run and runUntil advance time, and the reset in tearDown clears what one test leaves for the
 * next. The tests check four things: each radio swaps exactly one embedded screen into layClient;
 * the exit dialog's three buttons cancel, background the app or finish it; the menu shows the
 * version and exits; and a boot broadcast starts P2PCommSev. destroy completes the lifecycle after
 * finish(), and the service checks need that before they wait.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.nvcP2PComm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The tab host: switching tabs, leaving through Back or the menu, and the service start at boot. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest
{
	@After
	public void tearDown()
	{
		// Runs after every test, even one that failed, so each test begins from AppHost's reset
		// state.
		AppHost.reset();
	}

	@Test
	public void tabsShowTheirScreenAndHighlightTheirIcon()
	{
		MainActivity main = AppHost.start();
		ViewGroup client = main.findViewById(R.id.layClient);
		int on = main.getResources().getColor(R.color.clr_tabtxt_a);
		int off = main.getResources().getColor(R.color.clr_tabtxt);
		int[] ids = { R.id.rdSnapShot, R.id.rdRecord, R.id.rdAlarm, R.id.rdLive };
		String[] screens = { "CamSnapshotView", "CamRecordView", "CamAlarmView", "CamListActivity" };
		// The arrays are parallel: clicking radios[i] must bring up the screen that the
		// LocalActivityManager knows as screens[i].
		RadioButton[] radios = { main.snapShotRadio, main.recordRadio, main.alarmRadio, main.liveRadio };
		for (int i = 0; i < ids.length; i++) {
			radios[i].performClick();
			// Gives the click 100 ms of scheduled work before the screen is looked up.
			AppHost.run(100);
			Activity screen = main.getLocalActivityManager().getActivity(screens[i]);
			assertNotNull(screens[i], screen);
			// There must be exactly one child, so the previous tab's window has to be removed, not
			// stacked under the new one.
			assertEquals(1, client.getChildCount());
			assertSame(screen.getWindow().getDecorView(), client.getChildAt(0));
			// Only the clicked radio carries clr_tabtxt_a; the other three must be back on
			// clr_tabtxt.
			for (RadioButton rb : radios)
				assertEquals(rb == radios[i] ? on : off, rb.getCurrentTextColor());
		}
	}

	@Test
	public void backOffersCancelBackgroundAndExit()
	{
		MainActivity main = AppHost.start();
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// Registers a home activity with a HOME/DEFAULT filter, so that the home intent sent by
		// the background button can resolve to a component named Home.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.home", "Home"));
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_HOME);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.home", "Home"), f);

		// Back from the device list tab goes to the host's exit dialog; Cancel stays
		CamListActivity.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// BUTTON_NEGATIVE is Cancel: the dialog closes and the host keeps running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.run(50);
		assertFalse(main.isFinishing());

		// the background button shows the home screen, the service keeps running
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHost.run(50);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The latest toast is the failure message, so a start that never happened shows what the
		// app reported instead.
		assertNotNull(ShadowToast.getTextOfLatestToast(), started);
		assertEquals("Home", started.getComponent().getClassName());
		// Besides the component, the started intent must also carry the launcher category.
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
		AppHost.run(100);
		assertFalse(main.isFinishing());
		// Backgrounding leaves the service running, unlike Exit below.
		assertTrue(AppHost.serviceRunning());

		// Exit ends the screen and stops the service
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// BUTTON_POSITIVE is Exit.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
		assertTrue(main.isFinishing());
		// finish() only marks the activity, and Robolectric does not run the rest of the lifecycle
		// by itself, so pause, stop and destroy are driven here before the service is checked.
		destroy(main);
		AppHost.run(100);
		assertFalse(AppHost.serviceRunning());
		// The service's static instance must be gone, not just the service stopped.
		assertNull(P2PCommSev.getInstance());
	}

	@Test
	public void menuShowsVersionAndExits()
	{
		MainActivity main = AppHost.start();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.act_version));
		assertEquals("Ver 1.0", ShadowToast.getTextOfLatestToast());
		// The version entry only toasts; the activity stays open.
		assertFalse(main.isFinishing());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.act_Exit));
		// Exit from the menu finishes at once, without the confirmation dialog that Back shows.
		assertTrue(main.isFinishing());
		destroy(main);
		AppHost.run(100);
		assertFalse(AppHost.serviceRunning());
	}

	@Test
	public void exitBeforeLiveModeLeavesNoTabBehind()
	{
		AppHost.reset();
		Application app = RuntimeEnvironment.getApplication();
		// Launches through the package's launch intent, the way the launcher opens the app, rather
		// than through AppHost.start.
		MainActivity main = AppHost.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		AppHost.runUntil(AppHost::serviceRunning, 2000);	// live mode follows 2 s after the service start
		// Exit comes after the service is up but before the 2 s delayed switch to live mode.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.act_Exit));
		destroy(main);
		// 2500 ms runs past that 2 s delay. A delayed task that still ran would leave
		// CamListActivity or nvcP2PComm initialised, and the asserts below would fail.
		AppHost.run(2500);
		assertNull(CamListActivity.getInstance());
		assertFalse(nvcP2PComm.m_bInitOK);
	}

	@Test
	public void bootStartsTheService()
	{
		AppHost.reset();
		// The broadcast reaches ServiceReceiver through the manifest, with no activity running,
		// and must start P2PCommSev on its own.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.run(100);
		assertTrue(AppHost.serviceRunning());
		assertNotNull(P2PCommSev.getInstance());
	}

	/** Destroys an activity the way the system does after finish(). */
	static void destroy(Activity a)
	{
		// Walks the activity's own controller through pause, stop and destroy in order, because
		// finish() alone leaves it created.
		AppHost.controller(a).pause().stop().destroy();
	}
}

/*
 * Test harness shared by the test classes. It builds activities and the P2PCommSev service with
 * Robolectric, keeps their controllers in static fields, and advances the main looper in short
 * slices alternated with real sleeps. Tests call start or a startWith helper, drive the UI, wait
 * with run or runUntil, and finish with reset. reset tears down the activities, then the service,
 * then the app's singletons. All state here is static and shared by every test in the run.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part for tests and the start command: resolves the launcher, launches
 * activities, creates the services the app starts, runs the main looper in step with the native
 * stand-in's threads, and tears it all down again.
 */
public final class AppHost
{
	/**
	 * Every controller built through create, in creation order. reset walks this list and clears
	 * it, and controller searches it.
	 */
	private static final List<ActivityController<?>> activities = new ArrayList<>();
	/**
	 * The single P2PCommSev instance. It is created on its first start request and is null
	 * whenever the service is not running.
	 */
	private static ServiceController<P2PCommSev> service;

	private AppHost() {}

	/** Launches the manifest's launcher activity and runs until the device-list tab shows. */
	public static MainActivity start()
	{
		reset();
		Application app = RuntimeEnvironment.getApplication();
		// Resolves the launcher intent as the system would, so a manifest whose launcher is not
		// MainActivity fails here with an AssertionError rather than later.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
		if (ri == null || !MainActivity.class.getName().equals(ri.activityInfo.name))
			throw new AssertionError("launcher does not resolve to MainActivity: " + ri);
		MainActivity main = (MainActivity) launch(MainActivity.class, launch);
		// Waits up to 10 s for the list tab to exist and for the native layer's init flag to be
		// set.
		runUntil(() -> CamListActivity.getInstance() != null && nvcP2PComm.m_bInitOK, 10000);
		return main;
	}

	/** Saves a camera the way the add screen does (CamManager.saveCam: its name is the user's). */
	public static BeanCam saveCamera(String name, String uid, String pwd, int type)
	{
		BeanCam cam = new BeanCam();
		cam.setName(name);
		cam.setUID(uid);
		cam.setPwd(pwd);
		cam.setCamType(type);
		cam.setNeedUpdateCamName(true);
		// The row id returned by the store, narrowed to int, becomes the bean's id.
		cam.setID((int) DBCamStore.getInstance(RuntimeEnvironment.getApplication()).saveCamera(cam));
		return cam;
	}

	/** The device the app holds for this UID. */
	static CamDevice dev(String uid)
	{
		return CamManager.getInstance().getCamByUid(uid);
	}

	/** Saves one camera, starts the app and runs until that camera is online. */
	static CamDevice startWith(String name, String uid, String pwd, int type)
	{
		reset();
		saveCamera(name, uid, pwd, type);
		start();
		// dev is checked for null first, because the device can be registered before it is online.
		runUntil(() -> dev(uid) != null && dev(uid).isOnline(), 5000);
		return dev(uid);
	}

	/** The next activity the screen started: its own, its parent's (tab children of MainActivity), else the app's. */
	static Intent nextStarted(Activity a)
	{
		Intent it = shadowOf(a).getNextStartedActivity();
		// When the activity itself recorded nothing, the lookup falls back to its parent and then
		// to the application.
		if (it == null && a.getParent() != null) it = shadowOf(a.getParent()).getNextStartedActivity();
		if (it == null) it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return it;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent)
	{
		// Runs create, start, postCreate, resume and visible in that order, the sequence of a
		// normal launch.
		return create(cls, intent).start().postCreate(null).resume().visible().get();
	}

	/** Only creates it (onCreate, the main looper not run), as the system does first; the activity gets its own copy of the intent, extras parcelled. */
	public static <T extends Activity> ActivityController<T> create(Class<T> cls, Intent intent)
	{
		// Writing the intent to a Parcel and reading it back gives the activity a separate Intent,
		// so later changes by the caller do not reach it. Extras that cannot be parcelled fail
		// here. The data position must be reset to 0 before reading.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		ActivityController<T> c = Robolectric.buildActivity(cls, copy).create();
		// Recorded so that reset can tear it down and controller can find it.
		activities.add(c);
		return c;
	}

	/** The controller of an activity launched here, to pause, stop or destroy it as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(T activity)
	{
		// Matched by identity; the result is null for activities not created here.
		for (ActivityController<?> c : activities)
			if (c.get() == activity) return (ActivityController<T>) c;
		return null;
	}

	/** Runs the main looper (and the clock) for ms, starting any service the app asked for. */
	public static void run(long ms)
	{
		// The loop runs at least once. Each pass starts any requested services, advances the
		// looper clock by 50 ms and sleeps 20 ms of real time. run(100) therefore makes about five
		// passes and moves the looper clock by about 250 ms.
		long end = System.currentTimeMillis() + ms;
		do {
			startRequestedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		} while (System.currentTimeMillis() < end);
		// A final drain and idle runs everything already due when the time is up.
		startRequestedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs until the condition holds; fails after ms. */
	public static void runUntil(BooleanSupplier cond, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		// The condition is checked first, so a condition that already holds returns without
		// running anything. Otherwise the looper runs in 50 ms steps, and an AssertionError is
		// thrown once the wall-clock deadline has passed.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in " + ms + " ms");
			run(50);
		}
	}

	private static void startRequestedServices()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent it;
		// Drains every queued start request but acts only on those for P2PCommSev; the others are
		// discarded. The service is created once, and each later request becomes one more start
		// command.
		while ((it = shadowOf(app).getNextStartedService()) != null) {
			ComponentName cn = it.getComponent();
			if (cn != null && cn.getClassName().equals(P2PCommSev.class.getName())) {
				if (service == null)
					service = Robolectric.buildService(P2PCommSev.class, it).create();
				service.startCommand(0, 1);
			}
		}
		// A pending stop request for any component destroys the service and clears the field.
		if (service != null && shadowOf(app).getNextStoppedService() != null) {
			service.destroy();
			service = null;
		}
	}

	public static boolean serviceRunning()
	{
		return service != null;
	}

	/** Ends what the previous test left: activities, the service, and the app's singletons. */
	public static void reset()
	{
		for (ActivityController<?> c : activities) {
			// Exceptions from activities that are already finishing or destroyed are ignored, so
			// teardown always reaches the service and the singletons.
			try { c.pause().stop().destroy(); } catch (RuntimeException e) { }
		}
		activities.clear();
		if (service != null) {
			try { service.destroy(); } catch (RuntimeException e) { }
			service = null;
		}
		// Clearing the init flag makes the next start wait for a fresh initialisation.
		nvcP2PComm.m_bInitOK = false;
		StubControl.reset();
		CamManager.release();
		// Nulls the store singleton, so the next getInstance opens a new one.
		clearStatic(DBCamStore.class, "instance");
	}

	static void clearStatic(Class<?> cls, String name)
	{
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			Object v = f.get(null);
			// A DBCamStore found in the field is closed before the field is set to null; any other
			// value is simply dropped.
			if (v instanceof DBCamStore) ((DBCamStore) v).close();
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts shown under a view, in layout order. */
	public static List<String> texts(View v)
	{
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out)
	{
		// A view that is not VISIBLE is skipped together with its whole subtree. Empty texts are
		// left out, and children are walked depth first in index order.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}
}

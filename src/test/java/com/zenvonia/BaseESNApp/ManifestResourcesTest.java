/*
 * Checks the declarations and layout the other tests rely on. The launch intent must resolve to
 * MainActivity, P2PCommSev must be a declared service and ServiceReceiver must receive
 * BOOT_COMPLETED. activity_main must hold the four tab radios inside grpRDTool, beside the
 * layClient and layStartup containers.
 */
package com.zenvonia.BaseESNApp;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.tools.ServiceReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

/** The manifest and resources as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class ManifestResourcesTest
{
	@Test
	public void launcherServiceAndBootReceiverAreDeclared() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
		// getLaunchIntentForPackage returns null when no launcher activity is declared, so that
		// case fails here with a NullPointerException.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// getServiceInfo throws NameNotFoundException for an undeclared service, which is why the
		// method throws Exception.
		assertNotNull(pm.getServiceInfo(new android.content.ComponentName(app, P2PCommSev.class), 0));
		// setPackage limits the query to this app's receivers, so the first match must be
		// ServiceReceiver.
		List<ResolveInfo> boot = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
		assertEquals(ServiceReceiver.class.getName(), boot.get(0).activityInfo.name);
	}

	@Test
	public void mainLayoutHoldsTheFourTabsInItsRadioGroup()
	{
		View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_main, null);
		RadioGroup group = v.findViewById(R.id.grpRDTool);
		// RadioGroup keeps only one radio checked among its direct children, so each tab's parent
		// must be the group itself, not a nested layout.
		for (int id : new int[] {R.id.rdLive, R.id.rdSnapShot, R.id.rdRecord, R.id.rdAlarm})
			assertSame(group, v.findViewById(id).getParent());
		assertNotNull(v.findViewById(R.id.layClient));
		assertNotNull(v.findViewById(R.id.layStartup));
	}
}

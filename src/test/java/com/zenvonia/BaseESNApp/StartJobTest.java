/*
 * Checks the whole start path: a camera saved before launch must show in the device list, taken
 * from CamListActivity.getInstance, once CamManager reports it online. The wait polls that state
 * for up to 5000 ms. A further 200 ms then lets the list show the new status before its rows are
 * read.
 */
package com.zenvonia.BaseESNApp;

import android.widget.ListView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PCommSev;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The start: launcher, P2P service, device-list tab, and a saved camera coming online there. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest
{
	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	@Test
	public void startShowsSavedCameraOnlineInDeviceList()
	{
		// Reset first here too, because the list must hold exactly the one saved camera for the
		// count of 1 to pass.
		AppHost.reset();
		AppHost.saveCamera("Garden", "ZGCS_AB1234_C56", "admin123", 0);

		MainActivity main = AppHost.start();
		assertTrue(AppHost.serviceRunning());
		assertNotNull(P2PCommSev.getInstance());
		assertTrue(main.liveRadio.isChecked());

		CamListActivity list = CamListActivity.getInstance();
		AppHost.runUntil(() -> {
			CamDevice dev = CamManager.getInstance().getCamByUid("ZGCS_AB1234_C56");
			return dev != null && dev.isOnline();
		}, 5000);
		AppHost.run(200);
		ListView lv = list.findViewById(R.id.lstFun);
		assertEquals(1, lv.getAdapter().getCount());
		String shown = AppHost.texts(lv).toString();
		assertTrue(shown, shown.contains("Garden"));
		assertTrue(shown, shown.contains(list.getString(R.string.str_Online)));
	}
}

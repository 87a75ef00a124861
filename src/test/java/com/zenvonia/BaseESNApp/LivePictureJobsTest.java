package com.zenvonia.BaseESNApp;

import android.content.Intent;
import android.widget.ListView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	static CamDevice dev(String uid)
	{
		return CamManager.getInstance().getCamByUid(uid);
	}

	/** Saves the camera, starts the app and taps its online row; launches what the list started. */
	static CamLiveActivity openLive(String uid, String pwd)
	{
		AppHost.reset();
		BeanCam bean = new BeanCam();
		bean.setName("Garden");
		bean.setUID(uid);
		bean.setPwd(pwd);
		DBCamStore.getInstance(RuntimeEnvironment.getApplication()).saveCamera(bean);
		AppHost.start();
		AppHost.runUntil(() -> dev(uid) != null && dev(uid).isOnline(), 5000);
		AppHost.run(300);
		CamListActivity list = CamListActivity.getInstance();
		ListView lv = list.findViewById(R.id.lstFun);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent it = shadowOf(list).getNextStartedActivity();
		if (it == null && list.getParent() != null) it = shadowOf(list.getParent()).getNextStartedActivity();
		assertNotNull("the row tap started nothing", it);
		assertEquals(CamLiveActivity.class.getName(), it.getComponent().getClassName());
		CamLiveActivity live = AppHost.launch(CamLiveActivity.class, it);
		AppHost.run(600);
		return live;
	}

	@Test
	public void opens()
	{
		CamLiveActivity live = openLive(UID, "admin123");
		assertSame(live, CamLiveActivity.getInstance());
	}
}

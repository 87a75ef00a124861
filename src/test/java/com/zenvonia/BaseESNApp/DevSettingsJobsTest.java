package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the device's function menu (CamConfigFunActivity), its reboot and reset dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DevSettingsJobsTest
{
	static final String UID = "ZGCS_AB1234_C56";

	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	/** Saves the camera, starts the app, waits until it is online and opens its advanced menu. */
	static CamConfigFunActivity openFun(String uid, String pwd)
	{
		AppHost.reset();
		BeanCam bean = new BeanCam();
		bean.setName("Garden");
		bean.setUID(uid);
		bean.setPwd(pwd);
		DBCamStore.getInstance(RuntimeEnvironment.getApplication()).saveCamera(bean);
		AppHost.start();
		AppHost.runUntil(() -> dev(uid) != null && dev(uid).isOnline(), 5000);
		AppHost.run(500);
		CamListActivity list = CamListActivity.getInstance();
		list.onItemClick(dev(uid));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int advance = -1;
		for (int i = 0; i < items.getCount(); i++)
			if (list.getString(R.string.str_advance).equals(items.getItem(i))) advance = i;
		assertTrue("advance entry in " + items.getCount(), advance >= 0);
		shadowOf(menu).clickOnItem(advance);
		return AppHost.launch(CamConfigFunActivity.class, started(list, CamConfigFunActivity.class));
	}

	static CamDevice dev(String uid)
	{
		return CamManager.getInstance().getCamByUid(uid);
	}

	/** The next activity the screen started (tab children start through their parent or the app). */
	static Intent started(Activity a, Class<?> cls)
	{
		Intent it = shadowOf(a).getNextStartedActivity();
		if (it == null && a.getParent() != null) it = shadowOf(a.getParent()).getNextStartedActivity();
		if (it == null) it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started from " + a, it);
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	static List<Integer> ids(CamConfigFunActivity fun)
	{
		ListView lv = fun.findViewById(R.id.lstFun);
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((LabeledValue) lv.getAdapter().getItem(i)).id);
		return out;
	}

	static void clickFun(CamConfigFunActivity fun, int id)
	{
		ListView lv = fun.findViewById(R.id.lstFun);
		int pos = ids(fun).indexOf(id);
		assertTrue("menu id " + id + " in " + ids(fun), pos >= 0);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/** Opens the settings screen of menu id as CamConfigFunActivity starts it (extra "cam"). */
	static <T extends Activity> T openScreen(String uid, String pwd, int id, Class<T> cls)
	{
		CamConfigFunActivity fun = openFun(uid, pwd);
		clickFun(fun, id);
		Intent it = started(fun, cls);
		assertEquals(uid, ((BeanCam) it.getSerializableExtra("cam")).getUID());
		T screen = AppHost.launch(cls, it);
		AppHost.run(400);
		return screen;
	}

	@Test
	public void funMenuListsFunctionsAndRebootsAndResets()
	{
		CamConfigFunActivity fun = openFun(UID, "admin123");
		List<Integer> ids = ids(fun);
		for (int id : new int[] { 1, 2, 3, 4, 5, 8, 14, 15 })
			assertTrue(id + " in " + ids, ids.contains(id));

		clickFun(fun, 5);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dlg).clickOnItem(0);
		assertEquals(fun.getString(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(fun.isFinishing());
		AppHost.run(300);
		assertFalse(dev(UID).isOnline());
		AppHost.runUntil(() -> dev(UID).isOnline(), 10000);

		fun = AppHost.launch(CamConfigFunActivity.class, new Intent(fun.getIntent()));
		clickFun(fun, 15);
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(fun.getString(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(fun.isFinishing());
	}
}

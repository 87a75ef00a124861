/*
 * Walks the device-adding flows through their screens under Robolectric. Buttons are clicked, the
 * started intent is fetched with started and launched through AppHost, and results are returned by
 * calling onActivityResult directly. StubControl and nvcP2PComm answer for the devices: saved UIDs
 * come online, the LAN search returns a fixed set, and provision brings a new UID onto the
 * network. Assertions read list rows through AppHost.texts, along with toasts, dialogs and the
 * camera table through dbCams. The form's field ids do not match their content: fill puts the name
 * in selSSID, the UID in edPwd and the password in edCamPwd.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import static com.zenvonia.BaseESNApp.CfgMenu.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Adding devices: by hand, edit/delete/reconnect, password fixes, LAN search, QR code, camera Wi-Fi setup. */
@RunWith(RobolectricTestRunner.class)
public class CamAddJobsTest
{
	/**
	 * PLUG's UID yields a plug device (isPlugDevice below). LAMP is returned by the LAN search but
	 * is never saved.
	 */
	static final String GARDEN = "ZGCS_AB1234_C56", HALL = "ZGCS_CD5678_E90", PLUG = "PL2_KT0001_P01", LAMP = "ZGCS_EF2468_L13";

	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	@Test
	public void addCameraByHandComesOnlineInList()
	{
		AppHost.start();
		CamListActivity list = CamListActivity.getInstance();
		list.findViewById(R.id.btnAdd).performClick();
		CamAddSelectAvtivity sel = AppHost.launch(CamAddSelectAvtivity.class, started(list, CamAddSelectAvtivity.class));
		// Choosing the online-camera route finishes the selection screen before the detail form
		// opens.
		sel.findViewById(R.id.btnAddOnlineCam).performClick();
		assertTrue(sel.isFinishing());
		CamDetailActivity det = AppHost.launch(CamDetailActivity.class, started(sel, CamDetailActivity.class));
		fill(det, "Hallway", HALL, "hall2024");
		// In this form btnCancel is the button that stores the camera: after the click the screen
		// finishes, and the camera then comes online and is in the table.
		det.findViewById(R.id.btnCancel).performClick();
		assertTrue(det.isFinishing());

		waitOnline(HALL);
		String shown = AppHost.texts(list.findViewById(R.id.lstFun)).toString();
		assertTrue(shown, shown.contains("Hallway") && shown.contains(list.getString(R.string.str_Online)));
		assertEquals("[Hallway " + HALL + " hall2024]", dbCams().toString());
	}

	@Test
	public void addRoutesByAppTypeAndTimeZone()
	{
		AppHost.start();
		CamListActivity list = CamListActivity.getInstance();
		AppCustomize.CameraType type = AppCustomize.appType;
		TimeZone tz = TimeZone.getDefault();
		try {
			// appType and the default time zone are static and process-wide, so both are restored
			// in finally for the tests that follow.
			AppCustomize.appType = AppCustomize.CameraType.ESNAPP_RMON;
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
			list.findViewById(R.id.btnAdd).performClick();
			// With this app type at GMT+2 the add button goes straight to the detail form with a
			// new camera (id 0). At GMT+8 the same button opens the selection screen.
			Intent it = started(list, CamDetailActivity.class);
			assertEquals(0, ((BeanCam) it.getSerializableExtra("cam")).getID());
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
			list.findViewById(R.id.btnAdd).performClick();
			assertNotNull(started(list, CamAddSelectAvtivity.class));
		} finally {
			AppCustomize.appType = type;
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void addFormRefusesMissingInvalidAndExistingUid()
	{
		AppHost.saveCamera("Garden", GARDEN, "admin123", 0);
		AppHost.start();
		CamDetailActivity det = AppHost.launch(CamDetailActivity.class, new Intent().putExtra("cam", new BeanCam()));
		// Each row holds a name, a UID and the message's name; msgs lists the expected string ids
		// in the same order. A blank name is refused first, a padded two-letter UID gets the
		// enter-UID message, a seven-character UID is invalid, and the existing UID is refused
		// even with a trailing space, so the UID is trimmed before the duplicate check.
		String[][] cases = {
			{ "", HALL, "stralm_InputCamName" },
			{ "Cam", " AB ", "stralm_InputCamUID" },
			{ "Cam", "ABC1234", "stralm_UIDInvalid" },
			{ "Cam", GARDEN, "stralm_uid_exists" },
			{ "Cam", GARDEN + " ", "stralm_uid_exists" },
		};
		int[] msgs = { R.string.stralm_InputCamName, R.string.stralm_InputCamUID, R.string.stralm_UIDInvalid,
			R.string.stralm_uid_exists, R.string.stralm_uid_exists };
		for (int i = 0; i < cases.length; i++) {
			fill(det, cases[i][0], cases[i][1], "x");
			// btnReSeh saves in this form. Each refused entry shows a toast and leaves the screen
			// open.
			det.findViewById(R.id.btnReSeh).performClick();
			assertEquals(cases[i][2], det.getString(msgs[i]), ShadowToast.getTextOfLatestToast());
			assertFalse(det.isFinishing());
		}
		// Only Garden is loaded, so none of the refused entries was added.
		assertEquals(1, CamManager.getInstance().getCount());

		// a plug's UID gives the plug type, saved with the UID trimmed
		fill(det, "Kitchen", " " + PLUG + " ", "plug5555");
		det.findViewById(R.id.btnReSeh).performClick();
		assertTrue(det.isFinishing());
		CamDevice plug = waitOnline(PLUG);
		assertTrue(plug.isPlugDevice());
	}

	@Test
	public void editDeleteAndReconnectFromDeviceMenu()
	{
		AppHost.saveCamera("Garden", GARDEN, "admin123", 0);
		AppHost.saveCamera("Hallway", HALL, "hall2024", 0);
		AppHost.start();
		CamListActivity list = CamListActivity.getInstance();
		CamDevice garden = waitOnline(GARDEN);
		CamDevice hall = waitOnline(HALL);
		ListView lv = list.findViewById(R.id.lstFun);

		// Edit from the row's menu button
		AppHost.run(100);
		lv.getChildAt(0).findViewById(R.id.btnCamEdit).performClick();
		// Menu item 1 is edit. The long-press menu uses the same indexes below: 1 edit, 2 delete,
		// 3 reconnect.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent it = started(list, CamDetailActivity.class);
		assertEquals("start_from_list", it.getStringExtra("start_from"));
		CamDetailActivity det = AppHost.launch(CamDetailActivity.class, it);
		assertEquals("Garden", ((EditText) det.findViewById(R.id.selSSID)).getText().toString());
		((EditText) det.findViewById(R.id.selSSID)).setText("Front garden");
		det.findViewById(R.id.btnReSeh).performClick();
		AppHost.run(200);
		String shown = AppHost.texts(lv).toString();
		// The list must show the new name and no row starting with the old one, while the table
		// keeps the UID and the password.
		assertTrue(shown, shown.contains("Front garden") && !shown.contains("Garden,"));
		assertTrue(dbCams().toString(), dbCams().contains("Front garden " + GARDEN + " admin123"));
		assertEquals(2, CamManager.getInstance().getCount());

		// Delete by long press
		int h = hall.handle;
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AppHost.run(200);
		assertNull(CamManager.getInstance().getCamByUid(HALL));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(1, dbCams().size());
		assertEquals(0, nvcP2PComm.getP2PDeviceStatus(h));

		// Edit the UID: the row then talks to the device of the new UID
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		det = AppHost.launch(CamDetailActivity.class, started(list, CamDetailActivity.class));
		fill(det, "Hallway", HALL, "hall2024");
		det.findViewById(R.id.btnReSeh).performClick();
		AppHost.run(1000);
		// Editing the UID keeps the same CamDevice object, now online under HALL, and StubControl
		// holds media state for the new UID.
		assertSame(garden, waitOnline(HALL));
		assertNotNull("the new UID's device is online", StubControl.mediaState(HALL));
		assertTrue(AppHost.texts(lv).contains(list.getString(R.string.str_Online)));

		// Reconnect: the link drops and comes back
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Right after the menu choice the status reads 3. Within 5 s it must reach 4, with the
		// device online again.
		assertEquals(3, nvcP2PComm.getP2PDeviceStatus(garden.handle));
		AppHost.runUntil(() -> nvcP2PComm.getP2PDeviceStatus(garden.handle) == 4 && garden.isOnline(), 5000);
	}

	@Test
	public void rejectedPasswordDialogThenDefaultPasswordOffer()
	{
		AppHost.start();
		String uid = "ZGCS_NW0001_A01";
		// The new UID is brought onto the network before it is saved.
		provision(uid);
		BeanCam cam = new BeanCam();
		cam.setName("New cam");
		cam.setUID(uid);
		cam.setPwd("wrong");
		// The camera is saved through CamManager with a password it does not accept.
		CamManager.getInstance().saveCam(cam);
		CamDevice dev = CamManager.getInstance().getCamByUid(uid);
		// Waits for login status 2 and device status 1, after which the row shows the logging-in
		// text.
		AppHost.runUntil(() -> dev.getLoginStatus() == 2 && dev.status == 1, 5000);
		CamListActivity list = CamListActivity.getInstance();
		ListView lv = list.findViewById(R.id.lstFun);
		AppHost.run(100);
		assertTrue(AppHost.texts(lv).contains(list.getString(R.string.str_Logging)));

		// Tapping that row opens the password dialog. The 8888 entered there is stored in the
		// table and the device comes online with it.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.str_pwd_correct), shadowOf(dlg).getTitle().toString());
		((EditText) dlg.findViewById(R.id.etPwd)).setText("8888");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
		waitOnline(uid);
		assertTrue(dbCams().contains("New cam " + uid + " 8888"));

		// online with the factory password: the change is offered first
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// A second tap, now that the camera is online with 8888, shows the change-password tip
		// with a negative button. Accepting it opens CAmCfgSetAccPwdActivity with the current
		// password and the camera.
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.str_ChangedPwdTips), shadowOf(dlg).getMessage().toString());
		assertEquals(View.VISIBLE, dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
		Intent it = started(list, CAmCfgSetAccPwdActivity.class);
		assertEquals("8888", it.getStringExtra("curr_pwd"));
		assertEquals(uid, ((BeanCam) it.getSerializableExtra("cam")).getUID());
	}

	@Test
	public void lanSearchAddsTappedCameraOrReturnsItsUid()
	{
		AppHost.saveCamera("Garden", GARDEN, "admin123", 0);
		AppHost.start();
		CamListActivity list = CamListActivity.getInstance();
		CamSehActivity seh = openSearch(list);
		// The search returns six devices. Each row says "exists" or "new" depending on whether the
		// UID is already saved, and it shows an address with port 80.
		AppHost.runUntil(() -> seh.adapter.getCount() == 6, 5000);
		ListView lv = seh.findViewById(R.id.lstFun);
		int plugRow = -1;
		for (int i = 0; i < 6; i++) {
			String uid = ((CamInfo) seh.adapter.getItem(i)).getUid();
			String row = AppHost.texts(seh.adapter.getView(i, null, lv)).toString();
			assertTrue(row, row.contains(seh.getString(uid.equals(GARDEN) ? R.string.str_CamExists : R.string.str_NewCamera)));
			// texts(...).toString() joins the row's texts as "[a, b]", so the regex asks for a
			// digit followed by ":80" at the end of one of the texts.
			assertTrue(row, row.matches(".*\\d:80[],].*"));
			if (uid.equals(PLUG)) plugRow = i;
		}
		// In add mode a tap finishes the screen with RESULT_OK and the UID in new_uid. Passing
		// that result to the list with request code 2 saves the device.
		lv.performItemClick(null, plugRow, plugRow);
		assertTrue(seh.isFinishing());
		Intent res = shadowOf(seh).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(seh).getResultCode());
		assertEquals(PLUG, res.getStringExtra("new_uid"));
		list.onActivityResult(2, Activity.RESULT_OK, res);
		// saved with the factory password, which this plug no longer has
		CamDevice plug = CamManager.getInstance().getCamByUid(PLUG);
		assertTrue(plug.isPlugDevice());
		// The test waits for login status 2, not for online. The list then holds Garden and the
		// plug.
		AppHost.runUntil(() -> plug.getLoginStatus() == 2, 5000);
		assertEquals(2, ((ListView) list.findViewById(R.id.lstFun)).getAdapter().getCount());

		// a camera that joined with factory settings comes online from the search with its own
		// name, and the list goes on showing devices added later
		String uid = "ZGCS_NW0003_C03";
		// A newly provisioned camera makes the search return seven devices.
		provision(uid);
		CamSehActivity seh3 = openSearch(list);
		AppHost.runUntil(() -> seh3.adapter.getCount() == 7, 5000);
		for (int i = 0; i < 7; i++)
			if (((CamInfo) seh3.adapter.getItem(i)).getUid().equals(uid))
				((ListView) seh3.findViewById(R.id.lstFun)).performItemClick(null, i, i);
		list.onActivityResult(2, Activity.RESULT_OK, shadowOf(seh3).getResultIntent());
		waitOnline(uid);
		ListView rows = list.findViewById(R.id.lstFun);
		// The row must show "Cam", the name the camera reported. A camera saved afterwards must
		// still appear, so the list keeps following newly added devices.
		AppHost.runUntil(() -> AppHost.texts(rows).contains("Cam"), 3000);
		BeanCam later = new BeanCam();
		later.setName("Hallway");
		later.setUID(HALL);
		later.setPwd("hall2024");
		CamManager.getInstance().saveCam(later);
		waitOnline(HALL);
		assertTrue(AppHost.texts(rows).toString(), AppHost.texts(rows).contains("Hallway"));

		// pick mode from the add form: the UID goes back into the form, nothing is saved
		CamDetailActivity det = AppHost.launch(CamDetailActivity.class, new Intent().putExtra("cam", new BeanCam()));
		det.findViewById(R.id.btnCamDetSeh).performClick();
		// When opened from the form, the search gets a start_from extra, and a tap then returns
		// the UID instead of saving it.
		Intent pick = started(det, CamSehActivity.class);
		assertNotNull(pick.getStringExtra("start_from"));
		CamSehActivity seh2 = AppHost.launch(CamSehActivity.class, pick);
		AppHost.runUntil(() -> seh2.adapter.getCount() == 7, 5000);
		int row = -1;
		for (int i = 0; i < 7; i++)
			if (((CamInfo) seh2.adapter.getItem(i)).getUid().equals(LAMP)) row = i;
		((ListView) seh2.findViewById(R.id.lstFun)).performItemClick(null, row, row);
		assertTrue(seh2.isFinishing());
		det.onActivityResult(2, shadowOf(seh2).getResultCode(), shadowOf(seh2).getResultIntent());
		// The picked UID lands in edPwd, the form's UID field. The count stays at 4: Garden, the
		// plug, the provisioned camera and Hallway.
		assertEquals(LAMP, ((EditText) det.findViewById(R.id.edPwd)).getText().toString());
		assertEquals(4, CamManager.getInstance().getCount());
	}

	@Test
	public void lanSearchKeepsPollingAfterPauseAndResume()
	{
		AppHost.start();
		CamListActivity list = CamListActivity.getInstance();
		CamSehActivity seh = openSearch(list);
		// The screen is paused and resumed right after opening, and the search must still fill to
		// six.
		AppHost.controller(seh).pause().resume();
		AppHost.runUntil(() -> seh.adapter.getCount() == 6, 5000);
		// a device seen before that left the network: the next search, within 5 s, drops it
		seh.postItem(new CamInfo("ZGCS_GONE00_X00", 0x5000, 0, 0, 0x0100A8C0, 0, 0, 0));
		// postItem adds a device the search did not report. It shows at once as the seventh row
		// and must be gone within 8 s.
		AppHost.run(100);
		assertEquals(7, seh.adapter.getCount());
		AppHost.runUntil(() -> seh.adapter.getCount() == 6, 8000);
	}

	@Test
	public void scannedQrCodeFillsUid() throws Exception
	{
		AppHost.start();
		CamDetailActivity det = AppHost.launch(CamDetailActivity.class, new Intent().putExtra("cam", new BeanCam()));
		det.findViewById(R.id.btnOK).performClick();
		CaptureActivity cap = AppHost.launch(CaptureActivity.class, started(det, CaptureActivity.class));

		// a preview frame (NV21) with the QR code in the scan square
		int w = 640, h = 480, side = 300;
		BitMatrix m = new QRCodeWriter().encode(HALL, BarcodeFormat.QR_CODE, side, side,
			Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
				boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && m.get(qx, qy);
				nv21[y * w + x] = (byte) (dark ? 0 : 255);
			}
		// An all-zero frame holds no code and decodes to null.
		assertNull(cap.decode(new byte[w * h * 3 / 2], w, h));
		assertEquals(HALL, cap.decode(nv21, w, h));
		// Message 2, carrying the width, height and frame, goes through the screen's decode
		// handler (read by reflection). The activity must then finish with a result.
		Field f = CaptureActivity.class.getDeclaredField("decodeHandler");
		f.setAccessible(true);
		((Handler) f.get(cap)).obtainMessage(2, w, h, nv21).sendToTarget();
		AppHost.runUntil(() -> shadowOf(cap).getResultIntent() != null, 5000);
		assertTrue(cap.isFinishing());
		// The result is returned with request code 1 and puts the scanned UID into edPwd.
		det.onActivityResult(1, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
		assertEquals(HALL, ((EditText) det.findViewById(R.id.edPwd)).getText().toString());
	}

	@Test
	public void cameraWifiSetupSavesTheFoundCamera() throws Exception
	{
		AppHost.start();
		String camAp = "ZGCS_NW0002_B02";
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Two scan results: a secured home network and the camera's open access point, named by
		// its UID.
		shadowOf(wm).setScanResults(Arrays.asList(
			ShadowScanResult.newInstance("Attic-Net", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412),
			ShadowScanResult.newInstance(camAp, "00:11:22:33:44:66", "[ESS]", -40, 2437)));

		CamListActivity list = CamListActivity.getInstance();
		list.findViewById(R.id.btnAdd).performClick();
		CamAddSelectAvtivity sel = AppHost.launch(CamAddSelectAvtivity.class, started(list, CamAddSelectAvtivity.class));
		sel.findViewById(R.id.btnSetupCamWIFI).performClick();
		WIFISetupActivity setup = AppHost.launch(WIFISetupActivity.class, started(sel, WIFISetupActivity.class));
		setup.findViewById(R.id.btnCnntAP).performClick();
		// btnCnntAP sends the user to the system Wi-Fi settings.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());

		// the user joins the camera's access point and comes back
		joinWifi(app, wm, camAp);
		// Pausing and resuming after joinWifi is the return from settings, after which the next
		// screen must exist.
		AppHost.controller(setup).pause().resume();
		WIFISetupNextActivity next = WIFISetupNextActivity.getInstance();
		assertNotNull(next);

		Spinner ssids = next.findViewById(R.id.edSSID);
		// Both scanned networks are offered. Index 0 is Attic-Net, which the camera later reports
		// having joined.
		assertEquals(2, ssids.getAdapter().getCount());
		ssids.setSelection(0);
		((EditText) next.findViewById(R.id.edPwd)).setText("homepass1");
		next.findViewById(R.id.btnSetupCamWIFI).performClick();
		assertEquals(View.VISIBLE, next.findViewById(R.id.prgBar).getVisibility());
		Field sc = WIFISetupNextActivity.class.getDeclaredField("smartConfig");
		sc.setAccessible(true);
		// smartConfig is read by reflection to check that it has started, and the native config
		// status is positive meanwhile.
		assertTrue(((SmartConnectHelper) sc.get(next)).started);
		assertTrue(nvcP2PComm.GetWIFIConfigStatus() > 0);
		TextView prog = next.findViewById(R.id.lbShowProg);
		// Waits up to 10 s for the wait-for-connection text. The 40 timer ticks are then run by
		// hand and must end on the setup-OK text with save enabled.
		AppHost.runUntil(() -> prog.getText().toString().equals(next.getString(R.string.str_wificfged_waitcnnt)), 10000);
		for (int i = 0; i < 40; i++) next.onTimerTick();
		assertEquals(next.getString(R.string.str_WIFI_SetupOK), prog.getText().toString());
		assertTrue(next.findViewById(R.id.btnSave).isEnabled());

		next.findViewById(R.id.btnSave).performClick();
		AppHost.run(300);
		assertTrue(next.isFinishing());
		// The camera that was found is saved as "Cam" with password 8888 and comes online.
		assertEquals("[Cam " + camAp + " 8888]", dbCams().toString());
		CamDevice cam = waitOnline(camAp);
		assertTrue(AppHost.texts(CamListActivity.getInstance().findViewById(R.id.lstFun)).contains("Cam"));

		// the camera joined the network it was given
		CamCfgDevWifiSetupActivity wifi = AppHost.launch(CamCfgDevWifiSetupActivity.class, new Intent().putExtra("cam", cam.camBean));
		// The camera's Wi-Fi screen gets 1.5 s to load its status, which must name the network
		// chosen above.
		AppHost.run(1500);
		String status = ((TextView) wifi.findViewById(R.id.lbWifiStu)).getText().toString();
		assertTrue(status, status.contains("<Attic-Net>"));
	}

	@Test
	public void wifiSetupRefreshListsTheNewScanAndTheTimerEndsWithTheScreen() throws Exception
	{
		AppHost.start();
		String camAp = "ZGCS_NW0002_B02";
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ScanResult attic = ShadowScanResult.newInstance("Attic-Net", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412),
				ap = ShadowScanResult.newInstance(camAp, "00:11:22:33:44:66", "[ESS]", -40, 2437);
		shadowOf(wm).setScanResults(Arrays.asList(attic, ap));
		joinWifi(app, wm, camAp);
		// Launched directly while the phone is already on the camera's access point, skipping the
		// earlier screens.
		WIFISetupNextActivity next = AppHost.launch(WIFISetupNextActivity.class, new Intent(app, WIFISetupNextActivity.class));
		Spinner ssids = next.findViewById(R.id.edSSID);
		assertEquals(2, ssids.getAdapter().getCount());

		// a network that came up since: the spinner shows the refreshed list whose rows are sent
		shadowOf(wm).setScanResults(Arrays.asList(
			ShadowScanResult.newInstance("Barn-Net", "00:11:22:33:44:77", "[WPA2-PSK-CCMP]", -45, 2462), attic, ap));
		// Refresh reads the scan list again. Barn-Net, first in the new scan, becomes the
		// spinner's first item.
		next.findViewById(R.id.btnRefresh).performClick();
		assertEquals(3, ssids.getAdapter().getCount());
		assertEquals("Barn-Net", ssids.getAdapter().getItem(0));

		// the screen is left without a setup
		MainJobsTest.destroy(next);
		// Destroying the screen without running a setup must cancel its timer field.
		assertTrue(MediaJobsTest.timerCancelled(next, "timer"));
	}

	/** The phone is on the Wi-Fi network ssid, connected. */
	static void joinWifi(Context app, WifiManager wm, String ssid)
	{
		// Both WifiManager's connection info and ConnectivityManager's Wi-Fi network info are set,
		// so code that asks either one sees the phone connected to ssid.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
			NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The LAN search, opened with the list's search button. */
	static CamSehActivity openSearch(CamListActivity list)
	{
		list.findViewById(R.id.btnSeh).performClick();
		return AppHost.launch(CamSehActivity.class, started(list, CamSehActivity.class));
	}

	/** A camera joins the network with factory settings (as after its Wi-Fi setup). */
	static void provision(String uid)
	{
		// Starts a Wi-Fi configuration for uid and waits up to 10 s for the config status to reach
		// 3.
		nvcP2PComm.StartWIFIConfig("HomeNet", "homepass1", uid, 0, 0, 1);
		AppHost.runUntil(() -> nvcP2PComm.GetWIFIConfigStatus() == 3, 10000);
	}

	static void fill(CamDetailActivity det, String name, String uid, String pwd)
	{
		((EditText) det.findViewById(R.id.selSSID)).setText(name);
		((EditText) det.findViewById(R.id.edPwd)).setText(uid);
		((EditText) det.findViewById(R.id.edCamPwd)).setText(pwd);
	}

	static CamDevice waitOnline(String uid)
	{
		AppHost.runUntil(() -> AppHost.dev(uid) != null && AppHost.dev(uid).isOnline(), 5000);
		// An extra 100 ms lets the screens catch up after the device turns online.
		AppHost.run(100);
		return AppHost.dev(uid);
	}

	/** "name uid password" of each saved camera. */
	static java.util.List<String> dbCams()
	{
		java.util.List<String> out = new java.util.ArrayList<>();
		// The cursor starts before the first row, so moveToNext visits every camera; it is closed
		// afterwards.
		Cursor c = DBCamStore.getInstance(RuntimeEnvironment.getApplication()).queryCameras();
		while (c.moveToNext()) {
			BeanCam b = BeanCam.ReadCamFromDB(c);
			out.add(b.getName() + " " + b.getUID() + " " + b.getPwd());
		}
		c.close();
		return out;
	}
}

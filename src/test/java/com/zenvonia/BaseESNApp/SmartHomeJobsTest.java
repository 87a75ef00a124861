/*
 * Tests the plug, light and ES90 lamp screens and their schedules against devices brought up by
 * start, which saves one device, launches the app and waits until it is online and linked. Control
 * screens are opened from CamListActivity's row. Commands are checked by polling devStatus until
 * the device reports the new state, and schedules are read straight from the device with
 * deviceSch. A schedule item takes a fixed path: add opens DevSchItemActivity from
 * PulgSchActivity, the editor's OK sends the item, and saveConfirmed waits for the confirmation
 * and hands result 1 back to the list.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataSchInfor;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.StubControl;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.ColorPickView;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static com.zenvonia.BaseESNApp.AppHost.dev;
import static com.zenvonia.BaseESNApp.CfgMenu.pickTime;
import static com.zenvonia.BaseESNApp.CfgMenu.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Plugs, lights, the ES90 lamp, their schedules and the device's alarm clock (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeJobsTest
{
	/**
	 * Three device UIDs; each test passes one to start together with its password, name and type.
	 */
	static final String PLUG = "PL2_KT0001_P01", LIGHT = "LD2_LV0001_L01", LAMP = "ZGCS_EF2468_L13";

	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	/** Saves the device as the add screen would (type from the UID), starts the app, waits until online. */
	static CamDevice start(String uid, String pwd, String name, int type, boolean ledBug)
	{
		AppHost.reset();
		BeanCam cam = AppHost.saveCamera(name, uid, pwd, type);
		// The LED flag is set after saveCamera and then saved again, so the stored row carries it
		// when the app loads the device.
		cam.SetDevRGBLedClsBug(ledBug);
		DBCamStore.getInstance(RuntimeEnvironment.getApplication()).saveCamera(cam);
		AppHost.start();
		// Online is not enough: the device must also report a link mode above 0 before any command
		// is sent.
		AppHost.runUntil(() -> dev(uid) != null && dev(uid).isOnline() && dev(uid).getLinkMode() > 0, 5000);
		return dev(uid);
	}

	static int row(ListView lv, Object item)
	{
		// Matches by identity, because the adapter holds the CamDevice objects themselves; an
		// equal copy would not be found.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) == item) return i;
		throw new AssertionError("not listed");
	}

	/** Taps the device's row in the device list and launches the screen it starts. */
	static <T extends Activity> T openFromList(CamDevice dev, Class<T> cls)
	{
		CamListActivity list = CamListActivity.getInstance();
		ListView lv = list.findViewById(R.id.lstFun);
		int pos = row(lv, dev);
		// Passes a view that the adapter built for that row, so the click looks like one on a real
		// row; the intent it starts is then launched by hand.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		T a = AppHost.launch(cls, started(list, cls));
		AppHost.run(300);
		return a;
	}

	static P2PDataSchItem[] deviceSch(CamDevice dev, int type)
	{
		// The info's ItemCount sizes the array, then each item is read by index into a fresh
		// P2PDataSchItem; with no items the array is empty.
		P2PDataSchInfor info = nvcP2PComm.readP2PDevSchInforType(dev.handle, type, new P2PDataSchInfor());
		P2PDataSchItem[] out = new P2PDataSchItem[info.ItemCount];
		for (int i = 0; i < out.length; i++)
			out[i] = nvcP2PComm.readP2PDevSchItemType(dev.handle, type, i, new P2PDataSchItem());
		return out;
	}

	/** PulgSchActivity's add button: the item editor, launched as it is started (for result 1). */
	static DevSchItemActivity add(PulgSchActivity sch, int schType)
	{
		sch.findViewById(R.id.btnAdd).performClick();
		Intent it = shadowOf(sch).getNextStartedActivityForResult().intent;
		// The editor is started for a result: idx -1 marks a new item, and schType must carry the
		// list's type.
		assertEquals(-1, it.getIntExtra("idx", 0));
		assertEquals(schType, it.getIntExtra("schType", -1));
		return AppHost.launch(DevSchItemActivity.class, it);
	}

	/** OK, then the device's confirmation closes the editor with result 1, handed to the list. */
	static void saveConfirmed(PulgSchActivity sch, DevSchItemActivity item)
	{
		Intent req = item.getIntent();
		item.findViewById(R.id.btnOK).performClick();
		// The editor finishes by itself once the device confirms, and its result code must be 1.
		AppHost.runUntil(item::isFinishing, 3000);
		assertEquals(1, shadowOf(item).getResultCode());
		// Robolectric does not route results between activities launched separately, so the
		// editor's request intent and result 1 are delivered to the list by hand.
		shadowOf(sch).receiveResult(req, 1, null);
		AppHost.run(300);
	}

	static String toastAfterOk(DevSchItemActivity item)
	{
		item.findViewById(R.id.btnOK).performClick();
		// A refused OK leaves the editor open, and the latest toast says why.
		assertFalse(item.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void plugSwitchesOnAndOffAndOpensItsScreens()
	{
		CamDevice dev = start(PLUG, "plug5555", "Kitchen plug", 4, false);
		PlugMacinActivity plug = openFromList(dev, PlugMacinActivity.class);
		// Waits until the device reports relay support, so the first click has a relay to switch.
		AppHost.runUntil(() -> dev.devStatus.SupportRelay(), 3000);
		ImageView btn = plug.findViewById(R.id.btn_Plug);

		btn.performClick();
		// IRLED_Opened and the relay flag must both agree before the icon is checked; 200 ms more
		// lets the screen redraw from the new status.
		AppHost.runUntil(() -> dev.devStatus.IRLED_Opened != 0 && dev.devStatus.isRelayON(), 3000);
		AppHost.run(200);
		// getCreatedFromResId tells which drawable the ImageView now shows.
		assertEquals(R.drawable.plug_on, shadowOf(btn.getDrawable()).getCreatedFromResId());
		btn.performClick();
		AppHost.runUntil(() -> dev.devStatus.IRLED_Opened == 0 && !dev.devStatus.isRelayON(), 3000);
		AppHost.run(200);
		assertEquals(R.drawable.plug_off, shadowOf(btn.getDrawable()).getCreatedFromResId());

		plug.findViewById(R.id.btn_sch).performClick();
		Intent sch = started(plug, PulgSchActivity.class);
		assertEquals(PLUG, ((BeanCam) sch.getSerializableExtra("cam")).getUID());
		// The plug passes only the cam, whereas the light and lamp below also pass schType 2 and a
		// colour.
		assertFalse(sch.hasExtra("schType"));
		plug.findViewById(R.id.btn_Setup).performClick();
		started(plug, CamCfgNTPActivity.class);
		plug.findViewById(R.id.btn_Pwd).performClick();
		started(plug, CAmCfgSetAccPwdActivity.class);
	}

	/** The plug's schedule screen, as PlugMacinActivity's schedule button opens it (no schType: 0). */
	static PulgSchActivity plugSchedule(CamDevice dev)
	{
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PulgSchActivity.class);
		it.putExtra("cam", dev.camBean);
		PulgSchActivity sch = AppHost.launch(PulgSchActivity.class, it);
		AppHost.run(300);
		return sch;
	}

	@Test
	public void plugScheduleAddsWeeklyItemAndDeletesItFromItsMenu()
	{
		CamDevice dev = start(PLUG, "plug5555", "Kitchen plug", 4, false);
		PulgSchActivity sch = plugSchedule(dev);
		ListView lv = sch.findViewById(R.id.lstSch);
		assertEquals(0, lv.getAdapter().getCount());

		DevSchItemActivity item = add(sch, 0);
		item.findViewById(R.id.rdWeek).performClick();
		((CheckBox) item.findViewById(R.id.chkWeek1)).setChecked(true);
		((CheckBox) item.findViewById(R.id.chkWeek5)).setChecked(true);
		pickTime(item, R.id.btnSetTime, 7, 30);
		item.findViewById(R.id.chkPlugOper).performClick();	// off
		saveConfirmed(sch, item);

		P2PDataSchItem[] onDev = deviceSch(dev, 0);
		assertEquals(1, onDev.length);
		assertEquals(4, onDev[0].SchType);
		// Week boxes 1 and 5 set bits 1 and 5, so 0x02 | 0x20 = 0x22, shown as Mon Fri; a weekly
		// item is SchType 4, and the plug-off action gives SchOper 0.
		assertEquals(0x22, onDev[0].SchMask);
		assertEquals(0, onDev[0].SchOper);
		assertEquals(1, lv.getAdapter().getCount());
		String shown = AppHost.texts(lv.getAdapter().getView(0, null, lv)).toString();
		assertTrue(shown, shown.contains("07:30:00") && shown.contains("Every week: Mon Fri [Plug off]"));

		lv.performItemClick(null, 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The item's menu offers a single entry, delete.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		assertEquals(sch.getString(R.string.str_delete), menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		// The device's list empties first, and 300 ms more lets the screen reload to match it.
		AppHost.runUntil(() -> deviceSch(dev, 0).length == 0, 3000);
		AppHost.run(300);
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void scheduleEditorRejectsBadItemsAndKeepsOneTimer()
	{
		CamDevice dev = start(PLUG, "plug5555", "Kitchen plug", 4, false);
		PulgSchActivity sch = plugSchedule(dev);
		String invalid = sch.getString(R.string.stralm_invalid_time);

		DevSchItemActivity item = add(sch, 0);
		assertEquals(invalid, toastAfterOk(item));		// a timer of 00:00
		pickTime(item, R.id.btnSetTime, 0, 5);
		saveConfirmed(sch, item);
		assertEquals(1, deviceSch(dev, 0).length);
		// Five past midnight is accepted where 00:00 was not.
		assertEquals(5, deviceSch(dev, 0)[0].SchMinute);

		item = add(sch, 0);
		pickTime(item, R.id.btnSetTime, 1, 0);
		// With one timer already saved, another is refused as full; switched to weekly, the same
		// item is refused only because no days are ticked.
		assertEquals(sch.getString(R.string.stralm_schitem_full), toastAfterOk(item));
		item.findViewById(R.id.rdWeek).performClick();
		assertEquals(sch.getString(R.string.stralm_selrepeat_date), toastAfterOk(item));

		item.findViewById(R.id.rdOneTime).performClick();
		Calendar c = Calendar.getInstance();
		// Yesterday is refused; adding two days gives tomorrow, which is accepted.
		c.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(item, c);
		assertEquals(invalid, toastAfterOk(item));
		c.add(Calendar.DAY_OF_MONTH, 2);
		pickDate(item, c);
		saveConfirmed(sch, item);
		P2PDataSchItem[] onDev = deviceSch(dev, 0);
		assertEquals(2, onDev.length);
		// The one-time item is second on the device, with SchType 2 and the chosen day of the
		// month in its mask.
		assertEquals(2, onDev[1].SchType);
		assertEquals(c.get(Calendar.DAY_OF_MONTH), onDev[1].GetSchMaskDateDay());
		assertEquals(2, ((ListView) sch.findViewById(R.id.lstSch)).getAdapter().getCount());
	}

	@Test
	public void newItemWithOkPressedAgainIsSentOnce()
	{
		CamDevice dev = start(PLUG, "plug5555", "Kitchen plug", 4, false);
		PulgSchActivity sch = plugSchedule(dev);
		DevSchItemActivity item = add(sch, 0);
		item.findViewById(R.id.rdDay).performClick();
		pickTime(item, R.id.btnSetTime, 8, 15);
		item.findViewById(R.id.btnOK).performClick();
		saveConfirmed(sch, item);	// OK once more before the device confirms
		// Two OK presses still give one item on the device and one row on screen.
		assertEquals(1, deviceSch(dev, 0).length);
		assertEquals(1, ((ListView) sch.findViewById(R.id.lstSch)).getAdapter().getCount());
	}

	@Test
	public void itemEditorAndLightOpenForAnUnsavedCamera()
	{
		// no cam extra, or a camera never saved (id 0): no device, so OK and the controls do nothing
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DevSchItemActivity.class);
		BeanCam unsaved = new BeanCam();
		unsaved.setUID(LIGHT);
		// Both a missing cam extra and an unsaved camera must leave OK inert and the editor open.
		for (Intent i : new Intent[] { it, new Intent(it).putExtra("cam", unsaved).putExtra("schType", 2) }) {
			DevSchItemActivity item = AppHost.launch(DevSchItemActivity.class, i);
			item.findViewById(R.id.btnOK).performClick();
			assertFalse(item.isFinishing());
		}
		LightMainActivity light = AppHost.launch(LightMainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LightMainActivity.class).putExtra("cam", unsaved));
		light.findViewById(R.id.btn_Swh).performClick();
		light.findViewById(R.id.imgClrRed).performClick();
		ColorPickView pick = light.findViewById(R.id.color_picker_view);
		// r is half the width, so the down touch lands at the picker's centre and the move goes
		// half a radius to the right.
		int r = pick.getWidth() / 2;
		touch(pick, MotionEvent.ACTION_DOWN, r, r);
		touch(pick, MotionEvent.ACTION_MOVE, r + r / 2, r);
		assertFalse(light.isFinishing());
	}

	static void pickDate(DevSchItemActivity item, Calendar c)
	{
		item.findViewById(R.id.btnSetTime).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dlg.findViewById(R.id.sel_date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		((TimePicker) dlg.findViewById(R.id.sel_time)).setHour(12);
		// Noon keeps yesterday's date in the past and tomorrow's in the future whatever the hour
		// of the run.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
	}

	/** The light's screen from the list, with the red preset tapped and taken by the light. */
	static LightMainActivity openLightInRed(CamDevice dev)
	{
		LightMainActivity light = openFromList(dev, LightMainActivity.class);
		// RGBW2 support must be reported before the red swatch is tapped, and the device must then
		// report 0xff0000.
		AppHost.runUntil(() -> dev.devStatus.isPwmLedRGBW2(), 3000);
		light.findViewById(R.id.imgClrRed).performClick();
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 0xff0000, 3000);
		return light;
	}

	@Test
	public void lightTakesColourBrightnessAndSwitchAndOpensItsScreens()
	{
		CamDevice dev = start(LIGHT, "light777", "Living room light", 5, false);
		LightMainActivity light = openLightInRed(dev);
		// a swatch sets the colour that it shows
		View blue = light.findViewById(R.id.imgClrBll);
		blue.performClick();
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 0x0000ff, 3000);
		// The swatch's background is the colour sent, with full alpha: 0x0000ff shows as
		// 0xff0000ff.
		assertEquals(0xff0000ff, ((ColorDrawable) blue.getBackground()).getColor());

		ColorPickView pick = light.findViewById(R.id.color_picker_view);
		int r = pick.getWidth() / 2;
		touch(pick, MotionEvent.ACTION_DOWN, r, r);
		touch(pick, MotionEvent.ACTION_MOVE, r + r / 2, r);
		int shown = ((TextView) light.findViewById(R.id.lbTitle)).getCurrentTextColor();
		// The title's text colour shows the picked colour; the device reports it without alpha, so
		// 0xff000000 is ORed in before comparing, and it must not be plain red.
		AppHost.runUntil(() -> (dev.devStatus.LED_EXTCNT | 0xff000000) == shown, 3000);
		assertNotEquals(0xffff0000, shown);

		// white levels in the top byte: brightness 60 (10), then warmth 30 (5) keeps the brightness
		drag(light, light.findViewById(R.id.sekLedBrt), 60);
		// Setting a white level clears the colour bytes: 0xA0000000 holds only brightness in the
		// high nibble of the top byte.
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 0xA0000000, 3000);
		drag(light, light.findViewById(R.id.sekLedBrtNuan), 30);
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 0xA5000000, 3000);

		ImageView sw = light.findViewById(R.id.btn_Swh);
		sw.performClick();
		// Off zeroes both the value and IRLED_Opened; on must restore 0xA5000000, the last white
		// levels.
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 0 && dev.devStatus.IRLED_Opened == 0, 3000);
		AppHost.run(200);
		assertEquals(R.drawable.btn_light_off, shadowOf(sw.getDrawable()).getCreatedFromResId());
		sw.performClick();
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 0xA5000000 && dev.devStatus.IRLED_Opened != 0, 3000);

		light.findViewById(R.id.btn_sch).performClick();
		Intent sch = started(light, PulgSchActivity.class);
		// The light opens its schedule with schType 2 and its current colour in rgbclr.
		assertEquals(2, sch.getIntExtra("schType", -1));
		assertTrue(sch.hasExtra("rgbclr"));
		light.findViewById(R.id.btn_Setup).performClick();
		started(light, CamCfgNTPActivity.class);
		light.findViewById(R.id.btn_Pwd).performClick();
		started(light, CAmCfgSetAccPwdActivity.class);
	}

	@Test
	public void lightReturnsToTheTappedPresetAfterSwitchAndSlider()
	{
		CamDevice dev = start(LIGHT, "light777", "Living room light", 5, false);
		LightMainActivity light = openLightInRed(dev);
		ImageView sw = light.findViewById(R.id.btn_Swh);
		sw.performClick();
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 0 && dev.devStatus.IRLED_Opened == 0, 3000);
		AppHost.run(200);
		sw.performClick();
		// Switching back on restores red, the preset last tapped, not a white level.
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 0xff0000 && dev.devStatus.IRLED_Opened != 0, 3000);
		// a low white level keeps the colour: brightness 12 is level 2 in the top byte
		drag(light, light.findViewById(R.id.sekLedBrt), 12);
		// The level takes the top byte, 0x20, while red stays in the low bytes as 0xff0000.
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 0x20ff0000, 3000);
	}

	static void touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void lightScheduleTimerCarriesTheLightsColour()
	{
		CamDevice dev = start(LIGHT, "light777", "Living room light", 5, false);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PulgSchActivity.class);
		it.putExtra("cam", dev.camBean);
		// Green with full alpha; the timer item must carry exactly this value to the device.
		it.putExtra("rgbclr", 0xff00ff00);
		it.putExtra("schType", 2);
		PulgSchActivity sch = AppHost.launch(PulgSchActivity.class, it);
		AppHost.run(300);

		DevSchItemActivity item = add(sch, 2);
		// The light's item editor hides the monthly option.
		assertEquals(View.GONE, item.findViewById(R.id.rdMonth).getVisibility());
		pickTime(item, R.id.btnSetTime, 0, 20);
		saveConfirmed(sch, item);
		P2PDataSchItem[] onDev = deviceSch(dev, 2);
		assertEquals(1, onDev.length);
		assertTrue(onDev[0].isTimerSchItem());
		assertEquals(0xff00ff00, onDev[0].GetRGBLedColor());
		ListView lv = sch.findViewById(R.id.lstSch);
		String shown = AppHost.texts(lv.getAdapter().getView(0, null, lv)).toString();
		assertTrue(shown, shown.contains("Timer [LED on]"));
	}

	@Test
	public void lightThatFollowsItsCommandsClearsTheStoredLedBugFlag()
	{
		// true stores the LED bug flag with the device; once the device follows the blue command,
		// the flag must be cleared in memory and in the database.
		CamDevice dev = start(LIGHT, "light777", "Living room light", 5, true);
		LightMainActivity light = openFromList(dev, LightMainActivity.class);
		AppHost.runUntil(() -> dev.devStatus.isPwmLedRGBW2(), 3000);
		light.findViewById(R.id.imgClrBlue).performClick();
		AppHost.runUntil(() -> !dev.camBean.isDevRGBLedClsBugEnb(), 3000);
		Cursor c = DBCamStore.getInstance(RuntimeEnvironment.getApplication()).queryCameras();
		assertTrue(c.moveToFirst());
		assertFalse(BeanCam.ReadCamFromDB(c).isDevRGBLedClsBugEnb());
		c.close();
	}

	@Test
	public void lampSwitchRestoresLastBrightnessAndKeepsWarmth()
	{
		CamDevice dev = start(LAMP, "lamp4321", "Porch lamp", 0, false);
		dev.requestDevParams();	// as the device menu's Advanced entry does; the row then offers the lamp
		AppHost.runUntil(() -> dev.devIPInfo.isDeviceES90PIR(), 3000);
		CamListActivity list = CamListActivity.getInstance();
		ListView lv = list.findViewById(R.id.lstFun);
		int pos = row(lv, dev);
		// The lamp is opened through the row's btnCamLamp button, not by a click on the row.
		lv.getAdapter().getView(pos, null, lv).findViewById(R.id.btnCamLamp).performClick();
		LampES90Activity lamp = AppHost.launch(LampES90Activity.class, started(list, LampES90Activity.class));
		// Brightness sits in the high byte and warmth in the low byte: 80 << 8 | 50 is 20530, or
		// 0x5032.
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == (80 << 8 | 50), 3000);
		// The lamp screen hides its setup button.
		assertEquals(View.GONE, lamp.findViewById(R.id.btn_Setup).getVisibility());

		drag(lamp, lamp.findViewById(R.id.sekLedBrt), 60);
		drag(lamp, lamp.findViewById(R.id.sekLedBrtNuan), 30);
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == (60 << 8 | 30), 3000);
		ImageView sw = lamp.findViewById(R.id.btn_lampsw);
		sw.performClick();
		// Off clears only the brightness byte, so 60 << 8 | 30 becomes 30 and the warmth stays.
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == 30, 3000);
		AppHost.run(200);
		assertEquals(R.drawable.es90_close, shadowOf(sw.getDrawable()).getCreatedFromResId());
		sw.performClick();
		// On brings brightness 60 back beside warmth 30.
		AppHost.runUntil(() -> dev.devStatus.LED_EXTCNT == (60 << 8 | 30), 3000);

		lamp.findViewById(R.id.btn_sch).performClick();
		Intent sch = started(lamp, PulgSchActivity.class);
		assertEquals(2, sch.getIntExtra("schType", -1));
		// rgbclr carries the lamp's value, 60 << 8 | 30 = 15390, or 0x3C1E.
		assertEquals(60 << 8 | 30, sch.getIntExtra("rgbclr", 0));
	}

	/** A user's drag: the bar moves and the screen's listener hears it as from the user. */
	static void drag(SeekBar.OnSeekBarChangeListener l, SeekBar bar, int v)
	{
		bar.setProgress(v);
		// A setProgress from code reports fromUser as false, so the listener is called again with
		// true to behave like a drag.
		l.onProgressChanged(bar, v, true);
	}

	@Test
	public void alarmClockScheduleFromDeviceMenuTakesRingSettings()
	{
		CamDevice dev = start(LAMP, "lamp4321", "Porch lamp", 0, false);
		dev.requestDevParams();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), CamConfigFunActivity.class);
		it.putExtra("cam", dev.camBean);
		CamConfigFunActivity fun = AppHost.launch(CamConfigFunActivity.class, it);
		ListView fl = fun.findViewById(R.id.lstFun);
		// The alarm clock entry is found by its id 17, wherever it sits in the list.
		int pos = -1;
		for (int i = 0; i < fl.getAdapter().getCount(); i++)
			if (((LabeledValue) fl.getAdapter().getItem(i)).id == 17) pos = i;
		fl.performItemClick(null, pos, pos);
		PulgSchActivity sch = AppHost.launch(PulgSchActivity.class, started(fun, PulgSchActivity.class));
		AppHost.run(300);
		assertTrue(((TextView) sch.findViewById(R.id.lbTitle)).getText().toString().startsWith("Alarm clock"));

		DevSchItemActivity item = add(sch, 3);
		item.findViewById(R.id.rdDay).performClick();
		pickTime(item, R.id.btnSetTime, 6, 45);
		((EditText) item.findViewById(R.id.edRingTime)).setText("0");
		// A ring time of 0 is refused with str_InvalidClockTimeSet.
		assertEquals(sch.getString(R.string.str_InvalidClockTimeSet), toastAfterOk(item));
		((EditText) item.findViewById(R.id.edRingTime)).setText("10");
		((EditText) item.findViewById(R.id.edRingInterval)).setText("5");
		((EditText) item.findViewById(R.id.edRingRepeeat)).setText("2");
		saveConfirmed(sch, item);
		P2PDataSchItem[] onDev = deviceSch(dev, 3);
		assertEquals(1, onDev.length);
		assertEquals(3, onDev[0].SchType);
		assertEquals(6, onDev[0].SchHour);
		// Ring time, interval and repeat pack into bytes 0, 1 and 2: 10 | 5 << 8 | 2 << 16 is
		// 0x02050A.
		assertEquals(10 | 5 << 8 | 2 << 16, onDev[0].SchColorPatch);
		ListView lv = sch.findViewById(R.id.lstSch);
		String shown = AppHost.texts(lv.getAdapter().getView(0, null, lv)).toString();
		assertTrue(shown, shown.contains("Ring time:10/5, Repeat:2"));
	}

	@Test
	public void ringingAlarmClockShowsDialogInDeviceListAndOkStopsIt()
	{
		// The light is saved before start so the app comes up with both devices; start waits only
		// for the plug, so the light is waited for separately.
		AppHost.saveCamera("Living room light", LIGHT, "light777", 5);
		CamDevice dev = start(PLUG, "plug5555", "Kitchen plug", 4, false);
		AppHost.runUntil(() -> dev(LIGHT).isOnline(), 5000);
		CamDevice light = dev(LIGHT);
		assertTrue(StubControl.ringClock(PLUG) != 0);
		AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(CamListActivity.getInstance().getString(R.string.str_ClockISRinging),
				shadowOf(dlg).getMessage().toString());
		assertEquals("Kitchen plug", shadowOf(dlg).getTitle().toString());
		// a second device rings: each dialog's OK stops the device it names
		assertTrue(StubControl.ringClock(LIGHT) != 0);
		// A second ringing device raises a second dialog instead of replacing the first.
		AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dlg, 3000);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Living room light", shadowOf(second).getTitle().toString());
		// OK on the first dialog stops only the plug: its ActiveTime drops to 0, while the light's
		// stays non-zero until its own dialog is confirmed.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
		// loadClockInfo refreshes clockInfo from the device before ActiveTime is read.
		dev.loadClockInfo();
		assertEquals(0, dev.clockInfo.ActiveTime);
		light.loadClockInfo();
		assertNotEquals(0, light.clockInfo.ActiveTime);
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(50);
		light.loadClockInfo();
		assertEquals(0, light.clockInfo.ActiveTime);
	}
}

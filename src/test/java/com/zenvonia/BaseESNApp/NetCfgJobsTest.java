/*
 * Tests the e-mail, FTP and DDNS screens of one camera, each opened through CfgMenu.open with its
 * entry number once CfgMenu.startCamera has the device online. Each screen is checked as a round
 * trip: fields are edited and saved, by OK or through the Back prompt that CfgMenu.back and
 * CfgMenu.choose answer. Then the device's cached config is replaced by an empty one, and the
 * reopened screen must show what the device reports. Also covered are discarding, refused input,
 * cameras never saved, and wait dialogs that must close with their screens.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataDDNSCfg;
import com.zenvonia.p2pComm.P2PDataEMailCfg;
import com.zenvonia.p2pComm.P2PDataFtpCfg;
import com.zenvonia.p2pComm.bean.BeanCam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.zenvonia.BaseESNApp.CfgMenu.text;
import static org.junit.Assert.*;

/** Device settings, network services: e-mail alerts, FTP upload and DDNS (issue 8, jobs 8-10). */
@RunWith(RobolectricTestRunner.class)
public class NetCfgJobsTest
{
	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	/**
	 * Replaces the field's text without moving focus, which is why the sender fill-in below needs
	 * explicit requestFocus calls.
	 */
	private static void set(android.app.Activity a, int id, String s)
	{
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void emailSettingsFilledFromSenderTestedSavedAndShownAgain()
	{
		CamDevice dev = CfgMenu.startCamera();
		CamCfgEMailActivity mail = CfgMenu.open(9, CamCfgEMailActivity.class);
		// A new config shows the default SMTP port 25 and an empty sender.
		assertEquals("25", text(mail, R.id.edSmtpPort));
		assertEquals("", text(mail, R.id.edSender));

		EditText sender = mail.findViewById(R.id.edSender);
		sender.setText("Alarm@Gmail.com");
		sender.requestFocus();
		mail.findViewById(R.id.edRecv1).requestFocus();	// focus leaves the sender
		// Leaving the sender fills in the server, port 587 and TLS choice 1 from its domain, and
		// the mixed case in Gmail.com still matches.
		assertEquals("smtp.gmail.com", text(mail, R.id.edSmtpSev));
		assertEquals("587", text(mail, R.id.edSmtpPort));
		assertEquals(1, ((Spinner) mail.findViewById(R.id.selTSL)).getSelectedItemPosition());
		set(mail, R.id.edRecv1, "me@example.com");
		set(mail, R.id.edRecv2, " you@example.com ");
		set(mail, R.id.edSmtpUser, "alarm");

		// OK saves and sends a test mail; the screen closes only after the success toast.
		mail.findViewById(R.id.btnOK).performClick();
		AppHost.runUntil(() -> mail.getString(R.string.str_oper_ok).equals(ShadowToast.getTextOfLatestToast()), 5000);
		AppHost.runUntil(mail::isFinishing, 5000);	// the test mail passed

		dev.emailConfig = new P2PDataEMailCfg();	// what shows next comes from the device
		CamCfgEMailActivity again = CfgMenu.open(9, CamCfgEMailActivity.class);
		assertEquals("Alarm@Gmail.com", text(again, R.id.edSender));
		assertEquals("me@example.com", text(again, R.id.edRecv1));
		// The spaces typed around the second receiver are gone after the save.
		assertEquals("you@example.com", text(again, R.id.edRecv2));
		assertEquals("smtp.gmail.com", text(again, R.id.edSmtpSev));
		assertEquals("587", text(again, R.id.edSmtpPort));
		assertEquals("alarm", text(again, R.id.edSmtpUser));
		assertEquals(1, ((Spinner) again.findViewById(R.id.selTSL)).getSelectedItemPosition());
	}

	@Test
	public void ftpSettingsSavedThroughBackPromptTestedAndShownAgain()
	{
		CamDevice dev = CfgMenu.startCamera();
		CamCfgFTPActivity ftp = CfgMenu.open(10, CamCfgFTPActivity.class);
		assertEquals("21", text(ftp, R.id.edFTPPort));
		set(ftp, R.id.edFTPSev, "ftp.example.com ");
		set(ftp, R.id.edFTPPort, "2121");
		set(ftp, R.id.edFTPUser, "cam");
		set(ftp, R.id.edFTPPwd, "secret");
		set(ftp, R.id.edFTPDir, "/garden");

		// back returns the Save/Discard dialog when fields changed, or null when Back closed the
		// screen at once.
		Dialog ask = CfgMenu.back(ftp);
		assertNotNull("Back with edits asks Save or Discard", ask);
		// true picks Save, which sends and tests the settings before the screen closes.
		CfgMenu.choose(ask, true);
		AppHost.runUntil(() -> ftp.getString(R.string.str_oper_ok).equals(ShadowToast.getTextOfLatestToast()), 5000);
		AppHost.runUntil(ftp::isFinishing, 5000);

		dev.ftpCfg = new P2PDataFtpCfg();
		CamCfgFTPActivity again = CfgMenu.open(10, CamCfgFTPActivity.class);
		// The trailing space typed after the server name was trimmed on save.
		assertEquals("ftp.example.com", text(again, R.id.edFTPSev));
		assertEquals("2121", text(again, R.id.edFTPPort));
		assertEquals("cam", text(again, R.id.edFTPUser));
		assertEquals("secret", text(again, R.id.edFTPPwd));
		assertEquals("/garden", text(again, R.id.edFTPDir));
		assertNull("nothing changed: Back closes at once", CfgMenu.back(again));
		assertTrue(again.isFinishing());
	}

	@Test
	public void ddnsShowsBuiltInSavesThirdPartyAndRebootsOnPortChange()
	{
		CamDevice dev = CfgMenu.startCamera();
		CamCfgDDNSActivity ddns = CfgMenu.open(11, CamCfgDDNSActivity.class);
		assertTrue(((EsnCheckBox) ddns.findViewById(R.id.chkEnableDDNS)).isChecked());
		assertEquals("ZGCS_AB1234_C56.ddns.example", text(ddns, R.id.lbURLDDNS));
		assertEquals("http://203.0.113.7:80", text(ddns, R.id.lbURLIP));
		assertEquals("OK", text(ddns, R.id.lbEnbDDNSStatus));

		((Spinner) ddns.findViewById(R.id.selDDNSPrd)).setSelection(4);
		set(ddns, R.id.edDDNSAccount, "me");
		set(ddns, R.id.edDDNSPwd, "pw");
		set(ddns, R.id.edDomain, "garden.no-ip.org");
		// Provider 4 with its account and domain is saved by OK. The screen closes at once, and
		// the camera stays online because the port did not change.
		ddns.findViewById(R.id.btnOK).performClick();
		assertTrue(ddns.isFinishing());
		assertTrue("same port: no reboot", dev.isOnline());

		// Cleared so the reopened screen has to take its values from the device.
		dev.ddnsParams = new P2PDataDDNSCfg();
		CamCfgDDNSActivity again = CfgMenu.open(11, CamCfgDDNSActivity.class);
		assertEquals(4, ((Spinner) again.findViewById(R.id.selDDNSPrd)).getSelectedItemPosition());
		assertEquals("me", text(again, R.id.edDDNSAccount));
		assertEquals("garden.no-ip.org", text(again, R.id.edDomain));

		set(again, R.id.edDDNSPort, "8080");
		// A changed port makes OK announce a reboot. The device drops offline within 3 s and
		// returns within 10 s, and the reopened screen then reads 8080.
		again.findViewById(R.id.btnOK).performClick();
		assertEquals(again.getString(R.string.strfun_rebootdev), ShadowToast.getTextOfLatestToast());
		AppHost.runUntil(() -> !dev.isOnline(), 3000);
		AppHost.runUntil(dev::isOnline, 10000);
		dev.ddnsParams = new P2PDataDDNSCfg();
		assertEquals("8080", text(CfgMenu.open(11, CamCfgDDNSActivity.class), R.id.edDDNSPort));
	}

	@Test
	public void discardRestoresAndBadPortIsRefused()
	{
		CamDevice dev = CfgMenu.startCamera();
		CamCfgEMailActivity mail = CfgMenu.open(9, CamCfgEMailActivity.class);
		set(mail, R.id.edSmtpSev, "smtp.example.com");
		Dialog ask = CfgMenu.back(mail);
		assertNotNull(ask);
		// false picks Discard: the screen closes and the device's SMTP server stays empty.
		CfgMenu.choose(ask, false);
		assertTrue(mail.isFinishing());
		assertEquals("", dev.emailConfig.Smtp);

		CamCfgFTPActivity ftp = CfgMenu.open(10, CamCfgFTPActivity.class);
		set(ftp, R.id.edFTPPort, "70000");
		// 70000 is above the TCP port limit of 65535, so OK shows str_port_error, the screen stays
		// open and the device keeps port 21.
		ftp.findViewById(R.id.btnOK).performClick();
		assertEquals(ftp.getString(R.string.str_port_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ftp.isFinishing());
		assertEquals(21, dev.ftpCfg.Port);

		CamCfgDDNSActivity ddns = CfgMenu.open(11, CamCfgDDNSActivity.class);
		((EsnCheckBox) ddns.findViewById(R.id.chkEnableDDNS)).performClick();
		ask = CfgMenu.back(ddns);
		assertNotNull(ask);
		CfgMenu.choose(ask, false);
		assertTrue(ddns.isFinishing());
		assertTrue(dev.ddnsParams.isEmbDDNSEnabled());
		dev.ddnsParams = new P2PDataDDNSCfg();
		assertTrue(((EsnCheckBox) CfgMenu.open(11, CamCfgDDNSActivity.class).findViewById(R.id.chkEnableDDNS)).isChecked());
	}

	@Test
	public void screensForCameraWithIdZeroCloseOnBack()
	{
		// A new BeanCam that was never saved. Back must close all three screens without a prompt,
		// even though leaving the sender just filled in e-mail fields.
		Intent it = new Intent().putExtra("cam", new BeanCam());
		CamCfgEMailActivity mail = AppHost.launch(CamCfgEMailActivity.class, it);
		set(mail, R.id.edSender, "me@gmail.com");
		mail.findViewById(R.id.edSender).requestFocus();
		mail.findViewById(R.id.edRecv1).requestFocus();	// focus leaves the sender
		for (Activity a : Arrays.asList(mail, AppHost.launch(CamCfgFTPActivity.class, it), AppHost.launch(CamCfgDDNSActivity.class, it))) {
			assertNull(CfgMenu.back(a));
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void emailBackKeepsUnparsablePortAndTestWaitsEndWithScreen()
	{
		CamDevice dev = CfgMenu.startCamera();
		CamCfgEMailActivity mail = CfgMenu.open(9, CamCfgEMailActivity.class);
		set(mail, R.id.edSmtpPort, "25a");
		assertNull("an unparsable port keeps 25: nothing changed", CfgMenu.back(mail));
		assertTrue(mail.isFinishing());
		// The unparsable text does not reach the device, which keeps port 25.
		assertEquals(25, dev.emailConfig.Port);

		CamCfgFTPActivity ftp = CfgMenu.open(10, CamCfgFTPActivity.class);
		set(ftp, R.id.edFTPSev, "ftp.example.com");
		// Both screens stay open at once, so both wait dialogs can be showing together.
		CamCfgEMailActivity again = CfgMenu.open(9, CamCfgEMailActivity.class);
		set(again, R.id.edSender, "alarm@example.com");
		set(again, R.id.edRecv1, "me@example.com");
		again.findViewById(R.id.btnOK).performClick();	// the camera answers the tests 1 s later
		// getLatestDialog is read right after each OK, so it captures that screen's wait dialog
		// before the next one is shown.
		Dialog mailWait = ShadowDialog.getLatestDialog();
		ftp.findViewById(R.id.btnOK).performClick();
		Dialog ftpWait = ShadowDialog.getLatestDialog();
		assertTrue(mailWait.isShowing() && ftpWait.isShowing());
		// Destroying both screens within the second before the camera answers must dismiss both
		// wait dialogs.
		AppHost.controller(again).pause().stop().destroy();
		AppHost.controller(ftp).pause().stop().destroy();
		assertFalse(mailWait.isShowing() || ftpWait.isShowing());
	}
}

/*
 * Round-trips beans through DBCamStore and checks the data classes' static helpers at their
 * bounds. Rows are chained by ID: the id saveCamera returns becomes the camID of the media and
 * alarm rows, which are then looked up by it. Alarms are found again by camera, time string and
 * type.
 */
package com.zenvonia.p2pComm;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.zenvonia.BaseESNApp.AppHost;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.BitmapCache;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.JpegYuvTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** The rules the data classes carry: rows written by DBCamStore and read back, helpers over edge values. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest
{
	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	@Test
	public void rowsWrittenByTheStoreReadBackWithTheirFlags()
	{
		AppHost.reset();
		DBCamStore db = DBCamStore.getInstance(RuntimeEnvironment.getApplication());
		BeanCam cam = new BeanCam();
		cam.setName("Garden");
		cam.setUID("ZGCS_AB1234_C56");
		cam.setPwd("admin123");
		cam.SetDevicePushEnabled(false);
		cam.SetDevRGBLedClsBug(true);
		cam.setID((int) db.saveCamera(cam));
		Cursor c = db.queryCameras();
		assertTrue(c.moveToFirst());
		BeanCam back = BeanCam.ReadCamFromDB(c);
		c.close();
		assertEquals("ZGCS_AB1234_C56", back.getUID());
		assertEquals("admin123", back.getPwd());
		assertFalse(back.isDeviceEnablePush());
		// Audio recording was never set, so true here is the default a new BeanCam is saved with.
		assertTrue(back.isDevAudioRecEnabled());
		assertTrue(back.isDevRGBLedClsBugEnb());

		BeanMediaRec shot = new BeanMediaRec();
		shot.SetupNewImageSnapshotJPG("/x/a.jpg", back);
		BeanMediaRec rec = new BeanMediaRec();
		rec.SetupNewRecordAsf("/x/b.mp4", back);
		db.insertMediaRec(shot);
		db.insertMediaRec(rec);
		// Of the snapshot and the recording, only the snapshot comes back, so by this count of 1,
		// type 0 selects snapshots.
		c = db.queryMediaRecords(0, back.getID());
		assertEquals(1, c.getCount());
		c.moveToFirst();
		BeanMediaRec shotBack = BeanMediaRec.ReadMediaRecFromDB(c);
		c.close();
		assertEquals("/x/a.jpg", shotBack.getMediaPath());
		assertEquals(back.getID(), shotBack.getCamID());
		assertEquals(1, shotBack.getStatus());

		BeanAlamRec alm = new BeanAlamRec();
		String time = BeanAlamRec.TransCTimeIntToTimeStr(1700000000, false);
		alm.setCamID(back.getID());
		alm.setAlmtime(time);
		alm.setAlmType(6);
		alm.setAlmMsg("PIR");
		alm.setUID(back.getUID());
		assertTrue(alm.isNewRecord());
		alm.setAlmID((int) db.saveAlarm(alm));
		BeanAlamRec found = db.findAlarm(back.getID(), time, 6);
		// Found again, the alarm is still new because nothing marked it read; saving it after
		// SetRecordReaded is what flips isNewRecord.
		assertTrue(found.isNewRecord());
		found.SetRecordReaded(true);
		db.saveAlarm(found);
		assertFalse(db.findAlarm(back.getID(), time, 6).isNewRecord());
		// Same camera and time but type 7 matches no row, so the result is null.
		assertNull(db.findAlarm(back.getID(), time, 7));
	}

	@Test
	public void dataClassHelpersOverTheirEdges()
	{
		// By these asserts the first character of a key gives its type and the next three its
		// active days, so 2030 gives type 2 and 30 days. An unknown type 4, a last group one
		// short, or a dash out of place all give -1.
		assertEquals(2, P2PDataCloudKeyInfor.getKeyType("2030-AB12-CD34-EF56"));
		assertEquals(30, P2PDataCloudKeyInfor.getKeyActiveDays("2030-AB12-CD34-EF56"));
		assertEquals(-1, P2PDataCloudKeyInfor.getKeyType("4030-AB12-CD34-EF56"));
		assertEquals(-1, P2PDataCloudKeyInfor.getKeyType("2030-AB12-CD34-EF5"));
		assertEquals(-1, P2PDataCloudKeyInfor.getKeyActiveDays("2030AB12-CD34-EF56-"));

		P2PDataAlarmConfig alarm = new P2PDataAlarmConfig();
		alarm.setAlarmIOSet(2, true);
		assertEquals(2, alarm.GetAlarmIOInputSet());
		assertTrue(alarm.isAlarmOutChecked());
		alarm.AlarmIOSet = 0x13;	// an input mode the screen does not know reads as off
		assertEquals(0, alarm.GetAlarmIOInputSet());
		assertTrue(alarm.isAlarmOutChecked());
	}

	static File writeImage(String name, Bitmap b, Bitmap.CompressFormat fmt) throws IOException
	{
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(fmt, 90, out);
		}
		return f;
	}

	/** A thumbnail far smaller than its picture loads; odd-sized and top-down pictures convert. */
	@Test
	public void smallThumbnailsAndOddOrTopDownPicturesLoadAndConvert() throws IOException
	{
		File strip = writeImage("strip.jpg", Bitmap.createBitmap(9000, 60, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG);
		assertNotNull(BitmapCache.loadBitmap(strip.getPath(), 80, 80));

		File png = writeImage("odd.png", Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);
		assertTrue(JpegYuvTools.convertToYuvFile(png.getPath(), RuntimeEnvironment.getApplication()));

		// a 2x2 24-bit BMP whose rows are stored top-down: its height is written as -2
		ByteBuffer bmp = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
		// File header: the total size 70 is 14 bytes of this header, 40 of the info header and 16
		// of pixels, which start at offset 54.
		bmp.put((byte) 'B').put((byte) 'M').putInt(70).putInt(0).putInt(54);
		// Info header: width 2, height -2, 1 plane, 24 bits, no compression, and 16 pixel bytes,
		// as each 6-byte row is padded to 8, times 2 rows. The pixels stay zero as allocated.
		bmp.putInt(40).putInt(2).putInt(-2).putShort((short) 1).putShort((short) 24).putInt(0).putInt(16);
		File top = new File(RuntimeEnvironment.getApplication().getCacheDir(), "top.bmp");
		Files.write(top.toPath(), bmp.array());
		assertTrue(JpegYuvTools.convertToYuvFile(top.getPath(), RuntimeEnvironment.getApplication()));
	}
}

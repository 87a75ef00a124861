/*
 * Launches the app through AppHost and lets 3000 ms of app time pass so the splash hands over to
 * the device list. It then prints the screen's texts and renders the window into a PNG.
 * AppHost.reset at the end leaves the shared host empty for whatever runs next.
 */
package com.zenvonia.BaseESNApp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not a test: starts the app in Robolectric as its host would, runs it
 * through the splash to the device list, prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		MainActivity main = AppHost.start();
		AppHost.run(3000);
		View decor = main.getWindow().getDecorView();
		System.out.println("Screen texts: " + AppHost.texts(decor));
		// The window is measured and laid out at exactly 480x800 by hand, so it fills the bitmap
		// of that size it is drawn into.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		AppHost.reset();
	}
}

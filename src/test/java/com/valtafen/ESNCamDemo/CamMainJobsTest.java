/*
 * Drives the phone-camera screen under Robolectric. Each test launches CamMainActivity, calls the
 * preview surface's created callbacks by hand and then inspects the Camera that CameraManager
 * holds, read by reflection. One test checks that a running preview and an AppHost.reset release
 * the camera; the other installs a Camera shadow whose open() throws and checks the on-screen
 * failure text.
 */
package com.valtafen.ESNCamDemo;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.zenvonia.BaseESNApp.AppHost;
import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The phone as a camera: preview through CameraManager, frames through CameraHandler (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class CamMainJobsTest
{
	@After
	public void tearDown()
	{
		AppHost.reset();
	}

	/**
	 * Reads CameraManager's private camera field. The result is null both before a camera is
	 * opened and after it is released, and the tests assert on exactly that.
	 */
	static Camera openCamera() throws ReflectiveOperationException
	{
		Field f = CameraManager.class.getDeclaredField("camera");
		f.setAccessible(true);
		return (Camera) f.get(CameraManager.getInstance());
	}

	@Test
	public void phoneCameraPreviewSendsFramesUntilPaused() throws Exception
	{
		AppHost.reset();
		CamMainActivity main = AppHost.launch(CamMainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CamMainActivity.class));
		assertEquals(0, main.devStatus);	// DEVGetDevStatus: the device side is not serving
		SurfaceView sv = main.findViewById(R.id.vwCam);
		// The fake holder never calls its callbacks by itself, so surfaceCreated is sent to each
		// registered one; that is what starts the preview.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);

		Camera cam = openCamera();
		assertNotNull(cam);
		ShadowCamera sc = shadowOf(cam);
		assertTrue(sc.isPreviewing());
		assertSame(holder, sc.getPreviewDisplay());

		// 640 × 480 × 3 / 2 = 460800 bytes, the size of one NV21 frame at that resolution.
		sc.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);	// one frame, handed to the device server
		AppHost.run(100);

		AppHost.reset();	// pause: the camera is let go
		assertTrue(sc.isReleased());
		assertNull(openCamera());
	}

	/** A camera that another app holds: Camera.open fails as on a device. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera
	{
		@Implementation
		protected static Camera open()
		{
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void busyPhoneCameraIsReportedOnScreen() throws Exception
	{
		AppHost.reset();
		CamMainActivity main = AppHost.launch(CamMainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CamMainActivity.class));
		SurfaceView sv = main.findViewById(R.id.vwCam);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);

		assertNull(openCamera());
		assertEquals(main.getString(R.string.str_oper_failed),
				((TextView) main.findViewById(R.id.lbCamStu)).getText().toString());
	}
}

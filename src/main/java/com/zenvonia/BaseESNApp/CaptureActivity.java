/*
 * Scans QR codes by running a loop across two threads. The main thread asks CameraManager for a
 * preview frame and has it delivered to decodeHandler on a background thread. That thread decodes
 * the frame and either posts the text back to the main thread or asks it for the next frame, so
 * only one frame is in flight at a time. onResume builds the decode thread and starts scanning
 * once a surface exists; onPause drops pending requests, closes the camera and quits the thread.
 * surfaceReady carries the surface state across pause and resume.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.zenvonia.p2pComm.camera.CameraManager;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR scanner. Shows the camera preview under a ViewfinderView, decodes preview frames on a
 * background thread and finishes with RESULT_OK and the text in the extra "bar_code".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Messages between the two handlers: main asks for a frame with MSG_NEXT_FRAME, the decode
	 * thread receives it as MSG_DECODE, and a hit returns to main as MSG_RESULT.
	 */
	private static final int MSG_NEXT_FRAME = 1;
	private static final int MSG_DECODE = 2;
	private static final int MSG_RESULT = 3;

	private SurfaceView surfaceView;
	private ViewfinderView viewfinderView;
	/**
	 * One reader shared by all frames; only the decode thread uses it after onCreate has set its
	 * hints.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * True while the surface exists; surfaceCreated sets it and surfaceDestroyed clears it.
	 */
	private boolean surfaceReady = false;
	private HandlerThread decodeThread;
	/**
	 * Replaced in every onResume by a handler on the new thread's looper.
	 */
	private Handler decodeHandler;

	/** Asks for frames and takes the result on the main thread. */
	private final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_NEXT_FRAME) {
				// The frame is addressed to decodeHandler, so decoding never runs on the main
				// thread.
				CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
			} else if (msg.what == MSG_RESULT) {
				// setResult and finish run here on the main thread, not on the decode thread.
				setResult(RESULT_OK, new Intent().putExtra("bar_code", (String) msg.obj));
				finish();
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which follows in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		CameraManager.init(getApplication());

		FrameLayout root = new FrameLayout(this);
		surfaceView = new SurfaceView(this);
		viewfinderView = new ViewfinderView(this, null);
		root.addView(surfaceView);
		root.addView(viewfinderView);
		setContentView(root);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// The reader reports possible result points through this callback, which is given the
		// viewfinder.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ScanResultForwarder(viewfinderView));
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread on each resume, because onPause quits the previous one.
		decodeThread = new HandlerThread("QRDecode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The frame bytes arrive in obj, with the width in arg1 and the height in arg2.
				String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				// A hit goes to main as MSG_RESULT. A miss asks main for the next frame, so
				// scanning continues until a code is read or the activity pauses.
				if (text != null)
					mainHandler.obtainMessage(MSG_RESULT, text).sendToTarget();
				else
					mainHandler.sendEmptyMessage(MSG_NEXT_FRAME);
				return true;
			}
		});

		// A surface kept over a pause gets no new surfaceCreated, so start directly.
		if (surfaceReady)
			startScan(surfaceView.getHolder());
		else
			surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onPause() {
		// Drops a frame request that main has not yet handled, so none goes to the camera after it
		// closes.
		mainHandler.removeMessages(MSG_NEXT_FRAME);
		CameraManager.get().closeCamera();
		decodeThread.quit();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Prevents a second start when onResume has already started on a surface that was kept.
		if (surfaceReady)
			return;
		surfaceReady = true;
		startScan(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated instead of starting directly.
		surfaceReady = false;
	}

	/**
	 * Without a camera the activity ends as cancelled.
	 */
	private void startScan(SurfaceHolder holder) {
		try {
			CameraManager.get().openCamera(holder);
		} catch (IOException | RuntimeException e) {
			finish();
			return;
		}
		viewfinderView.invalidate();
		// The first MSG_NEXT_FRAME starts the frame loop.
		mainHandler.sendEmptyMessage(MSG_NEXT_FRAME);
	}

	/**
	 * Decodes the scan square of an NV21 preview frame. Returns the text, or null when no code is
	 * found.
	 */
	public String decode(byte[] data, int width, int height) {
		// The scan square in frame coordinates; the source is cropped to it, so only that area is
		// decoded.
		Rect rect = CameraManager.get().getFramingRectInPreview(width, height);
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
				rect.left, rect.top, rect.width(), rect.height(), false);
		try {
			// decodeWithState keeps the hints set in onCreate, whereas decode(image) would clear
			// them.
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// ReaderException covers not-found, checksum and format errors alike; all count as no
			// code in this frame.
			return null;
		} finally {
			// Runs after every frame, hit or miss, so no reader state carries over to the next
			// frame.
			reader.reset();
		}
	}
}

/*
 * Holds one shared wrapper around the phone's back camera. init creates it, openCamera binds a
 * preview surface, and requestPreviewFrame hands single NV21 frames to a Handler. The framing
 * methods give a centred square, on screen and in frame coordinates, for the scan area. The open
 * Camera is shared state: frame requests and the screen rectangle do nothing while it is closed,
 * so openCamera must run first and closeCamera releases it.
 */
package com.zenvonia.p2pComm.camera;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Singleton around the phone's back camera: opens it on a preview surface, hands single preview
 * frames to a Handler and gives the centred scan square. get() and getInstance() are the same.
 */
public final class CameraManager {

    /** Set by the phone-as-camera demo before init. */
    public static boolean enabled = false;

    /**
     * Stays null until init runs, so get() and getInstance() return null before that.
     */
    private static CameraManager instance = null;

    /**
     * Keeping the Application, not an Activity, means the static singleton holds no screen in
     * memory.
     */
    private final Application context;
    private Camera camera = null;
    private Camera.Size previewSize;

    private CameraManager(Application context) {
        this.context = context;
    }

    /**
     * Creates the singleton on the first call; later calls keep it.
     */
    public static void init(Application context) {
        // The first context passed wins. Later calls with another context do not change it.
        if (instance == null)
            instance = new CameraManager(context);
    }

    public static CameraManager get() {
        return instance;
    }

    public static CameraManager getInstance() {
        return instance;
    }

    /**
     * Opens the back camera, shows its preview on the holder's surface and starts it. In portrait
     * the preview is turned 90 degrees to stand upright.
     */
    public void openCamera(SurfaceHolder holder) throws IOException {
        // A camera that is already open is reused, so a second call only moves the preview to the
        // new surface.
        if (camera == null) {
            // Camera.open() gives null on a phone with no back-facing camera, which the next line
            // turns into an IOException.
            camera = Camera.open();
            if (camera == null)
                throw new IOException("no back camera");
        }
        camera.setPreviewDisplay(holder);
        // setDisplayOrientation turns only the on-screen preview. Frames handed to the callback
        // keep the sensor's orientation.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            camera.setDisplayOrientation(90);
        // The size is kept for the frame callback, which reports it with every frame.
        previewSize = camera.getParameters().getPreviewSize();
        camera.startPreview();
    }

    public void closeCamera() {
        if (camera != null) {
            // The preview is stopped before release. Clearing the field lets the next openCamera
            // open the camera again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The next preview frame goes to handler as message what, with the NV21 bytes in obj and
     * the frame's width and height in arg1 and arg2. Does nothing while the camera is closed.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera == null)
            return;
        // A one-shot callback delivers a single frame, so the caller must ask again for each frame
        // it wants.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                // This runs with the preview size read at open time, so arg1 and arg2 describe the
                // bytes in obj.
                handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget();
            }
        });
    }

    /**
     * The scan square centred on the screen, or null while the camera is closed.
     */
    public Rect getFramingRect() {
        if (camera == null)
            return null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the full screen size, so the square is in screen pixels.
        return centredSquare(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The scan square in a preview frame of the given size. The preview fills the screen, so
     * this is the part of the frame that lies under getFramingRect().
     */
    public Rect getFramingRectInPreview(int width, int height) {
        return centredSquare(width, height);
    }

    /**
     * Five eighths of the shorter side; 1080 x 1920 gives a 675 px square at (202, 622).
     */
    private static Rect centredSquare(int width, int height) {
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}

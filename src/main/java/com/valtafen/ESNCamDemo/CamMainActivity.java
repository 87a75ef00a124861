/*
 * Shows a camera preview on a surface view and reports camera-open failures in a status label.
 * Opening the camera waits for the surface: onResume starts the preview at once if the surface
 * already exists, and otherwise registers the activity as surface callback so that surfaceCreated
 * starts it. The surfaceReady flag carries that state between the lifecycle and surface callbacks.
 * onPause stops the preview handler and closes the camera, so each resume opens it again.
 */
package com.valtafen.ESNCamDemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.camera.CameraManager;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.io.IOException;

public class CamMainActivity extends Activity implements SurfaceHolder.Callback {
    private TextView lbMsg;
    public static CamMainActivity activeInstance = null;
    private CameraHandler previewHandler;
    public int devStatus = 0;

    void initialize() {

    }

    void prepare() {
    }

    void releaseResources() {
    }

    void teardown() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_main);

        // CameraManager is set up here, before onResume can call openCamera.
        CameraManager.enabled = true;
        CameraManager.init(getApplication());


        initialize();
        prepare();
        // Static reference to the running activity, cleared again in onDestroy.
        activeInstance = this;
        lbMsg = (TextView)findViewById(R.id.lbCamStu);
        // Read once at creation and not refreshed by this class.
        devStatus = nvcP2PComm.DEVGetDevStatus();

    }

    @Override
    public void surfaceChanged(
            SurfaceHolder holder,
            int format,
            int width,
            int height
    ) {

    }

    @Override
    protected void onDestroy() {
        activeInstance = null;
        releaseResources();
        teardown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (previewHandler != null) {
            previewHandler.quit();
            // Nulled so the next startPreview builds a new handler instead of reusing the quit
            // one.
            previewHandler = null;
        }
        // The camera is closed on every pause and reopened in onResume.
        CameraManager.getInstance().closeCamera();
    }

    private boolean surfaceReady;

    @Override
    protected void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = ((SurfaceView)findViewById(R.id.vwCam)).getHolder();
        if (surfaceReady) {
            startPreview(surfaceHolder);
        } else {
            // Wait for the surface to be created before opening the camera
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice if the surface is reported created again.
        if (surfaceReady)
            return;
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Makes the next onResume wait for a new surface rather than use the destroyed one.
        surfaceReady = false;
    }

    private void startPreview(SurfaceHolder holder) {
        // On failure (camera busy or not allowed) no handler is created, no preview starts and
        // the status line says so.
        try {
            CameraManager.getInstance().openCamera(holder);
        } catch (IOException e) {
            lbMsg.setText(R.string.str_oper_failed);
            return;
        } catch (RuntimeException e) {
            lbMsg.setText(R.string.str_oper_failed);
            return;
        }
        // Clears any earlier failure message once the camera opens.
        lbMsg.setText("");
        if (previewHandler == null) {
            previewHandler = new CameraHandler(this);
        }

    }
}

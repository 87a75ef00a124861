/*
 * Runs on the activity's main looper and starts itself: the constructor requests the first frame,
 * and each handled frame requests the next. Stopping the chain therefore needs both the running
 * flag and the removeMessages call in quit.
 */
package com.valtafen.ESNCamDemo;

import android.os.Handler;
import android.os.Message;

import com.zenvonia.p2pComm.camera.CameraManager;
import com.zenvonia.p2pComm.nvcP2PComm;

/**
 * Preview loop of CamMainActivity: asks the camera for one preview frame at a time and sends
 * each to the P2P device server as video, until quit().
 */
final class CameraHandler extends Handler {

    private static final int MSG_FRAME = 1;

    private boolean running = true;

    CameraHandler(CamMainActivity activity) {
        super(activity.getMainLooper());
        CameraManager.getInstance().requestPreviewFrame(this, MSG_FRAME);
    }

    @Override
    public void handleMessage(Message msg) {
        // Returning here also skips the next request, which is what ends the chain.
        if (msg.what != MSG_FRAME || !running)
            return;
        nvcP2PComm.DEVSendVideoFrameData((byte[]) msg.obj, msg.arg1, msg.arg2);
        // The next frame is requested only after this one was handed over, so two deliveries never
        // overlap.
        CameraManager.getInstance().requestPreviewFrame(this, MSG_FRAME);
    }

    /**
     * Stops the loop; a frame still on its way is dropped.
     */
    void quit() {
        running = false;
        removeMessages(MSG_FRAME);
    }
}

/*
 * Wraps a GLSurfaceView around a SceneRenderer and feeds it video. It asks for OpenGL ES 2 with
 * 8-bit RGBA and a 16-bit depth buffer, and draws only on request once attached. decodeFrame
 * either binds the device to the renderer handle and decodes natively, or passes NAL data to the
 * VideoTexture decoder with a GLESSnapshotMaker that records frames. pushFrame queues ready-made
 * buffers, and saveSnapshot follows the same path choice as decodeFrame.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.BitmapCache;
import com.zenvonia.p2pComm.tools.JpegYuvTools;

public class GLESMySurface extends GLSurfaceView {
    int clearColor = Color.WHITE;
    boolean yuvMode = false;
    /**
     * The renderer is package-private; GLESMyCamView reads and changes its handle, mode and scale
     * directly.
     */
    SceneRenderer renderer = null;
    /**
     * Set through setVideoSize before decoding. A width under 700 selects the native path, and the
     * decoder path rejects either size under 20.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;
    /**
     * Holds the device id from the last native-path decodeFrame, for saveSnapshot's native call.
     */
    private int lastDeviceId = 0;

    public GLESMySurface(Context context) {
        super(context);
        initRenderer();
    }

    public GLESMySurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderer();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In this mode nothing is drawn until a frame is requested, so every accepted frame calls
        // requestFrame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }


    private void initRenderer() {
        // The client version and config chooser must be set before setRenderer, which
        // GLSurfaceView enforces with IllegalStateException. An exception from the chooser is only
        // printed.
        setEGLContextClientVersion(2);
        try {
            this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The renderer starts with camera type 0; setMode changes it later.
        this.renderer = new SceneRenderer(this, 600, 800);
        this.renderer.setCameraType(0);
        this.setRenderer(this.renderer);
    }

    public final void requestFrame() {
        this.renderer.requestFrame();
    }

    public final int getHandle() {
        return this.renderer.handle;
    }

    public final void setHandle(int handle) {
        this.renderer.handle = handle;
    }

    public final void setMode(int mode) {
        this.renderer.setCameraType(mode);
    }

    public final void setYuvMode(boolean yuvMode) {
        this.yuvMode = yuvMode;
    }

    public final void setClearColor(int c) {
        this.clearColor = c;
    }

    /**
     * Clearing frameReady first makes isReady false until the next accepted frame.
     */
    public final void resetVideo() {
        this.renderer.frameReady = false;
        nvcP2PComm.VRNDResetVideo(this.renderer.handle);
    }

    public final boolean isReady() {
        return this.renderer.frameReady;
    }

    /**
     * The native video is reset first, and then the texture's decoder is stopped if one exists.
     */
    public final void release() {
        this.resetVideo();
        if (this.renderer.videoTexture != null) {
            VideoTexture texture = this.renderer.videoTexture;
            if (texture.decoder != null) {
                texture.decoder.stopDecoder(true, true);
            }
        }
    }

    public final boolean saveSnapshot(String path) {

        BitmapCache.removeCache(path);
        // The native snapshot uses the device id that decodeFrame last stored in lastDeviceId.
        if (this.useDirectPath()) {
            boolean writeSuc = nvcP2PComm.saveP2PDevSnapshot(this.lastDeviceId, path, 4) == 0;
            if (writeSuc) {
                JpegYuvTools.convertToYuvFile(path, this.getContext());
            }
            return writeSuc;
        } else {
            return this.renderer.videoTexture.takeSnapshot(path);
        }
    }

    public final int getFrameCount() {
        VideoTexture texture = this.renderer.videoTexture;
        // The count stays 0 until the surface has its video texture and the first accepted frame
        // creates the snapshotter.
        return texture == null || texture.snapshotter == null ? 0 : texture.snapshotter.runCounter;
    }

    public final void setVideoSize(int w, int h) {
        this.videoWidth = w;
        this.videoHeight = h;
    }

    /**
     * Frames that arrive before the surface is ready are dropped. Adds to the queue are
     * synchronized on the queue itself.
     */
    public final void pushFrame(byte[] cvntRGB) {
        if (this.renderer.surfaceReady) {
            SceneRenderer sceneRenderer = this.renderer;
            synchronized (sceneRenderer.imageQueue) {
                sceneRenderer.imageQueue.add(cvntRGB);
            }

            sceneRenderer.imageQueueEnabled = true;
            sceneRenderer.frameReady = true;
            sceneRenderer.requestFrame();
        }
    }

    // Small videos, or a failed decoder, go through the native render path
    private boolean useDirectPath() {
        // Widths below 700 px, no video texture or decoder yet, or a decoder error, take the
        // native path.
        return videoWidth < 700 || renderer.videoTexture == null || renderer.videoTexture.decoder == null
                || renderer.videoTexture.decoder.decodeError;
    }

    /**
     * Returns false when the texture is missing or the surface is not ready. The native path
     * returns true even when no frame comes out; only a result of 1 marks the frame ready and
     * requests a draw.
     */
    public final boolean decodeFrame(byte[] nalBuff, int nalDataSize, int deviceId) {
        if (renderer.videoTexture == null || !renderer.surfaceReady) {
            return false;
        }
        if (this.useDirectPath()) {
            lastDeviceId = deviceId;
             nvcP2PComm.VRNDBindCamYUVTextureRender(deviceId, this.renderer.handle);
             if (nvcP2PComm.P2PDevSnapshotFrameDec(deviceId, this.videoWidth, this.videoHeight, nalBuff, 0) == 1){
                 renderer.frameReady = true;
                 renderer.requestFrame();
             }
            return true;
        } else {
            VideoTexture texture = this.renderer.videoTexture;
            int width = this.videoWidth;
            int height = this.videoHeight;
            // Needs a non-empty buffer, a decoder, a surface and a size of at least 20 by 20. The
            // snapshotter is created with the first frame's device id, and each frame is added to
            // it before decoding.
            if (nalBuff.length > 0 && texture.decoder != null && texture.surface != null && width >= 20 && height >= 20) {
                if (texture.snapshotter == null) {
                    texture.snapshotter = new GLESSnapshotMaker(texture, deviceId);
                }
                texture.snapshotter.addFrame(nalBuff, width, height, deviceId);
                if (texture.decoder == null) {
                    texture.initialize();
                }
                texture.decoder.decodeNal(nalBuff, width, height);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reads the first two bytes, so the buffer must hold at least two bytes or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static boolean isBlank(byte[] buff) {
        return buff[0] == 0 || buff[1] == 0;
    }

    /**
     * Only acts in front-camera mode.
     */
    public final void switchVrMode() {
        if( renderer.frontCamera )
            nvcP2PComm.VRNDSwitchVRMode(this.renderer.handle);
    }

    public final void zoomIn(float f) {
        if( renderer.frontCamera )
            this.renderer.setScaleFactor(1.5F);
    }

}

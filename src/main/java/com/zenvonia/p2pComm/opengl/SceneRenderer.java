/*
 * GLSurfaceView renderer that passes surface lifecycle, drawing, scaling and scrolling to native
 * nvcP2PComm functions keyed by handle. When enableVideo is set, onSurfaceCreated builds a
 * VideoTexture whose frame callback raises pendingTextureUpdates; onDrawFrame then latches one
 * video frame per draw on the GL thread. Byte arrays placed in imageQueue are uploaded as textures
 * during drawing when imageQueueEnabled is true.
 */
package com.zenvonia.p2pComm.opengl;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public final class SceneRenderer implements  GLSurfaceView.Renderer {

	/**
	 * Passed to every native call; -1 until the owner assigns one.
	 */
	public int handle = -1;
	public int mode = 0;
	
	/**
	 * Static, so it applies to every renderer; it must be set before onSurfaceCreated for video to
	 * be set up.
	 */
	public static boolean enableVideo = false;

	
	public VideoTexture videoTexture=null;

	public GLESMySurface glSurface;
	
	boolean frontCamera = false;
    public SceneRenderer(GLESMySurface view, int w,int h) {
        glSurface = view;
        // Replaced by the real size in onSurfaceChanged.
        viewWidth = 600;
        viewHeight = 800;
        surfaceReady = false;
        imageQueue = new LinkedList();
    }
	
    final void setCameraType(int cameraType) {
    	frontCamera = cameraType != 0;
    	nvcP2PComm.VRNDSetupCameraType(handle, cameraType);
    }
    
    boolean surfaceReady = false;

    boolean frameReady = false;

    volatile int pendingFrames = 0;

	/**
	 * Raised by VideoTexture.onFrameAvailable and lowered here on the GL thread.
	 */
	volatile int pendingTextureUpdates = 0;
	
    @Override
    public final void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
    	int clearColor = glSurface.clearColor;
        // Color channels of 0 to 255 are scaled to 0.0 to 1.0; alpha is always 1.
        GLES20.glClearColor(Color.red(clearColor)/255.0f,  Color.green(clearColor)/255.0f,  Color.blue(clearColor)/255.0f, 1.0f);
        
        nvcP2PComm.VRNDonSurfaceCreated(handle);
        
        // Created only once; later surface creations keep the existing texture and decoder.
        if (enableVideo && videoTexture == null) {
	    	videoTexture = new VideoTexture(glSurface);
	    	videoTexture.initialize();
        }

        surfaceReady = true;
    }
    private int viewWidth,viewHeight;
    @Override
    public final void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        
        nvcP2PComm.VRNDonSurfaceChanged(handle, width, height);
    }

    public List imageQueue;
	boolean imageQueueEnabled = false;
	
    @Override
    public final void onDrawFrame(GL10 g10)
    {
        // Only one updateTexImage runs per draw; if two frames arrived, the second is latched on
        // the next draw.
        if (pendingTextureUpdates > 0) {
        	pendingTextureUpdates--;
        	videoTexture.surfaceTexture.updateTexImage();
        }
    	
        if (imageQueueEnabled) {
	        // The list is drained while holding its own monitor, so threads that add to it must
	        // lock the same object.
	        synchronized (imageQueue) {
	        	while ( imageQueue.size() > 0) {
	            	byte[] bitmapData = (byte[])imageQueue.get(0);
	    			imageQueue.remove(0);

		        	int textureId = TextureLoader.loadBitmapTexture(bitmapData, imageTextureId);

					// A negative id means the upload failed; it is not passed to native code and the
					// texture kept so far is used for the next upload.
					if ( textureId >= 0) {
						imageTextureId = textureId;
						nvcP2PComm.VRNDUpdateImageTextureShow(handle, 
					    		imageTextureId, TextureLoader.imageWidth, TextureLoader.imageHeight);
					}
					
		            frameReady = true;
	            }
	        }
		}

    	nvcP2PComm.VRNDonDrawFrame(handle);
    }
    
    private int imageTextureId = 0;

    /**
     * pendingFrames is reset on each request.
     */
    public final void requestFrame() {
        pendingFrames = 0;
        glSurface.requestRender();
    }
    
    public final void setScaleFactor(float scale)
    {
        	
    nvcP2PComm.VRNDsetScaleFactor(handle, scale);

    	glSurface.renderer.requestFrame();
    }
	

	public final void scroll(float dx, float dy)
	{
		nvcP2PComm.VRNDonScroll(handle, dx, dy);
			
		glSurface.renderer.requestFrame();
	}

}

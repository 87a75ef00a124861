/*
 * Connects H264Decoder output to OpenGL. initialize creates a texture, wraps it in a
 * SurfaceTexture and Surface, and gives that Surface to a new decoder. Each decoded frame then
 * calls onFrameAvailable, which only counts the frame and asks SceneRenderer to draw, so
 * updateTexImage runs on the GL thread. initialize issues GL calls, so it must run with a current
 * GL context, as in onSurfaceCreated.
 */
package com.zenvonia.p2pComm.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.LogUtil;

import java.util.LinkedList;

public final class VideoTexture implements SurfaceTexture.OnFrameAvailableListener {
    H264Decoder decoder = null;
    GLESMySurface glView;
	public VideoTexture(GLESMySurface view) {
    	this.glView =  view;
    }
	
	GLESSnapshotMaker snapshotter = null;
	
	/**
	 * Returns false only when no decoder exists afterwards. Once a decoder exists, further calls
	 * change nothing.
	 */
	public final boolean initialize() {
		boolean result = true;
    	if (decoder == null) {

            if (textureId < 0) {
                textureId =  TextureLoader.createTexture();
                
                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
                
                TextureLoader.checkGlError("H264_Setup TextureID");
                
                LogUtil.logError("H264", "OES_TExture ID" +  textureId);
            }

            if (surfaceTexture == null) {
            	surfaceTexture = new SurfaceTexture( textureId );
            	surface = new Surface(surfaceTexture);
            }
            surfaceTexture.setOnFrameAvailableListener( this );

            if (surface != null) {
	        	if (decoder == null) {
	        		decoder = new H264Decoder();
	        	} 
	        	
	        	// yuvMode is passed as forceDefault, so in that mode the decoder uses built-in
	        	// parameter sets without waiting.
	        	decoder.setSurface(surface, glView.yuvMode);
            }
        }
    	
    	if (decoder == null) {
    		result = false;
    	}

    	return result;
    }

	/**
	 * -1 means no GL texture has been created yet.
	 */
	int textureId = -1;

	public SurfaceTexture surfaceTexture = null;
    public Surface surface = null;
    
    /**
     * Returns false when no snapshotter is set. The frames are copied under their lock, so the
     * background task works on its own list rather than on frames. runCounter counts started
     * tasks.
     */
    public final boolean takeSnapshot(String strFile) {
    	boolean result = false;
    	if (this.snapshotter != null) {
    		GLESSnapshotMaker snapshotter = this.snapshotter;
    		synchronized (snapshotter.frames) {
    			// Work on a copy of the frames in a background thread
    			LinkedList list = new LinkedList<>(snapshotter.frames);
    			snapshotter.prependParameterSets(list);
    			GLESSnapshotMaker.SnapshotTask task = snapshotter.new SnapshotTask(list, snapshotter, strFile,
    					snapshotter.width, snapshotter.height, snapshotter.decoderHandle);
    			new Thread(task, "Snpshot").start();
    			snapshotter.runCounter++;
    			result = true;
    		}
    	}
    	return result;
    }
    
	@Override
	public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
		SceneRenderer gl = glView.renderer;
		gl.pendingTextureUpdates++;

		nvcP2PComm.VRNDUpdateExtTextureShow(
				gl.handle 
				, gl.videoTexture.textureId, 
				gl.glSurface.videoWidth, gl.glSurface.videoHeight);
		
		gl.requestFrame();
		gl.frameReady = true;
	}



}

/*
 * Buffers incoming H.264 NAL units and turns them into JPEG snapshots. addFrame keeps a rolling
 * list of frames for the current resolution and captures SPS and PPS units until both are known.
 * It also cuts the backlog when an IDR frame arrives, all while holding the list's own monitor. A
 * SnapshotTask first hands its frames to the native decoder in nvcP2PComm and, if that save fails,
 * calls takeSnapshot, which decodes the same frames with H264Decoder into a SurfaceTexture owned
 * by an off-screen EGL pbuffer. EglOffscreenSurface waits for decoded output, ShaderRenderer draws
 * the latest image flipped into the pbuffer, and the pixels are read back, compressed to JPEG and
 * passed to JpegYuvTools. The GL steps must run on the thread that built the EglOffscreenSurface,
 * since its constructor makes the context current there.
 */
package com.zenvonia.p2pComm.opengl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.JpegYuvTools;
import com.zenvonia.p2pComm.tools.LogUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

public final class GLESSnapshotMaker {
    private VideoTexture videoTexture;
    /**
     * Lowered by decrementRunCounter when a SnapshotTask finishes, and kept from going below zero.
     */
    volatile int runCounter = 0;
    /**
     * Resolution of the frames now buffered; a different size arriving in addFrame empties the
     * buffer and forgets the parameter sets.
     */
    int width = 0;
    int height = 0;
    /**
     * Native decoder handle from the most recent addFrame call.
     */
    int decoderHandle = 0;
    /**
     * Raw NAL units, oldest first; addFrame locks on this list while it changes it.
     */
    public List frames;
    /**
     * Parameter sets captured by addFrame and put in front of a frame list by
     * prependParameterSets; null until seen and cleared when the resolution changes.
     */
    private byte[] ppsData = null;
    private byte[] spsData = null;
    private volatile boolean running = false;

    public GLESSnapshotMaker(VideoTexture videoTexture, int decoderHandle) {
        this.videoTexture = videoTexture;
        this.decoderHandle = decoderHandle;
        this.frames = new LinkedList();
    }

    /**
     * Drops the oldest frames until at most 32 remain; addFrame calls it under the list lock just
     * before appending an IDR frame, so a long backlog becomes 32 old frames plus the new IDR.
     */
    private void trimFrames() {
        while(this.frames.size() > 32) {
            this.frames.remove(0);
        }

    }

    /**
     * Each unit is expected to begin with a four-byte start code, so byte 4 is the NAL header
     * whose low five bits give the type; for example a header byte of 0x67 gives 0x67 & 31 = 7, an
     * SPS.
     */
    public final void addFrame(byte[] frame, int width, int height, int decoderHandle) {
        synchronized(this.frames) {
            // A new resolution discards everything buffered, including SPS and PPS, because those
            // sets describe the old stream.
            if (width != this.width || height != this.height) {
                this.frames.clear();
                this.width = width;
                this.height = height;
                this.spsData = null;
                this.ppsData = null;
            }

            this.decoderHandle = decoderHandle;
            // Only short units of 5 to 120 bytes are checked, and only while one of the two sets
            // is still missing, so once both are held, later SPS or PPS units at the same
            // resolution do not replace them.
            if ((this.spsData == null || this.ppsData == null) && frame.length >= 5 && frame.length <= 120) {
                // NAL unit type: 7 = SPS, 8 = PPS
                int frameType = frame[4] & 31;
                if (frameType == 7) {
                    this.spsData = frame;
                    LogUtil.logWarning("ESNLog", "m_SPS Get " + frame.length);
                } else if (frameType == 8) {
                    LogUtil.logWarning("ESNLog", "m_PPS Get " + frame.length);
                    this.ppsData = frame;
                }
            }

            // NAL unit type 5 = IDR frame
            if ((frame[4] & 31) == 5) {
                this.trimFrames();
            }

            this.frames.add(frame);
            // Exactly one frame is added per call, so dropping a single oldest entry brings the
            // list back to 128 when it was at 128 before.
            if (this.frames.size() > 128) {
                this.frames.remove(0);
            }

        }
    }

    /**
     * Makes a list decodable from its start by putting the stored SPS and PPS in front unless the
     * list already holds both. Units of 5 to 119 bytes are scanned for types 7 and 8, and the scan
     * returns as soon as both have been seen. Otherwise the PPS is inserted at index 0 first and
     * then the SPS at index 0, so the list begins SPS, PPS, then the original frames; a stored set
     * that is still null is skipped. A list holding only one of the two still gets both stored
     * sets inserted.
     */
    final void prependParameterSets(List frames) {
        boolean hasPpsData = false;
        boolean hasSpsData = false;

        for(int i = 0; i < frames.size(); ++i) {
            byte[] frame = (byte[])frames.get(i);
            if (frame.length > 4 && frame.length < 120) {
                int frameType = frame[4] & 31;
                if (frameType == 7) {
                    hasSpsData = true;
                } else if (frameType == 8) {
                    hasPpsData = true;
                }

                if (hasPpsData && hasSpsData) {
                    return;
                }
            }
        }

        if (this.ppsData != null) {
            frames.add(0, this.ppsData);
        }

        if (this.spsData != null) {
            frames.add(0, this.spsData);
        }

    }

    /**
     * Extra calls leave the count at 0.
     */
    public final void decrementRunCounter() {
        if (this.runCounter > 0) {
            --this.runCounter;
        }
    }

    /**
     * Hardware path. It builds a decoder and a pbuffer of params.width × params.height, feeds
     * every frame of the task to decodeNal in list order, and then waits until decoded output
     * stops arriving before drawing and saving. The decoder renders into the SurfaceTexture-backed
     * Surface, so each decoded picture raises onFrameAvailable on the offscreen surface.
     */
    public final boolean takeSnapshot(SnapshotTask params) {
        H264Decoder h264Decoder = new H264Decoder();
        EglOffscreenSurface eglOffscreenSurface = new EglOffscreenSurface(params.width, params.height);
        boolean doSnapshot = false;
        try {
            h264Decoder.setSurface(eglOffscreenSurface.getSurface(), videoTexture.glView.yuvMode);
            for (int i = 0; i < params.frames.size(); ++i) {
                h264Decoder.decodeNal((byte[])params.frames.get(i), params.width, params.height);
            }

            eglOffscreenSurface.waitForFrame(h264Decoder);
            // Holds what waitForFrame left: true only if at least one decoded frame arrived;
            // otherwise nothing is drawn and false is returned.
            if (eglOffscreenSurface.frameAvailable) {
                // Passing true flips the texture vertically, so the bottom-up rows returned by
                // glReadPixels come out upright in the Bitmap.
                eglOffscreenSurface.drawFrame(true);

                try {
                    eglOffscreenSurface.saveJpeg(params.path);
                    doSnapshot = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            // The decoder and EGL surface are released whether or not the JPEG was written, also
            // when decoding or drawing throws. The method returns true only when saveJpeg
            // completed.
            h264Decoder.stopDecoder(true, true);
            eglOffscreenSurface.release();
        }
        return doSnapshot;
    }

    /**
     * One snapshot request holding the frames to decode, their size, the native decoder handle and
     * the output path; takeSnapshot reads these fields directly when it runs the fallback.
     */
    public final class SnapshotTask implements Runnable {
        private GLESSnapshotMaker owner;
        String path;
        List frames;
        int width;
        int height;
        int decoderHandle;

        public SnapshotTask(List frames, GLESSnapshotMaker owner, String path, int width, int height, int decoderHandle) {
            this.owner = owner;
            this.frames = frames;
            this.path = path;
            this.height = height;
            this.width = width;
            this.decoderHandle = decoderHandle;
        }

        @Override
        public final void run() {
            boolean doSnapshotMake = false;

            try {
                for(int i = 0; i < this.frames.size(); ++i) {
                    byte[] frame = (byte[])this.frames.get(i);
                    // Every unit is fed to the native decoder in list order before the save is
                    // attempted.
                    nvcP2PComm.P2PDevSnapshotFrameDec(this.decoderHandle, this.width, this.height, frame, frame.length);
                }

                // A return of 0 counts as success: the saved file goes to convertToYuvFile and the
                // hardware path is skipped.
                if (nvcP2PComm.saveP2PDevSnapshot(this.decoderHandle, this.path, 3) == 0) {
                    JpegYuvTools.convertToYuvFile(this.path, null);
                    doSnapshotMake = true;
                }

                // Software snapshot failed: fall back to the hardware decoder
                if (!doSnapshotMake) {
                    this.owner.takeSnapshot(this);
                }
            } catch (Throwable ignored) {
            } finally {
                // Runs after a success, after the fallback, or after any swallowed Throwable, so
                // each run lowers runCounter exactly once.
                this.owner.decrementRunCounter();
            }

        }
    }

    /**
     * Off-screen GL target made of a pbuffer surface with its own EGL context, plus a
     * SurfaceTexture on an external texture that a decoder can render into through getSurface().
     * frameLock guards frameAvailable, which both onFrameAvailable and waitForFrame write.
     */
    @SuppressLint("NewApi")
    static final class EglOffscreenSurface implements SurfaceTexture.OnFrameAvailableListener {
        private EGLDisplay display;
        private EGLContext eglContext;
        private EGLSurface eglSurface;
        private Surface surface;
        private SurfaceTexture surfaceTexture;
        private ShaderRenderer renderer;
        private int width;
        private int height;
        private ByteBuffer pixelBuffer;
        private Object frameLock;
        private boolean frameAvailable;

        /**
         * EGL is set up in strict order: display, initialize, config, context, pbuffer, make
         * current. The context must be current before ShaderRenderer can compile its shaders and
         * create the texture that the SurfaceTexture wraps. Any failed step throws, and a
         * non-positive size throws IllegalArgumentException.
         */
        public EglOffscreenSurface(int width, int height) {
            this.display = EGL14.EGL_NO_DISPLAY;
            this.eglContext = EGL14.EGL_NO_CONTEXT;
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            this.frameLock = new Object();
            if (width > 0 && height > 0) {
                this.width = width;
                this.height = height;
                this.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                if (this.display == EGL14.EGL_NO_DISPLAY) {
                    throw new RuntimeException("unable to get EGL14 display");
                } else {
                    int[] version = new int[2];
                    if (! EGL14.eglInitialize(this.display, version, 0, version, 1)) {
                        this.display = null;
                        throw new RuntimeException("unable to initialize EGL14");
                    } else {
                        // Requests 8 bits per RGBA channel, ES 2 rendering and pbuffer support;
                        // only the first matching config is used.
                        int[] attribList = new int[] { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
                        EGLConfig[] configs = new EGLConfig[1];
                        int[] numConfigs = new int[1];
                        if (! EGL14.eglChooseConfig(this.display, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
                            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
                        } else {
                            int[] contextAttribs = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
                            this.eglContext = EGL14.eglCreateContext(this.display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
                            checkEglError("eglCreateContext");
                            if (this.eglContext == null) {
                                throw new RuntimeException("null context");
                            } else {
                                int[] surfaceAttribs = new int[] { EGL14.EGL_WIDTH, this.width, EGL14.EGL_HEIGHT, this.height, EGL14.EGL_NONE };
                                this.eglSurface = EGL14.eglCreatePbufferSurface(this.display, configs[0], surfaceAttribs, 0);
                                checkEglError("eglCreatePbufferSurface");
                                if (this.eglSurface == null) {
                                    throw new RuntimeException("surface was null");
                                } else if (! EGL14.eglMakeCurrent(this.display, this.eglSurface, this.eglSurface, this.eglContext)) {
                                    throw new RuntimeException("eglMakeCurrent failed");
                                } else {
                                    this.renderer = new ShaderRenderer();
                                    this.renderer.setup();
                                    this.surfaceTexture = new SurfaceTexture(this.renderer.getTextureId());
                                    this.surfaceTexture.setOnFrameAvailableListener(this);
                                    this.surface = new Surface(this.surfaceTexture);
                                    // Four bytes per pixel for the RGBA readback; a 640 × 480
                                    // surface needs 640 * 480 << 2 = 1,228,800 bytes.
                                    this.pixelBuffer = ByteBuffer.allocateDirect(this.width * this.height << 2);
                                    this.pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                }
                            }
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Tears EGL down in reverse order (surface, context, thread binding, then display) when a
         * display was obtained. It then resets the handles to the EGL_NO_* values and releases the
         * Surface given to the decoder.
         */
        public final void release() {
            if (this.display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglDestroySurface(this.display, this.eglSurface);
                EGL14.eglDestroyContext(this.display, this.eglContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(this.display);
            }

            this.display = EGL14.EGL_NO_DISPLAY;
            this.eglContext = EGL14.EGL_NO_CONTEXT;
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            this.surface.release();
            this.renderer = null;
            this.surface = null;
            this.surfaceTexture = null;
        }

        public final Surface getSurface() {
            return this.surface;
        }

        /**
         * Waits in 40 ms slices, at most 250 of them (10 seconds), while the decoder is playing. A
         * slice that saw a new frame sets result and clears the flag for the next slice; the first
         * empty slice after a frame ends the loop, so the wait finishes once the decoder goes
         * quiet. Example: frames land in slices 1 and 2 and none in slice 3, so the loop breaks
         * after three waits with result true. If no frame ever arrives, result stays false.
         */
        public final void waitForFrame(H264Decoder decoder) {
            synchronized(this.frameLock) {
                int retries = 250;

                boolean result;
                for(result = false; retries > 0 && decoder.isPlaying(); --retries) {
                    try {
                        this.frameLock.wait(40L);
                        if (this.frameAvailable) {
                            result = true;
                        } else if (result) {
                            break;
                        }

                        this.frameAvailable = false;
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                // Leaves the outcome in frameAvailable for takeSnapshot to read.
                this.frameAvailable = result;
            }

            ShaderRenderer.checkGlError("before updateTexImage");
            // Latches the newest decoded image into the external texture; this needs the EGL
            // context current on the calling thread.
            this.surfaceTexture.updateTexImage();
        }

        public final void drawFrame(boolean force) {
            this.renderer.drawFrame(this.surfaceTexture, true);
        }

        @Override
        public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Sets the flag and wakes waitForFrame early; while the flag is already set, the call
            // returns without another notify.
            synchronized(this.frameLock) {
                if (this.frameAvailable) {
                    return;
                }

                this.frameAvailable = true;
                this.frameLock.notifyAll();
            }
        }

        /**
         * Reads the whole pbuffer as RGBA bytes and copies them unchanged into an ARGB_8888
         * Bitmap. It then writes the Bitmap as JPEG at quality 100 to file and hands the file to
         * convertToYuvFile. It must run after drawFrame on the thread where the context is
         * current, and the stream is closed even when compression throws.
         */
        public final void saveJpeg(String file) throws IOException {
            this.pixelBuffer.rewind();
            GLES20.glReadPixels(0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
            BufferedOutputStream bos = null;

            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                Bitmap bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                // Rewound again so the copy starts at the first pixel.
                this.pixelBuffer.rewind();
                bmp.copyPixelsFromBuffer(this.pixelBuffer);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bmp.recycle();
            } finally {
                if (bos != null) {
                    bos.close();
                }

            }

            JpegYuvTools.convertToYuvFile(file, null);
        }

        private static void checkEglError(String msg) {
            int error;
            // Any code other than EGL_SUCCESS throws, naming the step in msg.
            if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
    }

    /**
     * Draws an external-OES texture as a quad filling the viewport, applying the SurfaceTexture's
     * transform to the texture coordinates. setup must run with a GL context current before
     * getTextureId or drawFrame give usable results; until then textureId holds -12345.
     */
    static final class ShaderRenderer {
        /**
         * Four vertices of five floats each (x, y, z, then u, v) form a triangle strip over clip
         * space from -1 to 1; 4 × 5 × 4 bytes = 80, the size allocated for vertexBuffer.
         */
        private final float[] vertexData = new float[] { -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F };
        private float[] mvpMatrix = new float[16];
        private float[] stMatrix = new float[16];
        private int program;
        private int textureId;
        private FloatBuffer vertexBuffer;
        private int maPositionHandle;
        private int maTextureHandle;
        private int muMVPMatrixHandle;
        private int muSTMatrixHandle;

        public ShaderRenderer() {
            this.textureId = -12345;
            this.vertexBuffer = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.vertexBuffer.put(this.vertexData).position(0);
            Matrix.setIdentityM(this.stMatrix, 0);
        }

        public final int getTextureId() {
            return this.textureId;
        }

        @SuppressLint("NewApi")
        public final void drawFrame(SurfaceTexture st, boolean invert) {
            checkGlError("onDrawFrame start");
            st.getTransformMatrix(this.stMatrix);
            if (invert) {
                // stMatrix is column-major, so index 5 is the y scale and index 13 the y offset;
                // from the identity this gives scale -1 and offset 1, turning v = 0 into 1 and v =
                // 1 into 0.
                this.stMatrix[5] = -this.stMatrix[5];
                this.stMatrix[13] = 1.0F - this.stMatrix[13];
            }

            GLES20.glClearColor(0.0F, 1.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(this.program);
            checkGlError("glUseProgram");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // an external texture, matching samplerExternalOES in the fragment shader
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
            this.vertexBuffer.position(0);
            // The 20-byte stride is one vertex of five floats; positions are the first three
            // floats, and texture coordinates start at float 3 through position(3).
            GLES20.glVertexAttribPointer(this.maPositionHandle, 3, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(this.maPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");
            this.vertexBuffer.position(3);
            GLES20.glVertexAttribPointer(this.maTextureHandle, 2, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(this.maTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");
            // With an identity MVP, vertex positions pass straight to clip space.
            Matrix.setIdentityM(this.mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(this.muMVPMatrixHandle, 1, false, this.mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(this.muSTMatrixHandle, 1, false, this.stMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }

        /**
         * Compiles the vertex and fragment shaders, links them, looks up two attributes and two
         * uniforms, and creates the external texture with linear filtering and edge clamping. A
         * failed compile or link leaves program at 0 and ends in a RuntimeException, and any
         * missing location also throws.
         */
        public final void setup() {
            int program = 0;
            int vertexShader = this.compileShader(GLES20.GL_VERTEX_SHADER, "uniform mat4 uMVPMatrix;\nuniform mat4 uSTMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n    gl_Position = uMVPMatrix * aPosition;\n    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n}\n");
            if (vertexShader == 0) {
                this.program = 0;
            } else {
                int pixelShader = this.compileShader(GLES20.GL_FRAGMENT_SHADER, "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
                if (pixelShader == 0) {
                    this.program = 0;
                } else {
                    program = GLES20.glCreateProgram();
                    if (program == 0) {
                        LogUtil.logError("GLESSnapshotMaker", "Could not create program");
                    }

                    GLES20.glAttachShader(program, vertexShader);
                    checkGlError("glAttachShader");
                    GLES20.glAttachShader(program, pixelShader);
                    checkGlError("glAttachShader");
                    GLES20.glLinkProgram(program);
                    int[] linkStatus = new int[1];
                    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                    if (linkStatus[0] != 1) {
                        LogUtil.logError("GLESSnapshotMaker", "Could not link program: ");
                        LogUtil.logError("GLESSnapshotMaker", GLES20.glGetProgramInfoLog(program));
                        GLES20.glDeleteProgram(program);
                        program = 0;
                    }

                    this.program = program;
                }
            }

            if (this.program == 0) {
                throw new RuntimeException("failed creating program");
            } else {
                this.maPositionHandle = GLES20.glGetAttribLocation(this.program, "aPosition");
                checkLocation(this.maPositionHandle, "aPosition");
                this.maTextureHandle = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
                checkLocation(this.maTextureHandle, "aTextureCoord");
                this.muMVPMatrixHandle = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
                checkLocation(this.muMVPMatrixHandle, "uMVPMatrix");
                this.muSTMatrixHandle = GLES20.glGetUniformLocation(this.program, "uSTMatrix");
                checkLocation(this.muSTMatrixHandle, "uSTMatrix");
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                this.textureId = textures[0];
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
                checkGlError("glBindTexture mTextureID");
                GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                checkGlError("glTexParameter");
            }
        }

        /**
         * Returns the shader handle, or 0 after logging the info log and deleting the shader when
         * compilation fails.
         */
        private int compileShader(int type, String shaderCode) {
            int shader = GLES20.glCreateShader(type);
            checkGlError("glCreateShader type=" + type);
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                LogUtil.logError("GLESSnapshotMaker", "Could not compile shader " + type + ":");
                LogUtil.logError("GLESSnapshotMaker", " " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }

            return shader;
        }

        /**
         * Reads one pending error code; any non-zero value is logged and thrown with op in the
         * message.
         */
        public static void checkGlError(String op) {
            int error;
            if ((error = GLES20.glGetError()) != 0) {
                LogUtil.logError("GLESSnapshotMaker", op + ": glError " + error);
                throw new RuntimeException(op + ": glError " + error);
            }
        }

        /**
         * glGetAttribLocation and glGetUniformLocation return -1 for names that are missing or not
         * active, so any negative location throws.
         */
        private static void checkLocation(int location, String label) {
            if (location < 0) {
                throw new RuntimeException("Unable to locate '" + label + "' in program");
            }
        }
    }
}

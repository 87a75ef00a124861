/*
 * Feeds H.264 NAL units, each with a four-byte start code, into an Android "video/avc" MediaCodec
 * that renders decoded pictures straight to a Surface. decodeNal is the entry point. It resets the
 * codec when the frame size changes, collects SPS and PPS units (or falls back to built-in ones),
 * lets initDecoder configure and start the codec, and queues each unit as one input buffer. A
 * PlaybackLoop thread started by initDecoder drains output buffers in parallel and releases them
 * to the surface; both threads share codec, running, queuedInputs and the buffer arrays.
 * setSurface must be called first, and stopDecoder ends the loop before stopping the codec.
 */
package com.zenvonia.p2pComm.opengl;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.zenvonia.p2pComm.tools.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class H264Decoder {
	/**
	 * Null when no AVC decoder could be created; stopDecoder and the error path of initDecoder try
	 * to create a new one.
	 */
	MediaCodec codec = null;

    /**
     * Each built-in table starts with the bytes 0,0,0,1, so byte 4 is the NAL header: masked with
     * 0x1F it gives 7 for the SPS tables and 8 for the PPS tables, the same test decodeNal applies
     * to incoming data.
     */
    private static final byte[] SPS_1280 = new byte[] {
    	(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x67, (byte)0x42, (byte)0x00, (byte)0x1F, (byte)0x95, (byte)0xA8, (byte)0x14, (byte)0x01,  
		(byte)0x6E, (byte)0x40
	};
	private static final byte[] PPS_1280 = new byte[] {
		(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x68, (byte)0xCE,  (byte)0x3C, (byte)0x80
	};

	private static final byte[] SPS_640 = new byte[] {
    	(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x67, (byte)0x42, (byte)0x00, (byte)0x1F, (byte)0x95, (byte)0xA8, (byte)0x14, (byte)0x01,  
		(byte)0x6E, (byte)0x40
	};
	private static final byte[] PPS_640 = new byte[] {
		(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x68, (byte)0xCE,  (byte)0x3C, (byte)0x80
	};

	private static final byte[] SPS_320 = new byte[] {
    	(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x67, (byte)0x42, (byte)0x00, (byte)0x1E, (byte)0x95, (byte)0xA8, (byte)0x28, (byte)0x0F,
		(byte)0x64
	};
	private static final byte[] PPS_320 = new byte[] {
		(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x68, (byte)0xCE,  (byte)0x3C, (byte)0x80
	};

	private static final byte[] SPS_DEFAULT = new byte[] {
    	(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x67, (byte)0x42, (byte)0x00, (byte)0x14, (byte)0x95, (byte)0xA8, (byte)0x50, (byte)0x7E,
		(byte)0x40
	};
	private static final byte[] PPS_DEFAULT = new byte[] {
		(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x68, (byte)0xCE,  (byte)0x3C, (byte)0x80
	};

	private Thread playThread = null;
	/**
	 * Written by the caller's thread and polled by PlaybackLoop, so it is volatile for the loop to
	 * see the change.
	 */
	private volatile boolean running;

	/**
	 * Null means not yet known; decodeNal waits until both are set before calling initDecoder.
	 */
	private byte[] pps = null, sps = null;

	/**
	 * When true, decodeNal takes the built-in tables on its first call without waiting for
	 * parameter sets from the stream.
	 */
	private boolean forceDefault = false;
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public H264Decoder() {
		codec = createCodec();

    	if (codec == null) {
    		LogUtil.logError("ESN_CODEC", "Cannot found Video/AVC Decoder !!!");
    	}
    	
    	decodeError = false;
	}
	
	/**
	 * Turns any creation failure into a null return, so callers test for null instead of catching.
	 */
	private static MediaCodec createCodec() {
		MediaCodec codec = null; 
		try {
			codec = MediaCodec.createDecoderByType("video/avc");
		} catch (Exception ex) {
			LogUtil.logError("ESN_CODEC", "Cannot found Video/AVC Decoder !!!" + ex.getLocalizedMessage());
			codec = null;
		}
		
		return codec;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean isAvcDecoderAvailable() {
		boolean bAvailable = false;
		try {
			MediaCodec codec = createCodec(); 
			bAvailable = (codec != null);
			// Only asked whether one exists, so the codec is given back at once.
			if (codec != null)
				codec.release();
		} catch (Exception e) {
			bAvailable = false;
		}
		return bAvailable;
	}


	private MediaFormat format;
	private int width, height;
	/**
	 * Number of decodeNal calls made while SPS or PPS was missing; stopDecoder resets it to 0.
	 */
	private int spsWaitCount = 0;
	
	/**
	 * Clearing running, sleeping, then joining for up to one second lets the loop normally leave
	 * drainOutput before codec.stop(). Zeroing width and height means the next decodeNal sees a
	 * size change and calls stopDecoder(true, true), which drops SPS and PPS too. Any exception is
	 * logged and swallowed.
	 */
	public final void stopDecoder(boolean bResetSPS, boolean bRecreate) {
		try {
			spsWaitCount = 0;

			LogUtil.logError("ESN_CODEC", "H264HW StopDecoder");

			running = false;
			Thread.sleep(30);	

			if (playThread != null) {
				playThread.join(1000);
			}
			
			if (codec != null) {
				codec.stop();
				if (bRecreate) {
					codec.release();
					codec = createCodec();
				}
            } else {
            	codec = createCodec();
            }
            
            width = height = 0;
            if (bResetSPS) {
            	sps = pps = null;
            }
            
            inputBuffers = null;
            outputBuffers = null;
            queuedInputs = 0;

            Thread.sleep(50);	
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError("ESN_CODEC", e.getLocalizedMessage());
		}
	}

	/**
	 * Does nothing and returns false unless a codec and surface exist and both sides are at least
	 * 12 pixels. It first calls stopDecoder(false, false), which keeps the parameter sets but
	 * zeroes the size, so the size is set again from w and h.
	 */
	private boolean initDecoder(int w, int h, int bitRate, byte[] sps, byte[] pps) {
		boolean result = false;
		
		if (codec != null && surface != null && w >=12 && h >=12) {
            LogUtil.logWarningTagged("ESN_CODEC", 
            		String.format("initH264Decoder Curr:%d x %d, Play:%s, NewFormat %d x %d, Surface:%s", 
            				width,height, running ? "Y" : "N",
            				w,h,
            				surface.toString()
            		));

            stopDecoder(false, false);

            this.sps = sps;
            this.pps = pps;
            
            try {
            	this.height = h;
            	this.width = w;
                format = MediaFormat.createVideoFormat( "video/avc", width, height );
                
                // For example, 640x480 allows 307200 bytes per input unit.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width*height);

                // csd-0 takes the SPS and csd-1 the PPS, each passed with its start code.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(
                		sps));

                format.setByteBuffer("csd-1", ByteBuffer.wrap(
                		pps));
                
                queuedInputs = 0;
                codec.configure(format, surface, 
                		null, 
                		0);  // 1: encoder

                codec.start();
                
                try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

                bufferInfo = new MediaCodec.BufferInfo();
                // Fetched after start(); the indexes that dequeueInputBuffer and
                // dequeueOutputBuffer return refer to these arrays.
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();

                // Set before the thread starts, because its loop exits once running is false.
                running = true;

                playThread = new Thread( new PlaybackLoop() );
                playThread.start();
                
                result = true;
            } catch (Exception ex) {
            	ex.printStackTrace();
            	LogUtil.logError("ESN_CODEC", "initH264Decoder ERROR !!!");
            	stopDecoder(true, true);
            	
    			if (codec != null) {
                	codec.release();
                	codec = null;
                }
              
				codec = createCodec();
			}

            
        }

		return result;
	}

	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    
    private Surface surface = null;
    
    /**
     * Only stored; a running codec keeps its old surface until the next initDecoder.
     */
    public final boolean setSurface(Surface surface, boolean forceDefault) {
    	this.forceDefault = forceDefault;
		this.surface= surface;
		return true;
	}
    
    public final boolean isPlaying() {
    	return running;
    }
    
    /**
     * Incremented by decodeNal and read by drainOutput on the playback thread; stopDecoder and
     * initDecoder set it back to 0.
     */
    private volatile int queuedInputs = 0;
    
    /**
     * Set true when input fails, and set false again once an output buffer is found in
     * drainOutput.
     */
    public boolean decodeError = false;
    
    /**
     * Returns true once the codec is running and an input buffer was requested, even if the
     * request timed out and the unit was dropped. It returns false when there is no surface, no
     * running codec, or an input error. rawData needs at least five bytes because its header is
     * read at index 4.
     */
    public final boolean decodeNal(byte[] rawData, int cx, int cy) {
    	boolean result = false;
    	
        if ( surface != null ) {

            // For example, going from 640x480 to 1280x720 discards the codec and both parameter
            // sets, so decoding waits for new ones.
            if (cx != this.width
        		|| cy != this.height) {
    		
            	stopDecoder(true, true);
	    	 
            	this.height = cy;
            	this.width = cx;
            }
            
            if (sps == null || pps == null) {
            	// The low five bits of the NAL header are its type: 7 is SPS and 8 is PPS.
            	if ( (rawData[4] & 0x1F) == 7 ) {
            		sps = rawData;
            		LogUtil.logWarningTagged("ESN_CODEC", "m_SPS Get " + rawData.length);
            	} else if ( ((rawData[4] & 0x1F) == 8) ) {
            		LogUtil.logWarningTagged("ESN_CODEC", "m_PPS Get " + rawData.length);
            		pps = rawData;
            	}

            	// The fallback applies only when neither set arrived. If only one arrived,
            	// decodeNal keeps waiting. Example: width 800 picks SPS_640, width 320 picks
            	// SPS_DEFAULT because the test is strictly greater than.
            	if (spsWaitCount > 80 || this.forceDefault) {
            		// No SPS/PPS received yet: fall back to built-in ones chosen by width
            		if (sps == null && pps == null) {

            			if (width > 1280) {
            				sps = SPS_1280;
            				pps = PPS_1280;
            			} else if (width > 640) {
            				sps = SPS_640;
            				pps = PPS_640;
            			} else if (width > 320) {
            				sps = SPS_320;
            				pps = PPS_320;
            			} else {
                			sps = SPS_DEFAULT;
                			pps = PPS_DEFAULT;
            			}
                        LogUtil.logWarningTagged("ESN_CODEC", "SPS_PPS " + "Def");
				}
            	}
            	
            	spsWaitCount++;
            }

            // Covers the first start and any restart after stopDecoder or a failed init.
            if ((codec == null || !running)
    			&& sps != null && pps != null) {
            	initDecoder(width, height, 0, sps, pps);
            }
            
            if ( codec != null && running ) {
            	if (inputBuffers == null) {
            		inputBuffers = codec.getInputBuffers();
            	}
            	
            	int inputBufferIndex;
            	
            	try {
            		// Timeout is in microseconds: 100*1000 waits up to 100 ms.
            		inputBufferIndex = codec.dequeueInputBuffer( 100 *1000 );
                } catch (Exception ex) {
                	ex.printStackTrace();
                	
                	LogUtil.logError("ESN_CODEC", "$$$ H264 dequeueInputBuffer Error");
                	
                	stopDecoder(true, true);
                    	
                	decodeError = true;
                	return result;
                }

                if (inputBufferIndex >= 0) {
					// Copy the NAL unit into the input buffer
                	ByteBuffer buffer;
                	
                	try {
                		buffer = inputBuffers[inputBufferIndex];
                  
                		((Buffer) buffer).clear();

                		// If rawData is larger than the buffer's remaining space, put throws and
                		// the unit is dropped by the handler below.
                		buffer.put(rawData);
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                    	
                    	LogUtil.logError("ESN_CODEC", "$$$ H264 ByteBuffer.put Error，" + " FrmLen:" + rawData.length);
           
                    	inputBuffers = codec.getInputBuffers(); 
                    	
                    	decodeError = true;
                    	
                    	return result;
                    }
                    
                    // Each unit is queued with presentation time 0 and no flags.
                    codec.queueInputBuffer(inputBufferIndex, 0,
                    		rawData.length, 0, 0);
                    queuedInputs++;

                } else {
                    // Timed out waiting for an input buffer; refresh the buffer array
                    inputBuffers = codec.getInputBuffers(); 
                    LogUtil.logError("ESN_CODEC", "DecodeH264NAL GetBuffTimeout");
                }
                
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Runs on the playback thread. Until three inputs are queued it only sleeps 30 ms per call.
     * After that it polls once with a 100 microsecond timeout.
     */
    final void drainOutput() {
		// Wait until a few inputs are queued before draining output
		if ( queuedInputs < 3) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			int outputBufferIndex;

			outputBufferIndex = codec.dequeueOutputBuffer( bufferInfo, 100);

			switch (outputBufferIndex) {

			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				LogUtil.logWarning("ESN_CODEC", "----------- INFO_OUTPUT_BUFFERS_CHANGED");
				outputBuffers = codec.getOutputBuffers();
				break;

			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				LogUtil.logWarning("ESN_CODEC", "------------ New format " + codec.getOutputFormat());
				outputBuffers = codec.getOutputBuffers();
				break;

			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;

			default:
				// A non-negative index is a decoded picture. Releasing it with render true draws
				// it to the surface, which for VideoTexture's surface triggers onFrameAvailable.
				if (outputBuffers[outputBufferIndex] != null) {
					decodeError = false;
				}

				codec.releaseOutputBuffer( outputBufferIndex, true /* render to surface */);
			break;
			}
		}
	}

    /**
     * Loops until running is false. Exceptions from drainOutput, such as calls on a codec that is
     * being stopped, are swallowed with a 30 ms pause.
     */
    final class PlaybackLoop implements Runnable {
        @Override
        public final  void run() {
        	 LogUtil.logWarning("ESN_CODEC", "DecoderPlaythread Start !");
        	outputBuffers = codec.getOutputBuffers();

        	while (running) {
        		try {
        			drainOutput(); 
        		} catch (Exception e) {
        			try {
						Thread.sleep(30);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
        		}
        	}
        	
        	 LogUtil.logWarning("ESN_CODEC", "DecoderPlaythread Stop!");
        }
    }
}

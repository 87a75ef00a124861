/*
 * Plays 8 kHz mono 16-bit PCM frames through an AudioTrack that a background thread feeds.
 * writeData queues frames for the current session in a PacketQueue. The PlayThread that start
 * launches drains that queue: it prebuffers before calling play, covers short gaps with a fixed
 * filler block, and stops the track when the queue stays empty. setSessionId must match the IDs
 * later passed to writeData. stop ends the thread's loop before it releases the track and empties
 * the queue.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {
    private static final String TAG="AudioPlayer";

    /**
     * Queue length at which the play thread starts playing at once, without waiting out the 18
     * prebuffer sleeps.
     */
    private int bufferThreshold=9;
    /**
     * Only writeData checks this flag: while it is set, incoming frames are dropped, but frames
     * already queued still play.
     */
    private volatile boolean paused=false;
	private volatile boolean playing = false;
	private Thread playThread = null;
    private AudioTrack audioTrack=null;
    /**
     * Zero until setSessionId is called, and zero again after a matching clearSession; writeData
     * accepts only frames that carry this ID.
     */
    private int sessionId = 0;
    private PacketQueue queue = new PacketQueue();
    public AudioPlayer() {
        initBuffer();
    }

    // filler samples written while the queue runs dry
    private void initBuffer() {
        buffer = new byte[1024*4];
        // The loop writes 48-byte blocks at offsets 0, 48, ..., 3984, because it stops before 4096
        // - 64 = 4032, so bytes 4032 to 4095 keep Java's default zero. At 8000 16-bit samples per
        // second, the 4096 bytes last 256 ms.
        for (int i=0;i<1024*4 - 64;i+=48)
        {
            buffer[i] = 0;
            buffer[i+1] = 0;
            buffer[i+2] = 0;
            buffer[i+3] = 0;
            buffer[i+4] = 1;
            buffer[i+5] = 0;
            buffer[i+6] = 1;
            buffer[i+7] = 0;
            buffer[i+8] = 2;
            buffer[i+9] = 0;
            buffer[i+10] = 2;
            buffer[i+11] = 0;
            buffer[i+12] = 3;
            buffer[i+13] = 0;
            buffer[i+14] = 3;
            buffer[i+15] = 0;
            buffer[i+16] = 2;
            buffer[i+17] = 0;
            buffer[i+18] = 2;
            buffer[i+19] = 0;
            buffer[i+20] = 1;
            buffer[i+21] = 0;
            buffer[i+22] = 1;
            buffer[i+23] = 0;
            buffer[i+24] = -1;
            buffer[i+25] = -1;
            buffer[i+26] = -1;
            buffer[i+27] = -1;
            buffer[i+28] = -2;
            buffer[i+29] = -1;
            buffer[i+30] = -2;
            buffer[i+31] = -1;
            buffer[i+32] = -3;
            buffer[i+33] = -1;
            buffer[i+34] = -3;
            buffer[i+35] = -1;
            buffer[i+36] = -2;
            buffer[i+37] = -1;
            buffer[i+38] = -2;
            buffer[i+39] = -1;
            buffer[i+40] = -1;
            buffer[i+41] = -1;
            buffer[i+42] = -1;
            buffer[i+43] = -1;
            buffer[i+44] = 0;
            buffer[i+45] = 0;
            buffer[i+46] = 0;
            buffer[i+47] = 0;
        }
    }

    /**
     * Returns true at once if already playing and keeps the existing track and thread. Playback is
     * fixed at 8000 Hz mono 16-bit, and the track buffer is eight times the minimum size
     * AudioTrack reports for that format. If construction throws, playing stays false and the
     * method returns false.
     */
    public final boolean start(int nSampleRate, int nChannel) {
        if (playing)
            return true;

        try {
            int iMinBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, iMinBufSize * 8,
                    AudioTrack.MODE_STREAM);

            // playing must be true before the thread starts, or its loop condition fails at once
            // and the thread exits.
            playing = true;
            playThread = new Thread(new PlayThread());
            playThread.start();

            return true;
        }
        catch (Exception e)
        {
            playing = false;
            return false;
        }
    }

    /**
     * Clearing playing ends the thread's loop at its next check, and join waits at most one second
     * before the track is released and nulled. Queued frames are dropped, so a later start begins
     * with an empty queue.
     */
    public final void stop() {
        playing = false;

        if (playThread != null) {
            try {
                playThread.join(1000);
            } catch (Exception e) {
            }
            playThread = null;
        }

        if (audioTrack != null)
        {
            audioTrack.release();
            audioTrack = null;
        }

        queue.clear();
    }

    /**
     * Returns false and queues nothing unless playing, not paused, and nSessionID equals the
     * current session. The frame keeps a reference to the caller's array, not a copy, so the
     * caller must not reuse the array until it has played. PacketQueue.add always returns true, so
     * an accepted frame always yields true.
     */
    public final boolean writeData(int nSessionID, byte[] buffer, int len) {
        if (!playing || sessionId != nSessionID || paused)
            return false;

        AudioFrame frame = new AudioFrame();
        frame.data = buffer;
        frame.length = len;
        boolean bRet = queue.add(frame);
        assert(buffer.length==len);
        return bRet;
    }

    public final void setPaused(boolean bPaused) {
        paused = bPaused;
    }

    public final int getSessionId() {
        return sessionId;
    }

    public final  boolean setSessionId(int nSessionId) {
        sessionId = nSessionId;
        return true;
    }

    /**
     * Resets the session to 0 only when the ID matches: with session 5, clearSession(3) returns
     * false and leaves 5, while clearSession(5) returns true.
     */
    public final boolean clearSession(int nSessionID) {
        boolean ret = false;
        if (sessionId == nSessionID){
            sessionId = 0; ret = true;
        }
        return ret;
    }

    /**
     * Filler block that initBuffer builds once in the constructor; afterwards only the play thread
     * reads it.
     */
    byte[] buffer;
    final class PlayThread implements Runnable {
        private AudioPlayer player = AudioPlayer.this;

        @Override
        public final void run() {
            Log.d(TAG, "AudioPlaythread Start !");

            // adotStart tracks whether audioTrack.play has been called, nFillFrameCnt counts 40 ms
            // prebuffer waits, mutecount counts filler writes since the last real frame, and
            // lastFrame records whether anything has played yet.
            boolean adotStart = false;
            int nFillFrameCnt = 0;
            int mutecount=0;
            AudioFrame lastFrame=null;

            while (player.playing)
            {
                try {
                    // Playback proceeds when the track is already started, when at least
                    // bufferThreshold (9) frames are queued, or after 18 waits of 40 ms (about 720
                    // ms) even if fewer frames have arrived.
                    if (nFillFrameCnt >= 18 || adotStart || player.queue.size() >= player.bufferThreshold) {
                        AudioFrame frame = player.queue.poll();
                        if (frame == null)
                        {
                            // An underrun after audio has played is covered by up to 6 filler
                            // blocks of 256 ms each, about 1.5 s in all; mutecount is reset only
                            // when a real frame arrives.
                            if (lastFrame!=null && mutecount < 6)
                            {
                                player.audioTrack.write(player.buffer, 0, player.buffer.length);
                                mutecount++;
                                Log.d(TAG, "MuteData !"+mutecount);
                            }
                            else
                            {
                                // Once the filler is used up, the track is stopped and the
                                // prebuffer count reset, so the next frames must meet the start
                                // condition again before play resumes.
                                Thread.sleep(40);
                                if(adotStart){
                                    Log.d(TAG, "m_adotrack.stop !");
                                    player.audioTrack.stop();
                                    adotStart = false;
                                }
                                nFillFrameCnt = 0;
                            }
                            continue;
                        }
                        else
                        {
                            // The first frame after a start or a stop calls play before it is
                            // written.
                            if (!adotStart) {
                                adotStart = true;
                                nFillFrameCnt = 0;
                                mutecount = 0;
                                player.audioTrack.play();
                                Log.d(TAG, "m_adotrack.play reStart! Buf:" + player.queue.size());
                            }
                            mutecount = 0;

                            int bytes = player.audioTrack.write(frame.data, 0, frame.length);

                            assert (bytes == frame.length);

                            lastFrame = frame;
                        }
                    } else {
                        Thread.sleep(40);
                        nFillFrameCnt++;
                    }
                }
                catch (Exception e)
                {
                    // Errors are logged and the loop continues with its next pass.
                    Log.e(TAG, "AuidioTrakc Write Error !"+e.getLocalizedMessage());
                }
            }

            Log.d(TAG, "AudioPlaythread Stop!");
        }
    }
}

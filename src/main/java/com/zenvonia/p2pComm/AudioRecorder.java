/*
 * start opens an 8 kHz mono 16-bit microphone recorder and a worker thread, which idles and checks
 * every 100 ms until enableSending sets the sendEnabled flag. Once enabled, the thread starts
 * recording and forwards each read. After repeated send failures it stops the recorder and clears
 * the flag, so enableSending must be called again. Read outcomes set
 * CamLiveActivity.showAudioRecFailTip, and stop clears both flags, joins the thread and releases
 * the recorder.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.zenvonia.BaseESNApp.CamLiveActivity;

/**
 * Captures 8 kHz mono 16-bit microphone audio and passes it to CamManager.sendTalkAudio, but
 * only while sending is enabled.
 */
public final class AudioRecorder {
	private volatile boolean recording = false;
	private Thread recordThread = null;
    private AudioRecord audioRecord= null;
    private byte[] buffer = null;
    /**
     * Set by enableSending, and cleared by stop or by the worker after too many failed sends; the
     * worker reads it on every loop pass.
     */
    private volatile boolean sendEnabled = false;
    final class RecordThread implements Runnable {
        private AudioRecorder recorder = AudioRecorder.this;

        @Override
        public final void run() {
            Log.d("AudioRec", "AudioRecordthread Start !");

            boolean adotStart = false;
            int nFail = 0;

            while (recorder.recording) {
                try {
                    if (!recorder.sendEnabled){
                        Thread.sleep(100); continue;
                    }

                    // Recording starts on the first enabled pass and is followed by a 300 ms wait
                    // before the first read.
                    if (!adotStart) {
                        recorder.audioRecord.startRecording();
                        adotStart = true;
                        nFail = 0;
                        Thread.sleep(300);
                    }

                    // Each read asks for up to 3840 bytes, which is 1920 samples or 240 ms of
                    // audio at 8000 Hz.
                    int nRead = recorder.audioRecord.read(recorder.buffer, 0, recorder.buffer.length);
                    // An invalid-operation result sets the tip flag and retries at once without
                    // sending.
                    if (AudioRecord.ERROR_INVALID_OPERATION == nRead){
                        CamLiveActivity.showAudioRecFailTip = true; continue;
                    }

                    if (nRead > 0) {
                        boolean bSend = CamManager.getInstance().sendTalkAudio(recorder.buffer, nRead);
                        if (!bSend){
                            // nFail counts failures since recording last started and successful
                            // sends do not reset it, so the 51st failure, consecutive or not,
                            // stops the recorder and disables sending.
                            nFail++;
                            if (nFail > 50)
                            {
                                recorder.audioRecord.stop();
                                recorder.sendEnabled = false;
                                adotStart = false;
                                nFail = 0;
                            }
                        }
                    }

                    CamLiveActivity.showAudioRecFailTip = false;
                }
                catch (Exception e)
                {
                    CamLiveActivity.showAudioRecFailTip = true;
                    Log.e("AudioRec", "AudioRecord Read Error !"+e.getLocalizedMessage());
                    // A microphone that cannot start is tried again after 100 ms, as sending is
                    // polled above.
                    try { Thread.sleep(100); } catch (InterruptedException ie) { }
                }
            }

            // The recorder is stopped here only if this thread started it; stop releases it
            // afterwards.
            if (adotStart)
                recorder.audioRecord.stop();

            Log.d("AudioRec", "AudioRecordthread Stop!");
        }
    }

    public final boolean start(int nSampleRate, int nChannel) {
        if (recording)
            return true;

        try {
            // The recorder's internal buffer is three times the minimum size AudioRecord reports
            // for this format.
            int iMinBufSize = 3 * AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, iMinBufSize);

            // The 3840-byte read buffer is kept across stop and start calls.
            if (buffer==null)
                buffer = new byte[1920*2];

            recording = true;
            recordThread = new Thread(new RecordThread());
            recordThread.start();

            return true;
        }
        catch (Exception e)
        {
            recording = false;
            return false;
        }
    }

    /**
     * Clearing recording ends the worker loop, and join waits up to one second. AudioRecord.stop
     * is called only on an initialized recorder, since it throws IllegalStateException otherwise;
     * release follows in every case.
     */
    public final void stop() {
        recording = false;
        sendEnabled=false;

        Log.d("AudioRec", "DestoryAudioREcord!");

        if (recordThread != null) {
            try {
                recordThread.join(1000);
            } catch (Exception e) {
            }
            recordThread = null;
        }

        if (audioRecord != null)
        {
            if ( audioRecord.getState() == AudioRecord.STATE_INITIALIZED )
                audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Always returns true; the worker picks up the change on its next loop pass, within about 100
     * ms when it is idle.
     */
    public final boolean enableSending(){
        sendEnabled=true;
        return true;
    }
}

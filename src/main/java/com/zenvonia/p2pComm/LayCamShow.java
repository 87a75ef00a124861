/*
 * One camera tile: it binds a CamDevice, shows either a still snapshot image or a GL live view,
 * and handles the add, info and voice buttons around them. selectCamera swaps cameras and
 * refreshView sets up the buttons. requestPlay connects and asks for media, and onVideoData routes
 * incoming frames to the GL view and posts messages to the UI handler. stopPlayback saves a
 * snapshot and returns to the still image. The handler joins the threads together: frames hide the
 * spinner, the first frames switch to the live view, a saved snapshot refreshes the image, and
 * voice changes reach the camera.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class LayCamShow
        extends FrameLayout
        implements View.OnClickListener, GLESMyCamView.TouchCallback {
    /**
     * Created in the constructor on the constructing thread's looper. Codes: 1 frame arrived, 5
     * show the live view, 6 snapshot saved, 7 apply the voice setting.
     */
    private Handler handler;
    private SDCardTool sdCardTool;
    private FrameLayout backgroundLayout;
    public ImageView liveImage;
    public GLESMyCamView liveView;
    private ProgressBar progressBar;
    public ImageView infoButton;
    private ImageView addButton;
    private ImageView voiceButton;
    /**
     * Last frame kept for snapshots: a type 1 stream frame, or the payload of a code 1 message
     * while playing. stopPlayback saves it if it is longer than 32 bytes and then drops it.
     */
    private byte[] pendingData;
    /**
     * Last size passed to the live view, so setVideoSize runs only when the incoming size changes.
     */
    private int frameHeight;
    private int frameWidth;
    private int streamType;
    long lastClickTime;
    /**
     * True while the still image is shown and the GL view hidden; setLiveVisible flips both views
     * together.
     */
    private boolean liveVisible;
    public LayCamShowListener listener;
    public CamDevice camera;
    /**
     * This tile's own playing flag, set by requestPlay and cleared by stopPlayback; onVideoData
     * drops frames while it is false.
     */
    private boolean playing;
    public int camIndex;
    /**
     * True while the progress bar shows after requestPlay; the first delivered frame posts code 1,
     * which clears it.
     */
    private boolean loading;

    /**
     * Reselecting the current UID, compared ignoring case, keeps everything as it is. Otherwise
     * playback is stopped, the camera is looked up and prepared, and the view refreshed. An
     * unknown UID leaves camera null, which shows the empty add tile. The method returns true in
     * every case.
     */
    public final boolean selectCamera(String camUID) {
        if (this.camera != null &&
                this.camera.camBean.getUID().equalsIgnoreCase(camUID)) {
            return true;
        }
        this.stopPlayback();
        this.camera =
                CamManager.getInstance().getCamByUid(camUID);
        if (this.camera != null) {
            this.camera.prepare();
        }

        this.refreshView();
        return true;
    }

    /**
     * Returns at once without a camera, or when neither the camera nor this tile is playing.
     * Otherwise it pauses the stream and, when storage is available, saves a snapshot in one of
     * three ways: the buffered frame if it is longer than 32 bytes; a GL capture followed by a
     * code 6 message 2500 ms later under a hardware decoder; or else the camera's own capture.
     */
    public final void stopPlayback() {
        boolean saved = false;
        if (this.camera == null || !this.camera.isPlaying() && !this.playing) {
            return;
        }
        this.hideProgress();
        this.playing = false;
        this.voiceButton.setImageResource(R.drawable.tool_voc0);
        this.camera.pauseLive(true);
        this.camera.setPlaying(false);
        if (this.sdCardTool.isAvailable() && this.camera != null) {
            String filePath = this.sdCardTool
                    .getSnapshotPath(this.camera.camBean.getUID());

            if (this.pendingData != null && this.pendingData.length > 32) {
                saved = this.sdCardTool.saveImage(
                        filePath,
                        this.pendingData,
                        this.pendingData.length,
                        null, true,
                        this.camera.camBean.getUID());
            } else if (this.camera != null) {
                if (nvcP2PComm.isH264HWdecoder()) {
                    this.liveView.saveSnapshot(filePath);
                    Message snapShotMsg = Message.obtain();
                    snapShotMsg.what = 6;
                    snapShotMsg.obj = this.camera;
                    this.handler.sendMessageDelayed(snapShotMsg, 2500);
                } else {
                    this.camera.captureSnapshot(filePath);
                }
                saved = true;
            }
            // For a hardware decoder snapshot, updating the list and the image is left to message 6.
            if (saved && (this.pendingData != null && this.pendingData.length > 32 || !nvcP2PComm
                    .isH264HWdecoder())) {
                this.camera.setSnapshotPath(filePath);
                CamListActivity listInstance = CamListActivity
                        .getInstance();
                if (listInstance != null) {
                    listInstance.notifyCamListChanged();
                }
                this.liveImage.setImageBitmap(this.camera.getSnapshot());
                this.setLiveVisible(true);
            }
        }
        // The buffered frame belongs to this stream only, so the next camera starts without one.
        this.pendingData = null;
        // The GL view is released on every stop that gets this far, whether or not a snapshot was
        // saved.
        this.liveView.release();
        System.gc();
    }

    private void showToast(String text) {
        Toast.makeText(this.getContext().getApplicationContext(), text,
                Toast.LENGTH_LONG).show();
    }

    private void hideProgress() {
        this.progressBar.setVisibility(GONE);
        this.loading = false;
    }

    public final void setHighlight(boolean highlight) {
        if (highlight) {
            this.backgroundLayout.setBackgroundResource(R.color.clr_4view_sel);
        } else {
            this.backgroundLayout.setBackgroundResource(R.color.clr_tabbg);
        }
    }

    /**
     * Runs on the UI thread for code 1. It hides the spinner and keeps msg.obj as the snapshot
     * frame only while playing and when an arg is nonzero. onVideoData posts both args as 0, so
     * that path only hides the spinner.
     */
    public final void handleFrame(Message msg) {
        this.hideProgress();
        if (this.playing && (msg.arg1 != 0 || msg.arg2 != 0)) {
            this.pendingData = (byte[]) msg.obj;
        }
    }

    /**
     * With no camera, it clears the image, resets the GL view, shows the add button and hides info
     * and voice. With a camera, it adopts the camera's playing state, shows its snapshot, shows
     * the play button only when not playing, and shows voice only when the device reports mic
     * support.
     */
    public final void refreshView() {
        this.liveImage.setBackgroundColor(Color.WHITE);
        if (this.camera == null) {
            this.liveImage.setImageBitmap(null);
            this.liveImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.liveView.resetVideo();
            this.liveView.invalidate();
            this.addButton.setImageResource(R.drawable.btn_add_w);
            this.addButton.setVisibility(View.VISIBLE);
            this.infoButton.setVisibility(View.GONE);
            this.voiceButton.setVisibility(View.GONE);
            // The flag is forced false first so that setLiveVisible(true) applies the visibility
            // even when the flag already read true.
            this.liveVisible = false;
            this.setLiveVisible(true);
            return;
        }
        this.playing = this.camera.isPlaying();
        this.liveImage.setImageBitmap(this.camera.getSnapshot());
        if (!this.playing) {
            this.liveVisible = false;
            this.setLiveVisible(true);
        }
        this.addButton.setImageResource(R.drawable.btn_play_w);
        if (!this.playing) {
            this.addButton.setVisibility(View.VISIBLE);
        } else {
            this.addButton.setVisibility(View.GONE);
        }

        this.infoButton.setVisibility(View.VISIBLE);
        if (this.camera != null) {
            if (!this.camera.devIPInfo.isSupportCamFunMic()) {
                this.voiceButton.setVisibility(View.GONE);
            } else {
                this.voiceButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing when the state already matches, so callers that need a guaranteed refresh clear
     * the flag first.
     */
    final void setLiveVisible(boolean beVisible) {
        if (this.liveVisible == beVisible) {
            return;
        }
        this.liveVisible = beVisible;
        this.liveImage
                .setVisibility(this.liveVisible ?
                        View.VISIBLE : View.GONE);
        this.liveView
                .setVisibility(this.liveVisible ?
                        View.GONE : View.VISIBLE);
    }

    /**
     * Returns true if the camera is already playing or once media has been requested. It returns
     * false with no camera, while the camera is busy or offline, without a link, or when the media
     * request fails. A busy camera always shows a toast; the other toasts depend on showError.
     * callRecursive is not read.
     */
    public final boolean requestPlay(boolean showError, boolean callRecursive) {
        if (this.camera == null) {
            return false;
        }

        if (this.camera.isPlaying()) {
            return true;
        }

        if (this.camera.isBusy()) {
            this.showToast(this.camera.getStatusText());
            return false;
        }

        if (!this.camera.isOnline()) {
            if (showError) {
                this.showToast(this.camera.getStatusText());
            }
            return false;
        }

        this.progressBar.setVisibility(VISIBLE);
        this.loading = true;
        // The camera is pointed at the GL view's handle before the link is checked, and again by
        // onVideoData when the GL view asks for a frame.
        this.camera.setHandle(this.liveView.getHandle());
        // the link is checked twice before giving up
        if (this.camera.getLinkMode() <= 0 && this.camera.getLinkMode() <= 0) {
            if (showError) {
                this.showToast(this.getResources().getString
                        (R.string.stralm_network_timeout));
            }
            // Both failure paths hide the progress bar and disconnect before returning false.
            this.hideProgress();
            this.camera.disconnect();
            return false;
        }
        // The GL view is cleared before media is requested, so frames from the new request start
        // on a fresh view.
        this.liveView.resetVideo();
        if (!this.camera.requestMedia(true, false)) {
            if (showError) {
                this.showToast(this.getResources().getString
                        (R.string.stralm_RequMediaErr));
            }
            this.hideProgress();
            this.camera.disconnect();
            return false;
        }
        // The voice icon shows the sound that was asked for.
        if (this.camera.isSpeakerOn()) {
            this.voiceButton.setImageResource(R.drawable.tool_voc1);
        } else {
            this.voiceButton.setImageResource(R.drawable.tool_voc0);
        }
        // Setting playing lets onVideoData accept frames from now on.
        this.playing = true;
        this.addButton.setVisibility(GONE);
        return true;
    }

    /**
     * Fields are reset before inflation. After the views are wired, the tile selects the empty
     * UID, which leaves it in the no-camera state unless the manager returns a camera for that
     * UID.
     */
    public LayCamShow(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayCamShow self = this;
        this.pendingData = null;
        this.frameHeight = 0;
        this.frameWidth = 0;
        this.streamType = 0;
        this.lastClickTime = 0L;
        this.liveVisible = true;
        this.listener = null;
        this.camera = null;
        this.playing = false;
        this.camIndex = 0;
        this.loading = false;
        this.handler =
                new Handler() {
                    @Override
                    public final void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                self.handleFrame(msg);
                                break;
                            case 5:
                                // Code 5 switches from the still image to the GL view; onVideoData
                                // posts it while the still image shows.
                                self.setLiveVisible(false);
                                break;
                            case 6:
                                // The snapshot belongs to the camera stopped when it was posted,
                                // which may no longer be this tile's camera.
                                CamDevice stopped = (CamDevice) msg.obj;
                                stopped.setSnapshotPath(self.sdCardTool.getSnapshotPath(stopped.camBean.getUID()));
                                if (self.camera == null) {
                                    self.liveImage.setImageBitmap
                                            (null);
                                } else {
                                    self.liveImage
                                            .setImageBitmap
                                                    (self.camera.getSnapshot());
                                    self.setLiveVisible(true);
                                    CamListActivity listInstance = CamListActivity.getInstance();
                                    if (listInstance != null) {
                                        listInstance.notifyCamListChanged();
                                    }
                                }
                                // The still image is shown whether or not a camera is selected.
                                self.setLiveVisible(true);
                                break;
                            case 7:
                                // Runs 20 ms after setVoice; it asks the camera for media with
                                // sound on or off and sets the icon again to match.
                                boolean enabled = msg.arg1 == 1;
                                self.camera.requestMedia(true,
                                        enabled);
                                if (enabled) {
                                    self.voiceButton.setImageResource(R.drawable.tool_voc1);
                                } else {
                                    self.voiceButton.setImageResource(R.drawable.tool_voc0);
                                }
                                break;
                        }
                    }
                };

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lay_cam_show, this);
        this.sdCardTool = new SDCardTool(this.getContext());
        this.backgroundLayout = (FrameLayout) this.findViewById(R.id
                .layShowBG);
        this.liveImage = (ImageView) this.findViewById(R.id.imgLive);
        this.liveView = (GLESMyCamView) this.findViewById(R.id
                .surfaceLive);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progBar);
        this.infoButton = (ImageView) this.findViewById(R.id.imgBtnInfor);
        this.addButton = (ImageView) this.findViewById(R.id.imgBtnAdd);
        this.voiceButton = (ImageView) this.findViewById(R.id.imgBtnVoc);
        this.addButton.setOnClickListener(this);
        this.voiceButton.setOnClickListener(this);
        this.infoButton.setOnClickListener(this);
        this.liveImage.setOnClickListener(this);
        this.liveView.setOnClickListener(this);
        if (this.camera != null) {
            this.camera.prepare();
            if (!this.camera.devIPInfo.isSupportCamFunMic()) {
                this.voiceButton.setVisibility(View.GONE);
            }
        }

        this.liveView.resetVideo();
        this.liveView.listener = this;
        this.hideProgress();
        this.selectCamera("");
    }

    public interface LayCamShowListener {

        boolean onLiveClick(LayCamShow showLayout);

        boolean onAddClick(LayCamShow showLayout);

        boolean onInfoClick(LayCamShow showLayout);

    }

    /**
     * Without a listener no click does anything, including the voice toggle.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v == addButton) {
                listener.onAddClick
                        (this);
            } else if (v == infoButton) {
                listener.onInfoClick(this);
            } else if (v == liveImage || v == liveView) {
                if (System.currentTimeMillis() < 200) {
                    lastClickTime = 0;
                } else {
                    listener.onLiveClick(this);
                }
            } else if (v == voiceButton) {
                // The toggle turns the sound to the opposite of what the camera reports now.
                if (camera != null && camera.isOnline()) {
                    if (camera.isSpeakerOn()) {
                        setVoice(false);
                    } else {
                        setVoice(true);
                    }
                }
            }
        }
    }

    /**
     * Changes the icon at once and defers the media request by 20 ms through code 7 to the
     * handler.
     */
    private void setVoice(boolean enabled) {
        if (camera == null || !this.camera.isOnline()) {
            return;
        }

        voiceButton.setImageResource(enabled ? R.drawable.tool_voc1 :
                R.drawable.tool_voc0);
        Message voiceMsg = Message.obtain();
        voiceMsg.what = 7;
        voiceMsg.arg1 = enabled ? 1 : 0;
        handler.sendMessageDelayed(voiceMsg, 20);

    }

    /**
     * Accepts a frame only while this tile is playing and the channel matches the camera's handle,
     * and returns false otherwise. A null payload only records streamType. A change of size
     * resizes the GL view.
     */
    public final boolean onVideoData(
            int channelIndex,
            int frameInfo,
            int width,
            int height,
            int streamType,
            byte[] pendingVideoData,
            byte[] extra) {
        if (!playing || this.camera == null) {
            return false;
        }

        if (this.camera.handle != channelIndex) {
            return false;
        }
        this.streamType = streamType;
        if (pendingVideoData == null) {
            return true;
        }
        if (width != this.frameWidth ||
                height != this.frameHeight) {
            this.liveView.setVideoSize(width,
                    height);
            this.frameWidth = width;
            this.frameHeight = height;
        }

        // Posted on each frame until the handler has flipped liveVisible to false.
        if (this.liveVisible) {
            Message liveViewMessage = Message.obtain();
            liveViewMessage.what = 5;
            liveViewMessage.arg1 = width;
            liveViewMessage.arg2 = height;
            liveViewMessage.obj =
                    null;
            this.handler.sendMessage(liveViewMessage);
        }

        boolean delivered = false;
        // Type 1 frames go straight to the GL view and are kept for snapshots. An empty payload or
        // any extra bytes make the GL view request a frame and re-register its handle. Otherwise,
        // under a hardware decoder, the frame is decoded and counts as delivered only once the
        // view is ready. Any other case counts as delivered.
        if (this.streamType == 1) {
            this.pendingData = pendingVideoData;
            this.liveView.pushFrame(pendingVideoData);
            delivered = true;
        } else if (pendingVideoData.length == 0 || (extra != null &&
                extra.length > 0)) {
            this.liveView.requestFrame();
            this.camera.setHandle(this.liveView.getHandle());
            delivered = true;
        } else if (pendingVideoData != null && pendingVideoData.length > 0 &&
                nvcP2PComm.isH264HWdecoder()) {
            this.liveView.decodeFrame
                    (pendingVideoData, frameInfo,
                            channelIndex);
            delivered = this.liveView.isReady();
        } else {
            delivered = true;
        }
        // While loading, each delivered frame posts code 1 until the handler clears the loading
        // flag.
        if (this.loading && delivered) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj =
                    null;
            this.handler.sendMessage(msg);
        }
        return true;
    }

    /**
     * Any swipe counts as a tap on the live view and is reported as not handled.
     */
    @Override
    public final boolean onSwipe(int direction, int beginX, int beginY, int endY) {
        this.onClick(this.liveView);
        return false;
    }

    @Override
    public final boolean onTouchAction(int i) {
        return false;
    }

    /**
     * Returns 0 when no camera is selected.
     */
    public final int getChannel() {
        return this.camera == null ? 0 : this.camera.handle;
    }

    @Override
    public final boolean onResetRequested() {
        return true;
    }
}

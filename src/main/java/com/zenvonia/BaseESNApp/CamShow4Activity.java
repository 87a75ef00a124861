/*
 * Shows four LayCamShow windows, each bound to a camera UID saved in CamManager.sysCfgs at the
 * window's camIndex. refreshCams loads those bindings. Every change of binding saves the slot and
 * restarts P2PCommSev's multichannel stream with all four windows' channels. Tapping a window
 * selects and highlights it. Its info button opens a floating tool bar with close, delete,
 * settings and live actions, placed over that window. Its add button either replays the bound
 * camera or opens a CamSelDialog, whose onCameraPicked binds a camera not already shown. Video
 * frames come in through onVideoFrame, and deferred work runs through handler messages.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.LayCamShow;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

public class CamShow4Activity extends Activity implements View.OnClickListener, CamSelDialog.CamSelListener, LayCamShow.LayCamShowListener {

    /**
     * Set in onStart and cleared in onDestroy, so getInstance returns null before the first start
     * and after destruction.
     */
    private static CamShow4Activity instance = null;
    /**
     * Static flag: onCreate schedules a camera refresh only while it is false, onResume only while
     * it is true, and onDestroy resets it to false.
     */
    public static boolean running = false;

    private LayCamShow camShows[] = null;
    /**
     * The window last chosen through selectShow. The tool bar, delete, live and settings actions
     * all act on it, and it stays null until a window is tapped.
     */
    private LayCamShow selectedShow = null;

    private FrameLayout toolsLayout = null;
    private ImageView closeButton = null;
    private ImageView setupButton = null;
    private ImageView deleteButton = null;
    private ImageView liveButton = null;
    private ImageView refreshButton = null;

    private CamSelDialog selector = null;
    /**
     * True until positionTools first runs. Meanwhile onInfoClick places the bar at x 0 and posts
     * PROC_LAYOUT, so the bar is placed again once it has been laid out and has a width.
     */
    private boolean firstLayout = true;

    private Handler handler = null;
    static final int PROC_LAYOUT = 0;
    static final int PROC_START_PLAY = 1;
    static final int PROC_REFRESH_CAMERAS = 2;
    static final int PROC_REFRESH_SELECTOR = 3;

    /**
     * Read by onVideoFrame to drop frames while paused (unless hardware H.264 decoding is on) and
     * by postRedraw to skip selector refreshes.
     */
    volatile boolean paused = false;

    public CamShow4Activity() {
        // A Handler built without a looper argument binds to the looper of the constructing
        // thread, so every message case below runs on that thread.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    case PROC_LAYOUT:
                        positionTools();
                        break;
                    case PROC_START_PLAY:
                        if( paused ) {
                        }
                        break;

                    case PROC_REFRESH_CAMERAS:
                        refreshCams();
                        break;

                    case PROC_REFRESH_SELECTOR:
                        refreshSelector();
                        break;
                }
            }
        };
    }

    public static CamShow4Activity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, which is why it runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Keeps the screen from turning off while the windows are shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cam_show4);
        camShows = new LayCamShow[4];

        selector = new CamSelDialog();

        findViewById(R.id.lbWin4Title);
        toolsLayout = (FrameLayout)findViewById(R.id.layLiveTools);
        // The tool bar stays hidden until a window's info button is used.
        toolsLayout.setVisibility(View.GONE);

        closeButton = (ImageView)findViewById(R.id.imgToolClose);
        setupButton = (ImageView)findViewById(R.id.imgToolSetup);
        deleteButton = (ImageView)findViewById(R.id.imgToolDel);
        liveButton = (ImageView)findViewById(R.id.imgWin1);
        refreshButton = (ImageView)findViewById(R.id.imgRefresh);

        closeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        setupButton.setOnClickListener(this);
        liveButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

		camShows[0] = (LayCamShow)findViewById(R.id.camShow_Win1);
        camShows[1] = (LayCamShow)findViewById(R.id.camShow_Win2);
        camShows[2] = (LayCamShow)findViewById(R.id.camShow_Win3);
        camShows[3] = (LayCamShow)findViewById(R.id.camShow_Win4);

		// camIndex is the slot used with sysCfgs and saveSysCfg; the views' render handles are
		// 1-based (the live screen uses 0).
		for( int i = 0; i < camShows.length; ++i ) {
            camShows[i].listener = this;
            camShows[i].camIndex = i;
            camShows[i].liveView.setHandle( i + 1);
        }

        // On a fresh start, the saved bindings are loaded 200 ms later through
        // PROC_REFRESH_CAMERAS rather than right here.
        if( !running ) {
            Message msg = Message.obtain();
            msg.what = PROC_REFRESH_CAMERAS;
            handler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Binds each window to the UID saved in its sysCfgs slot, then restarts the stream with the
     * channels the windows now report. The restart has to follow the selectCamera calls so that it
     * reads the new channels.
     */
    final void refreshCams() {
        CamManager camMgr = CamManager.getInstance();
        for( int i = 0; i < camShows.length; ++i ) {
            camShows[i].selectCamera(camMgr.sysCfgs[i].m_strValue);
        }
        P2PCommSev.getInstance().startMultiChannel(camShows[0].getChannel(),
                camShows[1].getChannel(), camShows[2].getChannel(), camShows[3].getChannel() );
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onStart() {
        super.onStart();

        instance = this;

        // The stream is started here and again in onResume, each time with the channels the
        // windows hold at that moment.
        P2PCommSev.getInstance().startMultiChannel(camShows[0].getChannel(),
                camShows[1].getChannel(), camShows[2].getChannel(), camShows[3].getChannel() );
        nvcP2PComm.setP2PDecoderWorkMode(4, 0);

        paused = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When running is set, coming back to this screen reloads the bindings after 200 ms, the
        // same refresh onCreate schedules when it is not set.
        if( running ) {
            Message msg = Message.obtain();
            msg.what = PROC_REFRESH_CAMERAS;
            handler.sendMessageDelayed(msg, 200);
        }
        paused = false;
        nvcP2PComm.setP2PDecoderWorkMode(4, 0);

        P2PCommSev.getInstance().startMultiChannel(camShows[0].getChannel(),
                camShows[1].getChannel(), camShows[2].getChannel(), camShows[3].getChannel() );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the stream here pairs with the restart in onResume; paused also makes
        // onVideoFrame ignore frames meanwhile.
        P2PCommSev.getInstance().stopMultiChannel();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override
	protected void onDestroy() {
        running = false;

		// Every window's playback is stopped, and the static instance is cleared so getInstance no
		// longer hands out this activity.
		for( int i = 0; i < camShows.length; ++i )
            camShows[i].stopPlayback();
        instance = null;

        System.gc();
        super.onDestroy();
	}

    /**
     * Brings back the selected window's info button, only when it has a camera. onInfoClick hid
     * that button when it opened the tool bar, so callers use this whenever they hide the bar.
     */
    private void showSelectedTools() {
        if( selectedShow != null && selectedShow.camera != null ) {
            selectedShow.infoButton.setVisibility(View.VISIBLE);
        }
    }

    // 删除摄像机选择
    final void deleteSelectedCam() {
        // Clears the binding in the window and in its saved slot, then restarts the stream with
        // the updated channels. This runs under the activity lock, the same lock onCameraPicked
        // holds, so the two kinds of binding update do not interleave.
        if( selectedShow != null ) {
            synchronized (this) {
                selectedShow.selectCamera("");
                CamManager.getInstance().saveSysCfg("", selectedShow.camIndex);
                P2PCommSev.getInstance().startMultiChannel(camShows[0].getChannel(),
                        camShows[1].getChannel(), camShows[2].getChannel(), camShows[3].getChannel() );
            }
        }
        // The tool bar is hidden even when no window is selected.
        toolsLayout.setVisibility(View.GONE);
    }

	@Override
	public void onClick(View v) {
		if( v == closeButton ) {
            showSelectedTools();
            toolsLayout.setVisibility(View.GONE);
        }
        else if( v == deleteButton ) {
            // Removal goes through a confirmation dialog, whose OK and Cancel handlers both
            // receive this activity.
            AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this);
            diaBuilder.setMessage(getString(R.string.strask_removeCam));
            diaBuilder.setTitle(getString(R.string.app_name));

            diaBuilder.setPositiveButton(getString(R.string.str_OK),
                    new DeleteCamConfirmListener( this ));

            diaBuilder.setNegativeButton(getString(R.string.str_Cancel),
                    new DeleteCamCancelListener(this ));

            diaBuilder.create().show();
        }
        else if( v == liveButton ) {
            if( selectedShow != null && selectedShow.camera != null ) {
                // paused is set before leaving for the live screen so that onVideoFrame stops
                // feeding this grid; onActivityResult clears it for request code 0.
                paused = true;
                System.gc();

                selectedShow.requestPlay(false, false);
                // 直播该画面摄像机
                BeanCam cam;
                if( selectedShow == null || selectedShow.camera == null )
                    cam = new BeanCam();
                else
                    cam = selectedShow.camera.camBean;
                Intent intent = new Intent(this, CamLiveActivity.class);
                intent.putExtra("cam", cam);
                // The extras carry the camera bean and the tag win4 naming this screen as the
                // caller.
                intent.putExtra("call_win", "win4");
                startActivityForResult(intent, 0);
                paused = true;
            }
        }
        else if( v == setupButton ) {
            if( selectedShow != null && selectedShow.camera != null ) {
                toolsLayout.setVisibility(View.GONE);
                showSelectedTools();

                // Settings open only for an online camera whose protocol version is 2 or higher;
                // otherwise a toast gives the reason.
                if( !selectedShow.camera.isOnline() ) {
                    showToast( getResources().getString(R.string.stralm_CameraOffLine) );
                }
                else if( selectedShow.camera.getProtocolVersion() < 2 ) {
                    showToast( getResources().getString(R.string.str_camNotSupport) );
                }
                else {
                    // The camera's status is refreshed before the configuration screen gets its
                    // bean.
                    selectedShow.camera.refreshStatus();
                    if( selectedShow != null && selectedShow.camera != null ) {
                        Intent intentSet = new Intent(this, CamConfigFunActivity.class);
                        intentSet.putExtra("cam", selectedShow.camera.camBean);
                        startActivity(intentSet);
                    }
                }
            }
        }
        else if( v == refreshButton ) {
            // The refresh button asks all four windows to play again.
            for( int i = 0; i < camShows.length; ++i )
                camShows[i].requestPlay(false, false);
        }
	}

    // 固定摄像机参数按钮位置
    final void positionTools() {
        if( selector == null )
            return;
        // Right-aligns the bar to the selected window, 8 px below its top. For windows 2 and 3 it
        // drops a further window height plus 4; for example, top 0 and height 300 gives y 312.
        int x = selectedShow.getRight() - toolsLayout.getWidth();
        int y = selectedShow.getTop() + 8;
        int cy = selectedShow.getHeight();
        if( selectedShow == camShows[3] || selectedShow == camShows[2] )
            y += cy + 4;

        FrameLayout.LayoutParams toolsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        toolsParams.setMargins(x, y, 0, 0);
        toolsLayout.setLayoutParams(toolsParams);

        firstLayout = false;
    }

    // 通道绑定的小窗口
    @Override
    public final boolean onInfoClick(LayCamShow camShow) {
        // Only a different window goes through selectShow, because selectShow on the already
        // selected window would stop its playback.
        if( selectedShow != camShow )
            selectShow(camShow);
        // 定位工具按钮
        int x = firstLayout ? 0 : selectedShow.getRight() - toolsLayout.getWidth();
        int y = selectedShow.getTop() + 8;
        int cy = selectedShow.getHeight();
        if( selectedShow == camShows[3] || selectedShow == camShows[2] )
            y += cy;
        // Both coordinates are pulled back by 4. Example: window 2 with top 0 and height 300 gives
        // y 0 + 8 + 300 - 4 = 304.
        x -= 4;
        y -= 4;

        FrameLayout.LayoutParams toolsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        toolsParams.setMargins(x, y, 0, 0);
        toolsLayout.setLayoutParams(toolsParams);
        // 消除信息按钮
        selectedShow.infoButton.setVisibility(View.GONE);
        // 显示摄像机控制按钮
        toolsLayout.setVisibility(View.VISIBLE);
        // 重新定位工具按钮
        if( firstLayout ) {
            // The 10 ms delay lets the bar, now visible, be laid out before positionTools reads
            // its width.
            Message msg = Message.obtain();
            msg.what = PROC_LAYOUT;
            handler.sendMessageDelayed(msg, 10);
        }
        return false;
    }

    @Override
    public final boolean onAddClick(LayCamShow camShow) {
        // A window that already has a camera is asked to play. An empty one opens the selector
        // with this activity as listener, and the pick lands in onCameraPicked for the window
        // selected here.
        selectShow( camShow );
        if( selectedShow.camera != null ) {
            selectedShow.requestPlay(true, false);
        }
        else {
            selector.showCameraSelector(getResources().getString(R.string.str_Cam), "", this, this, false);
        }
        return true;
    }

    @Override
    public final boolean onLiveClick(LayCamShow camShow) {
        selectShow( camShow );
        return true;
    }

	@Override
	public final void onPickCancelled() {
		
	}

	@Override
	public final void onPasswordAccepted() {
		
	}

	@Override
	public final void onPasswordRejected() {
		
	}

	@Override
	public final void onCameraPicked(int camID) {
        // A camera whose UID is already bound to any window is rejected with a toast, so one
        // camera never fills two windows.
        CamDevice camNew = CamManager.getInstance().getCamById(camID);
        if( camNew == null || selectedShow == null )
            return;
        String strUID = camNew.camBean.getUID();
        boolean bUsed = false;
        for( int i = 0; i < camShows.length; ++i ) {
            if( camShows[i].camera != null ) {
                if( camShows[i].camera.camBean.getUID().equals(strUID) ) {
                    bUsed = true;
                    break;
                }
            }
        }

        if( bUsed ) {
            showToast( getString(R.string.stralm_camera_started) );
        }
        else {
            synchronized (this) {
                // The window, its saved slot and the stream are updated together under the
                // activity lock, as in deleteSelectedCam.
                selectedShow.selectCamera(camNew.camBean.getUID());
                CamManager.getInstance().saveSysCfg(camNew.camBean.getUID(), selectedShow.camIndex);
                P2PCommSev.getInstance().startMultiChannel(camShows[0].getChannel(),
                        camShows[1].getChannel(), camShows[2].getChannel(), camShows[3].getChannel());
            }
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the live screen opened from liveButton, which stopped the window's
        // video when it closed; the window plays again.
        if( requestCode == 0 ) {
            paused = false;
            selectedShow.requestPlay(false, false);
        }
    }

    private void showToast(String strMsg) {
        Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Choosing the selected window again stops and redraws it and hides the bar. Choosing another
     * window moves the highlight. showSelectedTools runs before selectedShow changes, so it
     * restores the old window's info button.
     */
    private void selectShow( LayCamShow selShow ) {
        if( selectedShow == selShow ) {
            selectedShow.stopPlayback();
            selectedShow.refreshView();
            toolsLayout.setVisibility(View.GONE);
        }
        else {
            if( selectedShow != null) {
                selectedShow.setHighlight(false);
            }
            showSelectedTools();
            toolsLayout.setVisibility( View.GONE );
            selectedShow = selShow;
            selectedShow.setHighlight(true);
        }
    }

    /**
     * Offers the frame to the windows in index order, stopping at the first whose onVideoData
     * returns true, and returns whether any window took it. While paused, frames are dropped
     * unless the hardware H.264 decoder is in use.
     */
    public final boolean onVideoFrame(int samplRate, int streamType, int channels, int bits, int encType, int buffLen,
                                      byte[] data, int camID, byte[] userData, byte[] extData) {
        if( !paused || nvcP2PComm.isH264HWdecoder() ) {
            for( int i = 0; i < camShows.length; ++i ) {
                if( camShows[i].onVideoData(samplRate, buffLen, channels, bits, encType, data, userData) )
                    return true;
            }
        }
        return false;
    }

    /**
     * The adapter is notified only while the dialog is actively selecting.
     */
    final void refreshSelector() {
        if( selector != null && selector.camAdapter != null && selector.selecting )
            selector.camAdapter.notifyDataSetChanged();
    }

    // 请求刷新摄像机选择列表
    public final boolean postRedraw() {
        // Returns false without posting while paused. Otherwise it queues PROC_REFRESH_SELECTOR,
        // so refreshSelector runs on the handler's thread.
        if( paused ) {
            return false;
        }
        Message msg = Message.obtain();
        msg.what = PROC_REFRESH_SELECTOR;
        handler.sendMessage(msg);
        return true;
    }
}

/*
 * Plays a recorded video either from a local file through the nvcP2PComm ASF calls or from a
 * camera's SD card through a CamDevice, and draws it on a GLESMyCamView. Frame, audio and status
 * callbacks post Message objects to uiHandler, so progress, status and timer ticks are all handled
 * on the handler's thread. A one-second Timer drives two countdowns: one hides the tool bar, the
 * other finishes the activity a couple of ticks after end of stream. isLocalFile and isRemotePlay
 * choose the path; startPlayback sets them and stopPlayback clears both.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class AsfPlayerActivity extends Activity
    	implements View.OnClickListener,SeekBar.OnSeekBarChangeListener, GLESMyCamView.TouchCallback {

	private static final String LogTag = "AsfPlayerActivity";

	/**
	 * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null while no
	 * player is open.
	 */
	private static AsfPlayerActivity	instance = null;
	public static AsfPlayerActivity getInstance() {
		return instance;
	}

	private SeekBar seekBar = null;
	private TextView timeLabel;
	private TextView fileNameLabel;
	private ImageButton playButton = null;
	private ImageButton speedButton = null;

	private GLESMyCamView videoView;
	private FrameLayout playerToolLayout = null;
	private LinearLayout playToolLayout;

	private Timer timer;

	private boolean paused = false;
	private int unusedCounter = 0;
	private String filePath = null;
	private Bitmap frameBitmap = null;

	private int videoHeight = 0;
	private int videoWidth = 0;
	private int frameType = 0;

	private int screenWidth = 0;
	private int screenHeight = 0;


	private boolean isLocalFile = true;
	boolean isRemotePlay = false;
	private CamDevice remoteCam = null;
	/**
	 * True while a thumbnail still has to be written to snapshotPath; cleared after the first
	 * processed frame writes it.
	 */
	private boolean needSnapshot = false;
	private String snapshotPath = "";


//  Play Control---------------------------------------------------------------
	private int totalDuration;
	/**
	 * Timer ticks left before the tool bar hides; a tap sets 10, which is about ten seconds at one
	 * tick per second.
	 */
	private int toolHideCountdown;
	/**
	 * Last position shown; reset to 0 on seek, status change and stream ready so the next value is
	 * not rejected by the backward-step filter in updateProgress.
	 */
	int lastProgress;
	private int playSpeed;
	/**
	 * Ticks until finish(); -1 or 0 means nothing pending, and end of stream sets 2.
	 */
	int finishCountdown;
	/**
	 * Set by onTouchAction: whether the last touch fell inside the vertical band the video
	 * occupies.
	 */
	private boolean centerTouched = false;
	private boolean controlsShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_asf_player);

		Log.d(LogTag,"AsfPlayerActivity.onCreate");

		fileNameLabel=(TextView)findViewById(R.id.lbPlayFile);
		timeLabel=(TextView)findViewById(R.id.lbPlayTime);

		playToolLayout = (LinearLayout)findViewById(R.id.layPlay);
		// Stays hidden until toggleControls pauses playback.
		playToolLayout.setVisibility(View.GONE);

		playButton=(ImageButton)findViewById(R.id.btnPlay);
		playButton.setOnClickListener(this);
		speedButton=(ImageButton)findViewById(R.id.btnPlaySpeed);
		speedButton.setOnClickListener(this);

		videoView = (GLESMyCamView)findViewById(R.id.liveImgView);
		videoView.setOnClickListener(this);
		videoView.listener = this;
		videoView.setClearColor(Color.BLACK);

		playerToolLayout = (FrameLayout)findViewById(R.id.layPlayerTool);
		seekBar=(SeekBar)findViewById(R.id.sekPlayerPos);
		seekBar.setOnSeekBarChangeListener(this);

	    fileNameLabel.setText("");
	    timeLabel.setText("");

		updateToolVisibility();
		totalDuration = 0;
		finishCountdown = -1;
		seekBar.setMax(100);
		seekBar.setProgress(0);

		// Daemon timer, first run after 1 s and then every 1 s; the task only posts message 3, so
		// the tick logic runs on uiHandler's thread.
		timer = new Timer(true);
		timer.schedule(progressTask, 1000, 1000);

		instance = this;
		System.gc();

        // A "file" extra selects local playback; otherwise both "rmt_file" and "camid" are needed
        // for remote SD playback.
        Serializable st= getIntent().getSerializableExtra("file");
    	if(st != null){
    		String	 s = (String) st;
    		if( s != null ){
    			isLocalFile = true;
    			startPlayback( s, true );
				// The thumbnail path is the video path plus ".jpg"; a snapshot is taken only if
				// that file does not exist yet.
				snapshotPath = s + ".jpg";
            	new SDCardTool( this );
            	needSnapshot = !SDCardTool.fileExists( snapshotPath );
    		}
    	}
        else {
        	st = getIntent().getSerializableExtra("rmt_file");
        	Serializable st_id = getIntent().getSerializableExtra("camid");
        	if(st != null && st_id != null){
        		String s = (String)st;
        		int    camId = (Integer)st_id;
        		isLocalFile = false;
        		remoteCam = CamManager.getInstance().getCamById(camId);
        		if(remoteCam != null) {
        			// Stops any SD playback already running on the camera before this one starts.
        			remoteCam.stopSdPlay();
        			this.isRemotePlay = true;
        			startPlayback(s, false);

        			// Hands the view's native handle to the camera only after playback has
        			// started.
        			remoteCam.setHandle(videoView.getHandle());
        		}
        	}
        }

		checkOrientation();

        screenWidth  = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        playSpeed = 0;
        lastProgress = 0;

		// YUV mode is on unless the device reports itself as an HD H.264 device.
		if( remoteCam != null )
			videoView.setYuvMode( !remoteCam.devInfo.ISHDH264Device() );
	}

	@Override
	protected void onDestroy() {
		Log.d(LogTag,"AsfPlayerActivity.onDestroy");
		instance = null;
		// Stops the tick source before the stream is torn down.
		timer.cancel();
		stopPlayback();
		System.gc();
		super.onDestroy();
	}

	private void checkOrientation(){
		// Checks the orientation of the screen
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        }
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(LogTag,"AsfPlayerActivity.onConfigurationChanged");
		try{
			super.onConfigurationChanged(newConfig);
			checkOrientation();
		}
		catch(Exception ex){
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only the activity's own seek bar triggers a seek.
		if(seekBar == this.seekBar){
			// The new position may be behind the old one, so the filter baseline is cleared first.
			lastProgress = 0;
			if( isLocalFile ){
				// The bar's maximum is totalDuration, so its progress is in the same unit as the
				// file length.
				nvcP2PComm.ASFGotoTimeV( 0, seekBar.getProgress() );
				// Has effect only when paused: it then resumes at the speed the engine reports.
				setPlaySpeed(nvcP2PComm.ASFGetPlaySpeed( 0 ));
			}
			else if( isRemotePlay ){
				remoteCam.seekSdPlay(seekBar.getProgress());
				setPlaySpeed(playSpeed);
			}
		}
	}
	/**
	 * When the tap was inside the video band, pauses playback and shows the play tools; otherwise
	 * just hides them.
	 */
	private void toggleControls()
	{
        if( centerTouched ){
        	if( isLocalFile )
        		nvcP2PComm.ASFPausePlay( 0, 0 );
        	else
        		remoteCam.pauseSdPlay(true);
        	playToolLayout.setVisibility(View.VISIBLE);
        	paused = true;
        }
        else
        	playToolLayout.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View view) {
		if(view == videoView){
			if( !centerTouched ){
				// Taps outside the band toggle the tool bar: start 10 ticks if it is hidden or
				// expired, else zero the count so updateToolVisibility hides it now.
				if( toolHideCountdown==0 || !controlsShown )
					toolHideCountdown = 10;
				else
					toolHideCountdown = 0;

				updateToolVisibility();
			}
			// Remote playback is paused only when the device supports extended SD play operations.
			if( !paused ){
				if( isLocalFile )
					toggleControls();
				else if( isRemotePlay && remoteCam.devIPInfo.isSupportSDPlayOperExt())
					toggleControls();
			}
		}
		else if (view == playButton){
	        // Both buttons act only while paused, resuming at speed 0 or 4.
	        setPlaySpeed( 0 );
		}
		else if (view == speedButton){
	        setPlaySpeed( 4 );
		}
	}
	/**
	 * Resumes paused playback at the given speed, remembers the speed and hides the play tools;
	 * does nothing when not paused.
	 */
	private void setPlaySpeed( int speed )
	{
        if( paused ){
        	if( isLocalFile ){
        		nvcP2PComm.ASFPausePlay( 0, 1 );
        		nvcP2PComm.ASFSetPlaySpeed( 0, speed );
        	}
			else if( isRemotePlay ){
				remoteCam.pauseSdPlay(false);
				remoteCam.setSdPlaySpeed( speed );
			}
        	playSpeed = speed;
        	playToolLayout.setVisibility(View.GONE);
        	paused = false;
        }
	}

	/**
	 * Shows the bar when it is hidden and the countdown is positive, hides it when shown and the
	 * countdown is zero or less, else leaves it.
	 */
	private void updateToolVisibility(){
		if(playerToolLayout.getVisibility() == View.GONE){
			if(toolHideCountdown > 0){
				playerToolLayout.setVisibility(View.VISIBLE);
				controlsShown = true;
			}
		}
		else{
			if(toolHideCountdown <= 0){
				playerToolLayout.setVisibility(View.GONE);
				controlsShown = false;
			}
		}
	}

	/**
	 * renderMode 0 to 3 maps to the same view mode (1 becomes case 2, so mode 1); any other value
	 * falls to mode 0.
	 */
	private void applyRenderMode(int renderMode)
	{
        switch(renderMode + 1)
        {
        default:
        	videoView.setMode( 0 );
        	break;
        case 3:
        	videoView.setMode( 2 );
            break;

        case 4:
        	videoView.setMode( 3 );
            break;

        case 2:
        	videoView.setMode( 1 );
            break;
        }
	}

	/**
	 * Local playback runs this straight after opening the file; remote playback runs it from
	 * message 5, posted by onStreamReady.
	 */
	final void initPlayback()
	{
		totalDuration = 0;
		finishCountdown = -1;

		if( isLocalFile ){
			totalDuration = nvcP2PComm.ASFGetPlayFileTimeLong(0);
			int resolution = nvcP2PComm.ASFGetPlayFileResultion( 0 );
			// Width sits in the high 16 bits, height in the low 16: 0x050002D0 gives 1280 × 720.
			videoWidth = (resolution >> 16);
			videoHeight = (resolution & 0x0000FFFF);
			applyRenderMode( nvcP2PComm.ASFGetPlayFileVRCamType( 0 ) );
		}
		else if( isRemotePlay ){
			totalDuration = remoteCam.sdPlayInfo.VideoTag;
			videoHeight = remoteCam.sdPlayInfo.FrmH;
			videoWidth = remoteCam.sdPlayInfo.FrmW;
			// Remote playback passes sdPlayInfo.AudioTag as the first argument instead of 0.
			applyRenderMode( nvcP2PComm.ASFGetPlayFileVRCamType( remoteCam.sdPlayInfo.AudioTag ) );
		}

		// With no slash lastIndexOf gives -1, so the whole path is shown.
		int p0 = filePath.lastIndexOf("/");
		fileNameLabel.setText( filePath.substring( p0+1 ) );

		seekBar.setMax( totalDuration );
		seekBar.setProgress(0);

		videoView.setVideoSize( videoWidth, videoHeight );
        updateProgress(0);
	}
	private void updateProgress( int progress )
	{
		// Rejects a backward step smaller than 2500: with lastProgress 10000, 8000 is skipped but
		// 7500 or 7000 is shown; forward steps always pass.
		if( progress < lastProgress && progress > lastProgress - 2500 )
			return;
		lastProgress = progress;

		seekBar.setProgress( progress );
		// E.g. 3725000 becomes 3725 s, shown as 01:02:05.
		progress /= 1000;
		int h0 = progress / 3600;
		int m0 = (progress % 3600) / 60;
		int s0 = progress % 60;
		int total = totalDuration / 1000;
		int h1 = total / 3600;
		int m1 = (total % 3600) / 60;
		int s1 = total % 60;
		timeLabel.setText(String.format("%02d:%02d:%02d/%02d:%02d:%02d", h0,m0,s0, h1,m1,s1));
	}
	/**
	 * Runs once per second on uiHandler's thread; finish() fires when finishCountdown reaches 0
	 * from a positive value.
	 */
	final void onTimerTick(){
		if(toolHideCountdown > 0){
			toolHideCountdown --;
			if(toolHideCountdown == 0)
			{
				updateToolVisibility(); // check if tool is visible and hide it..
			}
		}
		if( finishCountdown > 0 ){
			finishCountdown--;
			if( finishCountdown == 0 )
				finish();
		}
	}
	/**
	 * Runs on the timer's thread, so it only posts message 3 and leaves the UI work to uiHandler.
	 */
	private TimerTask progressTask = new TimerTask(){
        @Override
        public final void run(){

        	Message message = Message.obtain();
        	message.what = 3;
            uiHandler.sendMessage(message);
        }
    };

	/**
	 * stopPlayback clears both flags, which are then set from localFile. Local start fails when
	 * ASFPlayFile returns non-zero; remote start needs remoteCam and defers initPlayback until the
	 * stream is ready.
	 */
	private boolean startPlayback( String path, boolean localFile )
	{
		stopPlayback();
		isRemotePlay = !localFile;
		isLocalFile = localFile;
		videoWidth = videoHeight = 0;
		if( isLocalFile ){
			if( nvcP2PComm.ASFPlayFile( 0, path ) != 0 )
				return false;
			filePath = path;
			initPlayback();
			paused = false;
		}
		else if( isRemotePlay ){
			filePath = path;
			paused = false;
			if( !remoteCam.startSdPlay( path ))
				return false;
		}
		return true;
	}
	private void stopPlayback()
	{
    	// Uses the flags of the previous playback; they are cleared at the end, so a second call
    	// only resets the view and channel.
    	if( isLocalFile ){
    		if( nvcP2PComm.ASFisRuning(0) > 0 )
    			nvcP2PComm.ASFStopPlay(0);
    	}
    	else if( isRemotePlay ){
    		remoteCam.stopSdPlay();
    	}

    	P2PCommSev	pCommSev = P2PCommSev.getInstance();
    	if(pCommSev != null)
    		pCommSev.closePrimary(0);

    	videoView.resetVideo();
		System.gc();
		isRemotePlay = false;
		isLocalFile = false;
	}
	/**
	 * Only user 0 is forwarded; the status goes to uiHandler as message 4 in arg1.
	 */
	public final void sendPlayStatus(int user, int status) {
		if(user == 0) {
			Message message = Message.obtain();
			message.what = 4;
			message.arg1 = status;
			uiHandler.sendMessage(message);
		}
	}

	public final void onProgressMessage(Message message) {
		updateProgress(message.arg2);
	}

	/**
	 * Codes: 1 frame progress with the position in arg2, 3 timer tick, 4 play status in arg1, 5
	 * remote stream ready.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public final void handleMessage(Message message){
			switch(message.what)
			{
			case 1:
				onProgressMessage(message);
				break;

			case 3:
				onTimerTick();
				break;

			case 4:
				// Status 0 schedules finish after two ticks, 2 closes primary channel 0, others
				// are ignored.
				lastProgress = 0;
				switch( message.arg1 )
				{
				default:
					break;
				case 0:
					Log.d(LogTag,"Play File Stop ");
					finishCountdown = 2;
					break;

				case 2:
					P2PCommSev	pCommSev = P2PCommSev.getInstance();
					if(pCommSev != null){
						pCommSev.closePrimary(0);
					}
					break;
				}
				break;
			case 5:
				if( isRemotePlay )
	            	initPlayback();
				break;
			}
		}
	};
    /**
     * On a size change local playback resizes the view, while remote playback calls onStreamReady
     * (when FrmH is set) and drops the frame. Otherwise the frame is drawn, frameNo is posted as
     * the playback position, and the one-time snapshot is taken.
     */
    public final void onFrameData(int user, int frameNo, byte[] frameBuf,
    		int frameCount, int frameTag, byte[] timeStamp, int videoWidth,
    		int videoHeight)
    {
        //handle decoded frame here!
        if(user == 0 && (isRemotePlay || isLocalFile))
        {
			frameType = frameTag;
        	if( videoWidth != this.videoWidth || videoHeight != this.videoHeight ){
        		this.videoWidth = videoWidth;
        		this.videoHeight = videoHeight;
        		if( isRemotePlay ){
        			if( remoteCam.sdPlayInfo.FrmH != 0 )
        				onStreamReady( remoteCam.getId() );
        			return;
        		}
        		else
        			videoView.setVideoSize( videoWidth, videoHeight );
        	}
			// A null buffer only updates the size.
			if( frameBuf == null )
            	return;

			boolean frameProcessed = true;

			// Type 1 frames are drawn directly. An empty buffer or a non-empty timestamp asks the
			// renderer to redraw the frame held natively instead of drawing.
			if( frameType == 1 )
				videoView.pushFrame(frameBuf);
			else if( frameBuf.length==0 || (timeStamp!=null && timeStamp.length>0) )
			{
				if( remoteCam != null )
					remoteCam.setHandle( videoView.getHandle() );
				videoView.requestFrame();
			}
			else if( frameBuf != null && frameBuf.length > 0 )
			{
				// Hardware decoding is used only in decode mode 2 for buffers that isBlank
				// accepts. When no frame comes out, progress and snapshot are skipped.
				if( nvcP2PComm.m_nDecodeMode == 2 && GLESMyCamView.isBlank(frameBuf) ){
					int deviceId = 0;
					if( remoteCam != null )
						deviceId = remoteCam.getId();
					videoView.decodeFrame( frameBuf, frameNo, deviceId );
	        		frameProcessed = videoView.isReady();
				}
				else
					videoView.pushFrame(frameBuf);
			}

            // frameNo goes into arg2, which updateProgress uses as the playback position.
            if(frameProcessed)
            {
	            Message message = Message.obtain();
	            message.what = 1;
	            message.arg1 = frameCount;
	            message.arg2 = frameNo;
	            message.obj = null;
            	uiHandler.sendMessage(message);

            	// Decode mode 2 saves the snapshot from the view, other modes through the engine.
            	if( needSnapshot ){
            		if( nvcP2PComm.m_nDecodeMode == 2 )
            			videoView.saveSnapshot( snapshotPath );
            		else
            			nvcP2PComm.saveP2PDevSnapshot( 1, snapshotPath, 0 );
            		needSnapshot = false;
            	}
            }
        }
    }
	/**
	 * videoTag above 1 means data: it is forwarded with videoTag as frameCount and audioCount as
	 * frameTag; 1 or less ends playback after two ticks.
	 */
	public final void onRemoteFrame( int user, int frameNo, byte[] frameBuf,
			int videoTag, int audioCount, byte[] time, byte[] param,
			int nWidth, int nHeight ){
		if( isRemotePlay && remoteCam.getId()==user ){
			if( videoTag > 1 )
				onFrameData( 0, frameNo, frameBuf, videoTag, audioCount, time, nWidth, nHeight );
			else {
				Log.d(LogTag,"Play File Stop ");
				finishCountdown = 2;
			}
		}
	}

	public final void sendAudio( byte[] buf )
	{
		P2PCommSev	pCommSev = P2PCommSev.getInstance();
		if(pCommSev != null)
			pCommSev.writeFrame(0, buf);
	}
	/**
	 * An empty audio buffer from the current remote camera marks end of stream.
	 */
	public final void onAudioData(int user, int frameNo, byte[] frameBuf, int frameCount )
	{
		if( isRemotePlay && remoteCam.getId()==user ){
			if( frameBuf.length > 0 )
				sendAudio( frameBuf );
			else {
				Log.d(LogTag,"Play File Stop ");
				finishCountdown = 2;
			}
		}
	}
	/**
	 * Ignored unless the id matches the camera being played remotely; message 5 makes initPlayback
	 * run on uiHandler's thread.
	 */
	public final void onStreamReady(int camId)
	{
		if( isRemotePlay && remoteCam.getId()==camId ){
			lastProgress = 0;
			Message message = Message.obtain();
			message.what = 5;
			uiHandler.sendMessage(message);
		}
	}
	@Override
	public final boolean onSwipe(int start_x, int start_y, int end_x, int end_y)
	{
		// A swipe is handled exactly like a tap on the video.
		onClick( videoView );
		return false;
	}
	@Override
	public final boolean onResetRequested(){
		return true;
	}
	/**
	 * The band is the video's height scaled to screen width and centred vertically; e.g. 1080 ×
	 * 1920 screen and 1280 × 720 video give 1080*720/1280 = 607, so about 656 to 1263.
	 */
	@Override
	public final boolean onTouchAction( int touchY )
	{
		double centerY = screenHeight * 0.5;
		double bandHeight = 0;
		// Before the size is known the band has zero height, so only the exact centre line counts.
		if( videoWidth > 0 )
			bandHeight = screenWidth * videoHeight / videoWidth;
		double bandTop, bandBottom;
		bandTop = centerY - bandHeight*0.5;
		bandBottom = centerY + bandHeight*0.5;
		if( touchY < 0 )
			touchY = 0;
		if( touchY > screenHeight )
			touchY = screenHeight;
		if( touchY < bandTop || touchY > bandBottom )
			centerTouched = false;
		else
			centerTouched = true;
		return false;
	}
}

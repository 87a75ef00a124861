/*
 * Fullscreen splash screen. Its handler's message 1 runs 50 ms after onCreate and asks the current
 * MainActivity to start the P2P service. It then schedules message 2, which finishes this screen
 * 3000 ms later. MainActivity.getInstance must return a live activity when message 1 runs.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.zenvonia.myp2pcam.R;

public class StartupActivity extends Activity {

    public StartupActivity(){
        // Created in the constructor, so the handler exists before onCreate posts its first
        // message.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        MainActivity.getInstance().startP2PService();
                        scheduleFinish();
                        break;
                    case 2:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

    }


    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_startup);

        Message m = handler.obtainMessage();
        m.what = 1;

        // The 50 ms delay lets onCreate return before the service start is requested.
        handler.sendMessageDelayed(m,50);
    }


    final void scheduleFinish()
    {
        Message m = handler.obtainMessage();
        m.what = 2;
        handler.sendMessageDelayed(m,3000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.startup, menu);
        return true;
    }
}

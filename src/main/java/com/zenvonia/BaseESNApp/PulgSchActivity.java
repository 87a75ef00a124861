/*
 * Lists one camera's schedule items of a single type from the schType extra, where type 3 gets the
 * alarm clock title, and lets the user add, delete or resave them. onStart asks the device for the
 * items and reloads the local list. A daemon timer posts message 2 each second to refresh item
 * states, and onScheduleUpdated posts message 1 to reload the list. saveSchedule sends an item and
 * shows a wait dialog. Message 3 then polls every 3 s and resends the item until new data arrives,
 * the retries run out, the device goes offline or the user cancels. The timer thread only posts
 * messages, so list work runs on the handler.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.bean.BeanCam;

import java.util.Timer;
import java.util.TimerTask;

public class PulgSchActivity extends Activity implements View.OnClickListener {
    private static PulgSchActivity instance = null;

    public static PulgSchActivity getInstance(){
        return instance;
    }

    private String[] optionNames;
    private String[] singleOptionNames;
    private ImageButton addButton;
    private TextView titleLabel;
    private ListView listView = null;
    private BeanCam cam = null;
    /**
     * Null when the camera id is 0. It is package visible, like adapter, schType and
     * selectedPosition, because ItemMenuClickListener reads them.
     */
    CamDevice camHandle = null;
    /**
     * Replaced by the "rgbclr" extra when present and passed on to the editor for new items.
     */
    private int rgbColor = 0xFFFFFF;
    SchItemAdapter adapter;

    int schType = 0;

    /**
     * Save polling state. The wait dialog is shown only while a save is in flight, and pendingItem
     * is resent on each poll.
     */
    private boolean dataReceived = false;
    /**
     * Resends left before a save times out; saveSchedule sets it to 5 and dismissWaitDialog sets
     * it to 0.
     */
    private int retryCount = 0;
    private ProgressDialog progressDialog = null;
    private P2PDataSchItem pendingItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_pulg_sch);

        // Without a "schType" extra the type stays 0.
        schType = getIntent().getIntExtra("schType", schType);

        cam = (BeanCam)getIntent().getSerializableExtra("cam");

        if( cam.getID() != 0 ){
            camHandle = CamManager.getInstance().getCamById(cam.getID());
        }

        Integer v = (Integer)getIntent().getSerializableExtra("rgbclr");
        if( v != null ){
            rgbColor = v;
        }

        optionNames = new String[2];
        optionNames[0] = this.getString(R.string.str_edit);
        optionNames[1] = this.getString(R.string.str_delete);

        singleOptionNames = new String[1];
        singleOptionNames[0] = this.getString(R.string.str_delete);

        // Built even when camHandle is null.
        adapter = new SchItemAdapter(getApplicationContext(), camHandle, schType);

        addButton = (ImageButton)findViewById(R.id.btnAdd);
        titleLabel = (TextView)findViewById(R.id.lbTitle);
        listView = (ListView) findViewById(R.id.lstSch);
        listView.setAdapter( adapter );


        listView.setOnItemClickListener(new ItemClickListener(this));

        addButton.setOnClickListener(this);

        if( cam != null ){
            if( schType == 3 ){
                titleLabel.setText(
                        String.format("%s[%s]",getString(R.string.str_fun_AlarmClock),cam.getName())
                );
            }else{
                titleLabel.setText(
                        String.format("%s[%s]",getString(R.string.str_DevSch),cam.getName())
                );
            }
        }

        if( m_Timer == null ){
            // A daemon timer, so its thread does not keep the process alive; the first tick comes
            // after 1000 ms and later ticks every 1000 ms until onDestroy cancels it.
            m_Timer = new Timer(true);
            try {
                m_Timer.schedule(m_TimerTask, 1000, 1000);
                Log.d("SCHITM", "m_Timer.schedule");
            }catch( Exception ignored ){

            }
        }
        
        instance = this;

    }

    @Override
    protected void onDestroy()
    {
        instance = null;

        if( m_Timer != null ){
            m_Timer.cancel();
            m_Timer = null;
        }
        Log.d("SCHITM", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if( camHandle != null ){
            // requestSchItems asks the device; loadSchItems reloads the local list now, and later
            // replies come back through onScheduleUpdated and refreshList.
            camHandle.requestSchItems(schType);
            camHandle.loadSchItems(schType);
            adapter.notifyDataSetChanged();
        }
        Log.d("SCHITM", "onStart");

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Dismissing the wait dialog also ends save polling, because pollSaveResult acts only
        // while progressDialog is set.
        dismissWaitDialog();

        Log.d("SCHITM", "onStop");

    }


    @Override
    public void onClick(View v)
    {
        if( camHandle != null &&  v == addButton ){
            Intent it = new Intent(this, DevSchItemActivity.class);
            it.putExtra("cam", camHandle.camBean);
            it.putExtra("rgbclr", rgbColor);
            // Index -1 opens the editor for a new item; request 1 returning result code 1 triggers
            // refreshList.
            it.putExtra("idx", -1);
            it.putExtra("schType", schType);
            startActivityForResult(it, 1);
        }
    }

    /**
     * Reloads the items into the adapter. While a save is in flight (its wait dialog shown), new
     * data counts as its confirmation and ends the wait.
     */
    final void refreshList()
    {
        if( camHandle != null ){
            camHandle.loadSchItems(schType);
        }
        adapter.notifyDataSetChanged();
        
        if( progressDialog != null ){
            dataReceived = true;
            dismissWaitDialog();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == 1 && resultCode == 1 ){
            refreshList();
        }
    }

    /**
     * Stays -1 until showItemMenu stores the tapped row for ItemMenuClickListener.
     */
    int selectedPosition = -1;

    public final void showItemMenu( int idx )
    {
        P2PDataSchItem item = (P2PDataSchItem) adapter.getItem(idx);
        if( item != null ){
            if( camHandle != null ) {
                selectedPosition = idx;
                AlertDialog.Builder a_Builder = new AlertDialog.Builder(this);
                a_Builder.setTitle(titleLabel.getText());
                // Only the delete entry is listed, so tapping it gives which 0, which
                // ItemMenuClickListener turns into its case 1 and deletes the item.
                a_Builder.setItems(singleOptionNames, new ItemMenuClickListener(this));
                a_Builder.setNegativeButton(
                        getResources().getString(R.string.str_Cancel),
                        new CancelClickListener(this));
                a_Builder.show();
            }
        }
    }


    private Timer m_Timer;
    /**
     * Runs on the timer thread and only posts message 2, so refreshItemStates runs on the
     * handler's thread.
     */
    private TimerTask m_TimerTask = new TimerTask() {
        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 2;
            handler.sendMessage(message);
        }
    };

    /**
     * Updates every type's list, not only schType, and notifies the adapter once if any changed.
     * |= does not short-circuit, so every update runs even after an earlier one reports a change.
     */
    public final void refreshItemStates()
    {
        if( camHandle != null ) {
            boolean dataChanged = false;
            dataChanged |= camHandle.updateSchItemStates(camHandle.schItemsType0, 0);
            dataChanged |= camHandle.updateSchItemStates(camHandle.schItemsType2, 2);
            dataChanged |= camHandle.updateSchItemStates(camHandle.schItemsType1, 1);
            dataChanged |= camHandle.updateSchItemStates(camHandle.schItemsType3, 3);
            if (dataChanged) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Message 1 reloads the list, message 2 refreshes item states and message 3 polls a pending
     * save.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    refreshList();
                    break;
                case 2:
                    refreshItemStates();
                    break;
                case 3:
                    pollSaveResult();
                    break;
            }
        }
    };

    /**
     * Sends the item at once, then dismisses any earlier wait. If the device is online, it starts
     * polling with 5 retries. Example: polls come at 3, 6, 9, 12, 15 and 18 s, each one resending;
     * the sixth poll finds retryCount 0, cancels the operation and shows the timeout toast.
     */
    final void saveSchedule(P2PDataSchItem item, int at )
    {
        if( camHandle != null ){
            pendingItem = item;
            applyItem();

            dismissWaitDialog();
            if( progressDialog == null && camHandle != null && camHandle.isOnline() ){
                dataReceived = false;
                retryCount = 5;

                Message m = Message.obtain();
                m.what = 3;
                handler.sendMessageDelayed(m, 3000);

                // The dialog can be cancelled with back, which runs cancelListener.
                progressDialog = ProgressDialog.show(
                        this, "", "",
                        true, true, cancelListener);
            }

        }

    }


    /**
     * Timer items go through setTimerSchItem. Other items update their list entry, and the whole
     * list is saved only when updateSchItem returns true. pendingItem must be set first.
     */
    private void applyItem()
    {
        if( pendingItem.isTimerSchItem() ) {
            camHandle.setTimerSchItem(pendingItem, schType);
        }else if( camHandle.updateSchItem(pendingItem, schType) ){
            camHandle.saveSchList(schType);
        }
    }

    private void showToast( String txt )
    {
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    public final void pollSaveResult()
    {
        // Polling stops when data has arrived or the dialog is gone; neither case reschedules
        // message 3.
        if( !dataReceived ){
            if( progressDialog != null ){
                if( camHandle.isOnline() ) {
                    applyItem();

                    if (retryCount <= 0) {
                        camHandle.cancelSchOper();

                        dismissWaitDialog();
                        showToast(getString(R.string.stralm_oper_timeout));

                    } else {
                        Message m = Message.obtain();
                        m.what = 3;
                        handler.sendMessageDelayed(m, 3000);
                        retryCount--;
                    }

                }else{
                    // A device that goes offline mid-save ends the wait at once with a failure
                    // toast, with no further resends.
                    dismissWaitDialog();
                    showToast( getString(R.string.str_oper_failed) );
                }

            }

        }
    }

    /**
     * Does nothing when no wait dialog is shown, so onStop, refreshList and saveSchedule can all
     * call it.
     */
    final void dismissWaitDialog()
    {
        if( progressDialog != null ){
            // Once the dialog is gone, later refreshList calls stop treating new data as a save
            // confirmation.
            retryCount = 0;
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            dismissWaitDialog();
            camHandle.requestSchItems(schType);

        }
    };

    /**
     * Ignores updates for other cameras. For this camera it tells an open DevSchItemActivity the
     * save is done and posts message 1, so refreshList runs on the handler's thread whatever
     * thread calls this.
     */
    public final void onScheduleUpdated(int camidx )
    {
        if( camHandle != null ){
            if(camidx == camHandle.getId() ) {
                DevSchItemActivity devItem = DevSchItemActivity.getInstance();
                if (devItem != null) {
                    devItem.sendDoneMessage();
                }

                Message m = Message.obtain();
                m.what = 1;
                handler.sendMessage(m);
            }
        }

    }

}

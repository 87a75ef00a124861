/*
 * Shows a camera's cloud-storage status and lets the user add a cloud key by scanning it, typing
 * it or picking it from the list. onCreate resolves the device from the "cam" extra, wires up the
 * views and calls refreshCloudInfo, which sends three requests to the device and then redraws from
 * whatever the device fields hold. All three key paths end in confirmKey, which checks the key,
 * stores it in pendingKey, stores the base end time in endTime and asks for confirmation. The OK
 * button calls registerKey, which reports the result and refreshes again. Toggling either checkbox
 * writes both flags back to the device config and saves it.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.EsnCheckBox.OnToggleListener;
import com.zenvonia.p2pComm.P2PDataCloudKeyInfor;
import com.zenvonia.p2pComm.P2PDataCloudKeyRegRes;
import com.zenvonia.p2pComm.TimeLine.TimeFormatter;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * Serves as click listener for the buttons and as toggle listener for both checkboxes, so onClick
 * tells sources apart by reference and onToggle reads both boxes whichever one fired.
 */
public class CamCfgCloudActivity extends Activity implements OnClickListener, OnToggleListener {
    private EditText endTimeText = null;
    private EsnCheckBox cloudEnableBox = null;
    private EsnCheckBox recVoiceBox = null;
    private ListView keyList = null;
    private CloudKeyAdapter keyAdapter = null;

    private Button scanButton = null;
    private Button inputButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;

	private BeanCam cam = null;
	private CamDevice device = null;
	/**
	 * Message code 1 redraws the screen on the thread that created the handler; other codes are
	 * ignored.
	 */
	private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    updateView();
                    break;
            }
        }
    };

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_cloud);

        // The caller must pass a "cam" extra. A zero ID, or one the manager does not know, leaves
        // device null; there is then nothing to show, and the screen closes at once.
        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        if( cam.getID() != 0 )
            device = CamManager.getInstance().getCamById(cam.getID());
        if( device == null ) {
            finish();
            return;
        }

        keyAdapter = new CloudKeyAdapter(this, device);
        endTimeText = (EditText) findViewById(R.id.edEndTime);
        cloudEnableBox = (EsnCheckBox) findViewById(R.id.chkCloudEnb);
        recVoiceBox = (EsnCheckBox) findViewById(R.id.chkRecVoice);
        keyList = (ListView) findViewById(R.id.lstKey);

        // The boxes report user toggles to onToggle through this public field.
        recVoiceBox.listener = this;
        cloudEnableBox.listener = this;

        scanButton = (Button) findViewById(R.id.btnScan);
        inputButton = (Button) findViewById(R.id.btnInput);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        helpButton = (Button) findViewById(R.id.btnHelp);

        scanButton.setOnClickListener(this);
        inputButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        helpButton.setVisibility(View.GONE);
        keyList.setAdapter(keyAdapter);
        keyList.setOnItemClickListener(new CloudKeyItemClickListener(this));

        refreshCloudInfo();
    }

    /**
     * updateView runs right after the three requests and uses the values the device fields hold at
     * that moment.
     */
    private void refreshCloudInfo() {
        device.requestCloudStatus();
        device.requestCloudKeyList();
        device.requestCloudConfig();

        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 根据终端的状态刷新界面显示
     */
    final void updateView() {
        // A zero EndTmv is treated as having no active service: the unused-key text is shown, and
        // both boxes are cleared and made unclickable so they cannot reach onToggle. EndTmv is in
        // seconds, so it is multiplied by 1000 for the formatter; for example, 1700000000 becomes
        // 1700000000000 ms.
        if( device.cloudStatus.EndTmv != 0L ) {
            endTimeText.setText(TimeFormatter.formatTime(device.cloudStatus.EndTmv * 1000L));
            cloudEnableBox.setChecked(device.cloudCfg.isEnabledCloudSave());
            cloudEnableBox.setClickable(true);
            recVoiceBox.setChecked(device.cloudCfg.isEnabledAudioRec());
            recVoiceBox.setClickable(true);
        } else {
            endTimeText.setText( getText(R.string.str_use_cloud_keyunused));
            cloudEnableBox.setChecked(false);
            cloudEnableBox.setClickable(false);
            recVoiceBox.setChecked(false);
            recVoiceBox.setClickable(false);
        }

        // The adapter was built with this device, so it is refreshed together with the rest of the
        // screen.
        keyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if( view == scanButton ) {
            Intent scanintent =  new Intent(this, CaptureActivity.class );
            // Request code 1 links the scan result to the check in onActivityResult.
            startActivityForResult(scanintent, 1);
        } else if( view == inputButton ) {
            // Typed text goes through normalizeKey first. Scanned and listed keys go straight
            // to confirmKey.
            final EditText inputText = new EditText(this);
            new AlertDialog.Builder(this).setTitle(getString(R.string.str_use_cloud_keyinput))
                    .setView(inputText).setPositiveButton(getString(R.string.str_OK), new CloudKeyInputOkListener(this, inputText))
                    .setNegativeButton(getString(R.string.str_Cancel), new CloudKeyInputCancelListener(this)).show();
        } else if( view == cancelButton ) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful scan under request code 1 is handled; a cancelled scan and a null
        // bar_code extra are both ignored without any message.
        if( ((requestCode == 1) && (resultCode == Activity.RESULT_OK))) {
            /*取得扫描的结果 */
            String barcode = (String)intent.getSerializableExtra("bar_code");
            if( barcode != null )
                confirmKey(barcode);
        }
    }

    /**
     * A listed key is offered for registration only when its Status is 1; a null item or any other
     * status does nothing.
     */
    public final void onKeyItemClick(int pos) {
        P2PDataCloudKeyInfor keyInfor = (P2PDataCloudKeyInfor) keyAdapter.getItem(pos);
        if( keyInfor != null ) {
            if( keyInfor.Status == 1 )
                confirmKey(keyInfor.Key);
        }
    }

    /**
     * Replaces every match in place, so the builder keeps its length.
     */
    private static void replaceChars(StringBuilder builder, char oldChar, char newChar) {
        for( int i = 0; i < builder.length(); ++i ) {
            if( builder.charAt(i) == oldChar )
                builder.setCharAt(i, newChar);
        }
    }

    final void normalizeKey(String inputCode) {
        StringBuilder builder = new StringBuilder(inputCode.toUpperCase());

        replaceChars(builder, 'O', '0');
        replaceChars(builder, '_', '-');
        replaceChars(builder, 'I', '1');

        inputCode = builder.toString().trim();
        confirmKey(inputCode);
    }

    /**
     * Set by confirmKey and read by the OK listener and registerKey, so they always belong to the
     * most recently shown confirmation.
     */
    String pendingKey;
    private long endTime;
    private void confirmKey(String inputCode) {
        // Repeated here because scanned and listed keys skip normalizeKey; for them only case and
        // surrounding whitespace are adjusted.
        inputCode = inputCode.toUpperCase().trim();
        // A negative type marks a key format that is not recognised.
        if( P2PDataCloudKeyInfor.getKeyType(inputCode) < 0 ) {
            showMessage(getString(R.string.str_use_cloud_invalid_key), false);
            return;
        }

        int days = P2PDataCloudKeyInfor.getKeyActiveDays(inputCode);
        // Active days must fall in 1..999; zero, negative or larger values are rejected with a
        // toast.
        if( days <= 0 || days > 999 ) {
            showMessage(getString(R.string.str_use_cloud_invalid_key), false);
            return;
        }

        String typeStr = keyAdapter.getKeyTypeText(inputCode);
        // 结束时间早于当前时间时，从当前时间开始计算
        endTime = device.cloudStatus.EndTmv;
        long curTime = System.currentTimeMillis()/1000;
        if( endTime < curTime )
            endTime = curTime;
        // All values are in seconds. Example: an endTime of 1000000 plus 30 days adds 30*86400 =
        // 2592000, giving 3592000. The day product is int arithmetic; at the maximum of 999 days
        // it is 86313600, which fits.
        long newEndTime = (endTime + days * 24 * 60 * 60);
        String tag = String.format(getString(R.string.str_cfm_cloud_reg_key),
                inputCode, typeStr, TimeFormatter.formatTime(endTime * 1000L),
                TimeFormatter.formatTime(newEndTime * 1000L));
        // Kept in a field so the OK listener below registers this key.
        pendingKey = inputCode;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置Message内容
        builder.setMessage(tag);
        builder.setTitle(device.camBean.getName());

        // OK registers pendingKey with the endTime field as this call left it; a later confirmKey
        // before OK would replace both values.
        builder.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                registerKey(pendingKey);
            }
        });
        // Cancel only closes the dialog; nothing is registered.
        builder.setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    final void registerKey(String key) {
        P2PDataCloudKeyRegRes res = null;
        // Sends the key with 0 and the base endTime that confirmKey computed, not the new end
        // time.
        res = device.registerCloudKey(key, 0, endTime);
        // A null result is reported as a failed operation with a toast and no refresh; every
        // non-null result is shown in a dialog and followed by refreshCloudInfo.
        if( res == null ) {
            showMessage(getString(R.string.str_oper_failed), false);
        } else {
            switch(res.RegRes) {
                case 0:
                    showMessage(getString(R.string.str_oper_ok), true);
                    // On success, cloud saving is switched on and saved if it was off; a config
                    // that is already enabled is not sent again.
                    if( !device.cloudCfg.isEnabledCloudSave()) {
                        device.cloudCfg.setCloudSaveEnabled(true);
                        device.saveCloudConfig();
                    }

                    refreshCloudInfo();
                    break;
                case 1:
                case 5:
                    // Codes 1 and 5 share the already-used message; EvtTime is in seconds and is
                    // converted to milliseconds for the formatter.
                    showMessage(String.format(getString(R.string.str_cfm_cloud_keybeenused),
                            TimeFormatter.formatTime(res.EvtTime * 1000L)), true);
                    refreshCloudInfo();
                    break;
                case 2:
                    showMessage(getString(R.string.stralm_UIDInvalid), true);
                    refreshCloudInfo();
                    break;
                case 3:
                    showMessage(getString(R.string.str_use_cloud_invalid_key), true);
                    refreshCloudInfo();
                    break;
                case 4:
                    showMessage(getString(R.string.str_oper_failed) + " : " + res.Tag1, true);
                    refreshCloudInfo();
                    break;
                default:
                    // Unknown codes show the raw RegRes number after the generic error text.
                    showMessage(getString(R.string.stralm_UnknowErr) + " : " + res.RegRes, true);
                    refreshCloudInfo();
                    break;
            }
        }
    }

    /**
     * 显示消息提示框
     */
    private void showMessage(String tips, boolean dialog) {

        // With dialog true the text appears in an AlertDialog titled with the camera name; with
        // false it appears as a long toast on the application context.
        if (dialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //设置Message内容
            builder.setMessage(tips);
            builder.setTitle(device.camBean.getName());

            builder.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.create().show();
        }
        else {
            //创建一个Toast提示消息
            Toast toast = Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public final boolean onToggle(EsnCheckBox checkBox) {
        // Whichever box changed, both states are written and the whole config is saved in one
        // call.
        device.cloudCfg.setAudioRecordEnb(recVoiceBox.isChecked());
        device.cloudCfg.setCloudSaveEnabled(cloudEnableBox.isChecked());
        device.saveCloudConfig();
        return true;
    }
}

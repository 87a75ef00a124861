/*
 * Edits a camera's DDNS settings: an enable flag and port for the device's built-in service, plus
 * a third-party provider with account, password and domain. onCreate resolves the device, requests
 * its config and calls refreshView, which fills the widgets from device.ddnsParams and snapshots
 * them into ddnsCfg. OK runs saveSettings, which validates the port, copies the widgets into
 * ddnsParams, submits them and reboots the device when the port has changed. Back copies the
 * widgets into ddnsParams, compares them with the snapshot and, if they differ, shows a
 * save-or-discard dialog.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataDDNSCfg;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ObjectFieldUtils;

public class CamCfgDDNSActivity extends Activity implements OnClickListener {
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null both before
     * creation and after destruction.
     */
    private static CamCfgDDNSActivity instance = null;
    private EsnCheckBox enableBox = null;
    private EditText portEdit = null;
    private TextView urlText = null;
    private TextView ipText = null;
    private TextView statusText = null;

    private Spinner providerSpinner = null;
    private EditText accountEdit = null;
    private EditText passwordEdit = null;
    private EditText domainEdit = null;
    private TextView thirdStatusText = null;

    Button okButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;

    private BeanCam cam = null;
	CamDevice device = null;

    /**
     * Snapshot of ddnsParams as last displayed; stays null until refreshView or onKeyDown creates
     * it.
     */
    P2PDataDDNSCfg ddnsCfg;
    private ObjectFieldUtils ddnsCfgTool;
    /**
     * Spinner entries; a selected position maps directly to OthDDNSType, and index 0, "none", is
     * the fallback when nothing matches or nothing is selected.
     */
    private final String[] providers = {"none", "dyndns.org", "freedns.afraid.org", "zoneedit.com", "no-ip.com", "ddns.oray.com"};
    private ArrayAdapter protocolAdapter;

	/**
	 * Message 1, sent by onDeviceStatusChanged, redraws on the main thread; saveSettings also
	 * posts the delayed reboot through this handler.
	 */
	private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    refreshView();
                    break;
            }
        }
    };

	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_ddns);
        
        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        // A zero ID leaves device null. onCreate, refreshView, saveSettings and onKeyDown check
        // for that.
        if( cam.getID() != 0 )
        	device = CamManager.getInstance().getCamById(cam.getID());
        
        protocolAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, providers);
        enableBox = (EsnCheckBox) findViewById(R.id.chkEnableDDNS);
        portEdit = (EditText) findViewById(R.id.edDDNSPort);
        urlText = (TextView) findViewById(R.id.lbURLDDNS);
        ipText = (TextView) findViewById(R.id.lbURLIP);
        statusText = (TextView) findViewById(R.id.lbEnbDDNSStatus);
        providerSpinner = (Spinner) findViewById(R.id.selDDNSPrd);
        accountEdit = (EditText) findViewById(R.id.edDDNSAccount);
        passwordEdit = (EditText) findViewById(R.id.edDDNSPwd);
        domainEdit = (EditText) findViewById(R.id.edDomain);
        thirdStatusText = (TextView) findViewById(R.id.lbThdDDNSStatus);

        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        helpButton = (Button) findViewById(R.id.btnHelp);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        helpButton.setVisibility(View.GONE);
        //Adapter用于填充数据到Spinner组件的列表中。
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(protocolAdapter);

        thirdStatusText.setText("");
        statusText.setText("");

        // With a null device the widgets keep their layout defaults and the two status labels stay
        // empty.
        if( device != null ) {
            device.requestDDNSConfig();
            refreshView();
        }

        instance = this;
    }

    public static CamCfgDDNSActivity getInstance() { return instance; }

    /**
     * 供 DDNSSaveClickListener 恢复窗口透明度
     */
    static void resetWindowAlpha(CamCfgDDNSActivity activity, float alpha) {
        // A value of 1.0 undoes the 0.60 dim that onKeyDown applies when the unsaved-changes
        // dialog opens.
        activity.setWindowAlpha(1.0F);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so getInstance stops returning a screen that is being
        // destroyed.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
		// saveSettings calls finish itself after a successful submit; its return value is not used
		// here.
		if( view == okButton ) {
			 saveSettings();
		 } 
		 else if( view == cancelButton ) 
			 finish();		
	}

    /**
     * 点击返回按键时判断当前界面的DDNS设置是否有变动。
     * 有变动时，弹出提示框，由用户选择保存或放弃
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Without a device or DDNS support there is nothing to compare, so back simply closes
            // the screen.
            if (device == null || !device.ddnsParams.isSupportDDNS()) {
                finish();
                return true;
            }

            // If refreshView never ran, a fresh object stands in as the snapshot for the
            // comparison.
            if( ddnsCfg == null )
                ddnsCfg = new P2PDataDDNSCfg();
            if( ddnsCfgTool == null )
                ddnsCfgTool = new ObjectFieldUtils();

            try {
                // No 1..32767 range check is applied on this path.
                device.ddnsParams.Port = Integer.parseInt(portEdit.getText().toString());
            } catch (NumberFormatException exp) {
                // 端口无效时保留原端口
            }
            // The bit with value 2 follows the enable box and the other bits are kept; for
            // example, status 5 becomes 7 when checked, and 7 returns to 5 when unchecked.
            if( enableBox.isChecked() )
                device.ddnsParams.DDNSStatus |= 2;
            else
                device.ddnsParams.DDNSStatus &= ~2;

            int nCurSel = providerSpinner.getSelectedItemPosition();
            // An empty selection returns -1, which falls back to index 0.
            if( nCurSel < 0 )
                nCurSel = 0;
            device.ddnsParams.OthDDNSType = providers[nCurSel];
            device.ddnsParams.OthDDNSUser = accountEdit.getText().toString().trim();
            device.ddnsParams.OthDDNSPwd = passwordEdit.getText().toString().trim();
            device.ddnsParams.OthDDNSDomain = domainEdit.getText().toString().trim();

            // Any field that differs from the snapshot counts as an unsaved edit; ddnsParams
            // already holds the edited values at this point.
            if( !ObjectFieldUtils.fieldsEqual(ddnsCfg, device.ddnsParams) ) {

                Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.lay_alertdialog_green);
                // Not cancelable, so only the reject or save button leaves the dialog; both
                // listeners receive this activity and the dialog.
                dialog.setCancelable(false);

                Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
                Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
                btnReject.setOnClickListener(new DDNSDiscardClickListener(this, dialog));
                btnSave.setOnClickListener(new DDNSSaveClickListener(this, dialog));

                // The width is set after show and is based on the display width: 60% in landscape,
                // 80% otherwise; for example, a 1080 px wide portrait display gives 864 px.
                dialog.show();
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lp.width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.60);
                }
                else {
                    lp.width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
                }
                dialog.getWindow().setAttributes(lp);
                setWindowAlpha(0.60f);
            }
            else {
                finish();
            }
            // Back is consumed in every branch, so the default handling does not close the screen
            // underneath the dialog.
            bRet = true;
        }
        else
            bRet = super.onKeyDown(keyCode, event);

        return bRet;
    }

    /**
     * 设置窗口透明度函数（0.0到1.0）
     */
    private void setWindowAlpha(float bAlpha)
    {
        android.view.WindowManager.LayoutParams lp=this.getWindow().getAttributes();
        lp.alpha=bAlpha;//0.0-1.0
        // The changed params must be passed back through setAttributes for the window to apply
        // them.
        this.getWindow().setAttributes(lp);

    }

    /**
     * Posts instead of redrawing directly so the widget updates run on the handler's thread;
     * status changes for other cameras are ignored.
     */
    public final void onDeviceStatusChanged(int camId) {

        if( device != null && camId == device.getId() ) {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    public final void refreshView()
    {
        if( device != null ) {
            if (device.ddnsParams.isSupportDDNS()) {
                enableBox.setEnabled(true);
                portEdit.setEnabled(true);
                providerSpinner.setEnabled(true);
                accountEdit.setEnabled(true);
                passwordEdit.setEnabled(true);
                domainEdit.setEnabled(true);
                okButton.setEnabled(true);

                enableBox.setChecked(device.ddnsParams.isEmbDDNSEnabled());
                portEdit.setText(String.format("%d", device.ddnsParams.Port));

                // A URL shorter than two characters is treated as absent, which clears the URL, IP
                // and status labels.
                if (device.ddnsParams.EmbDDNSURL.length() > 1) {
                    urlText.setText(device.ddnsParams.EmbDDNSURL);
                    if (device.ddnsParams.WAN_IPADDR != 0) {
                        ipText.setText(String.format("http://%s:%d",
                                CamInfo.ipToString(device.ddnsParams.WAN_IPADDR), device.ddnsParams.Port));
                    } else
                        ipText.setText("");

                    statusText.setText(device.ddnsParams.EmbDDNSStatus);
                } else {
                    urlText.setText("");
                    ipText.setText("");
                    statusText.setText("");
                }

                int nSel = 0;
                // OthDDNSType is matched against the providers without regard to case; no match
                // selects index 0.
                for (int i = 0; i < providers.length; i++) {
                    if (providers[i].compareToIgnoreCase(device.ddnsParams.OthDDNSType) == 0) {
                        nSel = i;
                        break;
                    }
                }
                providerSpinner.setSelection(nSel);

                accountEdit.setText(device.ddnsParams.OthDDNSUser);
                passwordEdit.setText(device.ddnsParams.OthDDNSPwd);
                domainEdit.setText(device.ddnsParams.OthDDNSDomain);
                thirdStatusText.setText(device.ddnsParams.OthDDNSStatus);
            } else {
                // Unsupported devices get disabled widgets, which keep their current text.
                enableBox.setEnabled(false);
                portEdit.setEnabled(false);
                providerSpinner.setEnabled(false);
                accountEdit.setEnabled(false);
                passwordEdit.setEnabled(false);
                domainEdit.setEnabled(false);
                okButton.setEnabled(false);
            }

            if (ddnsCfg == null)
                ddnsCfg = new P2PDataDDNSCfg();
            if (ddnsCfgTool == null)
                ddnsCfgTool = new ObjectFieldUtils();
            // The snapshot holds what is displayed. The back key compares against it, and discard
            // copies it back into device.ddnsParams.
            ObjectFieldUtils.copyFields(device.ddnsParams, ddnsCfg);


            // An empty type is stored in the snapshot as "none" so it equals what onKeyDown writes
            // from the spinner's fallback entry, which keeps an untouched screen from prompting.
            if (ddnsCfg.OthDDNSType.equals(""))
                ddnsCfg.OthDDNSType = "none";
        }
    }

    /**
     * 显示消息提示框
     */
    private void showToast(String tips) {
        //创建一个Toast提示消息
        Toast.makeText(this, tips, Toast.LENGTH_LONG).show();
    }

    /**
     * 保存 DDNS 设置
     */
    private boolean saveSettings() {
        // True when saved or when DDNS is unsupported. False on a bad port or a failed submit.
        boolean retvVal = false;
        if( device != null ) {

            if (device.ddnsParams.isSupportDDNS()) {
                // Kept so a port change can be detected after the submit succeeds.
                int orgPort = device.ddnsParams.Port;

                if( enableBox.isChecked() )
                    device.ddnsParams.DDNSStatus |= 2;
                else
                    device.ddnsParams.DDNSStatus &= ~2;

                try {
                    int port = Integer.parseInt(portEdit.getText().toString());
                    // Valid ports are 1..32767; out-of-range or unparsable input shows a toast,
                    // leaves Port unchanged and keeps the screen open.
                    if( port <= 0 || port > 32767 ) {
                        showToast( getString(R.string.str_port_error));
                        return retvVal;
                    } else {
                        device.ddnsParams.Port = port;
                    }
                }
                catch(Exception exp) {
                    showToast(getString(R.string.str_port_error));
                    return retvVal;
                }

                int nCurSel = providerSpinner.getSelectedItemPosition();
                if( nCurSel < 0 )
                    nCurSel = 0;
                device.ddnsParams.OthDDNSType = providers[nCurSel];
                device.ddnsParams.OthDDNSUser = accountEdit.getText().toString().trim();
                device.ddnsParams.OthDDNSPwd = passwordEdit.getText().toString().trim();
                device.ddnsParams.OthDDNSDomain = domainEdit.getText().toString().trim();

                // When the submit fails the screen stays open and false is returned, with no
                // message shown here.
                if (device.submitDDNSConfig()) {
                    // A port change reboots the device 400 ms after submit, posted to the handler
                    // so the main thread does not wait for it.
                    if( orgPort != device.ddnsParams.Port ) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                device.rebootDevice();
                            }
                        }, 400);
                        showToast(getString(R.string.strfun_rebootdev));
                    }

                    finish();
                    retvVal = true;
                }
            } else {
                // When DDNS is unsupported there is nothing to save; this counts as success and
                // the screen stays open.
                retvVal = true;
            }
        }

        return retvVal;
    }
}

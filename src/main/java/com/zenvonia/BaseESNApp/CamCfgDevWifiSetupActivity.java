/*
 * Lets the user pick or type a Wi-Fi network for a camera, send it to the device and then reboot
 * the device. onCreate resolves the camera session from the "cam" intent extra. It fills a spinner
 * from the session's access-point list, plus a final "other network" entry that reveals a manual
 * SSID field. OK validates the SSID and password and asks for confirmation; applyWifiAndReboot
 * then writes the settings and reboots. The refresh icon asks the device for a new list and shows
 * a progress dialog until refreshWifiList rebuilds it, which onDeviceStatusChanged triggers
 * through the handler.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataWifiApItem;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgDevWifiSetupActivity extends Activity
        implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, EsnCheckBox.OnToggleListener {
    /**
     * Returns the activity while it is alive: it is set at the end of onCreate and cleared in
     * onDestroy, so callers get null before creation completes and after destruction.
     */
    public static CamCfgDevWifiSetupActivity getInstance() {
        return instance;
    }
    private static CamCfgDevWifiSetupActivity instance = null;
    private Spinner ssidSpinner = null;
    private EditText ssidEdit = null;
    private EditText pwdEdit = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private EsnCheckBox showPwdCheck = null;
    private TextView wifiStatusLabel = null;
    private LinearLayout customSsidLayout = null;
    private ImageView refreshButton = null;
    private BeanCam cam = null;
    private CamDevice camSession = null;
    /**
     * Spinner entries in order: each access point's SSID, then one extra "other network" label at
     * the last index.
     */
    private String[] ssidList;
    private ArrayAdapter ssidAdapter = null;
    /**
     * Non-null only while a refresh request is waiting; dismissProgress clears it and
     * refreshWifiList dismisses it when new data arrives.
     */
    private ProgressDialog progressDialog = null;
    @Override
    protected void onCreate(Bundle bd) {
        super.onCreate(bd);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_dev_wifi_setup);

        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // An ID of 0 leaves camSession null, so no list is built and refresh and OK do nothing.
        if (cam.getID() != 0)
            camSession =  CamManager.getInstance().getCamById(cam.getID());

        ssidSpinner = (Spinner) findViewById(R.id.selSSID);
        ssidEdit =  (EditText)findViewById(R.id.edSSID);
        pwdEdit =  (EditText)findViewById(R.id.edPwd);
        showPwdCheck = (EsnCheckBox) findViewById(R.id.chkShowPwd);
        wifiStatusLabel = (TextView) findViewById(R.id.lbWifiStu);
        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);

        ssidSpinner.setOnItemSelectedListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        customSsidLayout = (LinearLayout) findViewById(R.id.layCustomSSID);
        customSsidLayout.setVisibility(View.GONE);
        refreshButton = (ImageView) findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(this);

        // Makes onToggle switch the password field between hidden and visible text.
        showPwdCheck.listener = this;

        if (camSession != null) {
            refreshWifiList();
            ssidSpinner.setAdapter(ssidAdapter);
            ssidAdapter.notifyDataSetChanged();
        }
        instance = this;
    }
    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
    @Override
    public boolean onToggle(EsnCheckBox checkBox) {
        if (checkBox.isChecked()) {
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return false;
    }
    @Override
    public void onClick(View v) {
        if (v == okButton) {
            if (camSession == null)
                return;
            // The SSID is read from the text of the spinner's shown row, not from ssidList; for
            // the last row this is the "other network" label, which is replaced just below by the
            // typed SSID.
            TextView sp = (TextView) ssidSpinner.getSelectedView();
            String ssid = (String)sp.getText();
            String pwd = pwdEdit.getText().toString();
            if (isCustomSsidSelected())
                ssid = ssidEdit.getText().toString();
            if (ssid.length() <= 0) {
                Toast.makeText(this, R.string.stralm_InputSSID,Toast.LENGTH_SHORT).show();
                return;
            }
            // Except for the ESNAPP_IMINICAM app type, a non-empty password must be exactly 5
            // characters or at least 8: 3 or 7 characters are rejected, 5 or 12 pass, and an empty
            // password passes.
            if (AppCustomize.appType != AppCustomize.CameraType.ESNAPP_IMINICAM) {
                if (pwd.length() > 0
                        && (pwd.length() < 8 && pwd.length() != 5)) {
                        Toast.makeText(this, R.string.stralm_WIFIPwdLenError, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (!isValidInput(ssid, false))
                return;
            if (!isValidInput(pwd, true))
                return;
            // Kept in fields so the dialog's OK callback applies exactly the values validated
            // here.
            pendingSsid = ssid;
            pendingPwd = pwd;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.strask_connect_wifi), ssid, pwd));
            builder.setTitle(getString(R.string.app_name));
            builder.setPositiveButton(getString(R.string.str_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) 	{
                            applyWifiAndReboot();
                        }
                    });
            builder.setNegativeButton(getString(R.string.str_Cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();

        } else if (v == cancelButton) {
            finish();
        } else if (v == refreshButton) {
            // The list is requested first. The progress dialog appears only when the camera is
            // online and none is already showing. It is cancelable, and cancelling clears it
            // through cancelListener.
            if (camSession != null) {
                camSession.requestWifiApList();
                if (progressDialog == null && camSession != null && camSession.isOnline()) {
                    progressDialog = ProgressDialog.show(this, "", "",
                            true, true, cancelListener);
                }
            }
        }
    }

    private DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissProgress();
        }
    };

    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    // The last spinner entry is "other network", which enables manual SSID input
    private boolean isCustomSsidSelected() {
        // With three access points ssidList has four entries, and position 3 selects manual input.
        return ssidSpinner.getSelectedItemPosition() == ssidList.length - 1;
    }
    private void updateCustomSsidVisibility() {
        customSsidLayout.setVisibility(isCustomSsidSelected()?View.VISIBLE:View.GONE);
    }
    public void onItemSelected(android.widget.AdapterView<?> parent, View view,
                               int position, long id) {
        // Both selection callbacks recompute visibility, so the manual SSID row follows whichever
        // position the spinner reports.
        updateCustomSsidVisibility();
    }
    public void onNothingSelected(android.widget.AdapterView<?> parent) {
        updateCustomSsidVisibility();
    }
    public final void refreshWifiList(){
        P2PDataWifiApItem item;
        if (camSession != null) {
            // Any open refresh dialog is closed because this rebuild is the answer it was waiting
            // for.
            dismissProgress();
            camSession.prepareWifiApList();
            // One slot more than the access-point count, for the trailing "other network" entry;
            // an empty list gives a single-entry spinner where manual input is the only choice.
            ssidList = new String[camSession.wifiApList.size()+1];
            for (int i=0; i<camSession.wifiApList.size(); ++i) {
                ssidList[i] = camSession.wifiApList.get(i).ssid;
            }
            ssidList[camSession.wifiApList.size()] = getString(R.string.str_OtherNetwork);
            // A new adapter is built on each call rather than updating the old one.
            ssidAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ssidList);
            ssidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ssidSpinner.setAdapter(ssidAdapter);
            ssidAdapter.notifyDataSetChanged();
            String sta = "";
            if (camSession.wifiStatus.isWifiApEnaled()) {
                sta += getString(R.string.str_ap_enaled);
                sta += "\r\n";
            }
            // When connected, the label shows the connected SSID in angle brackets and the
            // device's Wi-Fi IP address; if no connected access point is found, the brackets are
            // empty.
            if (camSession.wifiStatus.isWifiConnect())	{
                item = camSession.getConnectedWifiAp();
                String ssid="";
                if (item != null)
                    ssid = item.ssid;
                sta += getString(R.string.str_wifi_cnnted);
                sta += "<"+ssid+">\r\n";
                sta += getString(R.string.str_ipAddr)+":"+ camSession.wifiStatus.GetWifiIpAddr();
            }
            wifiStatusLabel.setText(sta);
        }
    }
    // Rejects "\x" escapes above 7; passwords must also be printable ASCII
    private boolean isValidInput(String s, boolean isPassword) {
        // An empty string passes, leaving emptiness checks to the caller. For passwords each
        // character must lie in 32..127. Both kinds reject a backslash, 'x' and a character above
        // '7' only when all three are present, so "\x9" is rejected while a trailing "\x" is
        // accepted. Each rejection shows the invalid-data toast.
        int i;
        char c;
        if (s.equals(""))
            return true;
        try {
            for (i=0; i<s.length(); ++i)
            {
                c = s.charAt(i);
                if (isPassword)
                {
                    if (c < 32 || c > 127)
                    {
                        showToast(getString(R.string.str_invaliddata));
                        return false;
                    }
                    if (c == '\\' && i+2 < s.length() && s.charAt(i+1)=='x' && s.charAt(i+2)>'7')
                    {
                        showToast(getString(R.string.str_invaliddata));
                        return false;
                    }
                }
                else if (c == '\\' && i+2 < s.length() && s.charAt(i+1)=='x' && s.charAt(i+2)>'7')
                {
                    showToast(getString(R.string.str_invaliddata));
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            showToast(getString(R.string.str_invaliddata));
            e.printStackTrace();
        }
        return false;
    }


    private String pendingSsid = "";
    private String pendingPwd = "";
    final void applyWifiAndReboot()	{
        // The device is rebooted only if writing the settings reports success; otherwise the
        // screen stays open with no message. The two sleeps pause the calling thread for 1.2
        // seconds before the reboot toast and request.
        if (camSession.setWifiConfig(pendingSsid, pendingPwd, 0, 0)) {
            try {
                Thread.sleep(1000);
                Thread.sleep(200);
                showToast(getString(R.string.strfun_rebootdev));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            camSession.rebootDevice();
            finish();
        }
    }
    private void showToast(String s) {
        Toast.makeText(getApplicationContext(),
                s, Toast.LENGTH_LONG).show();
    }
    public final void onDeviceStatusChanged(int connid) {
        // Events for other devices are ignored; message 1 makes the handler rebuild the list on
        // its own thread.
        if (camSession != null && connid == camSession.getId()) {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }
    /**
     * Created with the default constructor, so it handles messages on the looper of the thread
     * that builds the activity.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshWifiList();
                    break;
                default:
                    break;
            }
        }
    };
}

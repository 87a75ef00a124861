/*
 * Edits a camera's email alert settings and can run a send test. onCreate resolves the camera
 * session and asks the device for its email settings; loadConfig then fills the form and snapshots
 * the values into emailCfg. Saving writes the form into the session's emailConfig. When both
 * sender and recipients are present, the config is tagged for sending and a test starts, polled
 * every 2 seconds through the handler until handleTestResult reports success or failure, or the
 * poll budget runs out. Pressing back compares the form with the snapshot and offers to save or
 * discard. Device callbacks arrive through the static instance and become handler messages 1 to 3.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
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
import com.zenvonia.p2pComm.P2PDataEMailCfg;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ObjectFieldUtils;

public class CamCfgEMailActivity extends Activity
        implements View.OnClickListener {


    /**
     * Non-null from the end of onCreate until onDestroy.
     */
    public static CamCfgEMailActivity getInstance() {
        return instance;
    }

    private static CamCfgEMailActivity instance = null;
    private Spinner tlsSpinner = null;
    private ArrayAdapter tlsAdapter;
    EditText senderEdit = null;
    private EditText recv1Edit = null;
    private EditText recv2Edit = null;
    private EditText recv3Edit = null;
    private EditText recv4Edit = null;
    private EditText smtpServerEdit = null;
    private EditText smtpPortEdit = null;
    private EditText smtpUserEdit = null;
    private EditText smtpPwdEdit = null;
    private TextView testResultLabel = null;
    Button okButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;
    private BeanCam cam = null;
    CamDevice camSession = null;

    @Override
    protected void onCreate(Bundle bd) {
        super.onCreate(bd);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_email);

        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        if (cam.getID() != 0)
            camSession = CamManager.getInstance().getCamById(cam.getID());
        tlsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tlsLabels);

        senderEdit = (EditText) findViewById(R.id.edSender);
        recv1Edit = (EditText) findViewById(R.id.edRecv1);
        recv2Edit = (EditText) findViewById(R.id.edRecv2);
        recv3Edit = (EditText) findViewById(R.id.edRecv3);
        recv4Edit = (EditText) findViewById(R.id.edRecv4);
        smtpServerEdit = (EditText) findViewById(R.id.edSmtpSev);
        smtpPortEdit = (EditText) findViewById(R.id.edSmtpPort);
        smtpUserEdit = (EditText) findViewById(R.id.edSmtpUser);
        smtpPwdEdit = (EditText) findViewById(R.id.edSmtpPwd);

        tlsSpinner = (Spinner) findViewById(R.id.selTSL);
        testResultLabel = (TextView) findViewById(R.id.lbTestRes);

        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        helpButton = (Button) findViewById(R.id.btnHelp);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        senderEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Reacts only to focus loss, and only with a session, since the autofill reads the
                // session's stored sender.
                if (!senderEdit.hasFocus() && camSession != null) {
                    autofillSmtpFromSender();
                }
            }
        });
        helpButton.setVisibility(View.GONE);

        tlsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tlsSpinner.setAdapter(tlsAdapter);

        testResultLabel.setText("");

        if (camSession != null) {
            // The form is filled at once from the session's current values; a later status change
            // for this device reloads it through message 1.
            camSession.requestEmailConfig();
            loadConfig();
        }
        instance = this;
    }

    @Override
    protected void onDestroy() {
        // A running mail test ends with the screen: its dialog closes and its queued poll goes.
        dismissProgress();
        handler.removeMessages(2);
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            saveConfig();
        } else if (v == cancelButton) {
            finish();
        }
    }

    /**
     * Set when the sender field loses focus unchanged; after that any focus loss autofills, even
     * with the stored sender. loadConfig clears it.
     */
    private boolean senderUnchanged = false;
    /**
     * Compares and copies the fields of two config objects; created lazily by loadConfig or by the
     * back handler.
     */
    private ObjectFieldUtils emailTools = null;
    /**
     * Snapshot of the settings as last loaded, used to detect unsaved edits and to restore them on
     * discard.
     */
    P2PDataEMailCfg emailCfg = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Without a session there is nothing to compare or save.
            if (camSession == null) {
                finish();
                return true;
            }
            if (emailTools == null)
                emailTools = new ObjectFieldUtils();
            String sender = senderEdit.getText().toString();
            // The form is written straight into the live session config before comparing, so
            // discarding must copy the snapshot back.
            camSession.emailConfig.Sender = sender;

            String recv;
            String sd = recv1Edit.getText().toString();
            recv = sd.trim();
            sd = recv2Edit.getText().toString();
            sd = sd.trim();
            recv = appendRecipient(recv, sd);
            sd = recv3Edit.getText().toString();
            sd = sd.trim();
            recv = appendRecipient(recv, sd);
            sd = recv4Edit.getText().toString();
            sd = sd.trim();
            recv = appendRecipient(recv, sd);
            camSession.emailConfig.Recv = recv;

            // Tag 1 marks the config for sending; it needs a sender string and a recipient string
            // each longer than one character.
            if (sender.length() > 1 && recv.length() > 1)
                camSession.emailConfig.Tag = 1;
            else
                camSession.emailConfig.Tag = 0;
            sd = smtpPortEdit.getText().toString();
            // An empty port field gives 25; unlike saveConfig, no range check is done here.
            int port = 25;
            // An unparsable port keeps the current value.
            try {
                if (sd.length() > 0)
                    port = Integer.parseInt(sd);
            } catch (NumberFormatException e) {
                port = camSession.emailConfig.Port;
            }
            camSession.emailConfig.Port = port;
            camSession.emailConfig.Smtp = smtpServerEdit.getText().toString().trim();
            // A negative position (no selection) maps to index 0, the empty TLS value.
            int istl = tlsSpinner.getSelectedItemPosition();
            if (istl < 0)
                istl = 0;
            camSession.emailConfig.TLS = tlsValues[istl];
            camSession.emailConfig.User = smtpUserEdit.getText().toString();
            camSession.emailConfig.Pwd = smtpPwdEdit.getText().toString();
            // Any difference from the snapshot opens a non-cancelable choice; with no difference
            // the screen just closes.
            if (!emailTools.fieldsEqual(emailCfg, camSession.emailConfig)) {
                // show alert
                final Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(R.layout.lay_alertdialog_green);
                dlg.setCancelable(false);
                Button btn = (Button) dlg.findViewById(R.id.btnReject);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        // Discard restores the live config from the snapshot, so the edits written
                        // above do not stay in the session.
                        emailTools.copyFields(emailCfg, camSession.emailConfig);
                        finish();
                    }
                });
                btn = (Button) dlg.findViewById(R.id.btnSave);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        // Save goes through the OK path, which validates and may start a mail
                        // test; the screen is undimmed because it may stay open.
                        CamCfgEMailActivity.this.onClick(okButton);
                        setWindowAlpha(1.0F);
                    }
                });
                dlg.show();
                WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
                // In landscape the dialog takes 60% of the
                // display width; otherwise 80%. For example, a 1080 px wide portrait display gives
                // 864 px.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
                } else {
                    params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
                }
                dlg.getWindow().setAttributes(params);
                // Dims the activity behind the dialog; only the Save path restores full opacity,
                // while discard finishes the activity.
                setWindowAlpha(0.6F);
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Values sent to the device, indexed by spinner position; tlsLabels holds the matching display
     * text in the same order.
     */
    private final String[] tlsValues = {
            "",
            "UseSTARTTLS",
            "UseTLS"
    };

    private final String[] tlsLabels = {
            "None",
            "Use START TLS",
            "Use TLS"
    };

    /**
     * suffixs, autoServers, autoPorts and autoTlss are parallel 13-entry tables: the entries at
     * one index give the server, port and TLS spinner position for that mail domain.
     */
    private final String[] suffixs = {
            "@gmail.com",
            "@sina.com",
            "@sina.cn",
            "@qq.com",
            "@sohu.com",
            "@126.com",
            "@163.com",
            "@tom.com",
            "@263.net",
            "@21cn.com",
            "@yeah.net",
            "@eyou.com",
            "@yahoo.com"
    };

    private final String[] autoServers = {
            "smtp.gmail.com",
            "smtp.sina.com",
            "smtp.sina.com",
            "smtp.qq.com",
            "smtp.sohu.com",
            "smtp.126.com",
            "smtp.163.com",
            "smtp.tom.com",
            "smtp.263.net",
            "smtp.21cn.com",
            "smtp.yeah.net",
            "mx.eyou.com",
            "smtp.mail.yahoo.com"
    };

    private final int[] autoPorts = {
            587,
            25,
            25,
            25,
            25,
            25,
            25,
            25,
            25,
            25,
            25,
            25,
            25
    };

    /**
     * Spinner positions into tlsValues: 0 selects no TLS and 1 selects STARTTLS, so entry 0 gives
     * port 587 with STARTTLS and most entries give 25 with none.
     */
    private final int[] autoTlss = {
            1,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            1
    };

    // Fills in SMTP server, port and TLS mode from the sender address's mail domain
    final void autofillSmtpFromSender() {
        // The address is matched by substring in table order, and the first hit wins; an address
        // matching no suffix leaves the fields as typed. The first focus loss with the sender
        // equal to the stored one (ignoring case) only sets senderUnchanged, so stored server
        // settings survive a plain pass through the field.
        String sen = senderEdit.getText().toString().toLowerCase();
        if (sen.compareToIgnoreCase(camSession.emailConfig.Sender) != 0
                || senderUnchanged) {
            for (int i = 0; i < suffixs.length; ++i) {
                if (sen.indexOf(suffixs[i]) != -1) {
                    smtpServerEdit.setText(autoServers[i]);
                    smtpPortEdit.setText(String.format("%d", autoPorts[i]));
                    tlsSpinner.setSelection(autoTlss[i]);
                    break;
                }
            }
        } else {
            senderUnchanged = true;
        }
    }

    /**
     * Up to four recipients are shown, and missing ones leave their fields blank. A TLS value
     * matching none of tlsValues, compared ignoring case, falls back to position 0. The snapshot
     * is taken last, so it matches what the form was loaded from.
     */
    public final void loadConfig() {
        if (camSession != null) {
            senderUnchanged = false;
            String sdr[] = camSession.emailConfig.GetRecevier();
            senderEdit.setText(camSession.emailConfig.Sender);
            recv1Edit.setText((sdr != null && sdr.length > 0) ? sdr[0] : "");
            recv2Edit.setText((sdr != null && sdr.length > 1) ? sdr[1] : "");
            recv3Edit.setText((sdr != null && sdr.length > 2) ? sdr[2] : "");
            recv4Edit.setText((sdr != null && sdr.length > 3) ? sdr[3] : "");
            smtpServerEdit.setText(camSession.emailConfig.Smtp);
            smtpPortEdit.setText(String.format("%d", camSession.emailConfig.Port));
            smtpUserEdit.setText(camSession.emailConfig.User);
            smtpPwdEdit.setText(camSession.emailConfig.Pwd);
            int i;
            for (i = 0; i < 3; ++i) {
                if (camSession.emailConfig.TLS.compareToIgnoreCase(tlsValues[i]) == 0)
                    break;
            }
            if (i >= 3)
                i = 0;
            tlsSpinner.setSelection(i);
            if (emailCfg == null)
                emailCfg = new P2PDataEMailCfg();
            if (emailTools == null)
                emailTools = new ObjectFieldUtils();
            // Keep a copy of the loaded settings to detect unsaved changes
            emailTools.copyFields(camSession.emailConfig, emailCfg);
        }
    }



    private ProgressDialog progressDialog = null;
    /**
     * testPassed switches pollTestResult from waiting for a result to counting down to close;
     * countdown is the remaining poll budget in the first mode and the ticks left before finishing
     * in the second.
     */
    private boolean testPassed = false;
    private int countdown = 0;
    final void dismissProgress() {
        if (progressDialog != null) {
            // Resetting countdown here means a cancelled or finished test also loses its poll
            // budget.
            countdown = 0;
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Runs on each message 2. While a test is pending, it gives up when the camera goes offline;
     * otherwise it re-requests the result and reschedules itself 2 seconds later, and from 200
     * that allows about 400 seconds before the timeout toast. With the dialog gone and no pass
     * recorded, neither branch applies and the chain stops. After a pass, countdown 1 drops to 0
     * on the next tick and the screen closes.
     */
    public final void pollTestResult() {
        if (testPassed) {
            if (countdown > 0) {
                --countdown;
                if (countdown == 0) {
                    finish();
                }
                else {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    handler.sendMessageDelayed(msg, 2000);
                }
            }
        } else if (progressDialog != null) {
            if (!camSession.isOnline()) {
                dismissProgress();
                showToast(getString(R.string.str_oper_failed));
            } else {
                camSession.requestEmailTestResult();
                if (countdown <= 0) {
                    dismissProgress();
                    showToast(getString(R.string.stralm_oper_timeout));
                } else {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    handler.sendMessageDelayed(msg, 2000);
                    --countdown;
                }
            }
        }
    }

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
    /**
     * Joins non-empty recipients with semicolons: "a@x", then "" and "b@y" give "a@x;b@y".
     */
    private static String appendRecipient(String msg, String recipient)
    {
        if (recipient.length() > 0)
        {
            if (msg.length() > 0)
            {
                msg += ";";
                msg += recipient;
            }
            else
                msg = recipient;
        }
        return msg;
    }
    /**
     * 保存设置
     */
    private boolean saveConfig() {
        // Validates before touching the config: an empty port becomes 25, while a non-number or a
        // port outside 1..32767 shows an error and returns false with nothing written.
        if (camSession != null) {
            String sender = senderEdit.getText().toString();
            String sdr = recv1Edit.getText().toString();
            String recv = sdr.trim();
            sdr = recv2Edit.getText().toString();
            sdr = sdr.trim();
            recv = appendRecipient(recv, sdr);
            sdr = recv3Edit.getText().toString();
            sdr = sdr.trim();
            recv = appendRecipient(recv, sdr);
            sdr = recv4Edit.getText().toString();
            sdr = sdr.trim();
            recv = appendRecipient(recv, sdr);
            String smtp = smtpServerEdit.getText().toString();
            smtp = smtp.trim();
            int port = 25;
            try {
                sdr = smtpPortEdit.getText().toString();
                if (sdr.length() > 0) {
                    port = Integer.parseInt(sdr);
                    if (port <= 0 || port > 0x7FFF) {
                        showToast(getString(R.string.str_port_error));
                        return false;
                    }
                }
            } catch (Exception e) {
                showToast(getString(R.string.str_port_error));
                return false;
            }
            // The form values reach the session config only after the port has passed validation.
            camSession.emailConfig.Sender = sender;
            camSession.emailConfig.Recv = recv;
            camSession.emailConfig.Smtp = smtp;
            camSession.emailConfig.Port = port;
            int istl = tlsSpinner.getSelectedItemPosition();
            if (istl < 0)
                istl = 0;
            camSession.emailConfig.TLS = tlsValues[istl];
            camSession.emailConfig.User = smtpUserEdit.getText().toString();
            camSession.emailConfig.Pwd = smtpPwdEdit.getText().toString();

            if (sender.length() > 1 && recv.length() > 1) {
                camSession.emailConfig.Tag = 1;
            } else
                camSession.emailConfig.Tag = 0;

            // Returns true whenever the device save reports success. With Tag 0 the screen closes
            // at once; with Tag 1 a test starts only if the camera is online, and otherwise the
            // screen stays open with no message.
            if (camSession.saveEmailConfig()) {
                if (camSession.emailConfig.Tag == 0) {
                    showToast(getString(R.string.str_oper_ok));
                    finish();
                } else {
                    dismissProgress();
                    if (progressDialog == null && camSession != null && camSession.isOnline()) {
                        testPassed = false;
                        // 200 polls at 2-second intervals form the test timeout; the first poll is
                        // queued before the result request and the cancelable dialog.
                        countdown = 200;
                        Message msg = Message.obtain();
                        msg.what = 2;
                        handler.sendMessageDelayed(msg, 2000);
                        camSession.requestEmailTestResult();
                        progressDialog = ProgressDialog.show(this, camSession.camBean.getName(), getString(R.string.str_email_test_wait),
                                true, true, cancelListener);
                    }

                }
                return true;
            }
        }
        return false;
    }

    public final void onDeviceStatusChanged(int devId) {
        // Only events for this camera reload the form, which replaces any unsaved edits with the
        // session's values.
        if (camSession != null && devId == camSession.getId()) {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Result 0 is treated as no answer yet and ignored. 1 records a pass and lets the next poll
     * close the screen. Any other value shows the device's message in the label and in a toast,
     * leaving the screen open.
     */
    final void handleTestResult() {
        if (camSession.emailTestResult.Result != 0) {
            if (camSession.emailTestResult.Result == 1) {
                dismissProgress();
                testPassed = true;
                countdown = 1;
                showToast(getString(R.string.str_oper_ok));
            } else {
                dismissProgress();
                testResultLabel.setText(camSession.emailTestResult.Msg);
                showToast(camSession.emailTestResult.Msg);
            }
        }
    }

    public final void onTestStatusChanged(int devId) {
        if (camSession != null && devId == camSession.getId()) {
            Message msg = Message.obtain();
            msg.what = 3;
            handler.sendMessage(msg);
        }
    }

    /**
     * Message codes: 1 reloads the form, 2 polls the test and 3 reads the test result, all on the
     * looper of the thread that created the activity.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadConfig();
                    break;
                case 2:
                    pollTestResult();
                    break;
                case 3:
                    handleTestResult();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cancelling the test dialog clears it, which ends the polling chain at its next tick.
     */
    private DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissProgress();
        }
    };
}

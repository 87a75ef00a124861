/*
 * Edit form for one camera user, holding a name, a password and a role of admin, operator or
 * guest. It reads the camera from the "cam" extra and the position from "idx", which is -1 for a
 * new user, and fills the fields. On OK, the trimmed text and chosen role go into the copy, the
 * list checks the copy, and SaveValidItemUserOK stores it before result 1 is returned. Cancel
 * returns RESULT_CANCELED.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.ObjectFieldUtils;

public class CamCfgUserItemActivity extends Activity implements View.OnClickListener {

	private Button okButton = null;
	private Button cancelButton = null;
	private Button helpButton = null;
	private Spinner roleSpinner = null;
	private EditText userEdit = null;
	private EditText pwdEdit = null;

	private String [] roles;
	private ArrayAdapter roleAdapter;

	private BeanCam cam = null;
	private CamDevice device = null;
	private P2PDataUserItem userItem = null;
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_cam_cfg_user_item);

		// The caller passes -1 for a new user or a list position for an existing one; the extra
		// must be present.
		index = (Integer) getIntent().getSerializableExtra("idx");
		cam = (BeanCam) getIntent().getSerializableExtra("cam");

		// The form edits a copy, blank for new users and also when no device or no entry at this
		// index was found; the list's entry changes only when SaveValidItemUserOK stores an
		// accepted edit.
		userItem = new P2PDataUserItem();
		if(cam.getID()!=0){
			device = CamManager.getInstance().getCamById(cam.getID());
			ObjectFieldUtils.copyFields(device.userCfg.GetValidUserItemByIDX(index), userItem);
		}

		// GetGroupSelIndex and SetGroupSelect translate the item's group to and from spinner
		// positions, so this order must stay in step with theirs.
		roles = new String [3];
		roles[0] = getString(R.string.str_admin);
		roles[1] = getString(R.string.str_operator);
		roles[2] = getString(R.string.str_guest);

		roleAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, roles);

		userEdit = (EditText) findViewById(R.id.edUser);
		pwdEdit = (EditText) findViewById(R.id.edPwd);
		roleSpinner = (Spinner) findViewById(R.id.selGrp);
		okButton = (Button) findViewById(R.id.btnOK);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		helpButton = (Button) findViewById(R.id.btnHelp);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		helpButton.setVisibility(View.GONE);

		roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roleSpinner.setAdapter(roleAdapter);

		userEdit.setText(userItem.User);
		pwdEdit.setText(userItem.Pwd);

		roleSpinner.setSelection(userItem.GetGroupSelIndex());

	}

	@Override
	public void onClick(View v) {
		if(v == okButton){
			// With no device, OK does nothing and the form stays open.
			if(device!=null){

				// Trimming means a name of "  bob " is checked and stored as "bob".
				userItem.User = userEdit.getText().toString().trim();
				userItem.Pwd = pwdEdit.getText().toString().trim();
				userItem.SetGroupSelect(roleSpinner.getSelectedItemPosition());

				// A failed check is reported as the name already existing, and the form stays open
				// so the user can try again.
				if(!device.userCfg.CheckValidItemUserOK(userItem,index)){
					String sTip = String.format("%s %s", userItem.User,getString(R.string.str_already_exists));
					Toast.makeText(this, sTip, Toast.LENGTH_LONG).show();
				}else{
					device.userCfg.SaveValidItemUserOK(userItem,index);
					// Result code 1 is the value CamCfgUserGrpActivity checks before it redraws
					// and marks its list dirty.
					setResult(1);
					finish();
				}	
			}	
		}else if(v == cancelButton){
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

}

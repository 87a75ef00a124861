/*
 * Edits one camera record passed in through the "cam" intent extra: onCreate copies its name, UID
 * and password into text fields, and a save click validates them, writes them back and stores the
 * record. On save, the name must be non-empty, and the trimmed UID must have at least 3
 * characters, pass AppCustomize.isValidDeviceId and not belong to another record. The device type
 * is then taken from the UID prefix and the bean goes to CamManager.saveCam. The scan and search
 * buttons start other activities, and any "bar_code" they return only refills the UID field until
 * the next save.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamDetailActivity extends Activity 
	implements View.OnClickListener{

	private ImageButton saveIconButton;
	private ImageButton backButton;
	private Button searchButton;
	private Button scanButton;
	private Button saveButton;
	private EditText nameField;
	private EditText uidField;
	private EditText camPwdField;
	
	private Spinner devTypeSpinner;
	private String[] typeNames;
	private int[] typeValues;
	private ArrayAdapter typeAdapter;
	
	private TextView titleLabel;
	
	private BeanCam cam;
	private AppCustomize customize;
	
	private boolean dirty = false;
	
	private boolean typeListEnabled = true;
	private LinearLayout devTypeLayout = null;
	
	private int startSource = 0;		//0: default, 1: opened with a "start_from" extra
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_cam_detail);
    	
    	if(typeListEnabled)
    	{
    		typeNames = new String[]{getString(R.string.str_DevCamera), getString(R.string.str_DevSwitch), getString(R.string.str_DevLight)};
    		// typeValues runs parallel to typeNames, so spinner position i stands for type code
    		// typeValues[i]; findTypeIndex depends on this order.
    		typeValues = new int[]{0, 4, 5};
    	}
    	// Every later step dereferences cam, so the launching intent has to supply a BeanCam under
    	// "cam".
    	cam = (BeanCam)getIntent().getSerializableExtra("cam");
    	
    	String barCode = (String)getIntent().getSerializableExtra("bar_code");
    	// A "bar_code" extra overrides the bean's UID before the fields are filled, so the UID
    	// field shows the scanned value.
    	if(barCode != null)
    	{
    		cam.setUID(barCode);
    	}
    	String comeFromIntent = getIntent().getStringExtra("start_from");
    	if (comeFromIntent != null)
    		startSource = 1;
    	
    	customize = AppCustomize.getInstance(this);
    	
    	titleLabel = (TextView)findViewById(R.id.lbSehCamera);
    	saveIconButton = (ImageButton)findViewById(R.id.btnReSeh);
    	backButton = (ImageButton)findViewById(R.id.btnBack);
    	searchButton = (Button)findViewById(R.id.btnCamDetSeh);
    	scanButton = (Button)findViewById(R.id.btnOK);
    	saveButton = (Button)findViewById(R.id.btnCancel);
    	
    	saveIconButton.setOnClickListener(this);
    	backButton.setOnClickListener(this);
    	searchButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
    	
		nameField = (EditText)findViewById(R.id.selSSID);
		uidField = (EditText)findViewById(R.id.edPwd);
		camPwdField = (EditText)findViewById(R.id.edCamPwd);
		
		if(startSource > 0){
			// When opened with "start_from" and no name update is pending, the name comes from the
			// record CamManager already holds for this UID rather than from the passed bean.
			if(!cam.isNeedUpdateCamName()){
				nameField.setText(CamManager.getInstance().getCamByUid(cam.getUID()).camBean.getName());
			}else{
				nameField.setText(cam.getName());
			}
		}else{
			nameField.setText(cam.getName());
		}
		
		uidField.setText(cam.getUID());
		camPwdField.setText(cam.getPwd());
		
		devTypeLayout = (LinearLayout)findViewById(R.id.layDevType);
    	devTypeSpinner = (android.widget.Spinner) findViewById(R.id.selDevType);
        typeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, typeNames);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        devTypeSpinner.setAdapter(typeAdapter);
    	
    	// The selector is filled and its selection set, but its layout stays hidden; onClick never
    	// reads the spinner and sets the type from the UID instead.
    	devTypeLayout.setVisibility(View.GONE);
		
    	// An ID of 0 marks a record that has not been saved yet.
    	if (cam.getID() != 0)
    		titleLabel.setText(cam.getName());
    	else
    		titleLabel.setText(R.string.str_NewCamera);
    	
    	int camType = cam.getCamType();
    	devTypeSpinner.setSelection(findTypeIndex(camType));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Linear search that maps a type code to its spinner position: 5 gives 2, and an unknown code
	 * such as 7 falls back to 0, the camera entry.
	 */
	private int findTypeIndex(int type)
	{
		for(int i = 0; i < typeValues.length; i++)
		{
			if(typeValues[i] == type)
			{
				return i;
			}
		}
		return 0;
	}
	
	@Override
	public void onClick(View v) {
		if((v == saveIconButton) || (v == saveButton))
		{
			boolean hasName = false;
			boolean hasUID = false;
			boolean canGoBack = false;

			// The name is checked as typed, while the UID is trimmed before each of its checks.
			if(nameField.getText().toString().length() > 0)
				hasName = true;
			else
			{
				Toast.makeText(this, R.string.stralm_InputCamName, Toast.LENGTH_SHORT).show();
			}
			if (hasName)
			{
				String uid = uidField.getText().toString().trim();
				int len = uid.length();
				// The checks run in order and stop at the first failure, so at most one toast
				// appears per click.
				if (len < 3)
				{		
					Toast.makeText(this, R.string.stralm_InputCamUID, Toast.LENGTH_SHORT).show();
				}
				else if(!customize.isValidDeviceId(uid))
				{
					Toast.makeText(this, R.string.stralm_UIDInvalid, Toast.LENGTH_SHORT).show();
				}				
				else
				{
					CamManager camMan = CamManager.getInstance();
					// The record's own ID is passed so that resaving it with its current UID is
					// not reported as a duplicate.
					if(camMan.isUidUsedByOther(uid, cam.getID()))
					{
						Toast.makeText(this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
					}
					else
					{
						hasUID = true;
					}
				}
			}
			if(hasName && hasUID)
			{
				cam.setName(nameField.getText().toString());
				cam.setUID(uidField.getText().toString().trim());
				cam.setPwd(camPwdField.getText().toString());
				int tp = 0;
				if(AppCustomize.enabled)
				{
					// Derive the device type from the UID prefix
					String uid = uidField.getText().toString().trim();
					// For example, "PL2ABCDEFGH" (11 characters) gives type 4 and "LD2ABCDEFGH"
					// gives 5. Any other prefix, or a UID of 10 characters or fewer, keeps type 0.
					if(uid.length() > 10)
					{
						if((uid.charAt(0) == 'P')
							&& (uid.charAt(1) == 'L')
							&& (uid.charAt(2) == '2'))
						{
							tp = 4;
						}
						else if((uid.charAt(0) == 'L')
								&& (uid.charAt(1) == 'D')
								&& (uid.charAt(2) == '2'))
						{
							tp = 5;
						}
					}
				}
				else
				{
					tp = 0;
				}
				cam.setCamType(tp);
				canGoBack = true;
			}
			
			if(canGoBack)
			{
				CamManager camMan = CamManager.getInstance();
				camMan.setNeedUpdateCamName(false);
				camMan.saveCam(cam);
				
				// The list activity may not exist, so its adapter is refreshed only when the
				// static instance is non-null.
				CamListActivity listAct = CamListActivity.getInstance();
				if (listAct != null)
					listAct.camAdapter.notifyDataSetChanged();
				finish();
			}

		}
		else if(v == backButton)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else if(v == scanButton)
		{
			Intent intent = new Intent(this, CaptureActivity.class);
			// Request codes 1 (scan) and 2 (search) are the only ones onActivityResult handles.
			startActivityForResult(intent, 1);
		}
		else if(v == searchButton)
		{
			Intent intent = new Intent(this, CamSehActivity.class);
			intent.putExtra("start_from", CamDetailActivity.class.getName());
			// The "start_from" extra tells the search activity which screen launched it.
			startActivityForResult(intent, 2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if((requestCode == 1 || requestCode == 2)&&resultCode == RESULT_OK)
		{
			// Both results deliver the UID under "bar_code", and the record itself changes only on
			// the next save.
			String barCode = (String)data.getSerializableExtra("bar_code");
			if(barCode != null)
				uidField.setText(barCode);
		}
	}

}

/*
 * Lists a camera's user accounts and lets the user add, edit or delete them, saving the list to
 * the device when the screen stops. onCreate finds the CamDevice for the "cam" extra, binds a
 * UserListAdapter over it and asks the device for its users. Adding and editing happen in
 * CamCfgUserItemActivity, started with request code 1; a result of 1 marks the list dirty.
 * Deleting happens in place from the row menu. A static instance lets other code call
 * refreshIfCurrent, which posts message 1 to the handler so the rows and add button are redrawn
 * for the matching camera.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgUserGrpActivity extends Activity implements View.OnClickListener {


	protected UserListAdapter adapter;
	private ListView listView = null;
	ImageButton addButton = null;
	private Button helpButton = null;
	private BeanCam cam = null;
	CamDevice device = null;
	/**
	 * Set after any accepted edit or deletion; onStop sends the list to the device only when this
	 * is true, so an unchanged list is not written back.
	 */
	boolean dirty = false;

	private String [] options;
	/**
	 * Points at the live screen from the end of onCreate until onDestroy, so other code can reach
	 * it through getInstance; otherwise it is null.
	 */
	private static CamCfgUserGrpActivity sInstance = null;

	public static CamCfgUserGrpActivity getInstance() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_cam_cfg_user_grp);

		cam = (BeanCam) getIntent().getSerializableExtra("cam");

		// An ID of 0 skips the lookup and leaves device null, so the adapter gets no device and
		// the refresh below is skipped.
		if(cam.getID()!=0){
			device = CamManager.getInstance().getCamById(cam.getID());
		}
		
		// The order matters: index 0 is edit and 1 is delete, matching the cases in showUserMenu.
		options = new String [2];
		options[0] = getString(R.string.str_edit);
		options[1] = getString(R.string.str_delete);

		adapter = new UserListAdapter(getApplicationContext(),device);

		addButton = (ImageButton) findViewById(R.id.btnAdd);
		helpButton = (Button) findViewById(R.id.btnHelp);
		addButton.setOnClickListener(this);
		helpButton.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.lstUsers);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position,long id) {
				showUserMenu(position);
			}
		});

		if(device!=null){
			device.refreshUserList();
			device.requestUserList();
			adapter.notifyDataSetChanged();
		}

		sInstance = this;
	}


	@Override
	protected void onDestroy()
	{
		sInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onStop(){
		// Saving here covers leaving by back or switching apps; a failed save only shows a toast,
		// and the edits stay in device.userCfg.
		if(dirty){
			if(!device.saveUserList()){
				Toast.makeText(this, this.getString(R.string.str_oper_failed), Toast.LENGTH_LONG).show();
			}
		}
		super.onStop();
	}


	@Override
	public void onClick(View v) {
		if(v == addButton){
			// The editor opens only when a free slot exists; the same call hides the button once
			// the list is full.
			if(updateAddButton()){
				Intent intent = new Intent(this, CamCfgUserItemActivity.class);
				intent.putExtra("cam",device.camBean);
				// An index of -1 tells the editor to create a new user rather than load an
				// existing entry.
				intent.putExtra("idx",-1);
				startActivityForResult(intent, 1);
			}
		}
	}


	/**
	 * Shows the add button only while valid users are fewer than the device's UserCount slots, and
	 * returns whether it is shown, e.g. 3 of 4 shows it and 4 of 4 hides it. With no device the
	 * button is hidden.
	 */
	final boolean updateAddButton(){
		boolean addenabled = false;
		if(device != null && device.userCfg.GetValidUserCount() < device.userCfg.UserCount){
			addButton.setVisibility(View.VISIBLE);
			addenabled = true;
		}else{
			addButton.setVisibility(View.GONE);
		}
		return addenabled;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The editor's OK path has already stored the item in device.userCfg, so only the view,
		// the dirty flag and the button are updated here; a cancel changes nothing.
		if(requestCode==1){
			if(resultCode==1){
				adapter.notifyDataSetChanged();
				dirty = true;
				updateAddButton();
			}
		}
		
	}
	
	
	/**
	 * Row of the open menu, read back when an edit or delete choice is made.
	 */
	int selectedIndex = -1;
	public final void showUserMenu(int currentIndex){
		
		P2PDataUserItem dataItem = device.userCfg.GetValidUserItemByIDX(currentIndex);
		if(dataItem==null){
			return;
		}
		
		if(device==null){
			return;
		}
		
		selectedIndex = currentIndex;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dataItem.User);

		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:{
					Intent intent = new Intent(CamCfgUserGrpActivity.this, CamCfgUserItemActivity.class);
					intent.putExtra("cam",device.camBean);
					intent.putExtra("idx",selectedIndex);
					startActivityForResult(intent, 1);
				}
				break;
				case 1:{
					// Delete passes a null item for the selected index; a slot is then free, so
					// the add button is shown without a count check.
					device.userCfg.SaveValidItemUserOK(null,selectedIndex);
					dirty = true;
					adapter.notifyDataSetChanged();
					addButton.setVisibility(View.VISIBLE);
				}
				break;
				}
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.str_Cancel),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
        
        builder.show();
		
	}
	
	/**
	 * Bound to the thread that created the activity, so list and button updates happen there even
	 * when refreshIfCurrent is called from elsewhere.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:{
				if(device != null)
				{
					device.refreshUserList();
				}
				adapter.notifyDataSetChanged();
				updateAddButton();
			}
			default:
				break;
			}
		}
	};

	/**
	 * Updates for other cameras are ignored, and nothing happens when this screen has no device.
	 */
	public final void refreshIfCurrent(int camId) {
		if(device!=null&&camId==device.getId()){
			Message msg = Message.obtain();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}


}

/*
 * Activity to view, add, rename and delete the sensors of one camera device. The camera arrives as
 * the "cam" extra and is looked up in CamManager; SensorListAdapter shows the device's sensor
 * list. Each add, rename or delete is followed by requestSensorStatus. Device changes come in
 * through onDeviceUpdated on the static instance, which posts message 1 to reload the list and the
 * add button. Message 2 drives a once-a-second learn check, guarded by learnPending so only one is
 * queued.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PData433MSensor;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfg433MActivity extends Activity implements View.OnClickListener {

	private static CamCfg433MActivity instance = null;
	public static CamCfg433MActivity getInstance( ){
		return instance;
	}
	public CamCfg433MActivity() {
	}

	private ListView listView = null;
	private ImageButton addButton = null;
	private Button helpButton = null;
	protected SensorListAdapter sensorAdapter;
	private String[] actionItems;

	private BeanCam cam = null;
	CamDevice device = null;
	boolean learnPending = false;
	/**
	 * Case 2 clears learnPending before checking, so scheduleLearnCheck can queue the next poll
	 * while learning still runs.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
				{
					if (device != null) {
						device.refreshSensorList();
					}
					sensorAdapter.notifyDataSetChanged();
					refreshAddButton();
				} break;
				case 2:
					learnPending = false;
					device.requestSensorStatus();
					if (device.sensorCfg.isLearnRuning())
						scheduleLearnCheck();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cam_cfg433_m);

		// The extra must be present. An id of 0 skips the lookup, leaving device null, and then
		// adding and tapping sensors do nothing.
		cam = (BeanCam) getIntent().getSerializableExtra("cam");
		if (cam.getID() != 0) {
			device = CamManager.getInstance().getCamById(cam.getID());
		}

		actionItems = new String[2];
		actionItems[0] = getString(R.string.str_edit);
		actionItems[1] = getString(R.string.str_delete);

		// The adapter receives the device even when it is null.
		sensorAdapter = new SensorListAdapter(getApplicationContext(), device);
		addButton = (ImageButton) findViewById(R.id.btnAdd);
		helpButton = (Button) findViewById(R.id.btnHelp);
		addButton.setOnClickListener(this);
		helpButton.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.lstSensors);
		listView.setAdapter(sensorAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSensorClicked(position);
			}
		});

		// Loads the sensor list and asks for its status once at start.
		if (device != null) {
			device.refreshSensorList();
			device.requestSensorStatus();
			sensorAdapter.notifyDataSetChanged();
		}

		instance = this;
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == addButton) {
			// Without a device, or when the sensor limit is reached, no add dialog is opened.
			if (device == null || !refreshAddButton())
				return;
			AlertDialog.Builder dlgInput = new AlertDialog.Builder(this);
			dlgInput.setTitle(getResources().getString(R.string.str_sensor_name));
			// nameInput is shared by the add and rename dialogs, and the most recently opened
			// dialog owns it.
			nameInput = new EditText(this);
			nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
			dlgInput.setView(nameInput);
			dlgInput.setNegativeButton(getResources().getString(R.string.str_Cancel), null);
			dlgInput.setPositiveButton(getResources().getString(R.string.str_OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = nameInput.getText().toString().trim();
							addSensor(name);
						}
					}
			);
			dlgInput.show();
		}
	}

	// polls the device once a second while sensor learning is running
	final void scheduleLearnCheck() {
		// learnPending stops duplicates: two refreshAddButton calls in a row during learning queue
		// only one message.
		if (device.sensorCfg.isLearnRuning() && !learnPending) {
			Message msg = Message.obtain();
			msg.what = 2;
			handler.sendMessageDelayed(msg, 1000);
			learnPending = true;
		}
	}
	/**
	 * Requires a non-null device. Returns whether another sensor fits; with MaxCount 8 and 8
	 * sensors, the button is hidden and false is returned.
	 */
	final boolean refreshAddButton() {
		scheduleLearnCheck();
		if (device.sensorList.size() >= device.sensorCfg.MaxCount) {
			addButton.setVisibility(View.GONE);
			return false;
		}
		addButton.setVisibility(View.VISIBLE);
		return true;
	}

	EditText nameInput;

	final void addSensor(String name) {
		device.addSensor(name);
		device.requestSensorStatus();
	}

	/**
	 * An empty name returns false. An offline device shows its status text and returns false. Only
	 * a true result lets the caller update the local name.
	 */
	final boolean saveSensor(String name, int stoIdx) {
		if (name.length() > 0) {
			if (!device.isOnline()) {
				Toast.makeText(this, device.getStatusText(), Toast.LENGTH_SHORT).show();
				return false;
			}
			else {
				device.renameSensor(name, stoIdx);
				device.requestSensorStatus();
				return true;
			}
		}
		return false;
	}

	P2PData433MSensor selectedSensor = null;
	/**
	 * The tapped sensor is kept in a field because the dialog callbacks run later. The item order
	 * matches actionItems: 0 edits, 1 deletes.
	 */
	public final void onSensorClicked(int pos) {
		P2PData433MSensor sensor = (P2PData433MSensor) sensorAdapter.getItem(pos);
		if (sensor == null || device == null)
			return;
		selectedSensor = sensor;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(sensor.Name);
		dlg.setItems(actionItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: {
						if (selectedSensor != null) {
							AlertDialog.Builder dlgInput = new AlertDialog.Builder(CamCfg433MActivity.this);
							dlgInput.setTitle(getResources().getString(R.string.str_sensor_name));
							nameInput = new EditText(CamCfg433MActivity.this);
							nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
							nameInput.setText(selectedSensor.Name);
							dlgInput.setView(nameInput);
							dlgInput.setNegativeButton(getResources().getString(R.string.str_Cancel), null);
							dlgInput.setPositiveButton(getResources().getString(R.string.str_OK),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The local Name is changed only after saveSensor
											// accepts it.
											if (saveSensor(nameInput.getText().toString().trim(), selectedSensor.StoreIndex))
												selectedSensor.Name = nameInput.getText().toString().trim();
										}
									}
							);
							dlgInput.show();
						}
					} break;
					case 1: {
						if (selectedSensor != null) {
							// Removes the sensor, redraws the list, then asks the device for fresh
							// status.
							device.deleteSensor(selectedSensor);
							sensorAdapter.notifyDataSetChanged();
							device.requestSensorStatus();
						}
					} break;
				}
			}
		});
		dlg.setNegativeButton(getResources().getString(R.string.str_Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {}
				});
		dlg.show();
	}

	/**
	 * Ignores updates for other devices and posts message 1, so the list and button work runs on
	 * the handler's thread.
	 */
	public final void onDeviceUpdated(int camID) {
		if (device != null && (camID == device.getId())) {
			Message msg = Message.obtain();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
}

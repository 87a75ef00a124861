/*
 * Activity that lists stored alarm records for one chosen camera, with camId 0 meaning all
 * cameras. It owns the cursor: refreshList reloads it and passes it to CamAlarmRecApd, and
 * onDestroy closes it. A static instance lets the adapter and other classes reach the live screen.
 * requestRefresh and pollStatus go through AlarmHandler messages 1 and 2. A long press enters
 * select mode and shows a popup whose cancel, select-all and delete buttons come back through
 * onContentReady.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.menu.mnuPopWin;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.lang.ref.WeakReference;

public class CamAlarmView extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CamSelDialog.CamSelListener, mnuPopWin.ContentCallback {

	/**
	 * Set at the end of onCreate and cleared in onDestroy; it is null while no screen is alive.
	 */
	private static CamAlarmView instance = null;
	public CamAlarmView() {
	}

	public static CamAlarmView getInstance() {
		return instance;
	}

	private ImageButton searchButton;
	private ListView listView = null;
	private CamAlarmRecApd adapter;
	private mnuPopListOper listOper;

	private TextView camLabel = null;
	/**
	 * 0 selects every camera and shows the all-cameras label.
	 */
	private int camId = 0;
	private AlarmHandler handler;
	private Cursor cursor = null;
	private CamSelDialog camChooser = new CamSelDialog();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_alarm_view);

		handler = new AlarmHandler(this);
		adapter = new CamAlarmRecApd(this);
		searchButton = (ImageButton) findViewById(R.id.btnReSeh);
		searchButton.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lstFun);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);

		camLabel = (TextView) findViewById(R.id.lbSehCamera);
		refreshList();

		listOper = new mnuPopListOper(getApplicationContext());
		listOper.setListener(this);
		instance = this;
		pollCount = 0;
		pollStatus();
	}

	/**
	 * Capped at 5. The dialog's cancel listener jumps it to 5, so the next poll dismisses the
	 * dialog.
	 */
	int pollCount = 0;
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			pollCount = 5;
		}
	};
	private ProgressDialog progressDialog = null;
	// shows a progress dialog while the device messages are still being read, up to 5 polls a
	// second apart
	final void pollStatus() {
		// A nonzero read status keeps polling. If it stays nonzero, polls at about 0 to 4 seconds
		// show the dialog, and the call after the fifth one dismisses it.
		if (nvcP2PComm.getP2PDevMsgReadStatus(0) != 0 && pollCount < 5) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "", "", true, true, cancelListener);
			}
			pollCount ++;
			Message m = Message.obtain();
			m.what = 2;
			handler.sendMessageDelayed(m, 1000);
		}
		else if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == searchButton) {
			// The picked camera comes back through onCameraPicked.
			camChooser.showCameraSelector(getResources().getString(R.string.str_Cam), getResources().getString(R.string.str_AllCam), this, this, false);
		}
	}

	@Override
	public final void onCameraPicked(final int camID) {
		// Negative ids mean nothing was picked and are ignored.
		if (camID >= 0) {
			camId = camID;
			refreshList();
		}
	}

	@Override
	public final void onPasswordRejected() {
	}

	@Override
	public final void onPasswordAccepted() {
	}

	@Override
	public final void onPickCancelled() {
	}

	/**
	 * Also called from the adapter's thumbnail long press. It shows the operations popup on every
	 * call.
	 */
	public final void enterSelectMode() {
		if (!adapter.selectMode)
			adapter.setSelectMode(true);
		listOper.show(listView);
	}

	@Override
	public boolean onItemLongClick(AdapterView av, View v, int pos, long id) {
		enterSelectMode();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cleared first so that other classes stop reaching this screen before its cursor is
		// closed.
		instance = null;
		closeCursor();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the main activity's exit dialog when one is alive; otherwise the default
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity activity = MainActivity.getInstance();
			if (activity != null) {
				activity.showExitDialog();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Exceptions from the default handling are swallowed.
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Lets other classes refresh through the handler, so refreshList runs on the thread that
	 * created it in onCreate.
	 */
	public final void requestRefresh() {
		Message message = Message.obtain();
		message.what = 1;
		handler.sendMessage(message);
	}

	private void closeCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * The old cursor is closed before the new query, so only one cursor is open at a time.
	 */
	private void reloadCursor() {
		closeCursor();
		DBCamStore store = DBCamStore.getInstance(this);
		cursor = store.queryAlarms(-1, camId);
	}

	/**
	 * changeCursor also resets the adapter's thumbnail cache, so every image reloads from storage.
	 */
	public final void refreshList() {
		reloadCursor();
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
		if (camId == 0)
			camLabel.setText(R.string.str_AllCam);
		else {
			CamDevice camInf  =CamManager.getInstance( ).getCamById(camId);
			if (camInf != null) {
				camLabel.setText(camInf.camBean.getName());
			}
			else {
				// Shown when the id is not found in CamManager.
				camLabel.setText("Unknow cam " + camId);
			}
		}
	}

	@Override
	public final void onContentReady(View v) {
		// Select all sets mask 0x07, bits 0 to 2, for every row. Delete must run deleteSelected
		// before setSelectMode(false), because it needs the mask array. The list is then reloaded
		// because records may be gone.
		if (v == listOper.cancelButton) {
			listOper.dismiss();
			adapter.setSelectMode(false);
		}
		else if (v == listOper.selectAllButton) {
			if (adapter.selectMode) {
				for (int i = 0; i < adapter.selected.length; ++i) {
					adapter.selected[i] = 0x07;
				}
				adapter.notifyDataSetChanged();
			}
		}
		else  if (v == listOper.deleteButton) {
			adapter.deleteSelected();
			adapter.setSelectMode(false);
			refreshList();
			listOper.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView av, View itemView, int pos, long id) {
		// In select mode a row tap toggles the whole row: any nonzero mask becomes 0, otherwise 7.
		// The overlays are updated in place without redrawing the list.
		if (adapter.selectMode) {
			if (adapter.selectMode && pos < adapter.selected.length) {
				if (adapter.selected[pos] == 0)
					adapter.selected[pos] = 0x07;
				else
					adapter.selected[pos] = 0;

				final ImageView imgSel1 = (ImageView) itemView.findViewById(R.id.imgSel1);
				final ImageView imgSel2 = (ImageView) itemView.findViewById(R.id.imgSel2);
				final ImageView imgSel3 = (ImageView) itemView.findViewById(R.id.imgSel3);
				if (adapter.selected[pos] == 0) {
					imgSel1.setImageResource(R.drawable.sel_n);
					imgSel2.setImageResource(R.drawable.sel_n);
					imgSel3.setImageResource(R.drawable.sel_n);
				}
				else {
					imgSel1.setImageResource(R.drawable.sel_a);
					imgSel2.setImageResource(R.drawable.sel_a);
					imgSel3.setImageResource(R.drawable.sel_a);
				}
			}
		}
		else {
			// The cursor is reloaded so that the row's read state comes from the saved record.
			adapter.markReadAt(pos, itemView);
			reloadCursor();
			adapter.changeCursor(cursor);
		}
	}

	/**
	 * Holds the activity weakly, so delayed poll messages do not keep it alive; messages that
	 * arrive after it is collected are dropped.
	 */
	static final class AlarmHandler extends Handler {
		private WeakReference<CamAlarmView> ref;
		AlarmHandler(CamAlarmView activity) {
			ref = new WeakReference<CamAlarmView>(activity);
		}
		@Override
		public final void handleMessage(Message msg) {
			CamAlarmView activity = ref.get();
			if (activity == null)
				return;
			switch (msg.what) {
				case 1:
				{
					activity.refreshList();
				} break;
				case 2:
					activity.pollStatus();
					break;
			}
		}
	}
}

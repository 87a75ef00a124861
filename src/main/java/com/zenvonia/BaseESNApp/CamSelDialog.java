package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;

/**
 * Presents the camera-selection dialogs used across the application: one lists the managed cameras
 * (with an optional "all cameras" entry) so the user can pick a device, and another asks for the
 * device administrator password, reporting acceptance or rejection back to the caller.
 */
public final class CamSelDialog
{
	/**
	 * Receives the outcome of a camera-selection or password-entry dialog: the chosen device ID,
	 * accepted/rejected password verdicts, or a cancellation of the dialog.
	 */
	public static interface CamSelListener
	{
		abstract public void onPickCancelled();

		abstract public void onCameraPicked(int id);

		abstract public void onPasswordAccepted();

		abstract public void onPasswordRejected();
	}

	CamSelAdapter	camAdapter	= null;

	// camera select
	CamSelListener	listener	= null;
	Activity		activity	= null;

	// password
	CamDevice		device;
	EditText		passwordInput;
	boolean			selecting	= false;

	/** Prepares an idle dialog helper with no pending listener, adapter, or admin-password request. */
	public CamSelDialog()
	{
	}

	// activity for show dialog, camera list and listener
	/**
	 * Shows an AlertDialog listing the managed cameras (optionally prefixed with an "all cameras" entry)
	 * and reports the chosen device ID (or 0 for all cameras), warning first if no camera is online,
	 * and reporting cancellation if dismissed.
	 */
	public final void showCameraSelector(String strTitle, final String strAllCamOrCancel, final Activity a, final CamSelListener l, boolean bChkOnline)
	{
		listener = l;
		activity = a;
		if (camAdapter == null)
			camAdapter = new CamSelAdapter(a);
		// An empty string hides the "all cameras" row; any text shows it.
		camAdapter.showAllRow = strAllCamOrCancel.length() > 0;
		camAdapter.useLocalList = bChkOnline;
		// With nothing to list, the user gets only an alert, and no listener callback fires.
		if (camAdapter.getCount() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setMessage(a.getString(R.string.stralm_nocamera_online));
			builder.setTitle(a.getString(R.string.app_name));
			builder.setPositiveButton(a.getString(R.string.str_OK), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			builder.create().show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setTitle(strTitle);
			builder.setAdapter(camAdapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (listener != null)
					{
						// The flag is cleared before the callback so the listener sees the
						// selector as closed.
						selecting = false;
						CamDevice item = (CamDevice) camAdapter.getItem(which);
						// A null item is the "all cameras" row, which is reported as ID 0.
						if (item == null)
							listener.onCameraPicked(0);
						else
							listener.onCameraPicked(item.camBean.getID());
					}
				}
			});
			builder.setNegativeButton(a.getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					selecting = false;
					listener.onPickCancelled();
				}
			});
			// The flag is set before show() so it is already true while the dialog is visible.
			selecting = true;
			builder.show();
		}
	}

	/**
	 * Asks for the device administrator password when the device requires it and reports the
	 * verdict to the listener; otherwise reports acceptance right away.
	 */
	public final void requestAdminPassword(Activity a, CamDevice cam, CamSelListener l)
	{
		// Skips the prompt when no password is needed or this session already verified it.
		// Acceptance is then reported synchronously, before this method returns.
		if (!cam.isAdminPasswordRequired() || cam.adminPasswordChecked)
		{
			l.onPasswordAccepted();
			return;
		}
		// These are held in fields for the button handlers, so a second request replaces the
		// pending one.
		device = cam;
		listener = l;
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(a.getResources().getString(R.string.str_fill_admin_pwd));
		passwordInput = new EditText(a);
		// 0x81 is the text input class with the password variation, so typed characters are
		// masked.
		passwordInput.setInputType(0x81);
		builder.setView(passwordInput);
		builder.setNegativeButton(a.getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancelling counts as a rejection, so callers need only handle accepted or
				// rejected.
				listener.onPasswordRejected();
			}
		});
		builder.setPositiveButton(a.getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (device.checkAdminPassword(passwordInput.getText().toString()))
					listener.onPasswordAccepted();
				else
					listener.onPasswordRejected();
			}
		});
		builder.show();
	}
}

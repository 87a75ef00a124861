/*
 * Bottom popup offering select-all, delete and cancel buttons for a list. Every button click is
 * handed as its View to a single ContentCallback, which can tell the buttons apart by comparing
 * against the public button fields.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.menu.mnuPopWin;

public class mnuPopListOper extends mnuPopWin implements View.OnClickListener, PopupWindow.OnDismissListener {
	public Button selectAllButton;
	public Button deleteButton;
	public Button cancelButton;

	private LayoutInflater inflater;
    private ViewGroup popupView;
	private ContentCallback listener = null;
	
	public mnuPopListOper(Context context) {
		super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = (ViewGroup)inflater.inflate(R.layout.pop_mnu_listop, null);
		this.setContentView(popupView);
  
		selectAllButton = (Button)popupView.findViewById(R.id.btnSelectAll);
		deleteButton = (Button)popupView.findViewById(R.id.btnDel);
		cancelButton = (Button)popupView.findViewById(R.id.btnCancel);
		selectAllButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onDismiss() {
	}

	@Override
	public void onClick(View v) {
		// Clicks made before setListener is called are dropped.
		if(listener==null) {
			return;
		}
		listener.onContentReady(v);
	}
	
	public void setListener(ContentCallback l) {
		listener = l;
	}

	/**
	 * showPopup runs before popupWindow is configured; the popup spans the full width, does not
	 * take focus, and sits at the bottom of the anchor's window.
	 */
	public void show(View anchor) {
		showPopup(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(false);
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Always false, and final so subclasses cannot change it.
	 */
	@Override
	public final boolean canDismiss() {
		return false;
	}

}

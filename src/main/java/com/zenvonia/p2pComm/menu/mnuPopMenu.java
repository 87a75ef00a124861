/*
 * Builds a popup menu on top of mnuPopWin. The constructor picks a horizontal or vertical menu
 * layout from the orientation value and inflates it with the system LayoutInflater. It sizes the
 * root to wrap its content and hands it to the base window as its content view, so later showPopup
 * calls find a view to display.
 */
package com.zenvonia.p2pComm.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zenvonia.myp2pcam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * mnuPopup Menu Used to show custom menu
 */
public class mnuPopMenu extends mnuPopWin implements PopupWindow.OnDismissListener {
	private View menuView; //  menu group
	private LayoutInflater inflater; //  menu setup
	/**
	 * A value of 0 selects the pop_menu_h layout; any other value selects pop_menu_v.
	 */
	private int orientation = 1; // 1 : vertical
	private List<Object> mnuItemList = new ArrayList<Object>(); //  list of menu items
	
	/**
	 * The inflater must be assigned before inflateLayout runs, because inflateLayout uses it.
	 */
	private mnuPopMenu(Context context, int orient) {
		super(context);
		orientation = orient;
		
		//Create using LayoutInflater
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if( orientation == 0 )
			inflateLayout(R.layout.pop_menu_h);
		else
			inflateLayout(R.layout.pop_menu_v);
	}
	
	/**
	 * This is the only public constructor, so menus created from outside this class get the
	 * vertical layout.
	 */
	public mnuPopMenu(Context context) {
		this(context, 1);
	}
	
	private void inflateLayout(int layId){
		menuView = inflater.inflate(layId, null); 
		menuView.findViewById(R.id.lst_mnu_cnt);
		menuView.findViewById(R.id.mnu_arrow_down);
		menuView.findViewById(R.id.mnu_arrow_up);
		menuView.findViewById(R.id.mnu_scol_cnt);
    	// Set menu group size
		menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Storing the view in the base class satisfies showPopup's check, which throws
		// IllegalStateException when no content view was set.
		setContentView(menuView);
	}

	@Override
	public void onDismiss() {

	}
}

package com.zenvonia.p2pComm.menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Basic Popup Menu
 */
public class mnuPopWin {
	
	protected final PopupWindow popupWindow; // Popup Window
	private View contentView; // Window View
	
	private Drawable background = null;
		
	public interface ContentCallback{
		public void onContentReady( View contV );
	}
	/**
	 * The default always allows closing on an outside touch. A subclass can return false to keep
	 * the popup open.
	 */
	public boolean	canDismiss(){
		return true;
	}
	
	
	/**
	 * create a mnuPopWin instance
	 * @param context
	 */
	public mnuPopWin(Context context) {
		
		popupWindow = new PopupWindow(context);
		
		// Outside touches arrive as ACTION_OUTSIDE and are always consumed, even when canDismiss()
		// keeps the window open. Every other event returns false and gets normal handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("SCHITM","getAction :"+event.getAction());
				if( event.getAction() == MotionEvent.ACTION_OUTSIDE){
					if( canDismiss() )
						popupWindow.dismiss();
					return true;
				}
				
				return false;
			}
		});
		
		context.getSystemService(Context.WINDOW_SERVICE);
    }

	/**
	 * Popup window is about to dismiss
	 */
	protected void onDismiss() {
	}

    
	/**
	 * Prepares the popup window to show the content view.
	 */
	protected final void showPopup(int xPos, int yPos) {
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
	}
	/**
	 * Sets the content view.
	 * @param root the root content view
	 */
	public final void setContentView(View root) {
		// A separate reference is kept so showPopup can check that a view was set and apply it
		// again.
		contentView = root;
		popupWindow.setContentView(root);
	}
	/**
	 * Dismiss the Popup Window
	 */
	public final void dismiss() {
		popupWindow.dismiss();
	}

}

/*
 * Image-based toggle that registers itself as its own click listener in each constructor. Each
 * click flips the state, swaps between the sel_on and sel_off drawables, and then tells an
 * optional OnToggleListener.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenvonia.myp2pcam.R;

public class EsnCheckBox extends ImageView implements View.OnClickListener {

    /**
     * Starts unchecked; the constructors do not call setChecked.
     */
    private boolean checked = false;
    public OnToggleListener listener = null;

    public EsnCheckBox(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public EsnCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public EsnCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    /**
     * Setting the state from code changes the image without notifying the listener; only a click
     * notifies it.
     */
    public final void setChecked(boolean value) {
        this.checked = value;
        if (this.checked) {
            setImageResource(R.drawable.sel_on);
        } else {
            setImageResource(R.drawable.sel_off);
        }
    }

    public final boolean isChecked(){ return this.checked;}

    @Override
    public void onClick(View v) {
        if (v == this) {
            setChecked(! this.checked);
            if (this.listener != null) {
                this.listener.onToggle(this);
            }
        }
    }
    public interface OnToggleListener{
        /**
         * onClick ignores the returned value.
         */
        boolean onToggle(EsnCheckBox cb);
    }
}

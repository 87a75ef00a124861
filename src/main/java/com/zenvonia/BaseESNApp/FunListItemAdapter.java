/*
 * Backs the function list with LabeledValue entries in insertion order, turning each into a row
 * with an icon and a label. Items are only added, never removed, and each addition notifies the
 * attached list at once.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;

import java.util.ArrayList;
import java.util.List;

public class FunListItemAdapter extends BaseAdapter {

    private Context context = null;
    private List items = new ArrayList();
    private Marker listener;

    public FunListItemAdapter(Context context) {
        this.context = context;
        listener = null;
    }

    public final void setListener(Marker listener) {
        this.listener = listener;
    }

    /**
     * Appends a new LabeledValue at the end, so it shows as the last row, and refreshes any
     * attached list.
     */
    public final void addItem(int value, int resDrawable, String resString, Object dataSet) {
        LabeledValue fi = new LabeledValue(value, resDrawable, resString, null);
        items.add(fi);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return position < items.size() && position >= 0 ? items.get(position):null;
    }

    @Override
    public long getItemId(int pos) { return pos; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row on every call; the icon uses the item's value field as a drawable
        // resource id, and the label field as the text.
        View itemView = LayoutInflater.from(context).inflate(R.layout.lstitem_funitem, null);
        ImageView logo = (ImageView)itemView.findViewById(R.id.imgLogo);
        TextView itemName = (TextView)itemView.findViewById(R.id.lbItemName);

        LabeledValue item = (LabeledValue)getItem(position);
        logo.setImageDrawable(context.getResources().getDrawable(item.value));
        itemName.setText(item.label);
        return itemView;
    }
}

/*
 * Base activity for screens that list function entries through FunListItemAdapter. onCreate calls
 * initData before the adapter exists, so a subclass must set a content view containing lstFun and
 * lbTitle there, or the view lookups below fail. It then wires row clicks to onFunItemClick,
 * refreshes the adapter and calls initViews for further setup.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;

public class FunListBaseActivity extends Activity implements View.OnClickListener, Marker {
    protected FunListItemAdapter adapter = null;
    private ListView listView = null;
    protected TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        initData();
        adapter = new FunListItemAdapter(getApplicationContext());

        titleText = (TextView)findViewById(R.id.lbTitle);

        listView = (ListView)findViewById(R.id.lstFun);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView arg, View v, int position, long index) {
                // getItem returns null for an out-of-range position, and the cast expects every
                // stored entry to be a LabeledValue.
                LabeledValue item = (LabeledValue) adapter.getItem(position);
                if( item != null )
                    onFunItemClick(item);
            }
        });
        refreshAdapter();
        initViews();
    }

    protected void initData() {
    }

    protected void initViews() {
    }

    public void onFunItemClick(LabeledValue item) {    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Registers this activity as the adapter's listener and redraws the list; subclasses can call
     * it after changing entries.
     */
    void refreshAdapter(){
        adapter.setListener(this);
        adapter.notifyDataSetChanged();
    }

}

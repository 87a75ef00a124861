/*
 * Starts the P2PCommSev service on every broadcast it receives, whatever the intent's action.
 */
package com.zenvonia.p2pComm.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvonia.p2pComm.P2PCommSev;

public class ServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intService = new Intent(context, P2PCommSev.class);
        context.startService(intService);
    }
}

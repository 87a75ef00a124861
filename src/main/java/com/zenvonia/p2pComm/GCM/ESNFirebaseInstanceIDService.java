/*
 * Sends the device's Firebase messaging token, with the app name and language strings from
 * resources, to the native P2P layer through nvcP2PComm.SetMAppPushInfor. This happens both when
 * Firebase reports a new token and when registerPushToken is called. Before sending, the token is
 * split into a 124-char string and a byte array.
 */
package com.zenvonia.p2pComm.GCM;

import android.content.Context;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ESNFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public final void onTokenRefresh() {
        sendPushInfo(FirebaseInstanceId.getInstance().getToken(),this);
    }

    /**
     * Returns false without sending when no token exists yet or the token has at most one
     * character.
     */
    public static boolean registerPushToken(Context context)
    {
        boolean bRet = true;
        String notification_token=FirebaseInstanceId.getInstance().getToken();
        if( notification_token != null && notification_token.length() > 1)
            sendPushInfo(notification_token,context);
        else
            bRet = false;
        return bRet;
    }

    private static void sendPushInfo(String notification_token,Context context)
    {
        // the token is passed in two parts: the first 124 chars and the zero-terminated rest
        String deviceToken_P1;
        byte[] deviceToken_P2;
        int deviceToken_P1_len = 124;
        int deviceToken_P2_len = notification_token.length() - deviceToken_P1_len;
        if(deviceToken_P2_len>0)
        {
            deviceToken_P1 = notification_token.substring(0,deviceToken_P1_len);
            // The extra last element stays 0 because Java zero-fills new arrays, and that gives
            // the terminator. Each char keeps only its low 8 bits when cast to byte. For example,
            // a 152-char token yields 124 chars plus 28 bytes and the zero, 29 bytes in all.
            deviceToken_P2 = new byte[deviceToken_P2_len+1];
            for(int i = 0 ;i< deviceToken_P2_len;i++)
            {
                deviceToken_P2[i] = (byte)(notification_token.charAt(i+deviceToken_P1_len));
            }

        }
        else
        {
            deviceToken_P1 = notification_token;
            deviceToken_P2 = new byte[1];
            deviceToken_P2[0] = 0;
        }

        nvcP2PComm.SetMAppPushInfor(context.getString(R.string.app_name), deviceToken_P1, deviceToken_P2,
                context.getString(R.string.app_lang), 1, 1);

    }
}

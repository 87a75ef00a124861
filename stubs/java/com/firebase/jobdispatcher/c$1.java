// Stand-in for the class com.firebase.jobdispatcher.c$1 that the app calls: a decompiler name,
// not JobDispatcher API, used as a small helper. a(Context)/b(Context) give the display's height
// and width in pixels; a(String) checks the characters of a device id.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class c$1 {

    public static int a(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int b(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * AppCustomize checks length (26) and the "CM" prefix itself; this checks that the id is
     * made only of upper-case letters and digits, like that prefix.
     */
    public static boolean a(String devId) {
        for (int i = 0; i < devId.length(); i++) {
            char c = devId.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')))
                return false;
        }
        return true;
    }
}

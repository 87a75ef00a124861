// Stand-in for the class com.firebase.jobdispatcher.c$1 that the app calls, which is not
// JobDispatcher API: a(String) checks the characters of a device id.
package com.firebase.jobdispatcher;

public final class c$1 {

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

/*
 * Static wrappers over android.util.Log: logInfo always uses the tag "ESNLog", while the others
 * take a caller-given tag.
 */
package com.zenvonia.p2pComm.tools;

import android.util.Log;

public final class LogUtil {

    public static void logInfo(String info) {
        Log.i("ESNLog", info);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logInfoTagged(String tag, String info) {
        Log.i(tag, info);
    }

    public static void logWarningTagged(String tag, String msg) {
        Log.w(tag, msg);
    }

}

/*
 * A static, mutable, process-wide field; it is null until something assigns it.
 */
package com.zenvonia.p2pComm;

import android.content.Context;

/** The application context, set in P2PCommSev.onCreate, for code that is given none. */
public final class AppGlobals {
	public static Context context;
}

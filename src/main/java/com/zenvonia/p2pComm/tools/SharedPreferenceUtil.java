/*
 * Holds no state; its constructor takes a Context and has an empty body.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;

public class SharedPreferenceUtil {

	public SharedPreferenceUtil(Context c)
	{
	}
}

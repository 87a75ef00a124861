/*
 * Replaces the static sandbox check with one that ignores its arguments and always answers false,
 * so every intent the tab host starts is treated as an ordinary activity start.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host support: Robolectric's ActivityThread has no system context, which the SDK 35 check for
 * SDK-sandbox activities needs when an ActivityGroup (the tab host) starts its embedded screens.
 * No activity of this app is a sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority
{
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
	{
		return false;
	}
}

/*
 * Native switches through which tests make the library behind nvcP2PComm do what a camera or
 * service would do on its own. Every member is static and the class cannot be created. The static
 * block touches nvcP2PComm first, so that class loads the library before any method here is bound.
 * reset returns the library to a state with no devices.
 */
package com.zenvonia.p2pComm;

/**
 * Test-only controls of the native stand-in (stubs/native): what a real camera or service would
 * do by itself (an alarm, a ringing clock, frames stopping, a paid cloud) is started here.
 */
public final class StubControl
{
	static { nvcP2PComm.isH264HWdecoder(); }	// loads the stand-in library through the app's class

	private StubControl() {}

	/**
	 * Whether the cloud service counts as paid; reset clears this along with the rest.
	 */
	public static native void setCloudPaid(boolean paid);
	public static native void setFramesPaused(boolean paused);
	/** While held, SD card downloads do not advance. */
	public static native void setDownloadsHeld(boolean held);
	/** The last push registration (SetMAppPushInfor) as "app token lang", then forgotten; null if none. */
	public static native String pushInfo();
	/** Sends an image frame of imgType from the camera; returns its handle, 0 if it is not online. */
	public static native int triggerImage(String uid, int imgType);
	public static native int ringClock(String uid);
	/** {last media command, its value, talk audio bytes received} of an online device, else null. */
	public static native int[] mediaState(String uid);
	/** Sets an online camera's LED_Support and vdDevCaps bits; returns its handle, 0 if not online. */
	public static native int setCaps(String uid, int ledSupport, int devCaps);
	/** Back to the cameras file's factory state: no devices, saved settings or paid cloud kept. */
	public static native void reset();
}

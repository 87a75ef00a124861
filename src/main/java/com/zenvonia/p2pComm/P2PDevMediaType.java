/*
 * Holds a device's video settings and capabilities. Its class number and capability bits are
 * turned into yes/no tests for the encoder, HD class, PTZ, 16:9 support and fisheye mount.
 */
package com.zenvonia.p2pComm;

/**
 * Video parameters and video capabilities of a device; filled by readP2PDeviceMediaParams.
 */
public class P2PDevMediaType {
	public int vdFrame_Width;
	public int vdFrame_Height;
	public int vdFrame_EncodeModeIdx;	// < 2 = low quality
	public int vdFrame_Brightness;		// 0..100
	public int vdFrame_Contrast;		// 0..100
	public int vdFrame_PTZSpeed;
	/**
	 * Video class: 0 MJPEG VGA, 1 H.264 VGA, 2 H.264 720p, 3 H.264 1080p, 4 H.264 2K/4K.
	 */
	public int vdDevType;
	/**
	 * Capability bits: 0x01 PTZ, 0x02 16:9 resolutions, 0x04 VR (fisheye) camera; bits 8-9 the
	 * VR mount: 1 top, 2 wall, 3 desk.
	 */
	public int vdDevCaps;

	public P2PDevMediaType() {
		super();

		// A new instance describes a VGA MJPEG device with brightness and contrast at mid range,
		// until the device's parameters overwrite it.
		vdFrame_Width = 640;
		vdFrame_Height = 480;
		vdFrame_EncodeModeIdx = 0;
		vdFrame_Brightness = 50;
		vdFrame_Contrast = 50;
		vdFrame_PTZSpeed = 0;
		vdDevType = 0;
		vdDevCaps = 0;
	}

	public boolean H264VGADevice() {
		return vdDevType == 1;
	}

	/**
	 * True for every H.264 HD class (720p, 1080p, 2K/4K).
	 */
	public boolean ISHDH264Device() {
		return vdDevType >= 2;
	}

	public boolean ISHDDevice() {
		return vdDevType == 2;
	}

	public boolean ISFullHDDevice() {
		return vdDevType == 3;
	}

	public boolean isHD2k4kDevice() {
		return vdDevType == 4;
	}

	public boolean isSupportPTZ() {
		return (vdDevCaps & 0x01) != 0;
	}

	public boolean isCam16X9ResluCam() {
		return (vdDevCaps & 0x02) != 0;
	}

	public boolean isVRCam() {
		return (vdDevCaps & 0x04) != 0;
	}

	public boolean isVRCamTopMount() {
		// The mount bits count only when the VR bit 0x04 is set. 0x0204 gives a wall mount, but
		// 0x0200 on its own gives no mount at all.
		return isVRCam() && ((vdDevCaps >> 8) & 3) == 1;
	}

	public boolean isVRCamWallMount() {
		return isVRCam() && ((vdDevCaps >> 8) & 3) == 2;
	}

	public boolean isVRCamDeskMount() {
		return isVRCam() && ((vdDevCaps >> 8) & 3) == 3;
	}
}

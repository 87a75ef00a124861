/*
 * Holds a camera's network and device settings, plus a 64-byte Recv area whose bytes carry
 * capability flags and special-device data. Byte 0 holds function flags that count only when its
 * bit 0x80 is set. Byte 4 names a special device type, and byte 5 holds that device's work mode.
 * The constructor fills in defaults: DHCP on, port 80, power frequency disabled and a flashing
 * work LED.
 */
package com.zenvonia.p2pComm;

public class P2PDataDevIPInfor {
    public static final int IPCP_DEVICE_RESC_JINCHNLAMP = 0x0001;
    public static final int IPCP_DEVICE_RESC_LJES90PIR = 2;
    public int DHCPEnb;
    public int DNS;
    public int FWVer;
    public int Gateway;
    public int HDVer;
    public int IP;
    public static final int IPCP_DEVICE_RESV_CAMFUN_DISABLE_MIC = 0x0001; // 1
    public static final int IPCP_DEVICE_RESV_CAMFUN_DISABLE_PTZ = 0x0004; // 4
    public static final int IPCP_DEVICE_RESV_CAMFUN_DISABLE_SPK = 0x0002; // 2
    public static final int IPCP_DEVICE_RESV_CAMFUN_ENB = 0x0080;         // 128
    public static final int IPCP_DEVICE_RESV_CAMFUN_POS = 0;
    public static final int IPCP_DEVICE_RESV_CAMFUN_SCH_ALMCLOCK = 0x0008; // 8
    public static final int IPCP_DEVICE_RESV_MICRGB_OFF = 0x11;
    public static final int IPCP_DEVICE_RESV_MICRGB_ON = 0x10;
    public static final int IPCP_DEVICE_RESV_MICRGB_POS = 5;
    public static final int IPCP_DEVRESVPOS_SPECDEV = 4;
    public String CamName;
    public int CamPort;
    public static final int POWER_FRQ_50HZ = 1;
    public static final int POWER_FRQ_60HZ = 2;
    public static final int POWER_FRQ_DISABLED = 0;
    public int PwrFrq;
    public byte[] Recv;
    public int NetMask;
    public int UpdateIP;

    public static final int WORK_LED_CLOSE = 0;
    public static final int WORK_LED_FLASH = 2;
    public static final int WORK_LED_OPEN = 1;
    public int WorkLed;

    public P2PDataDevIPInfor()
    {
        CamName = "IPCamera";
        CamPort = 80;

        UpdateIP = 0;
        DHCPEnb = 1;
        IP = 0;
        NetMask = 0;
        Gateway = 0;
        DNS = 0;
        HDVer = 0;
        FWVer = 0;
        Recv = new byte[64];

        PwrFrq = POWER_FRQ_DISABLED;

        WorkLed = WORK_LED_FLASH;
    }

    /**
     * The byte is signed, so 0x80 is stored as -128, but masking it with 0x80 still yields 128 and
     * the test holds.
     */
    public boolean isSupportCamFunDef()
    {
        return (Recv[IPCP_DEVICE_RESV_CAMFUN_POS] & IPCP_DEVICE_RESV_CAMFUN_ENB) > 0;
    }

    /**
     * Without the 0x80 marker, the mic, speaker and PTZ checks assume support; with it, a set
     * disable bit means no support. For example, Recv[0] = 0x81 gives no mic.
     */
    public boolean isSupportCamFunMic()
    {
        if (!isSupportCamFunDef()) return true;
        return (Recv[IPCP_DEVICE_RESV_CAMFUN_POS] & IPCP_DEVICE_RESV_CAMFUN_DISABLE_MIC) <=0;
    }

    public boolean isSupportCamFunSpk() {
        if (!isSupportCamFunDef()) return true;
        return (Recv[IPCP_DEVICE_RESV_CAMFUN_POS] & IPCP_DEVICE_RESV_CAMFUN_DISABLE_SPK) <=0;
    }

    public boolean isSupportCamFunPTZ() {
        if (!isSupportCamFunDef()) return true;
        return (Recv[IPCP_DEVICE_RESV_CAMFUN_POS] & IPCP_DEVICE_RESV_CAMFUN_DISABLE_PTZ) <=0;
    }

    public boolean isDeviceES90PIR() {
        return Recv[IPCP_DEVRESVPOS_SPECDEV]==IPCP_DEVICE_RESC_LJES90PIR;
    }

    /**
     * Reads byte 5 as a signed value without checking the device type, unlike the setter.
     */
    public int getES90PirWorkMode() {
        return Recv[IPCP_DEVRESVPOS_SPECDEV+1];
    }

    /**
     * Writes the mode only for an ES90PIR device, meaning byte 4 equals 2; otherwise it returns
     * false and changes nothing.
     */
    public boolean setES90PirWorkMode(int nMode) {
        if (!isDeviceES90PIR()) return false;
        Recv[IPCP_DEVRESVPOS_SPECDEV+1]=(byte)nMode;
        return true;
    }

    /**
     * Unlike the mic, speaker and PTZ checks, this returns false when byte 0 is undefined, and
     * true only when bit 0x08 is set.
     */
    public boolean isDeviceSupportSchAlarmClock() {
        if (!isSupportCamFunDef()) return false;
        return (Recv[IPCP_DEVICE_RESV_CAMFUN_POS] & IPCP_DEVICE_RESV_CAMFUN_SCH_ALMCLOCK) >0;
    }

    /**
     * Byte 0 bit 0x10: the SD card files can be played remotely. False when byte 0 is undefined.
     */
    public boolean isSupportRemotePlay() {
        if (!isSupportCamFunDef()) return false;
        return (Recv[IPCP_DEVICE_RESV_CAMFUN_POS] & 0x10) >0;
    }

    /**
     * Byte 0 bit 0x20: remote SD playback can be paused and its speed set. False when byte 0 is
     * undefined.
     */
    public boolean isSupportSDPlayOperExt() {
        if (!isSupportCamFunDef()) return false;
        return (Recv[IPCP_DEVICE_RESV_CAMFUN_POS] & 0x20) >0;
    }
}

package com.zenvonia.BaseESNApp;

import android.content.Context;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.P2PCommSev;

/**
 * Picks the build variant from the app_name string resource and answers feature questions about
 * it. All predicates read the static appType, which stays null until the first instance is built.
 * Before that, every == test returns false and every != test returns true.
 */
public class AppCustomize {

    public static boolean enabled = true;

    /** app_name values that screens compare directly; same literals as detectAppType. */
    public static final class AppNames {
        public static final String ESNAPP_HHMINICAM = "HHMiniCam";
    }

    /**
     * Trailing numbers mark ordinals, e.g. ESNAPP_SMARTIPC is 5 and ESNAPP_BABYLOOK is 10. Adding
     * an entry anywhere other than just before ESNAPP_MAXID shifts every later ordinal.
     */
    public enum CameraType {
        ESNAPP_P2PLIVECAM,
        ESNAPP_RMON,
        ESNAPP_PROICAM,
        ESNAPP_ZoneShieldEZ,
        ESNAPP_IMINICAM,
        ESNAPP_SMARTIPC,// 5
        ESNAPP_P2PCAMAP,
        ESNAPP_YJCAM,
        ESNAPP_MUCAM,
        ESNAPP_SHIRESTARCAM,
        ESNAPP_BABYLOOK, // 10
        ESNAPP_BVCAM,
        ESNAPP_WFCAM,
        ESNAPP_MINILIVECAM,
        ESNAPP_ICRAIGCAM,
        ESNAPP_EVEREXCAM,  //15
        ESNAPP_EVEREXHD,
        ESNAPP_SKYEYE,
        ESNAPP_SMARTLIVECAM,
        ESNAPP_ESMAR,
        ESNAPP_KSIPC, // 20
        ESNAPP_TENDAVIEWER,
        ESNAPP_FALCONVIEW,
        ESNAPP_CBHCAM,
        ESNAPP_LIZACAM,
        ESNAPP_LFHMLF, // 25
        ESNAPP_ICRAIGPLUG,
        ESNAPP_ICRAIGLED,
        ESNAPP_DREAMPLUG,
        ESNAPP_EVEREXPLUG,
        ESNAPP_EVEREXLED, // 30
        ESNAPP_MAGICSOCKET,
        ESNAPP_ISMARTPLUG,
        ESNAPP_ISMARTLED,
        ESNAPP_ZEBORAPLUG,
        ESNAPP_ISMARTHOUSE, // 35
        ESNAPP_MSTECH_APOLLO,
        ESNAPP_EYECLUB,
        ESNAPP_LITTLEADD,
        ESNAPP_UCSMARTHOUSE,
        ESNAPP_ACEHOME,
        ESNAPP_BILLFET_VISION,
        ESNAPP_CLEANCAM,
        ESNAPP_MASTERBOT,
        ESNAPP_CAMSDG,
        ESNAPP_MEIBOYI,
        ESNAPP_SKINHAIRTESTER,
        ESNAPP_KEEKOON,
        ESNAPP_HDMINICAM,
        ESNAPP_EUROSPY,
        ESNAPP_SPYSITE,
        ESNAPP_DREYCAM,
        ESNAPP_LIONEL,
        ESNAPP_FRCAM,
        ESNAPP_BABYLEAF,
        ESNAPP_FLOWEREYE,
        ESNAPP_HHMINICAM,
        ESNAPP_HOMEMINDER,
        ESNAPP_RECORDERGEAR,
        ESNAPP_MAXID ,
    };

    private static AppCustomize instance = null;
    private Context context = null;
    /**
     * Written by detectAppType on each construction and read directly by every static predicate.
     */
    public static CameraType appType = null;

    /**
     * The first call fixes the context and the type. A context passed on any later call is ignored
     * while instance is set.
     */
    public static AppCustomize getInstance(Context context)
    {
        if (instance == null) {
            instance = new AppCustomize(context);
        }
        return instance;
    }

    /**
     * With no prior instance, one is built from the P2PCommSev application context.
     */
    public static AppCustomize getInstance() {
        return instance == null ? getInstance(P2PCommSev.getInstance().getApplicationContext()) : instance;
    }

    /**
     * The instance, or null while none has been built.
     */
    public static AppCustomize peekInstance() {
        return instance;
    }

    /**
     * Public, so each new instance reruns detection and overwrites the static appType shared by
     * all callers, yet does not replace instance.
     */
    public AppCustomize(Context ctx){
        context = ctx;
        detectAppType();
    }

    /**
     * Matching is exact and case-sensitive. Three names share ESNAPP_HDMINICAM, and any unlisted
     * name, including a changed spelling, falls to ESNAPP_P2PLIVECAM. Only these nine types are
     * assigned here.
     */
    public final void detectAppType(){
        String appName = context.getString(R.string.app_name);
        if(appName.equals("KEEKOON")){
            appType = CameraType.ESNAPP_KEEKOON;
        }else if (appName.equals("BVCAM")) {
            appType = CameraType.ESNAPP_BVCAM;
        }else if (appName.equals("FRCAM")) {
            appType = CameraType.ESNAPP_FRCAM;
        }else if (appName.equals("HDMiniCam") || appName.equals("GTGCAM") || appName.equals("Ambertek HD")) {
            appType = CameraType.ESNAPP_HDMINICAM;
        }else  if (appName.equals("HHMiniCam")) {
            appType = CameraType.ESNAPP_HHMINICAM;
        }else if (appName.equals("iMiniCam")) {
            appType = CameraType.ESNAPP_IMINICAM;
        } else if (appName.equals("MUCam")) {
            appType = CameraType.ESNAPP_MUCAM;
        } else if (appName.equals("Pro_iCam")) {
            appType = CameraType.ESNAPP_PROICAM;
        } else if (appName.equals("RMON")) {
            appType = CameraType.ESNAPP_RMON;
        } else {
            // any other app name
            appType = CameraType.ESNAPP_P2PLIVECAM;
        }
    }

    public static boolean isP2pFamily()
    {
        return ( appType == CameraType.ESNAPP_KEEKOON
                || appType == CameraType.ESNAPP_P2PLIVECAM
                || appType == CameraType.ESNAPP_BVCAM
                || appType == CameraType.ESNAPP_FRCAM);
    }

    public static boolean isMiniCamFamily()
    {
        return (   appType == CameraType.ESNAPP_P2PLIVECAM
                ||appType == CameraType.ESNAPP_BVCAM
                ||appType == CameraType.ESNAPP_FRCAM
                ||appType == CameraType.ESNAPP_HDMINICAM
                || appType == CameraType.ESNAPP_HHMINICAM
                ||appType == CameraType.ESNAPP_IMINICAM
                ||appType == CameraType.ESNAPP_MUCAM);
    }

    public static boolean isHdMiniCam()
    {
        return (appType == CameraType.ESNAPP_HDMINICAM);
    }

    /**
     * Membership in this list alone decides the result; the order of the terms has no effect.
     */
    public static boolean isSpecialModel()
    {
        return (    appType == CameraType.ESNAPP_RMON
                    || appType == CameraType.ESNAPP_PROICAM
                    || appType == CameraType.ESNAPP_ZoneShieldEZ
                    || appType == CameraType.ESNAPP_IMINICAM
                    || appType == CameraType.ESNAPP_P2PCAMAP
                    || appType == CameraType.ESNAPP_BVCAM
                    || appType == CameraType.ESNAPP_FRCAM
                    || appType == CameraType.ESNAPP_WFCAM
                    || appType == CameraType.ESNAPP_MINILIVECAM
                    || appType == CameraType.ESNAPP_SKYEYE
                    || appType == CameraType.ESNAPP_SMARTLIVECAM
                    || appType == CameraType.ESNAPP_ESMAR
                    || appType == CameraType.ESNAPP_CBHCAM
                    || appType == CameraType.ESNAPP_LFHMLF
                    || appType == CameraType.ESNAPP_EYECLUB
                    || appType == CameraType.ESNAPP_LITTLEADD
                    || appType == CameraType.ESNAPP_BABYLOOK
                    || appType == CameraType.ESNAPP_MEIBOYI
                    || appType == CameraType.ESNAPP_MUCAM
                    || appType == CameraType.ESNAPP_HDMINICAM
                    || appType == CameraType.ESNAPP_FLOWEREYE
                    || appType == CameraType.ESNAPP_LIZACAM
                    || appType == CameraType.ESNAPP_EUROSPY
                    || appType == CameraType.ESNAPP_SPYSITE
                    || appType == CameraType.ESNAPP_SKINHAIRTESTER
                    || appType == CameraType.ESNAPP_HHMINICAM
                    || appType == CameraType.ESNAPP_HOMEMINDER
                );
    }

    public static boolean isNotProIcam()
    {
        return (appType != CameraType.ESNAPP_PROICAM);
    }

    public static boolean isNotProIcamLegacy()
    {
        return (appType != CameraType.ESNAPP_PROICAM);
    }

    public static boolean isProIcam()
    {
        return (appType == CameraType.ESNAPP_PROICAM);
    }

    public static boolean isIMiniCam()
    {
        return (appType == CameraType.ESNAPP_IMINICAM);
    }

    public static boolean isICraigCam()
    {
        return (appType == CameraType.ESNAPP_ICRAIGCAM);
    }

    public static boolean isSpecialCam()
    {
        return (   appType == CameraType.ESNAPP_IMINICAM
                || appType == CameraType.ESNAPP_BVCAM
                || appType == CameraType.ESNAPP_FRCAM
                || appType == CameraType.ESNAPP_WFCAM
                || appType == CameraType.ESNAPP_MINILIVECAM
                || appType == CameraType.ESNAPP_MEIBOYI
                || appType == CameraType.ESNAPP_SKINHAIRTESTER
                || appType == CameraType.ESNAPP_HDMINICAM
                || appType == CameraType.ESNAPP_FLOWEREYE
                || appType == CameraType.ESNAPP_SHIRESTARCAM
                || appType == CameraType.ESNAPP_LIONEL
                || appType == CameraType.ESNAPP_HHMINICAM
                || appType == CameraType.ESNAPP_RMON
                );
    }

    /**
     * An instance method, but it reads only the static appType, so any instance gives the same
     * answer.
     */
    public final boolean isLegacyModel()
    {
        return            (appType == CameraType.ESNAPP_MEIBOYI)
                || (appType == CameraType.ESNAPP_SKINHAIRTESTER)
                || (appType == CameraType.ESNAPP_HHMINICAM)
                || (appType == CameraType.ESNAPP_RECORDERGEAR)
                ;
    }

    public static boolean isHhHdMuCam()
    {
        return (   appType == CameraType.ESNAPP_HHMINICAM
                ||appType == CameraType.ESNAPP_HDMINICAM
                ||appType == CameraType.ESNAPP_MUCAM);
    }

    public static boolean isKeekoonOrP2p()
    {
        return (appType == CameraType.ESNAPP_P2PLIVECAM || appType == CameraType.ESNAPP_KEEKOON);
    }
    public static boolean isExtendedFeatureModel()
    {
        return (  appType == CameraType.ESNAPP_IMINICAM
                ||appType == CameraType.ESNAPP_HDMINICAM
                ||appType == CameraType.ESNAPP_FLOWEREYE
                ||appType == CameraType.ESNAPP_HHMINICAM
                ||appType == CameraType.ESNAPP_RECORDERGEAR
                );
    }

    /**
     * ESNAPP_IMINICAM forces a landscape live view (CamLiveActivity.onStart) without the back
     * button and with the FPS text on the left.
     */
    public static boolean isBackButtonShown()
    {
        return (appType != CameraType.ESNAPP_IMINICAM);
    }

    public static boolean isFpsAlignLeft()
    {
        return (appType == CameraType.ESNAPP_IMINICAM);
    }

    /**
     * The live view asks for audio focus before playing sound while music plays.
     */
    public static boolean needsAudioFocus()
    {
        return isMiniCamFamily();
    }

    /**
     * The HH, HD and MU mini cameras have no pan/tilt, so PTZ settings, buttons and presets are
     * hidden for them.
     */
    public static boolean isPTZConfigEnabled()
    {
        return !isHhHdMuCam();
    }

    public final boolean isPtzButtonShown()
    {
        return isPTZConfigEnabled();
    }

    public final boolean isPresetShown()
    {
        return isPTZConfigEnabled();
    }

    /**
     * Outside the special models, legacy models name HD resolutions only High, Middle and Low.
     */
    public final boolean isBasicResolutionOnly()
    {
        return isLegacyModel();
    }

    public final boolean usesGenericResolutionLabels()
    {
        return isBasicResolutionOnly();
    }

    /**
     * This model records to the SD card without sound (CamCfgSDCardRecActivity).
     */
    public final boolean isDisableSDCardRecVoice()
    {
        return (appType == CameraType.ESNAPP_HHMINICAM);
    }

    /**
     * devId must be non-null, since length() is called on it. Ids shorter than 10 chars are
     * rejected for every app type, which also keeps charAt(0) to charAt(3) in range.
     */
    public final boolean isValidDeviceId(String devId)
    {
        boolean bIdValid = false;
        if (devId.length() >= 10) {

            // A ZGCS prefix is accepted whatever the app type, e.g. "ZGCS123456".
            if ((devId.charAt(0) == 'Z') &&
                    (devId.charAt(1) == 'G') &&
                    (devId.charAt(2) == 'C') &&
                    (devId.charAt(3) == 'S'))
                bIdValid = true;
            else if (appType == CameraType.ESNAPP_ICRAIGCAM) {
                // Only the three-char prefix "PQ1" passes for ESNAPP_ICRAIGCAM, so "PQ2..." is
                // rejected here though the BVCAM group accepts it.
                if ((devId.charAt(0) == 'P') && (devId.charAt(1) == 'Q') && (devId.charAt(2) == '1'))
                    bIdValid = true;
            }else if (appType == CameraType.ESNAPP_BVCAM || appType == CameraType.ESNAPP_WFCAM
                    || appType == CameraType.ESNAPP_MINILIVECAM || appType == CameraType.ESNAPP_FRCAM) {
                // Mostly two-letter prefixes. "BV12345678" passes here but is rejected under
                // ESNAPP_IMINICAM, ESNAPP_RMON and ESNAPP_ICRAIGCAM.
                if (((devId.charAt(0) == 'Y') && (devId.charAt(1) == 'M')) ||
                        ((devId.charAt(0) == 'K') && (devId.charAt(1) == 'D')) ||
                        ((devId.charAt(0) == 'B') && (devId.charAt(1) == 'V')) ||
                        ((devId.charAt(0) == 'G') && (devId.charAt(1) == 'S')) ||
                        ((devId.charAt(0) == 'P') && (devId.charAt(1) == 'Q')) ||
                        ((devId.charAt(0) == 'T') && (devId.charAt(1) == 'N')) ||
                        ((devId.charAt(0) == 'Q') && (devId.charAt(1) == 'J')) ||
                        ((devId.charAt(0) == 'F') && (devId.charAt(1) == 'R')) ||
                        ((devId.charAt(0) == 'Y') && (devId.charAt(1) == 'G') && (devId.charAt(2) == 'S'))
                ) {
                    bIdValid = true;
                }
            } else if (appType == CameraType.ESNAPP_IMINICAM) {
                if ((devId.charAt(0) == 'T' && devId.charAt(1) == 'N')
                        || (devId.charAt(0) == 'C' && devId.charAt(1) == 'H'))
                    bIdValid = true;
                else if ((devId.charAt(0) == 'Z') &&
                        (devId.charAt(1) == 'G') &&
                        (devId.charAt(2) == 'C') &&
                        (devId.charAt(3) == 'S'))
                    bIdValid = true;
                else if (devId.length() == 26) {
                    if (((devId.charAt(0) == 'C') && (devId.charAt(1) == 'M'))
                            && com.firebase.jobdispatcher.c$1.a(devId))
                        bIdValid = true;
                }
            } else if (appType == CameraType.ESNAPP_RMON) {

                // ESNAPP_RMON accepts YM in addition to ZGCS.
                if (((devId.charAt(0) == 'Y') && (devId.charAt(1) == 'M')) ||
                        ((devId.charAt(0) == 'Z') && (devId.charAt(1) == 'G') && (devId.charAt(2) == 'C') && (devId.charAt(3) == 'S')
                        ))
                    bIdValid = true;
            } else {
                // every other app type accepts any id of sufficient length
                bIdValid = true;
            }
        }
        return bIdValid;
    }

}

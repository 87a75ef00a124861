/*
 * Holds a device's cloud settings as four ints; two bits of CloudFun1 mark cloud saving and audio
 * recording.
 */
package com.zenvonia.p2pComm;

public class P2PDataCloudDevCfg
{
    public static final int CLDFUN1_ENABLED = 1;
    public static final int CLDFUN1_REC_AUDIO = 0x0002;
    public int CloudFun1;
    public int CloudFun2;
    public int CloudTag1;
    public int CloudTag2;

    public P2PDataCloudDevCfg()
    {
        CloudFun1 = 0;
        CloudFun2 = 0;
        CloudTag1 = 0;
        CloudTag2 = 0;
    }


    public boolean isEnabledCloudSave()
    {
        return (CloudFun1 & CLDFUN1_ENABLED) !=0;
    }

    /**
     * Sets or clears only its own bit and leaves the others alone: with CloudFun1 = 3, disabling
     * cloud save gives 2 and audio recording stays on.
     */
    public void setCloudSaveEnabled(boolean bSave)
    {
        if (bSave) CloudFun1=CloudFun1 | CLDFUN1_ENABLED;
        else
            CloudFun1=CloudFun1 & ~CLDFUN1_ENABLED;
    }

    public boolean isEnabledAudioRec()
    {
        return (CloudFun1 & CLDFUN1_REC_AUDIO) !=0;
    }

    public void setAudioRecordEnb(boolean bRecord)
    {
        if (bRecord) CloudFun1=CloudFun1 | CLDFUN1_REC_AUDIO;
        else
            CloudFun1=CloudFun1 & ~CLDFUN1_REC_AUDIO;
    }
}

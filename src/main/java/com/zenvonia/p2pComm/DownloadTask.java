/*
 * Tracks one media download for a camera device through nvcP2PComm and the media record store.
 * status starts at -2; enqueue registers the file and moves status to -1, then onEvent replaces
 * status and progress with each reported event. Event 2 rewrites the media record under the
 * owner's current camera name and saves it; remove cancels the download and deletes the record.
 */
package com.zenvonia.p2pComm;

import android.util.Log;

import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;

public final class DownloadTask {
    private CamDevice owner;
    private String camName, mediaPath;
    private int sevId;
    private volatile int progress, status;
    private BeanMediaRec media;

    public DownloadTask(CamDevice owner, BeanMediaRec media) {
        this.owner = owner;
        this.camName = media.getCamName();
        this.mediaPath = media.getMediaPath();
        this.sevId = media.getSevID();
        this.progress = 0;
        this.status = -2;

        this.media = media;
    }

    public final boolean matchesCam(String camName) {
        return this.camName.equals(camName);
    }

    public final String getCamName() {
        return camName;
    }

    public final int getProgress() {
        return progress;
    }

    public final int getSevId() {
        return sevId;
    }

    /**
     * Only a task at status -2 or below is registered. A non-zero result returns false and leaves
     * the status at -2 so the call can be retried, while an already queued task returns true
     * without registering again.
     */
    public final boolean enqueue() {
        if (status <= -2)
            if (nvcP2PComm.addDownloadFile(owner.handle, camName, mediaPath, progress, sevId) == 0)
                status = -1;
            else
                return false;
        return true;
    }

    public final void onEvent(int evt, int nProgress, int nOffset) {
        status = evt;
        progress = nProgress;
        if (status == 2) {
            Log.d("P2PCam", String.format("DownEvent %s Pos %d, Event:%d", camName, nProgress + nOffset, evt));
            media.setCamName(this.owner.camBean.getName());
            media.setPHID(0);
            media.setSevID(0);
            media.setStatus(1);
            DBCamStore.peekInstance().saveMediaRec(media);
        }
    }

    public final void remove() {
        nvcP2PComm.delDownloadFile(owner.handle, camName);

        DBCamStore.peekInstance().deleteMediaRec( media.getMDID());
    }
}

package com.zenvonia.p2pComm.TimeLine;

/**
 * Told about user scrolls of the timeline.
 */
public interface TimeLineListener {
    /**
     * The time under the centre line while the user drags or flings.
     */
    void onCloudSeek(long ms);

    /**
     * The time under the centre line once the scroll has come to rest.
     */
    void onCloudResume(long ms);
}

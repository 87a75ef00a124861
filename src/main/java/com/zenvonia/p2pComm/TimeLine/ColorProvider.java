package com.zenvonia.p2pComm.TimeLine;

/**
 * Gives the colour of a stretch of the timeline.
 */
public interface ColorProvider {
    /**
     * ARGB colour of the seconds from timeMs on; -1 (white) means no recording.
     */
    int getTimeColor(long timeMs, int seconds);
}

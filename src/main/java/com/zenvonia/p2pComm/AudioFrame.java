/*
 * Holds one audio buffer and how many of its bytes to play.
 */
package com.zenvonia.p2pComm;

public final class AudioFrame {
    public byte[] data=null;
    public int length;
}

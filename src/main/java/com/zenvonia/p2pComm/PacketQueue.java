/*
 * Unbounded first-in-first-out queue of audio frames, shared by the thread calling
 * AudioPlayer.writeData and the play thread. Each operation holds one ReentrantLock, so a size
 * result can already be out of date when it is used.
 */
package com.zenvonia.p2pComm;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PacketQueue {
    private List<AudioFrame> items = new LinkedList<AudioFrame>();
    private Lock lock = new ReentrantLock();

    public PacketQueue() {
    }

    public final void clear() {
        lock.lock();

        try {
            items.clear();
        } finally {
            lock.unlock();
        }

    }

    public final int size() {
        lock.lock();

        int s;
        try {
            s = items.size();
        } finally {
            lock.unlock();
        }
        return s;
    }

    /**
     * Returns null when empty instead of blocking; the unlock in finally also runs on that early
     * return.
     */
    public final AudioFrame poll() {
        lock.lock();

        AudioFrame item;
        try {
            if (items.isEmpty())
                return null;
            item = items.remove(0);
        } finally {
            lock.unlock();
        }
        return item;
    }

    /**
     * Always returns true because the list has no capacity limit.
     */
    public final boolean add(AudioFrame item) {
        lock.lock();
        try {
            items.add(item);
        } finally {
            lock.unlock();
        }
        return true;
    }
}

/*
 * Bounded, blocking hand-off of audio packets from a producer to a consumer thread. A
 * configuration packet clears the queue and must arrive before any audio is accepted. When the
 * queue is full, the oldest audio is dropped but a configuration packet at the head is kept.
 * close() wakes take() so it returns null.
 */
package com.elritec.remote;

import java.util.ArrayDeque;

/** Bounded queue of the newest audio packets; a leading configuration packet is kept when full. */
final class AudioFrames {
    private final ArrayDeque<AudioPacket> queue = new ArrayDeque<>();
    private boolean closed;
    private boolean configured;

    synchronized void offer(AudioPacket packet) {
        if (closed || packet == null) return;
        if (packet.config) { queue.clear(); configured = true; }
        else if (!configured) return;
        // Limit of 8: with [C, a1..a7], offering a8 removes C and a1, puts C back first, then
        // appends, giving [C, a2..a8].
        if (queue.size() >= 8) {
            AudioPacket oldest = queue.peek();
            if (oldest != null && oldest.config) {
                queue.remove(); queue.remove(); queue.addFirst(oldest);
            } else queue.remove();
        }
        queue.add(packet); notifyAll();
    }

    synchronized AudioPacket take() throws InterruptedException {
        while (queue.isEmpty() && !closed) wait();
        // Returns null once closed, which tells the consumer to stop.
        return closed ? null : queue.remove();
    }

    synchronized void close() { closed = true; configured = false; queue.clear(); notifyAll(); }
}

/*
 * Bounded hand-off queue between the receiving thread and the decoder; after a clear or a backlog
 * it drops packets until a key frame arrives. The object's monitor guards all state, and offer,
 * clear and close wake waiting readers. The congestion callback runs outside the lock.
 */
package com.elritec.remote;

import java.util.ArrayDeque;

final class VideoFrames {
 private final ArrayDeque<VideoPacket> queue = new ArrayDeque<>();
 private boolean needsKey = true;
 private boolean closed;
 private final Runnable congestion;
 VideoFrames(Runnable congestion) { this.congestion = congestion; }

 synchronized void clear() {
  queue.clear();
  needsKey = true;
  notifyAll();
 }

 void offer(VideoPacket packet) {
  boolean congested = false;
  synchronized (this) {
   if (closed) return;
   // With six frames backed up, drop them all and wait for the next key frame.
   if (queue.size() >= 6) {
    queue.clear();
    needsKey = true;
    congested = true;
   }
   // After a flush, delta frames are discarded silently until the first key frame reopens the
   // queue.
   if (!needsKey || packet.key) {
    needsKey = false;
    queue.add(packet);
    notifyAll();
   }
  }
  if (congested) congestion.run();
 }

 synchronized VideoPacket take() throws InterruptedException {
  while (queue.isEmpty() && !closed) wait();
  return closed ? null : queue.remove();
 }
 synchronized VideoPacket poll(long milliseconds) throws InterruptedException {
  // Waits only once, so it can return null early on a spurious wakeup; the caller keeps looping.
  if (queue.isEmpty() && !closed) wait(milliseconds);
  return queue.isEmpty() ? null : queue.remove();
 }
 synchronized void close() { closed = true; queue.clear(); notifyAll(); }
}

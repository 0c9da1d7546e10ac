/*
 * Decodes H.264 packets onto a Surface on a dedicated thread. push hands packets to a VideoFrames
 * queue; the thread polls it and skips packets until a key frame after a sequence gap or a reset.
 * It rebuilds MediaCodec from the key frame, queues input and renders every ready output buffer.
 * Every two seconds it reports rendered frames and drops through Network, and every second it
 * sends an fps and RTT line to Format. Other threads signal only through the atomic flags and the
 * queue's lock; the codec and the non-atomic counters belong to the decoder thread.
 */
package com.elritec.remote;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class VideoDecoder {
 interface Format { void size(int width, int height); void stats(String text); }
 interface Network {
  void feedback(int frames, int drops, boolean stalled);
  void resync();
  long rtt();
 }
 private final Surface surface;
 private final Format output;
 private final Network network;
 private final VideoFrames frames;
 /**
  * drops counts congestion flushes and received counts pushed packets; the decoder thread reads
  * and zeroes both once per feedback period.
  */
 private final AtomicInteger drops = new AtomicInteger();
 private final AtomicInteger received = new AtomicInteger();
 private MediaCodec codec;
 private int width;
 private int height;
 /**
  * Stays true until a key frame configures the codec, and is set again on sequence gaps, resets
  * and oversized frames.
  */
 private boolean needsKey = true;
 private final AtomicBoolean closed = new AtomicBoolean();
 private final AtomicBoolean reset = new AtomicBoolean();
 private long statsAt = SystemClock.elapsedRealtime();
 private long feedbackAt = statsAt;
 private int rendered;
 private int feedbackFrames;
 /**
  * The sequence number expected next; any other value forces a wait for a key frame.
  */
 private int next;
 VideoDecoder(Surface surface, Format output) {
  // The default Network routes to Hub, and failures to send a resync request are swallowed.
  this(surface, output, new Network() {
   public void feedback(int frames, int drops, boolean stalled) {
    Hub.videoFeedback(frames, drops, stalled);
   }
   public void resync() {
    try { JSONObject request = Hub.message("video.resync");
     request.put("direction", "desktop"); Hub.send(request); } catch (Exception ignored) { }
   }
   public long rtt() { return Hub.rtt; } });
 }
 VideoDecoder(Surface surface, Format output, Network network) {
  this.surface = surface;
  this.output = output;
  this.network = network;
  // This callback runs on the pushing thread when VideoFrames flushes its backlog: it counts a
  // drop and asks the sender to resync.
  frames = new VideoFrames(() -> { drops.incrementAndGet(); network.resync(); });
  new Thread(this::run, "KosmoVideoDecoder").start();
 }
 // Queues the packet for the decoder thread; the caller never waits on decoding.
 void push(VideoPacket value) {
  if (closed.get()) return;
  received.incrementAndGet();
  frames.offer(value);
 }
 /**
  * Queued packets are cleared at once, but the codec release and counter reset happen on the
  * decoder thread at its next loop pass.
  */
 void reset() { frames.clear(); reset.set(true); }
 /**
  * Always releases the old codec and builds a new one, so it is given only key frames. NAL units
  * of types 7 and 8 found in that frame become csd-0 and csd-1.
  */
 private void configure(VideoPacket first) throws Exception {
  release();
  width = first.width;
  height = first.height;
  MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
  format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2_000_000);
  format.setInteger(MediaFormat.KEY_PRIORITY, 0);
  byte[] csd0 = VideoPacket.parameter(first.data, 7);
  byte[] csd1 = VideoPacket.parameter(first.data, 8);
  if (csd0 != null) format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
  if (csd1 != null) format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
   format.setInteger("allow-frame-drop", 1);
  codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
  codec.configure(format, surface, null, 0);
  codec.start();
  output.size(width, height);
  needsKey = false;
 }
 private void run() {
  MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
  try {
   VideoPacket pending = null;
   while (!closed.get()) {
    if (reset.getAndSet(false)) {
     release();
     needsKey = true;
     next = 0;
     received.set(0);
     drops.set(0);
     feedbackFrames = 0;
     feedbackAt = SystemClock.elapsedRealtime();
     pending = null;
    }
    boolean progressed = false;
    // Waits at most 8 ms, so output draining and the timers still run when no input arrives.
    if (pending == null) pending = frames.poll(8);
    if (pending != null) {
     // Example: next is 40 and packet 42 arrives, which sets needsKey. If 42 is not a key frame it
     // is skipped and next becomes 43, and later delta frames are also skipped until a key frame.
     if (pending.sequence != next) needsKey = true;
     if (needsKey && !pending.key) { next = pending.sequence + 1; pending = null; continue; }
     // A key frame arriving while needsKey is set always rebuilds the codec, even when the size is
     // unchanged.
     if (codec == null || width != pending.width || height != pending.height || needsKey) configure(pending);
     // With a zero timeout, if no input buffer is free, pending is kept and retried on the next
     // pass.
     int input = codec.dequeueInputBuffer(0);
     if (input >= 0) {
      // A frame that does not fit the input buffer is dropped and decoding
      // waits for the next key frame.
      ByteBuffer buffer = codec.getInputBuffer(input);
      if (buffer == null || buffer.capacity() < pending.data.length) {
       needsKey = true;
       // Queuing an empty buffer gives the index back to the codec.
       codec.queueInputBuffer(input, 0, 0, 0, 0);
       pending = null;
       continue;
      }
      buffer.clear();
      buffer.put(pending.data);
      codec.queueInputBuffer(input, 0, pending.data.length, pending.pts, 0);
      next = pending.sequence + 1;
      pending = null;
      progressed = true;
     }
    }
    if (codec != null) {
     int outputIndex;
     while ((outputIndex = codec.dequeueOutputBuffer(info, 0)) >= 0) {
      // Passing true renders the buffer to the surface.
      codec.releaseOutputBuffer(outputIndex, true);
      rendered++;
      feedbackFrames++;
      progressed = true;
     }
    }
    // Back off briefly when a packet is waiting but the codec had no free input buffer.
    if (pending != null && !progressed) Thread.sleep(4);
    long now = SystemClock.elapsedRealtime();
    if (now - feedbackAt >= 2000) {
     int receivedPackets = received.getAndSet(0);
     network.feedback(feedbackFrames, drops.getAndSet(0),
      receivedPackets > 0 && feedbackFrames == 0);
     feedbackFrames = 0;
     feedbackAt = now;
    }
    if (now - statsAt >= 1000) {
     if (width > 0) {
      // fps is rendered times 1000 divided by elapsed ms; for example, 58 frames over 1000 ms
      // gives 58.
      output.stats((Hub.profile.equals("auto") ? "Auto · " : "") + "H.264 · "
       + width + " × " + height + " · " + Math.round(rendered * 1000.0 / (now - statsAt))
       + " fps decoded · network RTT " + network.rtt() + " ms");
     }
     rendered = 0;
     statsAt = now;
    }
   }
  } catch (Exception failure) {
   // Failures after close are silent; either way the loop ends and the finally block releases the
   // codec.
   if (!closed.get())
    output.stats("Video decoder stopped. End and restart the laptop session; try Cellular quality if needed.");
  } finally { release(); }
 }
 private void release() {
  // The field is cleared before stop, so it is null even if stop throws; release is attempted
  // regardless.
  MediaCodec old = codec;
  codec = null;
  if (old != null) {
   try { old.stop(); } catch (Exception ignored) { }
   old.release();
  }
 }
 void close() {
  // compareAndSet makes close run only once, and closing the queue wakes a waiting poll so the
  // loop can exit.
  if (closed.compareAndSet(false, true)) frames.close();
 }
}

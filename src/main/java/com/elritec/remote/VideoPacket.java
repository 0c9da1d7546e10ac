/*
 * Serialises one encoded video frame with a 24-byte big-endian header and parses it back with
 * bounds checks. The header holds a marker, a key flag, version 1, width, height, two padding
 * bytes, the sequence number and pts. parameter scans Annex B start codes to pull out one NAL unit
 * of a chosen type for decoder setup.
 */
package com.elritec.remote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class VideoPacket {
 final int width, height, sequence; final long pts; final boolean key; final byte[] data;
 VideoPacket(int width, int height, int sequence, long pts, boolean key, byte[] data) {
  this.width = width; this.height = height; this.sequence = sequence; this.pts = pts; this.key = key; this.data = data;
 }
 byte[] bytes() {
  ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.BIG_ENDIAN);
  b.put(new byte[] { 'K', 'R', 'V', '2' });
  b.put((byte) (key ? 1 : 0)); b.put((byte) 1); b.putShort((short) width); b.putShort((short) height); b.putShort((short) 0);
  b.putInt(sequence); b.putLong(pts); b.put(data); return b.array();
 }
 static VideoPacket parse(byte[] b) {
  // Rejects an empty payload or one over 2,000,000 bytes, the same limit VideoDecoder sets as the
  // maximum input size.
  if (b.length <= 24 || b.length > 2_000_024 || b[0] != 'K' || b[1] != 'R' || b[2] != 'V' || b[3] != '2'
   || b[4] < 0 || b[4] > 1 || b[5] != 1) return null;
  ByteBuffer r = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN);
  // Masking reads the shorts as unsigned, so 0x8000 becomes 32768 rather than a negative number,
  // and the range check below rejects it.
  int width = r.getShort(6) & 0xffff, height = r.getShort(8) & 0xffff;
  if (width < 64 || height < 64 || width > 4096 || height > 4096 || (long) width * height > 8_847_360L) return null;
  return new VideoPacket(width, height, r.getInt(12), r.getLong(16), b[4] == 1,
   Arrays.copyOfRange(b, 24, b.length));
 }

 /**
  * Returns bytes from a start code up to, but not including, the next start code. For example, 00
  * 00 00 01 67 … 00 00 00 01 68 with wanted 7 returns the first unit, including its four-byte
  * prefix. Returns null if no unit of that type exists or it has no bytes after the prefix.
  */
 static byte[] parameter(byte[] nal, int wanted) {
  int start = -1, prefix = 0;
  for (int i = 0; i + 3 < nal.length; i++) {
   int code = 0;
   if (nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 1) code = 3;
   else if (i + 3 < nal.length && nal[i] == 0 && nal[i + 1] == 0
    && nal[i + 2] == 0 && nal[i + 3] == 1) code = 4;
   if (code == 0) continue;
   if (start >= 0) return Arrays.copyOfRange(nal, start, i);
   if (i + code < nal.length && (nal[i + code] & 0x1f) == wanted) { start = i; prefix = code; }
   // Moves past the start code; together with the loop's i++, the total step equals the code
   // length.
   i += code - 1;
  }
  return start >= 0 && start + prefix < nal.length
   ? Arrays.copyOfRange(nal, start, nal.length) : null;
 }
}

/*
 * Converts audio packets to and from a 24-byte big-endian header followed by the payload. The
 * header holds a fixed int, a flags byte, codec 1, header length 24, the value 48,000, the
 * sequence and pts. The constructor limits a configuration payload to 1–64 bytes and other
 * payloads to 1–16,384 bytes. parse rejects anything that does not match and returns null rather
 * than throwing.
 */
package com.elritec.remote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Audio packet framed with a 24-byte big-endian header. */
final class AudioPacket {
    static final int MAX_PAYLOAD = 16384;
    final int sequence; final long pts; final boolean config; final byte[] data;
    AudioPacket(int sequence, long pts, boolean config, byte[] data) {
        if (pts < 0 || data == null || data.length < 1 || data.length > (config ? 64 : MAX_PAYLOAD))
            throw new IllegalArgumentException("Invalid audio packet");
        // The payload is cloned so later changes to the caller's array do not alter the packet.
        this.sequence = sequence; this.pts = pts; this.config = config; this.data = data.clone();
    }
    byte[] bytes() {
        return ByteBuffer.allocate(24 + data.length).order(ByteOrder.BIG_ENDIAN).putInt(0x4b524131)
                .put((byte) (config ? 1 : 0)).put((byte) 1).putShort((short) 24)
                .putInt(48_000).putInt(sequence).putLong(pts).put(data).array();
    }

    static AudioPacket parse(byte[] wire) {
        // Requiring at least 25 bytes guarantees a payload of at least one byte after the header.
        if (wire == null || wire.length < 25 || wire.length > 24 + MAX_PAYLOAD) return null;
        ByteBuffer buffer = ByteBuffer.wrap(wire).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getInt() != 0x4b524131) return null;
        int flags = buffer.get() & 0xff, codec = buffer.get() & 0xff, header = buffer.getShort() & 0xffff;
        // Only flag bit 0, the configuration marker, may be set; any other bit rejects the packet.
        if ((flags & ~1) != 0 || codec != 1 || header != 24 || buffer.getInt() != 48_000) return null;
        int sequence = buffer.getInt(); long pts = buffer.getLong();
        // The constructor's checks are mapped to null, so a negative pts or an oversized
        // configuration payload is rejected just like a bad header.
        try { return new AudioPacket(sequence, pts, (flags & 1) != 0,
                Arrays.copyOfRange(wire, 24, wire.length)); }
        catch (IllegalArgumentException malformed) { return null; }
    }
}

/*
 * Checks that QrPairing.decode returns the link encoded in a 640×480 YUV preview frame, and
 * returns null for a uniformly grey frame of the same size.
 */
package com.elritec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class QrPairingTest {
    @Test public void decodesTheCodeInAPreviewFrameAndNothingInABlankOne() throws Exception {
        String link = "kosmoremote://pair?data=eyJkZXZpY2VJZCI6ImxhcHRvcCJ9";
        assertEquals(link, QrPairing.decode(CameraStandIn.frame(CameraStandIn.code(link), 640, 480), 640, 480));
        // The frame holds 640 × 480 × 3 / 2 bytes, the 4:2:0 layout with a full luma plane and
        // quarter-size chroma.
        byte[] blank = new byte[640 * 480 * 3 / 2]; Arrays.fill(blank, (byte) 0x80);
        assertNull(QrPairing.decode(blank, 640, 480));
    }
}

package com.elritec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;

public class QrPairingTest {
    /** A camera preview frame: a white luminance plane with the code drawn in black, then grey chroma. */
    static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] nv21 = new byte[width * height * 3 / 2]; Arrays.fill(nv21, (byte) 0xff); Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (code.get(x, y)) nv21[(y + 40) * width + x + 120] = 0;
        return nv21;
    }

    @Test public void decodesTheCodeInAPreviewFrameAndNothingInABlankOne() throws Exception {
        String link = "kosmoremote://pair?data=eyJkZXZpY2VJZCI6ImxhcHRvcCJ9";
        assertEquals(link, QrPairing.decode(frame(link, 640, 480), 640, 480));
        byte[] blank = new byte[640 * 480 * 3 / 2]; Arrays.fill(blank, (byte) 0x80);
        assertNull(QrPairing.decode(blank, 640, 480));
    }
}

/*
 * Plain JUnit checks of the media rules. They cover AutoVideoQuality's level steps,
 * DesktopViewport's fit, zoom and pan mapping, and the VideoPacket and AudioPacket byte formats
 * with their rejection cases. They also cover cutting H.264 units out of a stream and the queue
 * policies of VideoFrames, AudioFrames and HelpInputQueue. Each rejection case corrupts a copy of
 * one good packet, so it fails for a single reason.
 */
package com.elritec.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MediaRulesTest {
    static byte[] with(byte[] bytes, int index, int value) { byte[] copy = bytes.clone(); copy[index] = (byte) value; return copy; }
    static VideoPacket video(int sequence, boolean key) { return new VideoPacket(640, 480, sequence, 0, key, new byte[1]); }
    static AudioPacket audio(int sequence, boolean config) { return new AudioPacket(sequence, 0, config, new byte[1]); }

    /**
     * The level starts at 2. A fourth argument of 2 at 3,000 ms, three seconds after time 0, steps
     * to 1. A second argument of 170 changes nothing once but steps to 0 when repeated at 6,001
     * ms, and the report at 9,001 ms leaves 0 unchanged.
     */
    @Test public void qualityStepsDownAtOnceOnADropOrRepeatedDelayButAtMostEveryThreeSeconds() {
        AutoVideoQuality quality = new AutoVideoQuality(0);
        assertFalse(quality.feedback(2_999, 40, 1, 0, true)); assertEquals(2, quality.level);
        assertTrue(quality.feedback(3_000, 40, 1, 2, false)); assertEquals(1, quality.level);
        assertFalse(quality.feedback(6_000, 170, 1, 0, false));
        assertTrue(quality.feedback(6_001, 170, 1, 0, false)); assertEquals(0, quality.level);
        assertFalse(quality.feedback(9_001, 40, 1, 0, true)); assertEquals(0, quality.level);
    }

    /**
     * Five healthy reports by 5 s step nothing until 20 s after time 0, which gives level 3. The
     * fifth healthy report after that step, at 44 s, gives level 4.
     */
    @Test public void qualityStepsUpAfterFiveHealthyReportsAndTwentySecondsUpToTheCap() {
        AutoVideoQuality quality = new AutoVideoQuality(0);
        for (int second = 1; second <= 5; second++) assertFalse(quality.feedback(second * 1_000L, 40, 1, 0, false));
        assertFalse(quality.feedback(19_999, 40, 1, 0, false));
        assertTrue(quality.feedback(20_000, 40, 1, 0, false)); assertEquals(3, quality.level);
        for (int second = 40; second <= 43; second++) assertFalse(quality.feedback(second * 1_000L, 40, 1, 0, false));
        assertTrue(quality.feedback(44_000, 40, 1, 0, false)); assertEquals(4, quality.level);
        // The second constructor argument caps the level: a hundred healthy seconds never step,
        // and profile() is LADDER row 1.
        AutoVideoQuality capped = new AutoVideoQuality(0, 1);
        for (int second = 1; second <= 100; second++) assertFalse(capped.feedback(second * 1_000L, 40, 1, 0, false));
        assertArrayEquals(AutoVideoQuality.LADDER[1], capped.profile());
    }

    @Test public void theViewportFitsCentresAndMapsPointsIntoTheImage() {
        DesktopViewport viewport = new DesktopViewport();
        assertEquals(0, viewport.x(100), 0);
        // Fitting 1920×1080 into 1000×500 uses the smaller ratio, 500/1080 ≈ 0.463, giving
        // 888.9×500 centred at left (1000 − 888.9) / 2 ≈ 55.6.
        viewport.configure(1000, 500, 1920, 1080);
        assertEquals(888.9f, viewport.width, .1f); assertEquals(500, viewport.height, 0);
        assertEquals(55.6f, viewport.left, .1f); assertEquals(0, viewport.top, 0);
        // x(500) = (500 − 55.6) / 888.9 = 0.5 and y(125) = 125 / 500 = 0.25; points outside the
        // image clamp to 0 or 1.
        assertEquals(.5f, viewport.x(500), 1e-4f); assertEquals(.25f, viewport.y(125), 1e-4f);
        assertEquals(0, viewport.x(10), 0); assertEquals(1, viewport.y(900), 0);
        viewport.pan(300, 300);
        assertEquals(55.6f, viewport.left, .1f); assertEquals(0, viewport.top, 0);
    }

    @Test public void zoomStaysBetweenOneAndFiveKeepsTheFocusAndPanningNeverShowsAGap() {
        DesktopViewport viewport = new DesktopViewport();
        viewport.configure(1000, 500, 1920, 1080);
        float u = viewport.x(300), v = viewport.y(200);
        // Zooming about (300, 200) keeps the image point under that spot unchanged.
        viewport.scale(2, 300, 200);
        assertEquals(2, viewport.zoom, 0); assertEquals(u, viewport.x(300), 1e-4f); assertEquals(v, viewport.y(200), 1e-4f);
        viewport.scale(100, 300, 200); assertEquals(5, viewport.zoom, 0);
        // Panning far either way stops with the image edge on the view edge, so left ranges from
        // 1000 − width to 0.
        viewport.pan(100_000, 100_000); assertEquals(0, viewport.left, 0); assertEquals(0, viewport.top, 0);
        viewport.pan(-100_000, -100_000);
        assertEquals(1000 - viewport.width, viewport.left, 1e-3f); assertEquals(500 - viewport.height, viewport.top, 1e-3f);
        viewport.scale(.001f, 300, 200); assertEquals(1, viewport.zoom, 0); assertEquals(55.6f, viewport.left, .1f);
    }

    @Test public void aVideoPacketRoundTripsAndEachBrokenFieldIsRejected() {
        VideoPacket parsed = VideoPacket.parse(new VideoPacket(4096, 2160, 7, 123_456_789_012L, true, new byte[] {1, 2, 3}).bytes());
        assertEquals(4096, parsed.width); assertEquals(2160, parsed.height); assertEquals(7, parsed.sequence);
        assertEquals(123_456_789_012L, parsed.pts); assertTrue(parsed.key); assertArrayEquals(new byte[] {1, 2, 3}, parsed.data);
        byte[] good = video(1, false).bytes();
        assertNotNull(VideoPacket.parse(good));
        assertNull(VideoPacket.parse(Arrays.copyOf(good, 24)));
        assertNull(VideoPacket.parse(new VideoPacket(640, 480, 1, 0, false, new byte[2_000_001]).bytes()));
        // Byte 3 set to '1', or byte 4 or 5 set to 2, each makes parse return null. So do a
        // 2,000,001-byte payload, a cut to 24 bytes, width 63, height 4097 and 4096×2161, while
        // 4096×2160 parsed above.
        assertNull(VideoPacket.parse(with(good, 3, '1')));
        assertNull(VideoPacket.parse(with(good, 4, 2)));
        assertNull(VideoPacket.parse(with(good, 5, 2)));
        assertNull(VideoPacket.parse(new VideoPacket(63, 480, 1, 0, false, new byte[1]).bytes()));
        assertNull(VideoPacket.parse(new VideoPacket(640, 4097, 1, 0, false, new byte[1]).bytes()));
        assertNull(VideoPacket.parse(new VideoPacket(4096, 2161, 1, 0, false, new byte[1]).bytes()));
    }

    @Test public void parameterCutsOneUnitOfTheWantedTypeBetweenStartCodes() {
        // Three units, 0x67, 0x68 and 0x65, whose low five bits give the H.264 types 7, 8 and 5.
        byte[] stream = {0, 0, 0, 1, 0x67, 9, 0, 0, 1, 0x68, 8, 0, 0, 0, 1, 0x65, 7};
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 9}, VideoPacket.parameter(stream, 7));
        // A unit is cut with its own three- or four-byte start code and ends before the next one.
        // Type 8 therefore stops before the zero that opens the following 0,0,0,1, and type 6 is
        // absent, so it gives null.
        assertArrayEquals(new byte[] {0, 0, 1, 0x68, 8}, VideoPacket.parameter(stream, 8));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 7}, VideoPacket.parameter(stream, 5));
        assertNull(VideoPacket.parameter(stream, 6));
    }

    @Test public void anAudioPacketRoundTripsAndEachBrokenFieldIsRejected() {
        AudioPacket parsed = AudioPacket.parse(new AudioPacket(9, 48_000L, true, new byte[] {4, 5}).bytes());
        assertEquals(9, parsed.sequence); assertEquals(48_000L, parsed.pts); assertTrue(parsed.config); assertArrayEquals(new byte[] {4, 5}, parsed.data);
        byte[] good = audio(1, false).bytes();
        assertNotNull(AudioPacket.parse(good));
        assertNull(AudioPacket.parse(null));
        assertNull(AudioPacket.parse(Arrays.copyOf(good, 24)));
        // copyOf pads one zero byte past a full MAX_PAYLOAD packet, and that extra byte alone is
        // refused.
        assertNull(AudioPacket.parse(Arrays.copyOf(new AudioPacket(1, 0, false, new byte[AudioPacket.MAX_PAYLOAD]).bytes(), 24 + AudioPacket.MAX_PAYLOAD + 1)));
        // Single-byte changes at offsets 0, 4, 5, 7, 11 and 16 each make parse return null, as
        // does byte 4 set to 1 on a 65-byte payload.
        assertNull(AudioPacket.parse(with(good, 0, 'X')));
        assertNull(AudioPacket.parse(with(good, 4, 2)));
        assertNull(AudioPacket.parse(with(good, 5, 2)));
        assertNull(AudioPacket.parse(with(good, 7, 25)));
        assertNull(AudioPacket.parse(with(good, 11, 0x81)));
        assertNull(AudioPacket.parse(with(good, 16, 0x80)));
        assertNull(AudioPacket.parse(with(new AudioPacket(1, 0, false, new byte[65]).bytes(), 4, 1)));
    }

    @Test(timeout = 5_000) public void videoFramesFlushABacklogAndWaitForTheNextKeyFrame() throws Exception {
        int[] congestion = {0};
        VideoFrames frames = new VideoFrames(() -> congestion[0]++);
        // A first frame that is not a key frame is dropped, so poll returns null.
        frames.offer(video(1, false)); assertNull(frames.poll(1));
        for (int sequence = 2; sequence <= 7; sequence++) frames.offer(video(sequence, sequence == 2));
        assertEquals(2, frames.poll(1).sequence);
        frames.offer(video(8, false)); frames.offer(video(9, false)); frames.offer(video(10, true));
        // With 3 to 9 still waiting, key frame 10 replaces the backlog, nothing older follows, and
        // congestion is reported once.
        assertEquals(10, frames.poll(1).sequence); assertNull(frames.poll(1)); assertEquals(1, congestion[0]);
        // clear() returns the queue to waiting for a key frame, so non-key 11 is dropped.
        frames.clear(); frames.offer(video(11, false)); assertNull(frames.poll(1));
    }

    @Test(timeout = 5_000) public void audioFramesWaitForAConfigAndKeepItWhenFull() throws Exception {
        AudioFrames frames = new AudioFrames();
        frames.offer(audio(1, false)); frames.offer(audio(2, true));
        for (int sequence = 3; sequence <= 10; sequence++) frames.offer(audio(sequence, false));
        // Frame 1 came before any config and is gone. Take yields 2 and then 4, so frame 3 was
        // dropped while config 2 stayed.
        assertEquals(2, frames.take().sequence); assertEquals(4, frames.take().sequence);
        for (int sequence = 11; sequence <= 13; sequence++) frames.offer(audio(sequence, false));
        assertEquals(6, frames.take().sequence);
        // A new config comes out ahead of frames 7 to 13, which were offered earlier.
        frames.offer(audio(14, true)); assertEquals(14, frames.take().sequence);
        frames.close(); assertNull(frames.take());
    }

    @Test public void inputRunsOneDrainAtATimeAndReplaceWithDropsTheBacklog() {
        List<Runnable> posts = new ArrayList<>(); List<String> ran = new ArrayList<>();
        HelpInputQueue queue = new HelpInputQueue(posts::add);
        queue.offer(() -> ran.add("a")); queue.offer(() -> ran.add("b"));
        assertEquals(1, posts.size());
        posts.remove(0).run();
        // Each drain runs one task and posts the next drain while work remains.
        assertEquals(List.of("a"), ran); assertEquals(1, posts.size());
        queue.replaceWith(() -> ran.add("release"));
        // replaceWith drops the queued "b" and reuses the drain already posted.
        assertEquals(1, posts.size());
        posts.remove(0).run();
        assertEquals(List.of("a", "release"), ran); assertTrue(posts.isEmpty());
        for (int task = 0; task < 16; task++) assertTrue(queue.offer(() -> { }));
        // Sixteen tasks fit; the seventeenth is refused, and still only one drain is posted.
        assertFalse(queue.offer(() -> { })); assertEquals(1, posts.size());
    }
}

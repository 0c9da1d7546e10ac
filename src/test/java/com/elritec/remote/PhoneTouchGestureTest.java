/*
 * Tests PhoneTouchGesture by feeding it finger down, move and up events in view pixels with
 * millisecond times, and recording every Sink call as a string in sent. A finger that lifts within
 * touch slop becomes a tap or a timed press, and one that passes slop becomes a remote swipe
 * starting from its landing point. Move-view mode, a Sink without control, or a landing beside the
 * picture pans the DesktopViewport instead. The controls field is shared with the Sink and is
 * toggled by the last test.
 */
package com.elritec.remote;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PhoneTouchGestureTest {
    final DesktopViewport viewport = new DesktopViewport();
    final List<String> sent = new ArrayList<>();
    boolean controls = true;
    /** A 500×1000 picture centred in a 1000×1000 view, so x 250…750 spans the phone's width; touchSlop 10. */
    final PhoneTouchGesture gesture = new PhoneTouchGesture(viewport, 10, new PhoneTouchGesture.Sink() {
        { viewport.configure(1000, 1000, 500, 1000); }
        public boolean controls() { return controls; }
        // The cast to float keeps coordinates such as 0.55 free of double rounding digits, so the
        // expected strings can be matched exactly.
        public void pointer(String kind, double x, double y) { sent.add(kind + " " + (float) x + " " + (float) y); }
        public void press(double x, double y, long time) { sent.add("press " + (float) x + " " + (float) y + " " + time); }
    });

    @Test public void liftWithoutPassingSlopTapsOrLongPressesWhereTheFingerLanded() {
        // Landing at (500, 250) maps to ((500 − 250) / 500, 250 / 1000) = (0.5, 0.25). The 8 px
        // move stays inside slop 10, so down and up are sent at the landing point, not at 508.
        gesture.down(500, 250, 1000); assertFalse(gesture.move(508, 250, 1050)); assertTrue(gesture.up(508, 250, 1100));
        // Holding 700 ms without moving sends one press at (0.25, 0.5) carrying the 2700 − 2000 =
        // 700 ms hold, and up returns false.
        gesture.down(375, 500, 2000); assertFalse(gesture.up(375, 500, 2700));
        assertEquals(List.of("down 0.5 0.25", "up 0.5 0.25", "press 0.25 0.5 700"), sent);
    }

    @Test public void passingSlopSwipesFromTheLandingPoint() {
        gesture.down(500, 500, 0); gesture.move(505, 500, 10);
        assertTrue(sent.isEmpty());
        // The 25 px move passes slop, so the landing down is sent first, then move at (525 − 250)
        // / 500 = 0.55, then up at 0.6.
        assertFalse(gesture.move(525, 500, 20)); assertFalse(gesture.up(550, 500, 30));
        assertEquals(List.of("down 0.5 0.5", "move 0.55 0.5", "up 0.6 0.5"), sent);
    }

    @Test public void aSecondFingerOrACancelLiftsTheRemoteTouchAndEndsTheFinger() {
        // multiplePointers lifts the remote touch at the last point, 0.6, and later moves and the
        // up send nothing. A cancel right after down sends nothing at all.
        gesture.down(500, 500, 0); gesture.move(550, 500, 10); gesture.multiplePointers();
        assertFalse(gesture.move(600, 500, 20)); assertFalse(gesture.up(600, 500, 30));
        gesture.down(500, 500, 40); gesture.cancel(); gesture.up(500, 500, 50);
        assertEquals(List.of("down 0.5 0.5", "move 0.6 0.5", "up 0.6 0.5"), sent);
    }

    @Test public void moveViewOrNoControlOrALandingBesideThePicturePans() {
        viewport.scale(2, 500, 500); gesture.setMoveView(true); assertTrue(gesture.movingView());
        // An 8 px drag stays inside slop and returns false, while a 40 px drag returns true and
        // pans.
        gesture.down(500, 500, 0); assertFalse(gesture.move(500, 508, 10)); assertTrue(gesture.move(500, 540, 20)); gesture.up(500, 540, 30);
        assertEquals(-460, viewport.top, .01);
        gesture.setMoveView(false); controls = false;
        // With control off, a plain drag pans: the 20 px upward drag moves top from −460 to −480.
        gesture.down(500, 500, 40); assertTrue(gesture.move(500, 480, 50)); gesture.up(500, 480, 60);
        assertEquals(-480, viewport.top, .01);
        controls = true; viewport.reset();
        // x 100 lies left of the picture's 250…750 span, so nothing is sent.
        gesture.down(100, 500, 70); assertFalse(gesture.up(100, 500, 80));
        assertTrue(sent.isEmpty());
    }
}

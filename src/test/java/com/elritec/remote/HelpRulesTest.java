/*
 * Plain JUnit checks, without Robolectric, of the app's decision helpers: which screen HelpFlow
 * picks, how HelpInvitationUi restores a choice and words its countdown, when a permission return
 * or an audio consent is accepted, how HelpFailureGuide ranks exceptions along a cause chain, and
 * what HelpDiagnostics keeps. Every call is static with fixed arguments. HelpDiagnostics holds a
 * static log, so each of its tests calls reset first.
 */
package com.elritec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elritec.remote.HelpFailureGuide.Kind;
import com.elritec.remote.HelpPermissionGuide.Stage;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.junit.Test;

public class HelpRulesTest {
    /**
     * Links the throwables so that each is the cause of the next, and returns the first: chain(a,
     * b, c) makes b the cause of a and c the cause of b. initCause throws if a cause is already
     * set, so a throwable can be used only once.
     */
    static Throwable chain(Throwable... links) {
        for (int index = 0; index + 1 < links.length; index++) links[index].initCause(links[index + 1]);
        return links[0];
    }

    @Test public void helpFlowShowsCaptureFirstThenHostStatesThenPreparingThenTheClient() {
        // Every case here has the first flag set, so the host state string chooses the screen; the
        // CONNECTED case with all flags true still yields capture.
        assertEquals("capture", HelpFlow.screen(true, "CONNECTED", true, true, true, true, "receive"));
        assertEquals("approve", HelpFlow.screen(true, "AWAITING_APPROVAL", true, false, false, false, "receive"));
        for (String state : new String[] {"CONNECTED", "WAITING_FOR_MEDIA", "RECONNECTING"})
            assertEquals("sharing", HelpFlow.screen(true, state, false, false, false, false, ""));
        assertEquals("invite", HelpFlow.screen(true, "INVITING", false, false, false, false, ""));
        // With no host state and the same flags, the role argument decides: receive gives
        // preparing, while help gives connecting.
        assertEquals("preparing", HelpFlow.screen(false, null, true, true, true, false, "receive"));
        assertEquals("connecting", HelpFlow.screen(false, null, true, true, true, false, "help"));
        assertEquals("viewer", HelpFlow.screen(false, null, false, true, true, false, ""));
        assertEquals("connecting", HelpFlow.screen(false, null, false, true, false, false, ""));
    }

    @Test public void helpFlowFallsToHomeWithoutAChosenRoleAndToErrorWithOne() {
        assertEquals("home", HelpFlow.screen(false, null, false, false, false, false, ""));
        // With every flag off, no role gives home, and a chosen role turns the same state into
        // error.
        assertEquals("error", HelpFlow.screen(false, null, false, false, false, false, "help"));
    }

    @Test public void activeStateOverridesTheRestoredChoiceAndOnlyKnownChoicesSurvive() {
        // The saved choice can be overridden by the flags, as this first case returns receive
        // although help was saved.
        assertEquals("receive", HelpInvitationUi.restoreChoice("help", true, true, true, true));
        assertEquals("help", HelpInvitationUi.restoreChoice("receive", false, true, true, false));
        assertEquals("help", HelpInvitationUi.restoreChoice("receive", false, false, true, true));
        assertEquals("receive", HelpInvitationUi.restoreChoice("help", false, false, true, false));
        assertEquals("help", HelpInvitationUi.restoreChoice("help", false, false, false, false));
        // An unknown saved choice restores as the empty string, and recovery from an empty choice
        // is to join.
        assertEquals("", HelpInvitationUi.restoreChoice("share", false, false, false, false));
        assertEquals(HelpInvitationUi.Recovery.CREATE_INVITATION, HelpInvitationUi.recovery("receive"));
        assertEquals(HelpInvitationUi.Recovery.JOIN_INVITATION, HelpInvitationUi.recovery(""));
    }

    @Test public void theCountdownRoundsUpAndAnUnusableCodeSaysSo() {
        // Remaining milliseconds round up to whole seconds: 1 shows 0:01, 60,000 shows 1:00 and
        // 60,001 shows 1:01.
        assertEquals("Code expires in 0:01 · one use", HelpInvitationUi.countdown(true, 1));
        assertEquals("Code expires in 1:00 · one use", HelpInvitationUi.countdown(true, 60_000));
        assertEquals("Code expires in 1:01 · one use", HelpInvitationUi.countdown(true, 60_001));
        String expired = "Code expired, used, or replaced. Create a new code when ready.";
        // Zero time left or a false first flag gives the expired text, and a code with a false
        // first flag is not shareable.
        assertEquals(expired, HelpInvitationUi.countdown(true, 0));
        assertEquals(expired, HelpInvitationUi.countdown(false, 60_000));
        assertFalse(HelpInvitationUi.shareable(false, 60_000));
    }

    @Test public void aPermissionReturnIsStaleOnAnyMismatchElseControlReadinessPicksTheStage() {
        Object session = new Object();
        // A null session, a null or empty code, another session object, a different code or a
        // false fifth flag each make the return stale.
        assertEquals(Stage.STALE, HelpPermissionGuide.stage(null, "1234", null, "1234", true, true));
        assertEquals(Stage.STALE, HelpPermissionGuide.stage(session, null, session, null, true, true));
        assertEquals(Stage.STALE, HelpPermissionGuide.stage(session, "", session, "", true, true));
        assertEquals(Stage.STALE, HelpPermissionGuide.stage(session, "1234", new Object(), "1234", true, true));
        assertEquals(Stage.STALE, HelpPermissionGuide.stage(session, "1234", session, "4321", true, true));
        assertEquals(Stage.STALE, HelpPermissionGuide.stage(session, "1234", session, "1234", false, true));
        // Only when all of these match does the last flag choose between explicit approval and the
        // control-permission stage.
        assertEquals(Stage.READY_FOR_EXPLICIT_APPROVAL, HelpPermissionGuide.stage(session, "1234", session, "1234", true, true));
        assertEquals(Stage.NEEDS_CONTROL_PERMISSION, HelpPermissionGuide.stage(session, "1234", session, "1234", true, false));
    }

    @Test public void audioIsKeptOnlyWhenEveryFlagIsSetAndTheSelectionMatches() {
        Object offer = new Object();
        // All three flags must be true and both the offer object and the selection id must match;
        // a null offer, a null or empty id, or a different id are each refused.
        assertTrue(HelpAudioConsent.selected(offer, "a1", offer, "a1", true, true, true));
        assertFalse(HelpAudioConsent.selected(offer, "a1", offer, "a1", false, true, true));
        assertFalse(HelpAudioConsent.selected(offer, "a1", offer, "a1", true, false, true));
        assertFalse(HelpAudioConsent.selected(offer, "a1", offer, "a1", true, true, false));
        assertFalse(HelpAudioConsent.selected(null, "a1", null, "a1", true, true, true));
        assertFalse(HelpAudioConsent.selected(offer, "a1", new Object(), "a1", true, true, true));
        assertFalse(HelpAudioConsent.selected(offer, "", offer, "", true, true, true));
        assertFalse(HelpAudioConsent.selected(offer, null, offer, null, true, true, true));
        assertFalse(HelpAudioConsent.selected(offer, "a1", offer, "a2", true, true, true));
    }

    @Test public void identityClockAndTlsFailuresWinAtTheFirstOneInTheChain() {
        // Each chain holds an identity, clock or TLS failure among others; the first of those in
        // the chain decides, even over an address or timeout failure above it.
        assertEquals(Kind.IDENTITY_BUSY, HelpFailureGuide.kind(chain(new UnknownHostException("x"), new IdentityLifetime.Busy(), new SSLException("x"))));
        assertEquals(Kind.CLOCK, HelpFailureGuide.kind(chain(new SocketTimeoutException("x"), new IdentityLifetime.ClockInvalid(), new IdentityLifetime.Busy())));
        assertEquals(Kind.SECURITY, HelpFailureGuide.kind(chain(new ConnectException("x"), new SSLException("x"), new IdentityLifetime.ClockInvalid())));
    }

    @Test public void anAddressFailureOutranksATimeoutWhichOutranksAConnectionFailure() {
        // Among network failures rank decides, not position: an UnknownHostException wins wherever
        // it sits, a timeout beats SocketException and ConnectException, and a bare IOException
        // alone is UNKNOWN.
        assertEquals(Kind.ADDRESS, HelpFailureGuide.kind(chain(new SocketTimeoutException("x"), new UnknownHostException("x"))));
        assertEquals(Kind.ADDRESS, HelpFailureGuide.kind(chain(new UnknownHostException("x"), new SocketTimeoutException("x"))));
        assertEquals(Kind.TIMEOUT, HelpFailureGuide.kind(chain(new ConnectException("x"), new SocketTimeoutException("x"))));
        assertEquals(Kind.TIMEOUT, HelpFailureGuide.kind(chain(new SocketTimeoutException("x"), new SocketException("x"))));
        assertEquals(Kind.CONNECTION, HelpFailureGuide.kind(chain(new IOException("x"), new ConnectException("x"))));
        assertEquals(Kind.UNKNOWN, HelpFailureGuide.kind(new IOException("x")));
    }

    @Test public void theFailureWalkEndsOnACycleAndAfterEightCauses() {
        Throwable first = new SocketException("x"), second = new IOException("x");
        // The two exceptions are each other's cause; the walk must stop at the repeat and still
        // classify the SocketException as CONNECTION.
        first.initCause(second); second.initCause(first);
        assertEquals(Kind.CONNECTION, HelpFailureGuide.kind(first));
        // With nine links the SSLException sits ninth and is not reached; with eight it is, so the
        // walk inspects the top throwable and seven causes.
        Throwable[] links = new Throwable[9];
        for (int index = 0; index < 8; index++) links[index] = new IOException("x");
        links[8] = new SSLException("x");
        assertEquals(Kind.UNKNOWN, HelpFailureGuide.kind(chain(links)));
        links = new Throwable[8];
        for (int index = 0; index < 7; index++) links[index] = new IOException("x");
        links[7] = new SSLException("x");
        assertEquals(Kind.SECURITY, HelpFailureGuide.kind(chain(links)));
    }

    @Test public void diagnosticsContextKeepsOnlyKnownShapes() {
        HelpDiagnostics.reset();
        HelpDiagnostics.context("0.3.7-beta.2", 35, "helper");
        // A well-formed version, API level and role are kept. Passing a version with spaces and
        // brackets, API 101 and role owner gives unknown, 0 and unknown. A null version with API
        // 25 gives unknown and 0, while receiver is kept as a role.
        assertEquals("Kosmo Remote phone help\nApp 0.3.7-beta.2 · Android API 35 · helper\n", HelpDiagnostics.summary());
        HelpDiagnostics.context("0.3 (owner's phone)", 101, "owner");
        assertEquals("Kosmo Remote phone help\nApp unknown · Android API 0 · unknown\n", HelpDiagnostics.summary());
        HelpDiagnostics.context(null, 25, "receiver");
        assertEquals("Kosmo Remote phone help\nApp unknown · Android API 0 · receiver\n", HelpDiagnostics.summary());
    }

    @Test public void diagnosticsKeepTheNewestSixteenEvents() {
        HelpDiagnostics.reset();
        // Twenty events are recorded; the summary is a header plus the newest sixteen, so entries
        // 1 to 16 hold events 4 to 19, each preceded by a millisecond time.
        for (int index = 0; index < 20; index++) HelpDiagnostics.record("event " + index);
        String[] lines = HelpDiagnostics.summary().split("\n");
        assertEquals(17, lines.length);
        assertTrue(lines[1].matches("[0-9]+ ms · event 4"));
        assertTrue(lines[16].endsWith(" ms · event 19"));
    }

    @Test public void aFailureIsRecordedAsClassNamesAndTheLastFixedMarkerWithinFourCauses() {
        HelpDiagnostics.reset();
        // With five linked exceptions, only the first four class names are written, and of the
        // alert markers in their messages only the last recognized one, bad_certificate, is kept;
        // the other message text and the fifth exception do not appear.
        HelpDiagnostics.failure("join", chain(new IOException("route to secret.example"), new SSLException("Fatal alert: CERTIFICATE_UNKNOWN"),
                new SSLException("Received fatal alert: bad_certificate from 10.0.0.7"), new SocketException("x"), new SSLException("invalid key")));
        String summary = HelpDiagnostics.summary();
        assertTrue(summary, summary.matches("(?s).*\n[0-9]+ ms · join: IOException → SSLException → SSLException → SocketException \\[bad_certificate\\]\n"));
    }
}

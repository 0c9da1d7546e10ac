/*
 * Tests route and address rules. SecureRoute.choose is driven through a recording Connector that
 * logs each attempt and the class of any exception thrown. The file also covers
 * SecureRoute.privateV4's strict dotted-quad check, RelayTunnel.validate's relay parameters, and
 * ReleaseUpdate's allowed and mirror rules for update addresses.
 */
package com.elritec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elritec.remote.SecureRoute.Preference;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {
    /** Records the routes choose tries; the direct route fails with failure when one is set. */
    static final class Route implements SecureRoute.Connector {
        final List<String> tried = new ArrayList<>(); final Exception failure;
        Route(Exception failure) { this.failure = failure; }
        /**
         * Logs the timeout it was given, then throws failure when one is set, or opens a direct
         * link.
         */
        public SecureRoute.Opened direct(int timeout) throws Exception { tried.add("direct " + timeout); if (failure != null) throw failure; return new SecureRoute.Opened(null, false); }
        public SecureRoute.Opened relay() { tried.add("relay"); return new SecureRoute.Opened(null, true); }
    }

    static List<String> tried(String host, boolean hasRelay, Preference preference, Exception failure) {
        Route route = new Route(failure);
        // The thrown exception's simple class name is appended, so the list shows every attempt
        // followed by how choose ended.
        try { SecureRoute.choose(host, hasRelay, preference, route); } catch (Exception thrown) { route.tried.add(thrown.getClass().getSimpleName()); }
        return route.tried;
    }

    static void refused(JSONObject relay, Class<? extends Exception> expected) {
        // Validation must fail, and with exactly the expected exception class.
        try { RelayTunnel.validate(relay); fail(relay.toString()); } catch (Exception thrown) { assertEquals(relay.toString(), expected, thrown.getClass()); }
    }

    static JSONObject relay() throws Exception {
        // A valid relay has the fixed origin, a 32-character hex room and a 64-character lowercase
        // hex capability.
        return new JSONObject().put("origin", RelayTunnel.ORIGIN).put("room", "0a".repeat(16)).put("capability", "f1".repeat(32));
    }

    @Test public void privateV4AcceptsOnlyTheThreePrivateRangesInPlainDottedForm() {
        for (String host : new String[] {"10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.1.20"}) assertTrue(host, SecureRoute.privateV4(host));
        // Rejected cases include the ranges' neighbours, a public address, a trailing dot, three
        // parts, a leading zero, an octet over 255, and a name.
        for (String host : new String[] {"172.15.0.1", "172.32.0.1", "192.169.1.1", "8.8.8.8", "10.0.0.1.", "10.0.1", "010.0.0.1", "10.0.0.256", "phone.invalid"})
            assertFalse(host, SecureRoute.privateV4(host));
    }

    @Test public void aForcedRouteOrAPairingWithoutRelayMakesOneAttempt() {
        // Forcing the relay without one fails with IOException before any attempt.
        assertEquals(List.of("IOException"), tried("10.0.0.2", false, Preference.RELAY, null));
        assertEquals(List.of("relay"), tried("10.0.0.2", true, Preference.RELAY, null));
        assertEquals(List.of("direct 8000"), tried("laptop.example", true, Preference.DIRECT, null));
        // AUTO without a relay tries direct with the full 8000 ms and rethrows its failure.
        assertEquals(List.of("direct 8000", "IOException"), tried("10.0.0.2", false, Preference.AUTO, new IOException("x")));
    }

    @Test public void autoTriesAPrivateHostBrieflyThenTheRelayUnlessRefused() {
        // A non-private host skips direct and goes straight to the relay.
        assertEquals(List.of("relay"), tried("phone.invalid", true, Preference.AUTO, null));
        assertEquals(List.of("direct 1500"), tried("192.168.1.20", true, Preference.AUTO, null));
        // Only an IOException falls back to the relay. Refused and other exceptions end the
        // choice.
        assertEquals(List.of("direct 1500", "relay"), tried("192.168.1.20", true, Preference.AUTO, new IOException("x")));
        assertEquals(List.of("direct 1500", "Refused"), tried("192.168.1.20", true, Preference.AUTO, new PinnedSocket.Refused("x")));
        assertEquals(List.of("direct 1500", "IllegalStateException"), tried("192.168.1.20", true, Preference.AUTO, new IllegalStateException("x")));
    }

    @Test public void relayParametersNeedTheOneOriginAHexRoomAndCapabilityAndAHelpKindIfAny() throws Exception {
        RelayTunnel.validate(relay());
        RelayTunnel.validate(relay().put("kind", "help"));
        refused(relay().put("kind", "desktop"), IOException.class);
        refused(relay().put("origin", "wss://elsewhere.example"), IOException.class);
        refused(relay().put("room", "0a".repeat(15)), IOException.class);
        // Uppercase hex is refused, so the capability must be lowercase.
        refused(relay().put("capability", "F1".repeat(32)), IOException.class);
        JSONObject missing = relay(); missing.remove("room");
        // A missing field fails in the JSON lookup rather than in the value checks.
        refused(missing, JSONException.class);
    }

    @Test public void updatesComeOnlyFromTheDownloadsHostOverHttpsAndTheMirrorKeepsPathAndQuery() throws Exception {
        assertTrue(ReleaseUpdate.allowed(new URI(ReleaseUpdate.FEED)));
        // An explicit 443 is accepted, while plain http, another host, another port, user info and
        // a fragment are refused.
        assertTrue(ReleaseUpdate.allowed(new URI("https://downloads.vendor.example:443/kosmo.apk")));
        for (String location : new String[] {"http://downloads.vendor.example/stable.json", "https://mirror.vendor.example/stable.json",
                "https://downloads.vendor.example:8443/stable.json", "https://owner@downloads.vendor.example/stable.json", "https://downloads.vendor.example/stable.json#top"})
            assertFalse(location, ReleaseUpdate.allowed(new URI(location)));
        // mirror swaps only the host, keeping the escaped path and the query.
        assertEquals(new URI("https://mirror.vendor.example/a%20b/kosmo.apk?channel=beta"), ReleaseUpdate.mirror(new URI("https://downloads.vendor.example/a%20b/kosmo.apk?channel=beta")));
        assertEquals(new URI("https://mirror.vendor.example/stable.json"), ReleaseUpdate.mirror(new URI(ReleaseUpdate.FEED)));
        try { ReleaseUpdate.mirror(new URI("https://updates.example/stable.json")); fail(); }
        catch (IOException refused) { assertEquals("Untrusted update address.", refused.getMessage()); }
    }
}

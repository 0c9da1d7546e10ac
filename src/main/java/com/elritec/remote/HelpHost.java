package com.elritec.remote;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class HelpHost {
    private static final String TODO = "see issue: HelpHost: the receiving phone's help server (and HelpSession's rules)";
    interface Listener {
        void requested(String token, String displayName, String displayPin);
        void changed(String state, boolean controlAllowed);
        void dispatch(Runnable task);
        void input(JSONObject input);
        void keyframe();
        void feedback(long id, int valid, int decodeUs, boolean droppedBefore);
        void failed(Throwable error);
        void ended();
    }
    enum EndReason { NONE(null); final String status; EndReason(String status) { this.status = status; } }
    HelpHost(SSLContext context, Listener listener, HelpSession.Clock clock) throws Exception { throw new UnsupportedOperationException(TODO); }
    static JSONObject message(String type) { throw new UnsupportedOperationException(TODO); }
    static String fingerprint(X509Certificate certificate) throws Exception { return PinnedSocket.hex(java.security.MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())); }
    int port() { throw new UnsupportedOperationException(TODO); }
    String state() { throw new UnsupportedOperationException(TODO); }
    String invitation() { throw new UnsupportedOperationException(TODO); }
    long invitationRemainingMillis() { throw new UnsupportedOperationException(TODO); }
    boolean currentInvitation(String token) { throw new UnsupportedOperationException(TODO); }
    boolean setupStatus(String token, String stage) { throw new UnsupportedOperationException(TODO); }
    void approve(String token, boolean control, boolean audio) { throw new UnsupportedOperationException(TODO); }
    void revokeControl() { throw new UnsupportedOperationException(TODO); }
    boolean controlAllowed() { throw new UnsupportedOperationException(TODO); }
    boolean helperSupportsAudio() { throw new UnsupportedOperationException(TODO); }
    void frame(VideoPacket packet) { throw new UnsupportedOperationException(TODO); }
    void audio(AudioPacket packet) { throw new UnsupportedOperationException(TODO); }
    void audioUnavailable() { throw new UnsupportedOperationException(TODO); }
    boolean audioAllowed() { throw new UnsupportedOperationException(TODO); }
    boolean audioFailed() { throw new UnsupportedOperationException(TODO); }
    boolean audioAuthorized() { throw new UnsupportedOperationException(TODO); }
    EndReason endReason() { throw new UnsupportedOperationException(TODO); }
    boolean active() { throw new UnsupportedOperationException(TODO); }
    boolean connected() { throw new UnsupportedOperationException(TODO); }
    void close() { throw new UnsupportedOperationException(TODO); }
}

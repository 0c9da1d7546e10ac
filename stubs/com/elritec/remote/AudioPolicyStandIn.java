/*
 * Stands in for the phone's audio policy service, where Android's playback capture registers the
 * policy that routes matching playback to a recorder (Robolectric's AudioManager has no service for
 * it). AudioRecord.Builder with a playback-capture configuration calls the static
 * AudioManager.registerAudioPolicyStatic; this shadow accepts a policy only when it carries a media
 * projection, as the service does, gives it a registration id (which lets the policy make its
 * recorder sink) and keeps it registered until the recorder's release unregisters it. Use it with
 * @Config(shadows = AudioPolicyStandIn.class); registered() tells which policies are live.
 */
package com.elritec.remote;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class AudioPolicyStandIn extends ShadowAudioManager {
    /** Live policies by registration id. */
    private static final Map<String, AudioPolicy> policies = new ConcurrentHashMap<>();
    private static final AtomicInteger counter = new AtomicInteger();

    @Implementation(minSdk = 29)
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        if (policy == null || policy.getMediaProjection() == null || policy.getMixes().isEmpty()) return AudioManager.ERROR;
        String id = "playback-capture-" + counter.incrementAndGet();
        policy.setRegistration(id);
        policies.put(id, policy);
        return AudioManager.SUCCESS;
    }

    @Implementation(minSdk = 29)
    protected static void unregisterAudioPolicyAsyncStatic(AudioPolicy policy) {
        String id = policy.getRegistration();
        if (id != null) policies.remove(id);
        policy.setRegistration(null);
    }

    /** The policies registered and not yet released. */
    static List<AudioPolicy> registered() { return new ArrayList<>(policies.values()); }
}

/*
 * Checks a signed release description and downloads the release file it names. verify checks an
 * RSA signature over the envelope's Base64 payload with the embedded key, checks the published and
 * expiry times, and builds a ReleaseUpdate whose constructor validates each field. fetch and
 * download stream over HTTPS from the allowed host only, retry once through the mirror on
 * IOException, and run under a Transfer that enforces a deadline and cancellation by disconnecting
 * the active connection. download writes all parts into one file, checks its length and SHA-256,
 * and deletes the file on any failure.
 */
package com.elritec.remote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ReleaseUpdate {
    static final String FEED = "https://downloads.vendor.example/stable.json";
    /**
     * Base64 X.509-encoded RSA public key used by verify.
     */
    static final String KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA0RBFeoDHQU8aomNYUs5su/qEEU6e09jsSyY+ciHf+UEQ3IWHOwwaYOnoGignsAo+r7DhDkp5E7mLJ0No058l4PmV1aewaJmRDhP6BKt+vIxQJKHGdYpfomyRppd6l0f/w+Gqi6M6NKh0X+K1Zddae6Cex6/4Kxw9Cd9mN5ye2jjKHoNn1FmsLf8IjYCR3Q3TOzJlB0X+vkeahNNE99xy7hZnHkiQm+Wxiv/n81LB3/Uu2O/e3QNdGLlWfpshZwPhNEsUZJPCOG1wIc6JdOk7ChsNbGzLKyRgXClxpBYMFw03pOvwKFFUhzbJZ2Xo9Gd4GhZ9H+Bor82dbgSe079K93fgYIf+aQ5y4dy/j3GfMvl/BaDSVF9TOft4tBaXtCCfjpAwe6jjvT3cKlEaIK+7watIuZPvajmOpmU2+/FVA37xLYaiua2O3DiIyHHKLljhbu27QlQokdU67gy+XTMaHLLyfXoIZkhs5Mnq3i2LmAki6d1/2LvQMRgcw41/L38/AgMBAAE=";
    final String version;
    final String url;
    final String sha256;
    final int code;
    final long size;
    /**
     * Releases without a "parts" field are treated as a single file.
     */
    final int parts;

    private ReleaseUpdate(JSONObject value) throws Exception {
        version = value.getString("version");
        url = value.getString("url");
        sha256 = value.getString("sha256");
        code = value.getInt("code");
        size = value.getLong("size");
        parts = value.optInt("parts", 1);
        // A version such as "2.10.3" passes and "2.10" fails; size must be 1 to 250,000,000 bytes
        // and parts 1 to 16.
        if (!version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}") || code < 1 ||
                !allowed(new URI(url)) || !sha256.matches("[a-f0-9]{64}") || size < 1 ||
                size > 250_000_000 || parts < 1 || parts > 16)
            throw new IOException("Invalid signed release.");
    }

    static boolean allowed(URI location) {
        // Only the https scheme, the exact host, the default or explicit port 443, and no user
        // info or fragment are accepted.
        return "https".equals(location.getScheme()) && "downloads.vendor.example".equals(location.getHost()) &&
                (location.getPort() == -1 || location.getPort() == 443) &&
                location.getUserInfo() == null && location.getFragment() == null;
    }

    static ReleaseUpdate verify(byte[] body, String artifact, Instant now) throws Exception {
        // The 64 KiB limit is applied before any parsing.
        if (body.length > 64 * 1024) throw new IOException("Update information is too large.");
        JSONObject envelope = new JSONObject(new String(body, "UTF-8"));
        byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(KEY))));
        signature.update(payload);
        // The signature covers the decoded payload bytes exactly as received, before any JSON
        // parsing.
        if (!signature.verify(Base64.getDecoder().decode(envelope.getString("signature"))))
            throw new IOException("The update signature is not trusted.");
        JSONObject document = new JSONObject(new String(payload, "UTF-8"));
        Instant published = Instant.parse(document.getString("publishedUtc"));
        Instant expires = Instant.parse(document.getString("expiresUtc"));
        // Publication may be up to 10 minutes ahead of now to allow for clock skew, and validity
        // may last at most 91 days; for example, a document published now that expires in 92 days
        // is rejected.
        if (document.getInt("schema") != 1 || published.isAfter(now.plusSeconds(600)) ||
                !expires.isAfter(now) || !expires.isAfter(published) ||
                expires.getEpochSecond() - published.getEpochSecond() > 91L * 24L * 60L * 60L)
            throw new IOException("Update information has expired or is invalid. Check the device clock.");
        // A missing artifact entry makes getJSONObject throw.
        return new ReleaseUpdate(document.getJSONObject("releases").getJSONObject(artifact));
    }

    static byte[] fetch(String location, long limit) throws Exception {
        try (Transfer transfer = new Transfer(60_000)) { return fetch(location, limit, transfer); }
    }

    static byte[] fetch(String location, long limit, Transfer transfer) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try { copy(location, output, limit, false, transfer); }
        catch (IOException exception) {
            // Checking first keeps a cancellation or timeout from being retried; reset discards
            // the partial bytes from the failed attempt.
            transfer.check();
            output.reset();
            copy(location, output, limit, true, transfer);
        }
        return output.toByteArray();
    }

    static URI mirror(URI source) throws Exception {
        if (!allowed(source)) throw new IOException("Untrusted update address.");
        // Keeps the raw path and query unchanged, so the mirror is asked for the same resource.
        return new URI("https://mirror.vendor.example" + source.getRawPath() +
                (source.getRawQuery() == null ? "" : "?" + source.getRawQuery()));
    }

    static void copy(String location, OutputStream output, long limit, boolean fallback, Transfer transfer)
            throws Exception {
        transfer.check();
        URI source = new URI(location);
        if (!allowed(source)) throw new IOException("Untrusted update address.");
        HttpURLConnection connection = (HttpURLConnection) (fallback ? mirror(source) : source)
                .toURL().openConnection();
        // With redirects off, the request cannot leave the checked host, and any 3xx response
        // fails the status check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Binding lets the Transfer timer or cancel disconnect a read that is blocked.
        transfer.bind(connection);
        try {
            // An unknown length reports -1 and passes here; the running total below still enforces
            // the limit.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > limit)
                throw new IOException("Update download is unavailable.");
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    transfer.check();
                    total += count;
                    if (total > limit) throw new IOException("Update download is too large.");
                    output.write(buffer, 0, count);
                }
            }
            transfer.check();
        } finally {
            connection.disconnect();
        }
    }

    void download(File target) throws Exception {
        try (Transfer transfer = new Transfer(480_000)) { download(target, transfer); }
    }

    void download(File target, Transfer transfer) throws Exception {
        try { download(target, false, transfer); }
        catch (IOException exception) {
            transfer.check();
            download(target, true, transfer);
        }
    }

    private void download(File target, boolean fallback, Transfer transfer) throws Exception {
        try {
            transfer.check();
            try (OutputStream output = new FileOutputStream(target)) {
                for (int index = 1; index <= parts; index++)
                    copy(parts == 1 ? url : url + String.format(
                            Locale.ROOT, ".part%02d", index), output, size - target.length(), fallback, transfer);
            }
            if (target.length() != size) throw new IOException("Update download is incomplete.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    transfer.check();
                    digest.update(buffer, 0, count);
                }
            }
            StringBuilder result = new StringBuilder();
            for (byte value : digest.digest())
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!result.toString().equals(sha256))
                throw new IOException("The update did not pass verification.");
            transfer.check();
        } catch (Exception exception) {
            // Deletes any partial or unverified file before passing on the failure.
            target.delete();
            throw exception;
        }
    }

    static final class Transfer implements AutoCloseable {
        private final long deadline;
        /**
         * A daemon timer does not keep the JVM alive.
         */
        private final Timer timer = new Timer(true);
        private volatile HttpURLConnection connection;
        private volatile boolean cancelled;
        private volatile boolean expired;

        Transfer(long milliseconds) {
            deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(milliseconds);
            // The timer disconnects the connection to break a blocked read, and check also
            // compares nanoTime in case a check runs before the timer fires.
            timer.schedule(new TimerTask() {
                public void run() { expired = true; disconnect(); }
            }, milliseconds);
        }

        /**
         * Runs under the same lock as disconnect. If cancel happens after check passes, its
         * disconnect waits until this connection is stored and then closes it.
         */
        synchronized void bind(HttpURLConnection value) throws IOException {
            check();
            connection = value;
        }

        private synchronized void disconnect() { if (connection != null) connection.disconnect(); }

        void cancel() { cancelled = true; disconnect(); }
        boolean stopped() { return cancelled || expired; }

        void check() throws IOException {
            // A cancellation is reported in preference to a timeout when both apply.
            if (cancelled || expired || System.nanoTime() >= deadline)
                throw new InterruptedIOException(cancelled ? "Update cancelled."
                        : "Update download timed out. Please try again.");
        }

        /**
         * Stops the timer and drops any connection that is still open.
         */
        public void close() { timer.cancel(); disconnect(); }
    }
}

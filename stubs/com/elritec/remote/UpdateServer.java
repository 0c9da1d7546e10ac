/*
 * Stands in for the update server this machine lacks: the HTTPS hosts downloads.vendor.example and
 * mirror.vendor.example that ReleaseUpdate fetches the signed release record and release files from.
 * Each host listens on port 443 at the address the hosts file (stubs/hosts, -Djdk.net.hosts.file)
 * gives its name and answers GET with the file at <root>/<host name>/<path>, 404 when there is none,
 * so a test can make one host fail and the other answer; each answer is logged to root/requests.log.
 * TLS is the stand-ins' one certificate (HelpRelayStandIn.serverContext, which names both hosts);
 * HelpRelayStandIn.trust() adds it to the JVM's default trust for the run.
 * start() hands back a server already running (from a test or from main on a command line).
 * ReleaseUpdate's embedded signing key has no private half here, so any feed served from here is
 * refused as untrusted.
 */
package com.elritec.remote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

final class UpdateServer {
    static final String[] HOSTS = {"downloads.vendor.example", "mirror.vendor.example"};
    /** Shared by every starter on this machine: root names the served folder. */
    private static final File STATE = new File(System.getProperty("java.io.tmpdir"), "kosmo-update-server");
    /** The running server's folder: each host serves the folder named after it inside this one; requests.log lists answers. */
    final File root;

    private UpdateServer(File root) { this.root = root; }

    /**
     * Serves root on both hosts, or, when the ports are taken by a server that presents this
     * machine's stand-in certificate (started earlier by this or another JVM), returns that one,
     * whose root may differ. Another holder of the ports is waited for, up to 30 seconds.
     */
    static synchronized UpdateServer start(File root) throws Exception {
        SSLContext context = HelpRelayStandIn.serverContext();
        for (int attempt = 0; ; attempt++) {
            List<SSLServerSocket> listeners = new ArrayList<>();
            try {
                for (String host : HOSTS) {
                    SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
                    listeners.add(listener);
                    listener.bind(new InetSocketAddress(InetAddress.getByName(host), 443));
                }
            } catch (BindException busy) {
                for (SSLServerSocket listener : listeners) listener.close();
                if (ours()) return new UpdateServer(new File(new String(Files.readAllBytes(new File(STATE, "root").toPath()), StandardCharsets.UTF_8)));
                if (attempt >= 60) throw busy;
                Thread.sleep(500);
                continue;
            }
            STATE.mkdirs(); Files.write(new File(STATE, "root").toPath(), root.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            UpdateServer server = new UpdateServer(root.getAbsoluteFile());
            for (int index = 0; index < HOSTS.length; index++) {
                SSLServerSocket listener = listeners.get(index); String host = HOSTS[index];
                Thread accepting = new Thread(() -> server.accept(listener, host), "UpdateServer " + host);
                accepting.setDaemon(true); accepting.start();
            }
            return server;
        }
    }

    /** True when the first host completes a TLS handshake presenting the stand-ins' certificate (PinnedSocket's pin check). */
    private static boolean ours() {
        try (Socket raw = new Socket()) {
            raw.connect(new InetSocketAddress(InetAddress.getByName(HOSTS[0]), 443), 2_000); raw.setSoTimeout(2_000);
            String pin = HelpHost.fingerprint((X509Certificate) HelpRelayStandIn.identity().getCertificate("trust"));
            ((SSLSocket) PinnedSocket.factory(pin, null).createSocket(raw, HOSTS[0], 443, false)).startHandshake();
            return true;
        } catch (Exception other) { return false; }
    }

    /** The "host path status" lines of the answers given so far, in order. */
    List<String> requests() throws IOException {
        File log = new File(root, "requests.log");
        return log.isFile() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
    }

    private void accept(SSLServerSocket listener, String host) {
        while (!listener.isClosed()) {
            try {
                Socket connection = listener.accept();
                Thread answering = new Thread(() -> answer(connection, host), "UpdateServer answer");
                answering.setDaemon(true); answering.start();
            } catch (IOException closed) { return; }
        }
    }

    /** Answers one GET with the file and closes the connection; anything else gets 404 or 405. */
    private void answer(Socket connection, String host) {
        try (Socket socket = connection) {
            socket.setSoTimeout(10_000);
            InputStream input = socket.getInputStream();
            String[] request = line(input).split(" ");
            while (!line(input).isEmpty()) { }
            String path = request.length > 1 ? request[1].replaceFirst("\\?.*", "") : "";
            File file = new File(new File(root, host), path);
            boolean found = path.startsWith("/") && !path.contains("..") && file.isFile();
            int status = !"GET".equals(request[0]) ? 405 : found ? 200 : 404;
            byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
            synchronized (UpdateServer.class) {
                Files.write(new File(root, "requests.log").toPath(), (host + " " + path + " " + status + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            OutputStream output = socket.getOutputStream();
            output.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Method Not Allowed")
                    + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            if ("GET".equals(request[0])) output.write(body);
            output.flush();
        } catch (IOException dropped) { }
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int value; (value = input.read()) != '\n'; ) {
            if (value < 0) throw new IOException("The request ended early.");
            if (value != '\r') line.write(value);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    /** java -Djdk.net.hosts.file=stubs/hosts ... com.elritec.remote.UpdateServer <root folder>: serves until killed. */
    public static void main(String[] arguments) throws Exception {
        UpdateServer server = start(new File(arguments.length > 0 ? arguments[0] : "."));
        HelpRelayStandIn.trust();
        System.out.println("Serving " + server.root.getAbsoluteFile() + "/<host>/ at https://" + String.join(", https://", HOSTS)
                + "; trust store " + System.getProperty("javax.net.ssl.trustStore") + " (password " + HelpRelayStandIn.PASSWORD + ").");
        Thread.currentThread().join();
    }
}

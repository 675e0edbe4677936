/*
 * Replacement server for runs and tests on this machine. It stands in for the app's delivery API
 * (the Endpoint base URL, answered by DeliveryApi) and for the three external APIs the app calls:
 * Google Directions and Mapbox Directions v5 (answered by Directions) and OneSignal's REST
 * notifications call (recorded here). start() serves them all over HTTPS on 127.0.0.1 with a
 * self-signed certificate made at run time by the JDK's keytool, opens a CONNECT proxy that tunnels
 * every host to that server, and points this JVM at both through system properties.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each request by its path alone, whatever host the tunnel came through. Directions paths
 * go to Directions, OneSignal's notifications POST is only recorded, and everything else goes to
 * the current DeliveryApi, one request at a time under its lock. reset swaps in a fresh
 * DeliveryApi that shares the same notification list.
 */
public final class ReplacementServer {

    private static final String PASS = "changeit";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static ReplacementServer instance;

    private final List<String> notifications = Collections.synchronizedList(new ArrayList<>());
    private volatile DeliveryApi api = new DeliveryApi(notifications);
    private HttpsServer https;
    private ServerSocket proxy;
    private File pem;

    /** Starts the server and proxy once and sets the JVM properties; later calls return the same one. */
    public static synchronized ReplacementServer start() {
        if (instance == null) {
            try {
                ReplacementServer s = new ReplacementServer();
                s.open();
                instance = s;
            } catch (Exception e) {
                throw new IllegalStateException("replacement server did not start", e);
            }
        }
        return instance;
    }

    /** The pushes sent, oldest first: bodies posted to /api/v1/notifications and nearby-driver requests. */
    public List<String> notifications() {
        return notifications;
    }

    /** Back to the first data with no pushes recorded, so that each test starts alike. */
    public void reset() {
        notifications.clear();
        api = new DeliveryApi(notifications);
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer s = start();
        System.out.println("https 127.0.0.1:" + s.https.getAddress().getPort() + ", CONNECT proxy 127.0.0.1:"
                + s.proxy.getLocalPort() + ", certificate " + s.pem);
        Thread.currentThread().join();
    }

    private void open() throws Exception {
        File dir = Files.createTempDirectory("replacement-server").toFile();
        dir.deleteOnExit();
        File keys = new File(dir, "server.p12"), trust = new File(dir, "trust.p12");
        pem = new File(dir, "server.pem");
        for (File f : new File[]{keys, pem, trust}) f.deleteOnExit();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.meyadelivery.example", "-ext", "SAN=dns:api.meyadelivery.example,"
                        + "dns:maps.googleapis.com,dns:api.mapbox.com,dns:onesignal.com,dns:localhost,ip:127.0.0.1",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        KeyStore ks = KeyStore.getInstance("PKCS12"), ts = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASS.toCharArray());
        }
        // The trust store holds the certificate alone; the PEM copy is for curl --cacert in manual runs.
        Certificate cert = ks.getCertificate("server");
        ts.load(null, null);
        ts.setCertificateEntry("server", cert);
        try (OutputStream out = new FileOutputStream(trust)) {
            ts.store(out, PASS.toCharArray());
        }
        Files.writeString(pem.toPath(), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'})
                .encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread so that its dispatcher thread is a daemon too and never keeps the JVM up.
        daemon(https::start).join();
        proxy = new ServerSocket(0, 50, LOOPBACK);
        daemon(this::acceptTunnels);

        String proxyPort = String.valueOf(proxy.getLocalPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", proxyPort);
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("internet.check.host", "127.0.0.1");
        System.setProperty("internet.check.port", proxyPort);
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        cmd.add("-J-XX:TieredStopAtLevel=1"); // a short-lived JVM starts faster this way
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "replacement-proxy");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the path prefix is matched, so neither Google's key nor Mapbox's access_token
            // is required, though both real services refuse a request that lacks it.
            if (path.startsWith("/maps/api/directions/")) {
                reply = Directions.google(query);
            } else if (path.startsWith("/directions/v5/")) {
                reply = Directions.mapbox(path, query);
            } else if (path.equals("/api/v1/notifications") && method.equals("POST")) {
                notifications.add(text);
                JsonObject o = new JsonObject();
                o.addProperty("id", UUID.randomUUID().toString());
                o.addProperty("recipients", 1);
                reply = new Reply(200, o);
            } else {
                // JSON bodies and form bodies both become one JSON object of fields.
                JsonObject body = new JsonObject();
                if (text.trim().startsWith("{")) body = new JsonParser().parse(text).getAsJsonObject();
                else form(text).forEach(body::addProperty);
                synchronized (api) {
                    reply = api.handle(method, path, query, body);
                }
            }
        } catch (Exception e) {
            reply = Reply.error(400, "BAD_REQUEST", String.valueOf(e));
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private void acceptTunnels() {
        while (true) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers a CONNECT with a tunnel to the HTTPS port, whatever host it names; anything else is closed. */
    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (head.length() < 8192 && !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) return;
            try (Socket server = new Socket(LOOPBACK, https.getAddress().getPort())) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                Thread up = daemon(() -> copy(in, server, client));
                copy(server.getInputStream(), client, server);
                up.join();
            }
        } catch (Exception ignored) {
            // the client or the server went away
        }
    }

    private static void copy(InputStream from, Socket to, Socket other) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                to.close();
                other.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** An HTTP status and a JSON body. */
    static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        static Reply error(int status, String code, String message) {
            JsonObject e = new JsonObject();
            e.addProperty("statusCode", status);
            e.addProperty("name", "Error");
            e.addProperty("code", code);
            e.addProperty("message", message);
            JsonObject o = new JsonObject();
            o.add("error", e);
            return new Reply(status, o);
        }
    }
}

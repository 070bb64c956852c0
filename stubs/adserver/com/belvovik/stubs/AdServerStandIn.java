/*
 * Stand-in for the ad services the SDK talks to: the Belvovik ad server (https://mob.server.example)
 * and the conversion tracker (http://tracker.example/ad/event.php). One HTTP server on loopback
 * serves both, plainly and over TLS with a certificate for mob.server.example made by the JDK's
 * keytool; the SDK's fixed hostnames reach it through the JVM's proxy settings (useAsProxy), with
 * no change to the SDK's code. It picks the ad for the requested zone from a small inventory and
 * records every ad request and conversion with its parameters.
 */
package com.belvovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AdServerStandIn implements Closeable {
    public static final String HTML_ZONE = "123";
    public static final String INTERSTITIAL_ZONE = "456";
    public static final String VIDEO_ZONE = "777";
    public static final String TEST_ZONE = "1252992";

    /** One ad of the inventory. */
    public static final class Ad {
        final String contentType;
        final String body;
        /** Seconds for the HTTP-X-ADS-REFRESH-RATE header; null sends no header */
        final Integer refreshRate;

        public Ad(String contentType, String body, Integer refreshRate) {
            this.contentType = contentType;
            this.body = body;
            this.refreshRate = refreshRate;
        }
    }

    /** A request as the server saw it. */
    public static final class Request {
        public final String host;
        public final String method;
        public final Map<String, String> query;
        public final String body;
        /** Whether it came over TLS */
        public final boolean secure;

        Request(String host, String method, Map<String, String> query, String body, boolean secure) {
            this.host = host;
            this.method = method;
            this.query = query;
            this.body = body;
            this.secure = secure;
        }
    }

    private final Map<String, Ad> inventory = new ConcurrentHashMap<>();
    public final List<Request> adRequests = new CopyOnWriteArrayList<>();
    public final List<Request> conversions = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final HttpsServer secureServer;
    /** Where the JVM asks, with CONNECT, for a tunnel to an https address */
    private final ServerSocket tunnels;
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    private static SSLContext tls;

    public AdServerStandIn() throws IOException {
        putAd(HTML_ZONE, new Ad("text/html; charset=utf-8",
                "<html><body style=\"margin:0\"><a href=\"http://shop.example/offer\""
                        + " onclick=\"mraid.open(this.href);return false;\">Spring sale: 20% off</a></body></html>", 30));
        putAd(INTERSTITIAL_ZONE, new Ad("text/html; charset=utf-8",
                "<html><body><h1>Try Sketch Pro</h1><a href=\"market://details?id=com.belvovik.sketch\">Install</a>"
                        + " <button onclick=\"mraid.close()\">Close</button></body></html>", null));
        putAd(VIDEO_ZONE, new Ad("application/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<VAST version=\"2.0\">\n"
                        + "  <Ad id=\"777\"><InLine><AdSystem>Belvovik</AdSystem><AdTitle>Sketch 'Pro'</AdTitle>\n"
                        + "    <Creatives><Creative><Linear><Duration>00:00:01</Duration>\n"
                        + "      <MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"16\" height=\"16\">"
                        + "http://mob.server.example/media/777.mp4</MediaFile></MediaFiles>\n"
                        + "    </Linear></Creative></Creatives>\n"
                        + "  </InLine></Ad>\n"
                        + "</VAST>\n", 0));
        putAd(TEST_ZONE, new Ad("text/html; charset=utf-8",
                "<html><body><a href=\"http://mob.server.example/test\">Belvovik test ad</a></body></html>", 60));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secureServer.createContext("/", this::handle);
        secureServer.start();
        tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        startDaemon(this::acceptTunnels);
    }

    /** Adds or replaces the ad served for a zone. */
    public void putAd(String zone, Ad ad) {
        inventory.put(zone, ad);
    }

    /** Sends the JVM's HTTP and HTTPS requests, and so the SDK's, to this server, trusting its certificate. */
    public void useAsProxy() throws IOException {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    }

    /** Waits until the server has recorded a conversion, at most the given time. */
    public Request awaitConversion(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (conversions.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return conversions.isEmpty() ? null : conversions.get(0);
    }

    @Override
    public void close() {
        server.stop(0);
        secureServer.stop(0);
        try {
            tunnels.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** The TLS keys and trust of the stand-in: one key pair for mob.server.example, made once. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            Path store = Files.createTempDirectory("adserver").resolve("adserver.p12");
            try {
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
                        "-storepass", new String(STORE_PASSWORD), "-alias", "adserver", "-keyalg", "EC",
                        "-dname", "CN=mob.server.example", "-ext", "SAN=dns:mob.server.example", "-validity", "2")
                        .redirectErrorStream(true).start();
                keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(store)) {
                    keys.load(in, STORE_PASSWORD);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, STORE_PASSWORD);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                tls = context;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    private static void startDaemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() {
        while (!tunnels.isClosed()) {
            try {
                Socket client = tunnels.accept();
                startDaemon(() -> tunnel(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers a CONNECT request, then joins the client's connection to the TLS server. */
    private void tunnel(Socket client) {
        try (Socket in = client; Socket out = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort())) {
            // the request ends with an empty line
            String end = "\r\n\r\n";
            int matched = 0;
            while (matched < end.length()) {
                int b = in.getInputStream().read();
                if (b < 0) {
                    return;
                }
                matched = b == end.charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            startDaemon(() -> {
                try {
                    in.getInputStream().transferTo(out.getOutputStream());
                } catch (IOException closed) {
                    // either side closed
                }
            });
            out.getInputStream().transferTo(in.getOutputStream());
        } catch (IOException closed) {
            // either side closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = parseQuery(uri.getRawQuery());
        Request request = new Request(host, exchange.getRequestMethod(), query, read(exchange.getRequestBody()),
                exchange instanceof HttpsExchange);

        if ("mob.server.example".equals(host) && "/".equals(uri.getPath())) {
            String zone = query.get("zone");
            if (zone == null || !zone.matches("\\d+")) {
                send(exchange, 400, "text/plain", "invalid zone", null);
                return;
            }
            adRequests.add(request);
            Ad ad = inventory.get(zone);
            if (ad == null) {
                // no ad for the zone: an empty answer
                send(exchange, 200, "text/html", "", null);
            } else {
                send(exchange, 200, ad.contentType, ad.body, ad.refreshRate);
            }
        } else if ("tracker.example".equals(host) && "/ad/event.php".equals(uri.getPath())) {
            if (query.get("campaign") == null || query.get("track_id") == null) {
                send(exchange, 400, "text/plain", "campaign and track_id required", null);
                return;
            }
            conversions.add(request);
            send(exchange, 200, "text/plain", "OK", null);
        } else {
            send(exchange, 404, "text/plain", "not found", null);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body, Integer refreshRate)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (refreshRate != null) {
            exchange.getResponseHeaders().set("HTTP-X-ADS-REFRESH-RATE", String.valueOf(refreshRate));
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}

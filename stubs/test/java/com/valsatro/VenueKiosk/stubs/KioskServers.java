/*
 * Stand-in for the two servers that the kiosk talks to and that can't be had here: the update
 * server (api.updates.example) and the loyalty server (app.loyalty-kiosk.example). One HTTPS
 * server on 127.0.0.1:443 answers for both; the test JVM maps both names to 127.0.0.1 with
 * -Djdk.net.hosts.file and trusts this server's self-signed certificate (the keystore that the
 * build makes) with -Djavax.net.ssl.trustStore. A test holds it as a JUnit rule, which starts it
 * before each test and stops it after.
 */
package com.valsatro.VenueKiosk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.rules.ExternalResource;

public class KioskServers extends ExternalResource implements HttpHandler {
    private static final String APK_PATH = "/apk/";

    private HttpsServer server;
    /** Newest version code held for each package, and the APK files by name */
    private final Map<String, Integer> versions = new ConcurrentHashMap<String, Integer>();
    private final Map<String, byte[]> apks = new ConcurrentHashMap<String, byte[]>();
    /** The order JSON of each sale posted to the loyalty server */
    private final List<String> sales = new CopyOnWriteArrayList<String>();
    private volatile boolean available = true;

    @Override
    protected void before() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Holds versionCode of package pkg, whose APK is apk (null: the APK is missing) */
    public void publish(String pkg, int versionCode, byte[] apk) {
        versions.put(pkg, versionCode);
        if (apk != null)
            apks.put(pkg + "-" + versionCode + ".apk", apk);
    }

    /** While unavailable, every request is answered 503 */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public List<String> sales() {
        return sales;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!available) {
            reply(exchange, 503, "unavailable".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && path.equals("/api/command/checkforlatestupdate")) {
            Map<String, String> form = form(exchange);
            Integer newest = versions.get(String.valueOf(form.get("pkgname")));
            String answer = "no update";
            if (newest != null && newest > Integer.parseInt(form.get("version")))
                answer = "have update||https://api.updates.example" + APK_PATH + form.get("pkgname") + "-" + newest + ".apk";
            reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.startsWith(APK_PATH) && apks.containsKey(path.substring(APK_PATH.length()))) {
            reply(exchange, 200, apks.get(path.substring(APK_PATH.length())));
        } else if (method.equals("POST") && path.endsWith("/home/cloversale")) {
            sales.add(form(exchange).get("json"));
            reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for every server the app calls, which can't be had here: the app's own API host
 * (api1/api2.app.example: token-api, v/3 shelter and local, rgeo, hazard, maps tiles, translate,
 * copyright pages), the push host (push.app.example), the municipal CMS hosts named in
 * stations.json (http, POST), the assets hosts (stations.json, thumbnails), Google (directions,
 * elevation, geocode, static map, Person Finder search and write), GSI (elevation, tiles) and the
 * Microsoft token host. One small working replacement that answers from the data files in
 * stubs/server/data, computing each answer from the request.
 *
 * The hosts stay as the code writes them: Surefire's argLine maps them to 127.0.0.1
 * (-Djdk.net.hosts.file=stubs/server/hosts) and trusts this server's certificate
 * (-Djavax.net.ssl.trustStore=target/localserver.p12, made by keytool at build time; the server
 * uses the same key store). It listens on 127.0.0.1:443 (https) and :80 (http) and tells the hosts
 * apart by the Host header. TLS on 443 ends in a small relay (see relay) that hands each request
 * on to the same handlers on a loopback port of their own.
 *
 * API for tests (all static):
 *   start()                 starts the server once per JVM (idempotent; call from @BeforeClass)
 *   deviceTokens()          device tokens enrolled through /token-api/index/..., minus deleted
 *   enrolment(token)        lat, lng, prefecture, city, app, yes of that enrolment
 *   areaIds(), areaIdsToken()  area_ids and device_token of the last POST /token-api/area_ids
 *   personRecords()         PFIF bodies POSTed to Person Finder's api/write
 *   lastCmsParams()         form parameters of the last CMS POST
 *   requests(), clearRequests()     "METHOD host/path?query" of every request served
 * Robolectric loads test classes once per sandbox, so the state lives in a JDK map kept in the
 * system properties and is shared by every copy of this class in the JVM.
 */
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {
    private static final String STATE_KEY = "localserver.state";
    private static final int BIND_WAIT_SECONDS = 600;

    private LocalServer() { }

    // ------------------------------------------------------------------ public API for tests

    /** Starts the server once per JVM; later calls return at once. */
    public static void start() {
        synchronized (System.getProperties()) {
            Map<String, Object> state = state();
            if (state.containsKey("started")) return;
            try {
                File data = dataDir();
                Data.load(data);
                HttpServer https = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
                HttpServer http = HttpServer.create();
                ServerSocket tls = sslContext().getServerSocketFactory().createServerSocket();
                bind(address -> tls.bind(address, 50), 443);
                bind(address -> http.bind(address, 50), 80);
                ExecutorService threads = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "localserver");
                    t.setDaemon(true);
                    return t;
                });
                threads.execute(() -> accept(tls, https.getAddress(), threads));
                for (HttpServer server : new HttpServer[]{https, http}) {
                    server.createContext("/", LocalServer::handle);
                    server.setExecutor(threads);
                    server.start();
                }
                state.put("started", Boolean.TRUE);
            } catch (Exception e) {
                throw new IllegalStateException("LocalServer could not start: " + e, e);
            }
        }
    }

    public static List<String> deviceTokens() {
        synchronized (tokens()) { return new ArrayList<>(tokens().keySet()); }
    }

    public static Map<String, String> enrolment(String token) {
        synchronized (tokens()) {
            Map<String, String> m = tokens().get(token);
            return m == null ? null : new LinkedHashMap<>(m);
        }
    }

    public static List<String> areaIds() {
        return copy(list("areaIds"));
    }

    public static String areaIdsToken() {
        return (String) state().get("areaIdsToken");
    }

    public static List<String> personRecords() {
        return copy(list("personBodies"));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> lastCmsParams() {
        Object o = state().get("cmsParams");
        return o == null ? Collections.emptyMap() : new LinkedHashMap<>((Map<String, List<String>>) o);
    }

    public static List<String> requests() {
        return copy(list("requests"));
    }

    public static void clearRequests() {
        synchronized (list("requests")) { list("requests").clear(); }
    }

    // ------------------------------------------------------------------ shared state

    @SuppressWarnings("unchecked")
    static Map<String, Object> state() {
        synchronized (System.getProperties()) {
            Object o = System.getProperties().get(STATE_KEY);
            if (o == null) {
                o = new ConcurrentHashMap<String, Object>();
                System.getProperties().put(STATE_KEY, o);
            }
            return (Map<String, Object>) o;
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(String key) {
        return (List<Object>) state().computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, String>> tokens() {
        return (Map<String, Map<String, String>>) state().computeIfAbsent("tokens", k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> sessions() {
        return (Map<String, String>) state().computeIfAbsent("sessions", k -> new ConcurrentHashMap<String, String>());
    }

    @SuppressWarnings("unchecked")
    private static List<String> copy(List<Object> l) {
        synchronized (l) { return new ArrayList<>((List<String>) (List<?>) l); }
    }

    // ------------------------------------------------------------------ setup

    private interface Binder {
        void bind(InetSocketAddress address) throws IOException;
    }

    private static void bind(Binder server, int port) throws Exception {
        long until = System.currentTimeMillis() + BIND_WAIT_SECONDS * 1000L;
        while (true) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", port));
                return;
            } catch (BindException e) {
                // Another test JVM (another worktree) holds the port: wait for it to end.
                if (System.currentTimeMillis() > until) throw e;
                System.err.println("LocalServer: port " + port + " is held by another test run; waiting for it to end");
                Thread.sleep(2000);
            }
        }
    }

    static File baseDir() {
        String base = System.getProperty("basedir");
        if (base != null && new File(base, "stubs/server/data").isDirectory()) return new File(base);
        return new File(System.getProperty("user.dir"));
    }

    private static File dataDir() throws IOException {
        File dir = new File(baseDir(), "stubs/server/data");
        if (!dir.isDirectory()) throw new IOException("no data folder " + dir);
        return dir;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore",
                new File(baseDir(), "target/localserver.p12").getPath());
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "localserver").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // The JDK's TLS, its classes initialised now: once Robolectric has put Conscrypt first
        // among the providers they can no longer start (Conscrypt's EC parameters refuse the JDK's
        // curve list). If that has already happened, Conscrypt's TLS serves instead.
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } catch (Throwable e) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        }
    }

    private static void accept(ServerSocket tls, InetSocketAddress handlers, ExecutorService threads) {
        while (true) {
            try {
                Socket client = tls.accept();
                threads.execute(() -> relay(client, handlers, threads));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The JDK's HttpServer answers 400 to a request line that java.net.URI can't parse, and the
     * Google static map URL carries a raw '|', which Google's servers take. So each TLS connection
     * is handed on here with such characters of its request line percent-encoded. Both heads get
     * "Connection: close" first, so that the connection carries that one request and no later
     * request line passes unseen.
     */
    private static void relay(Socket client, InetSocketAddress handlers, ExecutorService threads) {
        try (Socket c = client; Socket inner = new Socket(handlers.getAddress(), handlers.getPort())) {
            InputStream in = c.getInputStream();
            OutputStream toInner = inner.getOutputStream();
            StringBuilder line = new StringBuilder();
            for (char ch : headLine(in).toCharArray()) {
                line.append("\"<>\\^`{|}".indexOf(ch) >= 0 ? String.format("%%%02X", (int) ch) : String.valueOf(ch));
            }
            toInner.write((line + "\r\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
            threads.execute(() -> {
                try {
                    in.transferTo(toInner);
                } catch (IOException ignored) {
                    // The handlers have answered and closed.
                }
            });
            InputStream fromInner = inner.getInputStream();
            OutputStream out = c.getOutputStream();
            out.write((headLine(fromInner) + "\r\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
            fromInner.transferTo(out);
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    /** The first line of a head, without its line end. */
    private static String headLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    // ------------------------------------------------------------------ dispatch

    private static void handle(HttpExchange ex) throws IOException {
        Request req = new Request(ex);
        list("requests").add(req.method + " " + req.host + req.path + (req.query == null ? "" : "?" + req.query));
        Response res;
        try {
            res = route(req);
        } catch (Exception e) {
            e.printStackTrace();
            res = Response.text(500, "error: " + e);
        }
        if (res == null) res = Response.text(404, "not found: " + req.host + req.path);
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            headerMap(ex.getResponseHeaders()).computeIfAbsent(h.getKey(), k -> new ArrayList<>()).add(h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", res.contentType);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static Response route(Request req) throws Exception {
        String host = req.host;
        if (host.endsWith("app.example") && (host.startsWith("api") || host.startsWith("push")
                || host.startsWith("substitute") || host.startsWith("mock"))) {
            return Api.handle(req);
        }
        if (host.equals("assets.example") || host.equals("staging-assets.example")
                || host.equals("asset.app.example") || host.equals("test-asset.app.example")) {
            return Assets.handle(req);
        }
        if (Data.cmsHosts().contains(host)) return Cms.handle(req);
        if (host.equals("maps.googleapis.com") || host.equals("maps.google.co.jp")) return Google.handle(req);
        if (host.equals("www.google.org") || host.equals("google.org")) return PersonFinder.handle(req);
        if (host.endsWith("gsi.go.jp")) return Google.handleGsi(req);
        if (host.equals("api.cognitive.microsoft.com") && req.path.equals("/sts/v1.0/issueToken")) {
            return Response.text(200, Long.toHexString(Double.doubleToLongBits(Math.random())));
        }
        return null;
    }

    // ------------------------------------------------------------------ request / response

    static final class Request {
        final String method;
        final String host;
        final String path;
        final String query;
        final byte[] body;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final String cookie;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase();
            host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            body = readAll(ex.getRequestBody());
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            parseForm(query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.contains("form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = decode(i < 0 ? pair : pair.substring(0, i));
                String v = i < 0 ? "" : decode(pair.substring(i + 1));
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        String param(String name) {
            List<String> l = params.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        List<String> params(String name) {
            List<String> l = params.get(name);
            return l == null ? Collections.emptyList() : l;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The path's segments after the first one equal to start (start itself left out). */
        List<String> segmentsAfter(String start) {
            String[] all = path.split("/", -1);
            List<String> out = new ArrayList<>();
            boolean on = false;
            for (String s : all) {
                if (on) out.add(s);
                else if (s.equals(start)) on = true;
            }
            return out;
        }

        /** The segment after the first segment named key, or null. */
        String segment(String key) {
            List<String> l = segmentsAfter(key);
            return l.isEmpty() ? null : l.get(0);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static final class Response {
        int status;
        String contentType;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(JsonElement e) {
            return new Response(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String s) {
            return new Response(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Response html(String s) {
            return new Response(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Response xml(int status, String s) {
            return new Response(status, "application/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Response png(String seed) {
            return new Response(200, "image/png", Png.solid(seed));
        }

        /** A one-page PDF (A4) that shows the given ASCII text, for the documents a municipal site links. */
        static Response pdf(String text) {
            String stream = "BT /F1 18 Tf 72 770 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
            String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + stream.length() + ">>\nstream\n" + stream + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < objects.length; i++) {
                xref.append(String.format("%010d 00000 n \n", pdf.length()));
                pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
            }
            int start = pdf.length();
            pdf.append(xref).append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
            return new Response(200, "application/pdf", pdf.toString().getBytes(StandardCharsets.US_ASCII));
        }

        static Response file(File f, String type) throws IOException {
            if (!f.isFile()) return null;
            return new Response(200, type, Files.readAllBytes(f.toPath()));
        }
    }

    static JsonElement parse(String s) {
        return JsonParser.parseString(s);
    }

    /**
     * The headers' own map: Headers would spell every name "Set-cookie", and the app looks up
     * "Set-Cookie" as servers spell it (needs --add-opens jdk.httpserver/com.sun.net.httpserver).
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> headerMap(Headers headers) throws IOException {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            return (Map<String, List<String>>) map.get(headers);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

}

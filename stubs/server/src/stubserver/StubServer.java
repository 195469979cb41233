/*
 * A replacement for the real file-sharing server that the app talks to, for tests and tries on
 * this machine only. It is written on the JDK alone (com.sun.net.httpserver.HttpsServer) from the
 * calls the app's code makes, keeps real in-memory state, and is no part of the app.
 *
 * Build and start it by itself (from the project root):
 *     stubs/server/run.sh --port 8443 --users stubs/server/users.properties [--seed DIR]
 * which runs
 *     javac -d stubs/server/target/classes stubs/server/src/stubserver/*.java
 *     java -Dstubserver.tlsDir=stubs/server/target/tls -cp stubs/server/target/classes \
 *          stubserver.StubServer --port 8443 --users stubs/server/users.properties
 * Other options: --seed DIR (copied into the first user's My Files), --branding DIR (served as
 * the branding ZIP), --lool (online editing on), --no-comments (commenting off),
 * --web-sign-in (sign-in through the server's own web page), --force-pin (the mobile app policy
 * requires a passcode), --port-file FILE (the port is written there, useful with --port 0), --quiet.
 *
 * In-process (tests): add stubs/server/src to the test sources, then
 *     StubServer.useTrustStore();   // sets javax.net.ssl.trustStore* for this JVM
 *     StubServer s = StubServer.start(0, Paths.get("stubs/server/users.properties"), null);
 *     ... the app logs in at "localhost:" + s.getPort() ...
 *     s.stop();
 *
 * TLS: TLS 1.2 only, with a self-signed certificate for localhost (SAN DNS:localhost
 * only) made with keytool on first use; trustStore() gives the trust store to point the
 * app's JVM at (PKCS12, password "changeit").
 */
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import stubserver.Store.ApiError;
import stubserver.Store.Principal;

public final class StubServer {

    static {
        // Answers go out at once (no Nagle delay on the small writes of each exchange).
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private final Store store = new Store();
    private final Api api = new Api(store, this);
    private final Instant startTime = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    private HttpsServer http;
    private ExecutorService executor;
    private String productName;
    private volatile boolean loolEnabled;
    private volatile boolean commentingAllowed = true;
    private volatile boolean forcePinCode;
    private volatile Path brandingDir;
    private volatile boolean log;
    private volatile String openInApps = "all";
    private volatile List<String> openInWhiteList = List.of();
    private volatile boolean webSignIn;
    private final AtomicInteger answered = new AtomicInteger();
    private int lastPort;
    /** Web sign-in: one-time codes from the sign-in page, and the tokens they are traded for. */
    private final Map<String, Principal> signInCodes = new ConcurrentHashMap<>();
    private final Map<String, Principal> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String applianceVersion = "4.0.0";

    private StubServer() {
    }

    // =================================================================================
    // Public API for tests and the start script
    // =================================================================================

    /**
     * Starts a server on localhost. Port 0 takes a free port. Users and passwords come from
     * usersFile (lines user=password); seedDirOrNull, if given, is copied into the first user's
     * My Files.
     */
    public static StubServer start(int port, Path usersFile, Path seedDirOrNull) throws IOException {
        StubServer s = new StubServer();
        s.loadUsers(usersFile);
        s.productName = findProductName(usersFile);
        if (seedDirOrNull != null) {
            List<Principal> users = s.store.users();
            if (users.isEmpty()) {
                throw new IOException("no users to seed");
            }
            s.seed(users.get(0).name, seedDirOrNull);
        }
        s.listen(port);
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address the app's login screen takes: "https://localhost:PORT". */
    public String baseUrl() {
        return "https://localhost:" + getPort();
    }

    public void stop() {
        if (http != null) {
            lastPort = getPort();
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Listens again on the port it had, with the state it had: a server back after an outage. */
    public void restart() throws IOException {
        if (http == null) {
            listen(lastPort);
        }
    }

    /** Makes the TLS stores if needed and returns the trust store that holds the certificate. */
    public static Path trustStore() throws IOException {
        return Tls.ensureStores().resolve(Tls.TRUST_STORE);
    }

    public static String trustStorePassword() {
        return Tls.PASSWORD;
    }

    /** Points this JVM's default trust (javax.net.ssl.trustStore*) at the server's trust store. */
    public static Path useTrustStore() throws IOException {
        Path ts = trustStore();
        System.setProperty("javax.net.ssl.trustStore", ts.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", Tls.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return ts;
    }

    /** Copies a folder of this machine into a user's My Files. */
    public void seed(String userName, Path dir) throws IOException {
        Principal u = store.user(userName);
        if (u == null) {
            throw new IOException("no such user " + userName);
        }
        if (!Files.isDirectory(dir)) {
            throw new IOException("seed folder not found: " + dir);
        }
        store.importTree(u, u.myFiles, dir);
    }

    /** Maps a folder of this machine in as a net folder, which every user sees under Net Folders. */
    public void addNetFolder(String name, Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            throw new IOException("net folder not found: " + dir);
        }
        Store.Node folder = store.addNetFolder(name);
        store.importTree(folder.owner, folder, dir);
    }

    /** Marks a registered device for a remote wipe, as an administrator would. */
    public boolean scheduleWipe(String deviceId) {
        return store.scheduleWipe(deviceId);
    }

    /** The share notifications that would have been mailed, as "to: subject" lines. */
    public List<String> notifications() {
        List<String> out = new ArrayList<>();
        for (Store.Notification n : store.outbox()) {
            out.add(n.to + ": " + n.subject);
        }
        return out;
    }

    public void setLoolEnabled(boolean on) {
        loolEnabled = on;
    }

    public void setCommentingAllowed(boolean on) {
        commentingAllowed = on;
    }

    /** Whether the mobile app policy requires a passcode (PIN) on the device. */
    public void setForcePinCode(boolean on) {
        forcePinCode = on;
    }

    /** A folder whose files are served as the branding ZIP; null for none. */
    public void setBrandingDir(Path dir) {
        brandingDir = dir;
    }

    public void setLogging(boolean on) {
        log = on;
    }

    /**
     * The mobile app policy for opening files in other apps: "all", "none", or "selected" with
     * the packages that may open them.
     */
    public void setOpenInApps(String mode, String... packages) {
        openInApps = mode;
        openInWhiteList = List.of(packages);
    }

    /** How many requests the server has answered so far. */
    public int answered() {
        return answered.get();
    }

    /** Changes a user's password, as an administrator would; the old one is refused from then on. */
    public void setPassword(String userName, String password) {
        synchronized (store) {
            Principal u = store.user(userName);
            if (u == null) {
                throw new IllegalArgumentException("no such user " + userName);
            }
            u.password = password;
        }
    }

    /**
     * Web sign-in on: the first call (GET /rest without a token) is redirected to the server's own
     * sign-in page, /oauth2/grant, which hands back a one-time code that /rest?code= trades for a
     * token (header OAuthorization); calls carry that token instead of the password. The page is
     * addressed by the loopback IP, as an identity provider on another host would be.
     */
    public void setWebSignIn(boolean on) {
        webSignIn = on;
    }

    /** The server version that release_info reports (an older server lacks some features). */
    public void setApplianceVersion(String version) {
        applianceVersion = version;
    }

    // ---- read by Api ----

    Instant startTime() {
        return startTime;
    }

    String productName() {
        return productName;
    }

    boolean loolEnabled() {
        return loolEnabled;
    }

    boolean commentingAllowed() {
        return commentingAllowed;
    }

    boolean forcePinCode() {
        return forcePinCode;
    }

    String applianceVersion() {
        return applianceVersion;
    }

    Path brandingDir() {
        return brandingDir;
    }

    String openInApps() {
        return openInApps;
    }

    List<String> openInWhiteList() {
        return openInWhiteList;
    }

    // =================================================================================
    // Settings
    // =================================================================================

    private void loadUsers(Path usersFile) throws IOException {
        for (String raw : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new IOException("bad line in " + usersFile + ": " + line);
            }
            store.addUser(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        if (store.users().isEmpty()) {
            throw new IOException("no users in " + usersFile);
        }
    }

    private static final Pattern PRODUCT_CHECK =
            Pattern.compile("getProductName\\(\\)\\s*\\.equals\\(\\s*\"([^\"]*)\"\\s*\\)");

    /**
     * The product name that the release info answers with. It is the name the app's own code
     * compares the release info against, so it is read from there (the app's src/main/java,
     * found from the working folder or from the users file's folder upwards); the system
     * property stubserver.productName overrides it.
     */
    static String findProductName(Path usersFile) {
        String p = System.getProperty("stubserver.productName");
        if (p != null && !p.isEmpty()) {
            return p;
        }
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        if (usersFile != null) {
            starts.add(usersFile.toAbsolutePath().getParent());
        }
        for (Path start : starts) {
            for (Path d = start; d != null; d = d.getParent()) {
                Path src = d.resolve("src").resolve("main").resolve("java");
                if (Files.isDirectory(src)) {
                    String found = scanForProductName(src);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        System.err.println("stubserver: the app's product name check was not found;"
                + " set -Dstubserver.productName");
        return "unknown";
    }

    private static String scanForProductName(Path src) {
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path f : (Iterable<Path>) walk.filter(x -> x.toString().endsWith(".java"))::iterator) {
                String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                if (!text.contains("getProductName()")) {
                    continue;
                }
                Matcher m = PRODUCT_CHECK.matcher(text);
                if (m.find()) {
                    return m.group(1);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    // =================================================================================
    // HTTP
    // =================================================================================

    private void listen(int port) throws IOException {
        final SSLContext ctx;
        try {
            ctx = Tls.serverContext();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS set-up failed", e);
        }
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ctx.getDefaultSSLParameters();
                p.setProtocols(new String[] {"TLSv1.2"});
                p.setNeedClientAuth(false);
                params.setSSLParameters(p);
            }
        });
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        Api.Response r;
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // One request at a time works on the state, so a listing never sees half a change.
            synchronized (store) {
                r = route(ex, path, body);
            }
        } catch (ApiError e) {
            r = Api.Response.json(e.status, Json.obj("code", e.code, "message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = Api.Response.json(500, Json.obj("code", "UNKNOWN_ERROR", "message", String.valueOf(e)));
        }
        if (log) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
        }
        try {
            send(ex, r);
        } finally {
            ex.close();
            answered.incrementAndGet();
        }
    }

    private Api.Response route(HttpExchange ex, String path, byte[] body) {
        if (path.startsWith("/link/")) {
            String[] seg = path.substring(6).split("/");
            return api.publicLink(seg[0], seg.length > 1 ? seg[1] : "");
        }
        if (webSignIn && path.equals("/oauth2/grant")) {
            return signInPage(ex, body);
        }
        boolean rest = path.equals("/rest") || path.startsWith("/rest/");
        boolean view = path.equals("/ssf/s/viewFile");
        boolean report = path.startsWith("/report/");
        if (!rest && !view && !report) {
            return Api.Response.json(404, Json.obj("code", "BAD_INPUT", "message", "No such resource."));
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        Principal u;
        if (webSignIn) {
            u = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("OAuthorization")));
            if (u == null && path.equals("/rest")) {
                String code = first(Api.parseQuery(rawQuery), "code");
                return code.isEmpty() ? signInRedirect(ex) : tradeCode(code);
            }
        } else {
            u = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        }
        if (u == null) {
            Api.Response r = Api.Response.json(401,
                    Json.obj("code", "BAD_CREDENTIALS", "message", "Wrong user name or password."));
            r.headers.put("WWW-Authenticate", "Basic realm=\"stub server\", charset=\"UTF-8\"");
            return r;
        }
        if (view) {
            return api.viewFile(u, Api.parseQuery(rawQuery));
        }
        if (report) {
            return api.report(u, path.substring(8));
        }
        Api.Request rq = new Api.Request();
        rq.method = ex.getRequestMethod().toUpperCase();
        rq.path = path.substring(5);
        if (rq.path.endsWith("/")) {
            rq.path = rq.path.substring(0, rq.path.length() - 1);
        }
        rq.rawQuery = rawQuery;
        rq.query = Api.parseQuery(rawQuery);
        rq.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        rq.ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
        rq.body = body;
        rq.user = u;
        return api.handle(rq);
    }

    // ---- web sign-in ----

    private Api.Response signInRedirect(HttpExchange ex) {
        String back = "https://" + ex.getRequestHeaders().getFirst("Host") + "/rest";
        Api.Response r = Api.Response.empty(302);
        r.headers.put("Location", "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + getPort() + "/oauth2/grant?response_type=code&client_id=android&redirect_uri="
                + encode(back) + "&state=" + newSecret());
        return r;
    }

    /** GET shows the sign-in form; POST checks the user name and password and goes back with a code. */
    private Api.Response signInPage(HttpExchange ex, byte[] body) {
        Map<String, List<String>> q = Api.parseQuery(ex.getRequestURI().getRawQuery());
        String message = "";
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            q = Api.parseQuery(new String(body, StandardCharsets.UTF_8));
            Principal u = store.authenticate(first(q, "Ecom_User_ID"), first(q, "Ecom_Password"));
            String back = first(q, "redirect_uri");
            if (u != null && back.startsWith("https://")) {
                String code = newSecret();
                signInCodes.put(code, u);
                Api.Response r = Api.Response.empty(302);
                r.headers.put("Location", back + "?code=" + code + "&state=" + encode(first(q, "state")));
                return r;
            }
            message = "<p>Wrong user name or password.</p>";
        }
        String html = "<html><body><form method=\"post\" action=\"/oauth2/grant\">" + message
                + "<input id=\"Ecom_User_ID\" name=\"Ecom_User_ID\" value=\"" + esc(first(q, "Ecom_User_ID")) + "\">"
                + "<input type=\"password\" name=\"Ecom_Password\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(first(q, "redirect_uri")) + "\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + esc(first(q, "state")) + "\">"
                + "<button name=\"loginButton2\">Sign in</button></form></body></html>";
        Api.Response r = Api.Response.empty(200);
        r.contentType = "text/html; charset=utf-8";
        r.body = html.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** /rest?code=: a code from the sign-in page, used once, becomes a token for later calls. */
    private Api.Response tradeCode(String code) {
        Principal u = signInCodes.remove(code);
        if (u == null) {
            return Api.Response.json(401, Json.obj("code", "BAD_CREDENTIALS", "message", "Unknown code."));
        }
        String token = newSecret();
        tokens.put(token, u);
        Api.Response r = Api.Response.json(200, api.rootDocument());
        r.headers.put("OAuthorization", token);
        return r;
    }

    private String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String first(Map<String, List<String>> q, String name) {
        List<String> v = q.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private Principal authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return store.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
    }

    private static void send(HttpExchange ex, Api.Response r) throws IOException {
        Headers h = ex.getResponseHeaders();
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            h.set(e.getKey(), e.getValue());
        }
        if (r.contentType != null) {
            h.set("Content-Type", r.contentType);
        }
        boolean noBody = r.status == 204 || r.status == 304 || r.body == null || r.body.length == 0
                || ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
    }

    // =================================================================================
    // Command line
    // =================================================================================

    public static void main(String[] args) throws Exception {
        int port = -1;
        Path users = null;
        Path seed = null;
        Path branding = null;
        Path portFile = null;
        boolean lool = false;
        boolean comments = true;
        boolean forcePin = false;
        boolean quiet = false;
        boolean webSignIn = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--users": users = Paths.get(args[++i]); break;
                case "--seed": seed = Paths.get(args[++i]); break;
                case "--branding": branding = Paths.get(args[++i]); break;
                case "--port-file": portFile = Paths.get(args[++i]); break;
                case "--lool": lool = true; break;
                case "--no-comments": comments = false; break;
                case "--force-pin": forcePin = true; break;
                case "--quiet": quiet = true; break;
                case "--web-sign-in": webSignIn = true; break;
                default:
                    usage("unknown option " + a);
            }
        }
        if (port < 0 || users == null) {
            usage("--port and --users are required");
        }
        StubServer s = start(port, users, seed);
        s.setLoolEnabled(lool);
        s.setCommentingAllowed(comments);
        s.setForcePinCode(forcePin);
        s.setBrandingDir(branding);
        s.setLogging(!quiet);
        s.setWebSignIn(webSignIn);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        if (portFile != null) {
            Files.write(portFile, String.valueOf(s.getPort()).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("stub server listening on " + s.baseUrl());
        System.out.println("trust store: " + trustStore() + " (PKCS12, password " + Tls.PASSWORD + ")");
        System.out.flush();
        synchronized (StubServer.class) {
            while (true) {
                StubServer.class.wait();
            }
        }
    }

    private static void usage(String why) {
        System.err.println("stubserver: " + why);
        System.err.println("usage: StubServer --port N --users FILE [--seed DIR] [--branding DIR]"
                + " [--lool] [--no-comments] [--web-sign-in] [--force-pin] [--port-file FILE] [--quiet]");
        System.exit(2);
    }
}

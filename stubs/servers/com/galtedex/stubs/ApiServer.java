// Stand-in for the app's API server (BuildConfig.API_BASE_URL), not the real one: a small HTTPS server on
// loopback with a self-signed certificate made by keytool at start, serving every /v1/ path that YueApi
// and AccountManager call from stubs/servers/catalog.json, and the stream stubs/servers/sample.mp4.
// The SMS code of a login is printed on stdout. Use it as a library (start/baseUrl/stop) or run main.
package com.galtedex.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ApiServer {
    private static final String PREFIX = "/app-api";
    private static final char[] PASS = "stand-in".toCharArray();
    /** Every episode streams sample.mp4, so every episode lasts as long as it does. */
    private static final long SAMPLE_MS = 30_000;
    private static final int HISTORY_PAGE = 50;
    private static final List<Object> QUALITIES = List.of(
        Json.obj("id", "auto", "label", "自动"), Json.obj("id", "720p", "label", "高清 720P"), Json.obj("id", "480p", "label", "标清 480P"));
    private static KeyStore keys;

    /** Lifetimes; tests may shorten them. */
    public volatile Duration accessTokenTtl = Duration.ofDays(7);
    public volatile Duration mediaTokenTtl = Duration.ofMinutes(10);
    public volatile Duration sessionTtl = Duration.ofHours(2);
    public volatile int smsCooldownSeconds = 60;

    private final HttpsServer server;
    private final ExecutorService pool;
    private final List<Map<String, Object>> genres;
    private final List<Map<String, Object>> catalog;
    private final Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
    private final byte[] video;
    private final Instant started = Instant.now();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong requestIds = new AtomicLong();
    private final List<String> requests = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Set<String> eventIds = new HashSet<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> members = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Long> smsSentAt = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Playback> sessions = new HashMap<>();
    private final Map<String, Media> mediaTokens = new HashMap<>();
    private final Map<String, Viewing> viewings = new HashMap<>();
    private final Map<String, String> clientViews = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Map<String, Object>>> history = new HashMap<>();
    private int cursorVersion = 1;

    private record Account(String userKey, String userId, String phone, Instant expiresAt) {}
    private record Playback(String id, String seriesId, String episodeId, String quality, String viewingId, Instant expiresAt) {}
    private record Media(String sessionId, Instant expiresAt) {}
    private static final class Challenge {
        final String phone, code; final Instant expiresAt; int attempts;
        Challenge(String phone, String code, Instant expiresAt) { this.phone = phone; this.code = code; this.expiresAt = expiresAt; }
    }
    private static final class Viewing {
        final String userKey, seriesId, episodeId; long lastSequence = -1;
        Viewing(String userKey, String seriesId, String episodeId) { this.userKey = userKey; this.seriesId = seriesId; this.episodeId = episodeId; }
    }
    /** A failure reply: {"code": ..., "requestId": ...} with this HTTP status. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final String code; final Integer retryAfter;
        Fail(int status, String code) { this(status, code, null); }
        Fail(int status, String code, Integer retryAfter) { super(code); this.status = status; this.code = code; this.retryAfter = retryAfter; }
    }

    // ---- public API -------------------------------------------------------------------------------

    /** Starts the stand-in on loopback; port 0 takes any free port. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("API stand-in failed to start", e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** For example https://localhost:PORT/app-api; the app calls baseUrl + "/v1/...". */
    public String baseUrl() { return "https://localhost:" + port() + PREFIX; }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Makes this JVM's HttpsURLConnection (and the default SSLContext) trust the stand-in's certificate. */
    public static void installTrust() {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stand-in", keyStore().getCertificate("stand-in"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            SSLContext.setDefault(ctx);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every request seen, in order, as "METHOD /path?query". */
    public synchronized List<String> requests() { return List.copyOf(requests); }

    /** The last SMS code sent to this phone (also printed on stdout), or null. */
    public synchronized String lastSmsCode(String phone) { return lastCodes.get(normalizePhone(phone)); }

    /** Activity events accepted so far (the objects the app uploaded). */
    public synchronized List<Map<String, Object>> events() { return List.copyOf(events); }

    /** Test hooks: make issued stream links answer 410, make sessions unrefreshable, change rights, reject old cursors. */
    public synchronized void expireMediaTokens() { mediaTokens.replaceAll((k, m) -> new Media(m.sessionId(), Instant.EPOCH)); }
    public synchronized void expirePlaybackSessions() {
        sessions.replaceAll((k, p) -> new Playback(p.id(), p.seriesId(), p.episodeId(), p.quality(), p.viewingId(), Instant.EPOCH));
    }
    public synchronized void setRightsStatus(String seriesId, String status) { byId.get(seriesId).put("rights", status); }
    public synchronized void invalidateCursors() { cursorVersion++; }

    public static void main(String[] args) {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("API stand-in listening: " + api.baseUrl() + "  (self-signed certificate for localhost)");
    }

    // ---- set-up -----------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private ApiServer(int port) throws Exception {
        Path dir = stubDir();
        Map<String, Object> root = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("catalog.json")));
        genres = (List<Map<String, Object>>) root.get("genres");
        catalog = (List<Map<String, Object>>) root.get("series");
        catalog.forEach(s -> byId.put((String) s.get("id"), s));
        Path sample = dir.resolve("sample.mp4");
        video = Files.exists(sample) ? Files.readAllBytes(sample) : null;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** stubs/servers, from -Dgaltedex.stubDir or found upwards from the working directory. */
    private static Path stubDir() {
        String configured = System.getProperty("galtedex.stubDir");
        if (configured != null) return Paths.get(configured);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            if (Files.exists(d.resolve("stubs/servers/catalog.json"))) return d.resolve("stubs/servers");
        }
        throw new IllegalStateException("stubs/servers/catalog.json not found; set -Dgaltedex.stubDir");
    }

    /** One self-signed key per JVM for CN=localhost, SAN localhost and 127.0.0.1, made by keytool in a temp dir. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keys != null) return keys;
        Path dir = Files.createTempDirectory("api-stand-in-tls");
        Path file = dir.resolve("stand-in.p12");
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        Process p = new ProcessBuilder(Files.exists(keytool) ? keytool.toString() : "keytool", "-genkeypair", "-alias", "stand-in",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-validity", "30", "-storetype", "PKCS12", "-keystore", file.toString(),
            "-storepass", new String(PASS), "-keypass", new String(PASS)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) { ks.load(in, PASS); }
        Files.delete(file);
        Files.delete(dir);
        return keys = ks;
    }

    // ---- dispatch ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String requestId = "req_" + Long.toHexString(started.toEpochMilli()) + "_" + requestIds.incrementAndGet();
        URI uri = ex.getRequestURI();
        synchronized (this) { requests.add(ex.getRequestMethod() + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())); }
        Headers h = ex.getResponseHeaders();
        h.set("X-Request-Id", requestId);
        h.set("Link", "<" + baseUrl() + "/source>; rel=\"source\"");
        try {
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            if (!path.startsWith(PREFIX + "/")) throw new Fail(404, "NOT_FOUND");
            path = path.substring(PREFIX.length());
            if (path.startsWith("/media/")) media(ex, path, q);
            else if (path.startsWith("/covers/") && path.endsWith(".png")) cover(ex, path.substring(8, path.length() - 4));
            else if (path.equals("/source")) send(ex, 200, "text/plain; charset=utf-8", ("This is a stand-in for the app's API server, not the real one.\n"
                + "Its source is stubs/servers/com/galtedex/stubs/ApiServer.java in the app's project.\n").getBytes(UTF_8));
            else if (path.startsWith("/v1/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                Object data;
                synchronized (this) { data = api(ex.getRequestMethod(), path.substring(4), q, ex.getRequestHeaders().getFirst("Authorization"), body); }
                send(ex, 200, "application/json; charset=utf-8", Json.write(Json.obj("data", data)).getBytes(UTF_8));
            } else throw new Fail(404, "NOT_FOUND");
        } catch (Fail f) {
            if (f.retryAfter != null) h.set("Retry-After", String.valueOf(f.retryAfter));
            send(ex, f.status, "application/json; charset=utf-8", Json.write(Json.obj("code", f.code, "requestId", requestId)).getBytes(UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", Json.write(Json.obj("code", "SERVER_UNAVAILABLE", "requestId", requestId)).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) { ex.sendResponseHeaders(status, -1); return; }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private Object api(String method, String path, Map<String, String> q, String auth, String body) {
        String[] p = path.split("/");
        switch (path) {
            case "home": need(method, "GET"); return home(q);
            case "genres": need(method, "GET"); return Json.obj("items", genres);
            case "series": need(method, "GET"); return seriesList(q);
            case "rankings": need(method, "GET"); return rankings(q.get("type"));
            case "search": need(method, "GET"); return search(q);
            case "search/suggest": need(method, "GET"); return suggest(q.getOrDefault("q", ""));
            case "playback-sessions": need(method, "POST"); return playback(account(auth), object(body));
            case "auth/guest": need(method, "POST"); return issue(new Account("guest_" + hex(8), null, null, Instant.now().plus(accessTokenTtl)));
            case "auth/sms": need(method, "POST"); account(auth); return sms(object(body));
            case "auth/login": need(method, "POST"); return login(object(body));
            case "auth/logout": need(method, "POST"); account(auth); tokens.remove(bearer(auth)); return Json.obj("loggedOut", true);
            case "me/history": need(method, "GET"); return history(account(auth), q.getOrDefault("offset", "0"));
            case "activity/events": need(method, "POST"); return activityEvents(account(auth), body);
            case "activity/playback": need(method, "POST"); return activityPlayback(account(auth), object(body));
            default:
        }
        if (p.length == 2 && p[0].equals("series")) { need(method, "GET"); return seriesJson(series(p[1]), true); }
        if (p.length == 3 && p[0].equals("playback-sessions") && p[2].equals("refresh")) { need(method, "POST"); account(auth); return refresh(p[1]); }
        throw new Fail(404, "NOT_FOUND");
    }

    private static void need(String method, String expected) { if (!method.equals(expected)) throw new Fail(405, "METHOD_NOT_ALLOWED"); }

    // ---- catalogue ------------------------------------------------------------------------------

    private Map<String, Object> home(Map<String, String> q) {
        // Recommendations take the genres in turn, each genre's series by plays, so every page is a mix.
        Map<Object, List<Map<String, Object>>> perGenre = catalog.stream().filter(s -> !Boolean.TRUE.equals(s.get("featured")))
            .sorted(by("plays").reversed()).collect(Collectors.groupingBy(s -> mainGenre(s), LinkedHashMap::new, Collectors.toList()));
        List<Map<String, Object>> mixed = new ArrayList<>();
        for (int i = 0; mixed.size() < catalog.size() && i < catalog.size(); i++) {
            for (List<Map<String, Object>> l : perGenre.values()) if (i < l.size()) mixed.add(l.get(i));
        }
        Map<String, Object> page = page(mixed, "home", q);
        List<Object> featured = q.get("cursor") != null ? List.of() : catalog.stream()
            .filter(s -> Boolean.TRUE.equals(s.get("featured"))).map(s -> seriesJson(s, false)).collect(Collectors.toList());
        return Json.obj("featured", featured, "recommendations", page.get("items"), "nextCursor", page.get("nextCursor"));
    }

    private Map<String, Object> seriesList(Map<String, String> q) {
        String genre = q.get("genreId"), sort = q.getOrDefault("sort", "latest");
        if (genre != null && genres.stream().noneMatch(g -> genre.equals(g.get("id")))) throw new Fail(400, "INVALID_ARGUMENT");
        Comparator<Map<String, Object>> order;
        if (sort.equals("latest")) order = Comparator.comparing(s -> (String) s.get("added"));
        else if (sort.equals("hot")) order = by("plays");
        else throw new Fail(400, "INVALID_ARGUMENT");
        List<Map<String, Object>> list = catalog.stream().filter(s -> genre == null || ((List<?>) s.get("genres")).contains(genre))
            .sorted(order.reversed()).collect(Collectors.toList());
        return page(list, "series:" + genre + ":" + sort, q);
    }

    private Map<String, Object> rankings(String type) {
        // hot: total plays; rising: this week's plays relative to the total; new: date added.
        Comparator<Map<String, Object>> order;
        Instant updatedAt;
        if ("hot".equals(type)) { order = by("plays"); updatedAt = started.truncatedTo(ChronoUnit.HOURS); }
        else if ("rising".equals(type)) { order = Comparator.comparingDouble(s -> num(s, "weeklyGain") / (double) Math.max(1, num(s, "plays"))); updatedAt = started.truncatedTo(ChronoUnit.DAYS); }
        else if ("new".equals(type)) {
            order = Comparator.comparing(s -> (String) s.get("added"));
            updatedAt = LocalDate.parse(catalog.stream().map(s -> (String) s.get("added")).max(String::compareTo).orElseThrow()).atStartOfDay(ZoneOffset.UTC).toInstant();
        } else throw new Fail(400, "INVALID_ARGUMENT");
        List<Map<String, Object>> top = catalog.stream().filter(this::playable).sorted(order.reversed()).limit(20).collect(Collectors.toList());
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < top.size(); i++) items.add(Json.obj("rank", i + 1, "series", seriesJson(top.get(i), false)));
        return Json.obj("type", type, "updatedAt", updatedAt.toString(), "items", items);
    }

    private Map<String, Object> search(Map<String, String> q) {
        String text = q.getOrDefault("q", "").trim();
        if (text.isEmpty() || text.codePointCount(0, text.length()) > 50) throw new Fail(400, "INVALID_ARGUMENT");
        String needle = text.toLowerCase(Locale.ROOT);
        // Title matches come first, then synopsis matches; each by plays.
        List<Map<String, Object>> hits = catalog.stream().filter(s -> title(s).contains(needle) || synopsis(s).toLowerCase(Locale.ROOT).contains(needle))
            .sorted(Comparator.<Map<String, Object>, Boolean>comparing(s -> !title(s).contains(needle)).thenComparing(by("plays").reversed()))
            .collect(Collectors.toList());
        return page(hits, "search:" + needle, q);
    }

    private Map<String, Object> suggest(String raw) {
        String needle = raw.trim().toLowerCase(Locale.ROOT);
        List<Object> out = needle.isEmpty() ? List.of() : catalog.stream().filter(s -> title(s).contains(needle))
            .sorted(Comparator.<Map<String, Object>, Boolean>comparing(s -> !title(s).startsWith(needle)).thenComparing(by("plays").reversed()))
            .limit(8).map(s -> Json.obj("text", s.get("title"))).collect(Collectors.toList());
        return Json.obj("suggestions", out);
    }

    /** One page of series; the cursor encodes the offset, the list it belongs to and the cursor version. */
    private Map<String, Object> page(List<Map<String, Object>> all, String scope, Map<String, String> q) {
        int size;
        try { size = Integer.parseInt(q.getOrDefault("pageSize", "20")); } catch (NumberFormatException e) { size = 0; }
        if (size < 1 || size > 50) throw new Fail(400, "INVALID_ARGUMENT");
        int offset = 0;
        String cursor = q.get("cursor");
        if (cursor != null) {
            try {
                String[] parts = new String(Base64.getUrlDecoder().decode(cursor), UTF_8).split("\\|", 3);
                offset = Integer.parseInt(parts[1]);
                if (!parts[0].equals(String.valueOf(cursorVersion)) || !parts[2].equals(scope) || offset <= 0 || offset >= all.size()) offset = -1;
            } catch (RuntimeException e) {
                offset = -1;
            }
            if (offset < 0) throw new Fail(400, "INVALID_CURSOR");
        }
        int end = Math.min(all.size(), offset + size);
        String next = end < all.size() ? Base64.getUrlEncoder().withoutPadding().encodeToString((cursorVersion + "|" + end + "|" + scope).getBytes(UTF_8)) : null;
        List<Object> items = all.subList(offset, end).stream().map(s -> seriesJson(s, false)).collect(Collectors.toList());
        return Json.obj("items", items, "nextCursor", next, "totalApprox", all.size());
    }

    private Map<String, Object> seriesJson(Map<String, Object> s, boolean withEpisodes) {
        List<Object> names = ((List<?>) s.get("genres")).stream()
            .map(id -> genres.stream().filter(g -> g.get("id").equals(id)).findFirst().orElseThrow().get("name")).collect(Collectors.toList());
        Map<String, Object> m = Json.obj("id", s.get("id"), "title", s.get("title"), "coverUrl", coverUrl(s), "genres", names,
            "status", s.get("status"), "episodeCount", s.get("episodes"), "rightsStatus", playable(s) ? "playable" : s.get("rights"),
            "synopsis", s.get("synopsis"), "year", s.get("year"));
        if (!withEpisodes) return m;
        List<Object> episodes = new ArrayList<>();
        for (int n = 1; n <= num(s, "episodes"); n++) {
            String reason = lockReason(s, n);
            episodes.add(Json.obj("id", s.get("id") + "_e" + n, "number", n, "title", episodeTitle(s, n), "playable", reason == null,
                "durationMs", SAMPLE_MS, "unavailableReason", reason));
        }
        m.put("episodes", episodes);
        return m;
    }

    private Map<String, Object> series(String id) {
        Map<String, Object> s = id == null ? null : byId.get(id);
        if (s == null) throw new Fail(404, "SERIES_NOT_FOUND");
        return s;
    }

    private static int episodeNumber(Map<String, Object> s, String episodeId) {
        String prefix = s.get("id") + "_e";
        try {
            int n = episodeId != null && episodeId.startsWith(prefix) ? Integer.parseInt(episodeId.substring(prefix.length())) : 0;
            if (n >= 1 && n <= num(s, "episodes")) return n;
        } catch (NumberFormatException ignored) {
            // falls through to the failure below
        }
        throw new Fail(404, "EPISODE_NOT_FOUND");
    }

    private static String lockReason(Map<String, Object> s, int n) {
        for (Object o : (List<?>) s.getOrDefault("locked", List.of())) {
            List<?> range = (List<?>) o;
            if (n >= ((Number) range.get(0)).intValue() && n <= ((Number) range.get(1)).intValue()) return (String) range.get(2);
        }
        return null;
    }

    private static String episodeTitle(Map<String, Object> s, int n) { return num(s, "episodes") == 1 && "movie".equals(mainGenre(s)) ? "正片" : "第 " + n + " 集"; }
    private boolean playable(Map<String, Object> s) { return "playable".equals(s.get("rights")); }
    private String coverUrl(Map<String, Object> s) { return baseUrl() + "/covers/" + s.get("id") + ".png"; }
    private static Object mainGenre(Map<String, Object> s) { return ((List<?>) s.get("genres")).get(0); }
    private static String title(Map<String, Object> s) { return ((String) s.get("title")).toLowerCase(Locale.ROOT); }
    private static String synopsis(Map<String, Object> s) { return ((String) s.get("synopsis")).replaceAll("<[^>]+>", ""); }
    private static Comparator<Map<String, Object>> by(String key) { return Comparator.comparingLong(s -> num(s, key)); }

    // ---- playback -------------------------------------------------------------------------------

    private Map<String, Object> playback(Account a, Map<String, Object> b) {
        if (str(b, "seriesId") == null || str(b, "episodeId") == null) throw new Fail(400, "INVALID_ARGUMENT");
        Map<String, Object> s = series(str(b, "seriesId"));
        String episodeId = str(b, "episodeId");
        int n = episodeNumber(s, episodeId);
        if (!playable(s)) throw new Fail(403, "RIGHTS_EXPIRED");
        String reason = lockReason(s, n);
        if (reason != null) throw new Fail(403, reason);
        String quality = QUALITIES.stream().anyMatch(v -> ((Map<?, ?>) v).get("id").equals(b.get("preferredQuality"))) ? str(b, "preferredQuality") : "auto";
        // One viewing per client view of one episode, so a cast session of the same view reports into it too.
        String clientView = str(b, "clientViewId") == null ? null : a.userKey() + "|" + str(b, "clientViewId");
        String viewingId = clientView == null ? null : clientViews.get(clientView);
        if (viewingId == null || !viewings.get(viewingId).episodeId.equals(episodeId)) {
            viewingId = "vw_" + hex(12);
            viewings.put(viewingId, new Viewing(a.userKey(), (String) s.get("id"), episodeId));
            if (clientView != null) clientViews.put(clientView, viewingId);
        }
        Playback p = new Playback("ps_" + hex(12), (String) s.get("id"), episodeId, quality, viewingId, Instant.now().plus(sessionTtl));
        sessions.put(p.id(), p);
        return sessionJson(p);
    }

    private Map<String, Object> refresh(String sessionId) {
        Playback p = sessions.get(sessionId);
        if (p == null || p.expiresAt().isBefore(Instant.now())) throw new Fail(410, "SESSION_EXPIRED");
        if (!playable(byId.get(p.seriesId()))) throw new Fail(403, "RIGHTS_EXPIRED");
        return sessionJson(p);
    }

    /** Issues a fresh stream link for the session: .../media/{session}/{episode}_{quality}.mp4?token=... */
    private Map<String, Object> sessionJson(Playback p) {
        String token = hex(16);
        Instant expires = Instant.now().plus(mediaTokenTtl).truncatedTo(ChronoUnit.MILLIS);
        mediaTokens.put(token, new Media(p.id(), expires));
        String url = baseUrl() + "/media/" + p.id() + "/" + p.episodeId() + "_" + p.quality() + ".mp4?token=" + token;
        return Json.obj("sessionId", p.id(), "manifestUrl", url, "qualities", QUALITIES, "defaultQuality", p.quality(),
            "expiresAt", expires.toString(), "viewingId", p.viewingId());
    }

    private void media(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) throw new Fail(405, "METHOD_NOT_ALLOWED");
        String[] parts = path.split("/");
        synchronized (this) {
            Media m = q.get("token") == null ? null : mediaTokens.get(q.get("token"));
            if (m == null || parts.length != 4 || !m.sessionId().equals(parts[2]) || !parts[3].endsWith(".mp4")) throw new Fail(404, "MEDIA_NOT_FOUND");
            if (m.expiresAt().isBefore(Instant.now())) throw new Fail(410, "PLAYBACK_TOKEN_EXPIRED");
            if (!playable(byId.get(sessions.get(m.sessionId()).seriesId()))) throw new Fail(403, "RIGHTS_EXPIRED");
        }
        if (video == null) throw new Fail(503, "MEDIA_UNAVAILABLE");
        long total = video.length, from = 0, to = total - 1;
        int status = 200;
        Headers h = ex.getResponseHeaders();
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = Pattern.compile("bytes=(\\d{0,12})-(\\d{0,12})").matcher(range == null ? "" : range.trim());
        if (r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty())) {
            if (r.group(1).isEmpty()) from = Math.max(0, total - Long.parseLong(r.group(2)));
            else { from = Long.parseLong(r.group(1)); if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2))); }
            if (from > to) { h.set("Content-Range", "bytes */" + total); throw new Fail(416, "RANGE_NOT_SATISFIABLE"); }
            status = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        h.set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) h.set("Content-Length", String.valueOf(to - from + 1));
        byte[] body = new byte[(int) (to - from + 1)];
        System.arraycopy(video, (int) from, body, 0, body.length);
        send(ex, status, "video/mp4", body);
    }

    private void cover(HttpExchange ex, String id) throws IOException {
        Map<String, Object> s;
        synchronized (this) { s = series(id); }
        send(ex, 200, "image/png", png(90, 120, Integer.parseInt(((String) s.get("color")).substring(1), 16)));
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] row = new byte[1 + w * 3];
        for (int x = 0; x < w; x++) { row[1 + 3 * x] = (byte) (rgb >> 16); row[2 + 3 * x] = (byte) (rgb >> 8); row[3 + 3 * x] = (byte) rgb; }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) { for (int y = 0; y < h; y++) z.write(row); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(UTF_8));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- accounts -------------------------------------------------------------------------------

    private Account account(String auth) {
        Account a = tokens.get(bearer(auth));
        if (a == null || a.expiresAt().isBefore(Instant.now())) throw new Fail(401, "AUTH_REQUIRED");
        return a;
    }

    private static String bearer(String auth) { return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : ""; }

    private Map<String, Object> issue(Account a) {
        String token = "tok_" + hex(24);
        tokens.put(token, a);
        return Json.obj("accessToken", token, "tokenType", "Bearer", "expiresAt", a.expiresAt().truncatedTo(ChronoUnit.MILLIS).toString(),
            "user", Json.obj("id", a.userId(), "phone", a.phone()));
    }

    private static String normalizePhone(String raw) {
        if (raw == null) return null;
        String d = raw.replaceAll("[\\s-]", "");
        if (d.startsWith("+86")) d = d.substring(3);
        else if (d.startsWith("86") && d.length() == 13) d = d.substring(2);
        return d.matches("1[3-9]\\d{9}") ? d : null;
    }

    private Map<String, Object> sms(Map<String, Object> b) {
        String phone = normalizePhone(str(b, "phone"));
        if (phone == null || !Boolean.TRUE.equals(b.get("consent"))) throw new Fail(400, "INVALID_ARGUMENT");
        long now = System.currentTimeMillis();
        long wait = smsSentAt.getOrDefault(phone, Long.MIN_VALUE / 2) + smsCooldownSeconds * 1000L - now;
        if (wait > 0) throw new Fail(429, "RATE_LIMITED", (int) ((wait + 999) / 1000));
        Challenge previous = challenges.get(str(b, "previousChallengeId"));
        if (previous != null && previous.phone.equals(phone)) challenges.remove(str(b, "previousChallengeId"));
        String code = String.format("%06d", random.nextInt(1_000_000));
        String challengeId = "chl_" + hex(12);
        challenges.put(challengeId, new Challenge(phone, code, Instant.now().plusSeconds(300)));
        smsSentAt.put(phone, now);
        lastCodes.put(phone, code);
        System.out.println("[API stand-in] SMS code for " + phone + ": " + code);
        System.out.flush();
        return Json.obj("challengeId", challengeId, "normalizedPhone", phone, "retryAfterSeconds", smsCooldownSeconds, "expiresInSeconds", 300);
    }

    private Map<String, Object> login(Map<String, Object> b) {
        String phone = normalizePhone(str(b, "phone")), code = str(b, "code"), challengeId = str(b, "challengeId");
        if (phone == null || code == null || !code.matches("\\d{6}") || challengeId == null) throw new Fail(400, "INVALID_ARGUMENT");
        Challenge c = challenges.get(challengeId);
        if (c == null || !c.phone.equals(phone) || c.expiresAt.isBefore(Instant.now())) throw new Fail(400, "OTP_INVALID");
        if (!c.code.equals(code)) {
            // Five wrong tries use the challenge up.
            if (++c.attempts >= 5) challenges.remove(challengeId);
            throw new Fail(400, "OTP_INVALID");
        }
        challenges.remove(challengeId);
        String userId = members.computeIfAbsent(phone, k -> "usr_" + hex(8));
        return issue(new Account(userId, userId, phone, Instant.now().plus(accessTokenTtl)));
    }

    // ---- history and activity -------------------------------------------------------------------

    private Map<String, Object> history(Account a, String rawOffset) {
        int offset;
        try { offset = Integer.parseInt(rawOffset); } catch (NumberFormatException e) { offset = -1; }
        if (offset < 0) throw new Fail(400, "INVALID_ARGUMENT");
        List<Map<String, Object>> rows = new ArrayList<>(history.getOrDefault(a.userKey(), new LinkedHashMap<>()).values());
        java.util.Collections.reverse(rows);
        int end = Math.min(rows.size(), offset + HISTORY_PAGE);
        List<Object> items = offset >= rows.size() ? List.of() : new ArrayList<>(rows.subList(offset, end));
        return Json.obj("items", items, "nextOffset", end < rows.size() ? end : null);
    }

    private Map<String, Object> activityEvents(Account a, String body) {
        Object parsed = parse(body);
        if (!(parsed instanceof List) || ((List<?>) parsed).isEmpty() || ((List<?>) parsed).size() > 100) throw new Fail(400, "INVALID_ARGUMENT");
        List<?> list = (List<?>) parsed;
        for (Object o : list) {
            if (!(o instanceof Map) || str((Map<?, ?>) o, "eventId") == null || str((Map<?, ?>) o, "action") == null) throw new Fail(400, "INVALID_ARGUMENT");
        }
        int accepted = 0;
        for (Object o : list) {
            @SuppressWarnings("unchecked") Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) o);
            if (!eventIds.add(str(e, "eventId"))) continue;
            e.put("userId", a.userKey());
            events.add(e);
            accepted++;
        }
        return Json.obj("accepted", accepted, "duplicates", list.size() - accepted);
    }

    private Map<String, Object> activityPlayback(Account a, Map<String, Object> b) {
        Viewing v = viewings.get(str(b, "viewingId"));
        if (v == null) throw new Fail(400, "INVALID_ARGUMENT");
        if (!v.userKey.equals(a.userKey())) throw new Fail(403, "FORBIDDEN");
        // Reports that arrive out of order (an older sequence) are accepted but don't move the history back.
        if (num(b, "sequence") <= v.lastSequence) return Json.obj("applied", false);
        v.lastSequence = num(b, "sequence");
        Map<String, Object> s = byId.get(v.seriesId);
        LinkedHashMap<String, Map<String, Object>> rows = history.computeIfAbsent(a.userKey(), k -> new LinkedHashMap<>());
        String key = v.seriesId + "|" + v.episodeId;
        rows.remove(key);
        rows.put(key, Json.obj("seriesId", v.seriesId, "episodeId", v.episodeId,
            "title", s.get("title") + " · " + episodeTitle(s, episodeNumber(s, v.episodeId)),
            "positionMs", num(b, "positionMs"), "durationMs", num(b, "durationMs"), "completed", Boolean.TRUE.equals(b.get("completed")),
            "coverUrl", coverUrl(s), "updatedAt", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()));
        return Json.obj("applied", true);
    }

    // ---- small helpers --------------------------------------------------------------------------

    private static Object parse(String body) {
        try { return Json.parse(body); } catch (RuntimeException e) { throw new Fail(400, "INVALID_ARGUMENT"); }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String body) {
        Object parsed = parse(body);
        if (!(parsed instanceof Map)) throw new Fail(400, "INVALID_ARGUMENT");
        return (Map<String, Object>) parsed;
    }

    private static String str(Map<?, ?> m, String key) { return m.get(key) instanceof String ? (String) m.get(key) : null; }
    private static long num(Map<?, ?> m, String key) { return m.get(key) instanceof Number ? ((Number) m.get(key)).longValue() : 0; }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}

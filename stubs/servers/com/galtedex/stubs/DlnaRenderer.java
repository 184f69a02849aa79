// Stand-in for a DLNA TV (a UPnP MediaRenderer), not a real one: it answers SSDP M-SEARCH on a
// loopback UDP port, serves a device description over HTTP on loopback, and handles the AVTransport
// and RenderingControl SOAP actions the app's DlnaClient sends (SetAVTransportURI, Play, Pause, Stop,
// Seek, GetTransportInfo, GetPositionInfo, GetVolume, SetVolume). It plays nothing: it keeps a play
// state, a position that advances while PLAYING, and a volume. Use it as a library
// (start / ssdpAddress / getters / stop) or run main; each action is printed on stdout.
package com.galtedex.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaRenderer implements AutoCloseable {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final Pattern ARGUMENT = Pattern.compile("<([A-Za-z][A-Za-z0-9]*)>(.*?)</\\1>", Pattern.DOTALL);
    private static final Pattern TIME = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d+))?");

    private final String name;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private DatagramSocket ssdp;
    private HttpServer http;
    private ExecutorService pool;
    private Thread ssdpThread;

    // Renderer state, guarded by this.
    private String uri = "";
    private String metadata = "";
    private String state = "NO_MEDIA_PRESENT";
    private long positionMs;
    private long playingSince;
    private long durationMs;
    private int volume = 30;
    private final List<String> actions = new ArrayList<>();

    public DlnaRenderer(String name) { this.name = name; }

    /** Starts a renderer named "客厅电视（测试）" with its SSDP socket on a free loopback port. */
    public static DlnaRenderer start() throws IOException { return start(0, "客厅电视（测试）"); }

    /** Starts on loopback: SSDP on 127.0.0.1:ssdpPort (0 = any free port), HTTP on a free port. */
    public static DlnaRenderer start(int ssdpPort, String name) throws IOException {
        DlnaRenderer renderer = new DlnaRenderer(name);
        renderer.open(ssdpPort);
        return renderer;
    }

    private void open(int ssdpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "dlna-renderer-http"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        ssdpThread = new Thread(this::answerSearches, "dlna-renderer-ssdp");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    // ---- for tests and the start command --------------------------------------------------------

    /** The SSDP port on 127.0.0.1. */
    public int ssdpPort() { return ssdp.getLocalPort(); }

    /** "127.0.0.1:port", the value for the system property galtedex.ssdpAddress. */
    public String ssdpAddress() { return loopback.getHostAddress() + ":" + ssdpPort(); }

    /** The URL of the device description (LOCATION of the SSDP replies). */
    public String descriptionUrl() { return "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/description.xml"; }

    public String name() { return name; }
    public String udn() { return udn; }

    /** The URI last set by SetAVTransportURI ("" before any). */
    public synchronized String currentUri() { return uri; }
    /** The DIDL-Lite metadata last set by SetAVTransportURI, unescaped. */
    public synchronized String currentMetadata() { return metadata; }
    /** NO_MEDIA_PRESENT, STOPPED, PLAYING or PAUSED_PLAYBACK. */
    public synchronized String state() { return state; }
    /** The position in milliseconds, advancing while PLAYING. */
    public synchronized long position() { return now(); }
    public synchronized int volume() { return volume; }
    /** The names of the SOAP actions received, in order. */
    public synchronized List<String> actions() { return List.copyOf(actions); }
    /** The duration reported in GetPositionInfo (0 = unknown, reported as 0:00:00); playback stops there. */
    public synchronized void setDuration(long ms) { durationMs = ms; }

    public void stop() {
        if (ssdp != null) ssdp.close();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    @Override public void close() { stop(); }

    // ---- SSDP ----------------------------------------------------------------------------------

    private void answerSearches() {
        byte[] buffer = new byte[8192];
        // This stub only answers searches and never announces itself, whereas a real UPnP device
        // also sends unasked NOTIFY ssdp:alive and ssdp:byebye messages.
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), UTF_8);
                if (!text.startsWith("M-SEARCH") || !text.contains("ssdp:discover")) continue;
                String target = header(text, "ST");
                if (!matches(target)) continue;
                // The reply goes out at once and the MX header is never read, whereas UPnP devices
                // wait a random time of up to MX seconds before replying. For ssdp:all this stub
                // sends one reply that echoes ssdp:all, where a real device sends one reply for
                // each of its root device, UDN, device type and service types.
                String reply = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: " + descriptionUrl() + "\r\n"
                    + "SERVER: Linux/6 UPnP/1.0 GaltedexStandIn/1.0\r\n"
                    + "ST: " + target + "\r\n"
                    + "USN: " + udn + (target.equals(udn) ? "" : "::" + target) + "\r\n\r\n";
                byte[] bytes = reply.getBytes(UTF_8);
                ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException ignored) {
                // one bad packet does not stop the answers
            }
        }
    }

    private boolean matches(String target) {
        return target.equals("ssdp:all") || target.equals("upnp:rootdevice") || target.equals(udn)
            || target.equals(MEDIA_RENDERER) || target.equals(AV_TRANSPORT) || target.equals(RENDERING);
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return "";
    }

    // ---- HTTP: description and SOAP control ----------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("GET") && path.equals("/description.xml")) {
                send(exchange, 200, description());
            } else if (exchange.getRequestMethod().equals("POST") && (path.equals("/AVTransport/control") || path.equals("/RenderingControl/control"))) {
                String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
                String action = soapAction == null ? "" : soapAction.replace("\"", "");
                String service = action.contains("#") ? action.substring(0, action.indexOf('#')) : "";
                action = action.substring(action.indexOf('#') + 1);
                boolean transport = path.startsWith("/AVTransport");
                if (!service.equals(transport ? AV_TRANSPORT : RENDERING)) {
                    send(exchange, 500, fault(401, "Invalid Action"));
                    return;
                }
                Map<String, String> args = arguments(new String(body, UTF_8), action);
                Object[] reply = transport ? transport(action, args) : rendering(action, args);
                int code = (Integer) reply[0];
                String content = (String) reply[1];
                if (!action.startsWith("Get")) System.out.println("[DlnaRenderer] " + action + (args.containsKey("CurrentURI") ? " " + args.get("CurrentURI") : "") + " -> " + (code == 0 ? state() : "error " + code));
                if (code != 0) send(exchange, 500, fault(code, content));
                else send(exchange, 200, response(transport ? AV_TRANSPORT : RENDERING, action, content));
            } else {
                // The SCPD and event URLs listed in the description get a 404 here, and so does a
                // SUBSCRIBE. Unlike a real renderer, this stub offers no service descriptions and
                // no GENA eventing.
                send(exchange, 404, "");
            }
        }
    }

    /** {0, reply fields} or {UPnP error code, description}. */
    private synchronized Object[] transport(String action, Map<String, String> args) {
        actions.add(action);
        // InstanceID is never read, so any value is accepted, whereas the AVTransport service
        // reports error 718 for an unknown instance. Play's Speed argument is ignored too.
        switch (action) {
            case "SetAVTransportURI": {
                String target = args.getOrDefault("CurrentURI", "");
                if (target.isEmpty()) return new Object[] {402, "Invalid Args"};
                uri = target;
                metadata = args.getOrDefault("CurrentURIMetaData", "");
                state = "STOPPED";
                positionMs = 0;
                return new Object[] {0, ""};
            }
            case "Play":
                if (uri.isEmpty()) return new Object[] {701, "Transition not available"};
                if (!state.equals("PLAYING")) { positionMs = now(); playingSince = System.nanoTime(); state = "PLAYING"; }
                return new Object[] {0, ""};
            case "Pause":
                if (!state.equals("PLAYING")) return new Object[] {701, "Transition not available"};
                positionMs = now();
                state = "PAUSED_PLAYBACK";
                return new Object[] {0, ""};
            case "Stop":
                if (!uri.isEmpty()) state = "STOPPED";
                positionMs = 0;
                return new Object[] {0, ""};
            case "Seek": {
                if (uri.isEmpty()) return new Object[] {701, "Transition not available"};
                Matcher time = TIME.matcher(args.getOrDefault("Target", ""));
                // Only the REL_TIME unit is accepted. ABS_TIME, TRACK_NR and the other seek modes
                // a real renderer may support all get 711 here.
                if (!args.getOrDefault("Unit", "").equals("REL_TIME") || !time.matches()) return new Object[] {711, "Illegal seek target"};
                long target = millis(time);
                if (durationMs > 0 && target > durationMs) return new Object[] {711, "Illegal seek target"};
                positionMs = target;
                playingSince = System.nanoTime();
                return new Object[] {0, ""};
            }
            case "GetTransportInfo":
                now();
                return new Object[] {0, field("CurrentTransportState", state) + field("CurrentTransportStatus", "OK") + field("CurrentSpeed", "1")};
            case "GetPositionInfo": {
                String rel = time(now());
                return new Object[] {0, field("Track", uri.isEmpty() ? "0" : "1") + field("TrackDuration", time(durationMs))
                    + field("TrackMetaData", metadata) + field("TrackURI", uri) + field("RelTime", rel) + field("AbsTime", rel)
                    + field("RelCount", "2147483647") + field("AbsCount", "2147483647")};
            }
            default:
                return new Object[] {401, "Invalid Action"};
        }
    }

    private synchronized Object[] rendering(String action, Map<String, String> args) {
        actions.add(action);
        // Channel and InstanceID are ignored, so GetVolume and SetVolume act on a single volume,
        // unlike RenderingControl, where volume is kept per channel, such as Master.
        switch (action) {
            case "GetVolume":
                return new Object[] {0, field("CurrentVolume", Integer.toString(volume))};
            case "SetVolume":
                try {
                    int level = Integer.parseInt(args.getOrDefault("DesiredVolume", ""));
                    if (level < 0 || level > 100) return new Object[] {402, "Invalid Args"};
                    volume = level;
                    return new Object[] {0, ""};
                } catch (NumberFormatException e) {
                    return new Object[] {402, "Invalid Args"};
                }
            default:
                return new Object[] {401, "Invalid Action"};
        }
    }

    /** The position now; playback that reaches a known duration stops there. */
    private long now() {
        if (!state.equals("PLAYING")) return positionMs;
        long at = positionMs + (System.nanoTime() - playingSince) / 1_000_000;
        if (durationMs > 0 && at >= durationMs) { positionMs = durationMs; state = "STOPPED"; return durationMs; }
        return at;
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
            + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
            + "  <device>\n"
            + "    <deviceType>" + MEDIA_RENDERER + "</deviceType>\n"
            + "    <friendlyName>" + escape(name) + "</friendlyName>\n"
            + "    <manufacturer>Galtedex stand-in</manufacturer>\n"
            + "    <modelName>DLNA renderer stand-in</modelName>\n"
            + "    <UDN>" + udn + "</UDN>\n"
            + "    <serviceList>\n"
            + service(AV_TRANSPORT, "AVTransport")
            + service(RENDERING, "RenderingControl")
            + "    </serviceList>\n"
            + "  </device>\n"
            + "</root>\n";
    }

    private static String service(String type, String id) {
        return "      <service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
            + "<SCPDURL>/" + id + "/scpd.xml</SCPDURL><controlURL>/" + id + "/control</controlURL>"
            + "<eventSubURL>/" + id + "/event</eventSubURL></service>\n";
    }

    private static String response(String type, String action, String fields) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body><u:" + action + "Response xmlns:u=\"" + type + "\">" + fields + "</u:" + action + "Response></s:Body></s:Envelope>";
    }

    private static String fault(int code, String description) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
            + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
            + "<errorDescription>" + escape(description) + "</errorDescription></UPnPError>"
            + "</detail></s:Fault></s:Body></s:Envelope>";
    }

    /** The arguments inside the action element of a SOAP request, unescaped. */
    private static Map<String, String> arguments(String envelope, String action) {
        Map<String, String> args = new LinkedHashMap<>();
        Matcher body = Pattern.compile("<(?:\\w+:)?" + Pattern.quote(action) + "(?:\\s[^>]*)?>(.*)</(?:\\w+:)?" + Pattern.quote(action) + ">", Pattern.DOTALL).matcher(envelope);
        if (!body.find()) return args;
        Matcher argument = ARGUMENT.matcher(body.group(1));
        while (argument.find()) args.put(argument.group(1), unescape(argument.group(2)));
        return args;
    }

    private static String field(String name, String value) { return "<" + name + ">" + escape(value) + "</" + name + ">"; }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String time(long ms) {
        long s = Math.max(ms, 0) / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static long millis(Matcher time) {
        String fraction = time.group(4) == null ? "0" : (time.group(4) + "00").substring(0, 3);
        return (Long.parseLong(time.group(1)) * 3600 + Long.parseLong(time.group(2)) * 60 + Long.parseLong(time.group(3))) * 1000
            + Long.parseLong(fraction);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.getResponseHeaders().set("Server", "Linux/6 UPnP/1.0 GaltedexStandIn/1.0");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    /** Runs a renderer until the process is stopped: args [ssdpPort [name]]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        DlnaRenderer renderer = start(port, args.length > 1 ? args[1] : "客厅电视（测试）");
        Runtime.getRuntime().addShutdownHook(new Thread(renderer::stop));
        System.out.println("DLNA renderer stand-in \"" + renderer.name() + "\": SSDP " + renderer.ssdpAddress()
            + " (-Dgaltedex.ssdpAddress=" + renderer.ssdpAddress() + "), description " + renderer.descriptionUrl());
        Thread.currentThread().join();
    }
}

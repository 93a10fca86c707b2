package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's server (the `api` that the web page passes), JDK only. It takes what the
 * native side sends and nothing more:
 *  - POST /api/native/lokasi, "Authorization: Bearer <device token>", {lat,lng,acc,spd,hdg,t}:
 *    200 for a device token it was started with, 401 otherwise;
 *  - POST /api/native/live, the session's bearer token, {sid,cipher,iv} keeps the session's latest
 *    cipher and iv for its viewer, {sid,henti:true} ends the session; 404 for an unknown session,
 *    401 for a wrong token, 410 once the session has ended;
 *  - GET /api/native/live?sid=S, what the viewer fetches: {"cipher":..,"iv":..}, 410 once ended.
 * It prints each request it received.
 * Run: java stubs/ServerAplikasi.java PORT DEVICE_TOKEN[,TOKEN...] [SID:SESSION_TOKEN ...]
 */
public class ServerAplikasi {
    private final HttpServer server;
    private final Set<String> tokenPerangkat;
    private final Map<String, String> tokenSesi = new ConcurrentHashMap<>();
    /** Sessions that have ended. */
    public final Set<String> sesiBerakhir = ConcurrentHashMap.newKeySet();
    /** sid → the latest {"cipher":..,"iv":..} of that session. */
    public final Map<String, String> titikLive = new ConcurrentHashMap<>();
    /** Every location body that a device sent with a valid token, in order. */
    public final List<String> lokasi = java.util.Collections.synchronizedList(new ArrayList<>());

    public ServerAplikasi(int port, Set<String> tokenPerangkat, Map<String, String> sesi) throws IOException {
        this.tokenPerangkat = tokenPerangkat;
        tokenSesi.putAll(sesi);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/native/lokasi", this::lokasi);
        server.createContext("/api/native/live", this::live);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void henti() { server.stop(0); }

    /** Ends a session, as the sharer or the server's clock does. */
    public void akhiri(String sid) { sesiBerakhir.add(sid); }

    private void lokasi(HttpExchange x) throws IOException {
        String badan = baca(x);
        if (!tokenPerangkat.contains(token(x))) { jawab(x, 401, ""); return; }
        lokasi.add(badan);
        jawab(x, 200, "{}");
    }

    private void live(HttpExchange x) throws IOException {
        String badan = baca(x);
        boolean lihat = "GET".equals(x.getRequestMethod());
        String q = x.getRequestURI().getQuery();
        String sid = lihat ? (q == null ? null : q.replaceFirst("^.*\\bsid=([^&]*).*$", "$1")) : bidang(badan, "sid");
        if (sid == null || !tokenSesi.containsKey(sid)) { jawab(x, 404, ""); return; }
        if (sesiBerakhir.contains(sid)) { jawab(x, 410, ""); return; }
        if (lihat) { jawab(x, titikLive.containsKey(sid) ? 200 : 404, titikLive.getOrDefault(sid, "")); return; }
        if (!tokenSesi.get(sid).equals(token(x))) { jawab(x, 401, ""); return; }
        if ("true".equals(bidang(badan, "henti"))) akhiri(sid);
        else titikLive.put(sid, "{\"cipher\":\"" + bidang(badan, "cipher") + "\",\"iv\":\"" + bidang(badan, "iv") + "\"}");
        jawab(x, 200, "{}");
    }

    private static String token(HttpExchange x) {
        String a = x.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7) : "";
    }

    /** A field of the flat JSON object that the app sends: a string's text or a literal. */
    static String bidang(String json, String nama) {
        Matcher m = Pattern.compile("\"" + nama + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static String baca(HttpExchange x) throws IOException {
        String badan = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " " + badan);
        return badan;
    }

    private static void jawab(HttpExchange x, int kode, String isi) throws IOException {
        byte[] b = isi.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(kode, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    public static void main(String[] a) throws IOException {
        Map<String, String> sesi = new ConcurrentHashMap<>();
        for (int i = 2; i < a.length; i++) sesi.put(a[i].split(":", 2)[0], a[i].split(":", 2)[1]);
        ServerAplikasi s = new ServerAplikasi(Integer.parseInt(a[0]), new HashSet<>(Arrays.asList(a[1].split(","))), sesi);
        System.out.println("app server on http://127.0.0.1:" + s.port());
    }
}

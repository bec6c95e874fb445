// Stand-in for the servers the SDK talks to: the game-config server, the auth-config server and the
// game's own server with its sign-in pages. Not those servers: one plain HTTPS server on port 443 of
// this machine, serving every URL the SDK calls from the small data files of stubs/data.
// The JVM that runs the SDK reaches it only through settings: -Djdk.net.hosts.file=stubs/hosts and
// -Djavax.net.ssl.trustStore (the key store keytool makes at build time, which this server also uses).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String DATA = "stubs/data/";
    static HttpsServer server;
    static final Map<String, List<JSONObject>> scores = new HashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The scores posted for an event, highest first. */
    public static List<JSONObject> scores(String eventId) {
        synchronized (scores) {
            List<JSONObject> list = new ArrayList<>(scores.getOrDefault(eventId, new ArrayList<>()));
            list.sort(Comparator.comparingInt((JSONObject s) -> s.optInt("score")).reversed());
            return list;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    static void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String[] p = path.substring(1).split("/");
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        if (path.equals("/server.cfg.json")) {
            send(ex, 200, "application/json", read("server.cfg.json"));
            return;
        }
        if (p.length == 2 && p[1].endsWith(".json")) {
            JSONObject cfg = new JSONObject(read("game-config.json")).optJSONObject(p[0]);
            JSONObject attributes = cfg == null ? null : cfg.optJSONObject(p[1].substring(0, p[1].length() - 5));
            if (attributes == null) send(ex, 404, "text/plain", "no config");
            else send(ex, 200, "application/json", wrap(attributes).toString());
            return;
        }
        // everything else sits under a tomoAuthUrl: https://localhost/dev or https://localhost/prod
        String auth = "https://localhost/" + p[0];
        String rest = path.substring(p[0].length() + 1);
        String[] r = rest.substring(1).split("/");
        if (rest.startsWith("/tomoauth/") && r.length == 3 && r[2].equals("login")) {
            JSONObject user = user(param(query, "user"));
            if (user == null) send(ex, 200, "text/html", "<html><body><form method=\"get\">User id: <input name=\"user\">"
                    + "<button type=\"submit\">Sign in</button></form></body></html>");
            else signIn(ex, auth, user);
        } else if (rest.startsWith("/tomoauth/") && r.length == 4 && r[3].equals("login")) {
            JSONObject user = user(r[2]);
            if (user == null) send(ex, 404, "text/plain", "unknown user");
            else signIn(ex, auth, user);
        } else if (rest.startsWith("/tomoauth/") && r.length == 3 && r[2].equals("logout")) {
            send(ex, 200, "text/html", "<html><body>Signed out (" + param(query, "region") + ")</body></html>");
        } else if (rest.startsWith("/tomoauth/") && r.length == 3 && r[2].equals("info")) {
            JSONObject user = user(r[1]);
            if (user == null) send(ex, 404, "text/plain", "unknown user");
            else send(ex, 200, "text/plain", jwt(user));
        } else if (rest.endsWith("/ad")) {
            ex.getResponseHeaders().set("Location", auth + "/adpage?region=" + ex.getRequestHeaders().getFirst("X-Game-Region"));
            send(ex, 302, "text/html", "");
        } else if (rest.equals("/adpage")) {
            send(ex, 200, "text/html", "<html><body><script>function LoadAd(url, region) {}</script>"
                    + "<div style=\"background:#1565c0;color:#fff\">Play more games!</div></body></html>");
        } else if (rest.startsWith("/games/") && r.length == 3 && r[2].equals("events")) {
            send(ex, 200, "application/json", wrap(new JSONObject().put("events", events(p[0], r[1], param(query, "filter")))).toString());
        } else if (rest.startsWith("/games/") && r.length == 5 && r[4].equals("scores")) {
            scores(ex, r[3], param(query, "account"));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    static void signIn(HttpExchange ex, String auth, JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString();
        ex.getResponseHeaders().set("Location", auth + "/tomoauth_" + user.getString("id") + "%%" + user.getString("omoId") + "%%" + token);
        send(ex, 302, "text/html", "");
    }

    /** filter=current: the events running now; nearest: the events not yet ended, soonest first. */
    static JSONArray events(String server, String pkg, String filter) throws Exception {
        JSONObject all = new JSONObject(read("events.json")).optJSONObject(server);
        JSONArray list = all == null || all.optJSONArray(pkg) == null ? new JSONArray() : all.optJSONArray(pkg);
        Instant now = Instant.now();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            boolean started = Instant.parse(e.getString("start")).isBefore(now);
            boolean ended = Instant.parse(e.getString("end")).isBefore(now);
            if (!ended && (started || "nearest".equals(filter))) found.add(e);
        }
        found.sort(Comparator.comparing((JSONObject e) -> e.optString("start")));
        return new JSONArray(found);
    }

    static void scores(HttpExchange ex, String eventId, String account) throws Exception {
        if (ex.getRequestMethod().equals("POST")) {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (scores) {
                scores.computeIfAbsent(eventId, k -> new ArrayList<>()).add(body.getJSONObject("data").getJSONObject("attributes"));
            }
            send(ex, 201, "application/json", body.toString());
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Leaderboard " + eventId + "</h1><ol>");
        for (JSONObject s : scores(eventId)) {
            boolean own = s.optString("tomoAccountId").equals(account);
            page.append("<li>").append(own ? "<b>" : "").append(s.optString("tomoAccountId")).append(" ")
                    .append(s.optInt("score")).append(own ? " (you)</b>" : "").append("</li>");
        }
        send(ex, 200, "text/html", page.append("</ol></body></html>").toString());
    }

    /** The sign-in server's user info: a JWT whose payload is the user's record. */
    static String jwt(JSONObject user) throws Exception {
        JSONObject attributes = new JSONObject(user.toString());
        attributes.remove("omoId");
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(wrap(attributes).toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return body + "." + b64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    static JSONObject user(String id) throws Exception {
        JSONArray users = new JSONArray(read("users.json"));
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(id)) return users.getJSONObject(i);
        }
        return null;
    }

    static JSONObject wrap(JSONObject attributes) throws Exception {
        return new JSONObject().put("data", new JSONObject().put("attributes", attributes));
    }

    static String param(String query, String name) throws Exception {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return "";
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA + file)), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

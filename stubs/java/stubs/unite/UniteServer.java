/*
 * Stand-in for the maker's game server, which can't be had here: the service redirector (SDR) and
 * the services it lists. It listens on 127.0.0.1 at a free port and answers from its own state and
 * a data folder. The SDR's service list points every service the SDK reads at this server; each
 * UNITE.INIT gets a new session cookie UNITE_SESSID_<game id>. Requests come AES-encrypted in the
 * field v (IV in i): they are decrypted with the keys the server is given and recorded; a request
 * it cannot decrypt is recorded with no parameters and answered by its service path alone.
 */
package stubs.unite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UniteServer {

    /** The services the SDR lists, each at /api/<name without spaces>. */
    public static final List<String> SERVICES = Arrays.asList("Register Event", "Ad-Bar", "Push", "Alert Window",
            "Live Tuning", "ProcOffer", "RequestWallet", "ShopManifest", "WebShop");

    /** A request as the server read it. */
    public static class Request {
        /** The service that answered it ("SDR" for the redirector), or the path when none did. */
        public final String service;
        /** Its decrypted (or plain) parameters; null when it could not be decrypted. */
        public final Map<String, String> params;

        Request(String service, Map<String, String> params) {
            this.service = service;
            this.params = params;
        }

        @Override
        public String toString() {
            return service + " " + params;
        }
    }

    private final HttpServer server;
    private final int gameId;
    private final File data;
    private final List<String> keys;
    private final List<Request> received = new ArrayList<>();
    private final List<String> sessions = new ArrayList<>();

    /**
     * @param gameId the game id the SDR gives and sessions are named by
     * @param data   the folder the services answer from
     * @param keys   the AES keys requests may be encrypted with
     */
    public UniteServer(int gameId, File data, String... keys) throws IOException {
        this.gameId = gameId;
        this.data = data;
        this.keys = Arrays.asList(keys);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The redirector's address, as NuCore's nusdk.sdr setting takes it. */
    public String sdrUrl() {
        return url() + "unite/index.php/api/ServiceRedirector";
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server has received, oldest first. */
    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    /** The requests one service received, oldest first. */
    public synchronized List<Request> received(String service) {
        List<Request> list = new ArrayList<>();
        for (Request request : received) {
            if (request.service.equals(service)) {
                list.add(request);
            }
        }
        return list;
    }

    /** The session ids issued so far, oldest first. */
    public synchronized List<String> sessions() {
        return new ArrayList<>(sessions);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String service = path.endsWith("/ServiceRedirector") ? "SDR" : path;
        for (String name : SERVICES) {
            if (path.equals("/api/" + name.replace(" ", ""))) {
                service = name;
            }
        }
        Map<String, String> params = params(exchange);
        received.add(new Request(service, params));
        try {
            switch (service) {
                case "SDR":
                    reply(exchange, 200, serviceList().toString());
                    return;
                case "Register Event":
                    registerEvent(exchange, params);
                    return;
                case "Alert Window":
                    alertWindow(exchange, params);
                    return;
                case "/alerts":
                    alertFile(exchange, params.get("file"));
                    return;
                default:
                    reply(exchange, 404, "");
            }
        } catch (JSONException e) {
            reply(exchange, 500, e.toString());
        }
    }

    private JSONObject serviceList() throws JSONException {
        JSONArray services = new JSONArray();
        for (String name : SERVICES) {
            services.put(new JSONObject().put("service_type", name).put("url", url() + "api/" + name.replace(" ", "")));
        }
        return new JSONObject().put("game_id", gameId).put("admobid", "").put("liveGame", 0).put("services", services);
    }

    /** UNITE.INIT opens a new session; other events are only recorded. */
    private void registerEvent(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (params != null && "UNITE.INIT".equals(params.get("type"))) {
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "UNITE_SESSID_" + gameId + "=" + session + "; Path=/");
        }
        reply(exchange, 200, "{\"result\":\"ok\"}");
    }

    // Alert Window (A6): alert lists, interstitial lists and the files alerts name, from data/alerts and data/interstitials.

    /** The alert list the Alert Window service answers with: alerts/<name>.json; null while the service is down. */
    private String alertList = "alerts";

    /**
     * Chooses the alert list that the Alert Window service answers with (alerts/<name>.json); null
     * takes the service down, so that its connections are dropped unanswered.
     */
    public synchronized void alertList(String name) {
        alertList = name;
    }

    /**
     * A query it can read asks for an interstitial list (type=4 AdMob ids, type=5 featured apps):
     * interstitials/<type>.json. One it can't read (the game's own key) gets the alert list, with
     * "{server}" standing for this server's address, each more-games payload (mng_alert and its
     * mng_array) sent as JSON text, as the maker's server sends it.
     */
    private void alertWindow(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        if (params != null && params.containsKey("type")) {
            reply(exchange, 200, new String(Files.readAllBytes(new File(data, "interstitials/" + params.get("type") + ".json").toPath()), StandardCharsets.UTF_8));
            return;
        }
        if (alertList == null) {
            exchange.close();
            return;
        }
        String text = new String(Files.readAllBytes(new File(data, "alerts/" + alertList + ".json").toPath()), StandardCharsets.UTF_8);
        JSONArray alerts = new JSONArray(text.replace("{server}", url()));
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject mng = alerts.getJSONObject(i).optJSONObject("mng_alert");
            if (mng != null) {
                alerts.getJSONObject(i).put("mng_alert", mng.put("mng_array", mng.get("mng_array").toString()).toString());
            }
        }
        reply(exchange, 200, alerts.toString());
    }

    /** A file an alert names (an image, a page): alerts/<file>. */
    private void alertFile(HttpExchange exchange, String file) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(data, "alerts/" + file).toPath());
        exchange.getResponseHeaders().set("Content-Type", file.endsWith(".png") ? "image/png" : "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The query's and the form body's parameters; an encrypted request's are those inside v, or
     * null when no key decrypts it.
     */
    private Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = split((query == null ? "" : query) + "&" + body, true);
        if (!params.containsKey("v") || !params.containsKey("i")) {
            return params;
        }
        String plain = decrypt(params.get("i"), params.get("v"));
        return plain == null ? null : split(plain, false);
    }

    private static Map<String, String> split(String text, boolean decode) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                params.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return params;
    }

    /** AES/CBC with the IV at the start of i; null when no key gives a query. */
    private String decrypt(String ivHex, String encryptedHex) {
        for (String key : keys) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(Arrays.copyOf(hex(ivHex), 16)));
                String plain = new String(cipher.doFinal(hex(encryptedHex)), StandardCharsets.UTF_8);
                if (plain.matches("&?[^=&]+=[^&]*(&[^=&]+=[^&]*)*")) {
                    return plain;
                }
            } catch (Exception e) {
                // not this key
            }
        }
        return null;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") || body.startsWith("[") ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    private HttpServer server;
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
        if (answers.containsKey(service)) {
            if (answers.get(service).isEmpty()) {
                exchange.close();
            } else {
                reply(exchange, 200, answers.get(service));
            }
            return;
        }
        try {
            switch (service) {
                case "SDR":
                    reply(exchange, 200, serviceList().toString());
                    return;
                case "Register Event":
                    registerEvent(exchange, params);
                    return;
                case "ShopManifest":
                case "ProcOffer":
                case "RequestWallet":
                case "WebShop":
                    shop(exchange, service, params);
                    return;
                case "Live Tuning":
                    liveTuning(exchange, params);
                    return;
                case "Push":
                    push(exchange, params);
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

    /** Answers a run sets in place of a service's own; an empty one drops its connections unanswered. */
    private final Map<String, String> answers = new HashMap<>();

    /** Answers a service (its name, or "SDR") with this text, "" as a server that is down, or null as itself again. */
    public synchronized void answer(String service, String text) {
        if (text == null) {
            answers.remove(service);
        } else {
            answers.put(service, text);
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

    // Web shop (ShopManifest, ProcOffer, RequestWallet, WebShop). The shop's offers and items are in
    // the data folder's shop/shop.json, its page in shop/page.html. A user (ext_user_id) has a token
    // wallet and purchases; billing answers unpaid, so a purchase is only one a test has added.

    private String shopSalt = "";
    private final Map<String, Integer> wallets = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> purchases = new LinkedHashMap<>();
    private final List<String> processed = new ArrayList<>();

    /** The salt the shop services check each request's sig with. */
    public synchronized void setShopSalt(String salt) {
        shopSalt = salt;
    }

    /** A purchase a user has paid for: the manifest lists it (until its receipt is processed, for tokens and consumables). */
    public synchronized void addPurchase(String user, int itemId, String receipt) throws JSONException {
        purchases.computeIfAbsent(user, u -> new ArrayList<>()).add(new JSONObject().put("item_id", itemId).put("receipt", receipt));
    }

    /** A request whose sig is not the MD5 of its other values and the salt is refused. */
    private void shop(HttpExchange exchange, String service, Map<String, String> params) throws IOException, JSONException {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            values.append(param.getKey().equals("sig") ? "" : param.getValue());
        }
        if (!md5(values + shopSalt).equals(params.get("sig"))) {
            reply(exchange, 403, "");
            return;
        }
        JSONObject shop = new JSONObject(new String(Files.readAllBytes(new File(data, "shop/shop.json").toPath()),
                StandardCharsets.UTF_8));
        String user = params.get("ext_user_id");
        List<JSONObject> bought = purchases.getOrDefault(user, new ArrayList<>());
        int balance = wallets.getOrDefault(user, 0);
        JSONObject answer = new JSONObject().put("result", true);
        if (service.equals("WebShop")) {
            String page = new String(Files.readAllBytes(new File(data, "shop/page.html").toPath()), StandardCharsets.UTF_8);
            reply(exchange, 200, page.replace("%BALANCE%", String.valueOf(balance)));
            return;
        } else if (service.equals("ShopManifest")) {
            JSONObject lists = new JSONObject();
            for (String type : new String[] { "NCN", "UTOK", "UCON" }) {
                JSONArray items = new JSONArray();
                for (JSONObject purchase : bought) {
                    String receipt = purchase.getString("receipt");
                    if (type.equals(item(shop, purchase).getString("type")) && (type.equals("NCN") || !processed.contains("receipt" + receipt))) {
                        items.put(type.equals("NCN") ? new JSONObject().put("item_id", purchase.getInt("item_id")) : purchase);
                    }
                }
                lists.put(type, new JSONObject().put("url", url() + "api/ProcOffer").put("items", items));
            }
            answer.put("status_message", lists);
        } else if (service.equals("ProcOffer")) {
            String offer = params.containsKey("offer_id") ? shop.getJSONObject("offers").optString(params.get("offer_id")) : "receipt";
            String receipt = params.get("receipt");
            int amount = params.containsKey("amount") ? Integer.parseInt(params.get("amount")) : 0;
            JSONObject purchase = null;
            for (JSONObject p : bought) {
                purchase = p.getString("receipt").equals(receipt) ? p : purchase;
            }
            boolean duplicate = receipt != null && processed.contains(offer + receipt);
            boolean done = !duplicate && (offer.equals("grant") || offer.equals("debit") && amount <= balance
                    || offer.equals("receipt") && purchase != null);
            if (done && offer.equals("debit")) {
                balance -= amount;
            } else if (done) {
                balance += offer.equals("grant") ? amount : item(shop, purchase).optInt("tokens");
                processed.add(offer + receipt);
            }
            answer.put("result", done).put("duplicate", duplicate);
        }
        wallets.put(user, balance);
        reply(exchange, 200, answer.put("balance", new JSONObject().put(shop.getString("wallet"), balance)).toString());
    }

    private static JSONObject item(JSONObject shop, JSONObject purchase) throws JSONException {
        return shop.getJSONObject("items").getJSONObject(String.valueOf(purchase.getInt("item_id")));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Live Tuning.

    /** The folder Live Tuning answers from: data/livetuning/ unless a run points it elsewhere. */
    private File liveTuning;

    public synchronized void setLiveTuning(File folder) {
        liveTuning = folder;
    }

    /** Listens again on its port after stop(), keeping what it has received and issued. */
    public synchronized void restart() throws IOException {
        server = HttpServer.create(server.getAddress(), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * A request with a file parameter downloads that file of the content folder (a folder comes
     * zipped). A check (json: the files and CRCs the client holds) gets what brings the client to
     * the folder: its top-level files are loose files (a *.zip one unzipped by the client), each
     * *.sql file an SQL command, and each subfolder "name.version" a pack whose files are copied
     * and whose own folders are sent zipped.
     * A reported file the folder no longer has is deleted.
     */
    private void liveTuning(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        File folder = liveTuning != null ? liveTuning : new File(data, "livetuning");
        if (params != null && params.containsKey("file")) {
            File file = new File(folder, params.get("file"));
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.exists()) {
                reply(exchange, 404, "");
                return;
            }
            reply(exchange, 200, content(file));
            return;
        }
        Map<String, Long> held = new HashMap<>();
        JSONArray reported = new JSONArray(params == null || params.get("json") == null ? "[]" : params.get("json"));
        for (int i = 0; i < reported.length(); i++) {
            held.put(reported.getJSONObject(i).getString("file"), Long.parseLong(reported.getJSONObject(i).getString("crc")));
        }
        CRC32 version = new CRC32();
        JSONArray files = new JSONArray();
        JSONArray packs = new JSONArray();
        for (File entry : sorted(folder)) {
            if (entry.isDirectory()) {
                JSONArray packFiles = new JSONArray();
                for (File file : sorted(entry)) {
                    copy(packFiles, file, entry.getName() + "/" + file.getName(), held, version);
                }
                String name = entry.getName();
                packs.put(new JSONObject().put("name", name.substring(0, name.lastIndexOf('.')))
                        .put("version", name.substring(name.lastIndexOf('.') + 1)).put("file", packFiles));
            } else if (entry.getName().endsWith(".sql")) {
                files.put(new JSONObject().put("command", "SQL").put("body", new String(content(entry), StandardCharsets.UTF_8).trim()));
            } else {
                copy(files, entry, entry.getName(), held, version);
            }
        }
        for (String name : held.keySet()) {
            files.put(new JSONObject().put("command", "DEL").put("dest", name));
        }
        JSONObject update = new JSONObject().put("appver", Long.toString(version.getValue())).put("file", files).put("pack", packs);
        reply(exchange, 200, new JSONObject().put("update", update).toString());
    }

    /** A COPY for a file (or zipped folder) the client lacks or holds with another CRC; overwrite when it holds one. */
    private void copy(JSONArray commands, File file, String path, Map<String, Long> held, CRC32 version) throws IOException, JSONException {
        byte[] bytes = content(file);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        version.update((path + crc.getValue()).getBytes(StandardCharsets.UTF_8));
        Long holds = held.remove(file.getName());
        if (holds == null || holds != crc.getValue()) {
            commands.put(new JSONObject().put("command", "COPY").put("dest", file.getName())
                    .put("source", url() + "api/LiveTuning?file=" + URLEncoder.encode(path, StandardCharsets.UTF_8))
                    .put("overwrite", holds != null).put("crc", crc.getValue()).put("unzip", file.isDirectory() || file.getName().endsWith(".zip") ? 1 : 0)
                    .put("size", bytes.length));
        }
    }

    /** A file's bytes; a folder's as a zip whose entries (directories included) start with its name. */
    private static byte[] content(File file) throws IOException {
        if (!file.isDirectory()) {
            return Files.readAllBytes(file.toPath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip(zip, file, file.getName() + "/");
        }
        return bytes.toByteArray();
    }

    private static void zip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        ZipEntry dir = new ZipEntry(prefix);
        dir.setTime(folder.lastModified());
        zip.putNextEntry(dir);
        zip.closeEntry();
        for (File file : sorted(folder)) {
            if (file.isDirectory()) {
                zip(zip, file, prefix + file.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + file.getName());
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static File[] sorted(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    // Push.

    private final List<String> pushIds = new ArrayList<>();

    /** The registration ids the Push service holds, oldest first. */
    public synchronized List<String> pushIds() {
        return new ArrayList<>(pushIds);
    }

    /** PUSH.REGISTER adds the device's registration id, PUSH.UNREGISTER removes it. */
    private void push(HttpExchange exchange, Map<String, String> params) throws IOException {
        String type = params == null ? null : params.get("type");
        String id = params == null ? null : params.get("registration_id");
        boolean done;
        if ("PUSH.REGISTER".equals(type) && id != null && !id.isEmpty()) {
            pushIds.remove(id);
            done = pushIds.add(id);
        } else {
            done = "PUSH.UNREGISTER".equals(type) && pushIds.remove(id);
        }
        reply(exchange, done ? 200 : 400, done ? "{\"result\":\"ok\"}" : "{\"result\":\"unknown registration\"}");
    }

    // Alert Window: alert lists, interstitial lists and the files alerts name, from data/alerts and data/interstitials.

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
        exchange.getResponseHeaders().set("Content-Type", file.endsWith(".png") ? "image/png" : "text/html");
        reply(exchange, 200, Files.readAllBytes(new File(data, "alerts/" + file).toPath()));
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
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json;charset=utf-8"
                : body.startsWith("<") ? "text/html;charset=utf-8" : "text/plain;charset=utf-8");
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in for Twitter's OAuth and status server, which can't be had here. It listens on
 * 127.0.0.1 at a free port and answers twitter4j from its own state: a request token remembers
 * the oauth_callback it was issued with; the authenticate page redirects there with the token and
 * a new verifier; the access-token exchange checks that verifier; statuses/update.json holds the
 * text posted with an access token it issued and answers 401 for any other. Signatures are not
 * checked.
 */
package stubs.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;

    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final List<String> tweets = new ArrayList<>();

    public TwitterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The texts posted so far, oldest first. */
    public synchronized List<String> tweets() {
        return new ArrayList<>(tweets);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String token = params.get("oauth_token");
        switch (exchange.getRequestURI().getPath()) {
            case "/oauth/request_token": {
                String requestToken = newToken();
                callbacks.put(requestToken, params.get("oauth_callback"));
                reply(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + newToken()
                        + "&oauth_callback_confirmed=true");
                return;
            }
            case "/oauth/authenticate": {
                String callback = callbacks.get(token);
                if (callback == null) {
                    break;
                }
                // Unlike Twitter, which first shows its sign-in and authorisation page, this
                // answers the authenticate page at once with the redirect to the callback.
                String verifier = newToken();
                verifiers.put(token, verifier);
                exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + token + "&oauth_verifier=" + verifier);
                reply(exchange, 302, "");
                return;
            }
            case "/oauth/access_token": {
                String verifier = params.get("oauth_verifier");
                if (verifier == null || !verifier.equals(verifiers.get(token))) {
                    break;
                }
                verifiers.remove(token);
                callbacks.remove(token);
                String accessToken = newToken();
                accessTokens.add(accessToken);
                // Twitter's answer here also carries user_id and screen_name; this one gives only
                // the token and its secret.
                reply(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + newToken());
                return;
            }
            case "/1.1/statuses/update.json": {
                if (!accessTokens.contains(token)) {
                    break;
                }
                String text = params.get("status");
                // Repeated texts are all kept, where Twitter refuses a duplicate status.
                tweets.add(text);
                // The status id is its count among those posted here, 1 for the first, where
                // Twitter gives a large unique id and a full status object with its user and
                // creation time.
                reply(exchange, 200, "{\"id\":" + tweets.size() + ",\"text\":" + JSONObject.quote(text) + "}");
                return;
            }
            default:
                reply(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
                return;
        }
        reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
    }

    /** The query's, the form body's and the OAuth Authorization header's parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher m = OAUTH_PARAM.matcher(authorization);
            while (m.find()) {
                params.put(m.group(1), decode(m.group(2)));
            }
        }
        return params;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

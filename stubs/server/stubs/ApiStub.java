/*
 * Stand-in for the maker's mobile API server, which can't be had here. It runs in the JVM of the
 * tests and the example, on 127.0.0.1 and a free port, keeps its state in memory, and prints one
 * line per request. It serves what the SDK's Engine calls (tokens, users, events, conversations,
 * replies, read), the team's side for runs (/admin/...), and, as an HTTP proxy, the plain-http
 * video and tracking hosts. Its app and video list come from stubs/stub-data.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiStub implements HttpHandler {

    private static ApiStub instance;

    private final HttpServer server;
    private final String url;
    private final JSONObject app;
    private final JSONObject videos;

    private final Set<String> tokens = new HashSet<>();
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> conversations = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private boolean firstRequest;
    private boolean tokensExpire;
    private long lastTime;
    private int lastId;

    /** An answer other than 200. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status) {
            super("status " + status);
            this.status = status;
        }
    }

    private ApiStub() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stub-data.json")), StandardCharsets.UTF_8));
        app = data.getJSONObject("app");
        videos = data.getJSONObject("videos");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Starts the stand-in once (later calls empty its state), and points the SDK at it: the API
     * base URL, and the proxy for plain-http hosts other than this machine.
     */
    public static synchronized ApiStub start() throws Exception {
        if (instance == null) {
            instance = new ApiStub();
        }
        instance.reset();
        System.setProperty("intercom.api.url", instance.url);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.server.getAddress().getPort()));
        return instance;
    }

    private synchronized void reset() throws Exception {
        tokens.clear();
        users.clear();
        conversations.clear();
        requests.clear();
        firstRequest = true;
        tokensExpire = false;
        app.getJSONObject("config").getJSONObject("features").put("inbound_messages", true);
    }

    public String appId() throws Exception {
        return app.getString("id");
    }

    public String apiKey() throws Exception {
        return app.getString("api_key");
    }

    /** Hex HMAC-SHA256 of data with the app's secret, as secure mode signs a user. */
    public String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(app.getString("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public synchronized void setInboundMessages(boolean on) throws Exception {
        app.getJSONObject("config").getJSONObject("features").put("inbound_messages", on);
    }

    /** When on, the tokens it issues have expired at once: the calls that need one answer 401. */
    public synchronized void setTokensExpire(boolean on) {
        tokensExpire = on;
    }

    /** Each request so far, as "METHOD uri". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The stored user with this user_id or email, or null. */
    public synchronized JSONObject user(String userIdOrEmail) throws Exception {
        for (JSONObject user : users) {
            if (userIdOrEmail.equals(user.getString("user_id")) || userIdOrEmail.equals(user.getString("email"))) {
                return user;
            }
        }
        return null;
    }

    /** The stored conversation with this id (its parts, read flag and lightweight replies), or null. */
    public synchronized JSONObject conversation(String id) throws Exception {
        for (JSONObject conversation : conversations) {
            if (conversation.getString("id").equals(id)) {
                return conversation;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        int status = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(method + " " + uri);
                answer = uri.getHost() != null ? proxied(uri) : api(exchange, method, uri, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (Refused e) {
            status = e.status;
            answer = "{\"errors\":[{\"code\":\"" + status + "\"}]}";
        } catch (Exception e) {
            status = 500;
            answer = "{\"errors\":[{\"message\":" + JSONObject.quote(e.toString()) + "}]}";
        }
        System.out.println("stub: " + method + " " + uri + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The plain-http hosts, reached through this stand-in as their proxy. */
    private String proxied(URI uri) throws Exception {
        JSONObject video = null;
        if (uri.getHost().equals("vimeo.com")) {
            Matcher matcher = Pattern.compile("/api/v2/video/(.+)\\.json").matcher(uri.getPath());
            video = matcher.matches() ? videos.getJSONObject("vimeo").optJSONObject(matcher.group(1)) : null;
        } else if (uri.getHost().equals("fast.wistia.com")) {
            String media = query(uri).get("url");
            video = media == null ? null : videos.getJSONObject("wistia").optJSONObject(media.substring(media.lastIndexOf('/') + 1));
        } else {
            // a tracking URL
            return "{}";
        }
        if (video == null) {
            throw new Refused(404);
        }
        return uri.getHost().equals("vimeo.com") ? new JSONArray().put(video).toString() : video.toString();
    }

    private String api(HttpExchange exchange, String method, URI uri, JSONObject body) throws Exception {
        String path = uri.getPath();
        String[] parts = path.split("/");
        if (path.startsWith("/admin/conversations") && method.equals("POST")) {
            return parts.length > 3 ? adminReply(parts[3], body).toString() : adminStart(body).toString();
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/auth/tokens") && method.equals("POST")) {
            return token(auth, body);
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            throw new Refused(401);
        }
        if (path.equals("/users") && method.equals("POST")) {
            return users(body);
        }
        if (path.equals("/events") && method.equals("POST")) {
            JSONObject event = new JSONObject().put("event_name", body.getString("event_name")).put("created", body.getLong("created"));
            event.put("metadata", body.optJSONObject("metadata"));
            userById(string(body, "id")).getJSONArray("events").put(event);
            return "{}";
        }
        if (parts.length == 2 && parts[1].equals("conversations")) {
            return method.equals("GET") ? list(query(uri)) : start(body);
        }
        if (parts.length < 3 || !parts[1].equals("conversations")) {
            throw new Refused(404);
        }
        JSONObject conversation = conversation(parts[2]);
        if (conversation == null) {
            throw new Refused(404);
        }
        if (parts.length == 3 && method.equals("GET")) {
            return conversationJson(conversation).toString();
        }
        if (parts.length == 4 && parts[3].equals("read") && method.equals("POST")) {
            conversation.put("read", true);
            return conversationJson(conversation).toString();
        }
        if (parts.length == 4 && parts[3].equals("reply") && method.equals("POST")) {
            JSONObject user = userById(string(body, "id"));
            // A lightweight reply: the chosen option becomes the user's part, and the conversation is the answer.
            boolean lightweight = body.has("reply_type");
            if (lightweight) {
                conversation.getJSONArray("lwr").put(new JSONObject().put("reply_type", body.getString("reply_type")).put("reply_option", body.getString("reply_option")));
            }
            JSONObject part = addPart(conversation, author(user), body.getString(lightweight ? "reply_option" : "body"), "chat", "", new JSONArray());
            conversation.put("read", true);
            return (lightweight ? conversationJson(conversation) : part).toString();
        }
        throw new Refused(404);
    }

    private String token(String auth, JSONObject body) throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString((appId() + ":" + apiKey()).getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(auth)) {
            throw new Refused(401);
        }
        if (body.has("data") && body.has("hmac") && !hmac(body.getString("data")).equals(body.getString("hmac"))) {
            throw new Refused(401);
        }
        String token = UUID.randomUUID().toString();
        if (!tokensExpire) {
            tokens.add(token);
        }
        return new JSONObject().put("access_token", token).toString();
    }

    private String users(JSONObject body) throws Exception {
        JSONObject attributes = body.getJSONObject("user");
        JSONObject user = null;
        for (String key : new String[]{"id", "user_id", "email"}) {
            for (JSONObject candidate : users) {
                if (user == null && !string(attributes, key).isEmpty() && string(attributes, key).equals(candidate.getString(key))) {
                    user = candidate;
                }
            }
        }
        if (user == null) {
            user = new JSONObject().put("id", "u" + (++lastId)).put("user_id", "").put("email", "").put("name", "")
                    .put("attributes", new JSONObject()).put("device_data", new JSONObject()).put("events", new JSONArray());
            users.add(user);
        }
        for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("device_data")) {
                JSONObject deviceData = attributes.getJSONObject(key);
                for (Iterator<String> names = deviceData.keys(); names.hasNext(); ) {
                    String name = names.next();
                    user.getJSONObject("device_data").put(name, deviceData.get(name));
                }
            } else if (!key.equals("id")) {
                user.getJSONObject("attributes").put(key, attributes.get(key));
                if (key.equals("user_id") || key.equals("email") || key.equals("name")) {
                    user.put(key, string(attributes, key));
                }
            }
        }
        JSONObject answer = new JSONObject().put("id", user.getString("id")).put("user_id", user.getString("user_id")).put("email", user.getString("email"));
        if (firstRequest) {
            answer.put("is_first_request", true);
            firstRequest = false;
        }
        if (body.optBoolean("config")) {
            answer.put("config", new JSONObject().put("app", app.getJSONObject("config")));
        }
        return answer.toString();
    }

    private String list(Map<String, String> query) throws Exception {
        JSONObject user = userById(query.get("id"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject conversation : conversations) {
            JSONObject json = conversationJson(conversation);
            if (conversation.getString("user").equals(user.getString("id"))
                    && !("1".equals(query.get("unread")) && conversation.getBoolean("read"))
                    && (query.get("before") == null || json.getLong("latest_user_visible_comment_at") < Long.parseLong(query.get("before")))) {
                found.add(json);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("latest_user_visible_comment_at"), a.optLong("latest_user_visible_comment_at")));
        int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : found.size();
        return new JSONObject().put("conversations", new JSONArray(found.subList(0, Math.min(perPage, found.size())))).toString();
    }

    private String start(JSONObject body) throws Exception {
        JSONObject user = userById(string(body, "id"));
        JSONObject conversation = newConversation(user);
        addPart(conversation, author(user), body.getString("body"), "chat", "", new JSONArray());
        conversation.put("read", true);
        return conversationJson(conversation).toString();
    }

    /**
     * The team starts a conversation: user_id or email, body, and optionally message_style,
     * reply_type, reply_options and admin_name.
     */
    public synchronized JSONObject adminStart(JSONObject body) throws Exception {
        JSONObject user = user(body.has("user_id") ? body.getString("user_id") : body.getString("email"));
        if (user == null) {
            throw new Refused(404);
        }
        return adminReply(newConversation(user).getString("id"), body);
    }

    /** The team replies: body, and optionally message_style, reply_type, reply_options and admin_name. */
    public synchronized JSONObject adminReply(String id, JSONObject body) throws Exception {
        JSONObject conversation = conversation(id);
        if (conversation == null) {
            throw new Refused(404);
        }
        String name = body.optString("admin_name", "Team");
        JSONObject admin = new JSONObject().put("type", "admin").put("id", "a" + Math.abs(name.hashCode())).put("name", name).put("email", "")
                .put("avatar", avatar());
        JSONArray options = body.optJSONArray("reply_options");
        addPart(conversation, admin, body.getString("body"), body.optString("message_style", "chat"), body.optString("reply_type", ""),
                options == null ? new JSONArray() : options);
        conversation.put("read", false);
        return conversationJson(conversation);
    }

    private JSONObject newConversation(JSONObject user) throws Exception {
        JSONObject conversation = new JSONObject().put("id", String.valueOf(++lastId)).put("user", user.getString("id"))
                .put("read", false).put("parts", new JSONArray()).put("lwr", new JSONArray());
        conversations.add(conversation);
        return conversation;
    }

    private JSONObject addPart(JSONObject conversation, JSONObject author, String text, String style, String replyType, JSONArray options) throws Exception {
        // Strictly increasing seconds, so that each new part is newer than the one before.
        lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
        JSONObject part = new JSONObject().put("id", String.valueOf(++lastId)).put("created_at", lastTime)
                .put("body", "<p>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>")
                .put("author", author).put("message_style", style).put("reply_type", replyType).put("reply_options", options);
        conversation.getJSONArray("parts").put(part);
        return part;
    }

    /** A conversation as Conversation reads it, every field computed from its parts. */
    private JSONObject conversationJson(JSONObject conversation) throws Exception {
        JSONArray parts = conversation.getJSONArray("parts");
        JSONObject first = parts.getJSONObject(0);
        JSONObject latest = parts.getJSONObject(parts.length() - 1);
        JSONObject lastAdmin = null;
        JSONObject owner = null;
        JSONArray involving = new JSONArray();
        Set<String> admins = new HashSet<>();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject author = parts.getJSONObject(i).getJSONObject("author");
            if (author.getString("type").equals("admin")) {
                lastAdmin = author;
                owner = owner == null ? author : owner;
                if (admins.add(author.getString("id"))) {
                    involving.put(new JSONObject().put("type", "admin").put("id", author.getString("id"))
                            .put("name", author.getString("name")).put("avatar", author.getJSONObject("avatar")));
                }
            }
        }
        String plaintext = latest.getString("body").replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return new JSONObject().put("type", "conversation").put("id", conversation.getString("id"))
                .put("created_at", first.getLong("created_at")).put("updated_at", latest.getLong("created_at"))
                .put("read", conversation.getBoolean("read")).put("latest_user_visible_comment_at", latest.getLong("created_at"))
                .put("parts", parts).put("latest_user_visible_comment", latest)
                .put("user", author(userById(conversation.getString("user"))))
                .put("owner", owner == null ? nobody() : owner).put("author", first.getJSONObject("author"))
                .put("user_created", first.getJSONObject("author").getString("type").equals("user"))
                .put("last_admin_responder", lastAdmin == null ? nobody() : lastAdmin)
                .put("latest_user_visible_comment_plaintext", plaintext).put("auto_open", false)
                .put("message_style", first.getString("message_style")).put("involving", involving);
    }

    private JSONObject author(JSONObject user) throws Exception {
        return new JSONObject().put("type", "user").put("id", user.getString("id")).put("name", user.getString("name"))
                .put("email", user.getString("email")).put("avatar", avatar());
    }

    private JSONObject nobody() throws Exception {
        return new JSONObject().put("type", "user").put("id", "").put("name", "").put("email", "").put("avatar", avatar());
    }

    private JSONObject avatar() throws Exception {
        return new JSONObject().put("image_url", "").put("initials", "").put("color", app.getJSONObject("config").getString("base_color"));
    }

    private JSONObject userById(String id) throws Exception {
        for (JSONObject user : users) {
            if (user.getString("id").equals(id)) {
                return user;
            }
        }
        throw new Refused(404);
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }

    private static Map<String, String> query(URI uri) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}

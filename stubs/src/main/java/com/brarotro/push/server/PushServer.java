/*
 * PushServer: a stand-in for the Brarotro push server, which can't be had here. It serves on
 * 127.0.0.1 the endpoints the library's Consts names (the URL_* constants), plus two sender-side
 * endpoints (/2/sender/message, /2/sender/liveArea), and keeps everything in memory: devices,
 * their queued messages and the app-wide live-geo areas. Every answer comes from what it stored.
 *
 * Plain Java 17 (com.sun.net.httpserver) and Gson, no Android classes, so it also runs standalone:
 *   java -cp stubs/target/classes:gson-2.13.2.jar com.brarotro.push.server.PushServer PORT APP_ID APP_SECRET
 * Point the library at it with -Dbrarotro.push.url=<url()>.
 */
package com.brarotro.push.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PushServer {

    /** Registration fields copied from a register body (channelNames is stored as "channels"). */
    private static final String[] REGISTRATION_FIELDS = {"phoneRegistrationId", "userId", "additionalInfo",
            "timeZoneOffset", "phoneNumber", "mcc", "mnc", "operatorName"};
    /** Fields a deviceInformation PUT may change. */
    private static final String[] USER_DATA_FIELDS = {"userId", "phoneNumber", "timeZoneOffset", "phoneRegistrationId"};
    /** What the server recorded about a device; kept when the device registers again. */
    private static final String[] HISTORY_FIELDS = {"opened", "delivered", "locations"};

    /** An HTTP error answer; an IllegalArgumentException so the Java API can throw it as is. */
    private static final class HttpError extends IllegalArgumentException {
        final int code;

        HttpError(int code, String message) {
            super(code + ": " + message);
            this.code = code;
        }
    }

    private interface Handler {
        JsonElement handle(List<String> pathParams, Map<String, String> query, JsonObject body);
    }

    /** A method and a path pattern whose "*" segments are captured as path parameters. */
    private record Route(String method, String[] parts, Handler handler) {
        Route(String method, String pattern, Handler handler) {
            this(method, pattern.split("/", -1), handler);
        }

        List<String> match(String[] segments) {
            if (segments.length != parts.length) return null;
            List<String> params = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) params.add(segments[i]);
                else if (!parts[i].equals(segments[i])) return null;
            }
            return params;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String expectedAuthorization;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** deviceId -> (messageID -> message), in the order queued. */
    private final Map<String, Map<String, JsonObject>> messages = new HashMap<>();
    private final Map<String, JsonObject> areas = new LinkedHashMap<>();
    private final Set<String> usedIds = new HashSet<>();
    private final Map<String, Integer> counters = new HashMap<>();

    private final List<Route> routes = List.of(
            new Route("POST", "/2/mobile/register", (p, q, b) -> register(b)),
            new Route("POST", "/2/mobile/unregister", (p, q, b) -> unregister(b)),
            new Route("PUT", "/2/mobile/registration/*/deviceInformation", (p, q, b) -> updateDevice(p.get(0), b)),
            new Route("POST", "/2/mobile/channels/register", (p, q, b) -> registerChannels(q.get("removePrevious"), b)),
            new Route("GET", "/2/mobile/registration/*/channels", (p, q, b) -> obj("channels", requireDevice(p.get(0)).get("channels").deepCopy())),
            new Route("GET", "/2/mobile/Android/message/*/deviceID/*", (p, q, b) -> message(p.get(0), p.get(1))),
            new Route("GET", "/2/mobile/android/registration/*/messages", (p, q, b) -> unreadMessages(p.get(0))),
            new Route("PUT", "/2/mobile/message/opened", (p, q, b) -> opened(b)),
            new Route("POST", "/2/mobile/location", (p, q, b) -> location(b)),
            new Route("GET", "/2/mobile/Android/deviceID/*/liveLocationAreas", (p, q, b) -> {
                requireDevice(p.get(0));
                return activeAreas();
            }),
            new Route("GET", "/2/mobile/Android/liveMessage/*/deviceID/*", (p, q, b) -> liveMessage(p.get(0), p.get(1))),
            new Route("POST", "/2/sender/message", (p, q, b) -> senderMessage(b)),
            new Route("POST", "/2/sender/liveArea", (p, q, b) -> obj("messageID", new JsonPrimitive(storeArea(b)))));

    private PushServer(int port, String applicationId, String applicationSecret) throws IOException {
        expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString(
                (applicationId + ":" + applicationSecret).getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "push-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    // ---- Public API ----

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving the given application. */
    public static PushServer start(int port, String applicationId, String applicationSecret) {
        try {
            return new PushServer(port, applicationId, applicationSecret);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Queues a message for a registered device, as POST /2/sender/message does; returns its messageID. */
    public synchronized String queueMessage(String deviceId, String messageJson) {
        requireDevice(deviceId);
        return storeMessage(deviceId, parseObject(messageJson));
    }

    /** Stores an app-wide live-geo area with its message, as POST /2/sender/liveArea does; returns its id. */
    public synchronized String addLiveArea(String areaJson) {
        return storeArea(parseObject(areaJson));
    }

    /** The stored device as JSON, or null if unknown. */
    public synchronized String device(String deviceId) {
        JsonObject d = devices.get(deviceId);
        return d == null ? null : d.toString();
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 3) {
            System.err.println("usage: PushServer <port> <applicationId> <applicationSecret>");
            System.exit(2);
        }
        PushServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println(server.url());
        Thread.currentThread().join(); // serve until killed
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange exchange) {
        int code = 200;
        String answer;
        try {
            answer = dispatch(exchange).toString();
        } catch (HttpError e) {
            code = e.code;
            answer = obj("error", new JsonPrimitive(e.getMessage())).toString();
        } catch (RuntimeException | IOException e) {
            code = 500;
            answer = obj("error", new JsonPrimitive("500: " + e)).toString();
        }
        try {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonElement dispatch(HttpExchange exchange) throws IOException {
        if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Push-Authorization"))) {
            throw new HttpError(401, "missing or wrong Push-Authorization");
        }
        String[] segments = exchange.getRequestURI().getRawPath().split("/", -1);
        for (int i = 0; i < segments.length; i++) segments[i] = decode(segments[i]);
        boolean pathKnown = false;
        for (Route route : routes) {
            List<String> params = route.match(segments);
            if (params == null) continue;
            pathKnown = true;
            if (!route.method().equals(exchange.getRequestMethod())) continue;
            JsonObject body = route.method().equals("GET") ? null
                    : parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return route.handler().handle(params, query(exchange.getRequestURI().getRawQuery()), body);
        }
        if (pathKnown) throw new HttpError(405, exchange.getRequestMethod() + " not allowed here");
        throw new HttpError(404, "no such endpoint");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Strict JSON, a single object and nothing after it; anything else is a 400. */
    private static JsonObject parseObject(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text == null ? "" : text));
            reader.setStrictness(Strictness.STRICT);
            JsonElement element = JsonParser.parseReader(reader);
            if (element.isJsonObject() && reader.peek() == JsonToken.END_DOCUMENT) return element.getAsJsonObject();
        } catch (JsonParseException | IOException | IllegalStateException e) {
            // falls through to the 400
        }
        throw new HttpError(400, "body is not a JSON object");
    }

    // ---- Endpoints ----

    private JsonElement register(JsonObject body) {
        String id = deviceIdOf(body);
        JsonObject old = devices.get(id);
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", id);
        for (String field : REGISTRATION_FIELDS) copyIfSet(body, device, field);
        device.add("channels", channelNames(body));
        for (String field : HISTORY_FIELDS) device.add(field, old != null ? old.get(field) : new JsonArray());
        devices.put(id, device);
        messages.computeIfAbsent(id, k -> new LinkedHashMap<>());
        return liveLocationsAnswer();
    }

    private JsonElement unregister(JsonObject body) {
        String id = deviceIdOf(body);
        requireDevice(id);
        devices.remove(id);
        messages.remove(id);
        return new JsonObject();
    }

    private JsonElement updateDevice(String deviceId, JsonObject body) {
        JsonObject device = requireDevice(deviceId);
        for (String field : USER_DATA_FIELDS) copyIfSet(body, device, field);
        return liveLocationsAnswer();
    }

    private JsonElement registerChannels(String removePrevious, JsonObject body) {
        if (!"true".equals(removePrevious) && !"false".equals(removePrevious)) {
            throw new HttpError(400, "removePrevious must be true or false");
        }
        JsonObject device = requireDevice(deviceIdOf(body));
        if (isMissing(body.get("channelNames"))) throw new HttpError(400, "channelNames missing");
        JsonArray names = channelNames(body);
        if (removePrevious.equals("true")) {
            device.add("channels", names);
        } else {
            for (JsonElement name : names) addOnce(device, "channels", name.getAsString());
        }
        return new JsonObject();
    }

    private JsonElement message(String messageId, String deviceId) {
        JsonObject device = requireDevice(deviceId);
        JsonObject message = messages.get(deviceId).get(messageId);
        if (message == null) throw new HttpError(404, "no message " + messageId + " for device " + deviceId);
        addOnce(device, "delivered", messageId);
        return message.deepCopy();
    }

    private JsonElement unreadMessages(String deviceId) {
        JsonObject device = requireDevice(deviceId);
        JsonArray answer = new JsonArray();
        for (Map.Entry<String, JsonObject> e : messages.get(deviceId).entrySet()) {
            if (addOnce(device, "delivered", e.getKey())) answer.add(e.getValue().deepCopy());
        }
        return answer;
    }

    private JsonElement opened(JsonObject body) {
        JsonObject device = requireDevice(deviceIdOf(body));
        JsonElement messageId = body.get("messageId");
        if (isMissing(messageId) || !messageId.isJsonPrimitive()) throw new HttpError(400, "messageId missing");
        addOnce(device, "opened", messageId.getAsString());
        return new JsonObject();
    }

    private JsonElement location(JsonObject body) {
        JsonObject device = requireDevice(deviceIdOf(body));
        JsonObject location = new JsonObject();
        location.add("latitude", number(body, "latitude"));
        location.add("longitude", number(body, "longitude"));
        device.getAsJsonArray("locations").add(location);
        return new JsonObject();
    }

    private JsonElement liveMessage(String areaId, String deviceId) {
        JsonObject device = requireDevice(deviceId);
        JsonObject area = areas.get(areaId);
        if (area == null) throw new HttpError(404, "no live area " + areaId);
        JsonObject message = area.deepCopy();
        message.remove("area");
        message.remove("expiry");
        message.remove("event");
        withDefaults(message);
        addOnce(device, "delivered", areaId);
        return message;
    }

    private JsonElement senderMessage(JsonObject body) {
        String deviceId = deviceIdOf(body);
        requireDevice(deviceId);
        JsonObject message = body.deepCopy();
        message.remove("deviceId");
        return obj("messageID", new JsonPrimitive(storeMessage(deviceId, message)));
    }

    // ---- Storage helpers ----

    private String storeMessage(String deviceId, JsonObject message) {
        String id = takeId(message, "m");
        message.addProperty("messageID", id);
        withDefaults(message);
        messages.get(deviceId).put(id, message);
        return id;
    }

    private String storeArea(JsonObject area) {
        number(area, "expiry");
        number(area, "event");
        JsonElement shape = area.get("area");
        if (shape == null || !shape.isJsonObject()) throw new HttpError(400, "area must be an object {lat, long, radius}");
        for (String key : new String[] {"lat", "long", "radius"}) number(shape.getAsJsonObject(), key);
        JsonObject stored = area.deepCopy();
        String id = takeId(stored, "a");
        stored.addProperty("messageID", id);
        areas.put(id, stored);
        return id;
    }

    /** The sender's messageID if it gave one, else the next free prefix + counter. */
    private String takeId(JsonObject object, String prefix) {
        JsonElement given = object.get("messageID");
        if (!isMissing(given)) {
            if (!given.isJsonPrimitive()) throw new HttpError(400, "messageID must be a string");
            usedIds.add(given.getAsString());
            return given.getAsString();
        }
        String id;
        do {
            id = prefix + counters.merge(prefix, 1, Integer::sum);
        } while (!usedIds.add(id));
        return id;
    }

    private static void withDefaults(JsonObject message) {
        if (isMissing(message.get("mimeType"))) message.addProperty("mimeType", "text/plain");
        if (isMissing(message.get("data"))) message.add("data", new JsonObject());
    }

    private JsonArray activeAreas() {
        long now = System.currentTimeMillis();
        JsonArray active = new JsonArray();
        for (JsonObject area : areas.values()) {
            if (area.get("expiry").getAsLong() >= now) active.add(area.deepCopy());
        }
        return active;
    }

    /** {"liveLocations":[...]} with the unexpired areas, or {} when there are none. */
    private JsonElement liveLocationsAnswer() {
        JsonArray active = activeAreas();
        return active.isEmpty() ? new JsonObject() : obj("liveLocations", active);
    }

    private JsonObject requireDevice(String deviceId) {
        JsonObject device = deviceId == null ? null : devices.get(deviceId);
        if (device == null) throw new HttpError(404, "unknown device " + deviceId);
        return device;
    }

    private static String deviceIdOf(JsonObject body) {
        JsonElement id = body.get("deviceId");
        if (isMissing(id) || !id.isJsonPrimitive() || id.getAsString().isEmpty()) throw new HttpError(400, "deviceId missing");
        return id.getAsString();
    }

    private static JsonArray channelNames(JsonObject body) {
        JsonElement names = body.get("channelNames");
        JsonArray channels = new JsonArray();
        if (isMissing(names)) return channels;
        if (!names.isJsonArray()) throw new HttpError(400, "channelNames must be an array");
        for (JsonElement name : names.getAsJsonArray()) {
            if (!name.isJsonPrimitive()) throw new HttpError(400, "channel names must be strings");
            JsonPrimitive channel = new JsonPrimitive(name.getAsString());
            if (!channels.contains(channel)) channels.add(channel);
        }
        return channels;
    }

    private static JsonElement number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new HttpError(400, key + " must be a number");
        }
        return value;
    }

    private static void copyIfSet(JsonObject from, JsonObject to, String key) {
        if (!isMissing(from.get(key))) to.add(key, from.get(key).deepCopy());
    }

    /** Appends value to the device's array unless already there; true when it was added. */
    private static boolean addOnce(JsonObject device, String key, String value) {
        JsonArray array = device.getAsJsonArray(key);
        JsonPrimitive element = new JsonPrimitive(value);
        if (array.contains(element)) return false;
        array.add(element);
        return true;
    }

    private static boolean isMissing(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }
}

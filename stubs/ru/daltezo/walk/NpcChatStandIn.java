package ru.daltezo.walk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the remote chat server NpcDialogue talks to (its ENDPOINT can't be had here): a JDK
 * HttpsServer on 127.0.0.1 with a self-signed certificate that the JDK's keytool makes at start. It checks the Bearer key and answers a chat completion whose content has the shape
 * the request asks for: a schema request (npc_reply, npc_activities) is filled from the schema's
 * own enums and the residents in the turn, and a plan request gets a {"line","action"} object
 * whose line is built from the player's words and the resident's persona in the turn. start()
 * points NpcDialogue at it through the two system properties NpcDialogue reads; close() unsets them.
 */
final class NpcChatStandIn implements AutoCloseable {
    private static final String ENDPOINT_PROPERTY = "walk.npc.endpoint";
    private static final String CERTIFICATE_PROPERTY = "walk.npc.certificate";

    private final HttpsServer server;
    private final ExecutorService threads = Executors.newSingleThreadExecutor();
    private final String key;
    final AtomicInteger requests = new AtomicInteger();

    private NpcChatStandIn(String key) throws Exception {
        this.key = key;
        File directory = Files.createTempDirectory("npc-chat").toFile();
        server = StandInHttps.create(directory, "npc-chat");
        server.createContext("/v1/chat/completions", this::handle);
        server.setExecutor(threads);
        server.start();
        System.setProperty(ENDPOINT_PROPERTY,
                "https://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions");
        System.setProperty(CERTIFICATE_PROPERTY, new File(directory, "npc-chat.cer").getPath());
    }

    /** Serves requests that carry this key; any other key gets 401. */
    static NpcChatStandIn start(String key) throws Exception {
        return new NpcChatStandIn(key);
    }

    @Override public void close() {
        System.clearProperty(ENDPOINT_PROPERTY);
        System.clearProperty(CERTIFICATE_PROPERTY);
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            byte[] body = input.readAllBytes();
            requests.incrementAndGet();
            if (!"POST".equals(exchange.getRequestMethod())
                    || !("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "{\"error\":{\"message\":\"invalid key\"}}");
                return;
            }
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject reply = new JSONObject()
                    .put("object", "chat.completion")
                    .put("model", request.getString("model"))
                    .put("choices", new JSONArray().put(new JSONObject()
                            .put("index", 0)
                            .put("message", new JSONObject().put("role", "assistant")
                                    .put("content", content(request)))
                            .put("finish_reason", "stop")));
            respond(exchange, 200, reply.toString());
        } catch (JSONException malformed) {
            respond(exchange, 400, "{\"error\":{\"message\":\"malformed request\"}}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String content(JSONObject request) throws JSONException {
        JSONArray messages = request.getJSONArray("messages");
        String turn = "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.getString("role"))) turn = message.getString("content");
        }
        JSONObject format = request.optJSONObject("response_format");
        if (format == null) return plan(new JSONObject(turn)).toString();
        JSONObject schema = format.getJSONObject("json_schema");
        if ("npc_activities".equals(schema.getString("name"))) return activities(new JSONObject(turn)).toString();
        return fill(schema.getJSONObject("schema"), turn).toString();
    }

    /** One value for each required member, taken from its enum by the turn's hash. */
    private static JSONObject fill(JSONObject schema, String turn) throws JSONException {
        JSONObject properties = schema.getJSONObject("properties");
        JSONArray required = schema.getJSONArray("required");
        JSONObject result = new JSONObject();
        for (int i = 0; i < required.length(); i++) {
            String name = required.getString(i);
            JSONArray values = properties.getJSONObject(name).getJSONArray("enum");
            result.put(name, values.get(Math.floorMod(turn.hashCode(), values.length())));
        }
        return result;
    }

    /** One decision a resident, chosen from that resident's allowed actions; at most one greet. */
    private static JSONObject activities(JSONObject turn) throws JSONException {
        JSONArray residents = turn.getJSONArray("residents");
        JSONArray decisions = new JSONArray();
        boolean greeted = false;
        for (int i = 0; i < residents.length(); i++) {
            JSONObject resident = residents.getJSONObject(i);
            JSONArray allowed = resident.getJSONArray("allowed_actions");
            String action = null;
            String line = "";
            for (int a = 0; a < allowed.length() && action == null; a++) {
                if (!greeted && "greet".equals(allowed.getString(a))) {
                    action = "greet";
                    line = "Привет, " + turn.getString("player_name") + "! Я " + resident.getString("resident") + ".";
                    greeted = true;
                }
            }
            for (int a = 0; action == null; a++) {
                String candidate = allowed.getString(Math.floorMod(
                        resident.getString("resident").hashCode() + turn.getInt("minute") + a, allowed.length()));
                if (!"greet".equals(candidate) && (a >= allowed.length()
                        || !candidate.equals(resident.optString("previous_daily_choice")))) {
                    action = candidate;
                }
            }
            decisions.put(new JSONObject().put("id", resident.getInt("id")).put("action", action).put("line", line));
        }
        return new JSONObject().put("decisions", decisions);
    }

    /** A reply in the resident's voice to denis_said, with the requested or first allowed action. */
    private static JSONObject plan(JSONObject turn) throws JSONException {
        String resident = turn.getString("resident");
        String manner = turn.getString("manner");
        String line = "Ты говоришь «" + turn.optString("denis_said", "") + "». Я " + resident + ", "
                + manner.substring(0, 1).toLowerCase(Locale.ROOT) + manner.substring(1);
        String action = turn.optString("requested_action", "");
        if (action.isEmpty()) {
            JSONArray allowed = turn.getJSONArray("allowed_actions");
            action = allowed.getString(0);
            for (int i = 0; i < allowed.length(); i++) if ("talk".equals(allowed.getString(i))) action = "talk";
        }
        return new JSONObject().put("line", line).put("action", action);
    }
}

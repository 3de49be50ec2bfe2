package ru.daltezo.walk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for GitHub's release server, which can't be had here. An HTTPS server on 127.0.0.1
 * with a self-signed certificate that the JDK's keytool makes at start. GameUpdates sends it
 * every request as /host/path when the system properties walk.release.server (address()) and
 * walk.release.certificate (certificate) are set. It answers:
 * <ul>
 * <li>api.github.com/repos/OWNER/REPO/releases: the published releases, newest first, in GitHub's
 * JSON shape; each asset carries the real size and SHA-256 of its file as it was published;</li>
 * <li>github.com/OWNER/REPO/releases/download/TAG/NAME: a redirect to
 * release-assets.githubusercontent.com, as GitHub answers it, which serves the file as it is
 * now;</li>
 * <li>raw.githubusercontent.com/OWNER/REPO/COMMIT/NAME: a file pushed in that commit.</li>
 * </ul>
 */
final class ReleaseServerStandIn implements Closeable {
    private static final String ASSET_HOST = "release-assets.githubusercontent.com";

    final File certificate;
    private final HttpsServer server;
    private final List<JSONObject> releases = new ArrayList<>();
    private final Map<String, File> assets = new LinkedHashMap<>();
    private final Map<String, File> commits = new LinkedHashMap<>();

    ReleaseServerStandIn(File directory) throws IOException, GeneralSecurityException {
        server = StandInHttps.create(directory, "release-server");
        certificate = new File(directory, "release-server.cer");
        server.createContext("/", this::answer);
        server.start();
    }

    /** The host:port for walk.release.server. */
    String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Publishes a release with these files as its uploaded assets, named as the files are. */
    synchronized void publish(String tag, String body, File... files)
            throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (File file : files) {
            assets.put(tag + "/" + file.getName(), file);
            list.put(new JSONObject()
                    .put("name", file.getName())
                    .put("state", "uploaded")
                    .put("content_type", "application/vnd.android.package-archive")
                    .put("size", file.length())
                    .put("digest", "sha256:" + hex("SHA-256", Files.readAllBytes(file.toPath()))));
        }
        releases.add(0, new JSONObject()
                .put("tag_name", tag)
                .put("name", tag)
                .put("draft", false)
                .put("prerelease", false)
                .put("body", body)
                .put("assets", list));
    }

    /** Pushes the files as one commit and returns its 40-hex id, as raw paths pin it. */
    synchronized String commit(File... files) throws IOException {
        ByteArrayOutputStream tree = new ByteArrayOutputStream();
        for (File file : files) {
            tree.write(file.getName().getBytes(StandardCharsets.UTF_8));
            tree.write(Files.readAllBytes(file.toPath()));
        }
        String id = hex("SHA-1", tree.toByteArray());
        for (File file : files) commits.put(id + "/" + file.getName(), file);
        return id;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            // /host/a/b/c... split into host and path parts.
            String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/");
            String host = parts[0];
            File file = null;
            synchronized (this) {
                if (host.equals("api.github.com") && parts.length == 5
                        && parts[4].equals("releases")) {
                    String repository = parts[2] + "/" + parts[3];
                    send(exchange, releaseList(repository).getBytes(StandardCharsets.UTF_8),
                            "application/json");
                    return;
                }
                if (host.equals("github.com") && parts.length == 7 && parts[4].equals("download")
                        && assets.containsKey(parts[5] + "/" + parts[6])) {
                    exchange.getResponseHeaders().set("Location", "https://" + ASSET_HOST + "/"
                            + parts[1] + "/" + parts[2] + "/" + parts[5] + "/" + parts[6]);
                    exchange.sendResponseHeaders(302, -1);
                    return;
                }
                if (host.equals(ASSET_HOST) && parts.length == 5) {
                    file = assets.get(parts[3] + "/" + parts[4]);
                } else if (host.equals("raw.githubusercontent.com") && parts.length == 5) {
                    file = commits.get(parts[3] + "/" + parts[4]);
                }
            }
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            send(exchange, Files.readAllBytes(file.toPath()), "application/octet-stream");
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private String releaseList(String repository) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject release : releases) {
            JSONObject copy = new JSONObject(release.toString());
            JSONArray files = copy.getJSONArray("assets");
            for (int index = 0; index < files.length(); index++) {
                JSONObject asset = files.getJSONObject(index);
                asset.put("browser_download_url", "https://github.com/" + repository
                        + "/releases/download/" + copy.getString("tag_name") + "/"
                        + asset.getString("name"));
            }
            list.put(copy);
        }
        return list.toString();
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte value : MessageDigest.getInstance(algorithm).digest(bytes)) {
                text.append(String.format("%02x", value & 0xff));
            }
            return text.toString();
        } catch (GeneralSecurityException error) {
            throw new AssertionError(error);
        }
    }
}

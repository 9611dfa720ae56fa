/*
 * Replacement for the Google Drive API server (www.googleapis.com), which can't be had: a small
 * HTTP server on 127.0.0.1 that serves a folder on this machine as the signed-in user's Drive, for
 * the calls that GoogleDriveItem makes through google-api-services-drive v3: files.list of a
 * folder's children ("'<id>' in parents", in pages), files.get with alt=media (byte ranges) and
 * files.create with a resumable media upload. A file's id is its path in the folder (URL-safe
 * Base64), "root" the folder itself; every answer is computed from the request and the folder.
 * Requests without the server's token get 401. The app reaches it when the system property
 * ilabel.drive.url is set to rootUrl().
 */
package driveserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final int PAGE_SIZE = 100;

    private final File mRoot;
    private final String mToken;
    private final HttpServer mServer;
    /** Resumable uploads begun and not yet sent: upload id to the file's metadata. */
    private final Map<String, JsonObject> mUploads = new HashMap<>();

    /** Serves root on 127.0.0.1:port (0: any free port); requests must carry the access token. */
    public DriveServer(File root, String token, int port) throws IOException {
        mRoot = root;
        mToken = token;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/drive/v3/files", this::files);
        mServer.createContext("/upload/drive/v3/files", this::upload);
        mServer.start();
    }

    /** The root URL for Drive.Builder.setRootUrl. */
    public String rootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** args: folder, port, access token. */
    public static void main(String[] args) throws IOException {
        DriveServer server = new DriveServer(new File(args[0]), args[2], Integer.parseInt(args[1]));
        System.out.println("Google Drive replacement for " + args[0] + ": ilabel.drive.url=" + server.rootUrl());
    }

    /** GET files (files.list) and GET files/{id}?alt=media (files.get of the content). */
    private void files(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        Map<String, String> query = query(ex);
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/drive/v3/files/")) {
            File file = file(path.substring("/drive/v3/files/".length()));
            if (!file.isFile() || !"media".equals(query.get("alt"))) {
                error(ex, 404, "File not found.");
                return;
            }
            byte[] content = Files.readAllBytes(file.toPath());
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            if (range.matches() && content.length > 0) {
                int first = Integer.parseInt(range.group(1));
                int last = range.group(2).isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(range.group(2)), content.length - 1);
                ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
                send(ex, 206, "application/octet-stream", Arrays.copyOfRange(content, first, last + 1));
            } else {
                send(ex, 200, "application/octet-stream", content);
            }
            return;
        }
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(String.valueOf(query.get("q")));
        File dir = parent.find() ? file(parent.group(1)) : null;
        if (dir == null || !dir.isDirectory()) {
            error(ex, 404, "File not found.");
            return;
        }
        File[] children = dir.listFiles();
        Arrays.sort(children);
        int first = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : PAGE_SIZE;
        JsonArray files = new JsonArray();
        for (int i = first; i < Math.min(first + size, children.length); i++) {
            files.add(metadata(children[i]));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (first + size < children.length) {
            result.addProperty("nextPageToken", String.valueOf(first + size));
        }
        result.addProperty("incompleteSearch", false);
        result.add("files", files);
        send(ex, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * files.create, resumable: POST with the metadata begins an upload and answers its address,
     * PUT there with the content stores the file in its parent. A taken name becomes
     * "name (1).ext", as the folder cannot hold two files of one name.
     */
    private void upload(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        Map<String, String> query = query(ex);
        if ("POST".equals(ex.getRequestMethod())) {
            String id = String.valueOf(mUploads.size() + 1);
            mUploads.put(id, JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject());
            ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            send(ex, 200, "application/json", new byte[0]);
            return;
        }
        JsonObject meta = mUploads.remove(query.get("upload_id"));
        if (meta == null) {
            error(ex, 404, "No such upload.");
            return;
        }
        File dir = file(meta.has("parents") ? meta.getAsJsonArray("parents").get(0).getAsString() : "root");
        String name = meta.get("name").getAsString();
        int dot = name.lastIndexOf('.');
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        }
        Files.write(file.toPath(), body(ex));
        send(ex, 200, "application/json", metadata(file).toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        if (("Bearer " + mToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        error(ex, 401, "Invalid Credentials");
        return false;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private File file(String id) {
        return "root".equals(id) ? mRoot
                : new File(mRoot, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private JsonObject metadata(File file) {
        String path = mRoot.toURI().relativize(file.toURI()).getPath();
        JsonObject m = new JsonObject();
        m.addProperty("kind", "drive#file");
        m.addProperty("id", Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8)));
        m.addProperty("name", file.getName());
        String type = file.isDirectory() ? FOLDER : URLConnection.guessContentTypeFromName(file.getName());
        m.addProperty("mimeType", type != null ? type : "application/octet-stream");
        return m;
    }

    /** The request's content, unpacked when it was sent gzip-encoded (as the client does by default). */
    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        return ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

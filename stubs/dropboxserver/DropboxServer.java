/*
 * Replacement for Dropbox's API servers (api.dropboxapi.com and content.dropboxapi.com), which
 * can't be had: a small HTTPS server that serves a folder on this machine as the signed-in user's
 * Dropbox, for the calls that DropboxItem makes through dropbox-core-sdk: files/list_folder,
 * files/download and files/upload (added, renamed when the name is taken). Every answer is
 * computed from the request and the folder. Requests without the server's token get 401
 * invalid_access_token. The app reaches it when the system property ilabel.dropbox.host is set to
 * host(); the JVM must trust the key store's certificate (javax.net.ssl.trustStore).
 */
package dropboxserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxServer {

    private final File mRoot;
    private final String mToken;
    private final HttpsServer mServer;

    /**
     * Serves root on 127.0.0.1:port (0: any free port) with the key of the PKCS12 key store;
     * requests must carry the access token.
     */
    public DropboxServer(File root, String token, File keyStore, String password, int port) throws Exception {
        mRoot = root;
        mToken = token;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/2/files/list_folder", this::listFolder);
        mServer.createContext("/2/files/download", this::download);
        mServer.createContext("/2/files/upload", this::upload);
        mServer.start();
    }

    /**
     * The host name for DbxHost. The SDK writes https://host/..., where a port is taken only
     * after a bracketed IPv6 address, so 127.0.0.1 is written as its IPv4-mapped IPv6 form.
     */
    public String host() {
        return "[::ffff:127.0.0.1]:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** args: folder, port, PKCS12 key store, its password, access token. */
    public static void main(String[] args) throws Exception {
        DropboxServer server = new DropboxServer(new File(args[0]), args[4], new File(args[2]), args[3], Integer.parseInt(args[1]));
        System.out.println("Dropbox replacement for " + args[0] + ": ilabel.dropbox.host=" + server.host());
    }

    private void listFolder(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String path = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("path").getAsString();
        File dir = new File(mRoot, path);
        if (!dir.isDirectory()) {
            notFound(ex);
            return;
        }
        JsonArray entries = new JsonArray();
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            entries.add(metadata(child, path + "/" + child.getName()));
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", "list:" + path);
        result.addProperty("has_more", false);
        send(ex, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String path = arg(ex).get("path").getAsString();
        File file = new File(mRoot, path);
        if (!file.isFile()) {
            notFound(ex);
            return;
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", headerSafe(metadata(file, path).toString()));
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void upload(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String path = arg(ex).get("path").getAsString();
        byte[] content = ex.getRequestBody().readAllBytes();
        int slash = path.lastIndexOf('/');
        String parent = path.substring(0, slash);
        String name = path.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(mRoot, path);
        // Mode add with autorename: a taken name becomes "name (1).ext", "name (2).ext", ...
        for (int n = 1; file.exists(); n++) {
            name = base + " (" + n + ")" + extension;
            file = new File(new File(mRoot, parent), name);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        send(ex, 200, "application/json", metadata(file, parent + "/" + name).toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        if (("Bearer " + mToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        error(ex, 401, "invalid_access_token/", "{\".tag\":\"invalid_access_token\"}");
        return false;
    }

    private static void notFound(HttpExchange ex) throws IOException {
        error(ex, 409, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
    }

    private static void error(HttpExchange ex, int status, String summary, String error) throws IOException {
        String body = "{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}";
        send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject arg(HttpExchange ex) {
        return JsonParser.parseString(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
    }

    /** FileMetadata or FolderMetadata of a file under its display path. */
    private static JsonObject metadata(File file, String pathDisplay) {
        JsonObject m = new JsonObject();
        m.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        m.addProperty("name", file.getName());
        m.addProperty("id", "id:" + Integer.toHexString(pathDisplay.toLowerCase(Locale.ROOT).hashCode()));
        m.addProperty("path_lower", pathDisplay.toLowerCase(Locale.ROOT));
        m.addProperty("path_display", pathDisplay);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            m.addProperty("client_modified", modified);
            m.addProperty("server_modified", modified);
            m.addProperty("rev", String.format("%09x", file.lastModified()));
            m.addProperty("size", file.length());
        }
        return m;
    }

    /** JSON in an HTTP header: characters outside ASCII are escaped. */
    private static String headerSafe(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

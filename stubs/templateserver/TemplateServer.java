// Stand-in for the template web server and its download host (a small working replacement): it
// answers the app's template requests (common/net/EpsonURL W001, W003, W004, W006, W009) over HTTP
// on the given port, computing each answer from a folder of template data and the query, and it
// serves the .LTD files over HTTPS on the next port, with a self-signed certificate that keytool
// makes at the first start and keeps in <folder>/tls.p12 (password "templateserver"). It listens on
// the loopback address only. Nothing in the app calls it; start it with
//   java -cp target/classes templateserver.TemplateServer <folder> 18080
// The folder holds, for each data kind (Catalog, Layout) and language (English, ...):
//   <kind>/<language>/categories.tsv          one category a line: ID, name, enable (true/false)
//   <kind>/<language>/<ID>/contents.tsv       one template a line: order, name, publish (true/false),
//                                             date of the last change "yyyy/MM/dd HH:mm:ss" (UTC)
//   <kind>/<language>/<ID>/<name>.LTD         the template file
// with the fields of a line separated by tabs.
package templateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TemplateServer {
    public static final String KEY_STORE = "tls.p12";
    public static final String PASSWORD = "templateserver";

    private final File mFolder;
    private final HttpServer mApiServer;
    private final HttpsServer mFileServer;

    public TemplateServer(File folder, int port) throws Exception {
        mFolder = folder;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mApiServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        mApiServer.createContext("/api/v100/", this::answerApi);
        mFileServer = HttpsServer.create(new InetSocketAddress(loopback, port + 1), 0);
        mFileServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        mFileServer.createContext("/files/", this::answerFile);
    }

    public static void main(String[] args) throws Exception {
        TemplateServer server = new TemplateServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("Template server on http://127.0.0.1:" + args[1] + ", files on https port "
                + (Integer.parseInt(args[1]) + 1) + ", data " + args[0]);
    }

    public void start() {
        mApiServer.start();
        mFileServer.start();
    }

    public void stop() {
        mApiServer.stop(0);
        mFileServer.stop(0);
    }

    private SSLContext tlsContext() throws Exception {
        File store = new File(mFolder, KEY_STORE);
        if (!store.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", "templateserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1").inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** W001 category/num, W003 category/list, W004 content/list, W006 renew/category, W009 address/content. */
    private void answerApi(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String kind = query.get("data_kind");
        String language = query.get("language");
        if (kind == null || language == null || query.get("application") == null) {
            send(exchange, 400, "application, language and data_kind are needed");
            return;
        }
        File data = new File(new File(mFolder, kind), language);
        if (!data.isDirectory()) {
            send(exchange, 404, "no templates for " + kind + " in " + language);
            return;
        }
        List<String[]> categories = readTable(new File(data, "categories.tsv"));
        StringBuilder xml = new StringBuilder();
        if (path.equals("/api/v100/category/num")) {
            xml.append("<result><num>").append(categories.size()).append("</num></result>");
        } else if (path.equals("/api/v100/category/list")) {
            xml.append("<object-stream><category>");
            for (String[] category : categories) {
                xml.append("<list><name>").append(escape(category[1])).append("</name><id>").append(escape(category[0]))
                        .append("</id><enable>").append(category[2]).append("</enable></list>");
            }
            xml.append("</category></object-stream>");
        } else {
            String[] category = null;
            for (String[] row : categories) {
                if (row[1].equals(query.get("category"))) {
                    category = row;
                }
            }
            if (category == null) {
                send(exchange, 404, "no category " + query.get("category"));
                return;
            }
            List<String[]> contents = readTable(new File(data, category[0] + "/contents.tsv"));
            if (path.equals("/api/v100/content/list")) {
                xml.append("<object-stream><content>");
                for (String[] content : contents) {
                    xml.append("<list>").append(contentFields(content, "publish", content[2])).append("</list>");
                }
                xml.append("</content></object-stream>");
            } else if (path.equals("/api/v100/renew/category") && query.get("date") != null && query.get("time") != null) {
                // Changed since the given time: published ones are "Up", withdrawn ones "Del";
                // unchanged published ones are "Stay", unchanged withdrawn ones are left out.
                String since = query.get("date").replace('-', '/') + " " + query.get("time");
                xml.append("<Wdata>");
                for (String[] content : contents) {
                    boolean changed = content[3].compareTo(since) > 0;
                    boolean published = Boolean.parseBoolean(content[2]);
                    if (published || changed) {
                        String state = published ? (changed ? "Up" : "Stay") : "Del";
                        xml.append("<content>").append(contentFields(content, "state", state)).append("</content>");
                    }
                }
                xml.append("</Wdata>");
            } else if (path.equals("/api/v100/address/content") && published(contents, query.get("content"))) {
                String host = exchange.getLocalAddress().getAddress().getHostAddress();
                xml.append("<result><durl>https://").append(host).append(':').append(mFileServer.getAddress().getPort())
                        .append("/files/").append(pathPart(kind)).append('/').append(pathPart(language)).append('/')
                        .append(pathPart(category[0])).append('/').append(pathPart(query.get("content") + ".LTD"))
                        .append("</durl></result>");
            } else {
                send(exchange, 404, "no such request or template");
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    /** /files/<kind>/<language>/<ID>/<name>.LTD, while the template is published. */
    private void answerFile(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File file = parts.length == 6 ? new File(mFolder, parts[2] + "/" + parts[3] + "/" + parts[4] + "/" + parts[5]) : null;
        if (file == null || !file.isFile() || !parts[5].endsWith(".LTD")
                || !published(readTable(new File(file.getParentFile(), "contents.tsv")), parts[5].substring(0, parts[5].length() - 4))) {
            send(exchange, 404, "no such file");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentFields(String[] content, String stateName, String state) {
        String[] date = content[3].split(" ");
        return "<name>" + escape(content[1]) + "</name><" + stateName + ">" + state + "</" + stateName + "><fdate>"
                + date[0] + "</fdate><ftime>" + date[1] + "</ftime><order>" + content[0] + "</order>";
    }

    private static boolean published(List<String[]> contents, String name) {
        for (String[] content : contents) {
            if (content[1].equals(name) && Boolean.parseBoolean(content[2])) {
                return true;
            }
        }
        return false;
    }

    private static List<String[]> readTable(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    rows.add(line.split("\t"));
                }
            }
        }
        return rows;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String pathPart(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in for the app's two servers (see README, "Stand-ins"), which cannot be had here:
 *  - content.example (http :80 and https :443): GET /apps-data/lessons/... answers with the files
 *    under stubs/data/lessons/ (sections, section lists, icons); zip/<ident>.zip is packed from the
 *    folder stubs/data/lessons/zip/<ident>/; anything else is 404.
 *  - api.example: POST /user/add_user_and_photo/ reads the multipart form (email, name, image),
 *    stores the photo, gives each new user the next id and answers
 *    {"result":"true","user_id":N,"name":..,"email":..,"image":..}, or {"result":"false"} when the
 *    name or the e-mail is missing.
 * The hosts resolve to this machine through -Djdk.net.hosts.file; https uses the keytool-made
 * key store target/tls/server.p12, which the JVM also trusts.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final String LESSONS = "/apps-data/lessons/";
    private static final String ADD_USER = "/user/add_user_and_photo/";

    private final Path data;
    private final Path photos;
    private final AtomicInteger lastUserId = new AtomicInteger();
    private HttpServer http;
    private HttpsServer https;

    public StandInServer(Path data, Path photos) {
        this.data = data;
        this.photos = photos;
    }

    /** Starts the server on this machine's ports 80 and 443, from the project folder's data. */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer(Paths.get("stubs/data/lessons"), Files.createTempDirectory("photos"));
        server.listen(80, 443, Paths.get("target/tls/server.p12"), "changeit".toCharArray());
        return server;
    }

    public void listen(int httpPort, int httpsPort, Path keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals(ADD_USER) && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, addUser(exchange), "application/json");
            } else if (path.startsWith(LESSONS + "zip/") && path.endsWith(".zip")) {
                Path folder = resolve(path.substring(LESSONS.length(), path.length() - ".zip".length()));
                if (folder == null || !Files.isDirectory(folder)) {
                    send(exchange, 404, new byte[0], "text/plain");
                } else {
                    send(exchange, 200, zip(folder), "application/zip");
                }
            } else {
                Path file = path.startsWith(LESSONS) ? resolve(path.substring(LESSONS.length())) : null;
                if (file == null || !Files.isRegularFile(file)) {
                    send(exchange, 404, new byte[0], "text/plain");
                } else {
                    send(exchange, 200, Files.readAllBytes(file), path.endsWith(".json") ? "application/json" : "image/png");
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** A path below the data folder, or null for one that leaves it. */
    private Path resolve(String relative) {
        Path file = data.resolve(relative).normalize();
        return file.startsWith(data.normalize()) ? file : null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : (Iterable<Path>) Files.list(folder).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private byte[] addUser(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        Map<String, byte[]> form = at < 0 ? new HashMap<>()
                : parseMultipart(exchange.getRequestBody().readAllBytes(), type.substring(at + "boundary=".length()));
        String name = text(form.get("name"));
        String email = text(form.get("email"));
        if (name.isEmpty() || email.isEmpty()) {
            return "{\"result\":\"false\"}".getBytes(StandardCharsets.UTF_8);
        }
        int id = lastUserId.incrementAndGet();
        String image = "";
        if (form.containsKey("image")) {
            image = id + ".jpg";
            Files.write(photos.resolve(image), form.get("image"));
        }
        return ("{\"result\":\"true\",\"user_id\":" + id + ",\"name\":" + quote(name) + ",\"email\":" + quote(email)
                + ",\"image\":" + quote(image) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        Map<String, byte[]> parts = new HashMap<>();
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                parts.put(name, text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = next + 2;
        }
        return parts;
    }
}

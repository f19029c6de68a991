// Replacement for the app's backend (which cannot be had): HTTPS API on port 443, chat websockets on port 80.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Starts the server. Settings (-D, paths relative to the working directory): stubserver.keystore
 * (target/stub-server.p12), stubserver.keystore.password (stubpass), stubserver.data
 * (stubs/server/data.json), stubserver.uploads (target/stub-uploads), stubserver.outbox (target/stub-outbox).
 */
public final class Main {
    static final String BASE = "https://api.service.example/";
    static File uploads, outbox;
    private static boolean started;
    private static int mails;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        if (started)
            return;
        uploads = dir("stubserver.uploads", "target/stub-uploads");
        outbox = dir("stubserver.outbox", "target/stub-outbox");
        for (File old : outbox.listFiles((d, name) -> name.endsWith(".txt")))
            old.delete();
        Store.load(new JSONObject(Files.readString(new File(System.getProperty("stubserver.data", "stubs/server/data.json")).toPath())));

        char[] password = System.getProperty("stubserver.keystore.password", "stubpass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Main::handle);
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        Thread starter = new Thread(https::start);  // its dispatcher thread inherits daemon and so lets a test JVM end
        starter.setDaemon(true);
        starter.start();
        starter.join();
        Sockets.begin();
        started = true;
        log("listening on 443 (https) and 80 (websockets)");
    }

    private static File dir(String property, String fallback) {
        File dir = new File(System.getProperty(property, fallback));
        dir.mkdirs();
        return dir;
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Res res;
        try {
            Call call = new Call(exchange);
            if (path.startsWith("/uploads/"))
                res = file(path.substring(9));
            else if (!path.startsWith("/api/v3/") && !path.equals("/activate"))
                res = Res.error(404, "404", "Not found");
            else if (path.startsWith("/api/v3/") && !"YOUR_API_KEY".equals(call.get("api_key")))
                res = Res.error(403, "401", "Invalid API key");
            else
                synchronized (Store.class) {
                    String route = path.equals("/activate") ? "activate" : path.substring(8);
                    res = UsersApi.route(route, call);
                    if (res == null)
                        res = SocialApi.route(route, call);
                    if (res == null)
                        res = Res.error(404, "404", "Unknown path");
                }
        } catch (Fail fail) {
            res = Res.error(fail.status, fail.code, fail.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.error(500, "500", "Server error");
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path + " -> " + res.status);
        exchange.getResponseHeaders().set("Content-Type", res.type);
        exchange.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static Res file(String name) throws IOException {
        File file = new File(uploads, name);
        if (name.contains("/") || !file.isFile())
            return Res.error(404, "404", "Not found");
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        return new Res(200, type, Files.readAllBytes(file.toPath()));
    }

    /** Keeps an uploaded file and gives the URL it is served at. */
    static String save(String name, byte[] data) throws IOException {
        Files.write(new File(uploads, name).toPath(), data);
        return BASE + "uploads/" + name;
    }

    /** A plain grey PNG for images the server hands out before anyone uploads one. */
    static String placeholder(String name) throws IOException {
        File file = new File(uploads, name);
        if (!file.exists()) {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int[] grey = new int[96 * 96];
            Arrays.fill(grey, 0xC8C8C8);
            image.setRGB(0, 0, 96, 96, grey, 0, 96);
            ImageIO.write(image, "png", file);
        }
        return BASE + "uploads/" + name;
    }

    /** Mail goes to the outbox: one file per mail, named <n>-<to>.txt. */
    static void mail(String to, String subject, String body) throws IOException {
        String name = String.format("%03d-%s.txt", ++mails, to.replaceAll("[^A-Za-z0-9@._-]", "_"));
        Files.writeString(new File(outbox, name).toPath(), "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n");
        log("mail " + name + ": " + subject);
    }

    /** One HTTP call: query and form (multipart) parameters, and uploaded files. */
    static final class Call {
        private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Call(HttpExchange exchange) throws IOException {
            parse(exchange.getRequestURI().getRawQuery());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (type.startsWith("multipart/form-data"))
                multipart(body, ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
            else if (type.startsWith("application/x-www-form-urlencoded"))
                parse(new String(body, StandardCharsets.UTF_8));
        }

        private void parse(String query) {
            if (query != null)
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
        }

        private void multipart(byte[] body, byte[] delimiter) {
            for (int at = find(body, delimiter, 0); at >= 0; ) {
                int start = at + delimiter.length + 2, next = find(body, delimiter, start);
                if (next < 0)
                    break;
                int headEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                Matcher name = NAME.matcher(head);
                if (name.find()) {
                    if (head.contains("filename="))
                        files.put(name.group(1), data);
                    else
                        params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static int find(byte[] data, byte[] part, int from) {
            outer:
            for (int i = from; i <= data.length - part.length; i++) {
                for (int j = 0; j < part.length; j++)
                    if (data[i + j] != part[j])
                        continue outer;
                return i;
            }
            return -1;
        }

        String get(String name) {
            return params.getOrDefault(name, "");
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** The caller, from the user_id sent. */
        Store.User user() {
            Store.User user = Store.users.get(get("user_id"));
            if (user == null)
                throw new Fail(404, "402", "User not found");
            user.lastSeen = Store.now();
            return user;
        }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(Object body) {
            return new Res(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Res text(String body) {
            return new Res(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        /** A 4xx/5xx answer the app reads "error" (and error_code) from. */
        static Res error(int status, String code, String message) {
            return new Res(status, "application/json", Store.obj("error", message, "error_code", code).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}

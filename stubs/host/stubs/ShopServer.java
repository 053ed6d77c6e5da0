// Stand-in for the shop's server, https://shop.example, on 127.0.0.1:443 (through stubs/hosts, with
// its own certificate in stubs/shop.p12): plain behaviour that lets the app run; README.md lists its
// routes and images.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ShopServer {
    private static final Pattern IMAGE = Pattern.compile("/stations/[a-zA-Z0-9-]+/boards/[a-f0-9-]+/image/([a-f0-9]{64})");
    private static final char[] PASSWORD = "shopstub".toCharArray();
    /** Session id to its CSRF token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Image name to its bytes. */
    private final Map<String, byte[]> images = new HashMap<>();

    private ShopServer() throws IOException {
        images.put("1".repeat(64), png(4000, 3000));
        images.put("2".repeat(64), png(5000, 4000));
        images.put("3".repeat(64), "not an image".getBytes(StandardCharsets.UTF_8));
        images.put("4".repeat(64), Arrays.copyOf(png(10, 10), 13_000_000));
    }

    /**
     * Starts the server and returns an SSL context that trusts its certificate.
     */
    public static SSLContext start() throws Exception {
        var keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream("stubs/shop.p12")) {
            keys.load(input, PASSWORD);
        }
        var keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD);
        var trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(keys);
        var context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        var shop = new ShopServer();
        server.createContext("/", exchange -> {
            try {
                shop.handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return context;
    }

    private static byte[] png(int width, int height) throws IOException {
        var output = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY), "png", output);
        return output.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        var path = exchange.getRequestURI().getPath();
        var image = IMAGE.matcher(path);
        if (image.matches() && images.containsKey(image.group(1))) {
            var bytes = images.get(image.group(1));
            send(exchange, 200, bytes[1] == 'P' ? "image/png" : "application/octet-stream", bytes);
            return;
        }
        var cookies = new HashMap<String, String>();
        var header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (var pair : header.split("; ")) {
            var parts = pair.split("=", 2);
            cookies.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        var session = cookies.get("sessionid");
        var token = exchange.getRequestHeaders().getFirst("X-CSRFToken");
        var post = "POST".equals(exchange.getRequestMethod());
        var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var answer = new JSONObject();
        var status = 200;
        if (post && path.equals("/member/login/")) {
            var id = UUID.randomUUID().toString();
            var csrf = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, csrf);
            exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; Path=/; HttpOnly");
            exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + csrf + "; Path=/");
            answer.put("csrf", csrf);
        } else if (post && (token == null || !token.equals(cookies.get("csrftoken")))) {
            status = 403;
            answer.put("error", "CSRF token missing or incorrect");
        } else if (path.startsWith("/member/account/")) {
            if (session == null || !sessions.containsKey(session)) {
                status = 401;
                answer.put("loginRequired", true);
            } else {
                answer.put("path", path).put("body", body).put("csrf", sessions.get(session));
            }
        } else if (path.equals("/member/logout/")) {
            if (session != null) sessions.remove(session);
            exchange.getResponseHeaders().add("Set-Cookie", "sessionid=; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=deleted; Max-Age=0; Path=/");
            answer.put("loggedOut", true);
        } else {
            status = 404;
            answer.put("error", "No page at " + path);
        }
        send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (var output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}

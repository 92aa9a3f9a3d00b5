// Stand-in for a server or device that cannot be had here (see the class comment below).
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a Kodi/XBMC media player, which is a device that cannot be had here: a loopback
 * HTTP server answering Kodi's JSON-RPC at /jsonrpc as the app's client (stubs/org/xbmc) reads it.
 * JSONRPC.Ping answers "pong"; Player.Open with {"item":{"file":..}} or {"item":{"directory":..}}
 * answers "OK" and records what it was asked to play; the navigation keys (Input.Up, Input.Down,
 * Input.Left, Input.Right, Input.Select, Input.Back, Input.Home) answer "OK" and are recorded in
 * the order they arrive; any other method is a JSON-RPC "Method not
 * found" error. With credentials set, a request without matching HTTP basic auth gets 401, as Kodi
 * with a web server password does.
 *
 * Start: {@code java -cp target/classes devices.KodiStandIn [port] [user password]} (port 8080).
 */
public final class KodiStandIn {
    public static final int DEFAULT_PORT = 8080;

    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\"[^\"]*\"|-?\\d+)");
    private static final Pattern METHOD = Pattern.compile("\"method\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern INPUT = Pattern.compile("Input\\.(Up|Down|Left|Right|Select|Back|Home)");
    private static final Pattern ITEM = Pattern.compile("\"(file|directory)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final String authorization;
    private final List<String> played = new ArrayList<String>();
    private final List<String> keys = new ArrayList<String>();

    private KodiStandIn(HttpServer server, String username, String password) {
        this.server = server;
        this.authorization = username == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Listens on the loopback address; port 0 picks a free one. Credentials may be null. */
    public static KodiStandIn start(int port, String username, String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final KodiStandIn kodi = new KodiStandIn(server, username, password);
        server.createContext("/jsonrpc", exchange -> {
            try {
                kodi.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return kodi;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        KodiStandIn kodi = start(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Kodi stand-in on " + kodi.getAddress());
    }

    /** "127.0.0.1:port", as the player settings take it. */
    public String getAddress() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The files and folders Player.Open was given, oldest first. */
    public synchronized List<String> getPlayed() {
        return new ArrayList<String>(played);
    }

    /** The input methods received ("Input.Up", ...), oldest first. */
    public synchronized List<String> getKeys() {
        return new ArrayList<String>(keys);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"XBMC\"");
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher id = ID.matcher(body);
        String idValue = id.find() ? id.group(1) : "null";
        Matcher method = METHOD.matcher(body);
        String reply;
        if (!method.find()) {
            reply = "{\"id\":null,\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"Parse error.\"}}";
        } else if ("JSONRPC.Ping".equals(method.group(1))) {
            reply = "{\"id\":" + idValue + ",\"jsonrpc\":\"2.0\",\"result\":\"pong\"}";
        } else if (INPUT.matcher(method.group(1)).matches()) {
            synchronized (this) {
                keys.add(method.group(1));
            }
            reply = "{\"id\":" + idValue + ",\"jsonrpc\":\"2.0\",\"result\":\"OK\"}";
        } else if ("Player.Open".equals(method.group(1))) {
            // Only a file or directory item is taken here, and nothing is actually played. Kodi's
            // Player.Open also opens library items, such as a movieid, which this stub answers
            // with Invalid params.
            Matcher item = ITEM.matcher(body);
            if (item.find()) {
                synchronized (this) {
                    played.add(item.group(2).replace("\\/", "/").replace("\\\\", "\\"));
                }
                reply = "{\"id\":" + idValue + ",\"jsonrpc\":\"2.0\",\"result\":\"OK\"}";
            } else {
                reply = "{\"id\":" + idValue + ",\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32602,\"message\":\"Invalid params.\"}}";
            }
        } else {
            // Kodi has many more JSON-RPC methods, such as Player.Stop and Player.PlayPause, and
            // this stub answers every one of them with Method not found.
            reply = "{\"id\":" + idValue + ",\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32601,\"message\":\"Method not found.\"}}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}

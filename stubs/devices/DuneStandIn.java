// Stand-in for a server or device that cannot be had here (see the class comment below).
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for a Dune HD media player, a device that cannot be had here: a loopback HTTP server
 * answering the player's IP control at /cgi-bin/do as the app's RequestQueue reads it, with
 * {@code <command_result><param name=".." value=".."/>..</command_result>}.
 * cmd=status reports command_status and player_state; cmd=ir_code takes a remote key code (the
 * power code BC43BF00 switches between standby and the navigator); cmd=launch_media_url starts
 * playing the given media_url. Anything else answers command_status="failed" with an
 * error_description. The player starts in the navigator (switched on).
 *
 * Start: {@code java -cp target/classes devices.DuneStandIn [port]} (port 80, as the app sends
 * the player's plain IP address).
 */
public final class DuneStandIn {
    public static final int DEFAULT_PORT = 80;
    public static final String POWER = "BC43BF00";

    private final HttpServer server;
    private final List<String> irCodes = new ArrayList<String>();
    private String playerState = "navigator";
    private String mediaUrl = null;

    private DuneStandIn(HttpServer server) {
        this.server = server;
    }

    /** Listens on the loopback address; port 0 picks a free one. */
    public static DuneStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final DuneStandIn dune = new DuneStandIn(server);
        server.createContext("/cgi-bin/do", exchange -> {
            try {
                dune.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return dune;
    }

    public static void main(String[] args) throws IOException {
        DuneStandIn dune = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Dune stand-in on port " + dune.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The remote key codes received, oldest first. */
    public synchronized List<String> getIrCodes() {
        return new ArrayList<String>(irCodes);
    }

    public synchronized String getPlayerState() {
        return playerState;
    }

    public synchronized String getMediaUrl() {
        return mediaUrl;
    }

    /** Puts the player in standby or wakes it, as its own power button would. */
    public synchronized void setStandby(boolean standby) {
        playerState = standby ? "standby" : "navigator";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = query(exchange.getRequestURI().getRawQuery());
        String cmd = p.get("cmd");
        StringBuilder params = new StringBuilder();
        synchronized (this) {
            if ("status".equals(cmd)) {
                ok(params);
            } else if ("ir_code".equals(cmd) && p.get("ir_code") != null && p.get("ir_code").matches("[0-9A-Fa-f]{8}")) {
                String code = p.get("ir_code").toUpperCase();
                // Only the power code changes the state in this stub. A real Dune player acts on
                // every remote key and moves through its menus, but here the other codes are only
                // recorded.
                irCodes.add(code);
                if (POWER.equals(code)) {
                    playerState = "standby".equals(playerState) ? "navigator" : "standby";
                }
                ok(params);
            } else if ("launch_media_url".equals(cmd) && p.get("media_url") != null && !"standby".equals(playerState)) {
                // The URL is only recorded, and playback never ends, so player_state stays
                // file_playback until a power code arrives. A real player streams the media and
                // goes back to the navigator when it finishes.
                mediaUrl = p.get("media_url");
                playerState = "file_playback";
                ok(params);
                param(params, "playback_url", mediaUrl);
            } else {
                param(params, "command_status", "failed");
                param(params, "error_kind", "illegal_command");
                param(params, "error_description", "launch_media_url".equals(cmd) ? "The player is in standby." : "Illegal command: " + cmd);
            }
        }
        byte[] bytes = ("<?xml version=\"1.0\" ?>\n<command_result>\n" + params + "</command_result>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void ok(StringBuilder params) {
        param(params, "command_status", "ok");
        param(params, "player_state", playerState);
    }

    private static void param(StringBuilder params, String name, String value) {
        params.append("    <param name=\"").append(name).append("\" value=\"")
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append("\"/>\n");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}

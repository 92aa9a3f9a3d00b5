// Stand-in for a server or device that cannot be had here (see the class comment below).
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the host program on the PC (Windows Media Center with the home server), which
 * cannot be had here: a loopback HTTP server answering
 * {@code /?command=...} (and {@code /MyMovies/?command=...}) as the app's clients read it:
 * <ul>
 * <li>WmcClient (remote control): ping (product, version, custombuttons), StartWindowsMediaCenter,
 * Selected, PoweredOn, sendkey, typekey, MouseMove, MouseClick, Wheel, sendcustombutton,
 * listcustombuttons, playmymoviestitle/movie/episode (several discs: status="selectoption" with
 * the discs), playmymoviesdisc;</li>
 * <li>RequestQueue (Dune players bridged through the host): listremotebridgedevices,
 * sendremotebridgedevicecommand (commandstring "cmd=status", "cmd=ir_code&amp;ir_code=..",
 * "cmd=launch_media_url&amp;media_url=.."), answered with Dune's param elements;</li>
 * <li>ServerClient and DownloadManager (home server): title play options and files, the movie and
 * music disc copier, monitoring and video converter lists with their details, thumbnails (PNG
 * bytes), update status, add to converter, remove, cancel and restart.</li>
 * </ul>
 * Each request but a file download must carry clientcheck = md5Dashed("MyMoviesMobileSoftware" +
 * clientdate), as the clients compute it. The host's library and job lists are read from a seed file
 * (stubs/devices/host-seed.xml); running jobs move 20% further each time they are listed. Every
 * command the host took is kept in {@link #getReceived()}.
 *
 * Start: {@code java -cp target/classes devices.MyMoviesHostStandIn [seed file] [port...]} (ports
 * 51414, 51415 and 51408: the host's data port, the first extender / external port and the add
 * screen's ping port).
 */
public final class MyMoviesHostStandIn {
    public static final int[] DEFAULT_PORTS = {51414, 51415, 51408};
    public static final String DEFAULT_SEED = "stubs/devices/host-seed.xml";

    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final List<String> received = new ArrayList<String>();

    private String product = "My Movies for Windows";
    private String version = "5.14.0.0";
    private final List<Map<String, String>> customButtons = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> bridgeDevices = new ArrayList<Map<String, String>>();
    private final Map<String, Map<String, String>> titles = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, List<Map<String, String>>> playOptions = new HashMap<String, List<Map<String, String>>>();
    private final List<Map<String, String>> movieDiscs = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> musicDiscs = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> monitoring = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> conversions = new ArrayList<Map<String, String>>();
    private final Map<String, String> bridgeStates = new HashMap<String, String>();
    private boolean mediaCenterRunning = false;
    private volatile int fileBytesPerSecond = 0;

    private MyMoviesHostStandIn() {
    }

    /** Reads the seed and listens on each port on the loopback address (0 picks a free port). */
    public static MyMoviesHostStandIn start(File seed, int... ports) throws Exception {
        MyMoviesHostStandIn host = new MyMoviesHostStandIn();
        host.load(seed);
        for (int port : ports) {
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                host.stop();    // frees the ports already taken
                throw e;
            }
            server.createContext("/", exchange -> {
                try {
                    host.handle(exchange);
                } catch (Exception e) {
                    host.reply(exchange, "<Response status=\"failed\">" + escape(String.valueOf(e.getMessage())) + "</Response>");
                } finally {
                    exchange.close();
                }
            });
            server.start();
            host.servers.add(server);
        }
        return host;
    }

    public static void main(String[] args) throws Exception {
        File seed = new File(args.length > 0 ? args[0] : DEFAULT_SEED);
        int[] ports = DEFAULT_PORTS;
        if (args.length > 1) {
            ports = new int[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                ports[i - 1] = Integer.parseInt(args[i]);
            }
        }
        MyMoviesHostStandIn host = start(seed, ports);
        System.out.println("My Movies host stand-in on " + host.getPorts());
    }

    public List<Integer> getPorts() {
        List<Integer> ports = new ArrayList<Integer>();
        for (HttpServer server : servers) {
            ports.add(server.getAddress().getPort());
        }
        return ports;
    }

    /** Each command taken, as "command key=value ..." (without the check and account fields). */
    public synchronized List<String> getReceived() {
        return new ArrayList<String>(received);
    }

    public synchronized boolean isMediaCenterRunning() {
        return mediaCenterRunning;
    }

    /** A disc put in the host's drive: the disc copier starts copying it (a new running job). */
    public synchronized void copyDisc(String label, String title, String type) {
        int id = 0;
        for (Map<String, String> disc : movieDiscs) {
            id = Math.max(id, parse(disc.get("ID")));
        }
        Map<String, String> job = new LinkedHashMap<String, String>();
        job.put("ID", String.valueOf(id + 1));
        job.put("Status", "1");
        job.put("Label", label);
        job.put("Barcode", "");
        job.put("Title", title);
        job.put("DiscName", "Disc 1");
        job.put("IdentificationType", "1");
        job.put("AddedType", "1");
        job.put("SouceDrive", "D:");
        job.put("Path", "D:\\Movies\\" + title);
        job.put("Started", now());
        job.put("Ended", "");
        job.put("Details", "Copying");
        job.put("Progress", "0");
        job.put("Country", "United States");
        job.put("Type", type);
        movieDiscs.add(job);
    }

    /** The speed of the host's link for file downloads (0: as fast as loopback goes). */
    public void setFileBytesPerSecond(int bytesPerSecond) {
        fileBytesPerSecond = bytesPerSecond;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    // ---- seed

    private void load(File seed) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed);
        Element root = document.getDocumentElement();
        if (root.hasAttribute("product")) {
            product = root.getAttribute("product");
        }
        if (root.hasAttribute("version")) {
            version = root.getAttribute("version");
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            Element element = (Element) children.item(i);
            Map<String, String> attributes = attributes(element);
            switch (element.getTagName()) {
                case "CustomButton":
                    customButtons.add(attributes);
                    break;
                case "BridgeDevice":
                    bridgeDevices.add(attributes);
                    bridgeStates.put(attributes.get("Name"), "navigator");
                    break;
                case "Title": {
                    titles.put(attributes.get("id"), attributes);
                    List<Map<String, String>> options = new ArrayList<Map<String, String>>();
                    NodeList optionNodes = element.getElementsByTagName("PlayOption");
                    for (int j = 0; j < optionNodes.getLength(); j++) {
                        options.add(attributes((Element) optionNodes.item(j)));
                    }
                    playOptions.put(attributes.get("id"), options);
                    break;
                }
                case "MovieDisc":
                    movieDiscs.add(attributes);
                    break;
                case "MusicDisc":
                    musicDiscs.add(attributes);
                    break;
                case "MonitoringEntry":
                    monitoring.add(attributes);
                    break;
                case "Conversion":
                    conversions.add(attributes);
                    break;
                default:
                    break;
            }
        }
    }

    private static Map<String, String> attributes(Element element) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            map.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        return map;
    }

    // ---- requests

    private void handle(HttpExchange exchange) throws Exception {
        Map<String, String> p = query(exchange.getRequestURI().getRawQuery());
        String command = p.get("command");
        if (command == null) {
            reply(exchange, "<Response status=\"failed\">No command.</Response>");
            return;
        }
        // The download of a play option's file (DownloadManager) comes without the check.
        String date = p.get("clientdate");
        if (!"GetPlayOptionFile".equals(command)
                && (date == null || !md5Dashed("MyMoviesMobileSoftware" + date).equals(p.get("clientcheck")))) {
            reply(exchange, "<Response status=\"failed\">The client check does not match.</Response>");
            return;
        }
        record(command, p);
        // A file is sent outside the lock, so a slow download leaves the host answering.
        if ("GetPlayOptionFile".equals(command)) {
            sendFile(exchange, p.get("titleid"), p.get("playoption"));
            return;
        }

        synchronized (this) {
            switch (command) {
                // -- remote control
                case "ping":
                    reply(exchange, "<Response status=\"ok\" product=\"" + escape(product) + "\" version=\"" + escape(version)
                            + "\" custombuttons=\"" + (customButtons.isEmpty() ? "False" : "True") + "\"/>");
                    return;
                case "StartWindowsMediaCenter":
                    // Only a flag is set in this stub. No Windows Media Center is started, as the
                    // host program would start it.
                    mediaCenterRunning = true;
                    ok(exchange);
                    return;
                // These commands only answer ok in this stub. No key is pressed, no text typed and
                // no pointer moved in Media Center, as the host program would do.
                case "Selected":
                case "PoweredOn":
                case "sendkey":
                case "typekey":
                case "MouseMove":
                case "MouseClick":
                case "Wheel":
                    ok(exchange);
                    return;
                case "sendcustombutton":
                    if (find(customButtons, "Name", p.get("button")) == null) {
                        failed(exchange, "There is no custom button " + p.get("button") + ".");
                    } else {
                        ok(exchange);
                    }
                    return;
                case "listcustombuttons":
                    reply(exchange, "<Response status=\"ok\">" + elements("Button", customButtons) + "</Response>");
                    return;
                case "playmymoviestitle":
                case "playmymoviesmovie":
                case "playmymoviesepisode":
                    playTitle(exchange, p.get("webserviceid"));
                    return;
                case "playmymoviesdisc":
                    if (!titles.containsKey(p.get("webserviceid"))) {
                        failed(exchange, "The title is not on this computer.");
                    } else {
                        // This answers ok when the title is in the seed, but nothing is played,
                        // unlike the host program, which starts the disc.
                        ok(exchange);
                    }
                    return;
                // -- Dune players bridged through the host
                case "listremotebridgedevices":
                    reply(exchange, "<Response status=\"ok\">" + elements("Device", bridgeDevices) + "</Response>");
                    return;
                case "sendremotebridgedevicecommand":
                    bridgeCommand(exchange, p.get("device"), query(p.get("commandstring")));
                    return;
                // -- home server
                case "GetTitlePlayOptions":
                case "GetTitleStreamOptions": {
                    List<Map<String, String>> options = playOptions.get(p.get("titleid"));
                    if (options == null) {
                        failed(exchange, "The title is not on this computer.");
                    } else {
                        StringBuilder discs = new StringBuilder();
                        for (Map<String, String> option : options) {
                            discs.append("<Disc Number=\"").append(escape(option.get("Number"))).append("\" Name=\"")
                                    .append(escape(option.get("Name"))).append("\"/>");
                        }
                        reply(exchange, "<Response status=\"ok\">" + discs + "</Response>");
                    }
                    return;
                }
                case "GetCollectionChanges": {
                    String changed = "";
                    for (Map<String, String> title : titles.values()) {
                        changed = title.get("recordChanged");
                    }
                    reply(exchange, "<Response status=\"ok\"><DiscTitles itemCount=\"" + titles.size() + "\" lastGlobalDataChange=\""
                            + escape(changed) + "\" lastPersonalDataChange=\"" + escape(changed) + "\"/></Response>");
                    return;
                }
                case "GetTitleList":
                    reply(exchange, "<Response status=\"ok\">" + elements("Title", new ArrayList<Map<String, String>>(titles.values())) + "</Response>");
                    return;
                case "GetMovieDiscCopyList":
                    list(exchange, "Disc", movieDiscs, p.get("id"), false);
                    return;
                case "GetMusicDiscCopyList":
                    list(exchange, "Disc", musicDiscs, p.get("id"), false);
                    return;
                case "GetMonitoringList":
                    list(exchange, "Entry", monitoring, p.get("id"), false);
                    return;
                case "GetVideoConverterList":
                    list(exchange, "Conversion", conversions, p.get("id"), true);
                    return;
                case "GetMovieDiscCopyListUpdateStatus":
                    updateStatus(exchange, movieDiscs);
                    return;
                case "GetMusicDiscCopyListUpdateStatus":
                    updateStatus(exchange, musicDiscs);
                    return;
                case "GetMonitoringListUpdateStatus":
                    updateStatus(exchange, monitoring);
                    return;
                case "GetVideoConverterListUpdateStatus":
                    updateStatus(exchange, conversions);
                    return;
                case "MovieDiscCopierItemDetails":
                    details(exchange, "Disc", movieDiscs, p.get("id"));
                    return;
                case "MusicDiscCopierItemDetails":
                    details(exchange, "Disc", musicDiscs, p.get("id"));
                    return;
                case "MonitoringItemDetails":
                    details(exchange, "Entry", monitoring, p.get("id"));
                    return;
                case "VideoConverterItemDetails":
                    details(exchange, "Conversion", conversions, p.get("id"));
                    return;
                case "MovieDiscCopierItemThumbnail":
                    thumbnail(exchange, find(movieDiscs, "ID", p.get("id")));
                    return;
                case "MusicDiscCopierItemThumbnail":
                    thumbnail(exchange, find(musicDiscs, "ID", p.get("id")));
                    return;
                case "MonitoringItemThumbnail":
                    thumbnail(exchange, find(monitoring, "ID", p.get("id")));
                    return;
                case "MovieDiscCopierRemoveItem":
                    remove(exchange, movieDiscs, p.get("id"));
                    return;
                case "MusicDiscCopierRemoveItem":
                    remove(exchange, musicDiscs, p.get("id"));
                    return;
                case "MonitoringRemoveItem":
                    remove(exchange, monitoring, p.get("id"));
                    return;
                case "VideoConverterRemoveItem":
                    remove(exchange, conversions, p.get("id"));
                    return;
                case "MovieDiscCopierCancelItem":
                    setStatus(exchange, movieDiscs, p.get("id"), "-1", "Cancelled");
                    return;
                case "MusicDiscCopierCancelItem":
                    setStatus(exchange, musicDiscs, p.get("id"), "-1", "Cancelled");
                    return;
                case "VideoConverterCancelItem":
                    setStatus(exchange, conversions, p.get("id"), "3", "Cancelled");
                    return;
                case "VideoConverterRestartItem": {
                    Map<String, String> job = find(conversions, "ID", p.get("id"));
                    if (job != null) {
                        job.put("Progress", "0");
                        job.put("SecondsLeft", "");
                        job.put("Ended", "");
                    }
                    setStatus(exchange, conversions, p.get("id"), "0", "Waiting");
                    return;
                }
                case "MovieDiscCopierAddItemToConverter":
                    addToConverter(exchange, find(movieDiscs, "ID", p.get("id")), p.get("override"));
                    return;
                case "MonitoringAddItemToConverter":
                    addToConverter(exchange, find(monitoring, "ID", p.get("id")), p.get("override"));
                    return;
                case "AddTitleToConverter": {
                    Map<String, String> title = titles.get(p.get("webserviceid"));
                    Map<String, String> source = null;
                    if (title != null) {
                        source = new LinkedHashMap<String, String>();
                        source.put("Title", title.get("id"));
                        source.put("Path", "Title " + title.get("id"));
                    }
                    addToConverter(exchange, source, p.get("override"));
                    return;
                }
                default:
                    failed(exchange, "Unknown command " + command + ".");
            }
        }
    }

    private void playTitle(HttpExchange exchange, String titleId) throws IOException {
        List<Map<String, String>> options = playOptions.get(titleId);
        if (options == null) {
            failed(exchange, "The title is not on this computer.");
        } else if (options.size() > 1) {
            StringBuilder discs = new StringBuilder();
            for (Map<String, String> option : options) {
                discs.append("<Disc Number=\"").append(escape(option.get("Number"))).append("\" Name=\"")
                        .append(escape(option.get("Name"))).append("\"/>");
            }
            reply(exchange, "<Response status=\"selectoption\">" + discs + "</Response>");
        } else {
            // A title with a single play option answers ok, but nothing is played in this stub.
            ok(exchange);
        }
    }

    private void bridgeCommand(HttpExchange exchange, String device, Map<String, String> dune) throws IOException {
        if (find(bridgeDevices, "Name", device) == null) {
            failed(exchange, "There is no device " + device + ".");
            return;
        }
        String cmd = dune.get("cmd");
        StringBuilder params = new StringBuilder();
        // The Dune command is answered from the state kept here, and no Dune player is reached,
        // whereas the host program passes it on to the bridged player. Only the power code changes
        // the state, so other remote keys do nothing here.
        if ("status".equals(cmd) || "ir_code".equals(cmd) || "launch_media_url".equals(cmd)) {
            if ("launch_media_url".equals(cmd)) {
                bridgeStates.put(device, "file_playback");
            } else if ("ir_code".equals(cmd) && "BC43BF00".equalsIgnoreCase(dune.get("ir_code"))) {
                bridgeStates.put(device, "standby".equals(bridgeStates.get(device)) ? "navigator" : "standby");
            }
            params.append("<param name=\"command_status\" value=\"ok\"/>");
            params.append("<param name=\"player_state\" value=\"").append(bridgeStates.get(device)).append("\"/>");
        } else {
            params.append("<param name=\"command_status\" value=\"failed\"/>");
            params.append("<param name=\"error_description\" value=\"Unknown command ").append(escape(String.valueOf(cmd))).append("\"/>");
        }
        reply(exchange, "<Response status=\"ok\" custombuttons=\"" + (customButtons.isEmpty() ? "False" : "True") + "\">" + params + "</Response>");
    }

    private void list(HttpExchange exchange, String element, List<Map<String, String>> items, String id, boolean converter) throws IOException {
        List<Map<String, String>> selected = new ArrayList<Map<String, String>>();
        for (Map<String, String> item : items) {
            if (id == null || id.equals(item.get("ID"))) {
                advance(item, converter);
                selected.add(item);
            }
        }
        reply(exchange, "<Response status=\"ok\">" + elements(element, selected) + "</Response>");
    }

    // A running copy or conversion moves 20% further each time it is looked at.
    private static void advance(Map<String, String> item, boolean converter) {
        if (!"1".equals(item.get("Status"))) {
            return;
        }
        // Progress here depends only on how often the list is read, not on time or on any real
        // copying or converting as on the host. For example, each GetMovieDiscCopyList moves a
        // running job from 40 to 60. SecondsLeft is derived from it, here (100 - 60) * 6 = 240.
        int progress = Math.min(100, parse(item.get("Progress")) + 20);
        item.put("Progress", String.valueOf(progress));
        if (item.containsKey("SecondsLeft")) {
            item.put("SecondsLeft", String.valueOf((100 - progress) * 6));
        }
        if (progress >= 100) {
            item.put("Status", converter ? "2" : "0");
            item.put("Ended", now());
            item.put("Details", converter ? "Converted" : "Copied");
        }
    }

    private void updateStatus(HttpExchange exchange, List<Map<String, String>> items) throws IOException {
        int latest = 0;
        for (Map<String, String> item : items) {
            latest = Math.max(latest, parse(item.get("ID")));
        }
        reply(exchange, "<Response status=\"ok\"><Status LatestID=\"" + latest + "\" TotalItems=\"" + items.size() + "\"/></Response>");
    }

    private void details(HttpExchange exchange, String element, List<Map<String, String>> items, String id) throws IOException {
        Map<String, String> item = find(items, "ID", id);
        if (item == null) {
            failed(exchange, "There is no item " + id + ".");
        } else {
            List<Map<String, String>> one = new ArrayList<Map<String, String>>();
            one.add(item);
            reply(exchange, "<Response status=\"ok\">" + elements(element, one) + "</Response>");
        }
    }

    private void remove(HttpExchange exchange, List<Map<String, String>> items, String id) throws IOException {
        Map<String, String> item = find(items, "ID", id);
        if (item == null) {
            failed(exchange, "There is no item " + id + ".");
        } else {
            items.remove(item);
            ok(exchange);
        }
    }

    private void setStatus(HttpExchange exchange, List<Map<String, String>> items, String id, String status, String details) throws IOException {
        Map<String, String> item = find(items, "ID", id);
        if (item == null) {
            failed(exchange, "There is no item " + id + ".");
        } else {
            item.put("Status", status);
            item.put("Details", details);
            ok(exchange);
        }
    }

    private void addToConverter(HttpExchange exchange, Map<String, String> source, String override) throws IOException {
        if (source == null) {
            failed(exchange, "There is no such item.");
            return;
        }
        Map<String, String> existing = find(conversions, "Path", source.get("Path"));
        if (existing != null && !"true".equals(override)) {
            reply(exchange, "<Response status=\"exists\">" + escape(source.get("Title")) + " is already in the converter.</Response>");
            return;
        }
        if (existing != null) {
            conversions.remove(existing);
        }
        int id = 0;
        for (Map<String, String> conversion : conversions) {
            id = Math.max(id, parse(conversion.get("ID")));
        }
        Map<String, String> job = new LinkedHashMap<String, String>();
        job.put("ID", String.valueOf(id + 1));
        job.put("Title", source.get("Title"));
        job.put("Status", "1");
        job.put("Stated", now());
        job.put("Ended", "");
        job.put("Added", now());
        job.put("Progress", "0");
        job.put("SecondsLeft", "600");
        job.put("Path", source.get("Path"));
        job.put("DestinationPath", "D:\\Mobile\\" + source.get("Title") + ".mp4");
        job.put("Jobs", "1");
        job.put("CurrentJob", "1");
        job.put("Priority", "Normal");
        job.put("Profile", "Android");
        job.put("Details", "Converting");
        job.put("SourceType", "Folder");
        job.put("Source", source.get("Path"));
        conversions.add(job);
        reply(exchange, "<Response status=\"ok\">" + escape(source.get("Title")) + " was added to the converter.</Response>");
    }

    // The play option's file: its size comes from the seed, its bytes from the title, option and
    // position, so a resumed download (Range) continues the same content.
    private void sendFile(HttpExchange exchange, String titleId, String option) throws IOException {
        Map<String, String> playOption = find(playOptions.containsKey(titleId) ? playOptions.get(titleId) : new ArrayList<Map<String, String>>(), "Number", option);
        if (playOption == null) {
            failed(exchange, "There is no such play option.");
            return;
        }
        long size = Long.parseLong(playOption.get("size"));
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String from = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'));
            start = Math.min(size, Long.parseLong(from.trim()));
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, size - start);
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[8192];
        int seed = (titleId + "/" + option).hashCode();
        for (long position = start; position < size; ) {
            int count = (int) Math.min(buffer.length, size - position);
            for (int i = 0; i < count; i++) {
                // The bytes form a pattern made from the title, option and position, not the
                // contents of a video file as the host program sends. The same position always
                // gets the same byte, so a download resumed with Range matches what came before.
                buffer[i] = (byte) ((position + i) * 31 + seed);
            }
            out.write(buffer, 0, count);
            position += count;
            if (fileBytesPerSecond > 0) {
                try {
                    Thread.sleep(count * 1000L / fileBytesPerSecond);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    private void thumbnail(HttpExchange exchange, Map<String, String> item) throws IOException {
        if (item == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String title = item.containsKey("Title") ? item.get("Title") : item.get("Album");
        BufferedImage image = new BufferedImage(120, 170, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The picture is drawn here from the title alone: a colour picked from the title's hash,
        // with the text in white. It shows nothing of the item's own artwork, as the host
        // program's thumbnail would.
        g.setColor(new Color(Color.HSBtoRGB((Math.abs(String.valueOf(title).hashCode()) % 360) / 360f, 0.5f, 0.6f)));
        g.fillRect(0, 0, 120, 170);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        g.drawString(String.valueOf(title), 6, 90);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    // ---- helpers

    private synchronized void record(String command, Map<String, String> p) {
        StringBuilder line = new StringBuilder(command);
        for (Map.Entry<String, String> entry : p.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("command") && !key.equals("clientdate") && !key.equals("clientcheck")
                    && !key.equals("username") && !key.equals("password") && !key.equals("locale")) {
                line.append(' ').append(key).append('=').append(entry.getValue());
            }
        }
        received.add(line.toString());
    }

    private static Map<String, String> find(List<Map<String, String>> items, String key, String value) {
        if (value == null) {
            return null;
        }
        for (Map<String, String> item : items) {
            if (value.equals(item.get(key))) {
                return item;
            }
        }
        return null;
    }

    private static String elements(String name, List<Map<String, String>> items) {
        StringBuilder xml = new StringBuilder();
        for (Map<String, String> item : items) {
            xml.append('<').append(name);
            for (Map.Entry<String, String> entry : item.entrySet()) {
                xml.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');
            }
            xml.append("/>");
        }
        return xml.toString();
    }

    private void ok(HttpExchange exchange) throws IOException {
        reply(exchange, "<Response status=\"ok\"/>");
    }

    private void failed(HttpExchange exchange, String message) throws IOException {
        reply(exchange, "<Response status=\"failed\">" + escape(message) + "</Response>");
    }

    private void reply(HttpExchange exchange, String response) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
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

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date());
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String md5Dashed(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 3);
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    builder.append('-');
                }
                builder.append(String.format("%02X", digest[i] & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

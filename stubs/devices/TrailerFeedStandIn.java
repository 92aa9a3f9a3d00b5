// Stand-in for a server or device that cannot be had here (see the class comment below).
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the trailer feed, an outside server that cannot be had here: a loopback HTTP server
 * answering {@code /<region>/v3.1/cinema/<feed>-<limit>/<id>/} (the address the string resource
 * trailer_feed_url names, filled in by TrailersListFragment) with the {@code <movies>} XML its
 * parser reads: the first <limit> movies of the data file (stubs/devices/trailer-feed.xml) that
 * belong to that feed and region. An unknown country or feed answers {@code <error>}, as the feed
 * does. Pictures under images/ are drawn on request (PNG with the file's name); clip files are not
 * served (there is no video here).
 *
 * Start: {@code java -cp target/classes devices.TrailerFeedStandIn [port] [data file]} (port 18081);
 * tests call {@link #start(int, File)} and set the system property mymovies.trailer_feed_url to
 * {@link #getFeedUrl()}.
 */
public final class TrailerFeedStandIn {
    public static final int DEFAULT_PORT = 18081;
    public static final String DEFAULT_FEED = "stubs/devices/trailer-feed.xml";
    public static final String SYSTEM_PROPERTY = "mymovies.trailer_feed_url";

    private static final Pattern FEED = Pattern.compile("^/([^/]+)/v3\\.1/cinema/([^/]+)-(\\d+)/([^/]+)/?$");

    private final HttpServer server;
    private final Document data;

    private TrailerFeedStandIn(HttpServer server, Document data) {
        this.server = server;
        this.data = data;
    }

    /** Listens on the loopback address; port 0 picks a free one. */
    public static TrailerFeedStandIn start(int port, File dataFile) throws Exception {
        Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final TrailerFeedStandIn feed = new TrailerFeedStandIn(server, data);
        server.createContext("/", exchange -> {
            try {
                feed.handle(exchange);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return feed;
    }

    public static void main(String[] args) throws Exception {
        TrailerFeedStandIn feed = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                new File(args.length > 1 ? args[1] : DEFAULT_FEED));
        System.out.println("Trailer feed stand-in: " + feed.getFeedUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The feed address with the region, feed-limit and country id to fill in, as trailer_feed_url. */
    public String getFeedUrl() {
        return "http://127.0.0.1:" + getPort() + "/%1$s/v3.1/cinema/%2$s/%3$s/?quality=xlarge";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            send(exchange, "image/png", picture(path.substring("/images/".length(), path.length() - 4)));
            return;
        }
        Matcher m = FEED.matcher(path);
        if (!m.matches()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String base = "http://127.0.0.1:" + getPort() + "/";
        send(exchange, "text/xml; charset=utf-8", feed(m.group(1), m.group(2), Integer.parseInt(m.group(3)), m.group(4), base));
    }

    private synchronized byte[] feed(String region, String feedName, int limit, String id, String base) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        if (!knownCountry(region, id)) {
            return xml(error(doc, "Unknown country: " + region + "/" + id));
        }
        Element movies = doc.createElement("movies");
        doc.appendChild(movies);
        boolean knownFeed = false;
        NodeList nodes = data.getDocumentElement().getElementsByTagName("movie");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element movie = (Element) nodes.item(i);
            List<String> feeds = Arrays.asList(movie.getAttribute("feeds").split(" "));
            knownFeed |= feeds.contains(feedName);
            if (!feeds.contains(feedName) || !Arrays.asList(movie.getAttribute("regions").split(" ")).contains(region)
                    || movies.getChildNodes().getLength() >= limit) {
                continue;
            }
            Element copy = (Element) doc.importNode(movie, true);
            copy.removeAttribute("feeds");
            copy.removeAttribute("regions");
            NodeList urls = copy.getElementsByTagName("url");
            for (int u = 0; u < urls.getLength(); u++) {
                String url = urls.item(u).getTextContent().trim();
                if (!url.startsWith("http")) urls.item(u).setTextContent(base + url);
            }
            movies.appendChild(copy);
        }
        if (!knownFeed) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            return xml(error(doc, "Unknown feed: " + feedName));
        }
        return xml(doc);
    }

    private boolean knownCountry(String region, String id) {
        NodeList countries = data.getDocumentElement().getElementsByTagName("Country");
        for (int i = 0; i < countries.getLength(); i++) {
            Element country = (Element) countries.item(i);
            if (country.getAttribute("region").equals(region) && country.getAttribute("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static Document error(Document doc, String message) {
        Element error = doc.createElement("error");
        error.setTextContent(message);
        doc.appendChild(error);
        return doc;
    }

    private static byte[] xml(Node doc) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A poster-shaped PNG showing the picture's name. */
    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((Math.abs(name.hashCode()) % 360) / 360f, 0.5f, 0.5f)));
        g.fillRect(0, 0, 200, 300);
        g.setColor(Color.WHITE);
        g.drawString(name.replace('_', ' '), 10, 150);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

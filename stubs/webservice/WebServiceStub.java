// Stand-in for a server or device that cannot be had here (see the class comment below).
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * STAND-IN for the app's web service, which cannot be had here. A loopback HTTP server that
 * answers {@code default.aspx?command=...} with the {@code <Response status="...">} XML the
 * client's parsers (clientserver/*) read, keeping its state (accounts, each account's collection
 * with its personal data, the title catalogue, preferences, uploads, sent mails) in memory,
 * seeded from stubs/webservice/seed.xml. The handshake is checked as the client computes it
 * (md5Dashed(applicationid + checkcode)); every other command needs a handshake the server issued.
 * An unknown command answers status="failed".
 *
 * Start: {@code java -cp target/classes webservice.WebServiceStub [port] [seed file]} (port 18080 and
 * stubs/webservice/seed.xml by default, the address the string resource server_base_url names);
 * tests call {@link #start(int, File)} and point ServerConfig at {@link #getBaseUrl()} through the
 * system property mymovies.server_base_url.
 */
public final class WebServiceStub {
    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_SEED = "stubs/webservice/seed.xml";
    public static final String DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";

    private static final String[] PERSONAL_ATTRIBUTES = {"Group", "CollectionNumber", "Online", "Personal", "Added",
            "LentTo", "LentDue", "Rating", "Location", "Purchased", "PurchasePrice", "PurchaseCurrency", "ValuePer",
            "ValuePerAmount", "ValuePerCurrency", "PurchasePlace", "Condition", "Notes", "Tags",
            "ExcludeOnlineCollection", "ExcludeMobileSoftware", "InvisibleToFriends", "PersonalTitle",
            "PersonalSortTitle", "Categories"};
    /** Every element LoadDiscTitleByIdPro sends for a title; a title made by hand fills what it has. */
    private static final String BLANK_TITLE = "<Title BluRay3D=\"False\" MasteredIn4K=\"False\" IsBoxSetParent=\"False\"><ID/>"
            + "<LocalTitle/><OriginalTitle/><SortTitle/><Country/><Type/><Barcode/><RunningTime>0</RunningTime>"
            + "<ProductionYear>0</ProductionYear><BoxSetInfo ParentId=\"\" IsParent=\"False\"/><Description/><Covers>"
            + "<Front Thumb=\"\" BigThumb=\"\" Medium=\"\"/><Back Thumb=\"\" BigThumb=\"\" Medium=\"\"/></Covers><DataChanged/>"
            + "<CoversChanged/><Genres/><Persons/><ReleaseDate/><ParentalRating><Value/><Description/></ParentalRating>"
            + "<AspectRatio/><VideoStandard/><IMDB/><ExtraFeatures/><Rating/><Edition/><MediaType/>"
            + "<TVSeriesID WorkAsTVSeries=\"False\"/><MovieID/><CoverType SlipCover=\"False\"/><AudioTracks/><Subtitles/>"
            + "<Discs/><Studios/><Types/><DigitalCopies/></Title>";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Object lock = new Object();
    private final DocumentBuilder builder;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Element> titles = new LinkedHashMap<String, Element>();
    /** The TV series of the catalogue, each a {@code <Serie>} with its parts and {@code <Episodes>}. */
    private final Map<String, Element> series = new LinkedHashMap<String, Element>();
    /** The posters a user can choose for a catalogue title: title id -> its seed {@code <Posters>}. */
    private final Map<String, Element> posters = new LinkedHashMap<String, Element>();
    /** The movies of the catalogue (by id, each a seed {@code <Movie>}) and the backdrops a user can choose for one. */
    private final Map<String, Element> movies = new LinkedHashMap<String, Element>();
    private final Map<String, Element> backdrops = new LinkedHashMap<String, Element>();
    private final Set<String> handshakes = new HashSet<String>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final Map<String, byte[]> coverImages = new HashMap<String, byte[]>();
    private final List<String[]> sentMails = new ArrayList<String[]>();
    private final List<String[]> events = new ArrayList<String[]>();
    private final Set<String> verifiedStoreAccounts = new HashSet<String>();
    private final Map<String, String> coupons = new HashMap<String, String>();
    /** Facebook users by the access token their sign-in got: token -> {id, name, e-mail}. */
    private final Map<String, String[]> facebookUsers = new HashMap<String, String[]>();
    private int nextKey = 1;

    /** One account and what the service keeps for it. */
    public static final class Account {
        public String userName;
        public String password;
        public String name;
        public String email;
        public boolean newsletter;
        public long synchronizedDate;
        public final LinkedHashMap<String, Owned> collection = new LinkedHashMap<String, Owned>();
        /** The TV series in the collection (Owned.titleId is the series id). */
        public final LinkedHashMap<String, Owned> ownedSeries = new LinkedHashMap<String, Owned>();
        /** The movies in the collection (Owned.titleId is the movie id; Type, Country and LanguageCode in its personal data). */
        public final LinkedHashMap<String, Owned> ownedMovies = new LinkedHashMap<String, Owned>();
        /** The user's ratings of posters and backdrops: image id -> rating. */
        public final Map<String, String> imageRatings = new HashMap<String, String>();
        /** The account's data of the episodes of its series (Owned.titleId is the episode id; personal InCollection). */
        public final LinkedHashMap<String, Owned> ownedEpisodes = new LinkedHashMap<String, Owned>();
        public final Map<String, Preference> preferences = new HashMap<String, Preference>();
        public final Set<String> purchasedProducts = new HashSet<String>();
        public final List<String> devices = new ArrayList<String>();
        public boolean releaseNotification;
        public String collectionSettings;
        public String friendCouponCode;
        /** When the account's grace period ends (the seed's GracePeriodEnd, in the service's date format); empty for none. */
        public String gracePeriodEnd = "";
        /** The uploaded file that is the account's avatar (served under covers/), or null. */
        public String avatar;
        /** Confirm keys of this account's friendships: key -> the friend's user name. */
        public final Map<String, String> friends = new LinkedHashMap<String, String>();
        /** Friend requests sent to this account: key -> {from user name, blocked, ignored}. */
        public final Map<String, String[]> friendRequests = new LinkedHashMap<String, String[]>();
        /** Messages from the service not yet marked displayed: id -> text. */
        public final Map<String, String> messages = new LinkedHashMap<String, String>();
        /** The poster or backdrop the user chose for a title or movie: "id/picturetype" -> image id. */
        public final Map<String, String> selectedImages = new HashMap<String, String>();
        /** What the account sent in (reports, contributions): {command, parameters and body}. */
        public final List<String[]> submissions = new ArrayList<String[]>();
    }

    /** A title in an account's collection with its personal data. */
    public static final class Owned {
        public String titleId;
        public final LinkedHashMap<String, String> personal = new LinkedHashMap<String, String>();
        public long changed;
        /** Where the owner's copy is (the PC program's disc locations), as the seed's Owns gives it; null = none. */
        public Element discLocations;
        /** Watched events: {date, name, notes, how}. */
        public final List<String[]> watchedEvents = new ArrayList<String[]>();
    }

    /** A stored cross-platform preference (filters). */
    public static final class Preference {
        public String type;
        public String content;
        public long changed;
    }

    private WebServiceStub(int port, File seed) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        builder = factory.newDocumentBuilder();
        loadSeed(seed);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the service on loopback; port 0 picks a free port. */
    public static WebServiceStub start(int port, File seed) throws Exception {
        return new WebServiceStub(port, seed);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File seed = new File(args.length > 1 ? args[1] : DEFAULT_SEED);
        WebServiceStub stub = start(port, seed);
        System.out.println("Stand-in web service on " + stub.getBaseUrl() + " (seed " + seed + ")");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The account under this user name, or null; for tests that check what the service holds. */
    public Account getAccount(String userName) {
        synchronized (lock) {
            return accounts.get(userName.toLowerCase(Locale.ENGLISH));
        }
    }

    /** The mails sent so far, each {address, subject, text}. */
    public List<String[]> getSentMails() {
        synchronized (lock) {
            return new ArrayList<String[]>(sentMails);
        }
    }

    /**
     * Records a purchase the store confirmed for this store account (only a test's own call does
     * this; IsProductPurchased then answers "true" for it, and PostRegisterProductPurchaseExtended
     * registers a purchase reported with it).
     */
    public void registerVerifiedPurchase(String storeAccount) {
        synchronized (lock) {
            verifiedStoreAccounts.add(storeAccount);
        }
    }

    /** Queues a message from the service to an account (a test's own call); CheckMessages sends it until MessageDisplayed. */
    public void postMessage(String userName, String text) {
        synchronized (lock) {
            accounts.get(userName.toLowerCase(Locale.ENGLISH)).messages.put("M" + (nextKey++), text);
        }
    }

    /** Makes a coupon code redeemable (a test's own call); ConfirmCouponCode answers its value. */
    public void addCoupon(String code, String value) {
        synchronized (lock) {
            coupons.put(code, value);
        }
    }

    /** The reports received so far (ReportCrash, RegisterUserEvent, ReportPurchaseResponse), each {command, user name or file name, text}. */
    public List<String[]> getEvents() {
        synchronized (lock) {
            return new ArrayList<String[]>(events);
        }
    }

    /** The text of one element of a catalogue title (as LoadDiscTitleByIdPro sends it), or null; for tests. */
    public String getTitleData(String titleId, String element) {
        synchronized (lock) {
            Node field = titles.containsKey(titleId) ? titles.get(titleId).getElementsByTagName(element).item(0) : null;
            return field == null ? null : field.getTextContent();
        }
    }

    public byte[] getUpload(String fileName) {
        synchronized (lock) {
            return uploads.get(fileName);
        }
    }

    // ---- seed ----

    private void loadSeed(File seed) throws Exception {
        Document doc = builder.parse(seed);
        long now = System.currentTimeMillis();
        NodeList titleNodes = doc.getDocumentElement().getElementsByTagName("Title");
        for (int i = 0; i < titleNodes.getLength(); i++) {
            Element title = (Element) titleNodes.item(i);
            if (title.getParentNode() == doc.getDocumentElement()) {
                titles.put(title.getAttribute("ID"), title);
            }
        }
        NodeList serieNodes = doc.getDocumentElement().getElementsByTagName("Serie");
        for (int i = 0; i < serieNodes.getLength(); i++) {
            series.put(((Element) serieNodes.item(i)).getAttribute("Id"), (Element) serieNodes.item(i));
        }
        NodeList posterLists = doc.getDocumentElement().getElementsByTagName("Posters");
        for (int i = 0; i < posterLists.getLength(); i++) {
            posters.put(((Element) posterLists.item(i)).getAttribute("TitleId"), (Element) posterLists.item(i));
        }
        NodeList facebook = doc.getElementsByTagName("FacebookUser");
        for (int i = 0; i < facebook.getLength(); i++) {
            Element user = (Element) facebook.item(i);
            facebookUsers.put(user.getAttribute("AccessToken"), new String[]{user.getAttribute("Id"), user.getAttribute("Name"), user.getAttribute("Email")});
        }
        loadMovieSeed(doc);
        NodeList users = doc.getElementsByTagName("User");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            Account account = new Account();
            account.userName = user.getAttribute("UserName");
            account.password = user.getAttribute("Password");
            account.name = user.getAttribute("Name");
            account.email = user.getAttribute("Email");
            account.gracePeriodEnd = user.getAttribute("GracePeriodEnd");
            account.synchronizedDate = now;
            NodeList owns = user.getElementsByTagName("Owns");
            for (int j = 0; j < owns.getLength(); j++) {
                Element own = (Element) owns.item(j);
                boolean isSerie = own.hasAttribute("SeriesId");
                Owned owned = newOwned(isSerie ? own.getAttribute("SeriesId") : own.getAttribute("TitleId"), now);
                for (int a = 0; a < own.getAttributes().getLength(); a++) {
                    Node attribute = own.getAttributes().item(a);
                    if (!"TitleId".equals(attribute.getNodeName()) && !"SeriesId".equals(attribute.getNodeName())) {
                        owned.personal.put(attribute.getNodeName(), attribute.getNodeValue());
                    }
                }
                if (own.getElementsByTagName("DiscLocations").getLength() > 0) {
                    owned.discLocations = (Element) own.getElementsByTagName("DiscLocations").item(0);
                }
                (isSerie ? account.ownedSeries : account.collection).put(owned.titleId, owned);
            }
            accounts.put(account.userName.toLowerCase(Locale.ENGLISH), account);
        }
    }

    private Owned newOwned(String titleId, long now) {
        Owned owned = new Owned();
        owned.titleId = titleId;
        owned.changed = now;
        for (String attribute : PERSONAL_ATTRIBUTES) {
            owned.personal.put(attribute, "");
        }
        owned.personal.put("Group", "Owned");
        owned.personal.put("CollectionNumber", "0");
        owned.personal.put("Online", "True");
        owned.personal.put("Personal", "False");
        owned.personal.put("Added", formatDate(now));
        owned.personal.put("Rating", "-1");
        owned.personal.put("PurchasePrice", "0");
        owned.personal.put("ValuePerAmount", "0");
        owned.personal.put("ExcludeOnlineCollection", "False");
        owned.personal.put("ExcludeMobileSoftware", "False");
        owned.personal.put("InvisibleToFriends", "False");
        return owned;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/covers/")) {
                byte[] image = coverImage(path.substring("/covers/".length()));
                if (image == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/jpeg", image);
                }
                return;
            }
            if (!path.equalsIgnoreCase("/default.aspx")) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String command = params.containsKey("command") ? params.get("command") : "";
            if ("uploadfile".equalsIgnoreCase(command)) {
                String fileName = params.get("filename");
                if (fileName == null || fileName.length() == 0 || body.length == 0) {
                    send(exchange, 400, "text/plain", "No file".getBytes(StandardCharsets.UTF_8));
                } else {
                    synchronized (lock) {
                        uploads.put(fileName, body);
                    }
                    send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Document reply;
            synchronized (lock) {
                reply = answer(command, params, new String(body, StandardCharsets.UTF_8), baseUrl(exchange));
            }
            send(exchange, 200, "text/xml; charset=utf-8", toBytes(reply));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /** Query parameters with lower-cased names (the service's parameter names ignore case). */
    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name.toLowerCase(Locale.ENGLISH), value);
        }
        return params;
    }

    // ---- commands ----

    private Document answer(String command, Map<String, String> p, String body, String base) throws Exception {
        String name = command.toLowerCase(Locale.ENGLISH);
        if (name.equals("createhandshake")) {
            String expected = md5Dashed(value(p, "applicationid") + value(p, "checkcode"));
            if (!expected.equals(value(p, "handshake"))) {
                return failed("The handshake could not be verified.");
            }
            handshakes.add(value(p, "handshake"));
            return ok();
        }
        if (!handshakes.contains(value(p, "handshake"))) {
            return failed("The handshake is missing or has expired.");
        }

        switch (name) {
            case "createuser":
                return createUser(p);
            case "lostaccount":
                return lostAccount(p);
            case "authenticatefacebookuser":
                return authenticateFacebookUser(value(p, "accesstoken"));
            case "reportcrash":
                if (!uploads.containsKey(value(p, "filename"))) {
                    return failed("The crash report file was not uploaded.");
                }
                events.add(new String[]{command, value(p, "filename"), value(p, "description")});
                return ok();
            case "checkdisctitledates": { // the app sends it without credentials
                Element title = titles.get(value(p, "titleid"));
                if (title == null) {
                    return failed("No title has the id " + value(p, "titleid") + ".");
                }
                Document doc = ok();
                Account user = authenticate(p);
                if (user != null) doc.getDocumentElement().setAttribute("SynchronizedDate", formatDate(user.synchronizedDate));
                append(doc.getDocumentElement(), "DataChanged", childText(title, "DataChanged"));
                append(doc.getDocumentElement(), "CoverChanged", childText(title, "CoversChanged"));
                return doc;
            }
            case "registeruserevent":
            case "reportpurchaseresponse":
                events.add(new String[]{command, value(p, "username"), value(p, "event") + value(p, "response")});
                return ok();
            default:
                break;
        }

        Account account = authenticate(p);
        if (account == null) {
            return failed("Wrong user name or password.");
        }
        switch (name) {
            case "checkcollectionsyncdate":
            case "checkcollection": {
                Document doc = ok();
                Element r = doc.getDocumentElement();
                r.setAttribute("SynchronizedDate", formatDate(account.synchronizedDate));
                r.setAttribute("ClientVersion", "");
                r.setAttribute("UserPoints", "0");
                r.setAttribute("TitleCount", String.valueOf(account.collection.size()));
                r.setAttribute("SeriesCount", String.valueOf(account.ownedSeries.size()));
                r.setAttribute("MovieCount", String.valueOf(account.ownedMovies.size()));
                r.setAttribute("GracePeriodEnd", account.gracePeriodEnd);
                return doc;
            }
            case "setaccountdetails":
                return setAccountDetails(account, p);
            case "changeuserdetails":
                if (value(p, "displayname").length() > 0) account.name = value(p, "displayname");
                if (value(p, "newpassword").length() > 0) account.password = value(p, "newpassword");
                if ("true".equalsIgnoreCase(value(p, "changeavatar"))) {
                    if (!uploads.containsKey(value(p, "avatarfile"))) {
                        return failed("The avatar was not uploaded.");
                    }
                    account.avatar = value(p, "avatarfile");
                    coverImages.put(account.avatar, uploads.get(account.avatar));
                }
                return ok();
            case "registernotificationdevice":
                account.devices.add(value(p, "deviceid") + value(p, "registrationid"));
                return ok();
            case "isproductpurchased": {
                Document doc = ok();
                doc.getDocumentElement().setTextContent(verifiedStoreAccounts.contains(value(p, "account")) ? "true" : "false");
                return doc;
            }
            case "postregisterproductpurchaseextended": {
                // The real service checks the store's token with the store; that cannot be done
                // here: a purchase is registered only for a store account a test's own call
                // (registerVerifiedPurchase) confirmed, else it is refused.
                Element data = builder.parse(new InputSource(new StringReader(body))).getDocumentElement();
                NodeList storeAccounts = data.getElementsByTagName("Account");
                for (int i = 0; i < storeAccounts.getLength(); i++) {
                    if (verifiedStoreAccounts.contains(storeAccounts.item(i).getTextContent())) {
                        account.purchasedProducts.add(data.getElementsByTagName("ProductId").item(0).getTextContent());
                        return ok();
                    }
                }
                return failed("The purchase could not be verified.");
            }
            case "checkusercollection": {
                Account user = accounts.get(value(p, "user").toLowerCase(Locale.ENGLISH));
                if (user == null) {
                    return failed("No user is named " + value(p, "user") + ".");
                }
                Document doc = ok();
                Element r = doc.getDocumentElement();
                r.setAttribute("Name", user.name);
                r.setAttribute("Avatar", user.avatar == null ? "" : base + "covers/" + user.avatar);
                r.setAttribute("TitleCount", String.valueOf(user.collection.size()));
                r.setAttribute("SeriesCount", String.valueOf(user.ownedSeries.size()));
                r.setAttribute("MovieCount", String.valueOf(user.ownedMovies.size()));
                return doc;
            }
            case "getuserpriorpurchasestatus": {
                Document doc = ok();
                for (String product : account.purchasedProducts) {
                    append(doc.getDocumentElement(), "Client", product);
                }
                return doc;
            }
            case "checkmessages": {
                Document doc = ok();
                for (Map.Entry<String, String> message : account.messages.entrySet()) {
                    Element e = append(doc.getDocumentElement(), "Message", message.getValue());
                    e.setAttribute("ID", message.getKey());
                    e.setAttribute("Question", "False");
                    e.setAttribute("External", "False");
                    e.setAttribute("YouTube", "False");
                    e.setAttribute("ConfirmUrl", "");
                }
                return doc;
            }
            case "messagedisplayed":
                if (account.messages.remove(value(p, "id")) == null) {
                    return failed("No message has this id.");
                }
                return ok();
            case "checkpreferences":
                return checkPreferences(account, p);
            case "postsetpreference":
                return postSetPreference(account, p, body);
            case "getelementsincollectionsimplev2":
                return collectionElements(account);
            case "loadserieswithpersonaldata":
                return loadSerie(account, value(p, "seriesid"), true, true, base);
            case "getusertvseriesepisodeswithtitles":
                return serieEpisodes(account, value(p, "seriesid"));
            case "searchseries":
                return searchSeries(value(p, "title"), value(p, "maxresults"), base);
            case "loadseries":
                return loadSerie(account, value(p, "seriesid"), true, false, base);
            case "loadseriespersonaldata":
                return loadSerie(account, value(p, "seriesid"), false, true, base);
            case "checktvseriesdates":
                return serieDates(account, value(p, "seriesid"));
            case "searchseriebackdrop":
                return serieBackdrops(value(p, "serieguid"), base);
            case "postaddtvseriestousercollectionextended":
                return addSerie(account, value(p, "seriesid"), body);
            case "addtvepisodetousercollection":
            case "removetvepisodefromusercollection":
                return episodeInCollection(account, value(p, "episodeid"), name.startsWith("add"));
            case "removetvseriesfromusercollection":
                return removeSerie(account, value(p, "seriesid"));
            case "postchangetvseriesincollectionextendedv2":
            case "changetvseriescollectionnumber":
            case "changetvseriescountry":
            case "changetvserieslanguage":
                return changeSerie(account, p, name.startsWith("post") ? body : null);
            case "loadepisodewithimage":
                return loadEpisode(account, value(p, "episodeid"), true, false);
            case "loadepisodewithpersonaldataandimage":
                return loadEpisode(account, value(p, "episodeid"), true, true);
            case "loadepisodepersonaldata":
                return loadEpisode(account, value(p, "episodeid"), false, true);
            case "postchangetvepisodeincollectionextended":
            case "addepisodewatched":
            case "removeepisodewatched":
                return changeEpisode(account, name, p, body);
            case "loaddisctitleandpersonaldatabyid":
                return loadTitle(account, value(p, "titleid"), true, true, base);
            case "loaddisctitlebyidpro":
                return loadTitle(account, value(p, "titleid"), true, false, base);
            case "loaddisctitlepersonaldata":
                return loadTitle(account, value(p, "titleid"), false, true, base);
            case "loaddisctitlecovers":
                return loadCovers(value(p, "titleid"), base);
            case "searchdisctitlebybarcodev2":
                return search(value(p, "barcode"), null, base);
            case "searchdisctitlebytitlev2":
                return search(null, value(p, "title"), base);
            case "addtitletocollection":
                return addTitle(account, value(p, "titleid"), null);
            case "postaddtitletocollectionextended":
                return addTitle(account, value(p, "titleid"), body);
            case "postchangetitleincollectionextended":
                return changeTitle(account, p, body);
            case "changetitlecategories":
                return changeTitle(account, p, null);
            case "clearcollection":
                account.collection.clear();
                account.ownedSeries.clear();
                account.ownedMovies.clear();
                account.ownedEpisodes.clear();
                account.synchronizedDate = nextDate(account.synchronizedDate);
                return withSyncDate(ok(), account);
            case "getnewslettersettings": {
                Document doc = ok();
                Element e = append(doc.getDocumentElement(), "Newsletter", null);
                e.setAttribute("Newsletter", account.newsletter ? "True" : "False");
                e.setAttribute("ReleaseNotification", account.releaseNotification ? "True" : "False");
                return doc;
            }
            case "setnewslettersettings":
                if (p.containsKey("newsletter")) account.newsletter = "true".equalsIgnoreCase(value(p, "newsletter"));
                if (p.containsKey("releasenotification")) account.releaseNotification = "true".equalsIgnoreCase(value(p, "releasenotification"));
                return ok();
            case "getcollectionsettings":
                return collectionSettings(account);
            case "setcollectionsettings": {
                byte[] file = uploads.get(value(p, "filename"));
                if (file == null) {
                    return failed("The settings file was not uploaded.");
                }
                Element settings = builder.parse(new InputSource(new StringReader(new String(file, StandardCharsets.UTF_8)))).getDocumentElement();
                if (!"Collection".equals(settings.getNodeName())) {
                    return failed("The settings file holds no Collection element.");
                }
                account.collectionSettings = new String(file, StandardCharsets.UTF_8);
                return ok();
            }
            case "confirmcouponcode": {
                String couponValue = coupons.remove(value(p, "code"));
                if (couponValue == null) {
                    return failed("The coupon code is not valid.");
                }
                Document doc = ok();
                doc.getDocumentElement().setTextContent(couponValue);
                return doc;
            }
            case "getfriendcouponcode": {
                if (account.friendCouponCode == null) {
                    account.friendCouponCode = "F" + Integer.toHexString(account.userName.hashCode()).toUpperCase(Locale.ENGLISH) + (nextKey++);
                }
                Document doc = ok();
                doc.getDocumentElement().setTextContent(account.friendCouponCode);
                return doc;
            }
            case "searchusers":
                return searchUsers(account, value(p, "searchstring"));
            case "getfriends":
                return friends(account);
            case "addfriend":
                return addFriend(account, value(p, "usernameoremail"));
            case "approvefriend":
            case "ignorefriendrequest":
            case "blockfriendrequest":
                return answerFriendRequest(account, name, value(p, "key"));
            case "cancelfriendship": {
                String friend = account.friends.remove(value(p, "key"));
                if (friend == null) {
                    return failed("No friendship has this key.");
                }
                Account other = accounts.get(friend.toLowerCase(Locale.ENGLISH));
                if (other != null) other.friends.remove(value(p, "key"));
                return ok();
            }
            case "gettitlestatusoffriends": {
                // Each friend who owns the title, one Status directly under Response.
                Document doc = ok();
                for (String friend : account.friends.values()) {
                    Account other = accounts.get(friend.toLowerCase(Locale.ENGLISH));
                    Owned owned = other == null ? null : other.collection.get(value(p, "titleid"));
                    if (owned == null) continue;
                    Element e = append(doc.getDocumentElement(), "Status", null);
                    e.setAttribute("UserName", other.userName);
                    e.setAttribute("Name", other.name);
                    e.setAttribute("Avatar", "");
                    e.setAttribute("Group", owned.personal.get("Group"));
                    e.setAttribute("LastWatched", "");
                    e.setAttribute("Type", childText(titles.get(owned.titleId), "Type"));
                    e.setAttribute("ElementType", "DiscTitle");
                    e.setAttribute("ID", owned.titleId);
                }
                return doc;
            }
            case "getfriendusercollectionsections":
            case "getfriendusercollection": {
                Account owner = accounts.get(value(p, "user").toLowerCase(Locale.ENGLISH));
                if (owner == null || (owner != account && !account.friends.containsValue(owner.userName))) {
                    return failed("You can only see the collections of your friends.");
                }
                return friendCollection(owner, name.endsWith("sections"), p, base);
            }
            case "loadpersonbyname":
                return person(value(p, "personname"));
            case "listdisctitlesbyperiod":
                return releases(p, base);
            case "loaddisctitlemobiletrailer": {
                Element title = titles.get(value(p, "titleid"));
                if (title == null) {
                    return failed("No title has the id " + value(p, "titleid") + ".");
                }
                Document doc = ok();
                append(doc.getDocumentElement(), "Trailer", childText(title, "Trailer"));
                append(doc.getDocumentElement(), "YouTubeTrailerId", childText(title, "YouTubeTrailerId"));
                return doc;
            }
            case "loadmovieposters":
            case "loadmoviebackdrops": {
                // Images are kept for catalogue titles and movies (by id): posters and backdrops.
                String type = name.equals("loadmovieposters") ? "Poster" : "Backdrop";
                Element kept = (type.equals("Poster") ? posters : backdrops).get(value(p, "movieid"));
                Document doc = ok();
                Element list = append(doc.getDocumentElement(), type + "s", null);
                String chosen = account.selectedImages.get(value(p, "movieid") + "/" + type);
                NodeList images = kept != null ? kept.getElementsByTagName(type) : list.getChildNodes();
                for (int i = 0; i < images.getLength(); i++) {
                    Element image = (Element) list.appendChild(doc.importNode(images.item(i), true));
                    image.setAttribute("File", absolute(image.getAttribute("File"), base));
                    image.setAttribute("ThumbFile", absolute(image.getAttribute("ThumbFile"), base));
                    image.setAttribute("IsUserSelected", image.getAttribute("Id").equals(chosen) ? "True" : "False");
                    String rating = account.imageRatings.get(image.getAttribute("Id"));
                    image.setAttribute("UserRating", rating != null ? rating : "-1");
                }
                if (!list.hasChildNodes()) doc.getDocumentElement().removeChild(list); // no image: no list
                return doc;
            }
            case "setmovieuserselectedimage": {
                String type = value(p, "picturetype");
                if (image(type, value(p, "elementid"), value(p, "imageid")) == null) {
                    return failed("No image has the id " + value(p, "imageid") + ".");
                }
                account.selectedImages.put(value(p, "elementid") + "/" + type, value(p, "imageid"));
                return ok();
            }
            case "removemovieuserselectedimage":
                account.selectedImages.remove(value(p, "elementid") + "/" + value(p, "picturetype"));
                return ok();
            case "loadmovieposter": {
                // The poster shown for the title: the one the user chose, else the first.
                Element images = posters.get(value(p, "movieid"));
                if (images == null) {
                    return failed("No poster is known for " + value(p, "movieid") + ".");
                }
                Element poster = (Element) images.getElementsByTagName("Poster").item(0);
                for (int i = 0; i < images.getElementsByTagName("Poster").getLength(); i++) {
                    Element candidate = (Element) images.getElementsByTagName("Poster").item(i);
                    if (candidate.getAttribute("Id").equals(account.selectedImages.get(value(p, "movieid") + "/Poster"))) poster = candidate;
                }
                Document doc = ok();
                Element front = append(append(append(doc.getDocumentElement(), "Title", null), "Covers", null), "Front", absolute(poster.getAttribute("File"), base));
                front.setAttribute("Thumb", absolute(poster.getAttribute("ThumbFile"), base));
                front.setAttribute("BigThumb", absolute(poster.getAttribute("ThumbFile"), base));
                front.setAttribute("Medium", absolute(poster.getAttribute("File"), base));
                return doc;
            }
            case "reportmissingdisctitle":
            case "reportmissingmovie":
            case "reportmissingtvseries":
                // a missing movie or TV series may be named by its IMDb id alone
                if (value(p, "title").trim().length() == 0 && (name.equals("reportmissingdisctitle") || value(p, "imdbid").trim().length() == 0)) {
                    return failed("The title is missing.");
                }
                return submit(account, command, p, body, new String[]{"frontcoverfile", "backcoverfile", "frontcoverimagefile", "backcoverimagefile"});
            case "postadddisctitlemissingdataextended":
                return addMissingData(account, command, p, body);
            case "reportdisctitleincorrectdata":
            case "reportmovieelementincorrectdata":
            case "reporttvelementincorrectdata":
            case "postaddmoviemissingdataextended":
            case "adddisctitlemissingdata":
                return submit(account, command, p, body, new String[0]);
            case "contributemovieimage":
                return submit(account, command, p, body, new String[]{"file"});
            case "contributedisctitlecovers":
                return submit(account, command, p, body, new String[]{"frontcoverfile", "backcoverfile", "evidenceimage"});
            case "contributedisctitledata":
                return submit(account, command, p, body, new String[]{"xmlfile"});
            case "addtitlewatched":
            case "removetitlewatched":
                return watched(account, account.collection.get(value(p, "titleid")), p, name.equals("addtitlewatched"), "title");
            case "uploadpersonaltitledata":
                return uploadPersonalTitle(account, p);
            case "uploadpersonaltitlecovers":
                return uploadPersonalCovers(account, p, base);
            // ---- movies (a film itself, beside the disc titles), box sets and account information ----
            case "searchmoviebytitlev2":
                return searchMovies(value(p, "title"), base);
            case "loadmovie":
            case "loadmoviewithpersonaldata":
            case "loadmoviepersonaldata":
                return loadMovie(account, p, !name.equals("loadmoviepersonaldata"), !name.equals("loadmovie"), base);
            case "loadmovieinheritedcover":
                return movieCover(account, value(p, "movieid"), base);
            case "checkmoviedates":
                return movieDates(value(p, "movieid"));
            case "postaddmovietousercollectionextended":
            case "addmoviefromdisctitletouser":
                return addMovie(account, p, name.equals("addmoviefromdisctitletouser") ? null : body);
            case "postchangemovieincollectionextended":
            case "changemoviecollectionnumber":
            case "changemoviecountry":
            case "changemovielanguage":
                return changeMovie(account, name, p, body);
            case "changetitlecollectionnumber": {
                Owned owned = account.collection.get(value(p, "titleid"));
                if (owned == null) {
                    return failed("The title is not in your collection.");
                }
                owned.personal.put("CollectionNumber", value(p, "collectionnumber"));
                return personalDataChanged(account, owned);
            }
            case "removemoviefromusercollection":
                if (account.ownedMovies.remove(value(p, "movieid")) == null) {
                    return failed("The movie is not in your collection.");
                }
                account.synchronizedDate = nextDate(account.synchronizedDate);
                return withSyncDate(ok(), account);
            case "addmoviewatched":
            case "removemoviewatched":
                return watched(account, account.ownedMovies.get(value(p, "movieid")), p, name.equals("addmoviewatched"), "movie");
            case "getmoviestatusoffriends":
                return movieStatusOfFriends(account, value(p, "movieid"));
            case "searchbackdrop":
                return movieBackdrop(account, value(p, "imdbid"), base);
            case "ratemovieimage":
            case "contributemovieimagelanguage": {
                // RateMovieImage: the user's own rating; ContributeMovieImageLanguage (movieid = the image): its language
                String imageId = value(p, name.equals("ratemovieimage") ? "imageid" : "movieid");
                Element image = image(value(p, "type"), null, imageId);
                if (image == null) {
                    return failed("No image has the id " + imageId + ".");
                }
                if (name.equals("ratemovieimage")) account.imageRatings.put(imageId, value(p, "rating"));
                else image.setAttribute("LanguageCode", value(p, "languagecode"));
                return ok();
            }
            case "gettitlesinboxset":
                return boxSet(value(p, "titleid"), base);
            case "changeuserinformation":
                if (value(p, "name").length() > 0) account.name = value(p, "name");
                if (value(p, "email").length() > 0) account.email = value(p, "email");
                return ok();
            case "removetitlefromcollection": {
                if (account.collection.remove(value(p, "titleid")) == null) {
                    return failed("The title is not in your collection.");
                }
                account.synchronizedDate = nextDate(account.synchronizedDate);
                Document doc = ok();
                doc.getDocumentElement().setAttribute("SynchronizedDate", formatDate(account.synchronizedDate));
                return doc;
            }
            case "transfercollection":
                return transferCollection(account, p);
            default:
                return failed("Unknown command: " + command);
        }
    }

    /**
     * Copies the collection (titles, series and their personal data) of the source account into
     * this one; the next sync brings the titles. With invalidatesource the source account is closed.
     */
    private Document transferCollection(Account account, Map<String, String> p) throws Exception {
        Account source = accounts.get(value(p, "sourceusername").toLowerCase(Locale.ENGLISH));
        if (source == null || !source.password.equals(value(p, "sourcepassword"))) {
            return failed("Wrong user name or password of the account to copy from.");
        }
        long now = System.currentTimeMillis();
        for (Owned owned : source.collection.values()) {
            account.collection.put(owned.titleId, copyOwned(owned, now));
        }
        for (Owned owned : source.ownedSeries.values()) {
            account.ownedSeries.put(owned.titleId, copyOwned(owned, now));
        }
        if ("true".equalsIgnoreCase(value(p, "invalidatesource")) && source != account) {
            accounts.remove(source.userName.toLowerCase(Locale.ENGLISH));
        }
        account.synchronizedDate = nextDate(account.synchronizedDate);
        return withSyncDate(ok(), account);
    }

    private static Owned copyOwned(Owned owned, long now) {
        Owned copy = new Owned();
        copy.titleId = owned.titleId;
        copy.personal.putAll(owned.personal);
        copy.changed = now;
        copy.discLocations = owned.discLocations;
        for (String[] event : owned.watchedEvents) {
            copy.watchedEvents.add(event.clone());
        }
        return copy;
    }

    private Account authenticate(Map<String, String> p) {
        Account account = accounts.get(value(p, "username").toLowerCase(Locale.ENGLISH));
        if (account == null || !account.password.equals(value(p, "password"))) {
            return null;
        }
        return account;
    }

    private Document createUser(Map<String, String> p) throws Exception {
        String userName = value(p, "username");
        if (userName.trim().length() == 0 || value(p, "password").length() == 0) {
            return failed("A user name and a password are required.");
        }
        if (value(p, "email").indexOf('@') < 1) {
            return failed("The e-mail address is not valid.");
        }
        if (accounts.containsKey(userName.toLowerCase(Locale.ENGLISH))) {
            return failed("The user name " + userName + " is already taken.");
        }
        for (Account other : accounts.values()) {
            if (other.email.equalsIgnoreCase(value(p, "email"))) {
                return failed("An account with this e-mail address already exists.");
            }
        }
        Account account = new Account();
        account.userName = userName;
        account.password = value(p, "password");
        account.name = value(p, "name");
        account.email = value(p, "email");
        account.newsletter = "true".equalsIgnoreCase(value(p, "newsletter"));
        account.synchronizedDate = System.currentTimeMillis();
        accounts.put(userName.toLowerCase(Locale.ENGLISH), account);
        return ok();
    }

    /**
     * Asks "Facebook" (the seed's FacebookUser entries) whose access token this is. The first
     * sign-in of a Facebook user makes its account facebook-<id>, with the password the app derives
     * from the id; the answer names the account, with the user's name and e-mail.
     */
    private Document authenticateFacebookUser(String accessToken) throws Exception {
        String[] user = facebookUsers.get(accessToken);
        if (user == null) {
            return failed("The Facebook access token is not valid.");
        }
        String userName = "facebook-" + user[0];
        if (!accounts.containsKey(userName)) {
            Account account = new Account();
            account.userName = userName;
            account.password = md5Dashed("MyMoviesFacebookValidation" + user[0]);
            account.name = user[1];
            account.email = user[2];
            account.synchronizedDate = System.currentTimeMillis();
            accounts.put(userName, account);
        }
        Document doc = ok();
        doc.getDocumentElement().setAttribute("name", user[1]);
        doc.getDocumentElement().setAttribute("email", user[2]);
        doc.getDocumentElement().setTextContent(userName);
        return doc;
    }

    private Document lostAccount(Map<String, String> p) throws Exception {
        String email = value(p, "email");
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                sentMails.add(new String[]{account.email, "Your account",
                        "User name: " + account.userName + "\nPassword: " + account.password});
                return ok();
            }
        }
        return failed("No account uses the e-mail address " + email + ".");
    }

    private Document setAccountDetails(Account account, Map<String, String> p) throws Exception {
        String newUserName = value(p, "newusername");
        if (newUserName.length() > 0 && !newUserName.equalsIgnoreCase(account.userName)) {
            if (accounts.containsKey(newUserName.toLowerCase(Locale.ENGLISH))) {
                return failed("The user name " + newUserName + " is already taken.");
            }
            accounts.remove(account.userName.toLowerCase(Locale.ENGLISH));
            account.userName = newUserName;
            accounts.put(newUserName.toLowerCase(Locale.ENGLISH), account);
        }
        if (value(p, "newpassword").length() > 0) account.password = value(p, "newpassword");
        if (value(p, "newname").length() > 0) account.name = value(p, "newname");
        if (value(p, "newemail").length() > 0) account.email = value(p, "newemail");
        return ok();
    }

    private Document checkPreferences(Account account, Map<String, String> p) throws Exception {
        Document doc = ok();
        Preference preference = account.preferences.get(value(p, "type"));
        if (preference != null) {
            Element e = append(doc.getDocumentElement(), "Preference", null);
            e.setAttribute("ID", String.valueOf(Math.abs(preference.type.hashCode())));
            e.setAttribute("Platform", "Android");
            e.setAttribute("Version", "1");
            e.setAttribute("Changed", formatDate(preference.changed));
            e.setAttribute("Type", preference.type);
            if ("true".equalsIgnoreCase(value(p, "returncontent"))) {
                e.setTextContent(preference.content);
            }
        }
        return doc;
    }

    private Document postSetPreference(Account account, Map<String, String> p, String body) throws Exception {
        if (value(p, "type").length() == 0) {
            return failed("The preference type is missing.");
        }
        Preference preference = new Preference();
        preference.type = value(p, "type");
        preference.content = body;
        preference.changed = System.currentTimeMillis() / 1000 * 1000;
        account.preferences.put(preference.type, preference);
        Document doc = ok();
        doc.getDocumentElement().setAttribute("Changed", formatDate(preference.changed));
        doc.getDocumentElement().setAttribute("SynchronizedDate", formatDate(account.synchronizedDate));
        return doc;
    }

    private Document collectionElements(Account account) throws Exception {
        Document doc = ok();
        Element r = doc.getDocumentElement();
        r.setAttribute("SynchronizedDate", formatDate(account.synchronizedDate));
        Element list = append(r, "Titles", null);
        for (Owned owned : account.collection.values()) {
            Element title = titles.get(owned.titleId);
            if (title == null) continue;
            Element e = append(list, "Title", null);
            e.setAttribute("ID", owned.titleId);
            e.setAttribute("Type", childText(title, "Type"));
            e.setAttribute("PersonalDataChanged", formatDate(owned.changed));
            e.setAttribute("DataChanged", childText(title, "DataChanged"));
            e.setAttribute("CoversChanged", childText(title, "CoversChanged"));
            e.setAttribute("MovieID", childText(title, "MovieID"));
        }
        for (Owned owned : account.ownedSeries.values()) {
            Element serie = series.get(owned.titleId);
            if (serie == null) continue;
            Element e = append(list, "Serie", null);
            e.setAttribute("ID", owned.titleId);
            e.setAttribute("LanguageCode", owned.personal.getOrDefault("LanguageCode", serie.getAttribute("LanguageCode")));
            e.setAttribute("Country", owned.personal.getOrDefault("Country", serie.getAttribute("Country")));
            e.setAttribute("PersonalDatachanged", formatDate(owned.changed));
            e.setAttribute("GlobalDataChanged", serie.getAttribute("GlobalDataChanged"));
            e.setAttribute("OnlyDiscConnected", "False");
            int inCollection = 0;
            for (int i = 0; i < serie.getElementsByTagName("Episode").getLength(); i++) {
                if ("True".equals(episodeOwned(account, ((Element) serie.getElementsByTagName("Episode").item(i)).getAttribute("Id")).personal.get("InCollection"))) inCollection++;
            }
            e.setAttribute("NumberOfEpisodesInCollection", String.valueOf(inCollection));
        }
        appendMovies(list, account);
        return doc;
    }

    /**
     * A series as LoadSeriesWithPersonalData (both parts), LoadSeries (the {@code <Serie>} without its
     * episodes) or LoadSeriesPersonalData (the owner's {@code <SeriesPersonal>}, with the poster) sends
     * it; the personal part only for a series of the collection.
     */
    private Document loadSerie(Account account, String seriesId, boolean withSerie, boolean withPersonal, String base) {
        Element serie = series.get(seriesId);
        Owned owned = account.ownedSeries.get(seriesId);
        if (serie == null || (!withSerie && owned == null)) {
            return failed("The series is not in your collection.");
        }
        Document doc = withSyncDate(ok(), account);
        if (withSerie) {
            Element copy = (Element) doc.importNode(serie, true);
            copy.removeChild(child(copy, "Episodes"));
            if (child(copy, "Backdrops") != null) copy.removeChild(child(copy, "Backdrops"));
            if (child(copy, "Poster") != null) absoluteFiles(child(copy, "Poster"), base);
            doc.getDocumentElement().appendChild(copy);
        } else if (child(serie, "Poster") != null) {
            doc.getDocumentElement().appendChild(absoluteFiles((Element) doc.importNode(child(serie, "Poster"), false), base));
        }
        if (!withPersonal || owned == null) {
            return doc;
        }
        Element personal = append(doc.getDocumentElement(), "SeriesPersonal", null);
        personal.setAttribute("Rating", owned.personal.get("Rating"));
        personal.setAttribute("DiscConnected", "False");
        personal.setAttribute("Online", owned.personal.get("Online"));
        personal.setAttribute("AddedDate", owned.personal.get("Added"));
        personal.setAttribute("Group", owned.personal.get("Group"));
        personal.setAttribute("CollectionNumber", owned.personal.get("CollectionNumber"));
        personal.setAttribute("OnlyOnDiscTitle", "False");
        personal.setAttribute("LastEpisodeAdded", owned.personal.get("Added"));
        personal.setAttribute("LastEpisodePersonalDataChanged", formatDate(owned.changed));
        personal.setAttribute("DataChanged", formatDate(owned.changed));
        Element fields = append(personal, "Personal", null);
        append(fields, "Notes", owned.personal.get("Notes"));
        append(fields, "Tags", owned.personal.get("Tags"));
        append(fields, "Title", owned.personal.get("PersonalTitle"));
        append(fields, "SortTitle", owned.personal.get("PersonalSortTitle"));
        append(fields, "ExcludeOnline", owned.personal.get("ExcludeOnlineCollection"));
        append(fields, "InvisibleToFriends", owned.personal.get("InvisibleToFriends"));
        append(fields, "Type", owned.personal.get("Type"));
        Element categories = append(personal, "Categories", null);
        for (String category : owned.personal.get("Categories").split("\\|")) {
            if (category.length() > 0) append(categories, "Category", category);
        }
        return doc;
    }

    /**
     * The episodes of a series, as GetUserTVSeriesEpisodesWithTitles sends them: with the owner's
     * flags for a series of the collection, else as not in it.
     */
    private Document serieEpisodes(Account account, String seriesId) {
        Element serie = series.get(seriesId);
        if (serie == null) {
            return failed("No series has the id " + seriesId + ".");
        }
        boolean ownsSerie = account.ownedSeries.containsKey(seriesId);
        Document doc = ok();
        Element list = append(doc.getDocumentElement(), "Episodes", null);
        NodeList episodes = serie.getElementsByTagName("Episode");
        for (int i = 0; i < episodes.getLength(); i++) {
            Element e = (Element) list.appendChild(doc.importNode(episodes.item(i), true));
            Owned episode = ownsSerie ? episodeOwned(account, e.getAttribute("Id")) : null;
            e.setAttribute("InCollection", episode != null ? episode.personal.get("InCollection") : "False");
            e.setAttribute("InDatabase", "True");
            e.setAttribute("Online", episode != null ? episode.personal.get("Online") : "False");
            e.setAttribute("PersonalDataChanged", episode != null ? formatDate(episode.changed) : "");
            if (!e.hasAttribute("Watched")) e.setAttribute("Watched", episode != null && !episode.watchedEvents.isEmpty() ? "True" : "False");
        }
        return doc;
    }

    // ---- TV series and episodes: search, add, personal data, watched, remove ----

    /** The series whose name holds the text (at most maxresults), each a {@code <Serie>} with its poster, as SearchSeries sends them. */
    private Document searchSeries(String text, String maxResults, String base) {
        int max = maxResults.length() > 0 ? Integer.parseInt(maxResults) : Integer.MAX_VALUE;
        Document doc = ok();
        for (Element serie : series.values()) {
            if (text.trim().length() == 0 || doc.getDocumentElement().getChildNodes().getLength() >= max
                    || !serie.getAttribute("Name").toLowerCase(Locale.ENGLISH).contains(text.trim().toLowerCase(Locale.ENGLISH))) continue;
            Element e = (Element) doc.getDocumentElement().appendChild(doc.importNode(serie, false));
            if (child(serie, "Poster") != null) e.appendChild(absoluteFiles((Element) doc.importNode(child(serie, "Poster"), false), base));
        }
        return doc;
    }

    /**
     * The change dates of a series and its parts (CheckTVSeriesDates); a part without one is sent
     * blank (the client reads each element's first child, so it must have one).
     */
    private Document serieDates(Account account, String seriesId) {
        Element serie = series.get(seriesId);
        if (serie == null) {
            return failed("No series has the id " + seriesId + ".");
        }
        Document doc = withSyncDate(ok(), account);
        String[][] dates = {{"GlobalChanged", serie.getAttribute("GlobalDataChanged")}, {"CountryChanged", serie.getAttribute("CountryDataChanged")},
                {"NeutralCountryChanged", child(serie, "NeutralPart") == null ? "" : child(serie, "NeutralPart").getAttribute("CountryDataChanged")},
                {"LanguageChanged", serie.getAttribute("LanguageDataChanged")},
                {"EnglishLanguageChanged", child(serie, "EnglishPart") == null ? "" : child(serie, "EnglishPart").getAttribute("LanguageDataChanged")}};
        for (String[] date : dates) {
            append(doc.getDocumentElement(), date[0], date[1].length() > 0 ? date[1] : " ");
        }
        return doc;
    }

    /** The seed's backdrops of a series (SearchSerieBackdrop, by the series id), their files as addresses. */
    private Document serieBackdrops(String seriesId, String base) {
        Document doc = ok();
        Element backdrops = series.containsKey(seriesId) ? child(series.get(seriesId), "Backdrops") : null;
        for (Node n = backdrops == null ? null : backdrops.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) doc.getDocumentElement().appendChild(absoluteFiles((Element) doc.importNode(n, false), base));
        }
        return doc;
    }

    /** Adds a series with the posted personal data (PostAddTVSeriesToUserCollectionExtended), all its episodes in the collection. */
    private Document addSerie(Account account, String seriesId, String personalXml) throws Exception {
        Document refused = refusedAdd(series, account.ownedSeries, seriesId, "series");
        if (refused != null) {
            return refused;
        }
        Owned owned = newOwned(seriesId, System.currentTimeMillis() / 1000 * 1000);
        owned.personal.put("Type", "");
        applyPersonalData(owned, personalXml);
        account.ownedSeries.put(seriesId, owned);
        NodeList episodes = series.get(seriesId).getElementsByTagName("Episode");
        for (int i = 0; i < episodes.getLength(); i++) {
            account.ownedEpisodes.remove(((Element) episodes.item(i)).getAttribute("Id"));
        }
        account.synchronizedDate = nextDate(account.synchronizedDate);
        Document doc = withSyncDate(ok(), account);
        doc.getDocumentElement().setAttribute("AddedDate", owned.personal.get("Added"));
        return doc;
    }

    /** Removes a series and its episodes' data from the collection. */
    private Document removeSerie(Account account, String seriesId) {
        if (account.ownedSeries.remove(seriesId) == null) {
            return failed("The series is not in your collection.");
        }
        NodeList episodes = series.get(seriesId).getElementsByTagName("Episode");
        for (int i = 0; i < episodes.getLength(); i++) {
            account.ownedEpisodes.remove(((Element) episodes.item(i)).getAttribute("Id"));
        }
        account.synchronizedDate = nextDate(account.synchronizedDate);
        return withSyncDate(ok(), account);
    }

    /**
     * A change of an owned series' personal data: the posted {@code <PersonalData>} (V2), or the one
     * value ChangeTVSeriesCollectionNumber, ChangeTVSeriesCountry or ChangeTVSeriesLanguage carries.
     */
    private Document changeSerie(Account account, Map<String, String> p, String personalXml) throws Exception {
        Owned owned = account.ownedSeries.get(value(p, "seriesid"));
        if (owned == null) {
            return failed("The series is not in your collection.");
        }
        owned.personal.putIfAbsent("Type", "");
        applyPersonalData(owned, personalXml);
        String[][] values = {{"collectionnumber", "CollectionNumber"}, {"country", "Country"}, {"languagecode", "LanguageCode"}};
        for (String[] v : values) {
            if (p.containsKey(v[0])) owned.personal.put(v[1], value(p, v[0]));
        }
        return personalDataChanged(account, owned);
    }

    /** The episode of the catalogue with this id, or null. */
    private Element episode(String episodeId) {
        for (Element serie : series.values()) {
            NodeList episodes = serie.getElementsByTagName("Episode");
            for (int i = 0; i < episodes.getLength(); i++) {
                if (((Element) episodes.item(i)).getAttribute("Id").equals(episodeId)) return (Element) episodes.item(i);
            }
        }
        return null;
    }

    /** The account's data of an episode, made when first asked for: in the collection when its series is. */
    private Owned episodeOwned(Account account, String episodeId) {
        Owned owned = account.ownedEpisodes.get(episodeId);
        if (owned == null) {
            String seriesId = ((Element) episode(episodeId).getParentNode().getParentNode()).getAttribute("Id");
            owned = newOwned(episodeId, System.currentTimeMillis() / 1000 * 1000);
            owned.personal.put("InCollection", account.ownedSeries.containsKey(seriesId) ? "True" : "False");
            account.ownedEpisodes.put(episodeId, owned);
        }
        return owned;
    }

    /** Adds an episode to the collection (its series too, with only this episode, when not there yet), or removes it. */
    private Document episodeInCollection(Account account, String episodeId, boolean add) {
        Element episode = episode(episodeId);
        if (episode == null) {
            return failed("No episode has the id " + episodeId + ".");
        }
        Element serie = (Element) episode.getParentNode().getParentNode();
        if (add && !account.ownedSeries.containsKey(serie.getAttribute("Id"))) {
            NodeList episodes = serie.getElementsByTagName("Episode");
            for (int i = 0; i < episodes.getLength(); i++) {
                account.ownedEpisodes.remove(((Element) episodes.item(i)).getAttribute("Id"));
                episodeOwned(account, ((Element) episodes.item(i)).getAttribute("Id")).personal.put("InCollection", "False");
            }
            Owned owned = newOwned(serie.getAttribute("Id"), System.currentTimeMillis() / 1000 * 1000);
            owned.personal.put("Type", "");
            account.ownedSeries.put(serie.getAttribute("Id"), owned);
        } else if (!account.ownedSeries.containsKey(serie.getAttribute("Id"))) {
            return failed("The episode is not in your collection.");
        }
        episodeOwned(account, episodeId).personal.put("InCollection", add ? "True" : "False");
        return personalDataChanged(account, episodeOwned(account, episodeId));
    }

    /** An episode's rating (PostChangeTVEpisodeInCollectionExtended) or watched events (Add/RemoveEpisodeWatched). */
    private Document changeEpisode(Account account, String command, Map<String, String> p, String personalXml) throws Exception {
        Element episode = episode(value(p, "episodeid"));
        if (episode == null || !account.ownedSeries.containsKey(((Element) episode.getParentNode().getParentNode()).getAttribute("Id"))) {
            return failed("The episode is not in your collection.");
        }
        Owned owned = episodeOwned(account, value(p, "episodeid"));
        if (command.startsWith("post")) {
            applyPersonalData(owned, personalXml);
            return personalDataChanged(account, owned);
        }
        return watched(account, owned, p, command.startsWith("add"), "episode");
    }

    /**
     * An episode as LoadEpisodeWithImage ({@code <Episode>} with its parts), LoadEpisodePersonalData
     * ({@code <EpisodePersonal>} with the watched events) or LoadEpisodeWithPersonalDataAndImage (both) sends it.
     */
    private Document loadEpisode(Account account, String episodeId, boolean withEpisode, boolean withPersonal) {
        Element episode = episode(episodeId);
        if (episode == null) {
            return failed("No episode has the id " + episodeId + ".");
        }
        Document doc = withSyncDate(ok(), account);
        if (withEpisode) {
            Element e = append(doc.getDocumentElement(), "Episode", null);
            e.setAttribute("SeriesId", ((Element) episode.getParentNode().getParentNode()).getAttribute("Id"));
            e.setAttribute("Rating", episode.hasAttribute("Rating") ? episode.getAttribute("Rating") : "0");
            e.setAttribute("EpisodeName", episode.getAttribute("Name"));
            e.setAttribute("EpisodeSortName", episode.getAttribute("SortName"));
            for (String field : new String[]{"Id", "SeasonNumber", "EpisodeNumber", "ProductionCode", "AbsoluteNumber", "DVDDiscId",
                    "DVDSeason", "DVDEpisodeNumber", "DVDChapter", "GlobalDataChanged", "FirstAired", "FirstAiredCountry", "CountryFirstAired",
                    "Country", "CountryDataChanged", "LanguageDataChanged", "Description", "LanguageCode"}) {
                e.setAttribute(field, episode.getAttribute(field));
            }
            Element english = append(e, "EnglishPart", null);
            english.setAttribute("Name", episode.getAttribute("EnglishName"));
            english.setAttribute("Sortname", episode.getAttribute("EnglishSortName"));
            english.setAttribute("Description", "");
            english.setAttribute("LanguageCode", "en");
            english.setAttribute("LanguageDataChanged", episode.getAttribute("EnglishPartChanged"));
            append(e, "Persons", null);
            append(e, "RemoteIds", null);
            append(e, "Images", null);
        }
        if (withPersonal) {
            Owned owned = episodeOwned(account, episodeId);
            Element personal = append(doc.getDocumentElement(), "EpisodePersonal", null);
            personal.setAttribute("Id", episodeId);
            personal.setAttribute("InDatabase", "True");
            personal.setAttribute("Rating", owned.personal.get("Rating"));
            personal.setAttribute("AddedDate", owned.personal.get("Added"));
            personal.setAttribute("LocalLocation", owned.personal.get("Location"));
            personal.setAttribute("Online", owned.personal.get("Online"));
            personal.setAttribute("DataChanged", formatDate(owned.changed));
            personal.setAttribute("InCollection", owned.personal.get("InCollection"));
            appendWatchedEvents(personal, owned);
        }
        return doc;
    }

    /** Makes the element's file attributes (File, ThumbFile, ..., File720p) addresses of this service. */
    private static Element absoluteFiles(Element images, String base) {
        for (int i = 0; i < images.getAttributes().getLength(); i++) {
            Node attribute = images.getAttributes().item(i);
            if (attribute.getNodeName().contains("File")) attribute.setNodeValue(absolute(attribute.getNodeValue(), base));
        }
        return images;
    }

    private Document loadTitle(Account account, String titleId, boolean withTitle, boolean withPersonal, String base) throws Exception {
        Element title = titles.get(titleId);
        if (title == null) {
            return failed("No title has the id " + titleId + ".");
        }
        Owned owned = account.collection.get(titleId);
        if (withPersonal && owned == null) {
            return failed("The title is not in your collection.");
        }
        Document doc = ok();
        Element r = doc.getDocumentElement();
        r.setAttribute("SynchronizedDate", formatDate(account.synchronizedDate));
        if (withTitle) {
            r.appendChild(titleCopy(doc, title, base));
        }
        if (withPersonal) {
            Element personal = append(r, "PersonalData", null);
            for (Map.Entry<String, String> entry : owned.personal.entrySet()) {
                personal.setAttribute(entry.getKey(), entry.getValue());
            }
            append(personal, "DataChanged", formatDate(owned.changed));
            append(personal, "DunePaths", null);
            if (owned.discLocations != null) {
                personal.appendChild(doc.importNode(owned.discLocations, true));
            } else {
                append(personal, "DiscLocations", null);
            }
            appendWatchedEvents(personal, owned);
        }
        return doc;
    }

    private Document loadCovers(String titleId, String base) throws Exception {
        Element title = titles.get(titleId);
        if (title == null) {
            return failed("No title has the id " + titleId + ".");
        }
        Document doc = ok();
        Element copy = append(doc.getDocumentElement(), "Title", null);
        copy.setAttribute("ID", titleId);
        Element covers = (Element) title.getElementsByTagName("Covers").item(0);
        copy.appendChild(absoluteCovers((Element) doc.importNode(covers, true), base));
        return doc;
    }

    private Document search(String barcode, String text, String base) throws Exception {
        Document doc = ok();
        Element r = doc.getDocumentElement();
        r.setAttribute("SynchronizedDate", formatDate(System.currentTimeMillis()));
        Element list = append(r, "Titles", null);
        for (Element title : titles.values()) {
            boolean match;
            if (barcode != null) {
                match = stripZeros(childText(title, "Barcode")).equals(stripZeros(barcode)) && barcode.length() > 0;
            } else {
                String needle = text.toLowerCase(Locale.ENGLISH);
                match = needle.length() > 0 && (childText(title, "LocalTitle").toLowerCase(Locale.ENGLISH).contains(needle)
                        || childText(title, "OriginalTitle").toLowerCase(Locale.ENGLISH).contains(needle));
            }
            if (!match) continue;
            Element front = (Element) title.getElementsByTagName("Front").item(0);
            Element e = append(list, "Title", null);
            e.setAttribute("ID", title.getAttribute("ID"));
            e.setAttribute("Title", childText(title, "LocalTitle"));
            e.setAttribute("OriginalTitle", childText(title, "OriginalTitle"));
            e.setAttribute("Country", childText(title, "Country"));
            e.setAttribute("Year", childText(title, "ProductionYear"));
            e.setAttribute("Type", childText(title, "Type"));
            e.setAttribute("Barcode", childText(title, "Barcode"));
            e.setAttribute("Edition", childText(title, "Edition"));
            e.setAttribute("IMDB", childText(title, "IMDB"));
            e.setAttribute("IsBoxSetParent", title.getAttribute("IsBoxSetParent"));
            e.setAttribute("Thumbnail", absolute(front.getAttribute("Thumb"), base));
            e.setAttribute("BigThumbnail", absolute(front.getAttribute("BigThumb"), base));
        }
        return doc;
    }

    /** Why an item cannot be added: the catalogue has no such id, or the collection holds it already; null when it can. */
    private Document refusedAdd(Map<String, Element> catalogue, Map<String, Owned> owned, String id, String what) {
        if (!catalogue.containsKey(id)) {
            return failed("No " + what + " has the id " + id + ".");
        }
        return owned.containsKey(id) ? failed("The " + what + " is already in your collection.") : null;
    }

    private Document addTitle(Account account, String titleId, String personalXml) throws Exception {
        Document refused = refusedAdd(titles, account.collection, titleId, "title");
        if (refused != null) {
            return refused;
        }
        long now = System.currentTimeMillis() / 1000 * 1000;
        Owned owned = newOwned(titleId, now);
        applyPersonalData(owned, personalXml);
        account.collection.put(titleId, owned);
        account.synchronizedDate = nextDate(account.synchronizedDate);
        Document doc = ok();
        Element r = doc.getDocumentElement();
        r.setAttribute("SynchronizedDate", formatDate(account.synchronizedDate));
        r.setAttribute("AddedDate", owned.personal.get("Added"));
        if (personalXml != null) {
            append(append(r, "Titles", null), "Title", titleId);
        }
        return doc;
    }

    /**
     * Takes the values of a posted {@code <PersonalData>} document (one child element per field,
     * as the app writes it) into the stored personal data.
     */
    private void applyPersonalData(Owned owned, String personalXml) throws Exception {
        if (personalXml == null || personalXml.trim().length() == 0) {
            return;
        }
        Element data = builder.parse(new InputSource(new StringReader(personalXml))).getDocumentElement();
        for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            String field = n.getNodeName();
            String text = n.getTextContent();
            if (field.equals("Title")) field = "PersonalTitle";
            else if (field.equals("SortTitle")) field = "PersonalSortTitle";
            else if (field.equals("PurchasedDate")) field = "Purchased";
            else if (field.equals("ValuePerDate")) field = "ValuePer";
            else if (field.equals("ExcludeOnline")) field = "ExcludeOnlineCollection";
            if (field.equals("Categories")) {
                StringBuilder categories = new StringBuilder();
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() != Node.ELEMENT_NODE) continue;
                    if (categories.length() > 0) categories.append('|');
                    categories.append(c.getTextContent());
                }
                text = categories.toString();
            }
            if ((field.equals("PurchasePrice") || field.equals("ValuePerAmount")) && text.trim().length() == 0) {
                text = "0"; // amounts are stored as numbers: an empty one is none
            }
            if (owned.personal.containsKey(field)) {
                owned.personal.put(field, text);
            }
        }
    }

    private Document changeTitle(Account account, Map<String, String> p, String personalXml) throws Exception {
        Owned owned = account.collection.get(value(p, "titleid"));
        if (owned == null) {
            return failed("The title is not in your collection.");
        }
        applyPersonalData(owned, personalXml);
        if (p.containsKey("categories")) {
            owned.personal.put("Categories", value(p, "categories"));
        }
        return personalDataChanged(account, owned);
    }

    /** Add/Remove(Title|Movie|Episode)Watched: one watched event (date, name, notes, how) of an owned title, movie or episode. */
    private Document watched(Account account, Owned owned, Map<String, String> p, boolean add, String what) throws Exception {
        if (owned == null) {
            return failed("The " + what + " is not in your collection.");
        }
        String date = formatDate(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(value(p, "datewatched")).getTime());
        if (add) {
            owned.watchedEvents.add(new String[]{date, value(p, "name"), value(p, "notes"), value(p, "how")});
        } else if (!owned.watchedEvents.removeIf(e -> e[0].equals(date) && e[1].equals(value(p, "name")))) {
            return failed("The " + what + " has no such watched event.");
        }
        return personalDataChanged(account, owned);
    }

    /** The owned item's watched events as {@code <WatchedEvents>} under its personal data. */
    private static void appendWatchedEvents(Element personal, Owned owned) {
        Element watched = append(personal, "WatchedEvents", null);
        for (String[] event : owned.watchedEvents) {
            Element e = append(watched, "WatchedEvent", null);
            e.setAttribute("Date", event[0]);
            e.setAttribute("Name", event[1]);
            e.setAttribute("Notes", event[2]);
            e.setAttribute("How", event[3]);
        }
    }

    /** An owned title's personal data changed: its date and the account's move on, the reply names both. */
    private Document personalDataChanged(Account account, Owned owned) {
        owned.changed = nextDate(owned.changed);
        account.synchronizedDate = nextDate(account.synchronizedDate);
        Document doc = withSyncDate(ok(), account);
        doc.getDocumentElement().setAttribute("PersonalDataChanged", formatDate(owned.changed));
        return doc;
    }

    private Document withSyncDate(Document doc, Account account) {
        doc.getDocumentElement().setAttribute("SynchronizedDate", formatDate(account.synchronizedDate));
        return doc;
    }

    private Document collectionSettings(Account account) throws Exception {
        Document doc = ok();
        if (account.collectionSettings != null) {
            Element stored = builder.parse(new InputSource(new StringReader(account.collectionSettings))).getDocumentElement();
            doc.getDocumentElement().appendChild(doc.importNode(stored, true));
            return doc;
        }
        Element e = append(doc.getDocumentElement(), "Collection", null);
        e.setAttribute("Active", "False");
        e.setAttribute("Password", "");
        e.setAttribute("SortBy", "nvcTitle");
        e.setAttribute("SortOrder", "ASC");
        e.setAttribute("ShowCategories", "False");
        e.setAttribute("TVSeriesEpisodes", "DisplayAllEpisodes");
        e.setAttribute("TVSeriesOnDisc", "DisplayDiscTitles");
        append(e, "Groups", null);
        return doc;
    }

    private Document friends(Account account) {
        Document doc = ok();
        Element list = append(doc.getDocumentElement(), "Friends", null);
        for (Map.Entry<String, String> friend : account.friends.entrySet()) {
            Account other = accounts.get(friend.getValue().toLowerCase(Locale.ENGLISH));
            Element e = append(list, "Friend", null);
            e.setAttribute("UserName", friend.getValue());
            e.setAttribute("Name", other != null ? other.name : "");
            e.setAttribute("Avatar", "");
            e.setAttribute("ConfirmKey", friend.getKey());
        }
        Element requests = append(doc.getDocumentElement(), "Requests", null);
        for (Map.Entry<String, String[]> request : account.friendRequests.entrySet()) {
            Account other = accounts.get(request.getValue()[0].toLowerCase(Locale.ENGLISH));
            Element e = append(requests, "Request", null);
            e.setAttribute("UserName", request.getValue()[0]);
            e.setAttribute("Name", other != null ? other.name : "");
            e.setAttribute("Avatar", "");
            e.setAttribute("ConfirmKey", request.getKey());
            e.setAttribute("Blocked", request.getValue()[1]);
            e.setAttribute("Ignored", request.getValue()[2]);
        }
        return doc;
    }

    /** A friend's collection, sorted by title: its sections by first letter, or the elements from..to. */
    private Document friendCollection(Account owner, boolean sections, Map<String, String> p, String base) {
        List<Owned> items = new ArrayList<Owned>();
        String filter = value(p, "searchfilter").toLowerCase(Locale.ENGLISH);
        for (Owned owned : owner.collection.values()) {
            Element title = titles.get(owned.titleId);
            if (title != null && childText(title, "LocalTitle").toLowerCase(Locale.ENGLISH).contains(filter)) items.add(owned);
        }
        items.sort((a, b) -> childText(titles.get(a.titleId), "SortTitle").compareToIgnoreCase(childText(titles.get(b.titleId), "SortTitle")));
        if (value(p, "sortdirection").toLowerCase(Locale.ENGLISH).startsWith("desc")) java.util.Collections.reverse(items);
        Document doc = ok();
        if (sections) {
            Element list = append(doc.getDocumentElement(), "Sections", null);
            Element section = null;
            String letter = null;
            int count = 0;
            for (Owned owned : items) {
                String first = childText(titles.get(owned.titleId), "SortTitle").substring(0, 1).toUpperCase(Locale.ENGLISH);
                if (!first.equals(letter)) {
                    if (section != null) section.setAttribute("ElementCount", String.valueOf(count));
                    section = append(list, "Section", null);
                    section.setAttribute("StartingLetter", first);
                    letter = first;
                    count = 0;
                }
                count++;
            }
            if (section != null) section.setAttribute("ElementCount", String.valueOf(count));
            return doc;
        }
        Element list = append(doc.getDocumentElement(), "Elements", null);
        int from = p.containsKey("from") ? Integer.parseInt(value(p, "from")) : 1;
        int to = p.containsKey("to") ? Integer.parseInt(value(p, "to")) : items.size();
        for (int i = Math.max(1, from); i <= Math.min(to, items.size()); i++) {
            Owned owned = items.get(i - 1);
            Element title = titles.get(owned.titleId);
            StringBuilder genres = new StringBuilder();
            NodeList genreNodes = title.getElementsByTagName("Genre");
            for (int g = 0; g < genreNodes.getLength(); g++) {
                if (g > 0) genres.append(", ");
                genres.append(genreNodes.item(g).getTextContent());
            }
            Element front = (Element) title.getElementsByTagName("Front").item(0);
            Element e = append(list, "Element", null);
            e.setAttribute("ID", owned.titleId);
            e.setAttribute("ElementType", "DiscTitle");
            e.setAttribute("Title", childText(title, "LocalTitle"));
            e.setAttribute("Type", childText(title, "Type"));
            e.setAttribute("ProductionYear", childText(title, "ProductionYear"));
            e.setAttribute("Genres", genres.toString());
            e.setAttribute("Group", owned.personal.get("Group"));
            e.setAttribute("CollectionNumber", owned.personal.get("CollectionNumber"));
            e.setAttribute("LentDue", owned.personal.get("LentDue"));
            e.setAttribute("AddedDate", owned.personal.get("Added"));
            e.setAttribute("Cover", absolute(front.getAttribute("Thumb"), base));
        }
        return doc;
    }

    /** Accounts whose user name, name or e-mail address holds the search text; AddAble when no friendship or request stands. */
    private Document searchUsers(Account account, String searchString) {
        Document doc = ok();
        Element list = append(doc.getDocumentElement(), "Users", null);
        String text = searchString.trim().toLowerCase(Locale.ENGLISH);
        for (Account other : accounts.values()) {
            if (text.length() == 0 || other == account || !(other.userName.toLowerCase(Locale.ENGLISH).contains(text)
                    || other.name.toLowerCase(Locale.ENGLISH).contains(text) || other.email.toLowerCase(Locale.ENGLISH).equals(text))) continue;
            boolean addable = !account.friends.containsValue(other.userName);
            for (String[] request : other.friendRequests.values()) {
                if (request[0].equalsIgnoreCase(account.userName)) addable = false;
            }
            Element e = append(list, "User", null);
            e.setAttribute("UserName", other.userName);
            e.setAttribute("Name", other.name);
            e.setAttribute("Avatar", "");
            e.setAttribute("AddAble", addable ? "True" : "False");
        }
        if (!list.hasChildNodes()) doc.getDocumentElement().removeChild(list); // no hit: no Users list
        return doc;
    }

    private Document addFriend(Account account, String userNameOrEmail) {
        Account other = accounts.get(userNameOrEmail.toLowerCase(Locale.ENGLISH));
        if (other == null) {
            for (Account candidate : accounts.values()) {
                if (candidate.email.equalsIgnoreCase(userNameOrEmail)) other = candidate;
            }
        }
        if (other == null) {
            return failed("No user has the name or e-mail address " + userNameOrEmail + ".");
        }
        if (other == account || account.friends.containsValue(other.userName)) {
            return failed(other.userName + " is already your friend.");
        }
        for (String[] request : other.friendRequests.values()) {
            if (request[0].equalsIgnoreCase(account.userName)) {
                return failed("You have already asked " + other.userName + ".");
            }
        }
        other.friendRequests.put("K" + (nextKey++), new String[]{account.userName, "False", "False"});
        return ok();
    }

    private Document answerFriendRequest(Account account, String command, String key) {
        String[] request = account.friendRequests.get(key);
        if (request == null) {
            return failed("No friend request has this key.");
        }
        if (command.equals("approvefriend")) {
            account.friendRequests.remove(key);
            Account other = accounts.get(request[0].toLowerCase(Locale.ENGLISH));
            account.friends.put(key, request[0]);
            if (other != null) other.friends.put(key, account.userName);
        } else if (command.equals("ignorefriendrequest")) {
            request[2] = "True";
        } else {
            request[1] = "True";
        }
        return ok();
    }

    /** What the catalogue knows of a person: the titles and roles they appear in. */
    private Document person(String personName) {
        StringBuilder biography = new StringBuilder();
        for (Element title : titles.values()) {
            NodeList persons = title.getElementsByTagName("Person");
            for (int i = 0; i < persons.getLength(); i++) {
                Element person = (Element) persons.item(i);
                if (childText(person, "Name").equalsIgnoreCase(personName)) {
                    if (biography.length() > 0) biography.append('\n');
                    biography.append(childText(title, "LocalTitle")).append(" (").append(childText(title, "ProductionYear")).append(')');
                    if (childText(person, "Role").length() > 0) biography.append(" as ").append(childText(person, "Role"));
                }
            }
        }
        Document doc = ok();
        append(doc.getDocumentElement(), "Biography", biography.length() > 0 ? personName + " appears in:\n" + biography : null);
        append(doc.getDocumentElement(), "Photo", null);
        return doc;
    }

    /**
     * The catalogue's titles released from datefrom to dateto (yyyy-MM-dd, both days included) in
     * the country, of the type when one is given, at most results of them, in the attributes the
     * releases list reads.
     */
    private Document releases(Map<String, String> p, String base) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String from = day.format(day.parse(value(p, "datefrom")));
        String to = day.format(day.parse(value(p, "dateto")));
        int results = value(p, "results").length() > 0 ? Integer.parseInt(value(p, "results")) : Integer.MAX_VALUE;
        Document doc = ok();
        Element list = append(doc.getDocumentElement(), "Titles", null);
        for (Element title : titles.values()) {
            String released = childText(title, "ReleaseDate");
            if (released.length() == 0 || list.getChildNodes().getLength() >= results) continue;
            Date date = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(released);
            String type = value(p, "type");
            boolean typeMatches = type.length() == 0;
            NodeList types = title.getElementsByTagName("Type");
            for (int i = 0; i < types.getLength(); i++) typeMatches |= types.item(i).getTextContent().equals(type);
            if (day.format(date).compareTo(from) < 0 || day.format(date).compareTo(to) > 0 || !typeMatches
                    || !childText(title, "Country").equalsIgnoreCase(value(p, "country"))) continue;
            Element front = (Element) title.getElementsByTagName("Front").item(0);
            Element e = append(list, "Title", null);
            e.setAttribute("id", title.getAttribute("ID"));
            e.setAttribute("title", childText(title, "LocalTitle"));
            e.setAttribute("originalTitle", childText(title, "OriginalTitle"));
            e.setAttribute("year", childText(title, "ProductionYear"));
            e.setAttribute("country", childText(title, "Country"));
            e.setAttribute("type", childText(title, "Type"));
            e.setAttribute("IsBoxSetParent", title.getAttribute("IsBoxSetParent"));
            e.setAttribute("thumbnail", absolute(front.getAttribute("Thumb"), base));
            e.setAttribute("bigthumbnail", absolute(front.getAttribute("BigThumb"), base));
            e.setAttribute("releasedate", new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(date));
        }
        return doc;
    }

    /** Keeps a report or contribution; the files it names must have been uploaded first. */
    /**
     * A title the user made by hand: the uploaded {@code <Title>} file becomes a catalogue title
     * (its fields fill a blank title of the full shape; an empty sort title is made from the title;
     * Group and CollectionNumber are personal data) owned by the account. The reply's text is the
     * title's id.
     */
    private Document uploadPersonalTitle(Account account, Map<String, String> p) throws Exception {
        byte[] file = uploads.get(value(p, "filename"));
        if (file == null) {
            return failed("The title file was not uploaded.");
        }
        Element data = builder.parse(new InputSource(new StringReader(new String(file, StandardCharsets.UTF_8)))).getDocumentElement();
        if (!"Title".equals(data.getNodeName()) || childText(data, "LocalTitle").trim().length() == 0) {
            return failed("The title file holds no title.");
        }
        String titleId = value(p, "titleid").length() > 0 ? value(p, "titleid") : "P" + (nextKey++);
        long now = System.currentTimeMillis() / 1000 * 1000;
        Owned owned = account.collection.containsKey(titleId) ? account.collection.get(titleId) : newOwned(titleId, now);
        Element title = builder.parse(new InputSource(new StringReader(BLANK_TITLE))).getDocumentElement();
        title.setAttribute("ID", titleId);
        for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            if (n.getNodeName().equals("Group") || n.getNodeName().equals("CollectionNumber")) {
                owned.personal.put(n.getNodeName(), n.getTextContent());
            } else {
                title.replaceChild(title.getOwnerDocument().importNode(n, true), title.getElementsByTagName(n.getNodeName()).item(0));
            }
        }
        title.getElementsByTagName("ID").item(0).setTextContent(titleId);
        if (childText(title, "SortTitle").trim().length() == 0) {
            title.getElementsByTagName("SortTitle").item(0).setTextContent(childText(title, "LocalTitle"));
        }
        title.getElementsByTagName("DataChanged").item(0).setTextContent(formatDate(now));
        title.getElementsByTagName("CoversChanged").item(0).setTextContent(formatDate(now));
        titles.put(titleId, title);
        owned.personal.put("Personal", "True");
        owned.changed = now;
        account.collection.put(titleId, owned);
        account.synchronizedDate = nextDate(account.synchronizedDate);
        Document doc = ok();
        doc.getDocumentElement().setAttribute("SynchronizedDate", formatDate(account.synchronizedDate));
        doc.getDocumentElement().setTextContent(titleId);
        return doc;
    }

    /** Covers uploaded for a title the user made: each named upload becomes the side's image. */
    private Document uploadPersonalCovers(Account account, Map<String, String> p, String base) throws Exception {
        Element title = titles.get(value(p, "titleid"));
        if (title == null || !account.collection.containsKey(value(p, "titleid"))) {
            return failed("The title is not in your collection.");
        }
        boolean any = false;
        for (String side : new String[]{"Front", "Back"}) {
            String fileName = value(p, side.toLowerCase(Locale.ENGLISH) + "coverfile");
            if (fileName.length() > 0 && uploads.containsKey(fileName)) {
                Element cover = (Element) title.getElementsByTagName(side).item(0);
                cover.setTextContent("covers/" + fileName);
                for (String size : new String[]{"Thumb", "BigThumb", "Medium"}) cover.setAttribute(size, "covers/" + fileName);
                coverImages.put(fileName, uploads.get(fileName));
                any = true;
            }
        }
        if (any) { // no cover named (an edited title sends both names, empty when unset): the covers stay
            Element changed = (Element) title.getElementsByTagName("CoversChanged").item(0);
            changed.setTextContent(formatDate(System.currentTimeMillis() / 1000 * 1000));
        }
        return ok();
    }

    /**
     * Data a user adds to a catalogue title ({@code <Data>} with one element per field, its second
     * value as an attribute): each field is set on the title (an item of a list, such as a
     * DigitalCopy of DigitalCopies, is added to it), so the next load sends it.
     */
    private Document addMissingData(Account account, String command, Map<String, String> p, String body) throws Exception {
        Element title = titles.get(value(p, "titleid"));
        if (title == null) {
            return failed("No title has the id " + value(p, "titleid") + ".");
        }
        Element data = builder.parse(new InputSource(new StringReader(body))).getDocumentElement();
        for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE || n.getTextContent().trim().length() == 0) continue;
            Element field = child(title, n.getNodeName());
            Element list = child(title, n.getNodeName().replaceAll("y$", "ie") + "s");
            if (list != null) field = append(list, n.getNodeName(), null);
            else if (field == null) field = append(title, n.getNodeName(), null);
            field.setTextContent(n.getTextContent());
            for (int a = 0; a < n.getAttributes().getLength(); a++) {
                field.setAttribute(n.getAttributes().item(a).getNodeName(), n.getAttributes().item(a).getNodeValue());
            }
        }
        title.getElementsByTagName("DataChanged").item(0).setTextContent(formatDate(System.currentTimeMillis() / 1000 * 1000));
        return submit(account, command, p, body, new String[0]);
    }

    private Document submit(Account account, String command, Map<String, String> p, String body, String[] fileParameters) {
        for (String parameter : fileParameters) {
            String fileName = value(p, parameter);
            if (fileName.length() > 0 && !uploads.containsKey(fileName)) {
                return failed("The file " + fileName + " was not uploaded.");
            }
        }
        account.submissions.add(new String[]{command, new java.util.TreeMap<String, String>(p).toString(), body});
        return ok();
    }

    // ---- movies ----

    /** The seed's movies (without the whitespace between their elements: the app reads a Person's parts by position) and backdrops. */
    private void loadMovieSeed(Document doc) {
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("Movie")) {
                movies.put(((Element) n).getAttribute("Id"), (Element) stripSpace(n));
            } else if (n.getNodeName().equals("Backdrops")) {
                backdrops.put(((Element) n).getAttribute("TitleId"), (Element) n);
            }
        }
    }

    private static Node stripSpace(Node node) {
        for (Node n = node.getFirstChild(); n != null; ) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().length() == 0) node.removeChild(n);
            else stripSpace(n);
            n = next;
        }
        return node;
    }

    /** The text of one element of a part (Global, CountrySpecific, ...) of a movie. */
    private static String part(Element movie, String part, String element) {
        return childText(child(movie, part), element);
    }

    /** A poster or backdrop (type Poster / Backdrop) of the catalogue by its id, of the one title or movie if given; or null. */
    private Element image(String type, String ownerId, String imageId) {
        for (Map.Entry<String, Element> kept : ("Backdrop".equals(type) ? backdrops : "Poster".equals(type) ? posters : new HashMap<String, Element>()).entrySet()) {
            NodeList images = kept.getValue().getElementsByTagName(type);
            for (int i = 0; (ownerId == null || ownerId.equals(kept.getKey())) && i < images.getLength(); i++) {
                if (((Element) images.item(i)).getAttribute("Id").equals(imageId)) return (Element) images.item(i);
            }
        }
        return null;
    }

    /** The image of a movie the user chose, else its first; null when it has none. */
    private Element chosenImage(Account account, String type, String movieId) {
        Element kept = ("Poster".equals(type) ? posters : backdrops).get(movieId);
        if (kept == null || kept.getElementsByTagName(type).getLength() == 0) return null;
        Element chosen = image(type, movieId, account.selectedImages.get(movieId + "/" + type));
        return chosen != null ? chosen : (Element) kept.getElementsByTagName(type).item(0);
    }

    /** The movie's poster as an element of this name with Hash and its files in each size. */
    private Element poster(Document doc, String name, Element poster, String base) {
        Element e = doc.createElement(name);
        e.setAttribute("Hash", poster.getAttribute("Hash"));
        e.setAttribute("File", absolute(poster.getAttribute("File"), base));
        e.setAttribute("MediumFile", absolute(poster.getAttribute("File"), base));
        e.setAttribute("BigThumbFile", absolute(poster.getAttribute("ThumbFile"), base));
        e.setAttribute("ThumbFile", absolute(poster.getAttribute("ThumbFile"), base));
        return e;
    }

    /** Movies whose title or original title holds the text, as SearchMovieByTitleV2 lists them (each with its first poster). */
    private Document searchMovies(String text, String base) {
        Document doc = ok();
        Element list = append(doc.getDocumentElement(), "Movies", null);
        String needle = text.trim().toLowerCase(Locale.ENGLISH);
        for (Map.Entry<String, Element> entry : movies.entrySet()) {
            Element movie = entry.getValue();
            String title = part(movie, "LanguageSpecific", "Title");
            String original = part(movie, "Global", "OriginalTitle");
            if (needle.length() == 0 || !(title + "\n" + original).toLowerCase(Locale.ENGLISH).contains(needle)) continue;
            Element e = append(list, "Movie", null);
            e.setAttribute("ID", entry.getKey());
            e.setAttribute("Title", title);
            e.setAttribute("OriginalTitle", original);
            e.setAttribute("AlsoKnownAsTitle", original.equals(title) ? "" : original);
            e.setAttribute("Year", part(movie, "Global", "ProductionYear"));
            e.setAttribute("LanguageCode", part(movie, "LanguageSpecific", "LanguageCode"));
            Element kept = posters.get(entry.getKey());
            if (kept != null && kept.getElementsByTagName("Poster").getLength() > 0) {
                e.appendChild(poster(doc, "Poster", (Element) kept.getElementsByTagName("Poster").item(0), base));
            }
        }
        return doc;
    }

    /**
     * LoadMovie / LoadMovieWithPersonalData / LoadMoviePersonalData: the {@code <Movie>} in the country and
     * language asked for (else those the owner keeps), the poster shown for it, and the owner's {@code <Personal>}.
     */
    private Document loadMovie(Account account, Map<String, String> p, boolean withMovie, boolean withPersonal, String base) {
        String id = value(p, "movieid");
        Element movie = movies.get(id);
        Owned owned = account.ownedMovies.get(id);
        if (movie == null) {
            return failed("No movie has the id " + id + ".");
        }
        if (withPersonal && owned == null) {
            return failed("The movie is not in your collection.");
        }
        Document doc = withSyncDate(ok(), account);
        Element r = doc.getDocumentElement();
        if (withMovie) {
            Element copy = (Element) r.appendChild(doc.importNode(movie, true));
            String country = value(p, "country").length() > 0 ? value(p, "country") : owned != null ? owned.personal.get("Country") : "";
            String language = value(p, "languagecode").length() > 0 ? value(p, "languagecode") : owned != null ? owned.personal.get("LanguageCode") : "";
            if (country.length() > 0) child(child(copy, "CountrySpecific"), "Country").setTextContent(country);
            if (language.length() > 0) child(child(copy, "LanguageSpecific"), "LanguageCode").setTextContent(language);
            Element shown = chosenImage(account, "Poster", id);
            if (shown != null) r.appendChild(poster(doc, "Poster", shown, base));
        }
        if (withPersonal) {
            Map<String, String> v = owned.personal;
            Element personal = append(r, "Personal", null);
            String[] fields = {"CollectionNumber", "CollectionNumber", "Group", "Group", "LentTo", "LentTo", "LentDue", "LentDue",
                    "Added", "Added", "Online", "Online", "Title", "PersonalTitle", "SortTitle", "PersonalSortTitle", "Rating", "Rating",
                    "Location", "Location", "PurchasedDate", "Purchased", "PurchasePlace", "PurchasePlace", "ValuePerDate", "ValuePer",
                    "Condition", "Condition", "Notes", "Notes", "Tags", "Tags", "ExcludeOnline", "ExcludeOnlineCollection",
                    "ExcludeMobile", "ExcludeMobileSoftware", "InvisibleToFriends", "InvisibleToFriends", "Type", "Type",
                    "DiscConnected", "DiscConnected"};
            for (int i = 0; i < fields.length; i += 2) append(personal, fields[i], v.get(fields[i + 1]));
            append(personal, "Price", v.get("PurchasePrice")).setAttribute("Currency", v.get("PurchaseCurrency"));
            append(personal, "Value", v.get("ValuePerAmount")).setAttribute("Currency", v.get("ValuePerCurrency"));
            append(personal, "OnlyDiscConnected", "False");
            append(personal, "DataChanged", formatDate(owned.changed));
            Element categories = append(personal, "Categories", null);
            for (String category : v.get("Categories").split("\\|")) {
                if (category.length() > 0) append(categories, "Category", category);
            }
            appendWatchedEvents(personal, owned);
        }
        return doc;
    }

    /** LoadMovieInheritedCover: the movie's poster as {@code <Cover>} and as a title's front cover. */
    private Document movieCover(Account account, String movieId, String base) {
        Element shown = chosenImage(account, "Poster", movieId);
        if (shown == null) {
            return failed("No poster is known for " + movieId + ".");
        }
        Document doc = ok();
        doc.getDocumentElement().appendChild(poster(doc, "Cover", shown, base));
        Element front = append(append(append(doc.getDocumentElement(), "Title", null), "Covers", null), "Front", absolute(shown.getAttribute("File"), base));
        front.setAttribute("Thumb", absolute(shown.getAttribute("ThumbFile"), base));
        front.setAttribute("BigThumb", absolute(shown.getAttribute("ThumbFile"), base));
        front.setAttribute("Medium", absolute(shown.getAttribute("File"), base));
        return doc;
    }

    /** CheckMovieDates: when each part of the movie last changed. */
    private Document movieDates(String movieId) {
        Element movie = movies.get(movieId);
        if (movie == null) {
            return failed("No movie has the id " + movieId + ".");
        }
        Document doc = ok();
        append(doc.getDocumentElement(), "GlobalChanged", part(movie, "Global", "DataChanged"));
        append(doc.getDocumentElement(), "CountryChanged", part(movie, "CountrySpecific", "DataChanged"));
        append(doc.getDocumentElement(), "NeutralCountryChanged", part(movie, "NeutralPart", "DataChanged"));
        append(doc.getDocumentElement(), "LanguageChanged", part(movie, "LanguageSpecific", "DataChanged"));
        append(doc.getDocumentElement(), "EnglishLanguageChanged", part(movie, "AlternativeLanguagePart", "DataChanged"));
        return doc;
    }

    /** The owned movies as GetElementsInCollectionSimpleV2 lists them. */
    private void appendMovies(Element list, Account account) {
        for (Owned owned : account.ownedMovies.values()) {
            Element movie = movies.get(owned.titleId);
            Element e = append(list, "Movie", null);
            e.setAttribute("ID", owned.titleId);
            e.setAttribute("PersonalDatachanged", formatDate(owned.changed));
            e.setAttribute("GlobalDataChanged", part(movie, "Global", "DataChanged"));
            e.setAttribute("CountrySpecificDataChanged", part(movie, "CountrySpecific", "DataChanged"));
            e.setAttribute("NeutralCountrySpecificDataChanged", part(movie, "NeutralPart", "DataChanged"));
            e.setAttribute("EnglishPartDataChanged", part(movie, "AlternativeLanguagePart", "DataChanged"));
            e.setAttribute("LanguageSpecifiedDataChanged", part(movie, "LanguageSpecific", "DataChanged"));
            e.setAttribute("Country", owned.personal.get("Country"));
            e.setAttribute("LanguageCode", owned.personal.get("LanguageCode"));
        }
    }

    /**
     * PostAddMovieToUserCollectionExtended (with the posted personal data) and AddMovieFromDiscTitleToUser
     * (the movie of an owned disc title, in its group): the movie joins the collection in the country and
     * language asked for ("Neutral" and the movie's own language when none is given).
     */
    private Document addMovie(Account account, Map<String, String> p, String personalXml) throws Exception {
        String id = value(p, "movieid");
        Document refused = refusedAdd(movies, account.ownedMovies, id, "movie");
        if (refused != null) {
            return refused;
        }
        boolean fromDisc = personalXml == null;
        if (fromDisc && !account.collection.containsKey(value(p, "titleid"))) {
            return failed("The title is not in your collection.");
        }
        long now = System.currentTimeMillis() / 1000 * 1000;
        Owned owned = newOwned(id, now);
        owned.personal.put("Type", value(p, "type"));
        owned.personal.put("Country", value(p, "country").length() > 0 ? value(p, "country") : "Neutral");
        owned.personal.put("LanguageCode", value(p, "languagecode").length() > 0 ? value(p, "languagecode") : part(movies.get(id), "LanguageSpecific", "LanguageCode"));
        owned.personal.put("DiscConnected", fromDisc ? "True" : "False");
        if (fromDisc && value(p, "group").length() > 0) owned.personal.put("Group", value(p, "group"));
        applyPersonalData(owned, personalXml);
        account.ownedMovies.put(id, owned);
        account.synchronizedDate = nextDate(account.synchronizedDate);
        Document doc = withSyncDate(ok(), account);
        doc.getDocumentElement().setAttribute("AddedDate", owned.personal.get("Added"));
        return doc;
    }

    /** The owner changes a movie's personal data (posted), collection number, country or language. */
    private Document changeMovie(Account account, String command, Map<String, String> p, String body) throws Exception {
        Owned owned = account.ownedMovies.get(value(p, "movieid"));
        if (owned == null) {
            return failed("The movie is not in your collection.");
        }
        if (command.equals("postchangemovieincollectionextended")) applyPersonalData(owned, body);
        else if (command.equals("changemoviecollectionnumber")) owned.personal.put("CollectionNumber", value(p, "collectionnumber"));
        else if (command.equals("changemoviecountry")) owned.personal.put("Country", value(p, "country"));
        else owned.personal.put("LanguageCode", value(p, "languagecode"));
        return personalDataChanged(account, owned);
    }

    /** Each friend who owns the movie, one Status directly under Response. */
    private Document movieStatusOfFriends(Account account, String movieId) {
        Document doc = ok();
        for (String friend : account.friends.values()) {
            Account other = accounts.get(friend.toLowerCase(Locale.ENGLISH));
            Owned owned = other == null ? null : other.ownedMovies.get(movieId);
            if (owned == null) continue;
            Element e = append(doc.getDocumentElement(), "Status", null);
            e.setAttribute("UserName", other.userName);
            e.setAttribute("Name", other.name);
            e.setAttribute("Avatar", "");
            e.setAttribute("Group", owned.personal.get("Group"));
            e.setAttribute("LastWatched", owned.watchedEvents.isEmpty() ? "" : owned.watchedEvents.get(owned.watchedEvents.size() - 1)[0]);
            e.setAttribute("Type", owned.personal.get("Type"));
            e.setAttribute("ElementType", "Movie");
            e.setAttribute("ID", movieId);
        }
        return doc;
    }

    /** SearchBackdrop: the backdrop shown for the movie of this IMDb id (the one the user chose, else the first); none when it has none. */
    private Document movieBackdrop(Account account, String imdbId, String base) {
        Document doc = ok();
        for (Map.Entry<String, Element> movie : movies.entrySet()) {
            Element remote = child(child(movie.getValue(), "RemoteIDs"), "RemoteID");
            Element shown = chosenImage(account, "Backdrop", movie.getKey());
            if (remote == null || !remote.getTextContent().equals(imdbId) || shown == null) continue;
            Element e = append(doc.getDocumentElement(), "Backdrop", null);
            e.setAttribute("Hash", shown.getAttribute("Hash"));
            e.setAttribute("File720p", absolute(shown.getAttribute("File"), base));
            e.setAttribute("File1080p", absolute(shown.getAttribute("File"), base));
        }
        return doc;
    }

    /** GetTitlesInBoxSet: the box set's own title and the titles whose BoxSetInfo names it as parent. */
    private Document boxSet(String parentId, String base) {
        Element parent = titles.get(parentId);
        if (parent == null) {
            return failed("No title has the id " + parentId + ".");
        }
        Document doc = ok();
        Element list = append(doc.getDocumentElement(), "Titles", null);
        for (Element title : titles.values()) {
            Element info = (Element) title.getElementsByTagName("BoxSetInfo").item(0);
            if (title != parent && (info == null || !info.getAttribute("ParentId").equals(parentId))) continue;
            Element front = (Element) title.getElementsByTagName("Front").item(0);
            Element e = append(list, "Title", null);
            e.setAttribute("WebServiceID", title.getAttribute("ID"));
            e.setAttribute("Title", childText(title, "LocalTitle"));
            e.setAttribute("OriginalTitle", childText(title, "OriginalTitle"));
            e.setAttribute("Country", childText(title, "Country"));
            e.setAttribute("Year", childText(title, "ProductionYear"));
            e.setAttribute("Type", childText(title, "Type"));
            e.setAttribute("Thumbnail", absolute(front.getAttribute("Thumb"), base));
            e.setAttribute("BigThumbnail", absolute(front.getAttribute("BigThumb"), base));
        }
        return doc;
    }

    // ---- covers ----

    private Element titleCopy(Document doc, Element title, String base) {
        Element copy = (Element) doc.importNode(title, true);
        absoluteCovers((Element) copy.getElementsByTagName("Covers").item(0), base);
        return copy;
    }

    private Element absoluteCovers(Element covers, String base) {
        for (Node n = covers.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            Element side = (Element) n;
            for (String key : new String[]{"Thumb", "BigThumb", "Medium"}) {
                if (side.hasAttribute(key)) side.setAttribute(key, absolute(side.getAttribute(key), base));
            }
            if (side.getTextContent().length() > 0) side.setTextContent(absolute(side.getTextContent(), base));
        }
        return covers;
    }

    private static String absolute(String url, String base) {
        return url.startsWith("covers/") ? base + url : url;
    }

    /** Draws the cover named like 1001_front_medium.jpg: the title's name on a coloured card (a series' card is blank). */
    private byte[] coverImage(String fileName) throws IOException {
        synchronized (lock) {
            if (coverImages.containsKey(fileName)) return coverImages.get(fileName);
            String[] parts = fileName.replace(".jpg", "").split("_");
            Element title = parts.length != 3 ? null : titles.containsKey(parts[0]) ? titles.get(parts[0])
                    : movies.containsKey(parts[0]) ? movies.get(parts[0]) : series.get(parts[0]);
            if (title == null) return null;
            int width = parts[2].equals("thumb") ? 100 : parts[2].equals("bigthumb") ? 200 : parts[2].equals("medium") ? 400 : 800;
            int height = width * 7 / 5;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new Color(Color.HSBtoRGB((Math.abs(parts[0].hashCode()) % 360) / 360f, 0.5f, parts[1].equals("front") ? 0.6f : 0.35f)));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, width / 12)));
            String text = parts[1].equals("front") ? childText(title, "LocalTitle") : childText(title, "Barcode");
            g.drawString(text, width / 16, height / 2);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            coverImages.put(fileName, out.toByteArray());
            return out.toByteArray();
        }
    }

    // ---- XML helpers ----

    private Document ok() {
        Document doc = builder.newDocument();
        Element r = doc.createElement("Response");
        r.setAttribute("status", "ok");
        doc.appendChild(r);
        return doc;
    }

    private Document failed(String message) {
        Document doc = builder.newDocument();
        Element r = doc.createElement("Response");
        r.setAttribute("status", "failed");
        r.setTextContent(message);
        doc.appendChild(r);
        return doc;
    }

    private static Element append(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null) e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) return (Element) n;
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) return n.getTextContent();
        }
        return "";
    }

    private static String value(Map<String, String> p, String name) {
        String v = p.get(name);
        return v != null ? v : "";
    }

    private static String stripZeros(String barcode) {
        return barcode.replaceFirst("^0+", "");
    }

    private static byte[] toBytes(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static String formatDate(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date(millis));
    }

    /** A new synchronisation date that differs from the last one in its text (whole seconds). */
    private static long nextDate(long last) {
        long now = System.currentTimeMillis() / 1000 * 1000;
        return now > last / 1000 * 1000 ? now : last / 1000 * 1000 + 1000;
    }

    /** MD5 as upper-case hex pairs joined by dashes, as the client's handshake uses. */
    public static String md5Dashed(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) builder.append('-');
                builder.append(String.format("%02X", digest[i] & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

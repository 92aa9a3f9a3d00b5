/*
 * Sends commands to a home media server over HTTP or HTTPS from a background thread and hands the
 * answer back through a Handler. A request starts with startRequest, or with one of its wrappers,
 * which first store a specialised callback. A new thread then runs connectToServer, which calls
 * sendRequest against the local host on port 51414 and, when needed, the external host on 443 and
 * then 51415. sendRequest builds the query URL from the stamp, credentials and parameters, then
 * either decodes a thumbnail bitmap or reads XML into attribute maps through parseResponse and
 * parseEntries. The outcome is left in instance fields shared with resultTask and errorTask, which
 * run on the Handler's thread, pick the callback and clear the request state, so an instance
 * serves one request at a time.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import app.util.Md5Hash;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymoviesforandroidfree.R;
import net.resolver.HostResolver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServerClient {
    /**
     * Command of the request in progress. startRequest sets it, sendRequest uses it to build the
     * URL, and parseResponse uses it to pick the element layout. resultTask and errorTask clear it
     * again.
     */
    private ServerClient.Command command;
    private Context context;
    /**
     * Query parameters of the current request. When startRequest is given a map, this is the
     * caller's own map, and sendRequest adds username, password and locale into it.
     */
    private HashMap<String, String> requestParams;
    private String username;
    private String password;
    /**
     * Replaced by the resolved numeric address at the start of each connectToServer run.
     */
    private String localHost;
    private String host;
    private ServerClient.ResponseCallback callback;
    /**
     * Created only by the callback constructor; resultTask and errorTask run on the thread it was
     * created on.
     */
    private Handler handler;
    private DocumentBuilder documentBuilder;
    /**
     * Both stamp fields are set once in the constructor and reused for every request of this
     * instance.
     */
    private String clientDate;
    private String clientCheck;
    /**
     * Rows from the latest successful sendRequest, one attribute map per row. A later attempt that
     * fails leaves them as the earlier attempt set them.
     */
    private ArrayList<HashMap<String, String>> results;
    /**
     * Set by parseResponse when the status is exists and a title callback is waiting; resultTask
     * passes it to that callback.
     */
    private boolean titleExists;
    private String titleId;
    private String errorMessage;
    private String externalError;
    /**
     * Changed from NOT_CONNECTED only for CommandPing; other commands report NOT_CONNECTED.
     */
    private ServerClient.ConnectionState connectionState;
    private Bitmap thumbnail;
    private ServerClient.ThumbnailCallback thumbnailCallback;
    private ServerClient.ListCallback listCallback;
    private ServerClient.TitleAddCallback titleCallback;
    private Runnable connectTask = new Runnable() {
        public void run() {
            ServerClient.this.connectToServer();
        }
    };

    /**
     * Runs after every endpoint has failed. It reports pickErrorMessage through the inherited
     * onResult, then clears all per-request state, including the specialised callbacks, so a later
     * request does not reach them. The general callback is kept for reuse.
     */
    private Runnable errorTask = new Runnable() {
        public void run() {
            if(ServerClient.this.callback != null) {
                ServerClient.this.callback.onResult(ServerClient.this.pickErrorMessage());
            }

            ServerClient.this.errorMessage = null;
            ServerClient.this.externalError = null;
            ServerClient.this.command = null;
            ServerClient.this.results = null;
            ServerClient.this.thumbnailCallback = null;
            ServerClient.this.listCallback = null;
            ServerClient.this.titleCallback = null;
            ServerClient.this.titleId = null;
        }
    };

    /**
     * Dispatch order is title callback, then list, then thumbnail, then the general callback, and
     * only the first non-null one is called. Each specialised callback is cleared once used, while
     * the general one stays.
     */
    private Runnable resultTask = new Runnable() {
        public void run() {
            if(ServerClient.this.titleCallback != null) {
                // Reads Message from the first row, which parseResponse builds for the
                // add-to-converter commands.
                ServerClient.this.titleCallback.onResult(ServerClient.this.titleExists, (String)((HashMap)ServerClient.this.results.get(0)).get("Message"), ServerClient.this.titleId);
                ServerClient.this.titleCallback = null;
                ServerClient.this.titleId = null;
            } else if(ServerClient.this.listCallback != null) {
                ServerClient.this.listCallback.onList(ServerClient.this.results);
                ServerClient.this.listCallback = null;
            } else if(ServerClient.this.thumbnailCallback != null) {
                ServerClient.this.thumbnailCallback.onThumbnail(ServerClient.this.thumbnail);
                ServerClient.this.thumbnailCallback = null;
            } else if(ServerClient.this.callback != null) {
                // For a ping whose local try failed, errorMessage still holds that failure, so
                // pickErrorMessage can pass it on next to the state.
                ServerClient.this.callback.onResponse(ServerClient.this.command, ServerClient.this.results, ServerClient.this.connectionState, ServerClient.this.pickErrorMessage());
            }

            // Cleared so the next request starts without the previous rows or bitmap.
            ServerClient.this.command = null;
            ServerClient.this.results = null;
            ServerClient.this.thumbnail = null;
        }
    };

    // Timestamp and its check value, sent with every request
    private void initRequestStamp() {
        Date d = new Date();
        // Local time with month, day and year separated by slashes and a 24-hour clock. The
        // slashes, space and colons are why sendRequest URL-encodes the date.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        this.clientDate = sdf.format(d);
        // The check value is Md5Hash.md5Dashed of a fixed prefix joined to the date string. It is
        // sent unencoded.
        this.clientCheck = Md5Hash.md5Dashed("MyMoviesMobileSoftware" + this.clientDate);
    }

    /**
     * Reads credentials and both host names from the app's SharedPreferences, each defaulting to
     * an empty string when never saved.
     */
    public ServerClient(Context context) {
        this.context = context;
        SharedPreferences settings = context.getSharedPreferences(MyMoviesApp.appName, 0);
        this.username = settings.getString("username", "");
        this.password = settings.getString("password", "");
        this.localHost = settings.getString("whs_local_host", "");
        this.host = settings.getString("whs_host", "");
        this.initRequestStamp();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this constructor has to run on a
     * thread that has one, such as the main thread.
     */
    public ServerClient(Context context, ServerClient.ResponseCallback callback) {
        this(context);
        this.handler = new Handler();
        this.callback = callback;
    }

    // Tries the local server first, then the external host on its ports
    private void connectToServer() {
        // Every run starts as NOT_CONNECTED with both error slots cleared, so errors from an
        // earlier request don't count.
        this.connectionState = ServerClient.ConnectionState.NOT_CONNECTED;
        // Resolves the stored local name to a numeric address. The field keeps the resolved form
        // for later requests.
        this.localHost = resolveHost(this.localHost);
        this.errorMessage = null;
        this.externalError = null;

        try {
            // The local server is tried first for every command, over plain HTTP on port 51414.
            this.sendRequest(this.localHost, "51414");
        } catch (Exception e1) {
            this.errorMessage = e1.getMessage();
        }

        // A ping probes the external host whatever the local outcome, to learn which sides answer.
        // Example: local fails, 443 fails and 51415 works, giving EXTERNAL_ONLY. Local works and
        // 443 works, giving CONNECTED.
        if(this.command == ServerClient.Command.CommandPing) {
            if(this.errorMessage == null) {
                this.connectionState = ServerClient.ConnectionState.LOCAL_ONLY;
            }

            try {
                this.sendRequest(this.host, "443");
            } catch (Exception e1) {
                this.externalError = e1.getMessage();
            }

            if(this.externalError == null) {
                if(this.connectionState == ServerClient.ConnectionState.LOCAL_ONLY) {
                    this.connectionState = ServerClient.ConnectionState.CONNECTED;
                } else {
                    this.connectionState = ServerClient.ConnectionState.EXTERNAL_ONLY;
                }
            } else {
                // Drops the 443 failure so it only counts if 51415 fails as well.
                this.externalError = null;
                try {
                    this.sendRequest(this.host, "51415");
                } catch (Exception e1) {
                    this.externalError = e1.getMessage();
                }

                if(this.externalError == null) {
                    if(this.connectionState == ServerClient.ConnectionState.LOCAL_ONLY) {
                        this.connectionState = ServerClient.ConnectionState.CONNECTED;
                    } else {
                        this.connectionState = ServerClient.ConnectionState.EXTERNAL_ONLY;
                    }
                }
            }

            // A ping always reports through resultTask, even when nothing answered, in which case
            // the state stays NOT_CONNECTED.
            this.handler.post(this.resultTask);
        } else if(this.errorMessage == null) {
            this.handler.post(this.resultTask);
        } else if(this.context.getString(R.string.error_connection_whs_failed_prompt_2).equals(this.errorMessage)) {
            try {
                this.sendRequest(this.host, "443");
            } catch (Exception e1) {
                this.externalError = e1.getMessage();
            }

            if(this.externalError == null) {
                this.handler.post(this.resultTask);
            } else if(this.context.getString(R.string.error_connection_whs_failed_prompt_2).equals(this.errorMessage)) {
                // Second external try, plain HTTP on port 51415, after the HTTPS try on 443
                // failed.
                this.externalError = null;
                try {
                    this.sendRequest(this.host, "51415");
                } catch (Exception e1) {
                    this.externalError = e1.getMessage();
                }

                if(this.externalError == null) {
                    this.handler.post(this.resultTask);
                } else {
                    this.handler.post(this.errorTask);
                }
            } else {
                this.handler.post(this.errorTask);
            }
        } else {
            // A specific local error is reported without trying the external host.
            this.handler.post(this.errorTask);
        }

    }

    /**
     * Builds the parser once per instance and reuses it. With the DOCTYPE feature on, any document
     * that carries a DOCTYPE fails to parse. A parser lacking that feature carries on without it.
     */
    private DocumentBuilder getDocumentBuilder() {
        if(this.documentBuilder == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e1) {
                // the parser does not support this feature
            }

            try {
                this.documentBuilder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            }
        }

        return this.documentBuilder;
    }

    /**
     * Prefers a specific local error, then a specific external one, and otherwise falls back to
     * the generic connection-failure text. Example: local gives the generic text and external
     * gives a server failure message, so the external message is returned. If both are generic or
     * null, the generic text is returned.
     */
    private String pickErrorMessage() {
        return this.errorMessage != null && !this.context.getString(R.string.error_connection_whs_failed_prompt_2).equals(this.errorMessage)?this.errorMessage:(this.externalError != null && !this.context.getString(R.string.error_connection_whs_failed_prompt_2).equals(this.externalError)?this.externalError:this.context.getString(R.string.error_connection_whs_failed_prompt_2));
    }

    /**
     * Makes one attempt against one host and port. On failure it throws with a message that
     * connectToServer compares to the generic connection-failure text. Ports 51414 and 51415 use
     * plain HTTP at the root, and any other port uses HTTPS under /MyMovies/.
     */
    private void sendRequest(String host, String port) throws Exception {
        StringBuilder command;
        if("51414".equals(port) || "51415".equals(port)) {
            // The one-argument URLEncoder.encode uses the platform default charset. The date
            // string holds only ASCII digits and separators.
            command = new StringBuilder(String.format("http://%1$s:%2$s/?command=%3$s&clientdate=%4$s&clientcheck=%5$s", new Object[]{host, port, this.command.getCommandName(), URLEncoder.encode(this.clientDate), this.clientCheck}));
        } else {
            command = new StringBuilder(String.format("https://%1$s:%2$s/MyMovies/?command=%3$s&clientdate=%4$s&clientcheck=%5$s", new Object[]{host, port, this.command.getCommandName(), URLEncoder.encode(this.clientDate), this.clientCheck}));
        }


        // put replaces existing values, so repeated attempts of one request don't duplicate these
        // keys. All of them travel in the URL query.
        this.requestParams.put("username", this.username);
        this.requestParams.put("password", this.password);
        this.requestParams.put("locale", this.context.getString(R.string.locale));
        // Parameters follow HashMap order, which is not fixed. Entries with a null value are left
        // out, and the rest are URL-encoded as UTF-8.
        Iterator keyIterator = this.requestParams.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();

            try {
                String param = this.requestParams.get(key);
                if(param != null) {
                    command.append("&");
                    command.append(key);
                    command.append("=");
                    command.append(URLEncoder.encode(param, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }

        // The three thumbnail commands answer with image bytes instead of XML.
        if(this.command == ServerClient.Command.CommandMovieDiscCopierItemThumbnail || this.command == ServerClient.Command.CommandMusicDiscCopierItemThumbnail || this.command == ServerClient.Command.CommandMonitoringItemThumbnail) {
            HttpURLConnection connection = null;
            BufferedInputStream stream = null;
            this.thumbnail = null;

            try {
                URL url = new URL(command.toString());
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.connect();
                stream = new BufferedInputStream(connection.getInputStream(), 8192);
                // decodeStream returns null for data it cannot decode, which leaves the thumbnail
                // null without an exception.
                this.thumbnail = BitmapFactory.decodeStream(stream);
                stream.close();
                connection.disconnect();
            } catch (Exception e1) {
                // Any failure here becomes the generic text, so connectToServer goes on to the
                // next endpoint.
                throw new Exception(this.context.getString(R.string.error_connection_whs_failed_prompt_2));
            } finally {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }

                if(connection != null) {
                    connection.disconnect();
                }

            }

            if(this.thumbnail != null) {
                // Hands the bitmap to CoverBitmaps.roundCorners with 7 and keeps the bitmap it
                // returns.
                this.thumbnail = CoverBitmaps.roundCorners(this.thumbnail, 7);
            }
        } else {
            // Up to three tries. A null source means none of them got a response stream.
            InputSource source = this.fetchSource(new URL(command.toString()));
            if(source == null) {
                throw new Exception(this.context.getString(R.string.error_connection_whs_failed_prompt_2));
            }

            // For this command the response is opened but not parsed. The single row holds the
            // full request URL, query parameters included, under the key URL.
            if(this.command == ServerClient.Command.CommandGetStreamOptionUrl) {
                this.results = new ArrayList();
                HashMap map = new HashMap();
                map.put("URL", command.toString());
                this.results.add(map);
            } else {
                Document document = this.getDocumentBuilder().parse(source);
                // Produces no rows. checkResponse only throws when the server reports failure, and
                // results keeps its earlier value.
                if(this.command == ServerClient.Command.CommandReportUnidentifiedDisc) {
                    this.checkResponse(document);
                } else {
                    this.results = this.parseResponse(document);
                }
            }
        }

    }

    /**
     * Overwrites both host fields with the given names before pinging, so later requests from this
     * instance use them too.
     */
    public void pingServer(String localHost, String wanHost) {
        this.localHost = localHost;
        this.host = wanHost;
        this.startRequest(ServerClient.Command.CommandPing, (HashMap)null);
    }

    /**
     * A null map becomes a fresh empty one. The new thread reads the shared fields, so the next
     * call on this instance should wait until the previous result or error task has run.
     */
    public void startRequest(ServerClient.Command command, HashMap<String, String> params) {
        if(params == null) {
            this.requestParams = new HashMap();
        } else {
            this.requestParams = params;
        }

        this.command = command;
        Thread t = new Thread((ThreadGroup)null, this.connectTask, "BackgroundRequest");
        t.start();
    }

    /**
     * Storing the thumbnail callback first makes resultTask route the bitmap to it. The command
     * should be one of the thumbnail commands for sendRequest to decode an image.
     */
    public void requestThumbnail(String id, ServerClient.Command command, ServerClient.ThumbnailCallback callback) {
        this.thumbnailCallback = callback;
        HashMap params = new HashMap();
        params.put("id", id);
        this.startRequest(command, params);
    }

    /**
     * Storing the list callback first makes resultTask hand it the parsed rows. The status id
     * travels as the id parameter.
     */
    public void requestList(String statusId, ServerClient.Command command, ServerClient.ListCallback listCallback) {
        this.listCallback = listCallback;
        HashMap params = new HashMap();
        params.put("id", statusId);
        this.startRequest(command, params);
    }

    /**
     * Resets titleExists so that only this response's status can set it. The converter command
     * sends the id as webserviceid and the others as id. override carries the overwrite flag as
     * true or false.
     */
    public void requestTitleAdd(String id, ServerClient.Command command, boolean overwrite, TitleAddCallback titleCallback) {
        this.titleExists = false;
        this.titleCallback = titleCallback;
        this.titleId = id;
        HashMap params = new HashMap();
        params.put(command == ServerClient.Command.CommandAddTitleToConverter?"webserviceid":"id", id);
        params.put("override", overwrite?"true":"false");
        this.startRequest(command, params);
    }

    /**
     * Swaps the name for the address from HostResolver.lookup. On UnknownHostException the given
     * name is returned unchanged, so the request still tries it.
     */
    public static String resolveHost(String host) {
        try {
            InetAddress address = HostResolver.lookup(host).getAddress();
            host = address.getHostAddress();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }

        return host;
    }

    /**
     * Retries right away with no pause. With the 3000 ms connect timeout in openSource, a host
     * that never answers can cost about nine seconds here.
     */
    private InputSource fetchSource(URL url) {
        for(int i = 0; i < 3; ++i) {
            InputSource inputSource = this.openSource(url);
            if(inputSource != null) {
                return inputSource;
            }
        }

        return null;
    }

    /**
     * Turns every element named elementName, anywhere in the document, into one map keyed by the
     * listed attribute names. If one listed attribute is missing, getNamedItem returns null, the
     * NullPointerException is caught, and that whole element is dropped. Example: a Status element
     * with LatestID but no TotalItems yields no row. No matching elements gives an empty list.
     */
    private ArrayList<HashMap<String, String>> parseEntries(Document doc, String elementName, String[] tags) {
        ArrayList result = new ArrayList();
        NodeList list = doc.getElementsByTagName(elementName);

        for(int j = 0; j < list.getLength(); ++j) {
            Node n = list.item(j);
            NamedNodeMap att = n.getAttributes();
            HashMap map = null;

            try {
                map = new HashMap();
                String[] tagArray = tags;
                int count = tags.length;

                for(int index = 0; index < count; ++index) {
                    String tag = tagArray[index];
                    String s = att.getNamedItem(tag).getNodeValue();
                    map.put(tag, s);
                }

                result.add(map);
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Checks only the status attribute of the first Response element. A failed status throws with
     * the element's first child text, which connectToServer reports without trying another
     * endpoint. A missing Response element or status attribute ends the check without an error.
     */
    private void checkResponse(Document doc) throws Exception {
        if(doc == null) {
            throw new Exception(this.context.getString(R.string.error_connection_whs_failed_prompt_2));
        } else {
            try {
                NodeList responses = doc.getElementsByTagName("Response");
                Node n = responses.item(0);
                NamedNodeMap status = n.getAttributes();
                Node statusNode = status.getNamedItem("status");
                String s = statusNode.getNodeValue();
                if("failed".equals(s)) {
                    Node messageNode = n.getFirstChild();
                    String message = messageNode.getNodeValue();
                    throw new Exception(message);
                }
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Both branches end with an HttpURLConnection; the protocol check only chooses the cast. The
     * connection opens in getInputStream, which also throws IOException for HTTP error statuses,
     * so those return null just like timeouts.
     */
    private InputSource openSource(URL url) {
        InputSource inputSource = null;

        try {
            HttpURLConnection connection = null;
            if(url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection secureConnection = (HttpsURLConnection)url.openConnection();
                connection = secureConnection;
            } else {
                connection = (HttpURLConnection)url.openConnection();
            }

            // Only the connect phase is limited, to 3000 ms; no read timeout is set here.
            connection.setConnectTimeout(3000);
            inputSource = new InputSource(connection.getInputStream());
        } catch (SocketTimeoutException e1) {
            // timed out; the caller retries
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return inputSource;
    }

    /**
     * Multiplies a density factor by a screen-size factor and buckets the product: 2.0 or more
     * gives AndroidLarge, 1.5 or more AndroidMedium, anything less AndroidSmall. Example: 240 dpi
     * (1.5) with size 3 (1.5) gives 2.25, AndroidLarge. 320 dpi (2.0) with size 1 (0.75) gives
     * 1.5, AndroidMedium. 160 dpi with size 2 gives 1.0, AndroidSmall. Values that are not listed
     * leave the factor unchanged.
     */
    public static String getDeviceSizeClass() {
        float sizeFactor = 1.0F;
        switch(MyMoviesApp.densityDpi) {
        case 120:
            sizeFactor *= 0.75F;
            break;
        case 160:
            sizeFactor *= 1.0F;
            break;
        case 240:
            sizeFactor *= 1.5F;
            break;
        case 320:
            sizeFactor *= 2.0F;
        }

        switch(MyMoviesApp.screenSize) {
        case 1:
            sizeFactor *= 0.75F;
            break;
        case 2:
            break;
        case 3:
            sizeFactor *= 1.5F;
            break;
        case 4:
            sizeFactor *= 2.0F;
        }

        return sizeFactor >= 2.0F?"AndroidLarge":(double)sizeFactor >= 1.5D?"AndroidMedium":"AndroidSmall";
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        if(active != null) {
            int net = active.getType();
            // 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE. Any other active type, or
            // no active network, yields an empty string.
            if(net == 1) {
                return "wifi";
            }

            if(net == 0) {
                return "wwan";
            }
        }

        return "";
    }

    /**
     * Reads the status of the first Response element, and failed throws with that element's first
     * child text. Otherwise the command decides which element and attributes become rows, and
     * commands without a case return null. Any NullPointerException on the way, such as no
     * Response element or no status attribute, becomes the generic connection-failure text, so
     * connectToServer tries the next endpoint.
     */
    private ArrayList<HashMap<String, String>> parseResponse(Document doc) throws Exception {
        if(doc == null) {
            throw new Exception(this.context.getString(R.string.error_connection_whs_failed_prompt_2));
        } else {
            try {
                NodeList responses = doc.getElementsByTagName("Response");
                Node n = responses.item(0);
                NamedNodeMap status = n.getAttributes();
                Node statusNode = status.getNamedItem("status");
                String s = statusNode.getNodeValue();
                Node firstChild;
                String message;
                if("failed".equals(s)) {
                    firstChild = n.getFirstChild();
                    message = firstChild.getNodeValue();
                    throw new Exception(message);
                } else {
                    // Only a pending title add records whether the server answered exists.
                    if(this.titleCallback != null) {
                        this.titleExists = "exists".equals(s);
                    }

                    HashMap result;
                    switch(this.command) {
                    case CommandGetTitleStreamOptions:
                    case CommandGetTitlePlayOptions:
                        return this.parseEntries(doc, "Disc", new String[]{"Number", "Name"});
                    case CommandGetMovieDiscCopyList:
                        return this.parseEntries(doc, "Disc", new String[]{"ID", "Status", "Label", "Title", "DiscName", "Started", "Ended", "Progress", "Type"});
                    case CommandGetMusicDiscCopyList:
                        return this.parseEntries(doc, "Disc", new String[]{"ID", "Status", "Started", "Ended", "Progress", "Artist", "Album", "TotalTracks"});
                    case CommandGetMonitoringList:
                        return this.parseEntries(doc, "Entry", new String[]{"ID", "Path", "Title", "DiscName", "Date", "IdentificationType", "Season", "Episode", "Type"});
                    case CommandGetVideoConverterList:
                        return this.parseEntries(doc, "Conversion", new String[]{"ID", "Title", "Status", "Stated", "Ended", "Progress", "SecondsLeft", "Path", "DestinationPath", "Jobs", "CurrentJob"});
                    case CommandMovieDiscCopierItemDetails:
                        return this.parseEntries(doc, "Disc", new String[]{"ID", "Status", "Label", "Barcode", "Title", "DiscName", "IdentificationType", "AddedType", "SouceDrive", "Path", "Started", "Ended", "Details", "Progress", "Country", "Type"});
                    case CommandMusicDiscCopierItemDetails:
                        return this.parseEntries(doc, "Disc", new String[]{"ID", "Status", "Album", "Artist", "TotalTracks", "SourceDrive", "Path", "Started", "Ended", "Details", "CurrentProgress", "TotalProgress"});
                    case CommandMonitoringItemDetails:
                        return this.parseEntries(doc, "Entry", new String[]{"ID", "Barcode", "Title", "DiscName", "Country", "IdentificationType", "Path", "Date"});
                    case CommandVideoConverterItemDetails:
                        return this.parseEntries(doc, "Conversion", new String[]{"Stated", "Ended", "Added", "Title", "Priority", "Profile", "SecondsLeft", "Status", "Progress", "DestinationPath", "Details", "SourceType", "Source"});
                    case CommandGetCollectionChanges:
                        return this.parseEntries(doc, "DiscTitles", new String[]{"itemCount", "lastGlobalDataChange", "lastPersonalDataChange"});
                    case CommandGetTitleList:
                        return this.parseEntries(doc, "Title", new String[]{"id", "recordChanged", "onlineid"});
                    case CommandMovieDiscCopierAddItemToConverter:
                    case CommandMonitoringAddItemToConverter:
                    case CommandAddTitleToConverter:
                        // The add-to-converter commands return one row whose Message is the
                        // Response's first child value, or an empty string when the element has no
                        // children.
                        ArrayList movieListUpdateStatus = new ArrayList();
                        result = new HashMap();
                        firstChild = n.getFirstChild();
                        if(firstChild != null) {
                            message = firstChild.getNodeValue();
                        } else {
                            message = "";
                        }

                        result.put("Message", message);
                        movieListUpdateStatus.add(result);
                        return movieListUpdateStatus;
                    case CommandGetMovieDiscCopyListUpdateStatus:
                    case CommandGetMusicDiscCopyListUpdateStatus:
                    case CommandGetMonitoringListUpdateStatus:
                    case CommandGetVideoConverterListUpdateStatus:
                        return this.parseEntries(doc, "Status", new String[]{"LatestID", "TotalItems"});
                    case CommandPing:
                        ArrayList arrayList = new ArrayList();
                        Node attrVersion = n.getAttributes().getNamedItem("version");
                        String version;
                        if(attrVersion != null) {
                            version = attrVersion.getNodeValue();
                        } else {
                            version = "0.0.0.0";
                        }

                        Node attrProduct = n.getAttributes().getNamedItem("product");
                        HashMap item = new HashMap();
                        String product;
                        if(attrProduct != null) {
                            product = attrProduct.getNodeValue();
                        } else {
                            product = "";
                        }

                        item.put("product", product);
                        item.put("version", version);
                        arrayList.add(item);
                        return arrayList;
                    default:
                        return null;
                    }
                }
            } catch (NullPointerException e1) {
                throw new Exception(this.context.getString(R.string.error_connection_whs_failed_prompt_2));
            }
        }
    }

    /**
     * Receives whether the server reported the title as existing, the Message row text and the id
     * given to requestTitleAdd.
     */
    public interface TitleAddCallback {
        void onResult(boolean exists, String message, String titleId);
    }

    public interface ListCallback {
        void onList(ArrayList<HashMap<String, String>> list);
    }

    /**
     * Receives the thumbnail, which is null when decoding produced nothing.
     */
    public interface ThumbnailCallback {
        void onThumbnail(Bitmap thumbnail);
    }

    /**
     * onResponse carries the normal outcome. The inherited onResult is what errorTask calls with
     * the chosen error message.
     */
    public interface ResponseCallback extends ServerRequest.ResultCallback {
        void onResponse(ServerClient.Command command, ArrayList<HashMap<String, String>> results, ServerClient.ConnectionState state, String errorMessage);
    }

    /**
     * LOCAL_ONLY means only port 51414 answered, EXTERNAL_ONLY means only the external host
     * answered, and CONNECTED means both did.
     */
    public static enum ConnectionState {
        NOT_CONNECTED,
        LOCAL_ONLY,
        EXTERNAL_ONLY,
        CONNECTED;
    }

    /**
     * Each constant carries the name sent as the command query parameter. sendRequest and
     * parseResponse compare the constants themselves, not the names.
     */
    public static enum Command {
        CommandGetTitleStreamOptions("GetTitleStreamOptions"),
        CommandGetTitlePlayOptions("GetTitlePlayOptions"),
        CommandGetStreamOptionUrl("GetPlayOptionFile"),
        CommandGetMovieDiscCopyList("GetMovieDiscCopyList"),
        CommandGetMovieDiscCopyListUpdateStatus("GetMovieDiscCopyListUpdateStatus"),
        CommandAddTitleToConverter("AddTitleToConverter"),
        CommandMovieDiscCopierItemDetails("MovieDiscCopierItemDetails"),
        CommandMovieDiscCopierItemThumbnail("MovieDiscCopierItemThumbnail"),
        CommandMovieDiscCopierAddItemToConverter("MovieDiscCopierAddItemToConverter"),
        CommandMovieDiscCopierRemoveItem("MovieDiscCopierRemoveItem"),
        CommandMovieDiscCopierCancelItem("MovieDiscCopierCancelItem"),
        CommandGetMusicDiscCopyList("GetMusicDiscCopyList"),
        CommandGetMusicDiscCopyListUpdateStatus("GetMusicDiscCopyListUpdateStatus"),
        CommandMusicDiscCopierItemDetails("MusicDiscCopierItemDetails"),
        CommandMusicDiscCopierItemThumbnail("MusicDiscCopierItemThumbnail"),
        CommandMusicDiscCopierRemoveItem("MusicDiscCopierRemoveItem"),
        CommandMusicDiscCopierCancelItem("MusicDiscCopierCancelItem"),
        CommandGetMonitoringList("GetMonitoringList"),
        CommandGetMonitoringListUpdateStatus("GetMonitoringListUpdateStatus"),
        CommandMonitoringItemDetails("MonitoringItemDetails"),
        CommandMonitoringItemThumbnail("MonitoringItemThumbnail"),
        CommandMonitoringAddItemToConverter("MonitoringAddItemToConverter"),
        CommandMonitoringRemoveItem("MonitoringRemoveItem"),
        CommandGetVideoConverterList("GetVideoConverterList"),
        CommandGetVideoConverterListUpdateStatus("GetVideoConverterListUpdateStatus"),
        CommandVideoConverterItemDetails("VideoConverterItemDetails"),
        CommandVideoConverterRemoveItem("VideoConverterRemoveItem"),
        CommandVideoConverterRestartItem("VideoConverterRestartItem"),
        CommandVideoConverterCancelItem("VideoConverterCancelItem"),
        CommandGetCollectionChanges("GetCollectionChanges"),
        CommandGetTitleList("GetTitleList"),
        CommandGetTitleAndPersonalData("GetTitleAndPersonalData"),
        CommandGetImage("GetImage"),
        CommandRemoveElement("RemovElement"),
        CommandReportUnidentifiedDisc("ReportUnidentifiedDisc"),
        CommandReplaceTitle("ReplaceTitle"),
        CommandPing("ping");

        private final String commandName;

        private Command(String name) {
            this.commandName = name;
        }

        public String getCommandName() {
            return this.commandName;
        }
    }
}

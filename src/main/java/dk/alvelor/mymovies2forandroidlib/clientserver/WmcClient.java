/*
 * Sends one remote command to a host and port given in the request map over plain HTTP GET, and
 * turns the XML reply into a list of string maps. requestSync runs the request on the calling
 * thread and returns the list or null. requestAsync runs it on a new thread and delivers onResults
 * or onError through a Handler bound to the thread that built the client. performRequest adds
 * stored credentials, builds the URL, fetches with retries, rejects failed replies in checkStatus
 * and shapes the data in parseResults by reply status and command. The fields params, command,
 * results and errorMessage carry one request's state between these steps and the callbacks, so
 * requests on one instance must not overlap.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.util.Md5Hash;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Sends remote commands to the MyMovies media center software via HTTP GET,
 * passing the stored username and password along with each request.
 */
public class WmcClient {

    /**
     * The caller's map, kept as-is and mutated by performRequest: ip, port and command are
     * removed, and username and password are added.
     */
    private HashMap<String, String> params;
    private ArrayList<HashMap<String, String>> results;

    private WmcListener listener;
    private String errorMessage;
    /**
     * The command as the caller named it, before the pingData-to-ping rewrite; it is passed to
     * onError and drives parseResults.
     */
    private String command;

    private Context context;
    /**
     * Only the listener constructor creates it; when it is null, nothing is posted and results are
     * reachable only through requestSync.
     */
    private Handler handler;
    private DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    private String clientCheck;

    private String clientDate;

    /**
     * Runs on the background thread; any exception, including the localized connection-failure
     * messages, is stored in errorMessage and delivered through errorCallback.
     */
    private Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            try {
                performRequest();
            } catch (Exception e) {
                errorMessage = e.getMessage();
                if (handler != null) {
                    handler.post(errorCallback);
                }
            }
        }
    };
    private Runnable errorCallback = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(errorMessage, command);
                // Cleared only after a listener has received it.
                errorMessage = null;
            }
        }
    };
    private Runnable resultCallback = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onResults(results);
                // Cleared after delivery, so the client keeps no reference to the list handed to
                // onResults.
                results = null;
            }
        }
    };

    public interface WmcListener {
        void onResults(ArrayList<HashMap<String, String>> results);
        void onError(String errorMessage, String command);
    }

    public WmcClient(Context context) {
        this.context = context;
        initClientCheck();
    }

    /**
     * Any exception is swallowed and reported as null, the same value returned when parseResults
     * builds no list for the command.
     */
    public ArrayList<HashMap<String, String>> requestSync(HashMap<String, String> params) {
        try {
            this.params = params;
            performRequest();

            return this.results;
        }
        catch (Exception e) {
            return null;
        }
    }

    public WmcClient(Context context, WmcListener listener) {
        this.context = context;
        this.listener = listener;
        this.handler = new Handler();
        initClientCheck();
    }

    public void requestAsync(HashMap<String, String> params) {
        this.params = params;

        // Each call starts a new thread that reads this.params only when it runs, so a second call
        // before the first thread starts can replace its parameters.
        new Thread(null, fetchTask, "BackgroundRequest").start();
    }

    private void performRequest() throws Exception {
        Document dom = null;

        DocumentBuilder documentBuilder = null;
        try {
            // A fresh DocumentBuilder is made from the shared factory for every request.
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        }
        catch(ParserConfigurationException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = context.getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        params.put("username", username);
        params.put("password", password);

        // ip and port are removed so they shape only the host part of the URL; a missing value
        // appears as the text "null" there.
        String ip = params.get("ip");
        params.remove("ip");

        String port = params.get("port");
        params.remove("port");

        command = params.get("command");
        params.remove("command");

        // "pingData" is sent to the server as a plain "ping"
        StringBuilder sb = new StringBuilder(String.format("http://%1$s:%2$s/?command=%3$s&clientdate=%4$s&clientcheck=%5$s", ip, port, "pingData".equals(command) ? "ping" : command, URLEncoder.encode(clientDate), clientCheck));

        // Only values are URL-encoded; keys are appended as given, null values are skipped, and
        // order follows the HashMap.
        for (String name : params.keySet()) {
            try {
                String value = params.get(name);
                if (value != null) {
                    String encodedValue = URLEncoder.encode(value, "UTF-8");
                    sb.append("&" + name + "=" + encodedValue);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        try {
            URL url = new URL(sb.toString());
            InputSource inSource = fetchWithRetry(url);

            // null means all three connection attempts in fetchWithRetry failed.
            if (inSource == null) {
                throw new Exception(context.getString(R.string.error_connection_wmc_failed_prompt));
            }

            dom = documentBuilder.parse(inSource);

            // Throws the server's error text when Response is marked failed, so parseResults only
            // sees replies that were not failed.
            checkStatus(dom);
        } catch (SocketTimeoutException e) {
            throw new Exception(context.getString(R.string.error_connection_wmc_failed_prompt));
        } catch (MalformedURLException e) {
            throw new Exception(context.getString(R.string.error_connection_wmc_failed_prompt));
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            throw new Exception(context.getString(R.string.error_connection_wmc_failed_prompt));
        }

        results = parseResults(dom);
        if (handler != null) {
            handler.post(resultCallback);
        }
    }

    /**
     * Three openSource attempts with no pause; at 2000 ms per connect timeout an unreachable host
     * is given up after about 3 × 2000 = 6000 ms.
     */
    private InputSource fetchWithRetry(URL url) {
        // 3 attempts
        for (int i = 0; i < 3; i++) {
            InputSource inSource = openSource(url);
            if (inSource != null) {
                return inSource;
            }
        }
        return null;
    }

    /**
     * The "selectoption" status is checked before the command, so any command whose reply carries
     * it yields the Disc list; commands matching no branch return null.
     */
    private ArrayList<HashMap<String, String>> parseResults(Document dom) throws Exception {
        ArrayList<HashMap<String, String>> moviesList = null;

        NodeList responseNodes = dom.getElementsByTagName("Response");

        Node responseNode = responseNodes.item(0);
        String status = null;
        Node statusAttr = responseNode.getAttributes().getNamedItem("status");
        if (statusAttr != null) {
            status = statusAttr.getNodeValue();
        }

        if ("selectoption".equals(status)) {

            moviesList = new ArrayList<>();
            NodeList enc2nodes = responseNode.getChildNodes();

            for (int ii = 0, lengthj = enc2nodes.getLength(); ii < lengthj; ii++) {
                Node enc2node = enc2nodes.item(ii);
                // Only Disc children count, and one missing Number or Name is skipped without
                // affecting the rest.
                if ("Disc".equalsIgnoreCase(enc2node.getNodeName())) {
                    try {
                        HashMap<String, String> item = new HashMap<>();

                        String number = enc2node.getAttributes().getNamedItem("Number").getNodeValue();
                        String name = enc2node.getAttributes().getNamedItem("Name").getNodeValue();

                        item.put("Number", number);
                        item.put("Name", name);

                        moviesList.add(item);
                    } catch (NullPointerException e) {
                        // ignore
                    }
                }
            }
        } else if ("ping".equals(command) || "pingData".equals(command)) {

            moviesList = new ArrayList<>(3);
            HashMap<String, String> item = new HashMap<>();

            // The key is the command as requested, so a pingData request yields {pingData=pong},
            // plus version, product and custombuttons when the Response carries those attributes.
            item.put(command, "pong");

            Node node = responseNode.getAttributes().getNamedItem("version");
            if (node != null) {
                item.put("version", node.getNodeValue());
            }
            node = responseNode.getAttributes().getNamedItem("product");
            if (node != null) {
                item.put("product", node.getNodeValue());
            }
            node = responseNode.getAttributes().getNamedItem("custombuttons");
            if (node != null) {
                item.put("custombuttons", node.getNodeValue());
            }

            moviesList.add(item);
        } else if ("StartWindowsMediaCenter".equals(command)) {

            moviesList = new ArrayList<>(1);
            HashMap<String, String> item = new HashMap<>();

            item.put("StartWindowsMediaCenter", "");

            moviesList.add(item);
        } else if ("sendkey".equals(command) && "Power".equals(params.get("key"))) {
            moviesList = new ArrayList<>(1);
            HashMap<String, String> item = new HashMap<>();

            item.put("Power", "");

            moviesList.add(item);
        } else if ("listcustombuttons".equals(command)) {

            moviesList = new ArrayList<>();
            HashMap<String, String> item = new HashMap<>();

            // The first entry is a marker map holding only the key listcustombuttons; Button maps
            // follow from index 1.
            item.put("listcustombuttons", "");

            moviesList.add(item);

            NodeList childNodes = responseNode.getChildNodes();
            for (int i = 0, length = childNodes.getLength(); i < length; i++) {
                Node node = childNodes.item(i);
                if ("Button".equalsIgnoreCase(node.getNodeName())) {
                    try {
                        HashMap<String, String> map = new HashMap<>();

                        String name = node.getAttributes().getNamedItem("Name").getNodeValue();
                        String label = node.getAttributes().getNamedItem("Label").getNodeValue();
                        String group = node.getAttributes().getNamedItem("Group").getNodeValue();

                        map.put("Name", name);
                        map.put("Label", label);
                        map.put("Group", group);

                        moviesList.add(map);
                    } catch (NullPointerException e) {
                        // ignore
                    }

                }

            }
        } else if ("listremotebridgedevices".equals(command)) {
            moviesList = new ArrayList<>();
            NodeList childNodes = responseNode.getChildNodes();
            for (int i = 0, length = childNodes.getLength(); i < length; i++) {
                Node node = childNodes.item(i);
                // Each Device child with both Name and Type becomes one map; devices missing
                // either are skipped.
                if ("Device".equalsIgnoreCase(node.getNodeName())) {
                    try {
                        HashMap<String, String> map = new HashMap<>();

                        String name = node.getAttributes().getNamedItem("Name").getNodeValue();
                        String type = node.getAttributes().getNamedItem("Type").getNodeValue();

                        map.put("Name", name);
                        map.put("Type", type);
                        moviesList.add(map);
                    } catch (NullPointerException e) {
                        // ignore
                    }

                }

            }
        }

        return moviesList;
    }

    /**
     * Compares dotted numeric versions part by part, over the length of atLeast. For example,
     * "2.10" against "2.9" is true at the second part since 10 > 9, and "1.2.3" against "1.2" is
     * true after two equal parts. A null or empty version is never at least anything.
     */
    public static boolean isVersionAtLeast(String version, String atLeast) {
        if (version == null || version.length() == 0) {
            return false;
        }

        String[] atoms1 = version.split("\\.");
        String[] atoms2 = atLeast.split("\\.");
        for (int i = 0; i < atoms2.length; i++) {
            int v1 = Integer.parseInt(atoms1[i]);
            int v2 = Integer.parseInt(atoms2[i]);
            if (v1 < v2) {
                return false;
            }
            else if (v1 > v2) {
                return true;
            }
        }
        return true;
    }

    /**
     * Returns null rather than throwing: only the connect phase is limited, to 2000 ms, a timeout
     * is dropped silently and other I/O errors are printed.
     */
    private InputSource openSource(URL url) {

        InputSource result = null;
        try {
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(2000);
            result = new InputSource(urlConn.getInputStream());
        }
        catch (SocketTimeoutException e) {
            // ignore
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A reply without a Response element, or with one lacking attributes, raises
     * NullPointerException, which is reported as the connection-failure message.
     */
    private void checkStatus(Document dom) throws Exception {
        if (dom == null) {
            throw new Exception(context.getString(R.string.error_connection_wmc_failed_prompt));
        }

        String errorDescription = null;
        try {
            Node responseNode = dom.getElementsByTagName("Response").item(0);
            Node statusAttr = responseNode.getAttributes().getNamedItem("status");

            if (statusAttr != null && "failed".equals(statusAttr.getNodeValue())) {
                // The error text is the value of the Response element's first child node.
                errorDescription = responseNode.getFirstChild().getNodeValue();
            }
        }
        catch (NullPointerException e) {
            // Exception in case a mandatory XML element is missing.
            throw new Exception(context.getString(R.string.error_connection_wmc_failed_prompt));
        }
        if (errorDescription != null) {
            throw new Exception(errorDescription);
        }
    }

    /**
     * Runs once per client, so every request from it carries the construction time and its check
     * value.
     */
    private void initClientCheck() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        clientDate = sdf.format(new Date());

        clientCheck = Md5Hash.md5Dashed("MyMoviesMobileSoftware" + clientDate);
    }
}

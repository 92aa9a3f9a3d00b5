/*
 * Runs remote-control requests one at a time on a background thread and reports each outcome back
 * on the thread that created the queue. enqueue adds a parameter map to a pending list capped at
 * five entries and starts a worker if none is running. The worker drains that list, and for each
 * request builds a GET URL against the host set by setHost, fetches it with retries, parses the
 * XML reply into a list of string maps and posts onResponse. The first failure posts onError for
 * that request and discards everything still pending. A request date and a check value derived
 * from it are computed once in the constructor and sent with every request.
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

/**
 * Request queue. The requests will be performed in an own work thread using a limited
 * connection time.
 */
public class RequestQueue {

    /**
     * Created once and reused by every parse on the worker thread; stays null if the parser
     * factory cannot be configured.
     */
    private DocumentBuilder documentBuilder;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the queue;
     * all listener callbacks and worker restarts run there.
     */
    private Handler handler;
    /**
     * Requests not yet taken by the worker; removal from index 0 keeps them in arrival order.
     */
    private ArrayList<QueuedRequest> pendingRequests = new ArrayList<>(5);
    private ResponseListener listener;
    /**
     * Non-null from startWorker until a handler callback clears it, which is how enqueue decides
     * whether a new worker must be started.
     */
    private Thread workerThread;
    private Context context;
    private String clientCheck;
    private String requestDate;
    private String host;

    public RequestQueue(Context context, ResponseListener listener) {
        handler = new Handler();
        this.listener = listener;
        this.context = context;
        initClientCheck();

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            documentBuilder = builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // ignore
        }
    }

    private void startWorker() {
        workerThread = new Thread(null, new Runnable() {
            @Override
            public void run() {
                QueuedRequest current = null;
                try {
                    while (pendingRequests.size() > 0) {
                        current = pendingRequests.get(0);
                        pendingRequests.remove(0);
                        processRequest(current);
                    }
                    // The end of a worker is decided on the handler thread. A request enqueued
                    // after the loop saw an empty list, but before this callback, still found
                    // workerThread set, so enqueue did not start a worker; this check restarts one
                    // for it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingRequests.size() > 0) {
                                startWorker();
                            }
                            else {
                                workerThread = null;
                            }
                        }
                    });
                }
                catch (Exception e) {
                    final String errorMessage = e.getMessage();
                    // Captures the request whose processing threw, so onError can name it.
                    final QueuedRequest failed = current;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(failed, errorMessage);
                            }
                            // After an error, every request still pending is dropped without a
                            // callback of its own.
                            pendingRequests.clear();
                            workerThread = null;
                        }
                    });
                }

            }
        }, "BackgroundRequest");
        workerThread.start();
    }
    /**
     * Returns null instead of throwing when the connection cannot be opened: a connect timeout is
     * dropped silently and other I/O errors are printed. Only the connect phase is limited, to
     * 3000 ms; no read timeout is set.
     */
    private InputSource openSource(URL url) {

        InputSource result = null;
        try {
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(3000);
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

    public void enqueue(HashMap<String, String> params) {
        // A sixth request while five are waiting is dropped silently, with no callback.
        if (pendingRequests.size() >= 5) {
            return;
        }
        pendingRequests.add(new QueuedRequest(params));
        if (workerThread == null) {
            startWorker();
        }
    }


    private void initClientCheck() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        requestDate = sdf.format(new Date());

        // Computed once per queue, so requests sent much later still carry the construction time
        // and its check value.
        clientCheck = Md5Hash.md5Dashed("MyMoviesMobileSoftware" + requestDate);
    }

    /**
     * Mutates request.params: the command key is removed, and on the "command" route the stored
     * username and password are added and travel as ordinary query parameters.
     */
    private void processRequest(final QueuedRequest request) throws Exception {
        StringBuilder sb;
        if (request.params.get("command") == null) {
            request.command = request.params.get("cmd");
            sb = new StringBuilder(String.format("http://%1$s/cgi-bin/do?cmd=%2$s&clientdate=%3$s&clientcheck=%4$s", host, request.command, URLEncoder.encode(requestDate), clientCheck));
            request.params.remove("cmd");
        }
        else {
            request.command = request.params.get("command");
            sb = new StringBuilder(String.format("http://%1$s/?command=%2$s&clientdate=%3$s&clientcheck=%4$s", host, request.command, URLEncoder.encode(requestDate), clientCheck));
            request.params.remove("command");

            // Missing credentials default to empty strings, which are still appended because only
            // null values are skipped below.
            SharedPreferences prefs = context.getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
            String user = prefs.getString("username", "");
            String password = prefs.getString("password", "");
            request.params.put("username", user);
            request.params.put("password", password);
        }

        // Keys are appended unencoded and only values are UTF-8 encoded; iteration follows HashMap
        // order, so parameter order in the URL is unspecified.
        for (String key : request.params.keySet()) {
            try {
                String value = request.params.get(key);
                if (value != null) {
                    sb.append("&" + key + "=" + URLEncoder.encode(value, "UTF-8"));
                }
            }
            catch (UnsupportedEncodingException e) { }
        }

        try {
            URL url = new URL(sb.toString());
            InputSource inSource = fetchWithRetry(url);

            // null means every attempt in fetchWithRetry failed to open a connection.
            if (inSource == null) {
                throw new Exception(context.getString(R.string.error_connection_dune_failed_prompt));
            }

            Document dom = documentBuilder.parse(inSource);
            String commandStr = request.params.get("commandstring");
            // For this command the reply is parsed as if for the command named by commandstring
            // minus its first four characters; e.g., "xxxxlistcustombuttons" is parsed as
            // listcustombuttons.
            if ("sendremotebridgedevicecommand".equals(request.command)) {
                request.command = commandStr.substring(4);
            }
            request.results = parseResponse(request.command, dom);
        }
        catch (Exception e) {
            // Cleared so a failed request never carries partial or stale data to the error
            // callback.
            request.results = null;
            String cmd = request.params.get("cmd");
            if (cmd != null && cmd.equals("status")) {
                // a failed status command is reported as a connection failure
                throw new Exception(context.getString(R.string.error_connection_dune_failed_prompt));
            }

            // otherwise throw the original exception
            throw e;
        }
        
        // Reached only after a successful parse; the callback runs on the handler thread while the
        // worker moves on to the next request.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResponse(request);
                }
            }
        });
    }

    /**
     * Makes up to four openSource attempts, the first plus three retries, with no pause between
     * them; at 3000 ms per connect timeout a silent host can hold the worker about 4 × 3000 =
     * 12000 ms.
     */
    private InputSource fetchWithRetry(URL url) {
        // 3 retries
        for (int i = 0; i <= 3; i++) {
            InputSource inSource = openSource(url);
            if (inSource != null) {
                return inSource;
            }
        }
        return null;
    }

    /**
     * Throws rather than returns when the reply reports failure, so error text always wins over
     * any results already built.
     */
    private ArrayList<HashMap<String, String>> parseResponse(String command, Document dom) throws Exception {
        if (dom == null) {
            throw new Exception(context.getString(R.string.error_connection_dune_failed_prompt));
        }

        HashMap<String, String> commandStatus = new HashMap<>();
        String errorDescription = null;
        ArrayList<HashMap<String, String>> results = null;
        try {
            // Every param element anywhere in the document contributes its name/value pair; one
            // lacking either attribute raises NullPointerException, which turns the whole reply
            // into the connection-failure message below.
            NodeList nodes = dom.getElementsByTagName("param");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                commandStatus.put(  node.getAttributes().getNamedItem("name").getNodeValue(),
                                                node.getAttributes().getNamedItem("value").getNodeValue());

            }

            // A param-level failure supplies the error text, falling back to a generic message
            // when no error_description is present.
            if ("failed".equals(commandStatus.get("command_status"))) {
                errorDescription = commandStatus.get("error_description");
                if (errorDescription == null) {
                    errorDescription = context.getString(R.string.unknown_error);
                }
            }

            NodeList responseNodes = dom.getElementsByTagName("Response");
            if (responseNodes != null && responseNodes.getLength() > 0) {

                Node responseNode = responseNodes.item(0);

                Node statusAttr = responseNode.getAttributes().getNamedItem("status");

                // A failed Response element overrides any param-level error text with the value of
                // its first child node.
                if (statusAttr != null && "failed".equals(statusAttr.getNodeValue())) {
                    errorDescription = responseNode.getFirstChild().getNodeValue();
                }

                // With a Response element present, only "status" and "listcustombuttons" produce
                // results; any other command returns null unless an error is thrown.
                if ("status".equals(command)) {
                    Node node = responseNode.getAttributes().getNamedItem("custombuttons");
                    if (node != null) {
                        commandStatus.put("custombuttons", node.getNodeValue());
                    }
                    results = new ArrayList<>();
                    results.add(commandStatus);
                } else if ("listcustombuttons".equals(command)) {
                    results = new ArrayList<>();
                    NodeList childNodes = responseNode.getChildNodes();
                    for (int i = 0, length = childNodes.getLength(); i < length; i++) {
                        Node node = childNodes.item(i);
                        // A Button missing Name, Label or Group is skipped on its own rather than
                        // failing the reply; other children, such as whitespace text nodes, are
                        // ignored.
                        if ("Button".equalsIgnoreCase(node.getNodeName())) {
                            try {
                                HashMap<String, String> map = new HashMap<>();

                                String name = node.getAttributes().getNamedItem("Name").getNodeValue();
                                String label = node.getAttributes().getNamedItem("Label").getNodeValue();
                                String group = node.getAttributes().getNamedItem("Group").getNodeValue();

                                map.put("Name", name);
                                map.put("Label", label);
                                map.put("Group", group);

                                results.add(map);
                            } catch (NullPointerException e) {
                                // ignore
                            }

                        }

                    }
                }
            }
            else {
                // Without a Response element the reply is treated as a flat set of params and
                // returned as a single map.
                results = new ArrayList<>();
                results.add(commandStatus);
            }
        }
        catch (NullPointerException e) {
            // NullPointerException in case a mandatory XML element is missing.
            throw new Exception(context.getString(R.string.error_connection_dune_failed_prompt));
        }
        if (errorDescription != null) {
            throw new Exception(errorDescription);
        }
        return results;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The constructor keeps the caller's own map, so processRequest's removals and credential
     * additions show up in the map passed to enqueue. results starts empty, is null after a
     * failure and holds the parsed list after success.
     */
    public class QueuedRequest {
        public String command = "";
        public HashMap<String, String> params = new HashMap<>();
        public ArrayList<HashMap<String, String>> results = new ArrayList<>();

        public QueuedRequest(HashMap<String, String> params) {
            this.params = params;
        }
    }

    /**
     * Both methods are called on the handler thread; onError receives the failing request and the
     * exception's message, which may itself be null.
     */
    public interface ResponseListener {
        void onResponse(QueuedRequest request);
        void onError(QueuedRequest request, String errorMessage);
    }
}

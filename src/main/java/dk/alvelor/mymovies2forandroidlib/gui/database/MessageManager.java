/*
 * Fetches server messages, reports the first one to registered listeners, and tells the server
 * when a message was shown. refreshMessages runs the request in a background AsyncTask, parses
 * each Message element, and then on the main thread calls every listener with the first parsed
 * message or null. initListeners must run before addListener, clearListeners or the end of a
 * refresh, because the listener list starts out null. markMessageDisplayed sends the message id in
 * its own request and ignores the reply.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageManager {

    private static MessageManager instance = null;

    public interface MessageListener {
        void onMessageLoaded(MessageManager.Message message);
    }

    public class Message {
        public String messageId = "";
        public boolean isQuestion = false;
        public boolean isYouTube = false;
        public String confirmUrl = "";
        public String text = "";
    }

    /**
     * Null until initListeners runs. Each initListeners call replaces the list and drops listeners
     * already added.
     */
    private ArrayList<MessageListener> listeners = null;
    /**
     * Shared by both background tasks. Each task replaces it with a new buffer before sending its
     * request.
     */
    private StringBuffer responseBuffer = null;

    private MessageManager() {

    }

    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    public void refreshMessages() {
        new android.os.AsyncTask<Void, Void, ArrayList<Message>>() {
            @Override
            protected ArrayList<Message> doInBackground(Void... voids) {
                ArrayList<Message> result = null;

                responseBuffer = new StringBuffer();
                ResponseParser responseParser = new ResponseParser();
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("client", MyMoviesApp.productVersion);
                parameters.put("client_version", MyMoviesApp.versionName);
                // A null document leaves result null, which onPostExecute treats the same as an
                // empty list.
                Document resultDocument = responseParser.requestDocument(ResponseParser.Command.CommandCheckMessages, parameters, responseBuffer);
                if (resultDocument != null) {
                    result = parseMessages(resultDocument);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<Message> messages) {
                Message message = null;
                // Only the first message is delivered. Listeners get null when nothing was parsed.
                if (messages != null && messages.size() > 0) {
                    message = messages.get(0);
                }

                Iterator<MessageListener> it = listeners.iterator();
                while (it.hasNext()) {
                    MessageListener listener = it.next();
                    listener.onMessageLoaded(message);
                }
            }
        }.execute();
    }

    /**
     * Skips a listener already present by equals, so adding the same one twice keeps one entry.
     */
    public void addListener(MessageListener listener) {
        boolean exists = false;
        Iterator<MessageListener> it = listeners.iterator();
        while (it.hasNext()) {
            MessageListener currListener = it.next();
            if (currListener.equals(listener)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            listeners.add(listener);
        }
    }

    public void initListeners(final Activity activity) {
        listeners = new ArrayList<MessageListener>();
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void markMessageDisplayed(final String messageId) {
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                responseBuffer = new StringBuffer();
                ResponseParser responseParser = new ResponseParser();
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("client", MyMoviesApp.productVersion);
                parameters.put("client_version", MyMoviesApp.versionName);
                parameters.put("id", messageId);

                responseParser.requestDocument(ResponseParser.Command.CommandMessageDisplayed, parameters, responseBuffer);

                return null;
            }
        }.execute();
    }

    /**
     * Returns null only for a null document; otherwise it returns a list that may be empty. If a
     * Message element lacks ID, Question, External, YouTube or ConfirmUrl, getNamedItem returns
     * null, the next call throws, and that element is skipped.
     */
    private ArrayList<Message> parseMessages(Document document) {
        ArrayList<Message> result = null;

        if (document != null) {
            result = new ArrayList<Message>();

            NodeList messages = document.getElementsByTagName("Message");
            for (int i=0; i < messages.getLength(); i++) {
                Node node = messages.item(i);

                Message msg = new Message();

                try {
                    msg.messageId = node.getAttributes().getNamedItem("ID").getNodeValue();
                    // Only the exact string True counts. Lowercase true or any other value gives
                    // false.
                    msg.isQuestion = "True".equals(node.getAttributes().getNamedItem("Question").getNodeValue());
                    // attribute must be present; its value is not used
                    "True".equals(node.getAttributes().getNamedItem("External").getNodeValue());
                    msg.isYouTube = "True".equals(node.getAttributes().getNamedItem("YouTube").getNodeValue());
                    msg.confirmUrl = node.getAttributes().getNamedItem("ConfirmUrl").getNodeValue();
                    msg.text = node.getTextContent();
                } catch (Exception e) {
                    continue;   // skip messages with missing information
                }

                result.add(msg);
            }
        }
        return result;
    }

}

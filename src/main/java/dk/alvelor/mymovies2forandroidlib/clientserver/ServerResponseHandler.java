/*
 * Sends account and purchase commands through the inherited request methods and turns their XML
 * results into maps, documents, text or callback calls. Each send method first stores the command
 * in currentCommand, which parseResponse and onRequestFinished read to decide what to extract.
 * That field must therefore still hold the command when the response is handled. Errors come back
 * in the inherited errorText and are appended to the caller's StringBuffer, and a null errorText
 * counts as success here.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sends account and purchase commands to the server and parses their XML responses.
 */
public class ServerResponseHandler extends ServerRequest {
    public enum ProductType {
        UNDEFINED(""),
        IOSPRO("iOSPro"),
        IOS_UNLIMITED("iOSUnlimited"),
        ANDROID_2_PRO("Android2Pro"),
        ANDROID_2_UNLIMITED("Android2Unlimited"),
        ANDROID_PRO("AndroidPro"),
        IPAD_PRO("iPadPro"),
        IPHONE_PRO("iPhonePro"),
        WINDOWS_PHONE_FULL("WindowsPhoneFull"),
        WINDOWS_STORE_FULL("WindowsStoreFull"),
        MAC_OSX_PRO("MacOSXPro");

        public final String code;

        ProductType(String text) {
            this.code = text;
        }

        /**
         * Searches for an exact code match; a code that matches nothing, including null, yields
         * UNDEFINED. For example, "AndroidPro" gives ANDROID_PRO.
         */
        public static ProductType fromCode(String code) {
            for (ProductType v : values()) {
                if (v.code.equals(code)) {
                    return v;
                }
            }
            return ProductType.UNDEFINED;
        }
    }

    public enum ServerCommand {
        CommandCreateUser("CreateUser"),
        CommandLostAccount("LostAccount"),
        CommandSetAccountDetails("SetAccountDetails"),
        CommandRegisterUserEvent("RegisterUserEvent"),
        CommandRegisterNotificationDevice("RegisterNotificationDevice"),
        CommandAuthenticateFacebookUser("AuthenticateFacebookUser"),
        CommandCheckCollectionSyncDate("CheckCollectionSyncDate"),
        CommandGetUserPriorPurchaseStatus("GetUserPriorPurchaseStatus"),
        CommandReportPurchaseResponse("ReportPurchaseResponse"),
        CommandIsProductPurchased("IsProductPurchased"),
        CommandPostRegisterProductPurchaseExtended ("PostRegisterProductPurchaseExtended");

        /**
         * The wire name passed as the command to each request, not the constant name.
         */
        private final String commandName;

        ServerCommand(String command){
            commandName = command;
        }

        public String getCommandName() {
            return commandName;
        }
    }
    /**
     * onResponse receives the Response text on success, while errors go to the inherited onResult
     * with the error text.
     */
    public interface ResponseCallback extends ServerRequest.ResultCallback{
        void onResponse(ServerCommand command, String responseText);
    }

    private ResponseCallback callback;

    private ServerCommand currentCommand;

    public ServerResponseHandler(ResponseCallback callback) {
        this.callback = callback;
    }

    public ServerResponseHandler() {
        callback = null;
    }

    private HashMap<String, String> parseResponse(Document response) {
        HashMap<String, String> result = new HashMap<>();
        Document fields;
        Node node;


        List<String> fieldList = null; //fields in node attributes

        fields = response;
        NodeList nodes = fields.getElementsByTagName("Response");
        node = nodes.item(0);

        // Only this command reads attributes. Its Response text becomes facebookId, and the listed
        // attributes are copied below when present.
        if (currentCommand == ServerCommand.CommandAuthenticateFacebookUser) {
            fieldList = Arrays.asList("name", "email", "gender", "status");

            if(node != null) {
                result.put("facebookId", node.getTextContent());
            }
        } else if (currentCommand == ServerCommand.CommandGetUserPriorPurchaseStatus){

            if(node != null) {
                // Client elements are collected from the whole document, not only from inside
                // Response; two of them give keys Client0 and Client1.
                NodeList clients = fields.getElementsByTagName("Client");
                for(int i=0; i < clients.getLength(); ++i){
                    result.put("Client" + String.valueOf(i),clients.item(i).getTextContent());
                }
            }
        } else if (currentCommand == ServerCommand.CommandIsProductPurchased){
            if(node != null) {
                result.put("Result",node.getTextContent());
            }
        }

        if ((node != null) && (fieldList != null)) {

            for (String field : fieldList) {
                // node was reused for attribute lookups, so the Response element is fetched again
                // from nodes for each field.
                node = nodes.item(0).getAttributes().getNamedItem(field);
                if (node != null) {
                    String s = node.getNodeValue();
                    result.put(field, s);
                }
            }
        }

        // Commands other than the three handled above return an empty map.
        return result;
    }

    public void sendCommand(ServerCommand command, HashMap<String, String> params, StringBuffer error) {
        currentCommand = command;

        // Credentials are requested only for RegisterNotificationDevice. Nothing is returned, so
        // callers learn the outcome from the error buffer.
        startRequest(currentCommand.getCommandName(), params, currentCommand == ServerCommand.CommandRegisterNotificationDevice);
        if (errorText != null) {
            error.append(errorText);
        }
    }

    public HashMap<String, String> sendForMap(ServerCommand command, HashMap<String, String> params, boolean needsCredentials, StringBuffer error) {
        HashMap<String, String> result;

        currentCommand = command;
        startRequest(currentCommand.getCommandName(), params, needsCredentials);
        // Returns null on error after appending the error text, so a null result marks failure.
        if (errorText == null) {
            result = parseResponse(response);
        } else {
            error.append(errorText);
            result = null;
        }
        return result;
    }

    public Document sendForDocument(ServerCommand command, HashMap<String, String> params, String postValues, StringBuffer error, boolean needsCredentials) {
        currentCommand = command;
        // Sends postValues through the POST request and returns the response document unchanged.
        startPostRequest(currentCommand.getCommandName(), params, postValues, needsCredentials);
        if (errorText == null) {
            return response;
        } else {
            error.append(errorText);
            return null;
        }
    }

    public void execute(ServerCommand command, HashMap<String, String> params) {
        currentCommand = command;

        // Starts a background request without credentials and reads no result itself.
        startBackgroundRequest(currentCommand.getCommandName(), params, false);
    }

    private String getResponseText(Document response) {

        // Returns the value of the first child of the first Response element, so
        // <Response>OK</Response> gives OK. A missing or empty Response gives an empty string.
        if (response.getElementsByTagName("Response").getLength() > 0) {
            Node node = response.getElementsByTagName("Response").item(0);
            if (node != null && node.getFirstChild() != null) {
                return node.getFirstChild().getNodeValue();
            }
        }
        return "";
    }

    @Override
    // When the base class reports the end of the request, pass either the text of the
    // Response element or the error to the callback.
    protected void onRequestFinished() {
        // Nothing is reported when no callback was given, as with the no-argument constructor.
        if (callback != null) {
            if (errorText == null) {
                callback.onResponse(currentCommand, getResponseText(response));
            } else {
                callback.onResult(errorText);
            }
        }
    }
}

package dk.alvelor.mymovies2forandroidlib.clientserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class is used to perform a request and parse the response. After the request has executed,
 * the method {@link dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser.ResultListener#onResult(java.lang.String) onResult()}
 * or {@link dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser.ResultListener#onCommandResult(java.util.HashMap, dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser.Command) onCommandResult()}
 * from the listener is called.
 *
 */
public class ResponseParser extends ServerRequest {

    /**
     * An enum containing commands and the name the server expects them to have
     *
     */
    public enum Command {
        CommandCheckCollection("CheckCollection"),
        CommandCheckCollectionSyncDate("CheckCollectionSyncDate"),
        CommandChangeUserDetails("ChangeUserDetails"),
        CommandSearchUsers("SearchUsers"),
        CommandGetFriends("GetFriends"),
        CommandAddFriend("AddFriend"),
        CommandApproveFriend("ApproveFriend"),
        CommandCancelFriendship("CancelFriendship"),
        CommandGetFriendUserCollectionSections("GetFriendUserCollectionSections"),
        CommandGetFriendUserCollection("GetFriendUserCollection"),
        CommandCancelFriendRequest("CancelFriendRequest"),
        CommandResendFriendRequest("ResendFriendRequest"),
        CommandIgnoreFriendRequest("IgnoreFriendRequest"),
        CommandBlockFriendRequest("BlockFriendRequest"),
        CommandGetTitleStatusOfFriends("GetTitleStatusOfFriends"),
        CommandGetMovieStatusOfFriends("GetMovieStatusOfFriends"),
        CommandCheckUserCollection("CheckUserCollection"),
        CommandAddTitleToCollection("AddTitleToCollection"),
        CommandRemoveTitleFromCollection("RemoveTitleFromCollection"),
        CommandReportDiscTitleIncorrectData("ReportDiscTitleIncorrectData"),
        CommandReportMissingDiscTitle("ReportMissingDiscTitle"),
        CommandReportMissingMovie("ReportMissingMovie"),
        CommandReportMissingTVSeries("ReportMissingTVSeries"),
        CommandReportCrash("ReportCrash"),
        CommandChangeTitleInCollection("ChangeTitleInCollection"),
        CommandPostChangeTitleInCollectionExtended("PostChangeTitleInCollectionExtended"),
        CommandChangeTitleCategories("ChangeTitleCategories"),
        CommandUploadPersonalTitleDataAndCovers("UploadPersonalTitleDataAndCovers"),
        CommandAddTitleWatched("AddTitleWatched"),
        CommandRemoveTitleWatched("RemoveTitleWatched"),
        CommandAddMovieWatched("AddMovieWatched"),
        CommandRemoveMovieWatched("RemoveMovieWatched"),
        CommandChangeUserInformation("ChangeUserInformation"),
        CommandClearCollection("ClearCollection"),
        CommandChangeTVSeriesLanguage("ChangeTVSeriesLanguage"),
        CommandChangeTVSeriesCountry("ChangeTVSeriesCountry"),
        CommandPostChangeTVSeriesInCollectionExtended("PostChangeTVSeriesInCollectionExtended"),
        CommandAddTVSeriesToUserCollection("AddTVSeriesToUserCollection"),
        CommandRemoveTVSeriesFromUserCollection("RemoveTVSeriesFromUserCollection"),
        CommandPostChangeTVEpisodeInCollectionExtended("PostChangeTVEpisodeInCollectionExtended"),
        CommandPostChangeTVSeriesInCollectionExtendedV2("PostChangeTVSeriesInCollectionExtendedV2"),
        CommandRemoveTVEpisodeFromUserCollection("RemoveTVEpisodeFromUserCollection"),
        CommandAddTVEpisodeToUserCollection("AddTVEpisodeToUserCollection"),
        CommandReportTVElementIncorrectData("ReportTVElementIncorrectData"),
        CommandAddMovieToUserCollection("AddMovieToUserCollection"),
        /**
         * The enum name differs from the server name, so lookups must always use getCommandName(),
         * never name().
         */
        CommandChangeMovieInCollection("PostChangeMovieInCollectionExtended"),
        CommandRemoveMovieFromUserCollection("RemoveMovieFromUserCollection"),
        /**
         * This also differs: the server name includes "Element".
         */
        CommandReportMovieIncorrectData("ReportMovieElementIncorrectData"),
        CommandCheckMessages("CheckMessages"),
        CommandMessageDisplayed("MessageDisplayed"),
        CommandAddEpisodeWatched("AddEpisodeWatched"),
        CommandRemoveEpisodeWatched("RemoveEpisodeWatched"),
        CommandAddDiscTitleMissingData("AddDiscTitleMissingData"),
        CommandPostAddDiscTitleMissingDataExtended("PostAddDiscTitleMissingDataExtended"),
        CommandLoadMovieBackdrops("LoadMovieBackdrops"),
        CommandLoadMoviePosters("LoadMoviePosters"),
        CommandSetMovieUserSelectedImage("SetMovieUserSelectedImage"),
        CommandRemoveMovieUserSelectedImage("RemoveMovieUserSelectedImage"),
        CommandRateMovieImage("RateMovieImage"),
        CommandContributeMovieImageLanguage("ContributeMovieImageLanguage"),
        CommandPostAddMovieMissingDataExtended("PostAddMovieMissingDataExtended"),
        CommandChangeMovieLanguage("ChangeMovieLanguage"),
        CommandChangeMovieCountry("ChangeMovieCountry"),
        CommandAddMovieFromDiscTitleToUser("AddMovieFromDiscTitleToUser"),
        CommandContributeMovieImage("ContributeMovieImage"),
        CommandPostAddTVSeriesToUserCollectionExtended("PostAddTVSeriesToUserCollectionExtended"),
        CommandPostAddMovieToUserCollectionExtended("PostAddMovieToUserCollectionExtended"),
        CommandPostAddTitleToCollectionExtended("PostAddTitleToCollectionExtended"),
        CommandChangeTitleCollectionNumber("ChangeTitleCollectionNumber"),
        CommandChangeMovieCollectionNumber("ChangeMovieCollectionNumber"),
        CommandChangeTVSeriesCollectionNumber("ChangeTVSeriesCollectionNumber"),
        CommandConfirmCouponCode("ConfirmCouponCode"),
        CommandTransferCollection("TransferCollection");

        private final String commandName;

        Command(String commandName) {
            this.commandName = commandName;
        }

        public String getCommandName() {
            return commandName;
        }
    }

    /**
     * Listener that handles results from a request
     */
    public interface ResultListener extends ServerRequest.ResultCallback {

        /**
         * This method is called when the results from a command are available
         * @param values The values read from the response
         * @param command The requested command
         */
        void onCommandResult(HashMap<String, String> values, Command command);

    }

    /**
     * The command of the most recent request. parseLists, parseResponseAttributes and onRequestFinished all
     * read it, so starting a second request on the same instance before the first is handled
     * changes how the first response is parsed.
     */
    private Command currentCommand;
    private ResponseParser.ResultListener listener;

    /**
     * Performs a request in the background and handles results in {@link dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser.ResultListener}
     * @param listener The listener that handles the results
     */
    public ResponseParser(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Performs a non background request and return the response in the method return object. Only parses the base result
     * @param command The command
     * @param arguments The arguments
     * @param errorText Contains possible error information
     * @return The result as a W3C Document object
     */
    public Document requestDocument(Command command, HashMap<String, String> arguments, StringBuffer errorText) {
        // Must be set before the request starts, so that any completion handling sees this
        // command.
        currentCommand = command;
        startRequest(command.getCommandName(), arguments, true);
        // A null errorText is taken as success, and response is then expected to hold the parsed
        // document. On failure the message is appended to the caller's buffer, not put in its
        // place, and null is returned.
        if (this.errorText == null) {
            return response;
        } else {
            errorText.append(this.errorText);
            return null;
        }
    }

    /**
     * Performs a non background request and return the response in the method return object. Only parses the base result
     * @param command The command
     * @param arguments The arguments
     * @param errorText Contains possible error information
     * @return The result as a HashMap
     */
    public HashMap<String, String> requestMap(Command command, HashMap<String, String> arguments, StringBuffer errorText) {
        currentCommand = command;
        startRequest(command.getCommandName(), arguments, true);
        if (this.errorText == null) {
            // Only the attributes chosen for this command are returned, not the full document.
            return parseResponseAttributes(response);
        } else {
            errorText.append(this.errorText);
            return null;
        }
    }

    /**
     * Performs a non background request and return the response in the method return object. Parses lists of results from
     * inside the call. Each hash map in the arraylist is a single result
     * @param command The command
     * @param arguments The arguments
     * @param errorText Contains possible error information
     * @return The result as a HashMap toplevel and field names as the key (each field being an ArrayList)
     */
    public HashMap<String, java.util.ArrayList<java.util.HashMap<String,String>>> requestLists(Command command, HashMap<String, String> arguments, StringBuffer errorText) {
        currentCommand = command;
        startRequest(command.getCommandName(), arguments, true);
        if (this.errorText == null) {
            // The returned map is empty for commands that parseLists does not handle.
            return parseLists(response);
        } else {
            errorText.append(this.errorText);
            return null;
        }
    }

    /**
     * With no listener, background results are ignored, so this constructor suits the blocking
     * request methods.
     */
    public ResponseParser() {
        listener = null;
    }

    /**
     * Performs a request in the background, you need to implement the callbacks and handle errors and result. Only parses
     * the base result
     * @param command The command
     * @param arguments The arguments
     */
    public void request(Command command, HashMap<String, String> arguments) {
        currentCommand = command;
        // Returns at once. Results reach the listener through onRequestFinished, so the
        // single-listener constructor should be used with this method.
        startBackgroundRequest(command.getCommandName(), arguments, true);
    }

    /**
     * Performs a non background POST request and return the response in the method return object. Only parses the base result
     * @param command The command
     * @param urlencoded The arguments
     * @param postdata The data to be posted
     * @param errorText Contains possible error information
     * @return The result as a W3C Document object
     */
    public Document requestDocumentPost(Command command, HashMap<String, String> urlencoded, String postdata, StringBuffer errorText) {
        currentCommand = command;
        startPostRequest(command.getCommandName(), urlencoded, postdata, true);
        if (this.errorText == null) {
            return response;
        } else {
            errorText.append(this.errorText);
            return null;
        }
    }

    /**
     * Performs a background POST request and only parses the base result.
     * @param command The command
     * @param urlencoded The arguments
     * @param postdata The data to be posted
     * @param errorText Contains possible error information
     * @return The result as a W3C Document object
     */
    public Document requestDocumentBackground(Command command, HashMap<String, String> urlencoded, String postdata, StringBuffer errorText) {
        // errorText and response are read right after startBackgroundPost returns. They hold a
        // result only if that call has finished by then; otherwise they may still reflect an
        // earlier request.
        currentCommand = command;
        startBackgroundPost(command.getCommandName(), urlencoded, postdata, true);
        if (this.errorText == null)
            return response;
        else {
            errorText.append(this.errorText);
            return null;
        }
    }

    /**
     * Maps each list element name to the attribute maps of its child entries. Which sections are
     * read depends on currentCommand, so this must run after currentCommand is set for the same request.
     * Commands with no branch here get an empty map, not null. Assumes a "Response" element
     * exists; if none does, item(0) is null and the loop throws.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> parseLists(Document document) {
        HashMap<String, ArrayList<HashMap<String, String>>> result = new HashMap<String, ArrayList<HashMap<String, String>>>();
        Node response = document.getElementsByTagName("Response").item(0);
        // In every branch only direct children of "Response" are scanned, and names are compared
        // in lower case, so "Users" and "users" both match. Result keys are always the lower-case
        // names. Each entry's attributes become one map, keyed by the attribute names exactly as
        // they appear.
        if (currentCommand == Command.CommandSearchUsers) {

            for (int i = 0 ; i < response.getChildNodes().getLength() ; i++) {
                Node childNode = response.getChildNodes().item(i);
                if (childNode.getNodeName().toLowerCase().equals("users")) {
                   // If a "users" element appears more than once, put replaces the list, so only
                   // the last one is kept. The other wrapped lists below behave the same way.
                   result.put("users", new ArrayList<HashMap<String, String>>());
                   for (int j = 0 ; j < childNode.getChildNodes().getLength() ; j++) {
                       Node childChildNode = childNode.getChildNodes().item(j);
                       if (childChildNode.getNodeName().toLowerCase().equals("user")) {
                           HashMap<String, String> linked = new HashMap<String, String>();
                           for (int a = 0 ; a < childChildNode.getAttributes().getLength() ; a++) {
                               Node node = childChildNode.getAttributes().item(a);
                               linked.put(node.getNodeName(), node.getNodeValue());
                           }
                           result.get("users").add(linked);
                       }
                   }
                }
            }

        } else if (currentCommand == Command.CommandGetFriends) {

            for (int i = 0 ; i < response.getChildNodes().getLength() ; i++) {
                Node childNode = response.getChildNodes().item(i);
                if (childNode.getNodeName().toLowerCase().equals("friends")) {
                    result.put("friends", new ArrayList<HashMap<String, String>>());
                    for (int j = 0 ; j < childNode.getChildNodes().getLength() ; j++) {
                        Node childChildNode = childNode.getChildNodes().item(j);
                        if (childChildNode.getNodeName().toLowerCase().equals("friend")) {
                            HashMap<String, String> linked = new HashMap<String, String>();
                            for (int a = 0 ; a < childChildNode.getAttributes().getLength() ; a++) {
                                Node node = childChildNode.getAttributes().item(a);
                                linked.put(node.getNodeName(), node.getNodeValue());
                            }
                            result.get("friends").add(linked);
                        }
                    }
                } else if (childNode.getNodeName().toLowerCase().equals("requests")) {
                    result.put("requests", new ArrayList<HashMap<String, String>>());
                    for (int j = 0 ; j < childNode.getChildNodes().getLength() ; j++) {
                        Node childChildNode = childNode.getChildNodes().item(j);
                        if (childChildNode.getNodeName().toLowerCase().equals("request")) {
                            HashMap<String, String> linked = new HashMap<String, String>();
                            for (int a = 0 ; a < childChildNode.getAttributes().getLength() ; a++) {
                                Node node = childChildNode.getAttributes().item(a);
                                linked.put(node.getNodeName(), node.getNodeValue());
                            }
                            result.get("requests").add(linked);
                        }
                    }
                }
            }

        } else if (currentCommand == Command.CommandGetFriendUserCollectionSections) {

            for (int i = 0 ; i < response.getChildNodes().getLength() ; i++) {
                Node childNode = response.getChildNodes().item(i);
                if (childNode.getNodeName().toLowerCase().equals("sections")) {
                    result.put("sections", new ArrayList<HashMap<String, String>>());
                    for (int j = 0 ; j < childNode.getChildNodes().getLength() ; j++) {
                        Node childChildNode = childNode.getChildNodes().item(j);
                        if (childChildNode.getNodeName().toLowerCase().equals("section")) {
                            HashMap<String, String> linked = new HashMap<String, String>();
                            for (int a = 0 ; a < childChildNode.getAttributes().getLength() ; a++) {
                                Node node = childChildNode.getAttributes().item(a);
                                linked.put(node.getNodeName(), node.getNodeValue());
                            }
                            result.get("sections").add(linked);
                        }
                    }
                }
            }

        } else if (currentCommand == Command.CommandGetFriendUserCollection) {

            for (int i = 0 ; i < response.getChildNodes().getLength() ; i++) {
                Node childNode = response.getChildNodes().item(i);
                if (childNode.getNodeName().toLowerCase().equals("elements")) {
                    result.put("elements", new ArrayList<HashMap<String, String>>());
                    for (int j = 0 ; j < childNode.getChildNodes().getLength() ; j++) {
                        Node childChildNode = childNode.getChildNodes().item(j);
                        if (childChildNode.getNodeName().toLowerCase().equals("element")) {
                            HashMap<String, String> linked = new HashMap<String, String>();
                            for (int a = 0 ; a < childChildNode.getAttributes().getLength() ; a++) {
                                Node node = childChildNode.getAttributes().item(a);
                                linked.put(node.getNodeName(), node.getNodeValue());
                            }
                            result.get("elements").add(linked);
                        }
                    }
                }
            }

        } else if (currentCommand == Command.CommandGetTitleStatusOfFriends) {

            // The statuses list is created even when no status child exists, so callers get an
            // empty list here instead of a missing key. This differs from the wrapped lists, whose
            // keys exist only if their element was present.
            result.put("statuses", new ArrayList<HashMap<String, String>>());
            for (int i = 0 ; i < response.getChildNodes().getLength() ; i++) {
                Node childNode = response.getChildNodes().item(i);
                // Status entries sit directly under "Response", not inside a wrapper element.
                if (childNode.getNodeName().toLowerCase().equals("status")) {
                    HashMap<String, String> linked = new HashMap<String, String>();
                    for (int j = 0 ; j < childNode.getAttributes().getLength() ; j++) {
                        Node node = childNode.getAttributes().item(j);
                        linked.put(node.getNodeName(), node.getNodeValue());
                    }
                    result.get("statuses").add(linked);
                }
            }

        } else if (currentCommand == Command.CommandGetMovieStatusOfFriends) {

            result.put("statuses", new ArrayList<HashMap<String, String>>());
            for (int i = 0 ; i < response.getChildNodes().getLength() ; i++) {
                Node childNode = response.getChildNodes().item(i);
                if (childNode.getNodeName().toLowerCase().equals("status")) {
                    HashMap<String, String> linked = new HashMap<String, String>();
                    for (int j = 0 ; j < childNode.getAttributes().getLength() ; j++) {
                        Node node = childNode.getAttributes().item(j);
                        linked.put(node.getNodeName(), node.getNodeValue());
                    }
                    result.get("statuses").add(linked);
                }
            }

        } else if (currentCommand == Command.CommandLoadMoviePosters) {

            for (int i = 0 ; i < response.getChildNodes().getLength() ; i++) {
                Node childNode = response.getChildNodes().item(i);
                if (childNode.getNodeName().toLowerCase().equals("posters")) {
                    result.put("posters", new ArrayList<HashMap<String, String>>());
                    for (int j = 0 ; j < childNode.getChildNodes().getLength() ; j++) {
                        Node childChildNode = childNode.getChildNodes().item(j);
                        if (childChildNode.getNodeName().toLowerCase().equals("poster")) {
                            HashMap<String, String> linked = new HashMap<String, String>();
                            for (int a = 0 ; a < childChildNode.getAttributes().getLength() ; a++) {
                                Node node = childChildNode.getAttributes().item(a);
                                linked.put(node.getNodeName(), node.getNodeValue());
                            }
                            result.get("posters").add(linked);
                        }
                    }
                }
            }

        } else if (currentCommand == Command.CommandLoadMovieBackdrops) {

            for (int i = 0 ; i < response.getChildNodes().getLength() ; i++) {
                Node childNode = response.getChildNodes().item(i);
                if (childNode.getNodeName().toLowerCase().equals("backdrops")) {
                    result.put("backdrops", new ArrayList<HashMap<String, String>>());
                    for (int j = 0 ; j < childNode.getChildNodes().getLength() ; j++) {
                        Node childChildNode = childNode.getChildNodes().item(j);
                        if (childChildNode.getNodeName().toLowerCase().equals("backdrop")) {
                            HashMap<String, String> linked = new HashMap<String, String>();
                            for (int a = 0 ; a < childChildNode.getAttributes().getLength() ; a++) {
                                Node node = childChildNode.getAttributes().item(a);
                                linked.put(node.getNodeName(), node.getNodeValue());
                            }
                            result.get("backdrops").add(linked);
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Runs when a request completes. Without a listener, as with the no-argument constructor,
     * results are dropped. A non-null errorText means failure and goes to onResult. Otherwise the
     * attribute map goes to onCommandResult together with the command.
     */
    @Override
    protected void onRequestFinished() {
        if (listener == null)
            return;
        if (errorText == null)
            listener.onCommandResult(parseResponseAttributes(response), currentCommand);
        else
            listener.onResult(errorText);
    }

    /**
     * Builds the result map from attributes of the "Response" element. Only
     * attributes listed for currentCommand are copied, and missing ones are simply absent
     * from the map rather than mapped to null. Example: for CommandAddTitleToCollection with
     * SynchronizedDate and status present but no AddedDate, the map holds two entries.
     */
    private HashMap<String, String> parseResponseAttributes(Document document) {
        List<String> wantedResults;
        if (currentCommand == Command.CommandReportDiscTitleIncorrectData || currentCommand == Command.CommandReportMissingDiscTitle
                || currentCommand == Command.CommandReportCrash || currentCommand == Command.CommandReportMissingMovie
                || currentCommand == Command.CommandReportMissingTVSeries) {
            // Report commands return only a status attribute.
            wantedResults = Collections.singletonList("status");
        } else if (currentCommand == Command.CommandRemoveTitleFromCollection || currentCommand == Command.CommandAddTVSeriesToUserCollection
                || currentCommand == Command.CommandRemoveTVSeriesFromUserCollection) {
            wantedResults = Arrays.asList("SynchronizedDate", "status");
        } else if (currentCommand == Command.CommandChangeTitleInCollection || currentCommand == Command.CommandChangeTitleCategories
                || currentCommand == Command.CommandChangeTVSeriesLanguage || currentCommand == Command.CommandChangeTVSeriesCountry) {
            wantedResults = Arrays.asList("SynchronizedDate", "PersonalDataChanged", "status");
        } else if (currentCommand == Command.CommandAddTitleToCollection) {
            wantedResults = Arrays.asList("SynchronizedDate", "status", "AddedDate");
        } else if (currentCommand == Command.CommandCheckUserCollection) {
            // This is the only set that leaves out SynchronizedDate and returns user summary
            // fields instead.
            wantedResults = Arrays.asList("Name", "Avatar", "TitleCount", "SeriesCount", "MovieCount");
        } else {
            // Fallback set for every command not named above, including list commands when this is
            // reached through onRequestFinished.
            wantedResults = Arrays.asList("SynchronizedDate", "ClientVersion", "UserPoints", "TitleCount", "SeriesCount", "MovieCount", "GracePeriodEnd");
        }

        // The initial capacity is only a sizing hint; the map still grows to hold up to seven
        // wanted keys plus "Response".
        HashMap<String, String> hashmap = new HashMap<>(4);

        // Assumes the document has a "Response" element. If it has none, the node is null and the
        // lookup below throws.
        Node node = document.getElementsByTagName("Response").item(0);
        for (String wantedText : wantedResults) {
            Node wanted = node.getAttributes().getNamedItem(wantedText);
            if (wanted != null)
                hashmap.put(wantedText, wanted.getNodeValue());
        }

        // For coupon confirmation, the element's text content is needed in addition to the
        // attributes, and is stored under the key "Response".
        if (currentCommand == Command.CommandConfirmCouponCode)
            hashmap.put("Response", node.getTextContent());

        return hashmap;
    }

}

/*
 * Sends a named command to the server through the inherited request methods and turns the XML
 * Document it gets back into lists of string maps, one map per element, keyed by attribute name.
 * executeAndNotify starts a background request, and onRequestFinished later picks a parser from
 * the stored command. It hands rows to the ResultListener, or, for the two disc-title searches,
 * parents and children to the TitleListener. execute runs the request in line and returns rows to
 * the caller. Both entry points store the command first, because onRequestFinished and
 * parseChangeDates read that field rather than take it as an argument.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ResponseHandler extends ServerRequest {
    /**
     * Gets every background result and error; when it is null, onRequestFinished returns at once,
     * so even titleListener is never called.
     */
    private ResultListener listener;
    /**
     * Only notified by parseTitlesWithChildren, which onRequestFinished reaches for
     * CommandSearchDiscTitleByTitle and CommandSearchDiscTitleByBarcode.
     */
    private TitleListener titleListener;
    /**
     * The command of the latest execute or executeAndNotify call on this instance; a second call
     * overwrites it before the first result is parsed.
     */
    private ResponseCommand command;

    public ResponseHandler(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Collects every Movie element anywhere in the document, in document order, each as a map of
     * its attributes; an empty document yields an empty list.
     */
    private ArrayList<HashMap<String, String>> parseMovies(Document doc) {
        ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();

        NodeList elements = doc.getElementsByTagName("Movie");
        for (int i = 0, j = elements.getLength(); i < j; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            org.w3c.dom.Node itemNode = elements.item(i);
            NamedNodeMap nodeAttributes = itemNode.getAttributes();
            for (int k = 0, l = nodeAttributes.getLength(); k < l; k++) {
                org.w3c.dom.Node node = nodeAttributes.item(k);
                map.put(node.getNodeName(), node.getNodeValue());
            }
            // Only the first Poster below the movie counts, and its ThumbFile value is put after
            // the attributes, so it replaces a ThumbFile attribute on the Movie element itself.
            org.w3c.dom.Node poster = ((Element) itemNode).getElementsByTagName("Poster").item(0);
            if (poster != null)
                map.put("ThumbFile", poster.getAttributes().getNamedItem("ThumbFile").getNodeValue());

            res.add(map);
        }

        return res;
    }

    /**
     * Works exactly like parseMovies but reads Serie elements; it is used for CommandSearchSeries
     * on the background path only.
     */
    private ArrayList<HashMap<String, String>> parseSeries(Document doc) {
        ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();

        NodeList elements = doc.getElementsByTagName("Serie");
        for (int i = 0, j = elements.getLength(); i < j; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            org.w3c.dom.Node itemNode = elements.item(i);
            NamedNodeMap nodeAttributes = itemNode.getAttributes();
            for (int k = 0, l = nodeAttributes.getLength(); k < l; k++) {
                org.w3c.dom.Node node = nodeAttributes.item(k);
                map.put(node.getNodeName(), node.getNodeValue());
            }
            org.w3c.dom.Node poster = ((Element) itemNode).getElementsByTagName("Poster").item(0);
            if (poster != null)
                map.put("ThumbFile", poster.getAttributes().getNamedItem("ThumbFile").getNodeValue());

            res.add(map);
        }

        return res;
    }

    /**
     * Each constant carries the command name actually sent to the server, which need not match the
     * constant name, for example CommandSearchMovies sends SearchMovieByTitleV2.
     */
    public enum ResponseCommand {
        GetElementsInCollectionSimple("GetElementsInCollectionSimpleV2"),
        CommandSearchDiscTitleByTitle("SearchDiscTitleByTitleV2"),
        CommandSearchDiscTitleByBarcode("SearchDiscTitleByBarcodeV2"),
        CommandListDiscTitlesByPeriod("ListDiscTitlesByPeriod"),
        CommandCheckDiscTitleDates("CheckDiscTitleDates"),
        CommandCheckTVSeriesDates("CheckTVSeriesDates"),
        CommandCheckMovieDates("CheckMovieDates"),
        CommandSearchSeries("SearchSeries"),
        CommandSearchMovies("SearchMovieByTitleV2"),
        CommandGetTitlesInBoxSet("GetTitlesInBoxSet");

        private ResponseCommand(String commandName) {
            this.commandName = commandName;
        }

        public String getCommandName() {
            return commandName;
        }

        private final String commandName;
    }

    /**
     * Flattens Title, Serie and Movie elements into one list, marking each row with its tag in
     * Type; a null document gives an empty list rather than null.
     */
    private ArrayList<HashMap<String, String>> parseDiscTitles(Document doc) {
        if (doc == null)
            return new ArrayList<HashMap<String, String>>();

        ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();

        // Rows are grouped by this tag order, not document order: all Title rows come first, then
        // Serie, then Movie, whatever their positions in the XML.
        String[] nodeTypes = new String[]{"Title", "Serie", "Movie"};
        for (String nodeType : nodeTypes) {
            NodeList elements = doc.getElementsByTagName(nodeType);
            for (int i = 0, j = elements.getLength(); i < j; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                org.w3c.dom.Node itemNode = elements.item(i);
                NamedNodeMap nodeAttributes = itemNode.getAttributes();
                for (int k = 0, l = nodeAttributes.getLength(); k < l; k++) {
                    org.w3c.dom.Node node = nodeAttributes.item(k);
                    map.put(node.getNodeName(), node.getNodeValue());
                }
                // The element's own Type attribute is kept under _DiscType before Type is
                // overwritten, so a Serie element with Type="X" and id="5" becomes {id=5,
                // _DiscType=X, Type=Serie}.
                if (map.containsKey("Type"))
                    map.put("_DiscType", map.get("Type"));
                map.put("Type", nodeType);

                res.add(map);
            }
        }

        return res;
    }

    /**
     * Builds two lists for the TitleListener: parents holds one map per top-level Title, and
     * childrenList holds, at the same position, that title's box-set children or null.
     */
    private void parseTitlesWithChildren(Document doc) {
        ArrayList<HashMap<String, String>> parents = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> childrenList = new ArrayList<ArrayList<HashMap<String, String>>>();

        NodeList nodeTitles = doc.getElementsByTagName("Title");
        for (int i = 0, j = nodeTitles.getLength(); i < j; i++) {
            HashMap<String, String> parentValues = new HashMap<String, String>();
            org.w3c.dom.Node itemNode = nodeTitles.item(i);
            NamedNodeMap nodeAttributes = itemNode.getAttributes();
            for (int k = 0, l = nodeAttributes.getLength(); k < l; k++) {
                org.w3c.dom.Node node = nodeAttributes.item(k);
                // Parent keys are lower-cased, so lookups below use "isboxsetparent" and "id",
                // while child maps keep the server's original attribute case.
                parentValues.put(node.getNodeName().toLowerCase(), node.getNodeValue());
            }

            // This key stays capitalised, so it cannot clash with a lower-cased "type" attribute.
            parentValues.put("Type", "Title");

            // Boolean.parseBoolean accepts "true" in any case; any other value, or no attribute,
            // treats the title as a plain one.
            if (parentValues.get("IsBoxSetParent".toLowerCase()) != null
                    && Boolean.parseBoolean(parentValues.get("IsBoxSetParent".toLowerCase()))) {
                org.w3c.dom.Node currentNode = nodeTitles.item(i);
                NodeList nodeChildren = currentNode.getChildNodes();

                // Only the very first child node is checked, so the Children element must come
                // directly after the Title start tag for its children to be read.
                if (nodeChildren.item(0) != null
                        && nodeChildren.item(0).getNodeName().equals("Children")) {
                    NodeList children = nodeChildren.item(0).getChildNodes();

                    ArrayList<HashMap<String, String>> currentChildren = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < children.getLength(); k++) {
                        HashMap<String, String> childValues = new HashMap<String, String>();
                        org.w3c.dom.Node childNode = children.item(k);
                        NamedNodeMap childAttributes = childNode.getAttributes();
                        // Every child row records the parent's lowercase id first, so a child
                        // attribute also named parent_id would replace it.
                        childValues.put("parent_id", parentValues.get("id"));
                        for (int l = 0; l < childAttributes.getLength(); l++) {
                            org.w3c.dom.Node node = childAttributes.item(l);
                            childValues.put(node.getNodeName(), node.getNodeValue());
                        }
                        currentChildren.add(childValues);
                    }

                    childrenList.add(currentChildren);
                } else
                    childrenList.add(null);
            } else if (nodeTitles.item(i).getParentNode() == null)
                childrenList.add(null);
            else if (nodeTitles.item(i).getParentNode() != null
                    && !nodeTitles.item(i).getParentNode().getNodeName().equals("Children"))
                childrenList.add(null);

            // Uses the same parent-node test as above, so nested child titles are left out of
            // parents as well.
            if (nodeTitles.item(i).getParentNode() == null)
                parents.add(parentValues);
            else if (nodeTitles.item(i).getParentNode() != null
                    && !nodeTitles.item(i).getParentNode().getNodeName().equals("Children"))
                parents.add(parentValues);
        }

        // Only the two-listener constructor sets titleListener; without it the titles go nowhere.
        if (titleListener != null)
            titleListener.onTitles(parents, childrenList, command);
    }

    /**
     * Synchronous variant. Returns parsed rows on success; on failure it appends the error to
     * errorText and returns null. Failure here means a non-null this.errorText, unlike
     * ParsedCommandRequest, which tests for empty.
     */
    public ArrayList<HashMap<String, String>> execute(ResponseCommand commandName,
                                                      HashMap<String, String> parameters, StringBuffer errorText,
                                                      StringBuffer lastSyncDate) {
        // Stored before the request starts, because parseChangeDates picks its tags from this
        // field.
        command = commandName;
        startRequest(commandName.getCommandName(), parameters, true);

        // Appends the SynchronizedDate attribute of the first Response element, so the caller
        // should pass an empty buffer to get the bare value.
        if (lastSyncDate != null && response != null)
            lastSyncDate.append(response.getElementsByTagName("Response").item(0).getAttributes().getNamedItem("SynchronizedDate").getNodeValue());

        // Unlike the background path, search commands here all go through parseDiscTitles, so no
        // ThumbFile values or parent and child lists are produced.
        if (this.errorText == null) {
            // The Check*Dates commands are read with parseChangeDates, as on the async path.
            if (command == ResponseCommand.CommandCheckDiscTitleDates || command == ResponseCommand.CommandCheckTVSeriesDates
                    || command == ResponseCommand.CommandCheckMovieDates)
                return parseChangeDates(response);
            else
                return parseDiscTitles(response);
        }

        // The inherited error is appended, not copied, so any text already in the caller's buffer
        // stays in front of it.
        errorText.append(this.errorText);
        return null;
    }

    /**
     * Gets parsed rows with the command that produced them; errors arrive through the onResult
     * overload inherited from ResultCallback.
     */
    public interface ResultListener extends ServerRequest.ResultCallback {
        void onResult(ArrayList<HashMap<String, String>> result,
                      ResponseCommand command);
    }

    /**
     * childrenList.get(i) holds the children of parents.get(i), or null when that title has no
     * Children element or is not a box-set parent.
     */
    public interface TitleListener extends ServerRequest.ResultCallback {
        void onTitles(ArrayList<HashMap<String, String>> parents,
                      ArrayList<ArrayList<HashMap<String, String>>> childrenList,
                      ResponseCommand command);
    }

    /**
     * Needed for title searches, because the one-argument constructor leaves titleListener null.
     */
    public ResponseHandler(ResultListener listener,
                           TitleListener titleListener) {
        this.listener = listener;
        this.titleListener = titleListener;
    }

    /**
     * Returns at once; results are delivered later through onRequestFinished.
     */
    public void executeAndNotify(ResponseCommand commandName,
                                 HashMap<String, String> parameters) {
        command = commandName;
        // Every command sends the credentials except CheckDiscTitleDates.
        startBackgroundRequest(commandName.getCommandName(), parameters,
                command != ResponseCommand.CommandCheckDiscTitleDates);
    }

    @Override
    protected void onRequestFinished() {
        if (listener != null) {
            if (errorText == null) {
                ArrayList<HashMap<String, String>> result = null;
                if (command == ResponseCommand.CommandSearchSeries)
                    result = parseSeries(response);
                else if (command == ResponseCommand.CommandSearchMovies)
                    result = parseMovies(response);
                else if (command == ResponseCommand.CommandCheckDiscTitleDates
                        || command == ResponseCommand.CommandCheckTVSeriesDates
                        || command == ResponseCommand.CommandCheckMovieDates)
                    result = parseChangeDates(response);
                else if (command == ResponseCommand.CommandSearchDiscTitleByTitle
                        || command == ResponseCommand.CommandSearchDiscTitleByBarcode) {
                    // Title searches skip listener.onResult entirely; their only output is the
                    // titleListener call.
                    parseTitlesWithChildren(response);
                    return;
                } else
                    result = parseDiscTitles(response);

                listener.onResult(result, command);
            } else
                listener.onResult(errorText);
        }
    }

    // Reads the change dates returned by the Check*Dates commands
    private ArrayList<HashMap<String, String>> parseChangeDates(Document doc) {
        // Returns zero rows for a null document, but one row otherwise, which is an empty map when
        // the stored command is not one of the three Check commands.
        if (doc == null)
            return new ArrayList<HashMap<String, String>>();

        ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> currentResult = new HashMap<String, String>();

        if (command == ResponseCommand.CommandCheckDiscTitleDates) {
            // Each value is the text of the first child of the first element with that tag.
            org.w3c.dom.Node dataChangedDateNode = doc.getElementsByTagName("DataChanged").item(0);
            org.w3c.dom.Node coverChangedDateNode = doc.getElementsByTagName("CoverChanged").item(0);

            currentResult.put("DataChanged", dataChangedDateNode.getFirstChild().getNodeValue());
            currentResult.put("CoverChanged", coverChangedDateNode.getFirstChild().getNodeValue());
        }

        // The TV series and movie checks read the same five tags, so their rows have identical
        // keys.
        if (command == ResponseCommand.CommandCheckTVSeriesDates) {
            org.w3c.dom.Node globalChangedDateNode = doc.getElementsByTagName("GlobalChanged").item(0);
            org.w3c.dom.Node countryChangedDateNode = doc.getElementsByTagName("CountryChanged").item(0);
            org.w3c.dom.Node neutralCountryChangedDateNode = doc.getElementsByTagName("NeutralCountryChanged").item(0);
            org.w3c.dom.Node languageChangedDateNode = doc.getElementsByTagName("LanguageChanged").item(0);
            org.w3c.dom.Node englishLanguageChangedDateNode = doc.getElementsByTagName("EnglishLanguageChanged").item(0);

            currentResult.put("GlobalChanged", globalChangedDateNode.getFirstChild().getNodeValue());
            currentResult.put("CountryChanged", countryChangedDateNode.getFirstChild().getNodeValue());
            currentResult.put("NeutralCountryChanged", neutralCountryChangedDateNode.getFirstChild().getNodeValue());
            currentResult.put("LanguageChanged", languageChangedDateNode.getFirstChild().getNodeValue());
            currentResult.put("EnglishLanguageChanged", englishLanguageChangedDateNode.getFirstChild().getNodeValue());
        }

        if (command == ResponseCommand.CommandCheckMovieDates) {
            org.w3c.dom.Node globalChangedDateNode = doc.getElementsByTagName("GlobalChanged").item(0);
            org.w3c.dom.Node countryChangedDateNode = doc.getElementsByTagName("CountryChanged").item(0);
            org.w3c.dom.Node neutralCountryChangedDateNode = doc.getElementsByTagName("NeutralCountryChanged").item(0);
            org.w3c.dom.Node languageChangedDateNode = doc.getElementsByTagName("LanguageChanged").item(0);
            org.w3c.dom.Node englishLanguageChangedDateNode = doc.getElementsByTagName("EnglishLanguageChanged").item(0);

            currentResult.put("GlobalChanged", globalChangedDateNode.getFirstChild().getNodeValue());
            currentResult.put("CountryChanged", countryChangedDateNode.getFirstChild().getNodeValue());
            currentResult.put("NeutralCountryChanged", neutralCountryChangedDateNode.getFirstChild().getNodeValue());
            currentResult.put("LanguageChanged", languageChangedDateNode.getFirstChild().getNodeValue());
            currentResult.put("EnglishLanguageChanged", englishLanguageChangedDateNode.getFirstChild().getNodeValue());
        }

        // All dates go into a single map, so the list always has exactly one element at this
        // point.
        res.add(currentResult);

        return res;
    }
}

/*
 * Defines a fixed set of server request commands, each holding two boolean flags, the parameter
 * names it accepts and a parser that turns the XML reply into a result. Each parser reads the
 * inherited `document` property, so that must be set before parse() is called. The results are a
 * list of holders, a string map or a single string. hasParameter lets callers check a name against
 * the declared parameters.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver

import android.util.Log
import app.movies.model.NodeHolder
import app.util.DateParser
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

enum class RequestCommand(
    val authenticated: Boolean,

    val secure: Boolean,
    val parameters: Array<RequestParam>?, // parameters accepted by this request, or null if none are declared
    val responseParser: ParsedResponse<*>?, // parser for the XML response, or null
) {

    // CheckPreferences
    CheckPreferences(
        true,
        true,
        Array(2) { i ->
            when (i) {
                // Index 0 gives "type"; index 1, the only other index in a size-2 array, falls to
                // the else branch and gives "returncontent".
                0 -> RequestParam("type", "")
                else -> {
                    RequestParam("returncontent", "")
                }
            }
        },
        //process returning XML document
        object : ParsedResponse<ArrayList<NodeHolder>>() {
            override fun parse(): ArrayList<NodeHolder> {
                val holderItems = ArrayList<NodeHolder>()
                // With no document the caller gets an empty list rather than an exception.
                val doc: Document = document ?: return holderItems

                try {
                    // get all Preference nodes
                    val nodes = doc.getElementsByTagName("Preference")
                    // No Preference elements is a normal empty result; it is logged, not treated
                    // as an error.
                    if (nodes == null || nodes.length == 0)
                    {
                        Log.d("MyMoviesDebug", "ApiCommand.CheckPreferences.responseParser(): no 'Preference' nodes")
                        return holderItems
                    }

                    // loop through the node list and fill one holder per node
                    val nodesCount = nodes.length
                    for (i in 0 until nodesCount) {
                        val singleNode = nodes.item(i)
                        // The per-node try means one bad node is logged and skipped while the rest
                        // are still collected. A missing attribute makes textContent fail on null,
                        // and a Type text that does not match a FilterVersion constant name makes
                        // valueOf throw.
                        try {
                            val singleHolder = NodeHolder()
                            val node = singleNode.attributes.getNamedItem("ID")
                            singleHolder.ignoreText(node.textContent)
                            val node1 = singleNode.attributes.getNamedItem("Platform")
                            singleHolder.ignoreAltText(node1.textContent)
                            val node2 = singleNode.attributes.getNamedItem("Version")
                            singleHolder.ignoreOtherText(node2.textContent)
                            val node3 = singleNode.attributes.getNamedItem("Changed")
                            singleHolder.offset = DateParser.INSTANCE.parseDate(node3.textContent)
                            val node4 = singleNode.attributes.getNamedItem("Type")
                            singleHolder.type = NodeHolder.FilterVersion.valueOf(node4.textContent)
                            // The raw DOM node is kept alongside the extracted values.
                            singleHolder.node = singleNode
                            holderItems.add(singleHolder)
                        } catch (e: Exception) {
                            Log.d(
                                "MyMoviesDebug",
                                "ApiCommand.CheckPreferences.responseParser(): parsing Preference node error = " + e.message
                            )
                        }
                    }

                } catch (e: Exception) {
                    // The outer catch covers failures outside the loop, such as the element lookup
                    // itself; whatever was collected so far is still returned.
                    Log.d("MyMoviesDebug", "ApiCommand.CheckPreferences.responseParser(): error = " + e.message)
                }

                return holderItems
            }
        }
    ),

    PostSetPreference(
        true,
        true,
        Array<RequestParam>(1, { i ->
            when (i) {
                0 -> {
                    RequestParam("type", "")
                }
                else -> {
                    // Unreachable for an array of size 1; only index 0 is ever built.
                    throw IndexOutOfBoundsException()
                }
            }
        }),
        //process returning XML document
        object : ParsedResponse<HashMap<String, String>>() {
            override fun parse(): HashMap<String, String> {
                val holderMap = HashMap<String, String>()
                // Unlike the other two parsers, a null document here throws NullPointerException
                // instead of giving an empty result.
                val doc: Document = document!!
                val nodes = doc.getElementsByTagName("Response")
                if (nodes == null || nodes.length == 0)
                    return holderMap

                // All three attributes come from the first Response element, and reassigning
                // item(0) yields the same node each time. No try block guards this, so any missing
                // attribute throws out of parse().
                var singleNode = nodes.item(0)
                val node = singleNode.attributes.getNamedItem("status")
                holderMap["status"] = node.textContent
                singleNode = nodes.item(0)
                val node1 = singleNode.attributes.getNamedItem("Changed")
                holderMap["Changed"] = node1.textContent
                singleNode = nodes.item(0)
                val node2 = singleNode.attributes.getNamedItem("SynchronizedDate")
                holderMap["SynchronizedDate"] = node2.textContent
                return holderMap
            }
        }
    ),

    CheckCollectionSyncDate(
        true,
        true,
        Array<RequestParam>(2, { i ->
            when (i) {
                // The order is reversed from the if-style layout: index 0 gives "confirmed" and
                // index 1 gives "amazonid".
                1 -> RequestParam("amazonid", "")
                else -> {
                    RequestParam("confirmed", "")
                }
            }
        }),
        //process returning XML document
        object : ParsedResponse<String>() {
            override fun parse(): String {
                var doc: NodeList? = null
                if (document != null)
                    doc = document!!.getElementsByTagName("Response")
                // A null document or an absent Response element both end in the empty-string
                // result below.
                if (doc != null && doc.length > 0) {
                    val singleNode = doc.item(0) as Element
                    val node1 = singleNode.attributes.getNamedItem("SynchronizedDate")
                    return node1.textContent
                }
                return ""
            }
        }
    );

    /**
     * Linear scan by exact name. For example, CheckPreferences.hasParameter("returncontent") is
     * true, while PostSetPreference.hasParameter("returncontent") is false. A null parameter array
     * always gives false.
     */
    fun hasParameter(parameterName: String): Boolean {

        if (this.parameters == null)
            return false

        for (param in this.parameters)
            if (param.name == parameterName)
                return true


        return false
    }


}

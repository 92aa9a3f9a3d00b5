/*
 * Reads one named attribute from a DOM node, returning a caller-given default when it is absent.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import org.w3c.dom.Node;

public class XmlUtils {
  public static String getAttribute(Node currentNode, String name, String defValue) {
    Node attribute = currentNode.getAttributes().getNamedItem(name);
    if (attribute != null) {
      return attribute.getNodeValue();
    }
    return defValue;
  }
}

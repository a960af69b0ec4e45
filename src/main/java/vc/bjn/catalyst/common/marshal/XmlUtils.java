package vc.bjn.catalyst.common.marshal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers for DOM documents.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The nodes an XPath expression selects in a document, in document order. With namespaceAware,
     * the prefix stands for nsUri in the expression; without it, no prefix is bound.
     *
     * @throws IllegalArgumentException for an expression that does not compile
     */
    public static List<Node> findNodesByXPath(Document document, String xpath, boolean namespaceAware, String nsUri,
            String prefix) {
        // A new factory and XPath on each call, so calls share no state.
        XPath xPath = XPathFactory.newInstance().newXPath();
        // Without a context no prefix resolves, so a prefixed expression is rejected with
        // IllegalArgumentException. Names without a prefix match only nodes in no namespace.
        if (namespaceAware) {
            xPath.setNamespaceContext(new NamespaceContext() {
                @Override
                public String getNamespaceURI(String p) {
                    // Any other prefix maps to the empty namespace URI rather than null. With
                    // namespaceAware, prefix and nsUri must not be null.
                    return prefix.equals(p) ? nsUri : XMLConstants.NULL_NS_URI;
                }

                @Override
                public String getPrefix(String uri) {
                    return nsUri.equals(uri) ? prefix : null;
                }

                @Override
                public Iterator<String> getPrefixes(String uri) {
                    return nsUri.equals(uri) ? Collections.singletonList(prefix).iterator()
                            : Collections.emptyIterator();
                }
            });
        }
        try {
            // An expression that yields a number or a string instead of nodes also ends in
            // IllegalArgumentException.
            NodeList nodeList = (NodeList) xPath.evaluate(xpath, document, XPathConstants.NODESET);
            // Copied into an ordinary List. When nothing is selected, the list is empty.
            List<Node> nodes = new ArrayList<>(nodeList.getLength());
            for (int i = 0; i < nodeList.getLength(); i++) {
                nodes.add(nodeList.item(i));
            }
            return nodes;
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath expression " + xpath, e);
        }
    }
}

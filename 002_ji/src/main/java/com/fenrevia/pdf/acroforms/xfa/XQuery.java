package com.fenrevia.pdf.acroforms.xfa;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lookups over the XFA template and the merge of the datasets into it.
 */
public final class XQuery {

    private XQuery() {
    }

    /**
     * Merges the data record of the datasets into the template: name matching first, then dataRef
     * bindings, then global bindings (see XFADataMapping). Does nothing without data.
     */
    public static void combineDataWithTemp(final Document template, final Document data) {
        // Any missing document or root makes this a no-op.
        if (template == null || data == null || template.getDocumentElement() == null || data.getDocumentElement() == null) {
            return;
        }
        // Only direct children of the template root are searched for the form subform.
        final Element form = firstChildElement(template.getDocumentElement(), "subform");
        // getElementsByTagName compares the qualified name as written, so the prefixed name is
        // tried first and then the bare one. The first match in document order wins.
        Element dataNode = findFirst(data.getDocumentElement(), "xfa:data");
        if (dataNode == null) {
            dataNode = findFirst(data.getDocumentElement(), "data");
        }
        if (form == null || dataNode == null) {
            return;
        }
        // The first element child of data is the only record merged; later siblings are ignored.
        final Element record = firstChildElement(dataNode, null);
        if (record == null) {
            return;
        }
        // All three passes work on the same record and form, in this order.
        XFADataMapping.doStandardMapping(record, form);
        XFADataMapping.doRecordRefMapping(record, form);
        XFADataMapping.doGlobalMapping(record, form);
    }

    /**
     * Every field and draw of the template, in document order.
     */
    public static List<Node> findAllFieldsAndDraws(final Document template) {
        final List<Node> list = new ArrayList<>();
        // Recurses once per tree level, starting at the root element.
        collect(template.getDocumentElement(), list, 0);
        return list;
    }

    /**
     * The draws whose value holds rich text (exData of type text/html).
     */
    public static List<Node> findDrawsContainsHTML(final Document template) {
        final List<Node> list = new ArrayList<>();
        // Matches draws at any depth, nested subforms included, in document order.
        final NodeList draws = template.getElementsByTagName("draw");
        for (int i = 0; i < draws.getLength(); i++) {
            // Only the first value child and its first exData child are checked. contentType must
            // equal "text/html" exactly.
            final Element value = firstChildElement((Element) draws.item(i), "value");
            final Element exData = value == null ? null : firstChildElement(value, "exData");
            if (exData != null && "text/html".equals(exData.getAttribute("contentType"))) {
                list.add(draws.item(i));
            }
        }
        return list;
    }

    /**
     * The draws whose value holds plain text.
     */
    public static List<Node> findDrawsContainsNormal(final Document template) {
        final List<Node> list = new ArrayList<>();
        final NodeList draws = template.getElementsByTagName("draw");
        for (int i = 0; i < draws.getLength(); i++) {
            final Element value = firstChildElement((Element) draws.item(i), "value");
            // Only the presence of a text child under the first value is tested.
            if (value != null && firstChildElement(value, "text") != null) {
                list.add(draws.item(i));
            }
        }
        return list;
    }

    /**
     * The first element (document order) whose attribute attrName equals value, or null.
     */
    public static Node findNodeWithAttrAndValue(final Document template, final String attrName, final String value) {
        // Document order, with the root element included. hasAttribute keeps a search for "" to
        // elements that carry the attribute.
        final NodeList all = template.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            final Element ele = (Element) all.item(i);
            if (ele.hasAttribute(attrName) && ele.getAttribute(attrName).equals(value)) {
                return ele;
            }
        }
        return null;
    }

    /**
     * The script path of an element below the template root: the node names from the root's
     * child down to the element, joined by dots (for example "form1.page1.address").
     */
    public static String getSomBindName(final Element element) {
        final StringBuilder sb = new StringBuilder();
        // Stops below the root element, whose parent is the Document, so the root itself never
        // appears in the path.
        for (Node n = element; n != null && n.getParentNode() != null
                && n.getParentNode().getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            if (sb.length() > 0) {
                sb.insert(0, '.');
            }
            final String name = ((Element) n).getAttribute("name");
            // An unnamed node uses its tag name, as in "form1.subform.address".
            sb.insert(0, name.isEmpty() ? n.getNodeName() : name);
        }
        return sb.toString();
    }

    private static void collect(final Node node, final List<Node> list, final int depth) {
        if (node == null) {
            return;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            final String name = node.getNodeName();
            if ("field".equals(name) || "draw".equals(name)) {
                list.add(node);
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            collect(child, list, depth + 1);
        }
    }

    /**
     * The first element child with the given name (any name when null), or null.
     */
    private static Element firstChildElement(final Element parent, final String name) {
        // Direct children only; deeper descendants are not searched.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(child.getNodeName()))) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * The root itself may match; otherwise the first descendant in document order.
     */
    private static Element findFirst(final Element root, final String name) {
        if (name.equals(root.getNodeName())) {
            return root;
        }
        final NodeList list = root.getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }
}

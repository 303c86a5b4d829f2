package com.fenrevia.pdf.acroforms.xfa;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The content of one laid out XFA page: the pageArea that it uses and the template widgets
 * placed on it, in layout order.
 */
public class XFAPageContent {

    /**
     * Null until setPageAreaNode is called.
     */
    private Node pageAreaNode;
    /**
     * Final, so the list that getNodeList hands out is always the one this page keeps.
     */
    private final List<Node> nodeList = new ArrayList<>();

    public Node getPageAreaNode() {
        return pageAreaNode;
    }

    public void setPageAreaNode(final Node pageAreaNode) {
        this.pageAreaNode = pageAreaNode;
    }

    /**
     * The live list of widgets on this page; callers add to it.
     */
    public List<Node> getNodeList() {
        return nodeList;
    }
}

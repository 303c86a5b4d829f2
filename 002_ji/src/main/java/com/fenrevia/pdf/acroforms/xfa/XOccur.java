/*
 * Reads how often a form node may repeat and how it binds to data, taking both from the node's
 * direct children in one pass of the constructor and keeping them for the getters. An occur child
 * sets min, max and initial, each 1 when absent, and whether the count can vary. A bind child
 * supplies the match value and a shortened ref path. Children with other names are ignored, and a
 * later child with the same name overwrites earlier values.
 */
package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Node;

/**
 * Occur information for a node
 */
class XOccur {

    private int min, max, initial;
    private boolean dynamic;
    private String dataBindMatch = "";
    private String refBindName;

    XOccur(final Node formNode) {
        min = 1;
        max = 1;
        initial = 1;
        Node child, bindAtr, occurAtr, matchAtr;

        for (int z = 0; z < formNode.getChildNodes().getLength(); z++) {
            child = formNode.getChildNodes().item(z);

            switch (child.getNodeName()) {
                case "occur":
                    if (child.hasAttributes()) {
                        for (int q = 0; q < child.getAttributes().getLength(); q++) {
                            occurAtr = child.getAttributes().item(q);

                            switch (occurAtr.getNodeName()) {
                                case "min":
                                    // A min, max or initial value that is not an integer makes
                                    // Integer.parseInt throw NumberFormatException out of the
                                    // constructor.
                                    min = Integer.parseInt(occurAtr.getNodeValue());
                                    break;
                                case "max":
                                    max = Integer.parseInt(occurAtr.getNodeValue());
                                    break;
                                case "initial":
                                    initial = Integer.parseInt(occurAtr.getNodeValue());
                                    break;
                            }
                        }
                    }
                    // With no occur child this line never runs and dynamic stays false; min 0, max
                    // 3, initial 1 gives true.
                    dynamic = (min != max || min != initial);   //dynamic unless initial, min and max are all equal
                    break;

                case "bind":
                    if (child.hasAttributes()) {
                        for (int i = 0; i < child.getAttributes().getLength(); i++) {
                            bindAtr = child.getAttributes().item(i);

                            switch (bindAtr.getNodeName()) {
                                case "match":
                                    dataBindMatch = bindAtr.getNodeValue();
                                    break;
                                case "ref":
                                    refBindName = bindAtr.getNodeValue();
                                    // A ref starting with $ loses everything up to and including
                                    // its first dot, then a trailing [*]: $record.item[*] becomes
                                    // item and $data.a.b becomes a.b, while a ref with no dot such
                                    // as $record is kept unchanged.
                                    if (refBindName.startsWith("$")) {
                                        refBindName = refBindName.substring(refBindName.indexOf('.') + 1, refBindName.length());
                                        if (refBindName.endsWith("[*]")) {
                                            refBindName = refBindName.substring(0, refBindName.lastIndexOf('['));
                                        }
                                    } else if (refBindName.startsWith("$data")) {
                                        refBindName = refBindName.substring(6);
                                    }
                                    break;
                            }
                        }
                        matchAtr = child.getAttributes().getNamedItem("match");
                        if (matchAtr != null) {
                            dataBindMatch = matchAtr.getNodeValue();

                        }
                    }
                    break;
            }
        }
    }

    public int getMin() {
        return min;
    }

    public int getInitial() {
        return initial;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public String getDataBindMatch() {
        return dataBindMatch;
    }

    /**
     * Null when no bind child has a ref attribute, whereas dataBindMatch defaults to an empty
     * string.
     */
    public String getRefBindName() {
        return refBindName;
    }

}

/*
 * Holds the layout of one page area read from an XDP node: its id and name attributes, occur
 * limits, content area box, and medium size and orientation, all collected by the constructor.
 * getFullPageCoords turns the medium's short and long sizes into a page width and height, swapping
 * them for landscape. The content area getters expose the box built by XBox. The static pair
 * addOccurConsume and getOccurConsume keep a running count of consumed page occurrences in a JAO
 * attribute written onto the DOM element itself, so any code holding the same node sees the same
 * count.
 */
package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Fields related to pagearea used on the XDP
 */
class XPageArea {

    private static final String JAREAOCCUR = "JAO";

    private double shortVal, longVal;
    /**
     * All four values stay 0 when the node has no contentArea child, so getContentAreaRect then
     * yields a zero-size rectangle at the origin.
     */
    private double[] contentAreaCoords = new double[4];//[x,y,w,h]
    private String id, name, contentAreaId, contentAreaName;
    /**
     * Defaults mean one required occurrence and no upper limit.
     */
    private int minOccur = 1, maxOccur = Integer.MAX_VALUE;
    private boolean isLandscape;

    XPageArea(final Node node) {

        Node attr;
        NamedNodeMap nm;
        Node child;
        Element childEle;

        for (int z = 0; z < node.getAttributes().getLength(); z++) {
            attr = node.getAttributes().item(z);
            String attrName = attr.getNodeName();
            String attrValue = attr.getNodeValue();
            switch (attrName) {
                case "id":
                    id = attrValue;
                    break;
                case "name":
                    name = attrValue;
                    break;
            }
        }

        for (int z = 0; z < node.getChildNodes().getLength(); z++) {
            child = node.getChildNodes().item(z);
            // Text and comment nodes are skipped so that the cast below cannot fail.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            childEle = (Element) child;
            switch (child.getNodeName()) {
                case "occur":
                    String minStr = childEle.getAttribute("min");
                    final String maxStr = childEle.getAttribute("max");
                    // getAttribute returns an empty string for a missing attribute, so an absent
                    // min or max keeps the current value instead of reaching parseInt.
                    minOccur = (minStr.isEmpty()) ? minOccur : Integer.parseInt(minStr);
                    maxOccur = (maxStr.isEmpty()) ? maxOccur : Integer.parseInt(maxStr);

                    break;
                case "contentArea":
                    final XBox box = new XBox(child);
                    // If several contentArea children exist, the last one's box, id and name win.
                    contentAreaCoords = box.getXYWHwithMargin();
                    contentAreaId = box.getId();
                    contentAreaName = box.getName();
                    break;
                case "medium":
                    nm = child.getAttributes();
                    for (int q = 0; q < nm.getLength(); q++) {

                        final String value = nm.item(q).getNodeValue();

                        switch (nm.item(q).getNodeName()) {
                            case "short":
                                shortVal = XFAUtils.convertToPoints(value);
                                break;

                            case "long":
                                longVal = XFAUtils.convertToPoints(value);
                                break;

                            case "orientation":
                                // Only landscape changes state; portrait and any other value leave
                                // isLandscape false.
                                switch (value) {
                                    case "landscape":
                                        isLandscape = true;
                                        break;

                                    case "portrait":
                                        break;
                                }
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Only width = shortVal; length = longVal
     * orientation will decide which value is name as width/height
     * x/y will always contain 0
     *
     * @return [x,y,w,h]
     */
    public double[] getFullPageCoords() {

        final double[] temp = new double[4];
        // Portrait case: width is shortVal and height longVal, e.g. short 612 and long 792 give
        // [0,0,612,792]; comparing with the zero-initialised slots keeps a negative short size
        // out.
        if (longVal > 0) {
            temp[3] = (longVal > temp[3]) ? longVal : temp[3];
            temp[2] = (shortVal > temp[2]) ? shortVal : temp[2];
        }
        // Landscape swaps the axes, so short 612 and long 792 give [0,0,792,612]; with no long
        // size the width stays 0 while a positive short size still becomes the height.
        if (isLandscape) {
            temp[2] = (longVal > 0) ? longVal : temp[2];
            temp[3] = (shortVal > 0) ? shortVal : temp[3];
        }

        return temp;
    }

    public double[] getContentAreaCoords() {
        // The field itself is returned, so a caller that writes into the array changes this page
        // area's content box.
        return contentAreaCoords;
    }

    public XRect getContentAreaRect() {
        return new XRect(contentAreaCoords[0], contentAreaCoords[1], contentAreaCoords[2], contentAreaCoords[3]);
    }

    /**
     * Returns end value of content area as y+h
     */
    public double getContentEndPlace() {
        final XRect rect = getContentAreaRect();
        // For a content area with y 36 and h 720 this returns 756, the bottom edge in the box's
        // own units.
        return rect.getY() + rect.getH();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContentAreaId() {
        return contentAreaId;
    }

    public String getContentAreaName() {
        return contentAreaName;
    }

    public int getMaxOccur() {
        return maxOccur;
    }

    /**
     * Adds 1 to occurConsume ref on root
     */
    public static void addOccurConsume(final Node node) {
        // The node must be an Element or the cast throws ClassCastException; a missing attribute
        // starts the count at 1, otherwise the stored number is incremented, e.g. 2 becomes 3.
        final Element nodeEle = (Element) node;
        final String curOccur = nodeEle.getAttribute(JAREAOCCUR);
        int count;

        if (curOccur.isEmpty()) {
            nodeEle.setAttribute(JAREAOCCUR, "1");

        } else {
            count = Integer.parseInt(curOccur);
            nodeEle.setAttribute(JAREAOCCUR, String.valueOf(count + 1));
        }
    }

    /**
     * returns total occurences of page consumed to date
     */
    public static int getOccurConsume(final Node node) {
        final Element nodeEle = (Element) node;
        final String curOccur = nodeEle.getAttribute(JAREAOCCUR);

        // Returns 0 before the first addOccurConsume call on this node.
        return curOccur.isEmpty() ? 0 : Integer.parseInt(curOccur);
    }

}

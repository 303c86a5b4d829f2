package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The box of one XFA template node: position, size, margins, presence and font, read from its
 * attributes and children. The static methods keep layout results (merged data, global
 * position, height, coordinates, name) as attributes on the template elements themselves.
 */
public class XBox {

    /**
     * The layout of a container's children: positioned, top to bottom, left to right or right to
     * left in rows that wrap, table, or table row.
     */
    public enum XLayout {
        POSITION, TB, LEFTRIGHTTB, RIGHTLEFTTB, TABLE, ROW
    }

    /** Attribute names of the layout results kept on template elements. */
    private static final String CUSTOM_DATA = "JCD", CUSTOM_HEIGHT = "JGH", CUSTOM_POSITION = "JGP",
            CUSTOM_COORDS = "JCC", CUSTOM_NAME = "JCN";

    /**
     * These are 0 when their attribute is absent.
     */
    private double x, y, w, h, minW, minH;
    private double marginLeft, marginRight, marginTop, marginBottom;
    private String id, name;
    private final Node node;

    /**
     * These tell an absent size from one given as 0.
     */
    public boolean hasW, hasH, hasMinW, hasMinH;
    public boolean isHidden, isInactive, isInvisible;

    /**
     * Hash code of the keep element's "next" value ("contentArea" keeps this box with the next
     * one), 0 when not given.
     */
    public int keepNext;

    /**
     * A null node gives a box of zeros with null id and name. The static readers accept null
     * nodes.
     */
    public XBox(final Node node) {
        this.node = node;
        if (node == null) {
            return;
        }
        final NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            for (int z = 0; z < attrs.getLength(); z++) {
                final Node attr = attrs.item(z);
                final String value = attr.getNodeValue();
                // Attribute names are case-sensitive, and other attributes are ignored.
                switch (attr.getNodeName()) {
                    case "x":
                        x = XFAUtils.convertToPoints(value);
                        break;
                    case "y":
                        y = XFAUtils.convertToPoints(value);
                        break;
                    case "w":
                        w = XFAUtils.convertToPoints(value);
                        hasW = true;
                        break;
                    case "h":
                        h = XFAUtils.convertToPoints(value);
                        hasH = true;
                        break;
                    case "minW":
                        minW = XFAUtils.convertToPoints(value);
                        hasMinW = true;
                        break;
                    case "minH":
                        minH = XFAUtils.convertToPoints(value);
                        hasMinH = true;
                        break;
                    case "id":
                        id = value;
                        break;
                    case "name":
                        name = value;
                        break;
                    case "presence":
                        // At most one flag is set. Any other value, such as "visible", clears all
                        // three.
                        isHidden = "hidden".equals(value);
                        isInactive = "inactive".equals(value);
                        isInvisible = "invisible".equals(value);
                        break;
                }
            }
        }
        // Only element children count. With several margin or keep children, the last one wins.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element childEle = (Element) child;
            switch (child.getNodeName()) {
                case "margin":
                    marginLeft = XFAUtils.convertToPoints(childEle.getAttribute("leftInset"));
                    marginRight = XFAUtils.convertToPoints(childEle.getAttribute("rightInset"));
                    marginTop = XFAUtils.convertToPoints(childEle.getAttribute("topInset"));
                    marginBottom = XFAUtils.convertToPoints(childEle.getAttribute("bottomInset"));
                    break;
                case "keep":
                    final String next = childEle.getAttribute("next");
                    // The hash is compared later, so only the value's hashCode is kept, not the
                    // string.
                    keepNext = next.isEmpty() ? 0 : next.hashCode();
                    break;
            }
        }
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * The given width, else the minimum width, else 0.
     */
    public double getW() {
        // For example, no w and minW 20pt give 20.
        return hasW ? w : minW;
    }

    /**
     * The given height, else the minimum height, else 0.
     */
    public double getH() {
        return hasH ? h : minH;
    }

    /**
     * The height laid out for this node (see addCustomGlobalHeight), else its own height.
     */
    public double getCalculatedHeight() {
        // A stored layout height wins even when the node has its own h.
        final Double height = readDouble(node, CUSTOM_HEIGHT);
        return height != null ? height : getH();
    }

    public double getMarginLeft() {
        return marginLeft;
    }

    public double getMarginRight() {
        return marginRight;
    }

    public double getMarginTop() {
        return marginTop;
    }

    public double getMarginBottom() {
        return marginBottom;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return [x,y,w,h]
     */
    public double[] getXYWH() {
        return new double[]{x, y, getW(), getH()};
    }

    /**
     * The area inside the margins.
     *
     * @return [x,y,w,h]
     */
    public double[] getXYWHwithMargin() {
        // For example, x 10, w 100, left margin 2 and right margin 3 give x 12 and w 95.
        return new double[]{x + marginLeft, y + marginTop, getW() - marginLeft - marginRight, getH() - marginTop - marginBottom};
    }

    /**
     * The font of this node's font child, else the default font.
     */
    public XFontInfo getFormFontInfo() {
        final Node font = findChild(node, "font");
        return font != null ? XFontInfo.getFontInfoFromNode(font) : new XFontInfo();
    }

    /**
     * True for a field whose text edit takes several lines (ui/textEdit multiLine="1").
     */
    public boolean isContainMultiline() {
        // findChild returns null for a null parent, so a missing ui gives false.
        final Node textEdit = findChild(findChild(node, "ui"), "textEdit");
        return textEdit != null && "1".equals(((Element) textEdit).getAttribute("multiLine"));
    }

    /**
     * True when the node and all its ancestors are shown: none of them has presence hidden,
     * invisible or inactive.
     */
    public boolean canDisplayWidget(final Node widget) {
        // This checks the given node, not this box's node. Unlike hiddenOrInactive, it also counts
        // invisible.
        for (Node n = widget; n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                final String presence = ((Element) n).getAttribute("presence");
                if ("hidden".equals(presence) || "invisible".equals(presence) || "inactive".equals(presence)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- static helpers

    private static Node findChild(final Node parent, final String childName) {
        if (parent == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct children are searched, and the first match is returned.
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(childName)) {
                return child;
            }
        }
        return null;
    }

    private static String readAttr(final Node node, final String attr) {
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        final Element ele = (Element) node;
        // getAttribute alone gives "" both for an empty and for an absent attribute. hasAttribute
        // tells them apart.
        return ele.hasAttribute(attr) ? ele.getAttribute(attr) : null;
    }

    private static Double readDouble(final Node node, final String attr) {
        final String value = readAttr(node, attr);
        // A stored value that is not numeric throws NumberFormatException.
        return value == null ? null : Double.valueOf(value);
    }

    private static double[] readDoubles(final Node node, final String attr) {
        final String value = readAttr(node, attr);
        if (value == null) {
            return null;
        }
        // Values are written with Double's own text form, which has no commas, so splitting on ","
        // gets them back.
        final String[] parts = value.split(",");
        final double[] ret = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ret[i] = Double.parseDouble(parts[i]);
        }
        return ret;
    }

    /**
     * For example, (12.5, 40.0) is written as "12.5,40.0".
     */
    private static void writeDoubles(final Node node, final String attr, final double... values) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        ((Element) node).setAttribute(attr, sb.toString());
    }

    /**
     * Keeps the data value merged into a field or draw.
     */
    public static void addCustomData(final Node node, final String data) {
        ((Element) node).setAttribute(CUSTOM_DATA, data);
    }

    /**
     * The merged data value, or null when none was merged.
     */
    public static String getCustomData(final Node node) {
        return readAttr(node, CUSTOM_DATA);
    }

    public static void addCustomGlobalHeight(final Node node, final double height) {
        // Stored as a single value, read back by getCalculatedHeight and getCustomGlobalHeight.
        writeDoubles(node, CUSTOM_HEIGHT, height);
    }

    /**
     * The laid out height, or 0 when none was stored.
     */
    public static double getCustomGlobalHeight(final Node node) {
        final Double height = readDouble(node, CUSTOM_HEIGHT);
        // Unlike getCalculatedHeight, there is no fallback to the node's own height.
        return height != null ? height : 0;
    }

    public static void addCustomGlobalPosition(final Node node, final double x, final double y) {
        writeDoubles(node, CUSTOM_POSITION, x, y);
    }

    /**
     * A new rectangle at the node's laid out position, or null when it has none yet.
     */
    public static XRect getCustomGlobalPosition(final Node node) {
        final double[] pos = readDoubles(node, CUSTOM_POSITION);
        // Only the first two stored values are read, as x and y.
        return pos == null ? null : new XRect(pos[0], pos[1]);
    }

    /**
     * Keeps the node's coordinates on its page, [x,y,w,h].
     */
    public static void addCustomCoords(final Node node, final double[] coords) {
        writeDoubles(node, CUSTOM_COORDS, coords);
    }

    /**
     * A copy of the coordinates kept by addCustomCoords, or null when none were kept.
     */
    public static double[] getCustomCoords(final Node node) {
        return readDoubles(node, CUSTOM_COORDS);
    }

    public static void addCustomName(final Node node, final String name) {
        ((Element) node).setAttribute(CUSTOM_NAME, name);
    }

    /**
     * The name given by addCustomName, else the node's own name attribute, else null.
     */
    public static String getCustomName(final Node node) {
        final String custom = readAttr(node, CUSTOM_NAME);
        // A name given by addCustomName hides the template name.
        return custom != null ? custom : readAttr(node, "name");
    }

    /**
     * Sets one of the node's own coordinate attributes (x, y, w, h, ...) to a value in points.
     */
    public static void addGivenCoords(final Node node, final String coord, final double value) {
        ((Element) node).setAttribute(coord, value + "pt");
    }

    /**
     * The layout of the node's children, from its layout attribute (position when not given).
     */
    public static XLayout findLayout(final Node node) {
        final String layout = readAttr(node, "layout");
        // An unknown layout value also gives POSITION. "rl-row" gives the same ROW as "row", so
        // its direction is not kept.
        if (layout == null) {
            return XLayout.POSITION;
        }
        switch (layout) {
            case "tb":
                return XLayout.TB;
            case "lr-tb":
                return XLayout.LEFTRIGHTTB;
            case "rl-tb":
                return XLayout.RIGHTLEFTTB;
            case "table":
                return XLayout.TABLE;
            case "row":
            case "rl-row":
                return XLayout.ROW;
            default:
                return XLayout.POSITION;
        }
    }

    /**
     * The nearest subform above the node, or null when there is none.
     */
    public static Node getVisibleParentForm(final Node node) {
        if (node == null) {
            return null;
        }
        // The search starts at the parent, so a subform never returns itself.
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "subform".equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    /**
     * The nearest container above the node that scripts reach by name (subform, field, draw,
     * exclGroup, pageArea, pageSet, subformSet, area), or null.
     */
    public static Node getVisibleSomParent(final Node node) {
        // This also starts at the parent, and a null node gives null.
        for (Node n = node == null ? null : node.getParentNode(); n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                switch (n.getNodeName()) {
                    case "subform":
                    case "field":
                    case "draw":
                    case "exclGroup":
                    case "pageArea":
                    case "pageSet":
                    case "subformSet":
                    case "area":
                        return n;
                }
            }
        }
        return null;
    }

    /**
     * True when the node or one of its ancestors has presence hidden or inactive, so it takes
     * no place in the layout.
     */
    public static boolean hiddenOrInactive(final Node node) {
        // The node itself counts. Invisible nodes still take their place, so they are not matched
        // here.
        for (Node n = node; n != null; n = n.getParentNode()) {
            final String presence = readAttr(n, "presence");
            if ("hidden".equals(presence) || "inactive".equals(presence)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the node is a pageArea or lies within one (master page content).
     */
    public static boolean isPageAreaFamily(final Node node) {
        // The node itself counts, so a pageArea returns true.
        for (Node n = node; n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "pageArea".equals(n.getNodeName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when, going up from the node, a pageArea or pageSet comes before any subform: the
     * node is placed directly on the master page.
     */
    public static boolean isPageSetBeforeParent(final Node node) {
        // The node's own name is not checked, only its ancestors'.
        for (Node n = node == null ? null : node.getParentNode(); n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                switch (n.getNodeName()) {
                    case "pageArea":
                    case "pageSet":
                        return true;
                    case "subform":
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * The sum of the top margins of the subforms above the node.
     */
    public static double getHeirachyMarginTop(final Node node) {
        double sum = 0;
        // A new XBox parses each subform's attributes. For example, top margins 5 and 3 give 8.
        for (Node n = getVisibleParentForm(node); n != null; n = getVisibleParentForm(n)) {
            sum += new XBox(n).getMarginTop();
        }
        return sum;
    }

    /**
     * The sum of the bottom margins of the subforms above the node.
     */
    public static double getHeirachyMarginBottom(final Node node) {
        double sum = 0;
        for (Node n = getVisibleParentForm(node); n != null; n = getVisibleParentForm(n)) {
            sum += new XBox(n).getMarginBottom();
        }
        return sum;
    }

    /**
     * The offset that the margins of the subforms above the node add: x the sum of their left
     * margins, y the sum of their top margins.
     */
    public static XRect getHierachyMarginRect(final Node node) {
        double left = 0;
        double top = 0;
        // One pass sums both margins, the same totals as the two methods above.
        for (Node n = getVisibleParentForm(node); n != null; n = getVisibleParentForm(n)) {
            final XBox box = new XBox(n);
            left += box.getMarginLeft();
            top += box.getMarginTop();
        }
        return new XRect(left, top);
    }
}

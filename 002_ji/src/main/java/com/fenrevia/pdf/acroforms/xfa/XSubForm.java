package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A subform's box together with its page breaks: the older break element (before/after with
 * their targets) and the breakBefore/breakAfter elements (targetType and target).
 */
public class XSubForm extends XBox {

    /** A break element asks for a break before / after this subform. */
    public boolean hasBreak_BreakBefore, hasBreak_BreakAfter;
    /** A breakBefore / breakAfter element is present. */
    public boolean hasBreakBefore, hasBreakAfter;
    /** Targets of the breaks (such as "#pageAreaId"), null when not given. */
    public String beforeTargetStr, afterTargetStr;
    /** targetType of breakBefore/breakAfter ("pageArea", "contentArea", "auto"), null when not given. */
    public String targetType;
    /** "1" when the break starts a new page area even if the current one has room; else null. */
    public String startNew;

    public XSubForm(final Node node) {
        super(node);
        // With a null node every flag stays false and every string null.
        if (node == null) {
            return;
        }
        // Direct children only. When children set the same field, the later one overwrites it, so
        // the last break, breakBefore or breakAfter wins.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element ele = (Element) child;
            switch (child.getNodeName()) {
                case "break":
                    final String before = ele.getAttribute("before");
                    final String after = ele.getAttribute("after");
                    // An absent or "auto" value asks for no forced break.
                    hasBreak_BreakBefore = !before.isEmpty() && !"auto".equals(before);
                    hasBreak_BreakAfter = !after.isEmpty() && !"auto".equals(after);
                    beforeTargetStr = valueOrNull(ele.getAttribute("beforeTarget"));
                    afterTargetStr = valueOrNull(ele.getAttribute("afterTarget"));
                    readStartNew(ele);
                    break;
                case "breakBefore":
                    hasBreakBefore = true;
                    // breakBefore always sets targetType, even to null, over one from an earlier
                    // breakAfter; breakAfter fills it only when still null.
                    targetType = valueOrNull(ele.getAttribute("targetType"));
                    beforeTargetStr = valueOrNull(ele.getAttribute("target"));
                    readStartNew(ele);
                    break;
                case "breakAfter":
                    hasBreakAfter = true;
                    if (targetType == null) {
                        targetType = valueOrNull(ele.getAttribute("targetType"));
                    }
                    // breakAfter never reads startNew.
                    afterTargetStr = valueOrNull(ele.getAttribute("target"));
                    break;
            }
        }
    }

    private void readStartNew(final Element ele) {
        // startNew is only ever set, never cleared, so one startNew="1" on any break or
        // breakBefore sticks.
        if ("1".equals(ele.getAttribute("startNew"))) {
            startNew = "1";
        }
    }

    private static String valueOrNull(final String value) {
        // DOM gives "" for an absent attribute; storing null lets callers test one value.
        return value.isEmpty() ? null : value;
    }
}

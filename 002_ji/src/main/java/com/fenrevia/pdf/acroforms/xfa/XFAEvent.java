package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One event element of the template: its activity and the script that it runs.
 */
public class XFAEvent {

    private final String activity;
    private final String scriptData;

    public XFAEvent(final Element eventEle) {
        // A missing activity attribute gives "", never null.
        activity = eventEle.getAttribute("activity");
        String script = "";
        // Only the first script child element counts; later ones are ignored, and its text joins
        // all descendant text.
        for (Node child = eventEle.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && "script".equals(child.getNodeName())) {
                script = child.getTextContent();
                break;
            }
        }
        scriptData = script;
    }

    /**
     * The activity that fires the event ("initialize", "change", "click", ...).
     */
    public String getActivity() {
        return activity;
    }

    /**
     * The text of the event's script, "" when it has none.
     */
    public String getScriptData() {
        return scriptData;
    }
}

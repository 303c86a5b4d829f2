/*
 * Holds one connection read from XML attributes: its type, the source, destination and
 * presentation ids, a sibling transition id, and the source and destination ordinals. Connections
 * compare by source ordinal, so a list of them sorts into source order.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class Connection implements Comparable<Connection> {

    protected Context context = null;

    String type;
    String srcId;
    String presId;
    String destId;
    String sibId;
    int srcOrd;
    int destOrd;

    public Connection(Context context) {
        this.context = context;
    }

    public void parse(XmlElement elem) {
        type = elem.getAttribute(null, "type", true);
        srcId = elem.getAttribute(null, "srcId", true);
        presId = elem.getAttribute(null, "presId", true);
        destId = elem.getAttribute(null, "destId", true);
        // sibId is read from the sibTransId attribute, not from an attribute named sibId.
        sibId = elem.getAttribute(null, "sibTransId", true);
        // Both ordinals default to -1 when the attribute is absent.
        srcOrd = elem.getIntAttribute(null, "srcOrd", -1);
        destOrd = elem.getIntAttribute(null, "destOrd", -1);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public String getPresId() {
        return presId;
    }

    public void setPresId(String presId) {
        this.presId = presId;
    }

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public int getSrcOrd() {
        return srcOrd;
    }

    public void setSrcOrd(int srcOrd) {
        this.srcOrd = srcOrd;
    }

    public int getDestOrd() {
        return destOrd;
    }

    public void setDestOrd(int destOrd) {
        this.destOrd = destOrd;
    }

    /**
     * Orders by srcOrd ascending and ignores every other field, so two connections with the same
     * srcOrd compare as 0. Example: srcOrd 2 against 5 gives -1. Collections.sort is stable, so
     * ties keep their original list order.
     */
    public int compareTo(Connection connection) {
        if (this.srcOrd == connection.getSrcOrd()) {
            return 0;
        } else if (this.srcOrd < connection.getSrcOrd()) {
            return -1;
        } else {
            return 1;
        }
    }

    public String getSibId() {
        return sibId;
    }
}

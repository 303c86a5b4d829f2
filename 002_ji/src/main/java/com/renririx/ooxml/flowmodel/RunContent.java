/*
 * Pairs a numeric kind, one of the TYPE_ constants, with an untyped payload for one piece of run
 * content, a String in the text case. A separate flag records whether the item is to be ignored,
 * and the constructor normalises one special text value.
 */
package com.renririx.ooxml.flowmodel;

public class RunContent {
    public static final int TYPE_TEXT_STRING = 1;
    public static final int TYPE_CARRIAGE_RETURN = 2;
    public static final int TYPE_PAGE_BREAK = 3;
    public static final int TYPE_TAB_STOP = 4;
    public static final int TYPE_TAB = 5;
    public static final int TYPE_LINE_BREAK = 6;
    public static final int TYPE_FOOTNOTE_REFERENCE = 7;
    public static final int TYPE_ENDNOTE_REFERENCE = 8;
    public static final int TYPE_FOOTNOTE_REF = 9;
    public static final int TYPE_ENDNOTE_REF = 10;
    public static final int TYPE_FIELD_CODE = 11;
    public static final int TYPE_FIELD_FORM_TEXT = 12;
    public static final int TYPE_GRAPHIC_OBJECT = 13;

    private int type;
    private Object content;
    private boolean toBeIgnored = false;

    /**
     * For TYPE_TEXT_STRING the content must be a String, or the cast throws ClassCastException;
     * null or empty text is stored as given. The en space check runs only here, so later calls to
     * setContent or setType bypass it.
     */
    public RunContent(int type, Object content) {
        this.type = type;
        this.content = content;
        if (type == TYPE_TEXT_STRING) {
            String p = (String) content;
            if (p == null || p.length() <= 0)
                return;
            char[] chars = p.toCharArray();
            // a lone en space (U+2002) becomes two regular spaces
            if (chars.length == 1 && chars[0] == 8194) {
                this.content = "  ";
            }
        }
    }

    public int getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    /**
     * Text content is returned as its own string and fails if the content is null. Other known
     * types give the constant's name, and an unknown type gives null.
     */
    @Override
    public String toString() {
        switch (this.getType()) {
        case TYPE_TEXT_STRING:
            return this.content.toString();
        case TYPE_CARRIAGE_RETURN:
            return "TYPE_CARRIAGE_RETURN";
        case TYPE_PAGE_BREAK:
            return "TYPE_PAGE_BREAK";
        case TYPE_TAB_STOP:
            return "TYPE_TAB_STOP";
        case TYPE_TAB:
            return "TYPE_TAB";
        case TYPE_LINE_BREAK:
            return "TYPE_LINE_BREAK";
        case TYPE_FOOTNOTE_REFERENCE:
            return "TYPE_FOOTNOTE_REFERENCE";
        case TYPE_ENDNOTE_REFERENCE:
            return "TYPE_ENDNOTE_REFERENCE";
        case TYPE_FOOTNOTE_REF:
            return "TYPE_FOOTNOTE_REF";
        case TYPE_ENDNOTE_REF:
            return "TYPE_ENDNOTE_REF";
        case TYPE_FIELD_CODE:
            return "TYPE_FIELD_CODE";
        case TYPE_FIELD_FORM_TEXT:
            return "TYPE_FIELD_FORM_TEXT";
        case TYPE_GRAPHIC_OBJECT:
            return "TYPE_GRAPHIC_OBJECT";
        default:
            return null;
        }
    }

    public boolean isToBeIgnored() {
        return toBeIgnored;
    }

    public void setToBeIgnored(boolean toBeIgnored) {
        this.toBeIgnored = toBeIgnored;
    }
}

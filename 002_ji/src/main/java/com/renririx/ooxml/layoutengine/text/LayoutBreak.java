/*
 * Marks a character position where line layout must stop for an inline object, a tab, a new line
 * or a field code, with the related content carried in data.
 */
package com.renririx.ooxml.layoutengine.text;

public class LayoutBreak {

    protected int charPosition = -1;

    protected int breakType = -1;

    protected Object data = null;

    public static final int BREAK_TYPE_INLINE = 1;
    public static final int BREAK_TYPE_TAB = 2;
    public static final int BREAK_TYPE_NEW_LINE = 3;
    public static final int BREAK_TYPE_FIELD_CODE = 4;

    public LayoutBreak (int charPos, int type, Object content) {
        charPosition = charPos;
        breakType = type;
        data = content;
    }
}

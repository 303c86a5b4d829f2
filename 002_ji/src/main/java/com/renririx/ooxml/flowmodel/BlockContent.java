/*
 * Wraps one piece of block-level content together with a type code, paragraph or table, which
 * tells callers how to cast the untyped content. toString names the type and gives "Unknown" for
 * any other code.
 */
package com.renririx.ooxml.flowmodel;

public class BlockContent {

    public static final int TYPE_PARAGRAPH = 1;
    public static final int TYPE_TABLE = 2;

    private int type;
    private Object content;

    public BlockContent(int type, Object content) {
        this.type = type;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        String s = "Unknown";
        switch (type) {
            case TYPE_PARAGRAPH:
                s = "Paragraph";
                break;
            case TYPE_TABLE:
                s = "Table";
                break;
        }
        return "Block Content (" + s + ")";
    }

}

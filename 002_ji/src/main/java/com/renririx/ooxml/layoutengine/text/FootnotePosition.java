/*
 * Pairs a character position in the text with a footnote id.
 */
package com.renririx.ooxml.layoutengine.text;

public class FootnotePosition {
    protected int charPosition = -1;
    protected String id = null;

    public FootnotePosition(int pos, String id) {
        charPosition = pos;
        this.id = id;
    }
}

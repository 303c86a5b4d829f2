/*
 * Holds a location in laid-out content: the drawing surface, the page number, the y positions of
 * the paragraph and the line, and a character x position. All are set once in the constructor and
 * then only read.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.flowmodel.DrawingSurface;

public class PositionInfo {

    private int pageNum;
    private DrawingSurface drawingSurface;
    private float paragraphYLine;
    private float lineYLine;
    private float characterX;

    /**
     * Values are stored as given, without checks.
     */
    public PositionInfo(DrawingSurface drawingSurface, int pageNum, float paragraphYLine, float lineYLine, float characterX) {
        this.drawingSurface = drawingSurface;

        this.paragraphYLine = paragraphYLine;
        this.lineYLine = lineYLine;
        this.pageNum = pageNum;
        this.characterX = characterX;
    }

    public DrawingSurface getDrawingSurface() {
        return drawingSurface;
    }

    public float getParagraphYLine() {
        return paragraphYLine;
    }

    public float getLineYLine() {
        return lineYLine;
    }

    public float getCharacterX() {
        return characterX;
    }

    public int getPageNum() {
        return pageNum;
    }
}

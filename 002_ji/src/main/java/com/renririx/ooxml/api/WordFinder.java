package com.renririx.ooxml.api;

import java.util.ArrayList;

/**
 * Receives the words found on a page, each with the rectangles it covers there.
 */
public interface WordFinder
{
    /**
     * The list is raw, so implementations cast its elements themselves.
     */
    public void wordFound(int pageNum, String word, ArrayList rects);
}

package com.renririx.ooxml.textsearch;

/**
 * A word of a paragraph's text and the indexes of its first and last characters.
 */
public class WordInfo
{
    private String word;
    private int startIndex;
    private int endIndex;

    /**
     * Stored as given; nothing checks the indexes against the word or against each other.
     */
    public WordInfo(String word, int startIndex, int endIndex)
    {
        this.word = word;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getWord()
    {
        return word;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }
}

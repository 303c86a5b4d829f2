package com.renririx.ooxml.wml;

import java.util.ArrayList;

/**
 * A paragraph style: its id, paragraph and run properties (already merged with its base style's),
 * the id of the style it is based on, and the styles based on it, which StyleManager links into a
 * tree.
 */
public class ParagraphStyle
{
    private String name;
    private WmlParagraphProperties paragraphProperties;
    private WmlRunProperties characterProperties;
    private String basedOn;
    private final ArrayList<ParagraphStyle> children = new ArrayList<ParagraphStyle>();

    public ParagraphStyle(String name, WmlParagraphProperties paragraphProperties, WmlRunProperties characterProperties, String basedOn)
    {
        this.name = name;
        this.paragraphProperties = paragraphProperties;
        this.characterProperties = characterProperties;
        this.basedOn = basedOn;
    }

    public String getName()
    {
        return name;
    }

    public WmlParagraphProperties getParagraphProperties()
    {
        return paragraphProperties;
    }

    public WmlRunProperties getCharacterProperties()
    {
        return characterProperties;
    }

    public String getBasedOn()
    {
        return basedOn;
    }

    /** Adds a style based on this one; a style already among the children is not added twice. */
    public void addChild(ParagraphStyle child)
    {
        // Null and the style itself are ignored. contains compares by identity, because this class
        // does not override equals.
        if (child != null && child != this && !children.contains(child))
            children.add(child);
    }

    public int getChildrenNumber()
    {
        return children.size();
    }

    public ParagraphStyle getChild(int index)
    {
        // index must be 0 to getChildrenNumber() - 1, or the list throws.
        return children.get(index);
    }
}

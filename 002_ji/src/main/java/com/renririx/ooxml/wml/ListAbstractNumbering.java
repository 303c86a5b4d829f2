/*
 * Builds an abstract list definition from either a w:abstractNum element or a binary Word list
 * record. Each definition has an id and up to ten numbering levels keyed 0–9. In both
 * constructors, a level whose number falls outside 0–9 is dropped, and a repeated level number
 * replaces the earlier one.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.filters.office2003.word.ListData;
import com.renririx.ooxml.filters.office2003.word.ListLevel;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.filters.office2003.wordMappers.ParagraphPropertiesMapper;
import com.renririx.ooxml.filters.office2003.wordMappers.RunPropertiesMapper;
import com.renririx.xml.XmlElement;

public class ListAbstractNumbering extends com.renririx.ooxml.common.ListAbstractNumbering
{
    /**
     * ListAbstractNumbering
     * 
     * @param element
     */
    public ListAbstractNumbering(XmlElement element)
    {
        // This id becomes the key in ListManager's abstract map, which instances then use to look
        // up their abstract definition.
        this.id = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "abstractNumId", true);          //$NON-NLS-1$

        XmlElement[] lvlMembers = element.getDirectChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "lvl");           //$NON-NLS-1$
        for (int i = 0; i < lvlMembers.length; i++)
        {
            XmlElement lvlMember = lvlMembers[i];
            WmlContext wmlContext = null;
            // XML levels are parsed with a null context.
            ListNumberingLevel level = new ListNumberingLevel(lvlMember, wmlContext);
            int levelNum = level.getNumberingLevel();
            if ((0 <= levelNum) && (levelNum < 10))
            {
                this.levels.put(new Integer(levelNum), level);
            }
        }
    }

    /**
     * 
     * @param num
     * @param listData
     * @param document
     */
    public ListAbstractNumbering(int num, ListData listData, WordDocument document)
    {
        // In the binary path the id is the list's index in the list table, which
        // ListNumberingInstance later recovers with FindIndexbyId.
        this.id = String.valueOf(num);

        for (int i = 0; i < listData.rglvl.length; i++)
        {
            ListLevel listLevel = listData.rglvl[i];

            // Each level's property byte groups are mapped against the document into WML paragraph
            // and run properties.
            WmlParagraphProperties paragraphProps = ParagraphPropertiesMapper.map(document, listLevel.grpprlPapx);
            WmlRunProperties runProps = RunPropertiesMapper.map(document,listLevel.grpprlChpx);

            // The array index i is passed as the level number, and the range check below still
            // applies.
            ListNumberingLevel level = new ListNumberingLevel(i, listLevel, paragraphProps,runProps);
            int levelNum = level.getNumberingLevel();
            if ((0 <= levelNum) && (levelNum < 10))
                this.levels.put(new Integer(levelNum), level);
        }
    }
}

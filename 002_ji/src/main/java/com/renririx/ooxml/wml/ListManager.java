/*
 * Loads list numbering definitions from word/numbering.xml or from binary list tables. Both
 * constructors first build a temporary map of abstract definitions and then resolve each numbering
 * instance against that map, so abstract definitions must be read before instances. Instances are
 * kept by num id. The per-level lookups delegate to the matching instance and return null when the
 * id is unknown.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.filters.office2003.word.ListData;
import com.renririx.ooxml.filters.office2003.word.ListFormatOverride;
import com.renririx.ooxml.filters.office2003.word.ListFormatOverrideTable;
import com.renririx.ooxml.filters.office2003.word.ListTable;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.opc.PackageReader;
import com.renririx.xml.XmlElement;

import java.io.InputStream;
import java.util.HashMap;

public class ListManager
{
    /**
     * Filled only by the constructors; it stays empty when the numbering part is missing or cannot
     * be parsed.
     */
    private final HashMap<String, ListNumberingInstance> numberingInstances = new HashMap<String, ListNumberingInstance>();
    private static String path = "word/numbering.xml";

    private static final String TAG_ABSTRACT_NUM = "abstractNum";
    private static final String TAG_NUM_INSTANCE = "num";

    /**
     * ListManager
     * 
     * @param pkg
     * @param styleManager
     */
    public ListManager(PackageReader pkg, StyleManager styleManager)
    {
        // A missing numbering part is not an error; the manager stays empty and every lookup
        // returns null.
        InputStream numberingStream = pkg.getInputStream(path);
        if(numberingStream==null)
        	return;
        XmlElement numbering = XmlElement.getRootElement(numberingStream);
        if(numbering==null) return;

        HashMap<String, ListAbstractNumbering> abstractNumMap = new HashMap<String,ListAbstractNumbering>();
        XmlElement[] abstractNumMembers;
        // Abstract definitions are read first because each instance constructor looks up its
        // abstract definition in this map.
        abstractNumMembers = numbering.getDirectChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main",TAG_ABSTRACT_NUM);

        for (int i = 0; i < abstractNumMembers.length; i++)
        {
            XmlElement abstractNumMember = abstractNumMembers[i];

            ListAbstractNumbering abstractNum = new ListAbstractNumbering(abstractNumMember);

            String abstractNumId = abstractNum.getId();

            // A repeated abstract id replaces the earlier definition.
            abstractNumMap.put(abstractNumId, abstractNum);
        }
		 
        XmlElement[] instanceMembers;
        instanceMembers = numbering.getDirectChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main",TAG_NUM_INSTANCE);

        for (int i = 0; i < instanceMembers.length; i++)
        {
            XmlElement instanceMember = instanceMembers[i];

            ListNumberingInstance instance = new ListNumberingInstance(instanceMember,abstractNumMap);

            String id = instance.getId();

            // A repeated numId replaces the earlier instance.
            this.numberingInstances.put(id, instance);
        }
    }

    /**
     * ListManager
     * 
     * @param listTable
     * @param listOverrideTable
     * @param document
     */
    public ListManager(ListTable listTable, ListFormatOverrideTable listOverrideTable, WordDocument document)
    {
        // Binary abstract ids are the table indexes as strings: "0", "1" and so on.
        HashMap<String,ListAbstractNumbering> abstractNumMap = new HashMap<String,ListAbstractNumbering>();
        for(int i=0;i<listTable.size();i++)
        {
            ListData listData = (ListData) listTable.get(i);

            ListAbstractNumbering abstractNum = new ListAbstractNumbering(i, listData, document);

            String abstractNumId = abstractNum.getId();

            abstractNumMap.put(abstractNumId, abstractNum);
        }
        
        for(int i=0;i<listOverrideTable.size();i++)
        {
            ListFormatOverride listOverride = (ListFormatOverride) listOverrideTable.get(i);
            // Binary instance ids are 1-based: the first override gets id "1", while abstract ids
            // start at "0".
            int itemId = i+1;

            ListNumberingInstance instance = new ListNumberingInstance(listTable, itemId,listOverride,abstractNumMap);

            String id = instance.getId();

            this.numberingInstances.put(id, instance);
        }
    }
    
    /**
     * getRunProperties
     * 
     * @param numId
     * @param level
     * @return
     */
    public RunProperties getRunProperties(String numId, int level)
    {
        // Returns null for an unknown numId; otherwise the instance resolves the level.
        ListNumberingInstance instance = this.numberingInstances.get(numId);
        if(instance==null)
            return null;

        RunProperties runProps = instance.getRunProperties(level);

        return runProps;
    }
    
    /**
     * getParagraphProperties
     * 
     * @param numId
     * @param level
     * @return
     */
    public ParagraphProperties getParagraphProperties(String numId, int level)
    {
        ListNumberingInstance instance = this.numberingInstances.get(numId);
        if(instance==null)
            return null;

        ParagraphProperties paragraphProps = instance.getParagraphProperties(level);

        return paragraphProps;
    }

    /**
     * getListNumberingText
     * 
     * @param numId
     * @param level
     * @param isWordMl
     * @return
     */
    public ListNumberingText getListNumberingText(String numId, int level, boolean isWordMl)
    {
        ListNumberingInstance instance = this.numberingInstances.get(numId);
        if(instance==null)
            return null;

        // The WordML flag is passed through unchanged to the instance.
        return instance.getListNumberingText(level, isWordMl);
    }

    /**
     * getListNumberingClone
     * 
     * @param numId
     * @return
     */
    public ListNumberingInstance getListNumberingClone(String numId)
    {
        // Returns a clone of the stored instance, or null for an unknown id; if cloning throws,
        // the stored instance itself is returned.
        ListNumberingInstance instance = null;
        if (this.numberingInstances != null)
        {
            instance = this.numberingInstances.get(numId);
            try
            {
                if(instance!=null)
                    instance = (ListNumberingInstance)instance.clone();
            }
            catch (CloneNotSupportedException ex)
            {
            	// do nothing
            }
        }
        
        return instance;
    }
}

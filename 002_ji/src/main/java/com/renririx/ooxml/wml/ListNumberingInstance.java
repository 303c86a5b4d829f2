/*
 * Links a numbering instance to its abstract definition and prepares its ten per-level counters.
 * The XML constructor reads the numId, the abstractNumId reference and any lvlOverride levels. The
 * binary constructor uses the override's 1-based position as its id and finds the abstract
 * definition by matching the list id to a table index.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.filters.office2003.word.ListData;
import com.renririx.ooxml.filters.office2003.word.ListFormatOverride;
import com.renririx.ooxml.filters.office2003.word.ListTable;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ListNumberingInstance extends com.renririx.ooxml.common.ListNumberingInstance
{
    /**
     * ListNumberingInstance
     * 
     * @param element
     * @param abstractNumMap
     */
    public ListNumberingInstance(XmlElement element, HashMap<String,ListAbstractNumbering> abstractNumMap)
    {
        super();
        
        // This numId is the key under which ListManager stores the instance.
        this.id = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "numId", true);     //$NON-NLS-1$

        XmlElement abstractNumIdElem = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "abstractNumId");       //$NON-NLS-1$
        if(abstractNumIdElem!=null)
        {
            this.abstractNumId = abstractNumIdElem.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);     //$NON-NLS-1$
            // An abstractNumId with no entry in the map leaves abstractNum null, and the counter
            // setup below is then skipped.
            this.abstractNum = abstractNumMap.get(this.abstractNumId);
        }
        
        XmlElement lvlOverrideElem = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "lvlOverride");       //$NON-NLS-1$
        // Override elements are visited as siblings; only those containing a lvl child add an
        // override level, and levels outside 0–9 are dropped.
        while(lvlOverrideElem!=null)
        {
            XmlElement lvlMember = lvlOverrideElem.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "lvl");       //$NON-NLS-1$
            if(lvlMember!=null)
            {
                WmlContext wmlContext = null;
                ListNumberingLevel level = new ListNumberingLevel(lvlMember, wmlContext);
                int levelNum = level.getNumberingLevel();
                if ((0 <= levelNum) && (levelNum < 10))
                {
                    this.overrideLevels.put(new Integer(levelNum), level);
                }
            }

            lvlOverrideElem = lvlOverrideElem.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "lvlOverride");       //$NON-NLS-1$
        }
        
        if(this.abstractNum != null)
        {
            // Every counter is set to one below its level's start number, so the first increment
            // yields that start.
            Iterator itr = this.abstractNum.getLevels().values().iterator();
            while(itr.hasNext())
            {
                ListNumberingLevel level = (ListNumberingLevel)itr.next();
                // Start numbers come from the abstract levels only; override levels do not change
                // these counters here.
                this.levelCounters[level.getNumberingLevel()] = level.getStartingNumber() -1;
            }
        }
    }
    
    /**
     * ListNumberingInstance
     * 
     * @param listTable
     * @param lsid
     * @param listOverride
     * @param abstractNumMap
     */
    public ListNumberingInstance(ListTable listTable, int lsid, ListFormatOverride listOverride, HashMap<String,ListAbstractNumbering> abstractNumMap)
    {
        super();
        
        this.id = String.valueOf(lsid);
        
        // Binary abstract ids are table indexes, so the index of the list whose lsid matches
        // becomes the map key; no match gives "-1" and a null abstractNum.
        this.abstractNumId = String.valueOf(FindIndexbyId(listTable, listOverride.lsid));
        this.abstractNum = abstractNumMap.get(this.abstractNumId);
        
        // Here all ten counters start at 0, unlike the XML constructor, which derives them from
        // start numbers.
        for(int j=0; j<10;j++)
        {
            this.levelCounters[j] = 0;
        }
    }

    /**
     * FindIndexbyId
     * 
     * @param list
     * @param id
     * @return
     */
    public static int FindIndexbyId(ArrayList list, int id)
    {
        // Linear search that returns the first matching index, or -1 when no list matches; every
        // element is cast to ListData.
        int listIndex = -1;
        for(int i=0; i<list.size(); i++)
        {
            if(((ListData)list.get(i)).lsid == id)
            {
                listIndex = i;
                break;
            }
        }
        return listIndex;
    }
}

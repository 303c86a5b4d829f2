/*
 * Turns the paragraph and character runs of a TextRunStyleAtom into property objects, each paired
 * with its run length, so callers can step through text run by run.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.CharacterRun;
import com.renririx.ooxml.filters.office2003.ppt.ParagraphRun;
import com.renririx.ooxml.filters.office2003.ppt.TextRunStyleAtom;

import java.util.ArrayList;

public class PptDirectTextStyle {
    /**
     * Parallel lists: entry i of pProps goes with the Integer at i in pPropsLength, and likewise
     * rProps with rPropsLength. Each pair stays the same size because both lists are filled
     * together.
     */
    private ArrayList pProps, pPropsLength, rProps, rPropsLength;

    public PptDirectTextStyle(TextRunStyleAtom atom, PptContext context) {
        pProps = new ArrayList();
        pPropsLength = new ArrayList();
        rProps = new ArrayList();
        rPropsLength = new ArrayList();
        // A null atom leaves all four lists empty, so the getters never return null.
        if (atom == null) {
            return;
        }
        for (int i = 0; i < atom.PRuns.size(); i++) {
            ParagraphRun pr2 = (ParagraphRun) atom.PRuns.get(i);
            PptParagraphProperties pp2 = new PptParagraphProperties(pr2, context);
            pProps.add(pp2);
            pPropsLength.add(new Integer(pr2.Length));
        }
        for (int i = 0; i < atom.CRuns.size(); i++) {
            CharacterRun cr = (CharacterRun) atom.CRuns.get(i);
            PptRunProperties rp2 = new PptRunProperties(cr , context);
            rProps.add(rp2);
            rPropsLength.add(new Integer(cr.Length));
        }

    }

    /**
     * @return the pProps
     */
    public ArrayList getpProps() {
        return pProps;
    }

    /**
     * @return the pPropsLength
     */
    public ArrayList getpPropsLength() {
        return pPropsLength;
    }

    /**
     * @return the rProps
     */
    public ArrayList getrProps() {
        return rProps;
    }

    /**
     * @return the rPropsLength
     */
    public ArrayList getrPropsLength() {
        return rPropsLength;
    }
}

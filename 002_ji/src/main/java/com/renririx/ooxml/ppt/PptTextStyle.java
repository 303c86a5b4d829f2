package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.CharacterRun;
import com.renririx.ooxml.filters.office2003.ppt.ParagraphRun;
import com.renririx.ooxml.filters.office2003.ppt.TextMasterStyleAtom;

import java.awt.Color;

/**
 * a PptTextStyle contains how text should be layed out 5 level of paragraphs
 * */
public class PptTextStyle {
    /**
     * Five slots, one per paragraph indent level; index 0 is level 1, so getters take 1 to 5 and
     * subtract one.
     */
    private PptParagraphProperties[] pProps = new PptParagraphProperties[5];
    private PptRunProperties[] rProps = new PptRunProperties[5];

    /**
     * constructor
     * @param tmsa TextMasterStyleAtom
     * @param otherStyle an inherited lower styled PptTextStyle 
     * @param ppc 
     * */
    public PptTextStyle(TextMasterStyleAtom tmsa, PptTextStyle otherStyle, PptContext ppc) {
        /* parsing 5 levels of paragraphs - no values if otherStyle is null */
        for (int i = 0; i < 5; i++) {
            // Every level gets an empty object even without an inherited style, so parse can copy
            // into any slot without null checks.
            pProps[i] = new PptParagraphProperties();
            rProps[i] = new PptRunProperties();

            if (otherStyle != null) {
                // Getters are 1-based, hence i + 1; the inherited level i + 1 seeds this style's
                // level at the same depth.
                PptParagraphProperties otherParaProp = otherStyle.getPProps(i + 1);
                pProps[i].copyProperties(otherParaProp, true);
                PptRunProperties otherRunProp = otherStyle.getRProps(i + 1);
                rProps[i].copyProperties(otherRunProp, true);
            }
        }
        // Parsing runs after inheritance so values from the atom are copied over the inherited
        // ones.
        parse(tmsa, ppc);
    }

    /**
     * get paragraph properties for an specific level
     * @param level
     * @return PptParagraphProperties paragraph properties
     * */
    public PptParagraphProperties getPProps(int level) {
        // Levels outside 1 to 5 return null rather than throwing, so callers must check the
        // result.
        int i = level - 1;
        if (0 <= i && i <= 4) {
            return pProps[i];
        } else {
            return null;
        }
    }

    /**
     * get run properties for an specific level
     * @param level
     * @return PptRunProperties run properties
     * */
    public PptRunProperties getRProps(int level) {
        int i = level - 1;
        if (0 <= i && i <= 4) {
            return rProps[i];
        } else {
            return null;
        }
    }

    /**
     * parse TextMasterStyleAtom to get paragraph and run properties
     * */
    private void parse(TextMasterStyleAtom tmsa, PptContext ppc) {
        // run properties
        int fontSize = -1;
        // Null and the -1 values below mark "not set" before the first level is read.
        Color color = null;
        String asciiFontName = null;
        String highAnsiFontName = null;

        // paragraph properties
        float spacingBefore = -1.0f;
        float spacingBeforeFactor = -1.0f;
        float spacingAfter = -1.0f;
        float spacingAfterFactor = -1.0f;
        // Like the spacing fields, -1 stands for "not set" at the start.
        int hasBullet = -1;

        /* set # of level */
        int level = tmsa.IndentLevelCount;

        /* parsing each indent level of paragraphs */
        for (int i = 0; i < tmsa.IndentLevelCount; i++) {
            /* apply temp paragraph property - this should be done before parsing levels */
            PptParagraphProperties tempParaProp = new PptParagraphProperties();
            // Values carried from the previous level are applied first, so a level inherits
            // whatever its parent level ended with; level 1 starts from the -1 markers.
            tempParaProp.setSpacingBefore(spacingBefore);
            tempParaProp.setSpacingBeforeFactor(spacingBeforeFactor);
            tempParaProp.setSpacingAfter(spacingAfter);
            tempParaProp.setSpacingAfterFactor(spacingAfterFactor);
            tempParaProp.setHasBullet(hasBullet);
            pProps[i].copyProperties(tempParaProp, true);

            /* apply paragraph property */
            ParagraphRun paraRun = (ParagraphRun) tmsa.PRuns.get(i);
            PptParagraphProperties paraProp = new PptParagraphProperties(paraRun, ppc);
            // Applied after the carried values so the level's own run settings take precedence.
            pProps[i].copyProperties(paraProp, true);

            /* update temp paragraph property */
            spacingBefore = pProps[i].getSpacingBefore();
            spacingBeforeFactor = pProps[i].getSpacingBeforeFactor();
            spacingAfter = pProps[i].getSpacingAfter();
            spacingAfterFactor = pProps[i].getSpacingAfterFactor();
            hasBullet = pProps[i].getHasBullet();

            PptRunProperties tempRunProp = new PptRunProperties();
            tempRunProp.setFontSize(fontSize);
            tempRunProp.setColor(color);
            tempRunProp.setAsciiFontName(asciiFontName);
            tempRunProp.setHighAnsiFontName(highAnsiFontName);
            // Same carry-forward as for paragraphs: the previous level's run values are seeded
            // before this level's own.
            rProps[i].copyProperties(tempRunProp, true);

            /* apply run property */
            CharacterRun charRun = (CharacterRun) tmsa.CRuns.get(i);
            PptRunProperties runProp = new PptRunProperties(charRun, ppc);
            rProps[i].copyProperties(runProp, true);

            /* update temp run property */
            fontSize = rProps[i].getFontSize();
            color = rProps[i].getColor();
            asciiFontName = rProps[i].getAsciiFontName();
            highAnsiFontName = rProps[i].getHighAnsiFontName();
        }
    }
}

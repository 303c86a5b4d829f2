/*
 * Wraps a WordprocessingML simple field element: the constructor keeps its instr attribute as the
 * field code and turns each direct w:r child into a WmlRun, so getCurrentResult holds the runs
 * already stored inside the field. The static checks decide whether a field code can be handled.
 * isFieldSupported rejects null, then accepts the code when any space-separated token names either
 * a computed value, such as a page count or table of contents, or a document property, such as
 * title or author. These checks use no instance state.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class SimpleField {
    /**
     * Document property names; isDocPropertyField lowercases each token and compares with equals,
     * so these must stay lowercase to ever match.
     */
    public static final String FIELD_TITLE="title";
    public static final String FIELD_SUBJECT="subject";
    public static final String FIELD_CREATE_DATE="createdate";
    public static final String FIELD_COMPANY="company";
    public static final String FIELD_SAVE_DATE="savedate";
    public static final String FIELD_CREATION_TIME="creatim";
    public static final String FIELD_REVISION_TIME="revtim";
    public static final String FIELD_PRINT_TIME="printim";
    public static final String FIELD_DATE="date";
    public static final String FIELD_AUTHOR="author";
    public static final String FIELD_KEYWORDS="keywords";
    public static final String FIELD_MANAGER="manager";
    public static final String FIELD_OPERATOR="operator";
    public static final String FIELD_CATEGORY="category";
    public static final String FIELD_COMMENT="comment";
    public static final String FIELD_VERSION_NO="version";

    /**
     * Computed-value names; isComputeValueField compares ignoring case, so the mixed-case
     * TocPageNum and TocNumbering below still match tokens such as tocpagenum.
     */
    public static final String FIELD_TOC="toc";
    public static final String FIELD_PAGE="page";
    public static final String FIELD_NUM_PAGES="numpages";
    public static final String FIELD_SECTION_PAGES="sectionpages";

    public static final String FIELD_TOC_PAGE_NUM="TocPageNum";
    public static final String FIELD_TOC_NUMBERING="TocNumbering";


    private String code;

    /**
     * Runs found directly under the field element, in document order; getCurrentResult hands out
     * this same list, so a caller's changes to it are seen here.
     */
    private ArrayList<WmlRun> currentResult=new ArrayList<WmlRun>();

     public SimpleField(XmlElement simpleFieldEl, WmlContext context, WmlRunProperties defaultRunProps){
        this.code= simpleFieldEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "instr", true);

        XmlElement[] runs= simpleFieldEl.getDirectChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");

        for(int i=0; i<runs.length; i++){
            currentResult.add(new WmlRun(runs[i], context, defaultRunProps));
        }

    }

    public String getCode() {
        return code;
    }

    public ArrayList<WmlRun> getCurrentResult() {
        return currentResult;
    }

    /**
     * Null yields false before anything is split, which the two helpers need since they call split
     * on the code directly.
     */
    public static boolean isFieldSupported(String fieldCode) {
        if (fieldCode == null)
            return false;
        if (isComputeValueField(fieldCode))
            return true;
        if (isDocPropertyField(fieldCode))
            return true;

        return false;
    }

    public static boolean isDocPropertyField(String fieldCode) {
        // Splitting on a single space counts any token anywhere in the code, not only the first,
        // and extra spaces leave empty tokens that match nothing; e.g. "DOCPROPERTY  Title" gives
        // "DOCPROPERTY", "", "Title", and "title" matches.
        String[] instrs=fieldCode.split(" ");
        if(instrs.length>0){
            for(int i=0; i<instrs.length; i++){
                String instr=instrs[i].toLowerCase();
                if(instr.equals(FIELD_TITLE))
                    return true;
                if(instr.equals(FIELD_SUBJECT))
                    return true;
                if(instr.equals(FIELD_CREATE_DATE))
                    return true;
                if(instr.equals(FIELD_COMPANY))
                    return true;
                if(instr.equals(FIELD_SAVE_DATE))
                    return true;
                if(instr.equals(FIELD_DATE))
                    return true;
                if(instr.equals(FIELD_AUTHOR))
                    return true;
                if(instr.equals(FIELD_KEYWORDS))
                    return true;
                if(instr.equals(FIELD_MANAGER))
                    return true;
                if(instr.equals(FIELD_CATEGORY))
                    return true;
                if(instr.equals(FIELD_COMMENT))
                    return true;
                if(instr.equals(FIELD_VERSION_NO))
                    return true;
                if(instr.equals(FIELD_CREATION_TIME))
                    return true;
                if(instr.equals(FIELD_REVISION_TIME))
                    return true;
                if(instr.equals(FIELD_PRINT_TIME))
                    return true;
                if(instr.equals(FIELD_OPERATOR))
                    return true;
            }
        }

        return false;
    }

    /**
     * Same token scan as isDocPropertyField but with the computed-value names; a code such as
     * "NUMPAGES" returns true on its first token.
     */
    private static boolean isComputeValueField(String fieldCode) {

        String[] instrs=fieldCode.split(" ");
        if(instrs.length>0){
            for(int i=0;i<instrs.length; i++){
                String instr=instrs[i].toLowerCase();
                if(instr.equalsIgnoreCase(FIELD_TOC))
                    return true;
                if(instr.equalsIgnoreCase(FIELD_PAGE))
                    return true;
                if(instr.equalsIgnoreCase(FIELD_NUM_PAGES))
                    return true;
                if(instr.equalsIgnoreCase(FIELD_SECTION_PAGES))
                    return true;
                if(instr.equalsIgnoreCase(FIELD_TOC_PAGE_NUM))
                    return true;
                if(instr.equalsIgnoreCase(FIELD_TOC_NUMBERING))
                    return true;
            }
        }
        return false;
    }


}

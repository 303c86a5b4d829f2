/*
 * Reads a WordprocessingML structured document tag: the constructor takes the direct children of
 * its sdtContent child as the tag's content and, when the sdtPr, docPartObj and docPartGallery
 * chain is present, the gallery's val attribute. Both values are set only at construction and are
 * read back through the getters.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

public class StructuredTag {

    private static final String TAG_SDT_CONTENT="sdtContent";
    private static final String TAG_SDT_PROPERTIES="sdtPr";
    private static final String TAG_SDT_DOC_PART="docPartObj";
    private static final String TAG_SDT_DOC_PART_GALLERY="docPartGallery";

    /**
     * Stays null unless every element along sdtPr, docPartObj and docPartGallery exists.
     */
    private String gallery;

    /**
     * Starts as an empty array, so callers get zero elements rather than null when the tag has no
     * sdtContent.
     */
    private XmlElement[] contentElements=new XmlElement[0];

    public StructuredTag(XmlElement tagEl){
        XmlElement sdtCont=tagEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_SDT_CONTENT);
        if(sdtCont!=null){
            this.contentElements=sdtCont.getDirectChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }


        XmlElement sdtPr=tagEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_SDT_PROPERTIES);
        if (sdtPr!=null){
            XmlElement docPartObj=sdtPr.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_SDT_DOC_PART);
            if (docPartObj!=null){
                XmlElement galleryEl=docPartObj.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_SDT_DOC_PART_GALLERY);
                if (galleryEl!=null){
                    this.gallery=galleryEl.
                            getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
                }
            }
        }
    }

    public XmlElement[] getContentElements() {
        return contentElements;
    }

    public String getGallery() {
        return gallery;
    }
}

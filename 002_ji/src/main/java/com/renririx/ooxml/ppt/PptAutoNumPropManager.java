/*
 * Indexes auto-numbering properties from a PowerPoint document by slide id and text type. The
 * constructor walks every List in the document record down through ProgTags, ProgBinaryTag and
 * ProgBinaryTagDataBlob to each OutlineTextProps9Container. A container holding both a
 * StyleTextProp9Atom and an OutlineTextPropsHeader9Atom stores its runs, one PptAutoNumProp each,
 * under the header's "slideId:txType" key. Callers then query by slide id and text type, or wrap a
 * StyleTextProp9Atom directly without storing it.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.List;
import com.renririx.ooxml.filters.office2003.ppt.OutlineTextProps9Container;
import com.renririx.ooxml.filters.office2003.ppt.OutlineTextPropsHeader9Atom;
import com.renririx.ooxml.filters.office2003.ppt.ParagraphRun9;
import com.renririx.ooxml.filters.office2003.ppt.PowerpointDocument;
import com.renririx.ooxml.filters.office2003.ppt.ProgBinaryTag;
import com.renririx.ooxml.filters.office2003.ppt.ProgBinaryTagDataBlob;
import com.renririx.ooxml.filters.office2003.ppt.ProgTags;
import com.renririx.ooxml.filters.office2003.ppt.StyleTextProp9Atom;

import java.util.ArrayList;
import java.util.HashMap;

public class PptAutoNumPropManager {
    /**
     * Maps a String key from getHash to an ArrayList of PptAutoNumProp, and is filled only during
     * construction.
     */
    protected HashMap props;

    public PptAutoNumPropManager(PowerpointDocument powerpointDocument) {
        props = new HashMap();
        start(powerpointDocument);
    }

    /**
     * False both when nothing is stored for the pair and when no stored entry has the auto-number
     * flag set.
     */
    public boolean hasAutoNumProps(int slideId, int txType) {
        ArrayList list = getProps(slideId, txType);
        if (list == null) return false;
        for (int i = 0; i < list.size(); i++) {
            if (((PptAutoNumProp) list.get(i)).isAutoNumber()) return true;
        }
        return false;
    }

    public ArrayList getProps(int slideId, int txType) {
        String hash = getHash(slideId, txType);
        // Null when no container registered this pair.
        return (ArrayList) props.get(hash);
    }

    public ArrayList getProps(StyleTextProp9Atom atom) {
        ArrayList paragraphsProps9 = atom.P9Runs;
        // A null run list gives null rather than an empty list, which processTextProps9 treats as
        // nothing to store.
        if (paragraphsProps9 == null) return null;
        ArrayList ret = new ArrayList();
        for (int i = 0; i < paragraphsProps9.size(); i++) {
            ret.add(new PptAutoNumProp(
                    (ParagraphRun9) paragraphsProps9.get(i)));
        }
        return ret;        
    }

    private void processTextProps9(OutlineTextProps9Container container) {
        StyleTextProp9Atom tp9 = container
                .FirstChildWithType(StyleTextProp9Atom.class);
        if (tp9 == null) {
            return;
        }
        ArrayList list = getProps(tp9);
        if (list == null) return;

        OutlineTextPropsHeader9Atom header = container
                .FirstChildWithType(OutlineTextPropsHeader9Atom.class);
        if (header == null) {
            return;
        }
        // A later container with the same key replaces the earlier list.
        String hash = getHash(header.slideIdRef, header.txType);
        props.put(hash, list);

    }

    /**
     * Slide id 256 with text type 1 gives "256:1".
     */
    private String getHash(int slideId, int txType) {
        return new Integer(slideId).toString() + ":"
                + new Integer(txType).toString();
    }

    private void start(PowerpointDocument powerpointDocument) {

        ArrayList ppdocs = powerpointDocument.DocumentRecord
                .AllChildrenWithType(List.class);
        for (int i = 0; i < ppdocs.size(); i++) {
            ArrayList programmableTags = ((List) (ppdocs.get(i)))
                    .AllChildrenWithType(ProgTags.class);
            for (int j = 0; j < programmableTags.size(); j++) {
                ArrayList programmableTag = ((ProgTags) (programmableTags
                        .get(j))).AllChildrenWithType(ProgBinaryTag.class);
                for (int k = 0; k < programmableTag.size(); k++) {
                    ArrayList pbd = ((ProgBinaryTag) (programmableTag
                            .get(k))).AllChildrenWithType(ProgBinaryTagDataBlob.class);
                    for (int l = 0; l < pbd.size(); l++) {
                        // This local list shadows the props field, while processTextProps9 still
                        // writes into the field.
                        ArrayList props = ((ProgBinaryTagDataBlob) (pbd.get(l))).AllChildrenWithType(OutlineTextProps9Container.class);
                        for (int m = 0; m < props.size(); m++) {
                            OutlineTextProps9Container otpc = (OutlineTextProps9Container) props.get(m);
                            processTextProps9(otpc);
                        }
                    }
                }
            }
        }
	}
}

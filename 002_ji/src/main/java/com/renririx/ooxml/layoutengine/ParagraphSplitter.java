/*
 * Builds a new paragraph from what follows a raw text offset in another one, keeping its paragraph
 * properties. It walks the runs and their content in order with a running character count; once
 * the count reaches the offset, every later content item and run goes into the result.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.flowmodel.NotesData;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.layoutengine.text.InlineHelper;

public class ParagraphSplitter {

    public static Paragraph splitByIndex(Paragraph paragraph, int rawTextLen) {
        Paragraph retParagraph = new Paragraph();
        retParagraph.setProps(paragraph.getProps());
        int currTextLen = 0;
        for (int i = 0; i < paragraph.getRuns().size(); i++) {
            Run run = paragraph.getRuns().get(i);
            if (run == null) {
                continue;
            }
            // Once the offset has been reached, the remaining runs go in whole; an offset of 0 or
            // less keeps every non-null run.
            if (rawTextLen <= currTextLen) {
                retParagraph.add2Runs(run);
                continue;
            }
            RunProperties props = run.getProps();
            Run wRun = new Run();
            wRun.setProps(props);
            for (int j = 0; j < run.getContent().size(); j++) {
                RunContent content = run.getContent().get(j);
                if (content == null) {
                    continue;
                }
                if (rawTextLen <= currTextLen) {
                    wRun.addContent(content);
                    continue;
                }
                // The item that brings the count up to the offset is counted but not copied: with
                // text runs "abc" and "de" and an offset of 3, "abc" is dropped and only "de" is
                // kept.
                int contentType = content.getType();
                int strLen = 0;
                if (contentType == 1) {
                    if (content.getContent() != null) {
                        strLen = ((String) content.getContent()).length();
                        if (strLen > 0) {
                            currTextLen += strLen;
                        }
                    }
                } else if (contentType == 7
                        || contentType == 9
                        || contentType == 8
                        || contentType == 10) {
                    // note references count with their reference text
                    strLen = ((NotesData) content.getContent()).getRefText().length();
                    if (strLen > 0) {
                        currTextLen += strLen;
                    }
                } else if (InlineHelper.isInline(content)) {
                    // Inline content and types 5, 6 and 11 each count as one character, and any
                    // other type adds nothing.
                    currTextLen++;
                } else if (contentType == 5) {
                    ++currTextLen;
                } else if (contentType == 6) {
                    ++currTextLen;
                } else if (contentType == 11) {
                    ++currTextLen;
                }
            }
            // A partly consumed run is added only if its copy got content, so runs used up before
            // the offset leave nothing behind.
            if (rawTextLen <= currTextLen && 0 < wRun.getContent().size()) {
                retParagraph.add2Runs(wRun);
            }
        }
        return retParagraph;
    }
}

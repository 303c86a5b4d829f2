/*
 * Returns a new paragraph for each input paragraph with the same properties and list numbering
 * text. Each run that starts with non-empty text content is replaced by the pieces RunSplitter
 * makes from it. Runs with no content, non-text first content, or one empty-string content are
 * added unchanged.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;

import java.util.ArrayList;

public class StoryRunSpllitter {
    /**
     * The output keeps the input order, one new paragraph for each input paragraph; the input
     * paragraphs are not modified.
     */
    public static ArrayList<Paragraph> SplitParagraphs(ArrayList<Paragraph> paragraphs) {
        ArrayList<Paragraph> splittedParagraphs = new ArrayList<Paragraph>();
        for (int i = 0; i < paragraphs.size(); i++) {
            splittedParagraphs.add(processPragraph(paragraphs.get(i)));
        }

        return splittedParagraphs;
    }

    private static Paragraph processPragraph(Paragraph pp) {
        Paragraph newP = null;
        // The new paragraph matches the source's subclass, as RunSplitter does for runs.
        if (pp instanceof com.renririx.ooxml.dml.Paragraph)
            newP = new com.renririx.ooxml.dml.Paragraph();
        else
            newP = new Paragraph();
        newP.setProps(pp.getProps());
        newP.setListNumberingText(pp.getListNumberingText());
        for (int i = 0; i < pp.getRuns().size(); i++) {
            Run run = pp.getRuns().get(i);
            //A run can have zero content elements, such runs are kept as they are
            if (run.getContent().size() == 0) {
                newP.addRun(run);
            } else if (run.getContent().get(0).getType() != RunContent.TYPE_TEXT_STRING) {
                newP.addRun(run);
            } else {
                // A run whose only content is an empty string is kept unchanged instead of being
                // split.
                if (run.getContent().size() == 1 && ((String) (run.getContent().get(0)).getContent()).equals("")) {
                    newP.addRun(run);
                } else {
                    // The split pieces are added in order where the original run stood.
                    ArrayList splittedRuns = RunSplitter.splitRun(run);
                    for (int j = 0; j < splittedRuns.size(); j++) {
                        newP.addRun((Run) splittedRuns.get(j));
                    }
                }
            }
        }
        return newP;
    }
}

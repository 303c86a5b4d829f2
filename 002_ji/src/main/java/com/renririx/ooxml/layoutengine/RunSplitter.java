/*
 * Breaks a run's text into a list of runs with the same properties. Pieces that are a single tab
 * or carriage return become tab or line-break runs, and every other piece becomes a text run. The
 * new runs are the same run subclass as the source.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.filters.office2003.common.SpecialCharacters;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;

import java.util.ArrayList;

/**
 * Splits a Run at each occurance of a special characeter. Tab and carriage return characters
 * become runs of their own, the remaining pieces become text runs.
 *
 */
public class RunSplitter {
    /**
     * Returns a raw list of Run objects, in the order of the pieces returned by
     * SpecialCharacters.split.
     */
    static ArrayList splitRun(Run run) {
        ArrayList result = new ArrayList();
        RunProperties props = run.getProps();
        char[] arr;
        //If there is no character, create a character array with 0 elements and proceed
        if (run.getContent().size() == 0
                || null == run.getContent().get(0).getContent()
                || null == run.getContent().get(0).getContent().toString()
                || 0 == run.getContent().get(0).getContent().toString().length()) {
            arr = new char[0];
        } else {
            // Only the first content element of the run is read; any further content is not used.
            arr = run.getContent().get(0).getContent().toString().toCharArray();
        }
        // The characters are boxed into a list because SpecialCharacters.split works on a list of
        // Character objects.
        ArrayList charArrayList = new ArrayList();
        for (int i = 0; i < arr.length; i++) {
            charArrayList.add(new Character(arr[i]));
        }
        ArrayList list = SpecialCharacters.split(charArrayList);

        for (int i = 0; i < list.size(); i++) {
            ArrayList a = (ArrayList) list.get(i);
            // Only pieces of exactly one character are checked for tab or carriage return; longer
            // pieces always become text.
            if (a.size() == 1) {
                char c = ((Character) a.get(0)).charValue();
                if (c == '\t') {
                    Run newRun = null;
                    // A DML run yields a DML run so callers that check the subclass keep working.
                    if (run instanceof com.renririx.ooxml.dml.Run) {
                        newRun = new com.renririx.ooxml.dml.Run();
                    } else {
                        newRun = new Run();
                    }
                    newRun.addContent(new RunContent(RunContent.TYPE_TAB, null));
                    newRun.setProps(props);
                    result.add(newRun);
                }
                else if (c == '\r') {
                    Run newRun = null;
                    if (run instanceof com.renririx.ooxml.dml.Run) {
                        newRun = new com.renririx.ooxml.dml.Run();
                    } else {
                        newRun = new Run();
                    }
                    newRun.addContent(new RunContent(RunContent.TYPE_LINE_BREAK, null));
                    newRun.setProps(props);
                    result.add(newRun);
                }
                else {
                    // A single ordinary character still becomes a one-character text run.
                    CreateNormalRun(run, result, props, list, i);
                }
            } else {
                CreateNormalRun(run, result, props, list, i);
            }
        }
        return result;
    }

    /**
     * Appends a text run made from piece i of the list, with the source run's subclass and
     * properties.
     */
    private static void CreateNormalRun(Run run, ArrayList result, RunProperties props, ArrayList list, int i) {
        Run newRun = null;
        if (run instanceof com.renririx.ooxml.dml.Run) {
            newRun = new com.renririx.ooxml.dml.Run();
        } else {
            newRun = new Run();
        }
        String str = arrayListToString((ArrayList) list.get(i));
        newRun.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, str));
        newRun.setProps(props);
        result.add(newRun);
    }

    /**
     * Joins a list of Character objects into a String; any other element type causes a
     * ClassCastException.
     */
    public static String arrayListToString(ArrayList list) {
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            strBuffer.append("" + ((Character) list.get(i)).charValue());
        }
        return strBuffer.toString();
    }

}

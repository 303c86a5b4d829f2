/*
 * Groups one run's formatting with its ordered content items. addContent appends, setContent
 * replaces the list outright, and removeEmptyContent filters out null items. props starts null, so
 * callers reading formatting must allow for it being unset.
 */
package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

public class Run {

    protected RunProperties props = null;

    protected ArrayList<RunContent> content = new ArrayList<RunContent>();

    protected boolean addedByCode = false;

    public RunProperties getProps() {
        return props;
    }

    public ArrayList<RunContent> getContent() {
        return content;
    }

    public void setProps(RunProperties props) {
        this.props = props;
    }

    public void setContent(ArrayList<RunContent> content) {
        this.content = content;
    }

    public void addContent(RunContent rc) {
        this.content.add(rc);
    }

    public boolean isAddedByCode() {
        return addedByCode;
    }

    public void setAddedByCode(boolean addedByCode) {
        this.addedByCode = addedByCode;
    }

    /**
     * Builds a new list without the null entries and keeps their order; the old list object is not
     * changed, so a list fetched earlier through getContent still holds its nulls.
     */
    public void removeEmptyContent() {
        ArrayList<RunContent> temp = new ArrayList<RunContent>();
        for (int i = 0; i < content.size(); i++) {
            if (content.get(i) != null)
                temp.add(content.get(i));
        }
        this.content = temp;
    }
}

/*
 * Copies values from an XFA data DOM into the matching form DOM in three separate passes:
 * name-based matching, dataRef bindings with dotted paths, and global bindings matched by field
 * name. Each pass walks the form tree recursively (the standard pass walks the data tree as well)
 * and hands each value to a field or exclGroup through XBox.addCustomData. The standard pass marks
 * each data and form element it pairs with the attribute mapped. When a dynamic subform, as judged
 * by XOccur, appears fewer times than its data group, the standard pass clones it so there is one
 * instance per record. Form matches come from a shared depth-first search on each element's
 * reference bind name, or else its name attribute, which skips transient nodes, area elements and
 * direct children of an exclGroup.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and the MAPPED constant, so no state is kept between calls.
 */
class XFADataMapping {

    /**
     * Used as both the attribute name and its value when a data or form element is marked as
     * paired.
     */
    public static final String MAPPED = "mapped";

    /**
     * Standard (name based) mapping of the data children of dom onto the matching
     * form nodes below som; dynamic subforms are cloned when the data repeats more
     * often than the form does.
     *
     * @param dom data node
     * @param som form node
     */
    public static void doStandardMapping(Element dom, Element som) {
        // group the element children of the data node by name
        LinkedHashMap<String, List<Element>> dHold = new LinkedHashMap<>();

        // Only direct children of the data node are grouped here; deeper data is reached through
        // the recursive calls below. The LinkedHashMap keeps names in order of first appearance,
        // so form lookups run in data document order.
        NodeList dList = dom.getChildNodes();
        int ii = dList.getLength();
        for (int i = 0; i < ii; i++) {
            Node it = dList.item(i);
            if (it.getNodeType() == Node.ELEMENT_NODE) {
                Element itEle = (Element) it;
                String name = it.getNodeName().trim();
                if (!name.isEmpty()) {
                    if (dHold.containsKey(name)) {
                        List<Element> temp = dHold.get(name);
                        temp.add(itEle);
                    } else {
                        List<Element> temp = new ArrayList<>();
                        temp.add(itEle);
                        dHold.put(name, temp);
                    }
                }
            }
        }
         //begin cloning, and force mapping.
        for (String dn : dHold.keySet()) {
            // Collects the form matches for the current data name and is rebuilt for each name.
            List<Element> arr = new ArrayList<>();
            List<Element> dnList = dHold.get(dn);
            int dLen = dnList.size();
            // Single occurrence, where only the first form match is used. A leaf value fills a
            // field or exclGroup, and a data group recurses into the matched form node. With no
            // match, the group's children are searched again from the same form node, so deeper
            // form nodes can still receive them.
            if (dLen == 1) {
                findDomDownSingle(som, dn, arr);
                Element toLook = dnList.get(0);
                if (!arr.isEmpty()) {
                    Element found = arr.get(0);
                    // The data element is marked even when the match is not a field or exclGroup
                    // and nothing is filled.
                    toLook.setAttribute(MAPPED, MAPPED);
                    if (isDataValue(toLook)) {
                        if (isField(found) || isExclGroup(found)) {
                            XBox.addCustomData(found, toLook.getTextContent()); //fillData
                        }
                    } else {
                        found.setAttribute(MAPPED, MAPPED);
                        doStandardMapping(toLook, found);
                    }
                } else {
                    doStandardMapping(toLook, som);
                }
            } else if (dLen > 1 && isDataValue(dnList.get(0))) {
                // repeated data values are filled into the matching fields in order
                findDomDownMulti(som, dn, arr);
                // Pairs values with form nodes by position. With 3 values and 2 matches, the first
                // 2 values are filled and the third is dropped. Only entry 0 was tested for being
                // a value.
                for (int i = 0, ii1 = Math.min(arr.size(), dnList.size()); i < ii1; i++) {
                    Element found = arr.get(i);
                    if (isField(found) || isExclGroup(found)) {
                        XBox.addCustomData(found, dnList.get(i).getTextContent());
                    }
                }
            } else {
                // Reached when the name repeats and its first entry is a group rather than a
                // value.
                findDomDownMulti(som, dn, arr);
                int formLen = arr.size();
                if (formLen > 0) {
                    // There are enough form instances, so data i pairs with form i and any spare
                    // form nodes stay unmapped.
                    if (dLen <= formLen) {
                        // sub mapping
                        for (int i = 0; i < dLen; i++) {
                            dnList.get(i).setAttribute(MAPPED, MAPPED);
                            arr.get(i).setAttribute(MAPPED, MAPPED);
                            doStandardMapping(dnList.get(i), arr.get(i));
                        }
                    } else {
                        // There are too few form instances. For example, 4 records and 1 matching
                        // subform give diff = 3. If the subform is dynamic, 3 deep clones are
                        // inserted after it, the search is rerun, and up to 4 pairs are mapped.
                        int diff = dLen - formLen;
                        Element zeroForm = arr.get(0);
                        // Only an element whose tag starts with subform is cloned; any other match
                        // takes the final branch below.
                        if (isForm(zeroForm)) {

                            XOccur occur = new XOccur(zeroForm);
                            if (occur.isDynamic()) {
                                for (int i = 0; i < diff; i++) {
                                    Node clone = zeroForm.cloneNode(true);
                                    XFAFormStream.insertAfterCurrent(clone,zeroForm);
                                }
                            }


                            // The list is stale after cloning, so it is cleared and refilled from
                            // som. The Math.min bound covers a non-dynamic subform, where no
                            // clones were added and fewer form nodes than records come back.
                            arr.clear();

                            findDomDownMulti(som, dn, arr);

                            for (int i = 0, mm = Math.min(arr.size(), dnList.size()); i < mm; i++) {

                                dnList.get(i).setAttribute(MAPPED, MAPPED);
                                arr.get(i).setAttribute(MAPPED, MAPPED);
                                doStandardMapping(dnList.get(i), arr.get(i));
                            }
                        } else {
                            // For a match that is not a subform, only the first formLen records
                            // are mapped and the form nodes are not marked.
                            for (int i = 0; i < formLen; i++) {
                                dnList.get(i).setAttribute(MAPPED, MAPPED);
                                doStandardMapping(dnList.get(i), arr.get(i));
                            }
                        }
                    }
                } else {
                    // no matching form node, continue below the current one
                    for (int i = 0; i < dLen; i++) {
                        // Each record is mapped against the same form node, so matches deeper in
                        // the form can still be found.
                        doStandardMapping(dnList.get(i), som);
                    }
                }
            }
        }
    }

    /**
     * Record Reference Binding mapping, which are all on DataRef
     *
     * @param dom data node
     * @param som form node
     */
    public static void doRecordRefMapping(Element dom, Element som) {

        // Only elements whose first bind child has match dataRef are resolved; every other element
        // is searched for bound descendants using the same data root.
        NodeList sList = som.getChildNodes();
        int ii = sList.getLength();
        for (int i = 0; i < ii; i++) {
            Node it = sList.item(i);
            if (it.getNodeType() == Node.ELEMENT_NODE) {
                Element itEle = (Element) it;
                if (isDataRef(itEle)) {
                    XOccur occur = new XOccur(itEle);
                    String bindName = occur.getRefBindName();
                    // Narrows as each path segment is resolved, and restarts at the whole data
                    // node for every form element.
                    Element searchingDom = dom;
                    if (bindName.contains(".")) {
                        // Only a field or exclGroup receives a value; a container with a dotted
                        // dataRef is searched for bound children instead.
                        if (isField(itEle) || isExclGroup(itEle)) {
                            String[] bindArr = bindName.split("\\.");
                            boolean canLoop = true;
                            // Segments are resolved left to right. For Page1.PageInfo.City the
                            // walk finds Page1, then PageInfo inside it, then City. The first hit
                            // that is a data value fills the field and clears canLoop, so any
                            // remaining segments are skipped.
                            labeloop:for (String bn : bindArr) {
                                if (canLoop) {
                                    if (!bn.endsWith("]")) {// -> Page1.PageInfo.City
                                        // getElementsByTagName returns all descendants in document
                                        // order, not only children. When several hits are groups,
                                        // searchingDom ends at the last of them.
                                        NodeList bList = searchingDom.getElementsByTagName(bn);
                                        for (int j = 0, jj = bList.getLength(); j < jj; j++) {
                                            Element tempD = (Element) bList.item(j);
                                            if (isDataValue(tempD)) {
                                                XBox.addCustomData(itEle, tempD.getTextContent());
                                                tempD.setAttribute(MAPPED, MAPPED);
                                                canLoop = false;
                                                continue labeloop;     // 1. Page1.PageInfo.City
                                                                       // 2. Page1.record.Chapter
                                            } else {
                                                searchingDom = tempD;
                                            }
                                        }
                                    } else {
                                        // For record[0], bs becomes record and pSearch becomes 0.
                                        String bs = bn.substring(0, bn.indexOf('['));  // Page1.record[0]
                                        NodeList bList = searchingDom.getElementsByTagName(bs);
                                        String pSearch = bn.substring(bn.lastIndexOf('[') + 1, bn.lastIndexOf(']'));
                                        // A [*] index is handled the same way as a segment with no
                                        // index.
                                        if (pSearch.equals("*")) {
                                            for (int j = 0, jj = bList.getLength(); j < jj; j++) {
                                                Element tempD = (Element) bList.item(j);
                                                if (isDataValue(tempD)) {
                                                    XBox.addCustomData(itEle, tempD.getTextContent());
                                                    tempD.setAttribute(MAPPED, MAPPED);
                                                    canLoop = false;
                                                    continue labeloop;
                                                } else {
                                                    searchingDom = tempD;
                                                }
                                            }
                                        } else {
                                            // A numeric index picks that occurrence among all
                                            // descendants named bs, so record[1] selects the
                                            // second. With too few occurrences, searchingDom is
                                            // unchanged and the next segment is searched from the
                                            // previous level.
                                            int point = Integer.parseInt(pSearch);
                                            if (bList.getLength() > point) {
                                                Element tempD = (Element) bList.item(point);  // 2. Page1.record[0].home.PageInfo.street
                                                if (isDataValue(tempD)) {
                                                    XBox.addCustomData(itEle, tempD.getTextContent());
                                                    tempD.setAttribute(MAPPED, MAPPED);
                                                    // Ends the whole path walk directly, which matches
                                                    // the effect of clearing canLoop in the other
                                                    // branches.
                                                    break labeloop;
                                                } else {
                                                    searchingDom = tempD;
                                                }
                                            }
                                        }

                                    }
                                }
                            }

                        } else {
                            doRecordRefMapping(dom, itEle);
                        }
                    } else {
                        // A dataRef without a dot is not resolved here; its children are searched
                        // instead.
                        doRecordRefMapping(dom, itEle);
                    }
                } else {
                    doRecordRefMapping(dom, itEle);
                }
            }
        }

    }

    /**
     * Global Reference Binding mapping, which are all on field/ExcGroup
     *
     * @param dom data node
     * @param som form node
     */
    public static void doGlobalMapping(Element dom, Element som) {
        NodeList sList = som.getChildNodes();
        int ii = sList.getLength();
        for (int i = 0; i < ii; i++) {
            Node it = sList.item(i);
            if (it.getNodeType() == Node.ELEMENT_NODE) {
                Element itEle = (Element) it;
                // A global field or exclGroup gets the text of the first element anywhere under
                // dom whose tag equals the field's name attribute, and is left as is if there is
                // none. Because dom is the same for every field, global fields sharing a name
                // receive the same value.
                if (isGlobal(itEle)) {
                    if (isField(itEle) || isExclGroup(itEle)) {
                        String search = itEle.getAttribute("name");
                        NodeList result = dom.getElementsByTagName(search);
                        if (result.getLength() > 0) {
                            XBox.addCustomData(itEle, result.item(0).getTextContent());
                        }
                    } else {
                        doGlobalMapping(dom, itEle);
                    }
                } else {
                    doGlobalMapping(dom, itEle);

                }
            }
        }
    }


    /**
     * Depth-first search for the first element below nodeObj whose bind name equals search. A
     * match is added and not descended into. Callers read only arr.get(0), which is the first
     * match in depth-first order.
     */
    private static void findDomDownSingle(Element nodeObj, String search, List<Element> arr) {

        NodeList nodeList = nodeObj.getChildNodes();

        for (int i = 0, ii = nodeList.getLength(); i < ii; i++) {
            Node li = nodeList.item(i);
            if (li.getNodeType() == Node.ELEMENT_NODE) {
                Element ele = (Element) li;
                XOccur occur = new XOccur(ele);
                // A reference bind name from XOccur takes precedence over the name attribute.
                String bindName = occur.getRefBindName() != null ? occur.getRefBindName() : ele.getAttribute("name");
                // Transient elements, area elements and direct children of an exclGroup never
                // match, but the search still continues below them.
                if (bindName.equals(search) && !isTransient(ele) && !ele.getNodeName().equals("area") && !ele.getParentNode().getNodeName().equals("exclGroup")) {
                    arr.add(ele);
                    return;
                } else {
                    findDomDownSingle(ele, search, arr);
                }
            }
        }
    }

    /**
     * Collects every match in depth-first document order. Unlike findDomDownSingle it also
     * descends into matches, so a same-named element nested inside a match is listed right after
     * its parent.
     */
    private static void findDomDownMulti(Element nodeObj, String search, List<Element> arr) {

        NodeList nodeList = nodeObj.getChildNodes();

        for (int i = 0, ii = nodeList.getLength(); i < ii; i++) {
            Node li = nodeList.item(i);
            if (li.getNodeType() == Node.ELEMENT_NODE) {
                Element ele = (Element) li;
                XOccur occur = new XOccur(ele);
                String bindName = occur.getRefBindName() != null ? occur.getRefBindName() : ele.getAttribute("name");
                if (bindName.equals(search) && !isTransient(ele) && !ele.getNodeName().equals("area") && !ele.getParentNode().getNodeName().equals("exclGroup")) {
                    arr.add(ele);
                }
                findDomDownMulti(ele, search, arr);
            }
        }
    }

    /**
     * Only the first child named bind decides; an element with no bind child is not global.
     */
    private static boolean isGlobal(Element ele) {
        for (int i = 0, ii = ele.getChildNodes().getLength(); i < ii; i++) {
            Node temp = ele.getChildNodes().item(i);
            if (temp.getNodeName().equals("bind")) {
                Element tEle = (Element) temp;
                return tEle.getAttribute("match").equals("global");
            }
        }
        return false;

    }

    /**
     * Follows the same first-bind-child rule as isGlobal, testing for match dataRef.
     */
    private static boolean isDataRef(Element ele) {
        for (int i = 0, ii = ele.getChildNodes().getLength(); i < ii; i++) {
            Node temp = ele.getChildNodes().item(i);
            if (temp.getNodeName().equals("bind")) {
                Element tEle = (Element) temp;
                return tEle.getAttribute("match").equals("dataRef");
            }
        }
        return false;
    }

    /**
     * An element whose name attribute is empty is transient regardless of its bind. Otherwise it
     * is transient only when its first bind child has match none.
     */
    private static boolean isTransient(Element ele) {
        if (ele.getAttribute("name").isEmpty()) {
            return true;
        } else {
            for (int i = 0, ii = ele.getChildNodes().getLength(); i < ii; i++) {
                Node temp = ele.getChildNodes().item(i);
                if (temp.getNodeName().equals("bind")) {
                    Element tEle = (Element) temp;
                    return tEle.getAttribute("match").equals("none");
                }
            }
            return false;
        }
    }

    /**
     * An element counts as a value when it has no children, or exactly one child that is a text
     * node. One child element, or text plus a comment, makes it a group.
     */
    private static boolean isDataValue(Element dom) {
        int domChildLen = dom.getChildNodes().getLength();
        return domChildLen == 0 || (domChildLen == 1 && dom.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE);
    }

    /**
     * Any tag beginning with subform counts, including subformSet.
     */
    private static boolean isForm(Element node) {
        return node.getNodeName().startsWith("subform");
    }

    private static boolean isField(Element node) {
        return node.getNodeName().equals("field");
    }

    private static boolean isExclGroup(Element node) {
        return node.getNodeName().equals("exclGroup");
    }

}

package com.ibm.dv.filter.html.model.style;

import com.ibm.dv.filter.html.common.ParserContext;

import java.util.ArrayList;

/**
 * A stylesheet rule with a numeric sort key. Rules sort ascending by that key, so a lower selector
 * weight sorts first and, at equal weight, the lower order does, as long as order stays below
 * 10000.
 */
public class Rule extends StyleBase implements Comparable<Rule> {

    private int       order;

    private String    selector;

    private int       sortKey;

    private int       weight;

    private ParserContext parserContext;

    // list of generic font families
    private ArrayList<String> genericFontFamilyList = new ArrayList<String>();

    public Rule(ParserContext parserContext) {

        this.parserContext = parserContext;
    }

    public ParserContext getParserContext() {

        return parserContext;
    }

    public void setParserContext(ParserContext parserContext) {

        this.parserContext = parserContext;
    }

    @Override
    public void finalize() throws Throwable {

        super.finalize();
    }

    /**
     * Builds the sort key from the selector weight followed by the
     * zero-padded order.
     *
     * @param order
     * @param selector
     */
    public void generateSortKey(int order, String selector) {

        // A null selector is logged and rejected before selector or order is stored.
        if (null == selector) {

            parserContext.getLogger().log(1, "selector is null");
            throw new NullPointerException("selector is null");
        }

        StringBuilder sb = new StringBuilder();

        this.selector = selector;

        this.order = order;

        sb.append(getWeight());

        // Pad the order to four digits
        if (order < 10) {

            // Pads order to four digits behind the weight, so the weight decides first. Example:
            // weight 111 and order 7 give "111" + "0007", key 1110007. An order of 10000 or more
            // widens the key and breaks that layout.
            sb.append(0);
            sb.append(0);
            sb.append(0);
        } else if (order >= 10 && order < 100) {

            sb.append(0);
            sb.append(0);
        } else if (order >= 100 && order < 1000) {

            sb.append(0);
        }

        sb.append(order);

        // The digit string must fit in an int; a longer one makes parseInt throw
        // NumberFormatException.
        setSortKey(Integer.parseInt(sb.toString()));
    }

    /**
     * @return the order
     */
    public int getOrder() {

        return order;
    }

    /**
     * @return the selector
     */
    public String getSelector() {

        // Throws NullPointerException until generateSortKey has stored a selector.
        return selector.trim();
    }

    /**
     * @return the sortKey
     */
    public int getSortKey() {

        return sortKey;
    }

    /**
     * @return the weight
     */
    public int getWeight() {

        // Counts the selector much like specificity: '#' adds 100, '.' and ":link" add 10, and
        // each part after a space that starts with none of . # : or space adds 1. The sum is stored
        // as the weight, which is returned. Example: "div .note #x" adds 1 + 10 + 100 =
        // 111.
        weight = 0;
        String selectorLocalLowerCase = getSelector().toLowerCase();

        // The leading space lets the first part count like any part that follows a space.
        char[] selectorArray = (" " + selectorLocalLowerCase).toCharArray();

        // A selector named "inline" gets 9999 added, placing it above selectors that total less.
        if (getSelector().equalsIgnoreCase("inline")) {

            weight = weight + 9999;

            return weight;
        } else {

            if (null != getSelector() && !getSelector().isEmpty()) {

                for (int i = 0; i < selectorArray.length; i++) {

                    if (selectorArray[i] == '#') {

                        weight = weight + 100;
                    } else if (selectorArray[i] == '.') {

                        weight = weight + 10;
                    } else if (selectorArray[i] == ':' && selectorArray[i + 1] == 'l'
                            && selectorArray[i + 2] == 'i' && selectorArray[i + 3] == 'n'
                            && selectorArray[i + 4] == 'k') {

                        weight = weight + 10;
                    } else if (selectorArray[i] == ' ' && selectorArray[i + 1] != '.'
                            && selectorArray[i + 1] != '#' && selectorArray[i + 1] != ':'
                            && selectorArray[i + 1] != ' ') {

                        weight = weight + 1;
                    }
                }

                return this.weight;
            } else {

                weight = weight + 0;

                return weight;
            }
        }
    }

    /**
     * @param order
     *        the order to set
     */
    @SuppressWarnings("unused")
    private void setOrder(int order) {

        this.order = order;
    }

    /**
     * @param selector
     *        the selector to set
     */
    @SuppressWarnings("unused")
    private void setSelector(String selector) {

        this.selector = selector;
    }

    /**
     * @param sortKey
     *        the sortKey to set
     */
    private void setSortKey(int sortKey) {

        this.sortKey = sortKey;
    }

    /**
     * @param weight
     *        the weight to set
     */
    @SuppressWarnings("unused")
    private void setWeight(int weight) {

        this.weight = weight;
    }

    /**
     * Orders by sort key only, so rules with the same key compare equal. A null argument is logged
     * and throws.
     */
    @Override
    public int compareTo(Rule rule) {

        if (null == rule) {

            parserContext.getLogger().log(1, "rule is empty");
            throw new NullPointerException("rule is empty");
        }

        if (getSortKey() < rule.getSortKey()) {

            return -1;
        } else if (getSortKey() > rule.getSortKey()) {

            return 1;
        } else if (getSortKey() == rule.getSortKey()) {

            return 0;
        }

        return 0;
    }

    /**
     * get genericFontFamilyList. list of generic font families.
     *
     * @return
     */
    public ArrayList<String> getGenericFontFamilyList() {

        return genericFontFamilyList;
    }

    /**
     * set genericFontFamilyList. list of generic font families.
     *
     * @param genericFontFamilyList
     */
    public void setGenericFontFamilyList(ArrayList<String> genericFontFamilyList) {

        this.genericFontFamilyList = genericFontFamilyList;
    }
}

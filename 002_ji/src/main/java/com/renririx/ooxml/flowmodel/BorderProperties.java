/*
 * Groups the top, bottom, left, right and between borders of a block, along with flags for whether
 * the top and bottom borders apply and the page-border settings. compareBorders checks two groups
 * for the same four side borders using Border.equals. The between border, the apply flags and the
 * page settings take no part in that check.
 */
package com.renririx.ooxml.flowmodel;

public class BorderProperties {

    // Page border constants
    public static final int ALL_PAGES = 1;
    public static final int FIRST_PAGE = 2;
    public static final int ALL_EXCEPT_FIRST_PAGE = 3;

    public static final int OFFSET_FROM_PAGE = 1;
    public static final int OFFSET_FROM_TEXT = 2;

    protected Border topBorder = null;
    protected Border bottomBorder = null;
    protected Border leftBorder = null;
    protected Border rightBorder = null;
    protected Border betweenBorder = null;
    /**
     * Both flags default to true, so top and bottom borders apply unless a caller turns them off.
     */
    protected boolean applyTopBorder = true;
    protected boolean applyBottomBorder = true;
    /**
     * Stays -1 until set; the set values are the page border constants above.
     */
    protected int applyPageBorder = -1; //all pages, first page, all pages except first page
    /**
     * Stays -1 until set to OFFSET_FROM_PAGE or OFFSET_FROM_TEXT.
     */
    protected int pageBorderOffsetFrom = -1; //page border offset from : page or text

    public boolean isApplyTopBorder() {
        return applyTopBorder;
    }

    public void setApplyTopBorder(boolean apply) {
        applyTopBorder = apply;
    }

    public boolean isApplyBottomBorder() {
        return applyBottomBorder;
    }

    public void setApplyBottomBorder(boolean apply) {
        applyBottomBorder = apply;
    }

    public Border getTopBorder() {
        return topBorder;
    }

    public void setTopBorder(Border topBorder) {
        this.topBorder = topBorder;
    }

    public Border getBottomBorder() {
        return bottomBorder;
    }

    public void setBottomBorder(Border bottomBorder) {
        this.bottomBorder = bottomBorder;
    }

    public Border getLeftBorder() {
        return leftBorder;
    }

    public void setLeftBorder(Border leftBorder) {
        this.leftBorder = leftBorder;
    }

    public Border getRightBorder() {
        return rightBorder;
    }

    public void setRightBorder(Border rightBorder) {
        this.rightBorder = rightBorder;
    }

    public Border getBetweenBorder() {
        return betweenBorder;
    }

    public void setBetweenBorder(Border betweenBorder) {
        this.betweenBorder = betweenBorder;
    }

    /**
     * A side matches when both borders are null, or when this side's border equals the other's; a
     * null on one side only is a mismatch. Checks run top, bottom, right, left and stop at the
     * first mismatch. Border.equals skips colour when either colour is null, so this top {size 1,
     * no colour} matches another top {size 1, red}. The argument must be non-null.
     */
    public boolean compareBorders(BorderProperties boders) {

        Border topbrd = boders.getTopBorder();
        Border bottombrd = boders.getBottomBorder();
        Border LeftBrd = boders.getLeftBorder();
        Border RightBrd = boders.getRightBorder();

        if (topBorder != null) {
            if (!topBorder.equals(topbrd)) {
                return false;
            }
        } else {
            if (topbrd != null) {
                return false;
            }
        }

        if (bottomBorder != null) {
            if (!bottomBorder.equals(bottombrd)) {
                return false;
            }
        } else {
            if (bottombrd != null) {
                return false;
            }
        }

        if (rightBorder != null) {
            if (!rightBorder.equals(RightBrd)) {
                return false;
            }
        } else {
            if (RightBrd != null) {
                return false;
            }
        }

        if (leftBorder != null) {
            if (!leftBorder.equals(LeftBrd)) {
                return false;
            }
        } else if (LeftBrd != null) {
            return false;
        }
        return true;
    }

    public int getApplyPageBorder() {
        return applyPageBorder;
    }

    public void setApplyPageBorder(int applyPageBorder) {
        this.applyPageBorder = applyPageBorder;
    }

    public int getPageBorderOffsetFrom() {
        return pageBorderOffsetFrom;
    }

    public void setPageBorderOffsetFrom(int offestFrom) {
        this.pageBorderOffsetFrom = offestFrom;
    }
}

/*
 * Holds one paragraph's formatting as optional values, where -1 (or null for object fields) marks
 * a value as not given, which is how copyProperties tells set fields from unset ones.
 * copyProperties folds another instance into this one field by field, and the overwrite flag
 * decides which side wins. clone gives a copy with its own border and tab lists but shared element
 * objects. reduceTextSize scales vertical spacing down by a fraction. The int flags are read
 * through boolean getters that count only 1 as true, and getLastStoryParagraph looks into the
 * frame story for the id of its last paragraph.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

/**
 * Every field starts unset, so a fresh instance merged with copyProperties without overwrite takes
 * every set value of the source.
 */
public class ParagraphProperties implements Cloneable {
    /**
     * Values for align; align stays -1 until one of these is set, and copyProperties treats -1 as
     * no alignment given.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_JUSTIFIED = 3;
    /**
     * Values for lineRule; reduceTextSize scales spacingLine only under LINE_RULE_EXACT and scales
     * multipliedLeading under every other rule, including the unset -1.
     */
    public static final int LINE_RULE_AUTO = 0;
    public static final int LINE_RULE_EXACT = 1;
    public static final int LINE_RULE_AT_LEAST = 2;

    /**
     * getLastStoryParagraph returns this value taken from the last paragraph of a frame story.
     */
    protected int id = -1;

    /*
     * The w:shd element specifies the shading applied to the contents of a text range. This shading can be applied at the paragraph level, the run level, the table level, the row level or the cell level.
     */
    protected Color shading = null;

    protected int align = -1;

    /**
     * <w:ind> The w:ind element specifies all indentation which shall be applied to the contents of the parent paragraph. This indentation can be either positive, causing the text to be
     * indented further from the document margin, or negative, causing the text to be drawn into the document margin.
     */
    protected int indentationLeft = -1;
    /**
     * Right and first-line indentation share the -1 unset marker, so an indentation of exactly -1
     * reads as unset and is never copied by copyProperties.
     */
    protected int indentationRight = -1;
    protected int indentationFirstLine = -1;

    /**
     * Hanging indentation, -1 when unset; it is merged independently of indentationFirstLine, so a
     * merge can leave both set.
     */
    protected int hanging = -1;

    /**
     * Because it differs from -1, a spacing field holding this value counts as set in
     * copyProperties and is copied like any other number.
     */
    public static final int SPACING_AUTO = -2;
    /**
     * <w:before>
     */
    protected float spacingBefore = -1;
    /**
     * <w:after>
     */
    protected float spacingAfter = -1;

    // w:line, w:lineRule
    protected int lineRule = -1;

    /**
     * Line spacing that applies when lineRule is LINE_RULE_EXACT; -1 means unset and is left alone
     * by reduceTextSize.
     */
    protected float spacingLine = -1;

    /**
     * Leading factor; getLeading reports only its magnitude, so its sign does not reach callers of
     * that method.
     */
    protected float multipliedLeading = -1;

    /**
     * Borders are told apart by getLocation(); the non-overwrite merge in copyProperties looks
     * only at locations 0 to 3.
     */
    protected ArrayList<Border> borders = null;

    /**
     * Tab stops; after copyProperties merges a source into them, they are unique by position and
     * sorted.
     */
    protected ArrayList<TabStop> tabs = null;

    /**
     * Tri-state flag: -1 unset, 1 on, any other value off; isBidi reports true only for 1.
     * keepLines, keepNext and pageBreakBefore follow the same scheme.
     */
    protected int bidi = -1;
    /*
     * The w:widowControl element specifies whether the first and last line of the parent paragraph shall be laid out individually on a page and hence must be paragraph so as to avoid occurring on a
     * different page than the rest of the lines in the paragraph.
     */
    protected int widowControl = -1;

    protected int keepLines = -1;

    protected int keepNext = -1;

    protected int pageBreakBefore = -1;

    /**
     * Set and read only through its accessors; copyProperties does not merge it, and a clone holds
     * the same Section object.
     */
    protected Section section = null;

    /**
     * Numbering level and id are unset at -1 and null and are merged separately, so copyProperties
     * can take the level from one source and the id from another.
     */
    protected int numberingLevel = -1;
    protected String numberingId = null;

    /**
     * Run formatting for the paragraph mark; copyProperties does not merge it, and clone shares
     * the same object.
     */
    protected RunProperties paragraphMarkRunProps;

    /**
     * Int flag returned as is by getContextualSpacing, -1 when unset.
     */
    protected int contextualSpacing = -1;

    /*
     * The w:tocEntry element specifies whether the parent paragraph shall be displayed in an existing table of contents if field PAGEREF or TOC is present within the document's main story. This setting
     * shall have no effect on existing tables of contents.
     */
    protected boolean isTocEntry = false;

    /**
     * Unset at -1; copyProperties copies it under the same rule as id.
     */
    protected int reference = -1;

    /**
     * If a paragraph specifies FrameProperties, it belongs to a text frame which is specified in the frameStory parameter
     */
    protected FrameProperties frameProps = null;
    /**
     * Story that getLastStoryParagraph scans; when null, that method returns -1.
     */
    protected Story frameStory = null;

    /**
     * Style name, stored and returned unchanged; copyProperties does not merge it.
     */
    protected String Style;

    /**
     * Each instance creates its own object here, but clone shares it, so copyProperties on a clone
     * writes side borders into the same object the original uses.
     */
    protected BorderProperties borderProperites = new BorderProperties();

    /**
     * Bullet flag and size are plain stored values; neither copyProperties nor reduceTextSize
     * changes them.
     */
    protected boolean hasBullet;
    protected float bulletSize;

    /**
     * @return the align
     */
    public int getAlign() {
        return align;
    }

    /**
     * @return the indentationLeft
     */
    public int getIndentationLeft() {
        return indentationLeft;
    }

    /**
     * @return the indentationRight
     */
    public int getIndentationRight() {
        return indentationRight;
    }

    /**
     * @return the indentationFirstLine
     */
    public int getIndentationFirstLine() {
        return indentationFirstLine;
    }

    /**
     * @return the spacingBefore
     */
    public float getSpacingBefore() {
        return spacingBefore;
    }

    /**
     * @return the spacingAfter
     */
    public float getSpacingAfter() {
        return spacingAfter;
    }

    /**
     * @return the lineRule
     */
    public int getLineRule() {
        return lineRule;
    }

    /**
     * @return the spacingLine
     */
    public float getSpacingLine() {
        return spacingLine;
    }

    /**
     * @return the borders
     */
    public ArrayList<Border> getBorders() {
        return borders;
    }

    /**
     * @return the tabs
     */
    public ArrayList<TabStop> getTabs() {
        return tabs;
    }

    /**
     * @return the pageBreakBefore
     */
    public boolean isPageBreakBefore() {
        // Only 1 counts as true; -1 (unset) and 0 both give false, so this getter cannot tell
        // unset from off.
        if (pageBreakBefore == 1)
            return true;
        return false;
    }

    /**
     * @return the bidi
     */
    public boolean isBidi() {
        if (bidi == 1)
            return true;
        return false;
    }

    /**
     * @return the widowControl
     */
    public int getWidowControl() {
        // Returns the raw int rather than a boolean, so callers can still see -1 for unset.
        return widowControl;
    }

    /**
     * @return the keepLines
     */
    public boolean isKeepLines() {
        if (keepLines == 1)
            return true;
        return false;
    }

    /**
     * @return the keepNext
     */
    public boolean isKeepNext() {
        if (keepNext == 1)
            return true;
        return false;
    }

    /**
     * @return the shading
     */
    public Color getShading() {
        return shading;
    }

    /**
     * @return the multipliedLeading
     */
    public float getMultipliedLeading() {
        return multipliedLeading;
    }

    public float getLeading() {
        // Returns the magnitude: -1.5 gives 1.5, and the unset marker -1 gives 1.
        if (multipliedLeading < 0)
            return multipliedLeading * -1f;
        return multipliedLeading;

    }

    public void setSection(Section section) {
        this.section = section;
    }

    public Section getSection() {
        return section;
    }

    public String getNumberingId() {
        return numberingId;
    }

    /**
     * @param indentationFirstLine the indentationFirstLine to set
     */
    public void setIndentationFirstLine(int indentationFirstLine) {
        this.indentationFirstLine = indentationFirstLine;
    }

    /**
     * @return the hanging
     */
    public int getHanging() {
        return hanging;
    }

    public RunProperties getParagraphMarkRunProps() {
        return paragraphMarkRunProps;
    }

    /**
     * @return the contextualSpacing
     */
    public int getContextualSpacing() {
        return contextualSpacing;
    }

    /**
     * @param indentationLeft the indentationLeft to set
     */
    public void setIndentationLeft(int indentationLeft) {
        this.indentationLeft = indentationLeft;
    }

    /**
     * @param shading the shading to set
     */
    public void setShading(Color shading) {
        this.shading = shading;
    }

    /**
     * @param align the align to set
     */
    public void setAlign(int align) {
        this.align = align;
    }

    /**
     * @param indentationRight the indentationRight to set
     */
    public void setIndentationRight(int indentationRight) {
        this.indentationRight = indentationRight;
    }

    /**
     * @param hanging the hanging to set
     */
    public void setHanging(int hanging) {
        this.hanging = hanging;
    }

    /**
     * @param spacingBefore the spacingBefore to set
     */
    public void setSpacingBefore(float spacingBefore) {
        this.spacingBefore = spacingBefore;
    }

    /**
     * @param spacingAfter the spacingAfter to set
     */
    public void setSpacingAfter(float spacingAfter) {
        this.spacingAfter = spacingAfter;
    }

    /**
     * @param lineRule the lineRule to set
     */
    public void setLineRule(int lineRule) {
        this.lineRule = lineRule;
    }

    /**
     * @param spacingLine the spacingLine to set
     */
    public void setSpacingLine(float spacingLine) {
        this.spacingLine = spacingLine;
    }

    /**
     * @param multipliedLeading the multipliedLeading to set
     */
    public void setMultipliedLeading(float multipliedLeading) {
        this.multipliedLeading = multipliedLeading;
    }

    /**
     * @param borders the borders to set
     */
    public void setBorders(ArrayList<Border> borders) {
        this.borders = borders;
    }

    /**
     * @param tabs the tabs to set
     */
    public void setTabs(ArrayList<TabStop> tabs) {
        this.tabs = tabs;
    }

    /**
     * @param pageBreakBefore the pageBreakBefore to set
     */
    public void setPageBreakBefore(int pageBreakBefore) {
        this.pageBreakBefore = pageBreakBefore;
    }

    /**
     * @param bidi the bidi to set
     */
    public void setBidi(int bidi) {
        this.bidi = bidi;
    }

    /**
     * @param keepLines the keepLines to set
     */
    public void setKeepLines(int keepLines) {
        this.keepLines = keepLines;
    }

    /**
     * @param keepNext the keepNext to set
     */
    public void setKeepNext(int keepNext) {
        this.keepNext = keepNext;
    }

    public int getNumberingLevel() {
        return numberingLevel;
    }

    public void setNumberingLevel(int numberingLevel) {
        this.numberingLevel = numberingLevel;
    }

    public void setNumberingId(String numberingId) {
        this.numberingId = numberingId;
    }

    public void setParagraphMarkRunProps(RunProperties paragraphMarkRunProps) {
        this.paragraphMarkRunProps = paragraphMarkRunProps;
    }

    /**
     * @param contextualSpacing the contextualSpacing to set
     */
    public void setContextualSpacing(int contextualSpacing) {
        this.contextualSpacing = contextualSpacing;
    }

    /**
     * @return the isTocEntry
     */
    public boolean isTocEntry() {
        return isTocEntry;
    }

    /**
     * @param isTocEntry the isTocEntry to set
     */
    public void setTOCEntity(boolean isTocEntry) {
        this.isTocEntry = isTocEntry;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReference() {
        return reference;
    }

    public void setReference(int reference) {
        this.reference = reference;
    }

    public void setFrameProps(FrameProperties frameProps) {
        this.frameProps = frameProps;
    }

    public FrameProperties getFrameProps() {
        return frameProps;
    }

    public Story getFrameStory() {
        return frameStory;
    }

    public void setFrameStory(Story frameStory) {
        this.frameStory = frameStory;
    }

    /**
     * Walks every block of the frame story and overwrites res at each paragraph, so the last
     * paragraph's id wins. Returns -1 when there is no frame story, when it holds no paragraph, or
     * when that last paragraph's own id is -1.
     */
    public int getLastStoryParagraph() {
        int res = -1;
        if (frameStory == null)
            return res;
        ArrayList<BlockContent> content = frameStory.getContent();
        for (int i = 0; i < content.size(); i++) {
            BlockContent blockContent = content.get(i);
            // type 1: paragraph
            if (blockContent.getType() == BlockContent.TYPE_PARAGRAPH) {
                // The cast relies on a TYPE_PARAGRAPH block carrying a Paragraph as its content.
                res = ((Paragraph) blockContent.getContent()).getProps().getId();
            }
        }
        return res;
    }

    /**
     * Shallow copy via Object.clone. The borders and tabs lists are duplicated, so adding or
     * removing entries on one side leaves the other alone. The Border and TabStop elements and
     * every other object field are shared: shading, section, frame properties, border properties
     * and paragraph-mark run properties.
     */
    @Override
    public Object clone() {
        ParagraphProperties cloned_rp = null;
        try {
            // The class implements Cloneable, so this call does not throw and cloned_rp is set.
            cloned_rp = (ParagraphProperties) super.clone();
            if (borders != null)
                cloned_rp.borders = (ArrayList<Border>) borders.clone();
            if (tabs != null)
                cloned_rp.tabs = (ArrayList<TabStop>) tabs.clone();
        } catch (CloneNotSupportedException e) {

        }
        return cloned_rp;
    }

    /**
     * A source value is taken only if it is set (not -1, not null), and then only if overwrite is
     * true or this object's own value is unset. Example: with this.align -1 and copyFrom.align
     * ALIGN_CENTER, the result is ALIGN_CENTER either way; with this.align ALIGN_RIGHT it stays
     * ALIGN_RIGHT unless overwrite is true. A null source does nothing.
     */
    public void copyProperties(ParagraphProperties copyFrom, boolean overwrite) {
        if (copyFrom == null)
            return;
        if (copyFrom.align != -1) {
            if (overwrite || align == -1)
                this.align = copyFrom.align;
        }
        if (copyFrom.numberingId != null) {
            if (overwrite || numberingId == null)
                this.numberingId = copyFrom.numberingId;
        }
        if (copyFrom.numberingLevel != -1) {
            if (overwrite || numberingLevel == -1)
                this.numberingLevel = copyFrom.numberingLevel;
        }
        if (copyFrom.contextualSpacing != -1) {
            if (overwrite || contextualSpacing == -1)
                this.contextualSpacing = copyFrom.contextualSpacing;
        }
        if (copyFrom.hanging != -1) {
            if (overwrite || hanging == -1)
                this.hanging = copyFrom.hanging;
        }
        if (copyFrom.indentationFirstLine != -1) {
            if (overwrite || indentationFirstLine == -1)
                this.indentationFirstLine = copyFrom.indentationFirstLine;
        }
        if (copyFrom.indentationLeft != -1) {
            if (overwrite || indentationLeft == -1)
                this.indentationLeft = copyFrom.indentationLeft;
        }
        if (copyFrom.indentationRight != -1) {
            if (overwrite || indentationRight == -1)
                this.indentationRight = copyFrom.indentationRight;
        }
        if (copyFrom.keepLines != -1) {
            if (overwrite || keepLines == -1)
                this.keepLines = copyFrom.keepLines;
        }
        if (copyFrom.keepNext != -1) {
            if (overwrite || keepNext == -1)
                this.keepNext = copyFrom.keepNext;
        }
        if (copyFrom.lineRule != -1) {
            if (overwrite || lineRule == -1)
                this.lineRule = copyFrom.lineRule;
        }
        if (copyFrom.pageBreakBefore != -1) {
            if (overwrite || pageBreakBefore == -1)
                this.pageBreakBefore = copyFrom.pageBreakBefore;
        }
        if (copyFrom.shading != null) {
            if (overwrite || shading == null)
                this.shading = copyFrom.shading;
        }
        // Float fields are compared with -1 exactly, so a spacing of 0 or SPACING_AUTO (-2) counts
        // as set and is copied.
        if (copyFrom.spacingAfter != -1) {
            if (overwrite || spacingAfter == -1)
                this.spacingAfter = copyFrom.spacingAfter;
        }
        if (copyFrom.spacingBefore != -1) {
            if (overwrite || spacingBefore == -1)
                this.spacingBefore = copyFrom.spacingBefore;
        }
        if (copyFrom.spacingLine != -1) {
            if (overwrite || spacingLine == -1)
                this.spacingLine = copyFrom.spacingLine;
        }
        if (copyFrom.multipliedLeading != -1) {
            if (overwrite || multipliedLeading == -1)
                this.multipliedLeading = copyFrom.multipliedLeading;
        }
        if (copyFrom.widowControl != -1) {
            if (overwrite || widowControl == -1)
                this.widowControl = copyFrom.widowControl;
        }

        /**
         * Tabs //
         */
        if (copyFrom.tabs != null && 0 < copyFrom.tabs.size()) {
            // A null or empty source list leaves this.tabs unchanged. Otherwise this.tabs is
            // replaced by a new merged list, so a list obtained earlier from getTabs no longer
            // belongs to this object.
            if (this.tabs == null) {
                this.tabs = new ArrayList<TabStop>();
            }
            // The list scanned first keeps a shared position: with overwrite the source's stops
            // win, otherwise this object's do. Example: this has stops at 720 and 1440 and
            // copyFrom has 1440 and 2160. Overwrite keeps copyFrom's 1440 stop, non-overwrite
            // keeps this one's, and both give 720, 1440, 2160 after sorting.
            if (overwrite) {
                ArrayList<TabStop> merged = new ArrayList<TabStop>();

                TreeSet<Double> mergedTabs = new TreeSet<Double>();
                for (int i = 0; i < copyFrom.tabs.size(); i++) {
                    TabStop t = copyFrom.tabs.get(i);
                    merged.add(t);
                    mergedTabs.add((double) t.pos);
                }
                for (int i = 0; i < this.tabs.size(); i++) {
                    TabStop t = this.tabs.get(i);
                    double pos = t.pos;
                    if (!mergedTabs.contains(pos)) {
                        merged.add(t);
                        mergedTabs.add(pos);
                    }
                }
                // Final order comes from TabStop's natural ordering; the insertion order only
                // decides which duplicate survives.
                Collections.sort(merged);
                this.tabs = merged;
            } else {
                ArrayList<TabStop> merged = new ArrayList<TabStop>();
                TreeSet<Double> mergedTabs = new TreeSet<Double>();
                for (int i = 0; i < this.tabs.size(); i++) {
                    TabStop t = this.tabs.get(i);
                    merged.add(t);
                    mergedTabs.add((double) t.pos);
                }
                for (int i = 0; i < copyFrom.tabs.size(); i++) {
                    TabStop t = copyFrom.tabs.get(i);
                    double pos = t.pos;
                    if (!mergedTabs.contains(pos)) {
                        merged.add(t);
                        mergedTabs.add(pos);
                    }
                }
                Collections.sort(merged);
                this.tabs = merged;
            }
        }

        // Like the other fields, id uses -1 as its unset marker.
        if (copyFrom.id != -1) {
            if (overwrite || id == -1)
                this.id = copyFrom.id;
        }
        if (copyFrom.reference != -1) {
            if (overwrite || reference == -1)
                this.reference = copyFrom.reference;
        }
        // Only a true source value is copied, so a false in copyFrom never clears this flag, even
        // when overwrite is true.
        if (copyFrom.isTocEntry == true) {
            if (overwrite || isTocEntry == false)
                this.isTocEntry = copyFrom.isTocEntry;
        }
        if (copyFrom.bidi != -1) {
            if (overwrite || bidi == -1)
                this.bidi = copyFrom.bidi;
        }

        // A null source list leaves borders alone. With overwrite, the existing list is cleared
        // and refilled in place, so any reference obtained from getBorders sees the new contents,
        // and an empty source list leaves it empty.
        if (copyFrom.borders != null) {
            if (this.borders == null) {
                this.borders = new ArrayList<Border>();
            }
            if (overwrite) {
                this.borders.clear();
                this.borders.addAll(copyFrom.borders);
            } else {
                // Without overwrite, for each location 0 to 3 a source border is added only when
                // this list has none there. If a list holds several borders at one location, the
                // last one found is used, and source borders at other locations are not copied.
                for (int i = 0; i < 4; i++) {
                    Border thisBorder = null;
                    for (int k = 0; k < this.borders.size(); k++) {
                        if (this.borders.get(k).getLocation() == i) {
                            thisBorder = this.borders.get(k);
                        }
                    }
                    Border copyBorder = null;
                    for (int k = 0; k < copyFrom.borders.size(); k++) {
                        if (copyFrom.borders.get(k).getLocation() == i) {
                            copyBorder = copyFrom.borders.get(k);
                        }
                    }
                    if (thisBorder == null && copyBorder != null) {
                        this.borders.add(copyBorder);
                    }
                }
            }

        }

        // Side borders are copied by reference, not cloned; borderProperites is dereferenced on
        // both objects, so neither may have been set to null.
        if (copyFrom.borderProperites.topBorder != null) {
            if (overwrite || borderProperites.topBorder == null)
                this.borderProperites.topBorder = copyFrom.borderProperites.topBorder;
        }
        if (copyFrom.borderProperites.bottomBorder != null) {
            if (overwrite || borderProperites.bottomBorder == null)
                this.borderProperites.bottomBorder = copyFrom.borderProperites.bottomBorder;
        }
        if (copyFrom.borderProperites.rightBorder != null) {
            if (overwrite || borderProperites.rightBorder == null)
                this.borderProperites.rightBorder = copyFrom.borderProperites.rightBorder;
        }
        if (copyFrom.borderProperites.leftBorder != null) {
            if (overwrite || borderProperites.leftBorder == null)
                this.borderProperites.leftBorder = copyFrom.borderProperites.leftBorder;
        }

        // A missing FrameProperties is created first so the source's frame fields have a target,
        // and each field is then copied under the same -1 rule. Because clone shares frameProps,
        // these setters on a clone also change the original's frame.
        if (this.frameProps == null && copyFrom.frameProps != null) {
            this.frameProps = new FrameProperties();
        }
        if (copyFrom.frameProps != null && this.frameProps != null) {
            if (copyFrom.frameProps.getWidth() != -1) {
                if (overwrite || this.frameProps.getWidth() == -1)
                    this.frameProps.setWidth(copyFrom.frameProps.getWidth());
            }
            if (copyFrom.frameProps.getHeight() != -1) {
                if (overwrite || this.frameProps.getHeight() == -1)
                    this.frameProps.setHeight(copyFrom.frameProps.getHeight());
            }
            if (copyFrom.frameProps.getLeft() != -1) {
                if (overwrite || this.frameProps.getLeft() == -1)
                    this.frameProps.setLeft(copyFrom.frameProps.getLeft());
            }
            if (copyFrom.frameProps.getTop() != -1) {
                if (overwrite || this.frameProps.getTop() == -1)
                    this.frameProps.setTop(copyFrom.frameProps.getTop());
            }
            if (copyFrom.frameProps.getHAlignRel() != -1) {
                if (overwrite || this.frameProps.getHAlignRel() == -1)
                    this.frameProps.setHAlignRel(copyFrom.frameProps.getHAlignRel());
            }
            if (copyFrom.frameProps.getHAlign() != -1) {
                if (overwrite || this.frameProps.getHAlign() == -1)
                    this.frameProps.setHAlign(copyFrom.frameProps.getHAlign());
            }
            if (copyFrom.frameProps.getVAlignRel() != -1) {
                if (overwrite || this.frameProps.getVAlignRel() == -1)
                    this.frameProps.setVAlignRel(copyFrom.frameProps.getVAlignRel());
            }
            if (copyFrom.frameProps.getVAlign() != -1) {
                if (overwrite || this.frameProps.getVAlign() == -1)
                    this.frameProps.setVAlign(copyFrom.frameProps.getVAlign());
            }
            if (copyFrom.frameProps.getHeightRule() != -1) {
                if (overwrite || this.frameProps.getHeightRule() == -1)
                    this.frameProps.setHeightRule(copyFrom.frameProps.getHeightRule());
            }
            if (copyFrom.frameProps.getWidthRule() != -1) {
                if (overwrite || this.frameProps.getWidthRule() == -1)
                    this.frameProps.setWidthRule(copyFrom.frameProps.getWidthRule());
            }
            if (copyFrom.frameProps.getWrapType() != -1) {
                if (overwrite || this.frameProps.getWrapType() == -1)
                    this.frameProps.setWrapType(copyFrom.frameProps.getWrapType());
            }
            if (copyFrom.frameProps.getPosition() != -1) {
                if (overwrite || this.frameProps.getPosition() == -1)
                    this.frameProps.setPosition(copyFrom.frameProps.getPosition());
            }
            if (copyFrom.frameProps.getXOffset() != -1) {
                if (overwrite || this.frameProps.getXOffset() == -1)
                    this.frameProps.setXOffset(copyFrom.frameProps.getXOffset());
            }
            if (copyFrom.frameProps.getYOffset() != -1) {
                if (overwrite || this.frameProps.getYOffset() == -1)
                    this.frameProps.setYOffset(copyFrom.frameProps.getYOffset());
            }
        }
    }

    /**
     * Shrinks vertical spacing by the fraction f, each value v becoming v - v*f. Example: under
     * LINE_RULE_EXACT, f = 0.2 turns spacingLine 240 into 192 and spacingBefore 12 into 9.6. Under
     * any other line rule multipliedLeading is scaled instead, and spacingLine, spacingBefore and
     * spacingAfter are skipped while they hold -1.
     */
    public void reduceTextSize(float f) {
        if (this.getLineRule() == ParagraphProperties.LINE_RULE_EXACT) {
            float spacingLine = this.getSpacingLine();
            if (spacingLine != -1)
                this.setSpacingLine(spacingLine - spacingLine * f);
        } else {
            float multipliedLeading = this.getMultipliedLeading();
            this.setMultipliedLeading(multipliedLeading - multipliedLeading * f);
        }
        if (this.getSpacingAfter() != -1)
            this.setSpacingAfter(this.getSpacingAfter() - this.getSpacingAfter() * f);
        if (this.getSpacingBefore() != -1)
            this.setSpacingBefore(this.getSpacingBefore() - this.getSpacingBefore() * f);

    }

    public void setStyle(String style) {
        this.Style = style;
    }

    public String getStyle() {
        return this.Style;
    }

    /**
     * @return the borderProperites
     */
    public BorderProperties getBorderProperites() {
        // Returns the live object, so changes made through it alter this paragraph's side borders
        // directly.
        return borderProperites;
    }

    /**
     * @param borderProperites the borderProperites to set
     */
    public void setBorderProperites(BorderProperties borderProperites) {
        this.borderProperites = borderProperites;
    }

    /**
     * @return the hasBullet
     */
    public boolean hasBullet() {
        return hasBullet;
    }

    /**
     * @param hasBullet the hasBullet to set
     */
    public void setHasBullet(boolean hasBullet) {
        this.hasBullet = hasBullet;
    }

    /**
     * @return the bulletSize
     */
    public float getBulletSize() {
        return bulletSize;
    }

    /**
     * @param bulletSize the bulletSize to set
     */
    public void setBulletSize(float bulletSize) {
        this.bulletSize = bulletSize;
    }

    /**
     * @param widowControl the widowControl to set
     */
    public void setWidowControl(int widowControl) {
        this.widowControl = widowControl;
    }

}

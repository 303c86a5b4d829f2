/*
 * Turns laid-out text lines, tables, floating objects, borders and header/footer stories into
 * positioned elements on fixed-layout pages, plus the measurements the story layout needs between
 * steps. createNewPage is the entry for a page: it sets the page's numbering, then
 * processHeaderAndFooter sizes the header and footer bands and shrinks the page's inner rectangle
 * so body text fits between them. Body lines then go through addLineToPage, addLinesToPage,
 * addTableLineToPage or addTablePacketToPage. Each of these shifts element rectangles from story
 * coordinates into page coordinates, resolves page-dependent field codes, and adds floating
 * objects through addFloatingObjectsToPage. Most methods read or write the shared
 * RenderingContext, including its paragraph-to-page map, footnote manager, logger and shading
 * flags.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.Drawing;
import com.renririx.ooxml.dml.DrawingProperties;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.dmlrenderer.DmlElement;
import com.renririx.ooxml.fixedmodel.Document;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.FieldCodeElement;
import com.renririx.ooxml.fixedmodel.FrameElement;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.fixedmodel.TocEntryElement;
import com.renririx.ooxml.fixedmodel.basicshapes.ImageElement;
import com.renririx.ooxml.fixedmodel.basicshapes.LineElement;
import com.renririx.ooxml.fixedmodel.basicshapes.RectangleElement;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.BorderProperties;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Frame;
import com.renririx.ooxml.flowmodel.FrameProperties;
import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.Section;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.flowmodel.TableCell;
import com.renririx.ooxml.flowmodel.TableRow;
import com.renririx.ooxml.flowmodel.basicshapes.Image;
import com.renririx.ooxml.flowmodel.basicshapes.Rectangle;
import com.renririx.ooxml.layoutengine.table.TableLinesPacket;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vml.Shape;
import com.renririx.ooxml.vmlrenderer.VMLElement;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Stateless apart from the rendering context, so one instance can serve many pages. Every
 * page-building method mutates the Page it is given and often the rectangles of the elements and
 * graphic objects passed in. Calling one twice on the same input therefore shifts those rectangles
 * twice.
 */
public class StroyProcessorHelper {

    /**
     * Source of status reporting, footnote lines, logging, shading flags, the document background
     * colour and the paragraph-to-page map that field codes and TOC entries are resolved against
     * later.
     */
    private RenderingContext renderingContext;

    /**
     * Use this constructor for any page-building work; header/footer processing, floating objects,
     * field codes and paragraph-page mapping all read renderingContext.
     */
    public StroyProcessorHelper(RenderingContext renderingContext) {
        this.renderingContext = renderingContext;
    }

    /**
     * Leaves renderingContext null. Methods that read it would then throw NullPointerException.
     * The purely geometric helpers such as getParagraphLeading, processBorders,
     * getLineBordersAndShadingElements and the getLinesHeight variants do not read it.
     */
    public StroyProcessorHelper() {
    }

    /**
     * Sums the heights of the first noOfLines lines, plus a fixed 9.3 when isFirst is set.
     * Example: line heights 12, 14 and 10 with noOfLines 2 and isFirst true give 9.3 + 12 + 14 =
     * 35.3. Unlike the four-argument overload, it returns -1 rather than clamping when the count
     * is out of range.
     */
    public float getLinesHeight(ArrayList<TextLine> lines, int noOfLines, boolean isFirst) {
        int i;
        float height = 0.0F;
        // -1 is a sentinel for a count of zero, a negative count, or more lines than exist;
        // callers must check for it before using the value as a height.
        if (noOfLines > lines.size() || noOfLines <= 0) {
            return -1.0f;
        }

        if (isFirst) {
            // The 7.3 + 2 term is added once per call, only for the first chunk, never per line.
            float extraHeight = (float) 7.3 + 2;
            height += extraHeight;
        }
        for (i = 0; i < noOfLines; i++) {
            height += lines.get(i).getLineHeight();
        }

        return height;
    }

    /**
     * Builds page number num for the section and reports pagination progress first. It then
     * decides the page's in-section number, counts the page in the section, and finally lays out
     * the header and footer. The order matters: the numbering must be set before
     * processHeaderAndFooter, because header/footer field codes are resolved through
     * processFieldCodeElement, which reads page.getPageNumInSection.
     */
    public Page createNewPage(int num, Document document, Section section) {

        renderingContext.getStatusManager().paginationStart(num);

        Page page = new Page(num, document);
        page.setSectionIndex(section.getId());
        page.setPageNumberFormat(section.getPageNumberFormat());
        int pageCountInSection = 0;
        // Numbering type 2 counts from the section's start number. Example: start 5 with 2 pages
        // already counted gives 7. getPagesCount still excludes this page because incrementPage
        // runs only afterwards.
        if (section.getPageNumType() == 2) {
            pageCountInSection = section.getStartPageNumber() + section.getPagesCount();
            page.setPageNumInSection(pageCountInSection);
            page.setUseSectionNumbering(true);
        } else if (section.getPageNumType() == 3) {
            Page lastPage = page.getDocument().getPage(num - 1);
            pageCountInSection = 0;
            if (lastPage != null) {
                pageCountInSection = lastPage.getPageNumInSection() + 1;
            }
            page.setPageNumInSection(pageCountInSection);
            page.setUseSectionNumbering(true);
        }
        // Must follow the type-2 calculation above; moving it earlier would make every page number
        // one too high.
        section.incrementPage();
        processHeaderAndFooter(page, section, num);
        return page;
    }

    /**
     * Sizes the header and footer bands for this page and shrinks the body area so the bands fit.
     * It then adds the header/footer elements, their wrap rectangles and optional shading to the
     * page. Header and footer can only grow their bands here, never shrink them. The header pushes
     * the body top down, and the footer reduces the body height from below.
     */
    public void processHeaderAndFooter(Page page, Section section, int count) {

        ArrayList wrapRanges = new ArrayList<>();
        ArrayList tableRanges = new ArrayList<>();

        // setRect copies the section's values, so the shrinking of tmpInnerRect below does not
        // touch the section's page rectangles. The header and footer rectangles further down are
        // used as returned, with no copy.
        Rectangle2D.Float tmpOuterRect = new Rectangle2D.Float();
        tmpOuterRect.setRect(section.getPageOuterRect());

        Rectangle2D.Float tmpInnerRect = new Rectangle2D.Float();
        tmpInnerRect.setRect(section.getPageInnerRect());

        DrawingSurface drawingSurface = new DrawingSurface(tmpOuterRect, tmpInnerRect);
        page.setDrawingSurface(drawingSurface);

        Rectangle2D.Float innerHeaderRect = section.getHeaderInnerRect();
        Rectangle2D.Float outerHeaderRect = section.getHeaderOuterRect();
        // The story depends on the page count, so first, odd and even headers can differ. setPage
        // gives the story the page it is rendered on.
        ProcessedStory headerStory = section.getHeader(count, renderingContext);
        headerStory.setPage(page);

        /*
         *  header start
         */
        float headerYFirst = (float) outerHeaderRect.getMaxY();
        float prevHeightHeader = outerHeaderRect.height;
        float newHeightHeader = headerStory.getHeight();

        // Caps the header at half the page's outer height less 36. Example: an outer height of 792
        // allows at most 396 - 36 = 360 before the margin is added.
        if (newHeightHeader > tmpOuterRect.height / 2.0f - 36f) {
            newHeightHeader = tmpOuterRect.height / 2.0f - 36f;
        }

        // The header margin is added only when the story has content. An empty header keeps a
        // height of 0, yOffset becomes negative and nothing is resized.
        if (newHeightHeader > 0) {
            newHeightHeader += section.getMarginHeader();
        }

        // Worked case: previous outer height 50, story height 40, marginHeader 36. That gives 76,
        // so yOffset is 26. The inner header becomes 76 high, the outer header 76, and the body
        // top moves down 26 while its height drops by 26.
        float yOffset = (newHeightHeader - prevHeightHeader);

        if (yOffset > 0) {

            innerHeaderRect.height = newHeightHeader;
            outerHeaderRect.height += yOffset;

            tmpInnerRect.y += yOffset;
            tmpInnerRect.height -= yOffset;

        }

        // How far the outer header's bottom moved, from the Y captured before resizing; 0 when the
        // header did not grow.
        float headerOffset = (float) (outerHeaderRect.getMaxY() - headerYFirst);
        float y = innerHeaderRect.y;

        // Takes the header story's elements placed within the inner header band. The header call
        // passes 1 and headerOffset here; the footer call passes 2 and its own offset.
        ArrayList<Element> headerElements = headerStory.getHeaderFooterStoryLimitedElements(y, y, (float) innerHeaderRect.getMaxY(),
                innerHeaderRect.x, outerHeaderRect.x,
                (float) outerHeaderRect.getMaxX(), true,
                1, headerOffset);

        boolean shadeHeader = renderingContext.isShadeHeader();

        // pageLocation 2 makes addElementsToPage use the header/footer layer numbers (20–80)
        // instead of the body ones, and apply per-element shading.
        addElementsToPage(page, headerElements, shadeHeader, 2);

        // Text in the body later wraps around these rectangles, so they must be registered on the
        // page before body lines are laid out.
        wrapRanges.addAll(headerStory.getStoryWrapRectangels());
        tableRanges.addAll(headerStory.getStoryWrapRectangelsForTable());

        page.addWrapRectanglesToPage(wrapRanges);
        page.addWrapRectanglesForTableToPage(tableRanges);

        // Without a document background colour, the whole outer header gets a translucent white
        // veil at layer 90. This is on top of the per-element veils added in addElementsToPage.
        if (shadeHeader && renderingContext.getDocBackgroundColor() == null) {
            Color alphaWhite = new Color(255, 255, 255, 110);
            RectangleElement rectElement = new RectangleElement(outerHeaderRect, alphaWhite);
            page.addElement(rectElement, 90);
        }

        /*
         * Footer story Start
         */
        Rectangle2D.Float innerFooterRect = section.getFooterInnerRect();
        Rectangle2D.Float outerFooterRect = section.getFooterOuterRect();
        ProcessedStory footerStory = section.getFooter(count, renderingContext);
        footerStory.setPage(page);
        // The footer's original top, kept to measure how far the footer moved.
        float footerY = outerFooterRect.y;
        float prevHeightFooter = outerFooterRect.height;
        float newHeightFooter = footerStory.getHeight();

        // The footer cap uses 9 instead of the header's 36. Example: an outer height of 792 caps
        // the footer story at 387.
        if (newHeightFooter > tmpOuterRect.height / 2.0f - 9f) {
            newHeightFooter = tmpOuterRect.height / 2.0f - 9f;
        }

        // footerHeightWithMargin stays 0 for an empty footer. newHeightFooterWithMargin starts at
        // the current outer height and only takes the story-plus-margin value when that is larger,
        // so the footer never shrinks.
        float footerHeightWithMargin = 0.0f;
        float newHeightFooterWithMargin = prevHeightFooter;

        if (newHeightFooter > 0) {
            footerHeightWithMargin = newHeightFooter + section.getMarginFooter();

            if (footerHeightWithMargin > newHeightFooterWithMargin) {
                newHeightFooterWithMargin = footerHeightWithMargin;
            }
        }

        float footerOffset = (newHeightFooterWithMargin - prevHeightFooter);

        // Both new tops are measured up from the fixed footer bottom. Example: maxY 792, previous
        // height 50, story 30 and margin 36 give 66. The new tops are then 726 and 726, and
        // footerOffset is 16. An empty footer puts the inner top at 792, a zero-height band.
        float newOuterFooterRectY = (float) (outerFooterRect.getMaxY() - newHeightFooterWithMargin);
        float newInnerFooterRectY = (float) (outerFooterRect.getMaxY() - footerHeightWithMargin);

        // Only a growing footer changes the rectangles; the body loses exactly the growth from its
        // height, and its top stays where the header left it.
        if (footerOffset > 0) {

            innerFooterRect.y = newInnerFooterRectY;
            innerFooterRect.height = footerHeightWithMargin;
            outerFooterRect.y = newOuterFooterRectY;
            outerFooterRect.height = newHeightFooterWithMargin;
            tmpInnerRect.height -= footerOffset;

        }

        // footerOffset is reused with the opposite sign to the header offset: the new outer top
        // minus the old one. In the example above it is 726 - 742 = -16.
        footerOffset = newOuterFooterRectY - footerY;

        // Footer elements start at the computed inner top even when the footer did not grow. In
        // that case it can lie below innerFooterRect.y: a 40-high story in a 50-high footer starts
        // at 752.
        y = newInnerFooterRectY;

        ArrayList<Element> footerElements = footerStory.getHeaderFooterStoryLimitedElements(y, y, (float) innerFooterRect.getMaxY(),
                innerFooterRect.x, outerFooterRect.x,
                (float) outerFooterRect.getMaxX(), true,
                2, footerOffset);

        // The footer shading reads the same isShadeHeader flag as the header.
        boolean shadeFooter = renderingContext.isShadeHeader();

        addElementsToPage(page, footerElements, shadeFooter, 3);

        wrapRanges.addAll(footerStory.getStoryWrapRectangels());
        tableRanges.addAll(footerStory.getStoryWrapRectangelsForTable());

        page.addWrapRectanglesToPage(wrapRanges);
        page.addWrapRectanglesForTableToPage(tableRanges);

        if (shadeFooter && renderingContext.getDocBackgroundColor() == null) {
            Color alphaWhite = new Color(255, 255, 255, 110);
            RectangleElement rectElement = new RectangleElement(outerFooterRect, alphaWhite);
            page.addElement(rectElement, 90);
        }

        // Re-attaches the same surface after both bands have adjusted tmpInnerRect.
        page.setDrawingSurface(drawingSurface);

    }

    /**
     * Vertical gap between two consecutive paragraphs, from the first one's space-after and the
     * second one's space-before. For different styles it is the larger of the two. Examples: after
     * 12 and before 18 give 18. For the same style, both contextual give 0; only the first
     * contextual gives 18 - 12 = 6; only the second contextual gives 12. A null property set
     * counts as 0 spacing and no style.
     */
    public float getParagraphLeading(ParagraphProperties prevProperties, ParagraphProperties nextProperties, boolean spacingAfterSuppressed, boolean spacingBeforeSuppressed) {
        float leading = 0.0F;
        float prevPrgspaceAfter = 0;
        float currPrgspaceBefore = 0;
        boolean isSameStyle = false;
        String prevStyle = null;
        String nextStyle = null;
        if (prevProperties != null) {
            // A suppressed space-after or space-before counts as 0 for the whole comparison, not
            // just for the sum.
            if (spacingAfterSuppressed) {
                prevPrgspaceAfter = 0;
            } else {
                prevPrgspaceAfter = prevProperties.getSpacingAfter();
            }

            prevStyle = prevProperties.getStyle();
        }

        if (nextProperties != null) {
            if (spacingBeforeSuppressed) {
                currPrgspaceBefore = 0;
            } else {
                currPrgspaceBefore = nextProperties.getSpacingBefore();
            }

            nextStyle = nextProperties.getStyle();
        }

        // Both styles must be non-null to count as the same. That also guarantees both property
        // objects are non-null inside the same-style branch below.
        if (prevStyle != null && nextStyle != null) {
            if (prevStyle.equals(nextStyle)) {
                isSameStyle = true;
            }

        }
        if (isSameStyle) {
            // Contextual spacing is set only when getContextualSpacing returns 1; any other value
            // counts as off.
            if (prevProperties.getContextualSpacing() == 1 && nextProperties.getContextualSpacing() == 1) {
                leading = 0.0f;
            } else if (prevProperties.getContextualSpacing() == 1 && nextProperties.getContextualSpacing() != 1) {
                // Here the first paragraph's space-after is dropped, but space-before only counts
                // for the amount it exceeds space-after. Example: 10 after and 8 before give 0; 10
                // after and 15 before give 5.
                if (prevPrgspaceAfter >= currPrgspaceBefore) {
                    leading = 0.0f;
                } else if (currPrgspaceBefore >= prevPrgspaceAfter) {
                    leading = currPrgspaceBefore - prevPrgspaceAfter;
                }
            } else if (prevProperties.getContextualSpacing() != 1 && nextProperties.getContextualSpacing() == 1) {
                leading = prevPrgspaceAfter;
            } else if (prevProperties.getContextualSpacing() != 1 && nextProperties.getContextualSpacing() != 1) {
                if (prevPrgspaceAfter >= currPrgspaceBefore) {
                    leading = prevPrgspaceAfter;
                } else if (currPrgspaceBefore >= prevPrgspaceAfter) {
                    leading = currPrgspaceBefore;
                }
            }
        } else {
            if (prevPrgspaceAfter >= currPrgspaceBefore) {
                leading = prevPrgspaceAfter;
            } else if (currPrgspaceBefore >= prevPrgspaceAfter) {
                leading = currPrgspaceBefore;
            }
        }

        // Guards against negative spacing values reaching the result; the gap is never below 0.
        if (leading < 0) {
            leading = 0;
        }
        return leading;

    }

    /**
     * Draws one line per border of positive size along an edge of borderRect. It is used for frame
     * borders in addFloatingObjectsToPage. A null list or rectangle gives an empty list, and
     * borders with size 0 or less are skipped.
     */
    public ArrayList<Element> processBorders(ArrayList<Border> borders, Rectangle2D borderRect) {

        ArrayList<Element> elements = new ArrayList<>();

        if (borderRect == null || borders == null) {
            return elements;
        }

        float x = (float) borderRect.getX();
        float y = (float) borderRect.getY();
        float w = (float) borderRect.getWidth();
        float h = (float) borderRect.getHeight();

        Color col = Color.BLACK;
        float size = 0.0f;
        int style = 0;
        Point2D.Float fromPnt = null;
        Point2D.Float toPnt = null;

        for (int i = 0; i < borders.size(); i++) {

            Border border = borders.get(i);

            col = Color.BLACK;
            fromPnt = new Point2D.Float();
            toPnt = new Point2D.Float();

            // size and style are set only inside this branch, so values from an earlier border
            // never reach a line.
            if (border.getSize() > 0) {
                col = border.getColor();
                int location = border.getLocation();
                size = border.getSize();
                style = border.getStyle();
                // Location 2 is the edge at y, 3 the edge at y + h, 0 the edge at x and 1 the edge
                // at x + w. Example: the rectangle (10, 20, 100, 50) with location 3 gives a line
                // from (10, 70) to (110, 70). Any other location leaves both points at (0, 0),
                // giving a zero-length line.
                if (location == 2) {
                    fromPnt.setLocation(x, y);
                    toPnt.setLocation(x + w, y);
                } else if (location == 3) {
                    fromPnt.setLocation(x, y + h);
                    toPnt.setLocation(x + w, y + h);
                } else if (location == 0) {
                    fromPnt.setLocation(x, y);
                    toPnt.setLocation(x, y + h);
                } else if (location == 1) {
                    fromPnt.setLocation(x + w, y);
                    toPnt.setLocation(x + w, y + h);
                }

                LineElement lineElement = new LineElement(null, col, fromPnt, toPnt, size, style);
                // Layer type 5 is what addElementsToPage maps to page layer 111, or to 60 inside a
                // header or footer.
                lineElement.setLayerType(5);
                elements.add(lineElement);

            }
        }

        return elements;
    }

    /**
     * Collects the footnote lines for each id in list order and concatenates them. pageNumber and
     * the drawing surface are passed through to the footnote manager, which produces the lines.
     */
    public ArrayList<TextLine> getAllFootnotelines(ArrayList<String> footnoteIds, DrawingSurface drawingSurface, int pageNumber) {
        ArrayList<TextLine> footnotelines;
        footnotelines = new ArrayList<>();
        for (int i = 0; i < footnoteIds.size(); i++) {
            String footnoteId = footnoteIds.get(i);
            ArrayList<TextLine> writtenFootnoteLines = this.renderingContext.getFootnoteManager().getFootnotelines(footnoteId, drawingSurface, pageNumber, renderingContext);
            footnotelines.addAll(writtenFootnoteLines);
        }
        return footnotelines;
    }

    /**
     * Stacks lines from yBase downward, overriding each element's y with the running line top;
     * used for footnote areas. x is used only to position floating objects. An empty or null list
     * adds nothing, not even the separator.
     */
    public void addLinesToPage(Page page, ArrayList<TextLine> lines, float x, float yBase, boolean seperatorLine, String ns) {

        if (lines == null || lines.size() == 0) {
            return;
        }

        float yLine = 0;
        yLine = yBase;

        // The separator is a 143.5-wide rule from the inner left edge, 3.5 above yBase, with the
        // text starting 5.8 below yBase. Example: a yBase of 700 puts the rule at 696.5 and the
        // first line at 705.8.
        if (seperatorLine) {

            /*
             * Footnote Line 
             */
            yLine += (float) 5.8;
            float yLineY = yBase - (float) 3.5;
            Point2D.Float fromPnt = new Point2D.Float(page.getDrawingSurface().getInnerRect().x,
                    yLineY);
            Point2D.Float toPnt = new Point2D.Float(page.getDrawingSurface().getInnerRect().x + (float) 143.5,
                    yLineY);

            LineElement lineElement = new LineElement(null, Color.BLACK, fromPnt, toPnt, 1, 0);
            page.addElement(lineElement, 111);

        }

        for (int i = 0; i < lines.size(); i++) {

            TextLine line = lines.get(i);
            ArrayList<GraphicObject> floatingObjects = line.getFloatingObjects();
            // Two passes over the same objects: the false pass handles only behind/in-front
            // objects and repositions them from this line's top, and the true pass handles only
            // in-text objects.
            if (floatingObjects.size() > 0) {
                // objects behind or in front of the text
                addFloatingObjectsToPage(page, floatingObjects, false, x, yLine, false, false);
                // objects in the text layer
                addFloatingObjectsToPage(page, floatingObjects, true, x, yLine, false, false);
            }

            ArrayList<Element> paraElements = line.getElements();

            for (int j = 0; j < paraElements.size(); j++) {
                Element element = paraElements.get(j);
                // A page-specific copy replaces the element so page numbers resolve for this page;
                // the line keeps its original field code element.
                if (element instanceof FieldCodeElement) {
                    element = processFieldCodeElement(element, page);
                }
                Rectangle2D.Float rect = element.getRect();
                // Every element on a line gets the line's top as its y, whatever y it had; only x
                // and size are kept.
                rect.y = yLine;
                element.setRect(rect);
                page.addElement(element, 111);
            }
            yLine += line.getLineHeight();
        }

    }

    /**
     * Places one body line on the page after shifting it from story coordinates by offsetY.
     * Borders and shading go on first, then the paragraph-to-page entry, footnotes and floating
     * objects. If any in-text object is paragraph-relative with a negative Y offset, those objects
     * are returned at once. In that case the line's text elements are not added and the page's
     * line count is not incremented.
     */
    public ArrayList<Element> addLineToPage(Page page, TextLine line, float offsetY, float x, BorderProperties borderProperties, int firstLineId, boolean cutTopBorder, boolean cutBottomBorder, float previousYhiddenHeight) {

        // page.getNoOfLines() is read before incrementNoOfLines below, so the first line on a page
        // is passed as line number 0. That forces its top border on.
        addLineBordersAndShading(page, line, borderProperties, firstLineId, offsetY, cutTopBorder, cutBottomBorder, previousYhiddenHeight);
        ArrayList<Element> floatingAnchors = new ArrayList<>();
        if (line.getId() == 1) {
            // first line in this paragraph, maintain paragraph to page mapping
            this.renderingContext.getparagraphPages().put("" + line.getParagraphId(), String.valueOf(page.getNum()));
        }
        page.addFootnoteLinesToPage(line.getWrittentFootnotes());
        ArrayList<GraphicObject> floatingObjects = line.getFloatingObjects();
        if (floatingObjects.size() > 0) {
            // objects behind or in front of the text
            addFloatingObjectsToPage(page, floatingObjects, false, x, (float) line.getLineSartY() - offsetY, false, false);

            // objects in the text layer
            floatingAnchors = addFloatingObjectsToPage(page, floatingObjects, true, x, (float) line.getLineSartY() - offsetY, false, false);
            if (floatingAnchors.size() > 0) {
                return floatingAnchors;
            }
        }

        ArrayList<Element> paraElements = line.getElements();

        for (int j = 0; j < paraElements.size(); j++) {
            Element element = paraElements.get(j);
            if (element instanceof FieldCodeElement) {
                element = processFieldCodeElement(element, page);
            }
            if (element instanceof LineElement) {
                LineElement lineElement = (LineElement) element;
                // Line and TOC elements carry their own coordinates besides the rectangle, so they
                // get the same -offsetY shift as the rectangle shifted below.
                lineElement.offsetY(offsetY * -1 + 0);
            }
            if (element instanceof TocEntryElement) {
                TocEntryElement tocEntryElement = (TocEntryElement) element;
                tocEntryElement.setYOffset(offsetY * -1 + 0);
                /*
                 * Toc Entries have forward references
                 */
                page.setForwardReference();
            }
            if (element instanceof VMLElement || element instanceof DmlElement) {
                setParagraphPage(element, page);
            }
            Rectangle2D.Float rect = element.getRect();
            // Moves the element rectangle into page coordinates; the element object itself is
            // modified, not copied.
            rect.setRect(rect.x, rect.y - offsetY, rect.width, rect.height);
            page.addElement(element, 120);

        }
        // Counted only when the text elements were placed; the early return above skips it.
        page.incrementNoOfLines();
        return floatingAnchors;
    }

    /**
     * Builds border lines and shading for one line of a bordered paragraph, in page coordinates.
     * Side borders are drawn on every line. The top border is drawn only on a line with id 1, and
     * the bottom only on the line whose id equals firstLineId. Borders get layer type 5 and
     * shading gets 4.
     */
    public ArrayList<Element> getLineBordersAndShadingElements(TextLine line, BorderProperties borderProperties,
            int firstLineId, float offsetY, boolean cutTopBorder, boolean cutBottomBorder, float previousYhiddenHeight, int currentLineNo) {

        ArrayList<Element> elements = new ArrayList<>();
        boolean topBordersApplied = borderProperties.isApplyTopBorder();
        // Line number 0 means first on the page, so a top border is drawn even when the properties
        // say not to apply it.
        if (currentLineNo == 0) {
            topBordersApplied = true;
        }
        boolean bottomBordersApplied = borderProperties.isApplyBottomBorder();
        Border topBorder = borderProperties.getTopBorder();
        float topBorderThickness = 0;
        float topBorderSpacePointz = 0;
        Border bottomBorder = borderProperties.getBottomBorder();
        float bottomBorderThickness = 0;
        float bottomBorderSpacePoints = 0;
        Border leftBorder = borderProperties.getLeftBorder();
        float leftBorderThickness = 0;
        float leftBorderSpacePointz = 0;
        float leftThickWithSpace = 0;
        Border rightBorder = borderProperties.getRightBorder();
        float rightBorderThickness = 0;
        float rightBorderSpacePointz = 0;
        float rightThickWithSpace = 0;

        // The paragraph's text width between its indents; borders and shading are widened from it
        // by their spacing.
        float paragraphIndentWidth = line.getParagraphEndX() - line.getParagraphStartX();

        if (topBorder != null && topBordersApplied) {
            topBorderSpacePointz = topBorder.getSpace();
            topBorderThickness = topBorder.getSize();
        }

        if (bottomBorder != null && bottomBordersApplied) {
            bottomBorderSpacePoints = bottomBorder.getSpace();
            bottomBorderThickness = bottomBorder.getSize();
        }

        if (leftBorder != null) {
            leftBorderSpacePointz = leftBorder.getSpace();
            leftBorderThickness = leftBorder.getSize();
            leftThickWithSpace = leftBorderSpacePointz + leftBorderThickness;
        }

        if (rightBorder != null) {
            rightBorderSpacePointz = rightBorder.getSpace();
            rightBorderThickness = rightBorder.getSize();
            rightThickWithSpace = rightBorderSpacePointz + rightBorderThickness;
        }

        float startY = 0;
        float endY = 0;
        // Side borders sit outside the text by their space plus half their thickness, so the
        // stroke is centred on that position. Example: start x 72, space 4 and size 1 give 67.5.
        float startX = line.getParagraphStartX() - leftBorderSpacePointz - leftBorderThickness * 0.5F;
        float endX = line.getParagraphEndX() + rightBorderSpacePointz + rightBorderThickness * 0.5F;
        float startYPriorShading = 0;
        float endYPriorShading = 0;

        // lastLineId is simply firstLineId, so the caller chooses which line id receives the
        // bottom border by what it passes here.
        int lastLineId = firstLineId;

        // Example: a line at story y 500 with offsetY 400 starts at 100 on the page.
        float lineStartY = (float) (line.getLineSartY() + (offsetY * -1));
        startY = lineStartY;
        startYPriorShading = lineStartY;
        endY = lineStartY + line.getLineHeight();
        endYPriorShading = lineStartY + line.getLineHeight();

        // Continuing the example, a top space of 4 and size 1 move the side-border top to 95.5,
        // and the shading top to 96.
        if (line.getId() == 1) {
            startY = startY - topBorderSpacePointz - topBorderThickness * 0.5f;
            startYPriorShading = startYPriorShading - topBorderSpacePointz;
        }
        if (line.getId() == lastLineId) {
            endY = endY + bottomBorderSpacePoints + bottomBorderThickness * 0.5f;
            // Shading extends down by the space minus half the thickness, so it ends inside the
            // bottom border's stroke, while the side borders extend past it by half the thickness.
            endYPriorShading = endYPriorShading + bottomBorderSpacePoints - bottomBorderThickness * 0.5F;
        }
        // On a paragraph's first line that is not first on the page (line number above 0, or -1),
        // the side borders start previousYhiddenHeight above the line. This replaces the
        // top-border extension made above.
        if (line.getId() == 1 && cutTopBorder) {
            if (currentLineNo > 0 || currentLineNo == -1) {
                startY = lineStartY - previousYhiddenHeight;
            }
        }
        // The same rule, under the cutBottomBorder flag, moves the shading top instead of the
        // border top.
        if (line.getId() == 1 && cutBottomBorder) {
            if (currentLineNo > 0 || currentLineNo == -1) {
                startYPriorShading = lineStartY - previousYhiddenHeight;
            }
        }

        // The shading covers the text width plus both side spaces but not the border thickness;
        // the shading rect below widens it by another 1 on the left and 1.5 on the right.
        float widthPriorShading = (paragraphIndentWidth + leftBorderSpacePointz + rightBorderSpacePointz);
        float startXPriorShading = line.getParagraphStartX() - leftBorderSpacePointz;

        if (line.getId() == 1 && topBorder != null && topBordersApplied) {
            float tempY = lineStartY - topBorderSpacePointz - topBorderThickness * 0.5F;

            Rectangle2D.Float topRect = new Rectangle2D.Float();
            topRect.x = startX;
            topRect.y = tempY;
            // The top and bottom lines span the text width plus each side's space and thickness,
            // from startX to endX.
            topRect.width = (paragraphIndentWidth + leftThickWithSpace + rightThickWithSpace);
            topRect.height = topBorder.getSize();

            Point2D.Float fromPnt = new Point2D.Float(startX, tempY);
            Point2D.Float toPnt = new Point2D.Float(endX, tempY);

            LineElement element = new LineElement(topRect, topBorder.getColor(), fromPnt, toPnt, topBorder.getSize(), topBorder.getStyle());
            element.setLayerType(5);
            elements.add(element);

        }
        if (line.getId() == lastLineId && bottomBorder != null && bottomBordersApplied) {

            float tempY = lineStartY + line.getLineHeight() + bottomBorderSpacePoints + bottomBorderThickness * 0.5F;

            Rectangle2D.Float topRect = new Rectangle2D.Float();
            topRect.x = startX;
            topRect.y = tempY;
            topRect.width = (paragraphIndentWidth + leftThickWithSpace + rightThickWithSpace);
            topRect.height = bottomBorder.getSize();

            Point2D.Float fromPnt = new Point2D.Float(startX, tempY);
            Point2D.Float toPnt = new Point2D.Float(endX, tempY);

            LineElement element = new LineElement(topRect, bottomBorder.getColor(), fromPnt, toPnt, bottomBorder.getSize(), bottomBorder.getStyle());
            element.setLayerType(5);
            elements.add(element);

        }

        if (leftBorder != null) {

            float tempX = line.getParagraphStartX() - leftBorderSpacePointz - leftBorderThickness * 0.5F;

            Rectangle2D.Float leftRect = new Rectangle2D.Float();
            leftRect.x = tempX;
            leftRect.y = startY;
            leftRect.width = leftBorder.getSize();
            leftRect.height = (endY - startY);

            Point2D.Float fromPnt = new Point2D.Float(tempX, startY);
            Point2D.Float toPnt = new Point2D.Float(tempX, endY);

            LineElement element = new LineElement(leftRect, leftBorder.getColor(), fromPnt, toPnt, leftBorder.getSize(), leftBorder.getStyle());
            element.setLayerType(5);
            elements.add(element);
        }
        if (rightBorder != null) {
            float tempX = line.getParagraphEndX() + rightBorderSpacePointz + rightBorderThickness * 0.5F;

            Rectangle2D.Float rightRect = new Rectangle2D.Float();
            rightRect.x = tempX;
            rightRect.y = startY;
            rightRect.width = rightBorderThickness;
            rightRect.height = (endY - startY);

            Point2D.Float fromPnt = new Point2D.Float(tempX, startY);
            Point2D.Float toPnt = new Point2D.Float(tempX, endY);

            LineElement element = new LineElement(rightRect, rightBorder.getColor(), fromPnt, toPnt, rightBorder.getSize(), rightBorder.getStyle());
            element.setLayerType(5);
            elements.add(element);

        }

        // Shading depends only on the line's colour, not on whether any border exists.
        if (line.getShadingColor() != null) {
            Rectangle2D.Float shadingRect = new Rectangle2D.Float();
            shadingRect.x = startXPriorShading - 1.0f;
            shadingRect.y = startYPriorShading;
            shadingRect.width = widthPriorShading + 2.5f;
            shadingRect.height = endYPriorShading + 1.0f - startYPriorShading;
            RectangleElement element = new RectangleElement(shadingRect, line.getShadingColor());
            element.setLayerType(4);
            elements.add(element);

        }
        return elements;
    }

    /**
     * Places the elements from getLineBordersAndShadingElements on the page. Border lines (type 5)
     * go to layer 111, shading (type 4) to layer 110, and anything else to 0.
     */
    private void addLineBordersAndShading(Page page, TextLine line, BorderProperties borderProperties, int firstLineId,
            float offsetY, boolean cutTopBorder, boolean cutBottomBorder, float previousYhiddenHeight) {

        ArrayList<Element> boardersAndShadingElements = getLineBordersAndShadingElements(line, borderProperties, firstLineId,
                offsetY, cutTopBorder, cutBottomBorder, previousYhiddenHeight, page.getNoOfLines());

        for (int e = 0; e < boardersAndShadingElements.size(); e++) {
            Element element = boardersAndShadingElements.get(e);
            int layerType = 0;
            if (element.getLayerType() == 5) {
                layerType = 111;
            } else if (element.getLayerType() == 4) {
                layerType = 110;
            }
            page.addElement(element, layerType);
        }

    }

    /**
     * Places one packet of table lines, moving every element down by yLine. This adds yLine,
     * whereas the line methods subtract an offset. Floating objects are added where they already
     * are, without relocation or shading, and each line's footnotes are registered on the page.
     */
    public void addTablePacketToPage(Page page, TableLinesPacket tableLinesPacket, float yLine) {

        ArrayList<TextLine> tableLines = tableLinesPacket.getTextLines();
        ArrayList<Element> tableElements;

        for (int i = 0; i < tableLines.size(); i++) {

            TextLine line = tableLines.get(i);

            tableElements = line.getElements();

            for (int j = 0; j < tableElements.size(); j++) {

                Element tableElement = tableElements.get(j);
                Rectangle2D.Float rect = tableElement.getRect();
                rect.setRect(rect.x, rect.y + yLine, rect.width, rect.height);

                page.addElement(tableElement, 120);
            }

            ArrayList<GraphicObject> floatingObjects = line.getFloatingObjects();

            if (floatingObjects.size() > 0) {

                addTableFloatingObjectsToPage(
                        page,
                        floatingObjects,
                        false);
            }

            page.addFootnoteLinesToPage(line.getWrittentFootnotes());
        }

    }

    /**
     * Turns a line's floating objects into page elements. With positiveZIndex true, only in-text
     * objects are handled, at layer 120: DML, VML, frames, basic rectangles and images. With it
     * false, only behind-text objects (layer 100) and in-front objects (layer 150) are handled,
     * and only DML and VML become elements. The list returned holds the paragraph-relative in-text
     * elements whose Y offset is negative.
     */
    public ArrayList<Element> addFloatingObjectsToPage(Page page, ArrayList<GraphicObject> floatingObjects, boolean positiveZIndex, float x, float lineStartY, boolean addShadingOE, boolean pinStatic) {
        ArrayList<Element> floatingAnchors = new ArrayList();

        int layerType = 0;

        PositionInfo pInfo;
        FloatingObjectLocator objectLocator;

        for (int i = 0; i < floatingObjects.size(); i++) {

            Element objectElement = null;
            GraphicObject graphicObject = floatingObjects.get(i);
            GraphicObjectProperties graphicObjectProps = graphicObject.getProps();
            int behindText = -1;
            // The z-index is truncated to int. -1 leaves the element's own z-index untouched; any
            // other value is copied onto it.
            behindText = (int) graphicObjectProps.getZIndex();

            if (positiveZIndex) {
                // only objects in the text layer are handled here
                if (graphicObjectProps.getLayerType() == GraphicObjectProperties.LAYER_TYPE_WITH_TEXT) {
                    layerType = 120;

                    if (graphicObject.getObjectRect() != null) {
                        if (graphicObject.getType() == GraphicObject.TYPE_DML) {
                            Drawing drawing = (Drawing) graphicObject;
                            DrawingProperties drawingProperties = (DrawingProperties) drawing.getProps();
                            // Drawing type 3 renders the drawing's group; every other drawing type
                            // renders the drawing itself.
                            if (drawingProperties.getDrawingType() == 3) {
                                objectElement = new DmlElement(drawingProperties.getGroup(), DmlElement.TYPE_GROUP, graphicObject.getObjectRect());
                            } else {
                                objectElement = new DmlElement(graphicObject, DmlElement.TYPE_DRAWING, graphicObject.getObjectRect());
                            }
                            if (behindText == -1) {
                                page.addElement(objectElement, layerType);
                            } else {
                                objectElement.setZIndex(behindText);
                                page.addElement(objectElement, layerType);
                            }
                        } else if (graphicObject.getType() == GraphicObject.TYPE_VML) {
                            objectElement = new VMLElement(graphicObject.getObjectRect(),
                                    graphicObject,
                                    this.renderingContext, page);
                            if (behindText == -1) {
                                page.addElement(objectElement, layerType);
                            } else {
                                objectElement.setZIndex(behindText);
                                page.addElement(objectElement, layerType);
                            }
                        } else if (graphicObject.getType() == GraphicObject.TYPE_FRAME) {
                            renderingContext.getLogger().log(1, "Frame added at Yline:" + lineStartY);
                            Frame frame = (Frame) graphicObject;
                            // A frame's element holds its own story elements, placed from the
                            // frame's text rectangle origin, plus its border lines from
                            // processBorders. Frames get no z-index.
                            ArrayList<Element> frameStoryElements = frame.getStoryStatus().getStoryElements(frame.getTextRect().y, frame.getTextRect().x);
                            frameStoryElements.addAll(processBorders(frame.getBorders(), frame.getBorderRect()));
                            objectElement = new FrameElement(frame.getBorderRect(), frameStoryElements, page);
                            page.addElement(objectElement, layerType);
                        } else if (graphicObject.getType() == GraphicObject.TYPE_BASIC_RECT) {
                            Rectangle r = (Rectangle) graphicObject;
                            objectElement = new RectangleElement(graphicObject.getObjectRect(), r.getFillColor());
                            page.addElement(objectElement, layerType);
                        } else if (graphicObject.getType() == GraphicObject.TYPE_IMAGE) {
                            Image image = (Image) graphicObject;
                            objectElement = new ImageElement(image, graphicObject.getObjectRect());
                            page.addElement(objectElement, layerType);
                        }
                        // Only objects with a paragraph-relative vertical position and a negative
                        // Y offset are collected; addLineToPage stops placing the line when this
                        // list is non-empty.
                        if (graphicObjectProps.getVAlignRel() == GraphicObjectProperties.V_REL_PARAGRAPH
                                && graphicObjectProps.getYOffset() < 0) {
                            renderingContext.getLogger().log(1, "negative element found");
                            floatingAnchors.add(objectElement);
                        }
                        // The white veil goes one layer above the object it covers.
                        if (addShadingOE) {
                            RectangleElement rectelement = new RectangleElement(graphicObject.getObjectRect(), new Color(255, 255, 255, 100));
                            page.addElement(rectelement, layerType + 1);
                        }
                    }
                }
            } else {
                if (graphicObjectProps.getLayerType() == GraphicObjectProperties.LAYER_TYPE_BEHIND_TEXT) {
                    layerType = 100;
                    renderingContext.getLogger().log(1, "layer:BEHIND_TEXT_LAYER");
                } else if (graphicObjectProps.getLayerType() == GraphicObjectProperties.LAYER_TYPE_FRONT_TEXT) {
                    layerType = 150;
                    renderingContext.getLogger().log(1, "layer:INFRONT_TEXT_LAYER");
                } else {
                    continue;
                }

                // pinStatic skips relocation, so the object keeps the rectangle it already has;
                // addTableLineToPage uses this after shifting the rectangle itself.
                if (!pinStatic) {
                    // position is computed from the current line
                    GraphicObjectProperties objectProperties = graphicObject.getProps();
                    float initialObjectX = objectProperties.getInsertionX();
                    // The locator computes the object's page rectangle from the page surface, the
                    // page number, the line's x and top, and the object's insertion x. The result
                    // is written back onto the graphic object, so the next pass and later callers
                    // see the new position.
                    pInfo = new PositionInfo(page.getDrawingSurface(), page.getNum(), x, lineStartY, initialObjectX);
                    objectLocator = new FloatingObjectLocator(pInfo, graphicObject);
                    Rectangle2D.Float rectBoxRect = objectLocator.getNewObjectRect(pinStatic);
                    graphicObject.setObjectRect(rectBoxRect);

                }

                // Only drawing and VML types build an element here. For other types objectElement
                // stays null and no element is added.
                if (graphicObject.getObjectRect() != null) {
                    if (graphicObject.getType() == GraphicObject.TYPE_DML) {
                        Drawing drawing = (Drawing) graphicObject;
                        DrawingProperties drawingProperties = (DrawingProperties) drawing.getProps();
                        if (drawingProperties.getDrawingType() == 3) {
                            objectElement = new DmlElement(drawingProperties.getGroup(), DmlElement.TYPE_GROUP, graphicObject.getObjectRect());
                        } else {
                            objectElement = new DmlElement(graphicObject, DmlElement.TYPE_DRAWING, graphicObject.getObjectRect());
                        }
                    } else if (graphicObject.getType() == GraphicObject.TYPE_VML) {
                        objectElement = new VMLElement(graphicObject.getObjectRect(),
                                graphicObject,
                                this.renderingContext, page);
                    }
                    if (objectElement != null && behindText == -1) {
                        page.addElement(objectElement, layerType);
                    } else if (objectElement != null) {
                        objectElement.setZIndex(behindText);
                        page.addElement(objectElement, layerType);
                    }
                    if (addShadingOE) {
                        RectangleElement rectelement = new RectangleElement(graphicObject.getObjectRect(), new Color(255, 255, 255, 100));
                        page.addElement(rectelement, layerType + 1);
                    }
                }

            }

            // Runs for every object, including ones that produced no element. A null element
            // matches neither instanceof test in setParagraphPage, so nothing is mapped for it.
            setParagraphPage(objectElement, page);

        }
        return floatingAnchors;
    }

    /**
     * Returns a new list without the runs whose visible property is 0; the input list is left as
     * it was, and an empty input gives an empty list.
     */
    public ArrayList<Run> removeHiddenRuns(ArrayList<Run> runs) {
        ArrayList<Run> nonhiddenRuns = new ArrayList<>();
        for (int i = 0; i < runs.size(); i++) {
            Run run = runs.get(i);
            if (run.getProps().getVisible() != 0) {
                nonhiddenRuns.add(run);
            }
        }
        return nonhiddenRuns;
    }

    /**
     * A paragraph is treated as a frame exactly when its properties carry frame properties.
     */
    public boolean isFrame(Paragraph para) {
        if (para.getProps().getFrameProps() != null) {
            return true;
        }
        return false;
    }

    /**
     * True only for a non-null, non-empty border list.
     */
    public boolean hadBorders(Paragraph para) {

        if (para.getProps().getBorders() != null && para.getProps().getBorders().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when there is no current frame, or when the paragraph's frame properties differ from
     * the current frame's by equals. The paragraph must have frame properties whenever oldFrame is
     * non-null, since equals is called on them.
     */
    public boolean isNewFrame(Paragraph para, Frame oldFrame) {
        if (oldFrame != null) {
            if (!(para.getProps().getFrameProps().equals((FrameProperties) oldFrame.getProps()))) {
                // new frame on top of old frame
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Adds floating objects from table lines at their current rectangles, with no relocation and
     * no anchor list. In-text objects go to layer 120, behind-text to 100 and in-front to 150. DML
     * objects are always rendered as plain drawings here; there is no group check as in
     * addFloatingObjectsToPage.
     */
    public void addTableFloatingObjectsToPage(Page page, ArrayList<GraphicObject> floatingObjects, boolean addShadeOE) {
        int layerType = 0;
        for (int i = 0; i < floatingObjects.size(); i++) {

            Element objectElement = null;
            GraphicObject graphicObject = floatingObjects.get(i);
            GraphicObjectProperties graphicObjectProps = graphicObject.getProps();

            {

                if (graphicObjectProps.getLayerType() == GraphicObjectProperties.LAYER_TYPE_WITH_TEXT) {
                    layerType = 120;
                } else if (graphicObjectProps.getLayerType() == GraphicObjectProperties.LAYER_TYPE_BEHIND_TEXT) {
                    layerType = 100;
                } else if (graphicObjectProps.getLayerType() == GraphicObjectProperties.LAYER_TYPE_FRONT_TEXT) {
                    layerType = 150;
                }

                if (graphicObject.getObjectRect() != null) {
                    if (graphicObject.getType() == GraphicObject.TYPE_DML) {
                        renderingContext.getLogger().log(1, "DML element added at:" + graphicObject.getObjectRect());
                        DmlElement dmlElement = new DmlElement(graphicObject, DmlElement.TYPE_DRAWING, graphicObject.getObjectRect());
                        page.addElement(dmlElement, layerType);
                    } else if (graphicObject.getType() == GraphicObject.TYPE_VML) {
                        objectElement = new VMLElement(graphicObject.getObjectRect(),
                                graphicObject,
                                this.renderingContext, page);
                        page.addElement(objectElement, layerType);
                    }
                }
                if (addShadeOE) {
                    RectangleElement rectelement = new RectangleElement(graphicObject.getObjectRect(), new Color(255, 255, 255, 100));
                    page.addElement(rectelement, layerType + 1);
                }

            }

        }
    }

    /**
     * Makes a page-specific copy of a field code element, built from the same code, rectangle and
     * run properties. Type 1 gets its page number now. Example: page 12 with section numbering and
     * in-section number 3 shows "3", and without section numbering it shows "12". Types 2 to 5
     * mark the page for a later pass. Other types are returned unresolved.
     */
    public Element processFieldCodeElement(Element element, Page page) {
        FieldCodeElement fcElement = (FieldCodeElement) element;
        FieldCodeElement newFElement = new FieldCodeElement(fcElement.getFieldCode(), fcElement.getRect(), fcElement.getRProps(), renderingContext);
        int fieldType = newFElement.getFieldType();
        switch (fieldType) {
            case 1:
                String value = "";
                if (page.isUseSectionNumbering()) {
                    value = "" + page.getPageNumInSection();
                } else {
                    value = "" + page.getNum();
                }
                newFElement.setFieldValue(value);
                break;
            case 2:
            // Types 2 and 3 keep a link to the page; types 4 and 5 instead keep the paragraph id,
            // which is resolved against the paragraph-to-page map.
            case 3:
                /* the value is resolved later as a forward reference */
                page.setForwardReference();
                newFElement.setPage(page);
                break;
            case 4:
                page.setForwardReference();
                newFElement.setParagraphId(fcElement.getParagraphId());
                break;
            case 5:
                page.setForwardReference();
                newFElement.setParagraphId(fcElement.getParagraphId());
                break;
        }
        return newFElement;
    }

    /**
     * Adds elements, mainly from header and footer stories, mapping each element's layer type to a
     * page layer. In the body, 1, 2, 3, 5 and 4 map to 120, 100, 150, 111 and 110. With
     * pageLocation 2 or 3 they map to 60, 20, 80, 60 and 50. Any other layer type maps to 0. Field
     * codes, including those nested in frames, are resolved for this page first.
     */
    public void addElementsToPage(Page page, ArrayList<Element> elements, boolean shadeBehind, int pageLocation) {
        Element element;
        int layerType = 0;
        for (int i = 0; i < elements.size(); i++) {
            element = elements.get(i);
            if (element instanceof FieldCodeElement) {
                element = processFieldCodeElement(element, page);
                // Resolved field codes are forced to layer type 1, so they land on the text layer
                // of the body or the header/footer.
                element.setLayerType(1);
            } else if (element instanceof FrameElement) {
                FrameElement frameElement = (FrameElement) element;
                ArrayList<Element> frameElements = new ArrayList<>();
                for (int e = 0; e < frameElement.getFrameElements().size(); e++) {
                    Element tempElement = frameElement.getFrameElements().get(e);
                    if (tempElement instanceof FieldCodeElement) {
                        tempElement = processFieldCodeElement(tempElement, page);
                        tempElement.setLayerType(1);
                    }
                    frameElements.add(tempElement);
                }
                // The frame keeps its element object, but its child list is replaced by one
                // holding the resolved copies.
                frameElement.setFrameElements(frameElements);
            }
            layerType = 0;
            if (element.getLayerType() == 1) {
                layerType = 120;
            } else if (element.getLayerType() == 2) {
                layerType = 100;
            } else if (element.getLayerType() == 3) {
                layerType = 150;
            } else if (element.getLayerType() == 5) {
                layerType = 111;
            } else if (element.getLayerType() == 4) {
                layerType = 110;
            }
            if (pageLocation == 2 || pageLocation == 3) {
                if (element.getLayerType() == 1) {
                    layerType = 60;
                } else if (element.getLayerType() == 2) {
                    layerType = 20;
                } else if (element.getLayerType() == 3) {
                    layerType = 80;
                } else if (element.getLayerType() == 5) {
                    layerType = 60;
                } else if (element.getLayerType() == 4) {
                    layerType = 50;
                }

                // Each shaded header/footer element gets a translucent white rectangle 1 wider on
                // the left, at layer 90, added before the element itself.
                if (shadeBehind) {
                    float x = element.getRect().x - 1.0f;
                    float y = element.getRect().y;
                    float width = element.getRect().width + 1.0f;
                    float height = element.getRect().height;
                    Rectangle2D.Float shadeRect = new Rectangle2D.Float(x, y, width, height);
                    Color alphaWhite = new Color(255, 255, 255, 110);
                    RectangleElement rectElement = new RectangleElement(shadeRect, alphaWhite);
                    if (renderingContext.getDocBackgroundColor() != null) {
                        page.addElement(rectElement, 90);
                    } else {
                        // Without a background colour, the veil is clipped to a band as wide as
                        // the whole page and spanning the inner rectangle's vertical extent.
                        // Rectangle2D.intersect writes the result back into shadeRect.
                        float tmpX = 0.0F;
                        float tmpY = page.getDrawingSurface().getInnerRect().y;
                        float tmpWidth = page.getDrawingSurface().getOuterRect().width;
                        float tmpHeight = page.getDrawingSurface().getInnerRect().height;
                        Rectangle2D.Float tmpRect = new Rectangle2D.Float(tmpX, tmpY, tmpWidth, tmpHeight);
                        Rectangle2D.Float.intersect(shadeRect, tmpRect, shadeRect);
                        rectElement.setRect(shadeRect);
                        page.addElement(rectElement, 90);
                    }
                }
            }
            page.addElement(element, layerType);
        }
    }

    /**
     * Height of the first noOfLines lines, measured from the first line's top to the bottom of the
     * last counted line. That bottom uses the line's minimum height when isFirst is set. The count
     * is clamped to the list size, and an empty or null list gives 0. Example: the first line at
     * 100 and the last at 160 with height 20 give 80. An in-text floating object reaching 200
     * makes it 100.
     */
    public float getLinesHeight(ArrayList<TextLine> lines, int noOfLines, boolean isFirst, boolean addFloatingObejctsHeight) {
        float height = 0.0F;
        if (lines == null || lines.size() == 0) {
            return 0.0f;
        }
        if (lines.size() < noOfLines) {
            noOfLines = lines.size();
        }

        TextLine firstLine = lines.get(0);
        float yStart = firstLine.lineSartY;

        if (isFirst) {
            height = lines.get(noOfLines - 1).lineSartY + lines.get(noOfLines - 1).lineMinHeight;
        } else {

            height = lines.get(noOfLines - 1).lineSartY + lines.get(noOfLines - 1).lineHeight;
        }
        if (!addFloatingObejctsHeight) {
            return height - yStart;
        }

        // Only in-text objects can extend the height; behind and in-front objects never affect it.
        for (int li = 0; li < noOfLines; li++) {
            TextLine line = lines.get(li);

            for (int fi = 0; fi < line.floatingObjects.size(); fi++) {
                GraphicObject graphicObject = line.floatingObjects.get(fi);
                if (graphicObject.getProps().getLayerType() == GraphicObjectProperties.LAYER_TYPE_WITH_TEXT) {
                    float objheight = (float) graphicObject.getObjectRect().getMaxY();
                    if (height < objheight) {
                        height = objheight;
                    }
                }

            }
        }

        return height - yStart;
    }

    /**
     * Like the four-argument overload, but over all lines, taking the smallest top and the largest
     * bottom, so line order does not matter. Example: lines at 100 (height 20) and 90 (height 5)
     * give 120 - 90 = 30.
     */
    public float getLinesHeight2(ArrayList<TextLine> lines, boolean isFirst, boolean addFloatingObejctsHeight) {
        float height = 0.0F;
        float yStart = 0;
        if (lines == null || lines.size() == 0) {
            return 0.0f;
        }
        float tempHeight = 0.0f;
        for (int li = 0; li < lines.size(); li++) {
            TextLine line = lines.get(li);
            if (li == 0) {
                yStart = line.lineSartY;
            }
            if (line.lineSartY < yStart) {
                yStart = line.lineSartY;
            }
            if (isFirst) {
                tempHeight = line.lineSartY + line.lineMinHeight;
            } else {
                tempHeight = line.lineSartY + line.lineHeight;
            }

            if (height < tempHeight) {
                height = tempHeight;
            }
            // Without floating objects the loop still runs through every line, to find the
            // extremes.
            if (!addFloatingObejctsHeight) {
                continue;
            }

            for (int fi = 0; fi < line.floatingObjects.size(); fi++) {
                GraphicObject graphicObject = line.floatingObjects.get(fi);
                if (graphicObject.getProps().getLayerType() == GraphicObjectProperties.LAYER_TYPE_WITH_TEXT) {
                    float objheight = (float) graphicObject.getObjectRect().getMaxY();
                    if (height < objheight) {
                        height = objheight;
                    }
                }

            }
        }

        return height - yStart;
    }

    /**
     * Records this page as the page of every paragraph inside a floating object's text. For VML
     * that is the text box's block contents, and for a DML shape the paragraphs of its text body.
     * Other DML element types record nothing. For VML the object is cast to Picture and its
     * content to Shape, so other VML objects would fail these casts.
     */
    private void setParagraphPage(Element element, Page docPage) {
        ArrayList<BlockContent> blockContents;
        blockContents = new ArrayList<>();
        if (element instanceof VMLElement) {
            VMLElement vmlElement = (VMLElement) element;
            blockContents = ((Shape) (((Picture) vmlElement.getObject()).getContent())).getTextBoxProperties().getTextBoxBlockContents();
        } else if (element instanceof DmlElement) {
            DmlElement dmlElement = (DmlElement) element;
            if (dmlElement.getType() == DmlElement.TYPE_SHAPE) {
                com.renririx.ooxml.dml.Shape shape = (com.renririx.ooxml.dml.Shape) (dmlElement.getObject());
                TextBody textBody = shape.getTextBody();
                if (textBody == null || textBody.getParagraphs() == null) {
                    return;
                }
                ArrayList<Paragraph> paragraphs = textBody.getParagraphs();
                if (paragraphs.size() == 0) {
                    return;
                }

                /*
                 * Map every paragraph of the shape's text body to this page
                 */
                for (int id = 0; id < paragraphs.size(); id++) {
                    Paragraph para = paragraphs.get(id);
                    this.renderingContext.getparagraphPages().put("" + para.getProps().getId(), String.valueOf(docPage.getNum()));
                }

            }
        }

        // Also reached after the DML branch, whose list is always empty, so only VML contents
        // continue past here.
        if (blockContents == null || blockContents.size() == 0) {
            return;
        }

        for (int b = 0; b < blockContents.size(); b++) {

            BlockContent blockContent = blockContents.get(b);

            if (blockContent.getType() == BlockContent.TYPE_PARAGRAPH) {
                // first line in this paragraph, maintain paragraph to page mapping                        
                Paragraph paragraph = (Paragraph) blockContent.getContent();
                this.renderingContext.getparagraphPages().put("" + paragraph.getProps().getId(), String.valueOf(docPage.getNum()));
            } else if (blockContent.getType() == BlockContent.TYPE_TABLE) {

                // For tables, only paragraphs directly inside cells are mapped; tables nested
                // within cells are not walked.
                Table table = (Table) blockContent.getContent();
                ArrayList<TableRow> tableRows = table.getTableRows();
                for (int r = 0; r < tableRows.size(); r++) {

                    TableRow row = tableRows.get(r);
                    ArrayList<TableCell> tableCells = row.getTableCells();
                    for (int c = 0; c < tableCells.size(); c++) {
                        ArrayList<BlockContent> cellContents = tableCells.get(c).getContent();
                        for (int cc = 0; cc < cellContents.size(); cc++) {
                            BlockContent blkContent = cellContents.get(cc);
                            if (blkContent.getType() == BlockContent.TYPE_PARAGRAPH) {
                                Paragraph para = (Paragraph) blkContent.getContent();
                                this.renderingContext.getparagraphPages().put("" + para.getProps().getId(), String.valueOf(docPage.getNum()));
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws the section's page borders. An applyPageBorder of 2 draws them only when the page
     * number equals the section's start page index, and 3 draws them everywhere but there. Each
     * edge is inset by its space plus half its size. Example: space 24 and size 4 give 26. Offset
     * mode 1 measures from the page's outer edges, mode 2 outward from the inner text rectangle,
     * and any other mode draws nothing.
     */
    public void addPageBorders(Page page, Section section) {

        int sisPageNum = section.getStartPageIndex();

        float tbs = 0;
        float bbs = 0;
        float lbs = 0;
        float rbs = 0;

        BorderProperties borderProperties = section.getPageBorderProperties();

        if (borderProperties.getApplyPageBorder() == 2) {

            if (sisPageNum != page.getNum()) {
                return;
            }
        }

        if (borderProperties.getApplyPageBorder() == 3) {

            if (sisPageNum == page.getNum()) {
                return;
            }
        }
        Border topBorder = borderProperties.getTopBorder();
        Border bottomBorder = borderProperties.getBottomBorder();
        Border leftBorder = borderProperties.getLeftBorder();
        Border rightBorder = borderProperties.getRightBorder();

        if (topBorder != null) {
            tbs = topBorder.getSpace() + topBorder.getSize() / 2;
        }

        if (bottomBorder != null) {
            bbs = bottomBorder.getSpace() + bottomBorder.getSize() / 2;
        }

        if (leftBorder != null) {
            lbs = leftBorder.getSpace() + leftBorder.getSize() / 2;
        }
        if (rightBorder != null) {
            rbs = rightBorder.getSpace() + rightBorder.getSize() / 2;
        }

        // In mode 1, the top border runs from x = lbs to maxX - rbs at y = tbs; the side and
        // bottom lines share those corner points.
        if (borderProperties.getPageBorderOffsetFrom() == 1) {
            if (topBorder != null) {
                addBorderElementToPage(page, topBorder, lbs, tbs, (float) page.getDrawingSurface().getOuterRect().getMaxX() - rbs, tbs);
            }

            if (leftBorder != null) {
                addBorderElementToPage(page, leftBorder, lbs, tbs, lbs, (float) page.getDrawingSurface().getOuterRect().getMaxY() - bbs);
            }

            if (rightBorder != null) {
                addBorderElementToPage(page, rightBorder, (float) page.getDrawingSurface().getOuterRect().getMaxX() - rbs, tbs, (float) page.getDrawingSurface().getOuterRect().getMaxX() - rbs, (float) page.getDrawingSurface().getOuterRect().getMaxY() - bbs);
            }

            if (bottomBorder != null) {
                addBorderElementToPage(page, bottomBorder, lbs, (float) page.getDrawingSurface().getOuterRect().getMaxY() - bbs, (float) page.getDrawingSurface().getOuterRect().getMaxX() - rbs, (float) page.getDrawingSurface().getOuterRect().getMaxY() - bbs);
            }

        } else if (borderProperties.getPageBorderOffsetFrom() == 2) {
            // In mode 2, the lines surround the inner rectangle. Example: an inner x of 72 with
            // lbs 26 puts the left border at x 46.
            if (topBorder != null) {
                addBorderElementToPage(page, topBorder, page.getDrawingSurface().getInnerRect().x - lbs, page.getDrawingSurface().getInnerRect().y - tbs, (float) page.getDrawingSurface().getInnerRect().getMaxX() + rbs, page.getDrawingSurface().getInnerRect().y - tbs);
            }

            if (leftBorder != null) {
                addBorderElementToPage(page, leftBorder, page.getDrawingSurface().getInnerRect().x - lbs, page.getDrawingSurface().getInnerRect().y - tbs, page.getDrawingSurface().getInnerRect().x - lbs, (float) page.getDrawingSurface().getInnerRect().getMaxY() + bbs);
            }

            if (rightBorder != null) {
                addBorderElementToPage(page, rightBorder, (float) page.getDrawingSurface().getInnerRect().getMaxX() + rbs, page.getDrawingSurface().getInnerRect().y - tbs, (float) page.getDrawingSurface().getInnerRect().getMaxX() + rbs, (float) page.getDrawingSurface().getInnerRect().getMaxY() + bbs);
            }

            if (bottomBorder != null) {
                addBorderElementToPage(page, bottomBorder, page.getDrawingSurface().getInnerRect().x - lbs, (float) page.getDrawingSurface().getInnerRect().getMaxY() + bbs, (float) page.getDrawingSurface().getInnerRect().getMaxX() + rbs, (float) page.getDrawingSurface().getInnerRect().getMaxY() + bbs);
            }
        }
    }

    /**
     * Page border lines have no rectangle and always go to layer 111.
     */
    private void addBorderElementToPage(Page page, Border border, float startX, float startY, float endX, float endY) {
        Point2D.Float fromPnt = new Point2D.Float(startX, startY);
        Point2D.Float toPnt = new Point2D.Float(endX, endY);
        LineElement lineElement = new LineElement(null, border.getColor(), fromPnt, toPnt, border.getSize(), border.getStyle());
        page.addElement(lineElement, 111);

    }

    /**
     * True for a null paragraph, no runs, or a single run that is empty or holds only one content
     * of type 3. Two or more runs always count as having height, even if they are all empty.
     */
    public boolean isZeroHeightParagraph(Paragraph paragraph) {
        if (paragraph == null) {
            return true;
        }
        ArrayList<Run> runs = paragraph.getRuns();
        if (runs == null || runs.size() == 0) {
            return true;
        }
        if (runs.size() == 1) {
            Run run = runs.get(0);
            ArrayList<RunContent> contents = run.getContent();
            if (contents.size() == 0) {
                return true;
            }
            if (contents.size() == 1 && contents.get(0).getType() == 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * Places one line of a table cell on the page. Floating object rectangles are shifted up by
     * offsetY first and then placed with pinStatic, so they are not relocated. There is no early
     * return for anchors, and the line's pre-built border elements are shifted and added at the
     * end. It returns the line's original element list, not the resolved field code copies.
     */
    public ArrayList<Element> addTableLineToPage(Page page, TextLine line, float offsetY, float x) {
        if (line.getId() == 1) {
            // first line in this paragraph, maintain paragraph to page mapping
            this.renderingContext.getparagraphPages().put("" + line.getParagraphId(), String.valueOf(page.getNum()));
        }
        page.addFootnoteLinesToPage(line.getWrittentFootnotes());
        ArrayList<GraphicObject> floatingObjects = line.getFloatingObjects();
        if (floatingObjects.size() > 0) {
            for (int fi = 0; fi < floatingObjects.size(); fi++) {
                GraphicObject gObject = floatingObjects.get(fi);
                // This shifts the graphic objects' own rectangles; a second call on the same line
                // would shift them again.
                gObject.getObjectRect().y -= offsetY;
            }
            // objects behind or in front of the text
            addFloatingObjectsToPage(page, floatingObjects, false, x, (float) line.getLineSartY() - offsetY, false, true);

            // objects in the text layer
            addFloatingObjectsToPage(page, floatingObjects, true, x, (float) line.getLineSartY() - offsetY, false, true);

        }

        ArrayList<Element> paraElements = line.getElements();

        for (int j = 0; j < paraElements.size(); j++) {
            Element element = paraElements.get(j);
            if (element instanceof FieldCodeElement) {
                element = processFieldCodeElement(element, page);
            }
            if (element instanceof LineElement) {
                LineElement lineElement = (LineElement) element;
                lineElement.offsetY(offsetY * -1 + 0);
            }
            if (element instanceof TocEntryElement) {
                TocEntryElement tocEntryElement = (TocEntryElement) element;
                tocEntryElement.setYOffset(offsetY * -1 + 0);
                /*
                 * Toc Entries have forward references
                 */
                page.setForwardReference();
            }
            if (element instanceof VMLElement || element instanceof DmlElement) {
                setParagraphPage(element, page);
            }

            Rectangle2D.Float rect = element.getRect();
            rect.setRect(rect.x, rect.y - offsetY, rect.width, rect.height);

            page.addElement(element, 120);

            // The shading check sits inside the element loop. A line with n elements therefore
            // adds n identical shading rectangles spanning the inner width, and a line with no
            // elements adds none.
            if (line.getShadingColor() != null) {
                Rectangle2D.Float shadingRect = new Rectangle2D.Float();
                shadingRect.x = page.getDrawingSurface().getInnerRect().x - 5.0f;
                shadingRect.y = line.lineSartY - offsetY;
                shadingRect.width = page.getDrawingSurface().getInnerRect().width;
                shadingRect.height = line.getLineHeight();
                RectangleElement shadingElement = new RectangleElement(shadingRect, line.getShadingColor());
                page.addElement(shadingElement, 110);
            }

        }

        // Each border element of the line is shifted up by offsetY once and added at layer 111.
        ArrayList<Element> boardersAndShadingElements = line.getBorderAndShadingElements();
        // The border elements are built beforehand, not here as in addLineToPage. Their rectangle
        // y moves by -offsetY, and line elements also get the same shift through offsetY.
        for (int b = 0; b < boardersAndShadingElements.size(); b++) {
            Element bElement = boardersAndShadingElements.get(b);
            Rectangle2D.Float bRect = bElement.getRect();
            bRect.y = bRect.y + offsetY * -1;
            bRect.x = bRect.x + 0.0F;
            bElement.setLayerType(111);
            if (bElement instanceof LineElement) {
                ((LineElement) bElement).offsetY(offsetY * -1);
            }
            page.addElement(bElement, 111);
        }

        return paraElements;

    }

}

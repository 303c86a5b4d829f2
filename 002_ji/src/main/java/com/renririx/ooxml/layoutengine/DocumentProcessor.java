/*
 * Lays out a stream of paragraphs and tables, pulled from a block pipe, onto fixed pages of a
 * document. process drives the loop: it pulls each block, opens a new page when the vertical
 * cursor YLine has reached maxYLine, and hands the block to processContent. processContent runs
 * ParagraphProcessor or TableProcessor and then places the resulting lines one by one, calling
 * managePages (closePage, then pageNum++, then newPage) whenever the next line or table packet
 * does not fit. Per-page state is shared by all methods and reset or rebound in newPage: YLine,
 * maxYLine (lowered as footnotes are placed), wrap rectangles, added-line counts and the list of
 * blocks on the page. Footnote lines that do not fit are carried in footnoteReminder to later
 * pages, and keep-lines and widow rules hold lines in pendingLines and remainingLines before they
 * are written. When written lines return negative-wrap elements, redrawPage clears the page and
 * lays out its stored blocks again.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.font.api.InvalidFontException;
import com.renririx.ooxml.common.BlockContentPipe;
import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.RunProperties;
import com.renririx.ooxml.fixedmodel.Document;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.fixedmodel.basicshapes.LineElement;
import com.renririx.ooxml.fixedmodel.basicshapes.RectangleElement;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.BorderProperties;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.Section;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.flowmodel.TableProperties;
import com.renririx.ooxml.layoutengine.table.ProcessedTable;
import com.renririx.ooxml.layoutengine.table.TableLinesPacket;
import com.renririx.ooxml.layoutengine.table.TableProcessor;
import com.renririx.ooxml.wml.FootnoteProperties;
import com.renririx.ooxml.wml.WmlSection;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * DocumentProcessor splits the document content into pages.<br>
 * It creates a Page object for each physical page and passes paragraphs to ParagraphProcessor
 * and tables to TableProcessor for the drawing process.
 */
public class DocumentProcessor {

    /**
     * the document which contains all document information
     */
    private Document document;
    
    /**
     * Source of the blocks to lay out; process treats a null from get as the end of the content.
     */
    private BlockContentPipe pipe;
    
    /**
     * Gives access to the logger, the status manager, the footnote and endnote managers, the
     * document background colour and the redraw flag that processContent checks.
     */
    private RenderingContext renderingContext;
    
    /**
     * Built in the constructor from the rendering context; it creates pages, measures line heights
     * and writes lines, borders and footnotes onto pages.
     */
    private StroyProcessorHelper helper;
    
    /**
     * Page being filled; newPage replaces it and closePage adds it to the document.
     */
    Page page = null;
    
    /**
     * Number of the page being filled, starting at 1; only managePages increments it, and it is
     * compared with MAX_PAGES_DOC and passed to the helper and the footnote code.
     */
    int pageNum = 1;
    
    /**
     * current line Y coordinates 
     */
    private float YLine;

    /**
     *maximum Y co-ordinates to be added, this value is changed according to footnotes height 
     */
    float maxYLine;

    /**
     * the Y axis offsets between lines in the paragraph after adding footnotes (should be 0 if no additional footnote added)
     */
    float lineOffset;
    
    /**
     * hold all wrap rectangles inside page
     */
    private ArrayList<Rectangle2D> pageWrapRectangels = new ArrayList<Rectangle2D>();

    /**
     * hold all table wrap rectangles inside page
     */
    private ArrayList<Rectangle2D> pageWrapRectangelsForTable = new ArrayList<Rectangle2D>();
    
    /**
     * Paragraph being laid out; canAddLine, addPendingLines and closePage read its properties, so
     * it must be set before any of its lines are placed.
     */
    private Paragraph paragraph;
    
    /**
     * Properties of the last laid-out paragraph, used for the leading of the next one and for
     * border and shading continuity; set to null after a table or a frame paragraph so the next
     * paragraph gets no leading from it.
     */
    ParagraphProperties previousParagraphProps = null;             
    
    /**
     * Section of the page being filled; it changes when a paragraph, or the first paragraph of a
     * table, carries a section with a different id.
     */
    private Section currentSection;
    ParagraphProperties pageInitialPreviousParagraphProps = null;                /* hold the initial previous paragraph for a page, should be used in redraw page only*/
    Section pageInitialSection = null;                           /* hold the initial section for a page, should be used in redraw page only*/
    
    /**
     * Copied from each paragraph; when true, a paragraph that would split is moved to the next
     * page as a whole (see processPendingLines).
     */
    boolean keepLines;//paragraph property
    /**
     * False only when the paragraph's widow-control value is 0; any other value enables it.
     */
    boolean widowControl = true; //paragraph property
    /**
     * Set by newPage and after a frame paragraph, passed to getParagraphLeading so no space is
     * added at the top of a page, and cleared again right after each paragraph's leading is
     * computed, so they affect one paragraph only.
     */
    boolean ignoreSpaceAfter = false;
    boolean ignoreSpaceBefore = false;

    /**
     * Keep-lines handling runs once per paragraph; once set, later lines of the same paragraph are
     * written directly instead of being held in pendingLines.
     */
    private boolean paragraphRulesApplied = false;
    /**
     * Lines that fit on the page but are held back while keep-lines or widow control apply;
     * addPendingLines writes them in order and empties the list.
     */
    private ArrayList<TextLine> pendingLines = new ArrayList<TextLine>();
    /**
     * Lines that processPendingLines pulls back from pendingLines so they start the next page;
     * after the page change they are put back at the head of textLines.
     */
    private ArrayList<TextLine> remainingLines = new ArrayList<TextLine>();
    /**
     * Total number of lines the ParagraphProcessor produced for the current paragraph; compared
     * with a line id to find its last line.
     */
    private int paragraphNoOfLines = 0;
    /**
     * Lines of the current paragraph already written to a page, on this or earlier pages.
     */
    private int paragraphWrittenLines = 0;
    
    ArrayList<TextLine> footnoteReminder = new ArrayList<TextLine>();               /*reminder for footnote lines */
    /**
     * Whether the 3.5 + 5.8 allowance for the footnote separator has already been taken off
     * maxYLine, so it is counted once; cleared when a paragraph line forces a page change.
     */
    private boolean footnoteMarginsUsed = false;
    
    /**
     * Y at which the current paragraph, or its continuation after a page change, starts; passed to
     * the helper with each line it writes.
     */
    private float paragraphLine;
    /**
     * Lines written on the current page; zero means the page is still empty, which suppresses
     * page-break-before and keeps the space-before and space-after flags set by newPage.
     */
    private int pageAddedLines = 0;

    /**
     * Blocks laid out on the current page, in order, so redrawPage can lay them out again; newPage
     * starts a fresh list and nothing is appended during a redraw.
     */
    private ArrayList<BlockContent> pageBlockContents = new ArrayList<BlockContent>();
    /**
     * Lines of the current paragraph that are not yet placed; the head of the list is always the
     * next line to place.
     */
    ArrayList<TextLine> textLines;
    
    /**
     * Snapshot taken when a line does not fit: the number of pending lines and the number of lines
     * neither pending nor written; processPendingLines decides the widow and keep-lines cases from
     * these two counts.
     */
    int pWrittenLines = 0;
    int pRemainingLines = 0;
    Rectangle2D.Float pageInnerRect;
    /**
     * Result of the last ParagraphProcessor run, reset to null by a table; its page-break flag
     * decides how a following section break opens its page.
     */
    private ProcessedParagraph pProcessorStatus = null;
    /**
     * Height of the last placed line; it replaces any spacing marked as auto (-2) on the next
     * paragraph.
     */
    private float lastLineHeight = 0;
    /**
     * Elements returned by the helper for written pending lines (negative wraps); redrawPage puts
     * them back first and uses their rectangles as the only wrap areas.
     */
    private ArrayList<Element> pageNegativeElements = new ArrayList<Element>();
    /**
     * Copy, made in newPage, of the lines carried from the previous page; when not empty,
     * redrawPage lays out the rest of lastParagraph before the stored blocks.
     */
    private ArrayList<TextLine> pageRemainingLines = new ArrayList<TextLine>();
    /**
     * Lines and borders of a table that spans pages, kept so redrawPage can put them back on the
     * page without laying out the table again.
     */
    private ArrayList<Element> pageTableRemainingElements = new ArrayList<Element>();
    boolean isMutliPageTable = false;
    /**
     * Y where a redraw starts; -1 means the top of the inner rectangle, any other value is the
     * YLine just after a multi-page table; closePage resets it to -1.
     */
    private float redrawStartYLine = -1;
    /**
     * Paragraph whose lines were last carried to a new page; redrawRemainingLines splits it to lay
     * out only the carried part.
     */
    private Paragraph lastParagraph = new Paragraph();
    private BorderProperties borderProperties = null;
    private Border topBorder = null;
    private Border bottomBorder = null;
    private boolean continuousBorders = false;
    private boolean continuousShading = false;


    /**
     * Any null argument returns at once, leaving pipe, document, rendering context and helper
     * unset.
     */
    public DocumentProcessor(BlockContentPipe blockPipe,Document document,RenderingContext sc) {
        if(blockPipe == null || document==null || sc==null)
        {
            return;
        }
        this.pipe = blockPipe;
        this.document = document;
        this.renderingContext=sc;
        helper = new StroyProcessorHelper(renderingContext);               
    }

    /**
     * Runs the whole pagination: opens the first page, lays out every block from the pipe, then
     * the section and document endnotes, and finally closes the last page and reports the page
     * count.
     */
    public void process(){
        // Without an initial section no page is created and nothing is laid out.
        if( ! setInitialSection())
        {
            return ;
        }
        // The first page counts as a section start, so the section's start page index becomes 1.
        newPage(document,currentSection,true);
              
        BlockContent bContent = null ;
        while(true)
        { 
            // Checked once per block; the EngineAbortException passes through processContent,
            // which rethrows it.
            if (Thread.currentThread().isInterrupted()){
                    throw new EngineAbortException();     
            }
            bContent =  pipe.get();
            if(bContent==null) // no more blocks to process
            {
              break;
            } 
            // The cursor already reached the usable bottom before this block, so it starts on a
            // new page.
            if(YLine>= maxYLine){
              managePages(document, currentSection,false);
            }
            // Stops after more than 3000 pages or when processContent returns false (a null block
            // or a table past its page limits); any blocks still in the pipe are not read.
            if(MAX_PAGES_DOC < pageNum || ! processContent(bContent))
            {
              break;
            }
        }

      // The last section's page count is recorded before the endnotes, which are laid out after
      // the last block and can add further pages.
      renderingContext.setSectionPages(String.valueOf(currentSection.getId()), String.valueOf(currentSection.getPagesCount()) );
      processSectionEndnotes();
      processDocumentEndnotes();

      // closePage with true adds the last page without reporting it; the final report below
      // carries the last page number instead.
      closePage(true);

      renderingContext.getStatusManager().paginationEnd(pageNum);
    }
    
    /**
     * Lays out one block starting at YLine on the current page, opening pages as needed; returns
     * false only for a null block or a table past MAX_PAGES_DOC or MAX_PAGES_TABLE, while other
     * exceptions set the paragraph error flag and still return true.
     */
    private boolean processContent(BlockContent bContent ){
    if(bContent==null)
         {
             return false;
         }
         // During a redraw the block is already in pageBlockContents, and redrawPage iterates that
         // list, so adding it again would duplicate it.
         if(! renderingContext.isRedrawPage()){
             pageBlockContents.add(bContent);
         }
         
         
        if(bContent.getType()==BlockContent.TYPE_PARAGRAPH){// paragraph 
             paragraph=(Paragraph)(bContent.getContent());
             
             borderProperties = paragraph.getProps().getBorderProperites();
             if(borderProperties != null){
                topBorder = borderProperties.getTopBorder();
                bottomBorder = borderProperties.getBottomBorder();
             }
             
             renderingContext.getLogger().log(1,"Paragraph ="+paragraph.getPlainText() );
             //check the presence of a section break
             Section newSection  = paragraph.getProps().getSection();
             // A different section id on the paragraph is a section break: the old section's
             // endnotes are laid out and its page count stored before the current section and the
             // page's inner rectangle are switched.
             if (newSection != null && newSection.getId() != currentSection.getId()){
                 
                 processSectionEndnotes();
                 paragraph=(Paragraph)(bContent.getContent());
                 renderingContext.setSectionPages(String.valueOf(currentSection.getId()), String.valueOf(currentSection.getPagesCount()));
                 currentSection = newSection;
                 // setRect writes the new section's rectangle into the rectangle object the page's
                 // drawing surface returns.
                 pageInnerRect = page.getDrawingSurface().getInnerRect();
                 pageInnerRect.setRect(currentSection.getPageInnerRect());
                 if(renderingContext.getEndnoteManager() != null)
                 {
                     renderingContext.getEndnoteManager().setSectionEndnotes(new ArrayList<String>());
                 }
                 // Type 3 is kept on the same page; for other types, if the previous paragraph
                 // ended with a page break, newPage re-creates the page with the same number and
                 // the new section instead of closing it, otherwise managePages closes the page
                 // and opens the next one.
                 if(newSection.getSectionType() != 3 )//another page should be added if the new section type isn't continuous
                 {
                     if (pProcessorStatus!=null && pProcessorStatus.getHasPageBreak()){ 
                         /*pagebreak should add section properties*/
                         newPage(document,currentSection,true);
                     } else {
                         managePages(document, currentSection,true);
                     }
                 }
             }
             
             // Hidden runs are dropped first; a paragraph left with no runs only becomes the
             // previous paragraph and takes no vertical space.
             ArrayList pRuns = helper.removeHiddenRuns(paragraph.getRuns());
             paragraph.setRuns(pRuns);
             if(paragraph.getRuns().size()==0)
             {
                previousParagraphProps = paragraph.getProps();
                return true;
             }

            try {

                // A page break before the paragraph is honoured only when the page already has
                // lines, so it never leaves a blank page.
                if(paragraph.getProps().isPageBreakBefore() && pageAddedLines>0)
                {
                    managePages(document, currentSection,false);
                }
                
                keepLines = paragraph.getProps().isKeepLines();
                paragraphRulesApplied = false;
                if( paragraph.getProps().getWidowControl() == 0)
                {
                    widowControl = false;
                } else {
                    widowControl = true;
                }

                float paragraphLeading = 0.0f;
                if(pageAddedLines>0){//the paragraph isn't the 1st one on the page, so its space before and space after are kept
                    ignoreSpaceAfter = false;
                    ignoreSpaceBefore = false;
                }
                //-2 indicate auto spacing
                if(paragraph.getProps().getSpacingBefore()==-2.0f)
                {
                    // -2 marks auto spacing and is replaced by the last line height; for example,
                    // after a 14-point line the spacing becomes 14.
                    paragraph.getProps().setSpacingBefore(lastLineHeight);
                }
                if(paragraph.getProps().getSpacingAfter()==-2.0f){ 
                    paragraph.getProps().setSpacingAfter(lastLineHeight);
                }

                // Zero-height paragraphs get no leading at all.
                if(! helper.isZeroHeightParagraph(paragraph)){
                    paragraphLeading = helper.getParagraphLeading(previousParagraphProps,paragraph.getProps(),ignoreSpaceAfter,ignoreSpaceBefore);   
                }
                ignoreSpaceAfter = false;
                ignoreSpaceBefore = false;

                renderingContext.getLogger().log(1,"Start Paragraph at YLine="+YLine );
                
                        // Leading is added only if the paragraph still starts above maxYLine; for
                        // example, with YLine 700, maxYLine 710 and leading 12, the paragraph
                        // starts at 700.
                        if(maxYLine>YLine+paragraphLeading){
                            YLine+=paragraphLeading;//preserve leading only if it fits on the page
                        }
                    
                
                pageInnerRect = page.getDrawingSurface().getInnerRect();
                // Available area runs from YLine to the bottom of the inner rectangle; for
                // example, an inner rectangle at y 72 with height 648 and YLine 300 gives a height
                // of 420.
                Rectangle2D.Float paragraphRect = new Rectangle2D.Float(pageInnerRect.x,YLine,pageInnerRect.width,(float)pageInnerRect.getMaxY()-YLine);  //declare available rectangle dimensions    

                continuousShading = false;
                // Same borders, or equal shading, on consecutive paragraphs are drawn as one block
                // by the helper without extra spacing between them.
                if(previousParagraphProps!=null){ //check borders comparing and making indicator to stop adding space before and after in case of many continuous paragraphs have the same borders
                    continuousBorders = borderProperties.compareBorders(previousParagraphProps.getBorderProperites());
                    if(previousParagraphProps.getShading()!=null&& paragraph.getProps().getShading()!=null){
                        if(previousParagraphProps.getShading().equals(paragraph.getProps().getShading())){
                            continuousShading = true;
                        }
                    }

                }

                // The processor gets the page's wrap rectangles, so lines flow around floating
                // objects and tables already placed on this page.
                ParagraphProcessor pProcessorr = new com.renririx.ooxml.layoutengine.ParagraphProcessor(paragraph, 
                                                     paragraphRect, page.getDrawingSurface(), 1,pageWrapRectangels,pageNum,page.getDrawingSurface().getInnerRect().height, renderingContext);
                                
                pProcessorStatus=pProcessorr.process();
                // Wrap rectangles produced by this paragraph join the page lists that newPage
                // bound to the page, so later blocks on the page avoid them.
                pageWrapRectangels.addAll(pProcessorStatus.getPargraphWrapRectangels());
                pageWrapRectangelsForTable.addAll(pProcessorStatus.getPargraphWrapRectangelsForTable());

                
                textLines=pProcessorStatus.getTextLines(); 
                
                paragraphLine = YLine;
                paragraphNoOfLines = pProcessorStatus.getTextLines().size();
                paragraphWrittenLines = 0;
                // Lines were computed for this page at this YLine, so no offset applies until a
                // page change.
                lineOffset = 0.0f;
    
                // Each pass either places the head line (written or held pending) and removes it,
                // or opens a new page and leaves the line at the head, setting lineOffset so it is
                // retried at the new page's YLine.
                while(textLines.size()>0){
                    TextLine textLine=textLines.get(0);
                
                    if(!canAddLine(textLine)){
                        // For example, a 6-line paragraph with no lines written yet and 4 pending
                        // gives 4 written and 2 remaining.
                        pWrittenLines = pendingLines.size();
                        pRemainingLines = (paragraphNoOfLines-(pendingLines.size() + paragraphWrittenLines));

                        // Widow and keep rules may move some pending lines into remainingLines;
                        // the rest are written on the old page before it closes.
                        if(keepLines || widowControl){
                            processPendingLines();
                            addPendingLines(paragraphLeading);
                        }

                        managePages(document, currentSection,false);
                        // When the paragraph's first line moves, the block is also recorded on the
                        // new page's fresh block list so a redraw of that page includes it.
                        if(textLines.size() > 0 && textLine.getId()==1 ){ //paragraph continue on the next page
                            pageBlockContents.add(bContent);
                        }
                        footnoteMarginsUsed = false;
                        paragraphLine = YLine;

                        // Lines pulled back by the widow or keep rules go first; the offset maps
                        // the first of them from its computed Y to the new YLine, for example 690
                        // - 618 = 72 on a page whose text starts at 72.
                        if(remainingLines.size()>0){    // lines should be moved to another page
                            TextLine tempTextLine = remainingLines.get(0);
                            float temp =  (float)tempTextLine.getLineSartY();
                            
                            // On a page with no lines yet, the top border is always drawn, even if
                            // the properties say it is not applied.
                            boolean topBorderApplied = borderProperties.isApplyTopBorder();
                            if(page.getNoOfLines() ==0 ){
                                topBorderApplied = true;
                            }
                            // For the paragraph's first line, the offset also leaves room for the
                            // top border's space and size above it.
                            if (tempTextLine.getId()==1 && topBorder != null && topBorderApplied) {
                                temp = temp - topBorder.getSpace()- topBorder.getSize();
                            }
                            lineOffset = temp - YLine;
                            textLines.addAll(0, remainingLines);
                            lastParagraph = paragraph;
                            remainingLines.clear();
                            continue;
                        }
                        
                        // No carried lines, so the line that did not fit starts the new page and
                        // the offset is taken from its own computed start.
                        float temp = (float)textLine.getLineSartY();
                        
                        boolean topBorderApplied = borderProperties.isApplyTopBorder();
                        if(page.getNoOfLines() ==0 ){
                            topBorderApplied = true;
                        }
                        
                        //in case that this is the 1st line though apply top border is false but top border not applied cause of continuity
                        if (textLine.getId()==1 && topBorder != null && topBorderApplied) {  
                                temp = temp - topBorder.getSize()- topBorder.getSpace();
                        }
                        
                        lineOffset = temp - YLine;
                    } else{//can add line to the page    
                        
                        // Since & binds before ||, lines are held when widow control is on, or
                        // when keep-lines is on and not yet applied; otherwise they are written at
                        // once.
                        if(keepLines & !paragraphRulesApplied || widowControl ){         /* store lines for widowControl or keep lines */
                            pendingLines.add(textLine);
                        } else {
                            //write the line directly
                            helper.addLineToPage(page, textLine, lineOffset,paragraphLine,paragraph.getProps().getBorderProperites(), paragraphNoOfLines,continuousBorders,continuousShading, paragraphLeading);
                            pageAddedLines++;
                            paragraphWrittenLines ++;
                            // Footnote lines that processFootnotes could not fit next to this line
                            // are carried to the following pages.
                            footnoteReminder.addAll(textLine.getRemainingFootnotes());             /* add extra footnotes because of footnote not fit*/
                        }

                        float lineHeight = textLine.getLineHeight();
                        lastLineHeight = lineHeight;
                        // A line starting exactly at YLine just adds its height; a line pushed
                        // down by a wrap sets YLine from its own shifted start, for example 410 -
                        // 0 + 14 = 424.
                        if(YLine == textLine.getLineSartY()){
                            YLine+=lineHeight;
                        }else{
                            YLine=(float)(textLine.getLineSartY()-lineOffset+lineHeight);     //added for lines with emuWraps
                        }
                        /*decrease maximum Y co-ordinate according to footnotes if added to the page*/
                        ArrayList textLineWrittenFootnotes = textLine.getWrittentFootnotes();
                        // Footnotes written with this line take their height off maxYLine, and the
                        // first time on a page also the 3.5 + 5.8 separator allowance, so body
                        // text stops above them.
                        if(textLineWrittenFootnotes.size()>0){
                            //height of footnotes to be added
                            float footnoteHeight = helper.getLinesHeight(textLineWrittenFootnotes,textLineWrittenFootnotes.size(),false);
                            if(! footnoteMarginsUsed){
                                footnoteHeight = footnoteHeight + 3.5f + 5.8f; //add height for the footnote reminder line  and the zero width footnote line
                                footnoteMarginsUsed = true;
                            }
                            
                            maxYLine = maxYLine - footnoteHeight ;
                        }
                        
                        textLines.remove(0);    // remove the added lines.
                    }    
                }// end text lines loop
                
                // Lines still held after the loop are all written on the page where the paragraph
                // ends.
                addPendingLines(paragraphLeading);
                
                // After a frame paragraph the next paragraph ignores space after and has no
                // previous properties, so the frame does not push it down.
                if(paragraph.getProps().getFrameProps()!=null){
                    ignoreSpaceAfter=true;
                    previousParagraphProps = null;
                }else{
                    previousParagraphProps=paragraph.getProps();
                }
                
                // The bottom border's space and size are added below the last line only when the
                // border is applied.
                if(bottomBorder != null && borderProperties.isApplyBottomBorder()){//add spacing and space
                    YLine = YLine + bottomBorder.getSpace() + bottomBorder.getSize();
                }
                // A page break inside the paragraph opens the next page after its lines are
                // placed.
                if(pProcessorStatus.getHasPageBreak()){  // a page break is found so should add a new page.
                    managePages(document, currentSection,false);
                }
                
            }  catch (InvalidFontException ife){  
                throw ife; 
            } catch (EngineAbortException aex) { 
                throw aex;
            } catch (Exception ex) {
                document.getRendererStatus().setParagraphErrorFlag();
                renderingContext.getLogger().log(2,ex);
            }

        }
        else  if(bContent.getType()==BlockContent.TYPE_TABLE)
        {
            // The previous paragraph's space after is added here because the table path does not
            // compute paragraph leading.
            if(previousParagraphProps!=null)//add space after
            {
                YLine+=previousParagraphProps.getSpacingAfter();
            }
            
            try{
                Table table = (Table)bContent.getContent();

                // A table changes section through its first paragraph with the same steps as a
                // paragraph, except that a non-continuous section always goes through managePages.
                Paragraph fParagraph = table.getFirstParagraph();
                if(fParagraph != null)
                {
                   Section tableSection  = fParagraph.getProps().getSection();
                    if (tableSection != null && tableSection.getId() != currentSection.getId()){
                        
                        processSectionEndnotes();
                        renderingContext.setSectionPages(String.valueOf(currentSection.getId()), String.valueOf(currentSection.getPagesCount()));
                        currentSection = tableSection;
                        pageInnerRect = page.getDrawingSurface().getInnerRect();
                        pageInnerRect.setRect(currentSection.getPageInnerRect());
                        if(renderingContext.getEndnoteManager() != null)
                        {
                            renderingContext.getEndnoteManager().setSectionEndnotes(new ArrayList<String>());
                        }
                        if(tableSection.getSectionType() != 3 )
                        {
                         //another page should be added if the new section type isn't continuous
                            managePages(document, currentSection,true);
                        }
                    }
                }
                
                // Cleared so the paragraph after the table gets no leading from before it and a
                // later section break does not reuse an old page-break flag.
                previousParagraphProps = null;
                pProcessorStatus = null;
                
                // The table is laid out once from YLine; its lines come back in packets that are
                // placed on pages one by one below.
                TableProcessor tProcessor = new TableProcessor(table, YLine,page.getDrawingSurface(),page.getDrawingSurface().getInnerRect().height, renderingContext);//declare available rectangle dimensions    
                ProcessedTable processedTable = tProcessor.process();
                
                // firstLineGap shifts every table line and border down past floating tables
                // already on the page, and may itself open a new page.
                float firstLineGap = getInitialTableOffset(processedTable);
                ArrayList<TableLinesPacket> rootTableLinesPackets =  processedTable.getTableLinesPackets();
                float initialCutY = processedTable.getTableRectangle().y;
                float lastCutPageY = initialCutY;
                isMutliPageTable=false;
                float firstLineY =  initialCutY;
                // A floating table whose computed top lies above YLine, with vertical anchor type
                // 1, moves to a new page only if the page has content between its top and YLine.
                if(initialCutY < YLine ){
                    TableProperties tableProps = table.getProps();
                    if(tableProps.isFloating() && tableProps.getVertAnchorType() == 1 )
                    {
                        float x1 = processedTable.getTableRectangle().x +  5 ;
                        float x2 = processedTable.getTableRectangle().x +  processedTable.getTableRectangle().width ;
                        float y1 =  initialCutY;
                        float y2 = YLine ;
                        if(!page.isEmpty(x1,y1,x2,y2)){ //add new page only when there is text above floating table
                            managePages(document, currentSection,false);
                        }
                    }
                }
                
                // Page count at the table start, so a single table can span at most
                // MAX_PAGES_TABLE pages.
                int startPageNum = pageNum;
                /*check if table can add on initial page*/
                while (rootTableLinesPackets.size()>0){
                    // Past either limit the table is abandoned and false stops the whole layout.
                    if(MAX_PAGES_DOC < pageNum || MAX_PAGES_TABLE <(pageNum-startPageNum)){
                        return false;
                    }
                    TableLinesPacket tableLinesPacket = processedTable.getTableLinesPackets().get(0);
                    
                    // Type 2 counts only the first footnote in the packet when checking whether
                    // the packet fits.
                    if(canAddLines(tableLinesPacket.getTextLines(),tableLinesPacket.getTextLines().size(), firstLineGap, 2)){
                        addLinesToPage(page,tableLinesPacket.getTextLines(), tableLinesPacket.getTextLines().size(),firstLineGap);// should be included within footnote
                        lastCutPageY = tableLinesPacket.getEndY();
                        rootTableLinesPackets.remove(0);
                    }
                    else{
                        //cut the parthial table lines and its borders
                        isMutliPageTable = true;
                        float tableLastCutPageY = lastCutPageY;
                        float bottomOffset = 0.0f;
                        ArrayList firstCutPageTableBorders = processedTable.getBorderElements(firstLineY, tableLastCutPageY, bottomOffset, firstLineGap);
                        helper.addElementsToPage(page, firstCutPageTableBorders,false,1);
                        float tableCutFooterHeight = 0.0f;
                        // Height between the bottom of the placed part and maxYLine, which already
                        // excludes any footnotes placed on this page.
                        tableCutFooterHeight=maxYLine-(tableLastCutPageY+firstLineGap);//add extra footnote height that may be added to main page in maxyline
                        ArrayList tableBottomBorders = processedTable.getHorizontalCutBottomBorderElements(tableLastCutPageY, maxYLine, tableCutFooterHeight);
                        helper.addElementsToPage(page, tableBottomBorders,false,1);
                        managePages(document, currentSection,false);
                        renderingContext.getLogger().log(1,"new page created because table can't fit in one page"+ pageNum);
                                                
                        ArrayList cutTopBorders = processedTable.getHorizontalCutTopBorderElements(tableLastCutPageY, YLine);
                        helper.addElementsToPage(page, cutTopBorders,false,1);
                        YLine += processedTable.getHorizontalCutTopBorderLength(tableLastCutPageY);// add height of the top border line
                        // For example, a packet starting at 700 on a new page whose YLine is 80
                        // after the top cut border gives a gap of -620.
                        firstLineGap =YLine- tableLinesPacket.getStartY();
                        if( tableLastCutPageY < tableLinesPacket.getStartY()){
                            // When the packet starts below the last cut, the border start is moved
                            // 1 up.
                            firstLineY = tableLinesPacket.getStartY()-1;// remove border for the 1st cut row in the page but still not concrete
                        }else{
                            firstLineY = tableLinesPacket.getStartY();
                        }
                        lastCutPageY = firstLineY;
                    }
                }
                // After all packets, the borders of the last part run from firstLineY to the
                // table's bottom.
                float tableBottomY = (float)processedTable.getTableRectangle().getMaxY();
                float bottomOffset = 0.0f;
                ArrayList tableBorders = processedTable.getBorderElements(firstLineY, tableBottomY, bottomOffset, firstLineGap);
                helper.addElementsToPage(page, tableBorders,false,4);
                
                if(isMutliPageTable){  //specific table elements should be included in pageTableRemainingElements to be redrawn, in case that table splits into multiple pages
                    pageTableRemainingElements.addAll(tableBorders);
                }
                
                // A table in the text flow moves YLine to its bottom plus the gap, and a
                // multi-page table also makes that the start of any later redraw of the page.
                if(processedTable.isFloating() == false){
                    YLine = tableBottomY + firstLineGap;//bottom of table
                    if(isMutliPageTable){
                        redrawStartYLine = YLine;
                    }
                    
                }else{ //in case of floating table, the YLine shouldn't change.
                    // A floating table leaves YLine as is and becomes a wrap rectangle grown by
                    // its distances from text; for example, x 100 and width 200 with 9 on each
                    // side gives x 91 and width 218.
                    TableProperties tableProps = table.getProps();
                    
                    Rectangle2D.Float tableWrapRectangle = new Rectangle2D.Float();
                    
                    
                    tableWrapRectangle=processedTable.getTableRectangle();
                    tableWrapRectangle.x=tableWrapRectangle.x-tableProps.getDistanceFromLeft();
                    tableWrapRectangle.y= firstLineY+firstLineGap-tableProps.getDistanceFromTop();
                    tableWrapRectangle.width=tableWrapRectangle.width+tableProps.getDistanceFromLeft()+tableProps.getDistanceFromRight();
                    tableWrapRectangle.height=tableBottomY-firstLineY+tableProps.getDistanceFromTop()+tableProps.getDistanceFromBottom();
                    
                    // Added to both lists, so following paragraphs and tables on the page both
                    // avoid it.
                    pageWrapRectangels.add(tableWrapRectangle);
                    pageWrapRectangelsForTable.add(tableWrapRectangle);
                }
       
                
            } catch (Exception ex) {
                document.getRendererStatus().setParagraphErrorFlag();
                 renderingContext.getLogger().log(2,ex);
            }
         }
         return true;
    }
    
    
    /**
     * Slides a copy of the table rectangle down by one unit until it meets no table wrap rectangle
     * and returns the distance moved; for example, a table at y 300 below a floating rectangle
     * ending at 340 gets a gap of 40.
     */
    private float getInitialTableOffset(ProcessedTable table){
        /*check if table can add on initial page*/
        float lineGap = 0;
        Rectangle2D.Float availableRect = new Rectangle2D.Float();
        
        availableRect.x = table.getTableRectangle().x;
        availableRect.y=table.getTableRectangle().y;
        availableRect.width=table.getTableRectangle().width;
        availableRect.height=table.getTableRectangle().height;
        while(this.intersectFloatingRects(availableRect)){
            availableRect.y +=1;
            // Reaching maxYLine opens a new page, and the gap then places the table at the new
            // page's YLine.
            if(maxYLine<=availableRect.y){
                managePages(document, currentSection,false);
                return YLine - table.getTableRectangle().y;
            }
        }
        
        lineGap = availableRect.y - table.getTableRectangle().y;
        return lineGap;
    }
    
    /**
     * Reports whether the rectangle overlaps any table wrap rectangle on the page; rectangles
     * starting at or below maxYLine are skipped.
     */
    private boolean intersectFloatingRects(Rectangle2D.Float availableRect){
        Rectangle2D.Float rowRect ;
        boolean result =  false;
        for(int i=0;i<pageWrapRectangelsForTable.size();i++){
            rowRect=(Rectangle2D.Float)pageWrapRectangelsForTable.get(i);
            if(maxYLine<=rowRect.y){
                //ignore float rectangels cause it not fit inside available space
                continue;
            }
            if(availableRect.intersects(rowRect)==true){
                result =  true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Checks whether the packet's lines, shifted by lineGap, plus the minimum footnote height
     * still end at or above maxYLine.
     */
    private boolean canAddLines(ArrayList<TextLine>lines,int noOfLines, float lineGap, int type){
        TextLine firstLine = lines.get(0);
        float firstLineY = firstLine.lineSartY+lineGap;
        
        float lineHeight = helper.getLinesHeight2(lines,true,true);
        float footnoteHeight = getMinFootnotesHeight(lines,noOfLines,type);
        float maxHeight = page.getDrawingSurface().getInnerRect().height-footnoteHeight;
        // A packet taller than the whole inner height minus footnotes is accepted anyway, since it
        // would not fit on any page and would otherwise keep opening new pages.
        if(maxHeight<lineHeight){//there line may exceed the maximum hight cause to word wrapping 
            return true;
        }
        
        if(firstLineY+lineHeight+footnoteHeight>maxYLine){
            return false;
        }else{
            return true;
        }
    }
    
    /**
     * Estimates the least footnote height the lines need: with type 1 it sums the footnote lines
     * of all but the last line and the height for a count of 2 of the last; every type then adds
     * that for the first line having footnotes, plus the separator allowance if not yet used.
     */
    private float getMinFootnotesHeight(ArrayList<TextLine>lines, int noOfLines, int type){
        float footnoteHeight  = 0;
        if(lines==null ||lines.size()==0){
            return 0;
        }
        // noOfLines is capped at the list size so the loops stay in range.
        if(lines.size()<noOfLines){
            noOfLines = lines.size();
        }
        
        if(type == 1){//for the last line consider only the first footnote lines
            for(int i=0;i<noOfLines-1;i++){
                TextLine textLine = lines.get(i);
                ArrayList footnoteRefs = textLine.getFootnotes();
                ArrayList footnotelines = helper.getAllFootnotelines(footnoteRefs,page.getDrawingSurface(),pageNum);
                footnoteHeight = footnoteHeight+helper.getLinesHeight(footnotelines,footnotelines.size(),true, true);
            }
            
            TextLine lastTextLine = lines.get(noOfLines-1);
            ArrayList footnoteRefs = lastTextLine.getFootnotes();
            ArrayList footnotelines = helper.getAllFootnotelines(footnoteRefs,page.getDrawingSurface(),pageNum);
            footnoteHeight = footnoteHeight+helper.getLinesHeight(footnotelines,2,true, true);//first line of each footnote
        }
        for(int i=0;i<noOfLines;i++){
            TextLine textLine = lines.get(i);
            ArrayList footnoteRefs = textLine.getFootnotes();
            ArrayList footnotelines = helper.getAllFootnotelines(footnoteRefs,page.getDrawingSurface(),pageNum);
            if(0<footnotelines.size()){//consider the first footnote only
                footnoteHeight = footnoteHeight+helper.getLinesHeight(footnotelines,2,true, true);//first line of each footnote
                break;
            }
        }
        if( 0.0f<footnoteHeight && ! footnoteMarginsUsed ){
            footnoteHeight = footnoteHeight+(3.5f + 5.8f );//add height for the footnote reminder line  and the zero width footnote line
        }
        
        return footnoteHeight;
    }
    
    /**
     * Writes the first requiredLines table lines shifted down by lineGap, counts them as page
     * lines, and then places each line's footnotes, carrying to footnoteReminder those that do not
     * fit.
     */
    public void addLinesToPage(Page page,ArrayList<TextLine> textLines,int requiredLines,float lineGap){
        if(textLines==null || textLines.size()==0){
            return;
        }
        
        if(textLines.size()<requiredLines){
            requiredLines = textLines.size();
        }

       for(int i=0;i<requiredLines;i++){
             TextLine textLine=textLines.get(i);
             float y = textLine.lineSartY+lineGap;
           
           // The helper gets the negative gap as the line offset so each line lands at its
           // computed Y plus the gap.
           ArrayList addedElements = helper.addTableLineToPage(page, textLine, -1.0f*lineGap, y);
           if(isMutliPageTable){//specific table elements should be included in pageTableRemainingElements to be redrawn, in case that table splits into multiple pages
               pageTableRemainingElements.addAll(addedElements);
           }
           
           pageAddedLines++;    //these lines should be included in the pageAddedLines Counter so that the speace before and after not repeated
        }
        
        float y = textLines.get(0).lineSartY+lineGap;
        
        float lineHeight = helper.getLinesHeight(textLines,requiredLines,true, true);
        //add footnote lines
        for(int i=0;i<requiredLines;i++){
            TextLine textLine=textLines.get(i);
            float footnoteHeight = 0.0f;
            float pageMaxYLine = maxYLine-y-lineHeight;
            ArrayList footnoteRefs = textLine.getFootnotes();
            ArrayList footnotelines = helper.getAllFootnotelines(footnoteRefs,page.getDrawingSurface(),pageNum);
                int lastWrittenFootnoteLine =  footnotelines.size();
               // Footnote lines are dropped from the end until the height of the rest is below the
               // room; zero means all are carried.
               while(0<lastWrittenFootnoteLine){
                    if(helper.getLinesHeight(footnotelines, lastWrittenFootnoteLine, true, true) <  pageMaxYLine ){
                        break;
                    }
                    lastWrittenFootnoteLine--;
                }
                ArrayList writtenFootnotes = new ArrayList();
                ArrayList remainingFootnotes = new ArrayList();
                for(int j=0;j<footnotelines.size();j++){
                    if(j<lastWrittenFootnoteLine){
                        writtenFootnotes.add(footnotelines.get(j));
                    }else{
                        remainingFootnotes.add(footnotelines.get(j));
                    }
                }
                page.addFootnoteLinesToPage(writtenFootnotes);
                footnoteReminder.addAll(remainingFootnotes);
                footnoteHeight = helper.getLinesHeight(writtenFootnotes,writtenFootnotes.size(),true, true);
                if( 0.0f<footnoteHeight && ! footnoteMarginsUsed ){
                    footnoteHeight = footnoteHeight + 3.5f + 5.8f;//add height for the footnote reminder line  and the zero width footnote line
                    footnoteMarginsUsed = true;
                    
                }
                
                // Written footnotes, plus the separator allowance once per page, raise the bottom
                // limit for later content.
                maxYLine = maxYLine-footnoteHeight;
        }
        
    }
    
    /**
     * A line fits when its minimum height, plus the top border on the first line if applied, ends
     * at or above maxYLine; a line with footnotes fits only if processFootnotes finds room for
     * enough of them.
     */
    private boolean canAddLine(TextLine textLine){
        boolean continueProcess = false;
        float lineHeight = textLine.getLineMinHeight(); 
        BorderProperties borderProperites = paragraph.getProps().getBorderProperites();
        Border topBorder = borderProperites.getTopBorder();
        if(textLine.getId()==1 && topBorder != null && borderProperites.isApplyTopBorder()){
            lineHeight = lineHeight+topBorder.getSize()+topBorder.getSpace();
        }
        
        if(! textLine.hasFootnotes() ){
            if(YLine+lineHeight <= maxYLine ){
                continueProcess = true;
            }
            else {
                // A line at the top of the page that is taller than the whole inner height is
                // accepted, since it cannot fit anywhere.
                if (YLine == page.getDrawingSurface().getInnerRect().y && page.getDrawingSurface().getInnerRect().height <=lineHeight){//should add line if the line height exceeds the page inner height
                    continueProcess=true;
                }
                else {
                    continueProcess = false;
                }
            }
        }
        else{
            if(processFootnotes(textLine)){
                continueProcess = true;
            }
        }
        
        return continueProcess;
    }
    
    /**
     * Takes the pipe's initial section as current; returns false when it has none.
     */
    private boolean setInitialSection()
    {
        currentSection = pipe.getInitialSection();
        if(currentSection == null)
            return false;
        return true;
    }
    
    /**
     * The order matters: the page is closed with the old number, and the new page gets the next
     * number.
     */
    private void managePages(Document document,Section section,boolean sectionStart){
       closePage(false);
       pageNum++;
       newPage(document, section,sectionStart);
    }
    
    /**
     *create new empty page
     */
     private void newPage(Document document,Section pageSection,boolean sectionStart){
      // A section start stamps the section with this page as its first page.
      if(sectionStart) {
          pageSection.setStartPageIndex(pageNum);
      }
          
      page = helper.createNewPage(pageNum, document, pageSection);
      if(renderingContext.getDocBackgroundColor()!=null)
      {
          //create background rectangle
          Rectangle2D.Float outerRect = page.getDrawingSurface().getOuterRect();  
          RectangleElement elementPagBackground = new RectangleElement(outerRect,renderingContext.getDocBackgroundColor());
          // The background is inserted at index 0 so it is drawn beneath everything else.
          page.addElement(elementPagBackground, 0);
      }

      // The wrap lists are now the page's own lists, so rectangles added later are stored with the
      // page.
      pageWrapRectangels = page.getPageWrapRectangles();
      pageWrapRectangelsForTable = page.getPageWrapRectanglesForTable();
      YLine = (float)page.getDrawingSurface().getInnerRect().getY();
      maxYLine = (float)page.getDrawingSurface().getInnerRect().getMaxY();
      // Carried footnote lines are placed before any text, and may open further pages when they do
      // not fit.
      if(footnoteReminder.size()>0){
          processRemainingFootnotes();
          page.addFootnoteLinesToPage(footnoteReminder);
      }
      // At the top of a page the previous paragraph's space after is dropped; space before is
      // dropped too unless a section starts here.
      ignoreSpaceAfter = true;//set new page indecator to ignore spaceafter and spacebefore on the begining of the page.
      if(!sectionStart){
      ignoreSpaceBefore = true;
      }
      
      pageAddedLines=0;//page is empty
      pageBlockContents = new ArrayList<BlockContent>();
      pageNegativeElements = new ArrayList<Element>();
      // Snapshot of the state at the start of the page, which redrawPage restores.
      pageInitialPreviousParagraphProps = previousParagraphProps;
      pageInitialSection = pageSection;
      /*copy remaining lines to pageRemaining lines*/
      for(int i=0;i<remainingLines.size();i++){
          pageRemainingLines.add(remainingLines.get(i));
      }
      
      /*create and add page borders */
      if(pageSection.getPageBorderProperties()!=null){
          helper.addPageBorders(page,pageSection);
      }
      
    }
    
    
    
     /**
      * Draws the page's accumulated footnotes at the position the section or document asks for,
      * clears the page-scoped lists, records the page's section and adds the page to the document;
      * the last page is not reported to the status manager here.
      */
     private void closePage(boolean lastPage)
     {
         ArrayList pageFootnotelines = page.getPageFootnotes();
        /*draw footnotes*/
      if(pageFootnotelines.size()>0){
          float footnoteHeight = helper.getLinesHeight(pageFootnotelines,pageFootnotelines.size(),true);
          float footnoteY = getFootnoteStartY(footnoteHeight);
          // The id passed is the current paragraph's id, or an empty string before any paragraph.
          helper.addLinesToPage(page,pageFootnotelines,footnoteY,footnoteY,true,""+(paragraph != null ? paragraph.getProps().getId() : ""));
      }
      pageFootnotelines.clear();
       
      pageRemainingLines.clear();
      pageWrapRectangels.clear();
      pageWrapRectangelsForTable.clear();
      pageTableRemainingElements.clear();
      redrawStartYLine = -1;
      
        renderingContext.setPageSections(String.valueOf(pageNum),String.valueOf(currentSection.getId()));
        document.addPage(page);
        if(!lastPage){
            renderingContext.getStatusManager().paginationEnd(pageNum);
        }
    }
     
      /**
       * Section footnote position wins over the document's, and -1 means unset; position 1 ends
       * the footnotes at the page bottom, for example maxY 720 and height 40 give 685.8, position
       * 2 starts them 5.8 below YLine, and any other value gives 0.
       */
      private float getFootnoteStartY(float footnoteHeight){
          float result = 0.0f;
          
          int footnotesPosition = 1;
          FootnoteProperties sectionFootnoteProp = ((WmlSection)currentSection).getFootnoteProp();
          FootnoteProperties documentFootnoteProp = renderingContext.getDocumentFootnoteProps();
          
          if(sectionFootnoteProp!=null && sectionFootnoteProp.getPosition() != -1 ){
              footnotesPosition = sectionFootnoteProp.getPosition();
          }
          else if(documentFootnoteProp!=null  && documentFootnoteProp.getPosition() != -1 ){
              footnotesPosition = documentFootnoteProp.getPosition();
          }

          
          if( footnotesPosition == 1){
              result = (float)page.getDrawingSurface().getInnerRect().getMaxY()-(footnoteHeight-5.8f) ;
          }else if(footnotesPosition == 2){
              result = YLine + 5.8f ;
          }
          
          renderingContext.getLogger().log(1,"footnotesStartY"+result);
          
          return result;
     }
    
    /**
    * move written footnotes to be drawn and remaining footnote to next line
    */
    private boolean processFootnotes(TextLine textLine){
        ArrayList writtenFootnotes = new ArrayList();                   /*hold the written footnotes lines*/
        ArrayList remainingFootnotes = new ArrayList();                 /*hold the remaining footnotes lines*/
               
        float freeHeight = textLine.getLineMinHeight(); 
        if(textLine.getId()==1&&topBorder !=null ){
            freeHeight = freeHeight + topBorder.getSize() + topBorder.getSpace();
        }
        if(textLine.getId()==paragraphNoOfLines&&bottomBorder !=null ){
            freeHeight = freeHeight + bottomBorder.getSize() + bottomBorder.getSpace();
        }
        float availableHeight = maxYLine - YLine; 
        ArrayList allFootnotelines = helper.getAllFootnotelines(textLine.getFootnotes(),page.getDrawingSurface(),pageNum);
        // Lines of the first footnote alone, used to accept the split when that whole footnote
        // fits.
        ArrayList footnotetextLine = renderingContext.getFootnoteManager().getFootnotelines(textLine.getFootnotes().get(0),page.getDrawingSurface(),pageNum,renderingContext);
        if(!footnoteMarginsUsed){
            freeHeight = freeHeight + 3.5f + 5.8f;//add height for the footnote reminder line and the zero width footnote line
        }
        // For example, with 60 left, a 14 line plus 9.3 gives 23.3, then 12-point footnote lines
        // give 35.3, 47.3 and 59.3, which are written, and 71.3, which is carried.
        for(int i=0;i<allFootnotelines.size();i++){
            TextLine currentTextLine = (TextLine)allFootnotelines.get(i);
            freeHeight += currentTextLine.getLineMinHeight();
            if(freeHeight<=availableHeight){
                writtenFootnotes.add(currentTextLine);
            }else {
                remainingFootnotes.add(currentTextLine);
            }
        }
        
        /*ensure that the written footnotes lines can contain the footnote writen
         either all footnote lines written to page or at least 2 lines should be written*/
        if(writtenFootnotes.size()>=footnotetextLine.size() || writtenFootnotes.size()>=2 ){
            textLine.setWrittentFootnotes(writtenFootnotes);
            textLine.setRemainingFootnotes(remainingFootnotes);
        }else{
            writtenFootnotes.clear();
            remainingFootnotes.clear();
            return false;
        }
        
        return true;
    }
    
    /**
     * Draws a black separator 143.5 long at YLine from the inner left edge, then lays out every
     * block of each section endnote through processContent, which can open pages.
     */
    private void processSectionEndnotes()
    {
        if(renderingContext.getEndnoteManager() == null)
        {
            return;
        }
        ArrayList sectionEndnotes = renderingContext.getEndnoteManager().getSectionEndnotes();
        if(sectionEndnotes != null && sectionEndnotes.size() > 0)
        {
            float fromX = YLine;
            float toX = YLine;
            float fromY = (float)page.getDrawingSurface().getInnerRect().getX();
            float toY = fromY + 143.5f;

            Point2D.Float from = new Point2D.Float(fromY,fromX);
            Point2D.Float to = new Point2D.Float(toY,toX);
            LineElement line = new LineElement(null ,Color.BLACK,from,to,1.0f,0);
            page.addElement(line,120);
            
            for(int i=0; i < sectionEndnotes.size(); i++)
            {
                String endnote = (String)sectionEndnotes.get(i);
                ArrayList content = renderingContext.getEndnoteManager().getEndnoteStory(endnote).getContent();
                if(content != null)
                {
                    for(int j=0; j < content.size(); j++)
                    {
                        BlockContent bContent = (BlockContent)content.get(j);
                        processContent(bContent);
                    }
                }
            }
        }
    }
    
    /**
     * Same as the section endnotes, but for the document-level endnotes, laid out after them at
     * the end.
     */
    private void processDocumentEndnotes()
    {
        if(renderingContext.getEndnoteManager() == null)
        {
            return;
        }
        ArrayList documentEndnotes = renderingContext.getEndnoteManager().getDocumentEndnotes();
        if(documentEndnotes != null && documentEndnotes.size() > 0)
        {
            float fromX = YLine;
            float toX = YLine;
            float fromY = (float)page.getDrawingSurface().getInnerRect().getX();
            float toY = fromY + 143.5f;

            Point2D.Float from = new Point2D.Float(fromY,fromX);
            Point2D.Float to = new Point2D.Float(toY,toX);
            LineElement line = new LineElement(null ,Color.BLACK,from,to,1.0f,0);
            page.addElement(line,120);
            
            for(int i=0; i < documentEndnotes.size(); i++)
            {
                String endnote = (String)documentEndnotes.get(i);
                ArrayList content = renderingContext.getEndnoteManager().getEndnoteStory(endnote).getContent();
                if(content != null)
                {
                    for(int j=0; j < content.size(); j++)
                    {
                        BlockContent bContent = (BlockContent)content.get(j);
                        processContent(bContent);
                    }
                }
            }
        }
    }
    
    /**
     * Convert already processed footnotes to be fitted into page
     */
    private void processRemainingFootnotes(){
        float currentYLine = YLine+0.0f;                               //to check on fitting of footnotes
        ArrayList writtenFootnotes = new ArrayList();
        while(footnoteReminder.size()>0 ){
            TextLine currentTextLine = footnoteReminder.get(0);
             float height = currentTextLine.getLineHeight();

             if(currentYLine+height<=maxYLine){
               writtenFootnotes.add(currentTextLine);
               footnoteReminder.remove(0);
               maxYLine = maxYLine-height;
             } 
             else{
                 break;
             }
        }
        
        if(writtenFootnotes.size()>0){
            page.addFootnoteLinesToPage(writtenFootnotes);
        }
        
        /*check if there is remaining footnotes that configured to be added in another page*/
        if(footnoteReminder.size()>0){
            managePages(document,currentSection,false);
            renderingContext.getLogger().log(1,"new page created because footnote remainings can't fit in one page"+ pageNum);
           processRemainingFootnotes();
        }
    }
    
    /**
     *process penging lines to check for keep lines and widow control requierements
     */
    private void processPendingLines(){
        
        if(keepLines){
            /*in case that keep lines is true all lines should be in the same page, and should moved to another page if not*/
            if(! paragraphRulesApplied){
                // With keep-lines, if the paragraph would be split, all pending lines move so the
                // paragraph starts on the next page.
                if(pWrittenLines>0 & pRemainingLines>0){
                    remainingLines.addAll(0,pendingLines);
                    pendingLines.clear();
                }

                paragraphRulesApplied=true;
            }
            
        } else if(widowControl){
            
            // Widow case: with more than 2 lines pending and one left over, the last pending line
            // also moves, if it and the unplaced lines fit in the inner height; for example, 5
            // pending and 1 left become 4 here and 2 on the next page.
            if(pWrittenLines>2 & pRemainingLines==1 ){
                //check if last pending line can be add in a new page.
                TextLine textLine=pendingLines.get(pendingLines.size()-1);
                if((textLine.getLineHeight()+helper.getLinesHeight(textLines,textLines.size(),false))<= pageInnerRect.height){
                    remainingLines.add(0,textLine);
                    pendingLines.remove(textLine);
                }
            } else if(pWrittenLines==1 & pRemainingLines>=1 ){
                //check if last pending line can be added in a new page.
                TextLine textLine=pendingLines.get(pendingLines.size()-1);
                if((textLine.getLineHeight()+helper.getLinesHeight(textLines,textLines.size(),false))<= pageInnerRect.height){
                    remainingLines.add(0,textLine);
                    pendingLines.remove(textLine);
                }
            } else if(pWrittenLines==2 & pRemainingLines==1 ){
                TextLine firstTextLine=pendingLines.get(0);
                TextLine secondTextLine=pendingLines.get(1);
                if((helper.getLinesHeight(pendingLines,pendingLines.size(),false)+helper.getLinesHeight(textLines,textLines.size(),false))<= pageInnerRect.height){
                    //remove the 1st and 2nd lines to the new page 
                        remainingLines.add(0,firstTextLine);
                        remainingLines.add(1,secondTextLine);
                        pendingLines.clear();
                }
            }
        }
    }
    
    //add pending lines in the case of keeplines or widowcontrol cases
    private void addPendingLines(float paragraphLeading){
        boolean containsNegativeElements = false;
        //write the pending lines
         while(pendingLines.size()>0){
            TextLine textLine = pendingLines.get(0);
            ArrayList lineElements = helper.addLineToPage(page, textLine, lineOffset,paragraphLine,paragraph.getProps().getBorderProperites(), paragraphNoOfLines,continuousBorders,continuousShading, paragraphLeading);
            
            if(lineElements.size()>0){
                containsNegativeElements = true;
                pageNegativeElements.addAll(lineElements);
            }
            pageAddedLines++;//these lines should be included in the pageAddedLines Counter so that the speace before and after not repeated
            paragraphWrittenLines ++;
            footnoteReminder.addAll(textLine.getRemainingFootnotes());           /*add extra footnotes because of footnote not fit*/
            pendingLines.remove(0);
        }
        
         if(containsNegativeElements){
             redrawPage();
         }
        
    }
    
    /**
     *this method called incase there is a line has negative horizontal wrap.
     */
    public void redrawPage(){
         renderingContext.getLogger().log(1,"Begin Redraw Page"+ page.getNum() );
         renderingContext.setRedrawPage(true);
         previousParagraphProps  = pageInitialPreviousParagraphProps;
         page.setPageFootnotes(new ArrayList());
         if(redrawStartYLine==-1){
         YLine = (float)page.getDrawingSurface().getInnerRect().getY();
         }else{
           YLine =   redrawStartYLine; //use initial table Y 
         }
         page.getElements().clear();
         Section pageSection = pageInitialSection;
         helper.processHeaderAndFooter( page, pageSection, pageNum );
         page.addElements(pageNegativeElements, 120);
         page.addElements(pageTableRemainingElements,false);
         //add the negative elements to page wrap rectangels
         ArrayList wrapRectangels = new ArrayList();
         for(int i=0;i<pageNegativeElements.size();i++){
             wrapRectangels.add(pageNegativeElements.get(i).getRect());
         }
        pageWrapRectangels = wrapRectangels;
         if(pageRemainingLines.size()>0){
              redrawRemainingLines();
         }
         
         
         
         for(int i=0;i<pageBlockContents.size();i++){
            BlockContent bContent = pageBlockContents.get(i);
            if(bContent.getType()==BlockContent.TYPE_PARAGRAPH){//paragraph
                Paragraph redrawParagraph = (Paragraph)bContent.getContent();
                // Each run is copied with its properties, dropping content marked to be ignored
                // and runs added by code, before the paragraph is laid out again.
                ArrayList newRuns = new ArrayList();
                boolean onlyEmptyRuns = true;
                for(int j=0;j< redrawParagraph.getRuns().size();j++){
                    Run redrawRun = new Run();
                    Run parRun = redrawParagraph.getRuns().get(j);
                    redrawRun.setProps(new RunProperties());
                    redrawRun.getProps().copyProperties(parRun.getProps(), true);
                    for(int k=0;k<parRun.getContent().size();k++){
                        RunContent rContent = parRun.getContent().get(k);
                        if(!rContent.isToBeIgnored())
                        redrawRun.addContent(rContent);
                    }
                    if(!parRun.isAddedByCode())
                        newRuns.add(redrawRun);
                    if(redrawRun.getContent().size() !=0){
                        onlyEmptyRuns = false;
                    }
                }
                // A paragraph left with only empty runs loses its shading.
                if(onlyEmptyRuns){
                    redrawParagraph.getProps().setShading(null);
                }
                redrawParagraph.setRuns(newRuns);
                processContent(bContent);
            }
            else if(bContent.getType()==BlockContent.TYPE_TABLE){
                 processContent(bContent);
            }
         }
         renderingContext.setRedrawPage(false);
         renderingContext.getLogger().log(1,"End Redraw Page" );
    }
    
    /**
     * Finds the begin character index of the first text element on the first carried line, splits
     * lastParagraph there and lays out the part from that character on.
     */
    private void redrawRemainingLines(){
        int startCharIndex = 0;
        TextLine firstLine = pageRemainingLines.get(0);
        ArrayList firstLineElements = firstLine.getElements();
        for(int i=0;i<firstLineElements.size();i++){
             Object firstLineElement = firstLineElements.get(i);
             if(firstLineElement instanceof TextElement){
                startCharIndex = ((TextElement)firstLineElement).getBeginCharIndex();
                break;
             }
        }
        ParagraphSplitter ps = new ParagraphSplitter();
        Paragraph splittedPar = ps.splitByIndex(lastParagraph, startCharIndex);
        
        BlockContent bContent = new BlockContent(BlockContent.TYPE_PARAGRAPH,splittedPar);
        processContent(bContent);
    }
    

    /**
     * Page limits: process stops past 3000 pages, and a single table may span at most 500 pages.
     */
    static final int MAX_PAGES_DOC =3000;
    static final int MAX_PAGES_TABLE = 500;
    
}// end class

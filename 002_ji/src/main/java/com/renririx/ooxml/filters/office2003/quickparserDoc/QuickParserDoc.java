/*
 * Builds the first-pass summary of a parsed Word binary document; all the work happens in the
 * constructor. The constructor first finds TOC field markers in the document text. It then counts
 * textboxes whose first paragraph style name begins with "Heading", and fills one Settings object
 * with note numbering and position codes taken from the document properties. Next it parses
 * sections, headers, footers and notes, and finally runs QuickDocumentMapper over the main story.
 * Several steps read or change shared fields on the WordDocument (cp, _lastValidPapx, Sections),
 * so the order of the calls matters.
 */
package com.renririx.ooxml.filters.office2003.quickparserDoc;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientTextbox;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.word.FormattedDiskPagePAPX;
import com.renririx.ooxml.filters.office2003.word.OfficeArtWordDrawing;
import com.renririx.ooxml.filters.office2003.word.ParagraphPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.filters.office2003.wordMappers.BodyMapper;
import com.renririx.ooxml.filters.office2003.wordMappers.SectionMapper;
import com.renririx.ooxml.wml.EndnoteManager;
import com.renririx.ooxml.wml.EndnoteProperties;
import com.renririx.ooxml.wml.FirstPassInfo;
import com.renririx.ooxml.wml.FootnoteManager;
import com.renririx.ooxml.wml.FootnoteProperties;
import com.renririx.ooxml.wml.Settings;
import com.renririx.util.ByteUtils;
import com.renririx.util.Profiler;
import com.renririx.util.StringUtils;

/**
 * Callers read the result through getFirstPassInfo once construction has finished.
 */
public class QuickParserDoc
{
   
    WordDocument wordDocument;
      
  
  /**
   * Returns the FirstPassInfo from QuickDocumentMapper, with the parsed sections attached by the
   * constructor.
   */
  public  FirstPassInfo getFirstPassInfo()
  {
	  return this.firstPassInfo;
  }
    
    FirstPassInfo firstPassInfo = new FirstPassInfo();
    
    /**
     * Character positions where the document text contains the TOC field marker; it stays empty
     * when there are none.
     */
    java.util.ArrayList TOCPositions = new java.util.ArrayList();

        
    /**
     * Incremented once per qualifying textbox, and only while TOCPositions is non-empty.
     */
    int countOfParagraphsWithHeadingStyleInsideVML;
    
    
    public QuickParserDoc(WordDocument wordDocument)
    {
        this.wordDocument = wordDocument;
        // Scan the internal text to search for TOC Field 
           
        TOCPositions = StringUtils.searchCharacterArrayListForString(this.wordDocument.getText(),"\u0013 TOC");
        
        getcountOfParagraphsWithHeadingStyleInsideVML();
        
        
        // The same Settings instance goes to both managers, and is then filled with endnote and
        // footnote properties.
        Settings settings = new Settings();
        
        
        this.wordDocument.getContext().getRenderingContext().setFootnoteManager(new FootnoteManager(wordDocument.getStyleManager(),settings));
        this.wordDocument.getContext().getRenderingContext().setEndnoteManager(new EndnoteManager(wordDocument.getStyleManager(),settings));
                
        settings.setEndnoteProp(new EndnoteProperties());
        settings.setFootnoteProp(new FootnoteProperties());
        
        // Remaps the DOP endnote restart code, for example 1 becomes restart location 3; any value
        // other than 0, 1 or 2 leaves the location unset.
        switch (this.wordDocument.getDocumentProperties().rncEdn)
        {
            case 0:
                settings.getEndnoteProp().setRestartLocation(1);
                break;
            case 1:
                settings.getEndnoteProp().setRestartLocation(3);
                break;
            case 2:
                settings.getEndnoteProp().setRestartLocation(2);
                break;
        }
        
        
        
        // Remaps the DOP footnote position code: 0→2, 1→3, 2→1, 3→4; other values leave the
        // position unset.
        switch (this.wordDocument.getDocumentProperties().Fpc)
        {
            case 0:
                settings.getFootnoteProp().setPosition(2);
                break;
            case 1:
                settings.getFootnoteProp().setPosition(3);
                break;
            case 2:
                settings.getFootnoteProp().setPosition(1);
                break;
            case 3:
                settings.getFootnoteProp().setPosition(4);
                break;
        }
                
        
        // DocumentProperties stores -1 here when the DOP start number was zero.
        settings.getEndnoteProp().setStartNum(this.wordDocument.getDocumentProperties().nEdn);
        
        // Only codes 0 and 3 are mapped; any other code leaves the endnote position unset.
        switch (this.wordDocument.getDocumentProperties().Epc)
        {
            case 0:
                settings.getEndnoteProp().setPosition(4);
                break;
            case 3:
                settings.getEndnoteProp().setPosition(3);
                break;
        }
        
        
        this.wordDocument.getContext().getRenderingContext().getLogger().log(1, "Start Parsing sections /  headers& footers");
        Profiler profiler = new Profiler();
        profiler.start();
        // Sections are stored on the WordDocument before the body mapper and the main-story mapper
        // run, and are attached to the result afterwards.
        this.wordDocument.Sections = SectionMapper.parseSections(this.wordDocument);        
        BodyMapper mapper = new BodyMapper(this.wordDocument);     
        mapper.parseHeaderAndFooterAndFootNotesAndEndNotes();
        profiler.end();
        
        this.wordDocument.getContext().getRenderingContext().getLogger().log(1,"Finished Parsing sections /  headers& footers took :" + profiler.getDuration());

        
        // Resets the shared character cursor so that the main-story pass starts at the first
        // character, wherever the header and note parsing left it.
        this.wordDocument.cp = 0;  
        QuickDocumentMapper documentMapper = new QuickDocumentMapper(this.wordDocument,TOCPositions);
        Profiler fullProfiler = new Profiler();
        fullProfiler.start();
        // Replaces the default FirstPassInfo created by the field initializer.
        firstPassInfo =  documentMapper.getMainStory() ;
        firstPassInfo.setSections( this.wordDocument.Sections);
        fullProfiler.end();
        this.wordDocument.getContext().getRenderingContext().getLogger().log(1,"Finished Full Parsing took :" + fullProfiler.getDuration());
        // Leaves the cursor at zero again for whatever parses the document next.
        this.wordDocument.cp = 0;  
                
    }
      
    
    /**
     * Does nothing when there are no drawings. Of each drawing's top container, it examines only
     * GroupContainer children, and then their shapes and nested groups.
     */
    private void getcountOfParagraphsWithHeadingStyleInsideVML()
    {
        
        java.util.ArrayList drawings = this.wordDocument.OfficeArtContent.Drawings;
        if (null != drawings)
        {
            for (int i =0 ; i <drawings.size() ; i++)
            {
              
                java.util.ArrayList Children = (((OfficeArtWordDrawing)drawings.get(i))).container.Children;               

                for (int j = 0; j < Children.size() ; j++)
                {
                    if (Children.get(j) instanceof GroupContainer)
                    {
                        GroupContainer groupContainer = (GroupContainer)Children.get(j);
                            for (int z = 0; z < groupContainer.Children.size() ; z++)
                            {
                                Record child = groupContainer.Children.get(z);
                                if (child instanceof ShapeContainer)
                                {
                                    processShapeContainer((ShapeContainer)child);

                                }
                                else if (child instanceof GroupContainer)
                                {
                                    processGroupContainer((GroupContainer)child);
                                }
                            }
                            

                    }
                }
            }


        }


    }

    
    /**
     * Recurses once per nested group, so the depth of the call stack follows the depth of the
     * group nesting.
     */
    private void processGroupContainer(GroupContainer groupContainer )
    {
        for (int b = 0; b < groupContainer.Children.size() ; b++)
        {
            Record child = groupContainer.Children.get(b);

            if (child instanceof GroupContainer)
            {
                processGroupContainer((GroupContainer)child);
            }
            else if (child instanceof ShapeContainer)
            {          
                processShapeContainer(((ShapeContainer)child));
            }
        }

    }

    
    /**
     * Reads a 16-bit textbox number at byte offset 2 of the shape's ClientTextbox. Values below 1
     * are ignored, and the rest become zero-based; for example, 3 selects textbox index 2.
     */
    private void processShapeContainer(ShapeContainer shapeC)
    {

        
        if (null != shapeC.FirstChildWithType(ClientTextbox.class))
        {

            
            ClientTextbox ctb = shapeC.FirstChildWithType(ClientTextbox.class);
            int index = ByteUtils.ToInt16(ctb.Bytes, 2);
            if (index < 1)
            {
                return;
            }
            
            index--;
            
            processTextBoxIndexExcldingHeaderAndFooter(index);

        }
    }
    
    
    /**
     * Textbox text follows the main, footnote, header, annotation and endnote text. With
     * ccpText=100, ccpHdr=20 and the other counts 0, the base is 120, so a break position of 15
     * gives cp 135. The saved _lastValidPapx is restored before returning.
     */
    private void processTextBoxIndexExcldingHeaderAndFooter(int index)
    {

        int cp = 0;
        int startPieceNumber = 0;
        int len = this.wordDocument.FIB.ccpText + this.wordDocument.FIB.ccpFtn + this.wordDocument.FIB.ccpHdr + this.wordDocument.FIB.ccpAtn + this.wordDocument.FIB.ccpEdn;
        
        ParagraphPropertyExceptions lastPapx = this.wordDocument._lastValidPapx;

        // An entry at index+1 must exist, because the next break position is read as well.
        if (this.wordDocument.TextboxBreakPlex.CharacterPositions.size() > index + 1)
        {

            cp = len + ((Integer)this.wordDocument.TextboxBreakPlex.CharacterPositions.get(index)).intValue();
            len = len + ((Integer)this.wordDocument.TextboxBreakPlex.CharacterPositions.get(index + 1)).intValue();
            
            
            
            
            // Temporarily seeds the last valid PAPX with the first entry of the first PAPX page
            // before the lookup; this needs at least one page that holds at least one entry.
            this.wordDocument._lastValidPapx = ((FormattedDiskPagePAPX)this.wordDocument.AllPapxFkps.get(0)).grppapx[0];
            
            // Converts the character position into a file offset through the piece table before
            // the PAPX lookup.
            int fc = this.wordDocument.PieceTable.getFFromC(cp);


            
            ParagraphPropertyExceptions newPapx = this.wordDocument.findValidPapx(fc);

            if (newPapx != null)
            {   
                String style = ParagraphStyleMapper.map(this.wordDocument, newPapx);
                if (this.TOCPositions.size() >0 )
                {
                    // Matches style names that start with "Heading", such as "Heading1".
                    if ( style.indexOf("Heading") ==0 )
                    {
                        this.countOfParagraphsWithHeadingStyleInsideVML++;
                    }

                }
            }
        }
        
        
        this.wordDocument._lastValidPapx = lastPapx;
     
    }

  
    public static final int FootnotePosition_beneathText = 0;
    public static final int FootnotePosition_docEnd = 1;
    public static final int FootnotePosition_pageBottom = 2;
    public static final int FootnotePosition_sectEnd = 3;

}

/*
 * Turns one flow-model paragraph into laid-out text lines plus the floating objects anchored in
 * it. The constructor walks every run content once. It flags page breaks, resolves footnote and
 * endnote reference text through the rendering context's managers, rewrites document-property
 * fields and form text as plain text, and sizes or places graphic objects. It then normalizes the
 * runs, inserts any list numbering and computes the horizontal bounds. process() is called
 * afterwards: it merges wrap rectangles, builds tab stops, runs TextProcessor, adds the TOC
 * page-number slot and packs everything into a ProcessedParagraph. The RenderingContext is shared
 * across paragraphs and carries the last run properties, notes, keywords and numbering.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.FieldCodeElement;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.fixedmodel.TocEntryElement;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.BorderProperties;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Frame;
import com.renririx.ooxml.flowmodel.FrameProperties;
import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.NotesData;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.flowmodel.TabStop;
import com.renririx.ooxml.flowmodel.basicshapes.Rectangle;
import com.renririx.ooxml.layoutengine.text.TextProcessor;
import com.renririx.ooxml.wml.SimpleField;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ParagraphProcessor {


	/**
	 * Layout modes chosen by the caller. Header and footer modes skip wrap rectangles in
	 * process(). Cell mode sets inTable and forces top alignment on graphics. DML and VML modes
	 * measure tab stops from the available rectangle instead of the surface.
	 */
	public static final int MODE_BODY=1;
	public static final int MODE_HEADER=2;
	public static final int MODE_FOOTER=3;
	public static final int MODE_CELL=4;
	public static final int MODE_FRAME=5;
	public static final int MODE_FOOTNOTE=6;
	public static final int MODE_VML=7;	
	public static final int MODE_DML=8;	
	private Paragraph paragraph;
	private RenderingContext renderingContext=null;
	private int pageNumber;
    /**
     * Vertical position where the paragraph's text starts; it begins at availableRect.y. Floating
     * objects are located against it in the constructor, before process() moves it down by any top
     * border.
     */
    float YLine;

	/**
	 * Every floating graphic met in the constructor, in run order; handed unchanged to the
	 * ProcessedParagraph.
	 */
	private ArrayList<GraphicObject>floatingElements = new ArrayList<GraphicObject>();

	private boolean hasPageBreak=false;
	/**
	 * Set for TOC entry paragraphs whose page number is filled in later through a TocEntryElement.
	 */
	private boolean hasForwardReference=false;
	/**
	 * Frame rectangles of floating objects that lay out with the text, used for wrapping this
	 * paragraph's lines; the ...ForTable list holds the plain object rectangles instead.
	 */
	private ArrayList<Rectangle2D>pargraphWrapRectangels=new ArrayList<Rectangle2D>();
	/**
	 * Wrap rectangles supplied by the caller for the page; may be null, which process() checks
	 * before merging.
	 */
	private ArrayList<Rectangle2D>pageWrapRectangels=new ArrayList<Rectangle2D>();
	/**
	 * Union of the paragraph and page wrap rectangles, filled only in process() and passed to
	 * TextProcessor.
	 */
	private ArrayList<Rectangle2D>allWrapRectangels=new ArrayList<Rectangle2D>();
	private ArrayList<Rectangle2D>pargraphWrapRectangelsForTable=new ArrayList<Rectangle2D>();
	private DrawingSurface drawingSurface;
	private Rectangle2D.Float surfaceInnerRect;
	private Rectangle2D.Float availableRect;	
	private int mode=MODE_BODY;
	/**
	 * Set by processFrame; it suppresses the top-border offset and zeroes the last line's height
	 * in process().
	 */
	private boolean isFrame=false;
	/**
	 * Upper bound applied to the height of inline graphics.
	 */
	private float maxInlineHeight;
	/**
	 * Left and right x of the paragraph after indentation, stamped onto each produced line.
	 */
	private float paragraphStartX;
	private float paragraphEndX;
	boolean inTable = false;
	
	/**
	 * Prepares the paragraph runs (notes, fields, graphics, bullets) for layout.
	 * @param paragraph
	 */
	public ParagraphProcessor(Paragraph paragraph,Rectangle2D.Float availableRect,DrawingSurface drawingSurface,int mode,ArrayList<Rectangle2D> pageWrapRectangels ,int pageNumber,float maxInlineHeight,RenderingContext renderingContext)
	{

		// With any of these null the constructor stops before storing state, leaving every field
		// at its default.
		if((drawingSurface==null)||(paragraph==null)||(renderingContext==null)) return;
		this.drawingSurface=drawingSurface;
		surfaceInnerRect=drawingSurface.getInnerRect();
		this.pageNumber=pageNumber;
		this.mode=mode;
		this.pageWrapRectangels=pageWrapRectangels;
		this.paragraph=paragraph;
		this.renderingContext=renderingContext;
	    // availableRect is stored by reference, so later changes the caller makes to it are seen
	    // here.
	    YLine=availableRect.y;
		this.availableRect=availableRect;
		this.maxInlineHeight = maxInlineHeight;
		// inTable is passed to FloatingObjectLocator so floating objects in cells are positioned
		// for a table context.
		if (mode==MODE_CELL)
			inTable=true;
		ArrayList<Run>runs=paragraph.getRuns();
		if(null==runs) return;
		ArrayList<RunContent>runContents=null;
		Run run=null;
		RunProperties props=null;
		for( var i=0;i<runs.size();i++)
		{
			run=runs.get(i);
			
			
			runContents=run.getContent();
			props=run.getProps();
			// Copy last run fonts to the current run if any font name is null.

			copyRunFonts(props);
			for( var j=0;j<runContents.size();j++)
			{
				RunContent  runContent=runContents.get(j);
				// A page break content stays in the run; only the flag travels out through
				// ProcessedParagraph.
				if(runContent.getType()==RunContent.TYPE_PAGE_BREAK) hasPageBreak=true;
				else if (runContent.getType() == RunContent.TYPE_GRAPHIC_OBJECT)
				{
			        processGraphicObject(runContent);
					
				}
				 else if (runContent.getType() == RunContent.TYPE_FOOTNOTE_REFERENCE) {
					 Object o=null;
					 
					
					 // A reference arrives as a note number string. It is replaced by NotesData
					 // carrying the displayed reference text, which depends on the section and
					 // page number. The text is also stored in the footnote manager under the same
					 // number.
					 if(runContent.getContent() instanceof String)
					 {					 
					 String num =(String) runContent.getContent();
					 if(num!=null)
					 {
				
					  String footnoteRefText = renderingContext.getFootnoteManager().getFootnoteRefText(num,paragraph.getProps().getSection(), pageNumber);

					   renderingContext.getFootnoteManager().setFootnoteText(num, footnoteRefText);
					   runContent.setContent(new NotesData(num, footnoteRefText));
						 
					 }
					 }
				}  else if (runContent.getType() == RunContent.TYPE_ENDNOTE_REFERENCE) {
					
						 Object o=null;
						 
						
						 if(runContent.getContent() instanceof String)
						 {					 
						 String num =(String) runContent.getContent();
						 if(num!=null)
						 {

						   // Same as footnotes, but the endnote manager also records the section
						   // where the endnote is positioned.
						   String endnoteRefText = renderingContext.getEndnoteManager().getEndnoteRefText(num, paragraph.getProps().getSection(), pageNumber);
						   renderingContext.getEndnoteManager().setEndnotePosition(num, paragraph.getProps().getSection());
						   renderingContext.getEndnoteManager().setEndnoteText(num, endnoteRefText);
						   runContent.setContent(new NotesData(num, endnoteRefText));
	 						 						 
						}
				}} 
				else if (runContent.getType() == RunContent.TYPE_FOOTNOTE_REF) {
                    
							 // This content marks the reference inside a note body. Its text is
							 // looked up by note number from the manager instead of being
							 // computed; the content is cast to String without a type check.
							 String num =(String) runContent.getContent();
							 if(num!=null)
							 {
								 String footnoteText = renderingContext.getFootnoteManager().getFootnoteText(num);
								 runContent.setContent(new NotesData(num, footnoteText));
							 
				}
				} else if (runContent.getType() == RunContent.TYPE_ENDNOTE_REF) {
                  
						 String num =(String) runContent.getContent();
						 if(num!=null)
						 {
							 String endnoteText = renderingContext.getEndnoteManager().getEndnoteText(num);
							 runContent.setContent(new NotesData(num, endnoteText));				
						 
			}
			} else if (runContent.getType() == RunContent.TYPE_FIELD_CODE) {
				processField(runContent);
		   	} else if (runContent.getType() == RunContent.TYPE_FIELD_FORM_TEXT) {
			   	// Form text becomes content type 1 with the same string, the type processField
			   	// also gives to resolved fields. Gray shading is added only when the context asks
			   	// for it and the run has none.
			   	String ss = (String)runContent.getContent();  
			   	runContent.setType(1);
			   	runContent.setContent(ss);
			   	if(renderingContext.isShadeFormFields()){
			   		if (props.getShading() == null){
			   			props.setShading(new Color(192,192,192));
			   		}
			   	}
			}
				
			}
				
			
			
		}
		
		// validateParagraph runs first on the collected runs. processBullet then puts the
		// numbering run at index 0 and may set a new hanging indent, which
		// calculateParagraphBoundaries must read, so this order matters.
		validateParagraph();
		processBullet();
		calculateParagraphBoundaries();
	}	
	
	/**
	 * Lays out the paragraph text and returns the processed result.
	 */
	public ProcessedParagraph process()
	{
		// Header and footer text is laid out without wrapping around floating objects.
		if((mode!=MODE_HEADER)&&(mode!=MODE_FOOTER))
		{
			allWrapRectangels.addAll(pargraphWrapRectangels);
			if(pageWrapRectangels!=null) allWrapRectangels.addAll(pageWrapRectangels);
		}
		BorderProperties borderProperites =paragraph.getProps().getBorderProperites(); 
		Border top=borderProperites.getTopBorder();
		// Text starts below the top border's width plus its spacing, except in frames. Example:
		// size 1 and space 4 move YLine down by 5.
		if((top!=null)&(isFrame==false)&&(mode!=MODE_FRAME)&&borderProperites.isApplyTopBorder())
		{
			YLine+=top.getSize()+top.getSpace() ;
		}
		// Lines are laid out from the current YLine across the full available width, bounded below
		// by availableRect's bottom, using the merged wraps and the tab stops built for this
		// paragraph.
		TextProcessor textProcessor=new TextProcessor(paragraph, availableRect.x, YLine, availableRect.width,availableRect.getMaxY(), allWrapRectangels,getAllTabStops(availableRect,surfaceInnerRect),renderingContext,mode);
		ArrayList<TextLine> lines=textProcessor.process();
		
		// A TOC entry that refers to another paragraph needs a page number that is not known yet.
		// A placeholder field is built only to measure its width, using the last run's properties.
		if((paragraph.getProps().isTocEntry())&(paragraph.getProps().getReference()!=-1))
		{
			hasForwardReference=true;
			ArrayList<Run>runs=paragraph.getRuns();
			RunProperties props=runs.get(runs.size()-1).getProps();
			
			if(lines.size()>0)
			{
				TextLine line=lines.get(lines.size()-1);
				float lineWidth=line.getWidth();

				FieldCodeElement pageNumField=new FieldCodeElement(" TocPageNum",0,line.getLineBaseY(),props,renderingContext);
				pageNumField.setParagraphId(paragraph.getProps().getReference());

				//ideally this should be the width that the number will occupy
				float pageNumWidth=pageNumField.getRect().width;
				float surfaceWidth =drawingSurface.getInnerRect().width;
				
				TextElement firstElement=(TextElement)line.getElements().get(0);
				float left=drawingSurface.getInnerRect().x;
			
				float right =(float)drawingSurface.getInnerRect().getMaxX();
			
				if(pageNumWidth>0)
				{
					// Example: surface width 450, line width 300 and number width 20 leave 150 >
					// 20, so the number fits on the same line. The first element is wrapped in a
					// TocEntryElement that spans from its x to the surface's right edge, and it is
					// moved to the end of the line's element list.
					if((surfaceWidth-lineWidth)>pageNumWidth)
					{
					   Rectangle2D.Float rect=new Rectangle2D.Float(firstElement.getRect().x,(float)line.getLineSartY(),right-firstElement.getRect().x,line.getLineHeight());
					   TocEntryElement tocEntry=new TocEntryElement(rect,firstElement,line.getLineBaseY(),props,paragraph.getProps().getReference());
					   line.getElements().remove(0);
					   line.getElements().add(tocEntry);
					}
					else 
					{
						// Otherwise a new line is appended below the last one, with twice its
						// height, holding an entry that spans the whole surface width and has no
						// text element.
						TextLine newLine=new TextLine();
						newLine.setLineBaseY(line.getLineBaseY()+line.getLineHeight());
						newLine.setLineSartY((float)(line.getLineSartY()+line.getLineHeight()));;
						newLine.setLineMinHeight(line.getLineMinHeight()+line.getLineHeight());
						newLine.setLineHeight(line.getLineHeight()+line.getLineHeight());
						
						Rectangle2D.Float rect=new Rectangle2D.Float(left,(float)newLine.getLineSartY(),right-left,newLine.getLineHeight());
						
						TocEntryElement tocEntry=new TocEntryElement(rect,null,newLine.getLineBaseY(),props,paragraph.getProps().getReference());
						newLine.getElements().add(tocEntry);
						lines.add(newLine);
					}
								
				}
			}
		}
			
		
		// For frame anchors the last line gets zero height and minimum height.
		if(isFrame){
			TextLine tmplineString = lines.get(lines.size()-1);
			tmplineString.setLineHeight(0);
			tmplineString.setLineMinHeight(0);
		}
              
		
		//set paragraph id to TextLine
		TextLine line=null;
		
		// Every line carries the paragraph id, its indented edges and, if set, the paragraph
		// shading, for later drawing.
		for(var i=0;i<lines.size();i++)
		{
			line=lines.get(i);
			line.setParagraphId(paragraph.getProps().getId());
			line.setParagraphStartX(paragraphStartX);
			line.setParagraphEndX(paragraphEndX);
			if(paragraph.getProps().getShading()!=null)
			{
				line.setShadingColor(paragraph.getProps().getShading());
			}
		}
		ProcessedParagraph processedParagraph=new ProcessedParagraph();
		processedParagraph.setFloatingElements(floatingElements);
		processedParagraph.setPargraphWrapRectangels(pargraphWrapRectangels);
		processedParagraph.setPargraphWrapRectangelsForTable(pargraphWrapRectangelsForTable);
		processedParagraph.setTextLines(lines);
		processedParagraph.setHasForwardReference(hasForwardReference);
		processedParagraph.setHasPageBreak(hasPageBreak);		
		processedParagraph.setParagraphId(paragraph.getProps().getId());		
		processedParagraph.setBorderProperties(paragraph.getProps().getBorderProperites());
		
		
		return processedParagraph;
	}
	
	
	/**
	 * Indents of -1 mean unset. Example: x 72, width 468, left indent 36, hanging 18 and right
	 * indent 0 give start 72+36-18 = 90 and end 540. A hanging value is subtracted only when
	 * positive.
	 */
	private void calculateParagraphBoundaries() {
		float indentLeft = paragraph.getProps().getIndentationLeft(); 
		float indentRight = paragraph.getProps().getIndentationRight();
		float hanging = paragraph.getProps().getHanging();

		paragraphStartX = (float) availableRect.getX();
		paragraphEndX = (float) availableRect.getMaxX();

		if (indentLeft != -1L) {
			paragraphStartX+= indentLeft;
		}

		if (hanging > 0L) {
			paragraphStartX -= hanging;
		} 

		if (indentRight != -1L) {
			paragraphEndX -=  indentRight;
		} 
	}
	
	/**
	 * Each null font name is copied from the context's last run properties, and then this run
	 * becomes the last one. With no last properties yet, the method returns before recording
	 * anything; validateParagraph seeds the context later.
	 */
	private void copyRunFonts(RunProperties properties)
	{
		if(properties==null) return;
		RunProperties lastProperties=renderingContext.getLastRunProperties();
		
		if(lastProperties==null) return;
		if (properties.getAsciiFontName() == null) {
			properties.setAsciiFontName(lastProperties.getAsciiFontName());
		}
  
		if (properties.getComplexScriptFontName() == null) {
			properties.setComplexScriptFontName(lastProperties.getComplexScriptFontName());
		}

		if (properties.getEastAsianFontName() == null) {
			properties.setEastAsianFontName(lastProperties.getEastAsianFontName());
		}

		if (properties.getHighAnsiFontName() == null) {
			properties.setHighAnsiFontName(lastProperties.getHighAnsiFontName());
		}
		renderingContext.setLastRunProperties(properties);
	}
	
	/**
	 * Builds absolute tab stops in increasing order, measured from the surface edge (or from the
	 * available rect in DML/VML). The order is: the left edge, custom tabs left of the indent, the
	 * indent itself, custom tabs up to the right limit, default tabs beyond the last custom one,
	 * then the limit and the right edge. Duplicates can occur. If any bound is NaN the list is
	 * empty.
	 */
	private ArrayList<TabStop> getAllTabStops(Rectangle2D.Float availableRect, Rectangle2D.Float surfaceInnerRect)
	{
	   ParagraphProperties props=paragraph.getProps();
	   ArrayList<TabStop> allTabs=new ArrayList<TabStop>();
	   float validAvailablePos = 0.0F;
	   float lastTab = 0.0F;
	   float indentationLeftPos = 0.0F;
	   float indentationRightPos = 0.0F;
	   int defTabWidth=renderingContext.getDefTabWidth();
		float left=0,right=0;
		if ( mode == MODE_DML || mode == MODE_VML)
		{
			left =availableRect.x;
			right =(float)availableRect.getMaxX();
			
		}
		else{
			left =surfaceInnerRect.x;
			right =(float)surfaceInnerRect.getMaxX();
		}
	    if ((props != null) && (props.getIndentationLeft() != -1))
	    {
	      indentationLeftPos += props.getIndentationLeft();
	    }
		lastTab = left;
		lastTab+=indentationLeftPos; 
	    if ((props != null) && (props.getIndentationRight() != -1))
	    {
	      indentationRightPos += props.getIndentationRight();
	    }
		validAvailablePos = right;
		validAvailablePos-=indentationRightPos; 
	    if ((Float.isNaN(lastTab)) || (Float.isNaN(validAvailablePos)) || 
	      (Float.isNaN(left)) || (Float.isNaN(right))) {
	    	
	    }
	    else
	    {
	    	TabStop ts = null;
	    	// Tabs left of the indent are added only when there is a positive left indent, and
	    	// only those strictly between the edge and the indent.
	    	if (left < lastTab) {
	    		ts = new TabStop(left, TabStop.TYPE_LEFT, null);
	    		allTabs.add(ts);
	    		if ((props != null) && (props.getTabs() != null))
	    		{
	    			for (var i = 0; i < props.getTabs().size(); i++)
	    			{
	    				float newTab = props.getTabs().get(i).getPos() + left;
	    				int aligment = props.getTabs().get(i).getType();
	    				if ((aligment != -1) && 
	    					(aligment != TabStop.TYPE_CLEAR) && 
	    					(newTab < lastTab) && (left < newTab))
	    				{
	    					ts = new TabStop(newTab, aligment, null);
	    					allTabs.add(ts);
	    				}
	    				
	    			}
	    		}
	    	}
	    	// position of the left indentation; custom and default tabs start after it
	    	float indentStart = lastTab;
	    	ts = new TabStop(lastTab, TabStop.TYPE_LEFT, null);
	    	allTabs.add(ts);
	    	if ((props != null) && (props.getTabs() != null))
	    	{
	    		for (var i = 0; i < props.getTabs().size(); i++)
	    		{
	    			// Custom tab positions are relative to the left edge. Example: left 72 and a
	    			// tab at 100 give 172.
	    			float newTab = props.getTabs().get(i).getPos() + left;
	    			int aligment = props.getTabs().get(i).getType();
	    			if ((aligment != -1) && (aligment != TabStop.TYPE_CLEAR))
	    			{
	    				// In WML mode a right-aligned tab beyond the right indent pushes the limit
	    				// out to the tab, so the tab is kept and defaults may run up to it.
	    				if ((validAvailablePos < newTab) && 
	    					(aligment == TabStop.TYPE_RIGHT) && (renderingContext.getMode() == RenderingContext.MODE_WML)) {
	    					validAvailablePos = newTab;
	    				}
	    				if ((indentStart < newTab) && (newTab <= validAvailablePos))
	    				{
	    					lastTab = newTab;
	    					ts = new TabStop(lastTab, aligment, null);
	    					allTabs.add(ts);
	    				}
	    			}
	    			
	    		}
	    	}
	    	if (defTabWidth != 0) {
	    		// Defaults are counted from the indent, and only those past the last custom tab
	    		// are added. The loop stops past the limit or past 65535. Example: indent 108,
	    		// width 36, last custom 172 and limit 540 give 180, 216, … up to 540.
	    		for (int i = 0; ; i++) {
	    			float nextDefaultTab = indentStart + i * defTabWidth;
	    			if ((validAvailablePos < nextDefaultTab) || (65535.0F < nextDefaultTab)) {
	    				break;
	    			}
	    			if (lastTab < nextDefaultTab) {
	    				lastTab = nextDefaultTab;
	    				ts = new TabStop(lastTab, TabStop.TYPE_LEFT, null);
	    				allTabs.add(ts);
	    			}
	    		}
	    	}
	    	// The limit and the right edge always close the list.
	    	ts = new TabStop(validAvailablePos, TabStop.TYPE_LEFT, null);
	    	allTabs.add(ts);
	    	ts = new TabStop(right, TabStop.TYPE_LEFT, null);
	    	allTabs.add(ts);
	    }
	    return allTabs;
	}

	//Check and fix paragraph for MS compatibility
	private void validateParagraph()
	{
		ArrayList<Run> runs=paragraph.getRuns();
	
		// run to add to end of paragraph
		Run paragraphEndRun = new Run();
		RunContent spaceRunContent = new RunContent(RunContent.TYPE_TEXT_STRING, " ");
		paragraphEndRun.getContent().add(spaceRunContent);
		
		// Handle empty paragraphs
		if (renderingContext.getLastRunProperties()==null) 
			renderingContext.setLastRunProperties(new RunProperties());
		
		// Add Paragraph end run properties to paragraphEndRun
		RunProperties prop = new RunProperties();
		prop.copyProperties(renderingContext.getLastRunProperties(),true);
		if (paragraph.getProps().getParagraphMarkRunProps()!=null) {
			prop.copyProperties(paragraph.getProps().getParagraphMarkRunProps(), true);
		}
		prop.setShading(null);
		prop.setUnderline(-1);
		paragraphEndRun.setProps(prop);

		// Handle single data runs and empty paragraphs
		if(null == runs || runs.size() == 0)
		{
			// An empty paragraph is replaced by the end run alone, so it still produces a line
			// with a height.
			ArrayList<Run> array = new ArrayList<Run>();
			array.add(paragraphEndRun);
			paragraph.setRuns(array);
			return;
		}
		// a single run holding an empty text gets a space
		else if(runs.size() == 1  )    
		{
			ArrayList<RunContent>  runeContent  =runs.get(0).getContent();
			
			if( runeContent.size() >0)
			{
				
				RunContent temp = runeContent.get(0);	
				// Returns at once, skipping every later step for this paragraph.
				if(temp.getType() == RunContent.TYPE_TEXT_STRING  && temp.getContent()!=null && temp.getContent().toString().equals("") ) 
					{
					temp.setContent(" ");				 
					return;
					} 
			}	 
		}
		
		Run run=null;
		RunContent  runContent;		
		ArrayList<RunContent> pureGraphics=null;
		boolean onlyObjects = true;
		
		// Scans all contents. Any inline graphic or any content other than a tab or floating
		// graphic clears onlyObjects. Each run's content list is rebuilt as a new list in the same
		// order.
		for( var i=0;i<runs.size();i++)
		{
			run=runs.get(i);
			runContent=null;
			ArrayList<RunContent>  runeContent  =run.getContent();
			
			pureGraphics=new ArrayList<RunContent>();
			
			for( var j=0;j<runeContent.size();j++)
			{
				runContent=runeContent.get(j);
				
				if(runContent.getType()==RunContent.TYPE_GRAPHIC_OBJECT)
				{
					
					if(((GraphicObject)runContent.getContent()).getProps().getPosition()!=GraphicObjectProperties.POSITION_FLOATING) onlyObjects=false;
					
				}
				// anything other than a tab is real content
				else if(runContent.getType()!=RunContent.TYPE_TAB) 
				{
					onlyObjects=false;
				}
				pureGraphics.add(runContent);
			}
			run.setContent(pureGraphics);
				
			
		}
		
		
		// completely floating paragraphs
		if(onlyObjects)
		{
			// A lone rectangle gets a 1-point space run after it; any other object-only paragraph
			// gets the end run.
			if (1==runs.size() 
					&&  1==runs.get(0).getContent().size() 
					&&  (runs.get(0)).getContent().get(0).getContent() instanceof Rectangle)
			{
				// Handle single rectangle in a paragraph like MS by adding a tiny space run after it
				Run newRun = new Run();
				RunContent spaceContent = new RunContent(RunContent.TYPE_TEXT_STRING, " ");
				RunProperties newProp = new RunProperties();
				newProp.setFontSize(1);
				newRun.setProps(newProp);
				newRun.getContent().add(spaceContent);
				newRun.setAddedByCode(true);
				paragraph.addRun(newRun);
			}else
			{
				paragraphEndRun.setAddedByCode(true);
				paragraph.addRun(paragraphEndRun);
			}
		}
		
		for( var i=0;i<runs.size();i++)
		{
			run=runs.get(i);
		
			// runs starting with content type 6 get no shading or underline, nor does a preceding single-space run
			if((0<run.getContent().size())&&run.getContent().get(0).getType()==RunContent.TYPE_LINE_BREAK)
			{
				run.getProps().setShading(null);
				run.getProps().setUnderline(-1);
				if(i!=0)
				{
					Run previousRun=runs.get(i-1);
			
					if (previousRun.getContent().size()==1&&previousRun.getContent().get(0).getType()==RunContent.TYPE_TEXT_STRING&&((String)(previousRun.getContent().get(0).getContent())).equals(" "))
					{
						previousRun.getProps().setShading(null);
						previousRun.getProps().setUnderline(-1);
					}
				}
			}
		}
		
		// insert a space before content of types 2, 5 and 6 when it starts the paragraph or follows another such content
		boolean add =true;
		// The add flag carries across runs and starts true. Example: [tab, tab, "x"] becomes [" ",
		// tab, " ", tab, "x"]. One space instance is shared by every insertion.
		for( var i=0;i<runs.size();i++)
		{
			run=runs.get(i);
			ArrayList<RunContent> contents=run.getContent();
			
			pureGraphics=new ArrayList<RunContent>();
			for( var j=0;j<contents.size();j++)
			{
				runContent=contents.get(j);				
				if(runContent.getType()!=RunContent.TYPE_CARRIAGE_RETURN&&runContent.getType()!=RunContent.TYPE_TAB&&runContent.getType()!=RunContent.TYPE_LINE_BREAK)
				{
					add=false;
				}
				else
				{
					if(add)
						pureGraphics.add(spaceRunContent);
					add=true;
				}
				pureGraphics.add(runContent);
			}
			
			// The end run's properties pick up each run's properties in turn, then the paragraph
			// mark properties.
			paragraphEndRun.getProps().copyProperties(run.getProps(),true);
			// Add Paragraph end run properties to run if there is any
			if (paragraph.getProps().getParagraphMarkRunProps()!=null) {
				paragraphEndRun.getProps().copyProperties(paragraph.getProps().getParagraphMarkRunProps(), true);
				prop.setShading(null);
				prop.setUnderline(-1);
			}
			
			run.setContent(pureGraphics);
		}
	}
	
	// Handle special field codes
	private void processField(RunContent runContent) {

		String fieldCode = (String) runContent.getContent();
		String[] F = fieldCode.split(" ");
		String f = null;
		boolean isDocProperty = false;
		
		if (F.length > 0 && SimpleField.isDocPropertyField(fieldCode)) {
			for (int k = 0; k < F.length; k++) {
				
			if (F[k].toLowerCase().equals("docproperty")) {
					 
				 	isDocProperty = true;
				 
			}
			if (F[k].toLowerCase().equals("title")) {
				 
				 	f = renderingContext.getKeywords().get("title");
			 
			} else if (F[k].toLowerCase().equals("subject")) {
				 
				 f = renderingContext.getKeywords().get("subject");
		 
	     } else if (F[k].toLowerCase().equals("createdate")) {
				 
	    	 	f = renderingContext.getKeywords().get("createdate");
	    	 
	     } else if (F[k].toLowerCase().equals("company")) {
				 
	    	 	f = renderingContext.getKeywords().get("company");
	    	 
	     } else if (F[k].toLowerCase().equals("savedate")) {
	    	  
	    	 	f = renderingContext.getKeywords().get("savedate");
	    	 
	     } else if (F[k].equalsIgnoreCase("date")) {
				 // A DATE token inside a field starting with if or IF gives an empty result.
				 if(fieldCode.startsWith("if") || fieldCode.startsWith("IF")) {
					 f = "";
				 } else {
					 

					 String df = renderingContext.getDefaultDateFormat();
					 String defdf = renderingContext.getDefaultDateFormat();
					 // The date format is whatever follows the \@ switch, which is the part at
					 // index 1.
					 String[] dateParts = fieldCode.split("\\@");
					 
					 if (1 < dateParts.length && dateParts[1] != null) {
						 String datePattern = dateParts[1];
						 int mergeFormatIndex = datePattern.indexOf("\\* MERGEFORMAT");
						 if (mergeFormatIndex != -1)
							 datePattern = datePattern.substring(2, (mergeFormatIndex-2));
						 else 
							 datePattern = datePattern.substring(2, datePattern.length() -1);

						 // The field's dddd day-of-week code becomes Java's EEEE full weekday
						 // pattern.
						 datePattern = datePattern.replace("dddd", "EEEE");
						 df = datePattern;
					 }
					 DateFormat sdf;
					 
					 try {
						 sdf = new SimpleDateFormat(df);
						 Date d = new Date();
						 
						 // A date set in the context replaces the current time, giving a
						 // repeatable output.
						 if (renderingContext.getCurrentDate() != null )
						 {
							
							 d = renderingContext.getCurrentDate();
						 }
						 f =  sdf.format(d);
					 } catch (Exception ex) {
						 // On an invalid pattern the default format is used with the current time,
						 // not the context date.
						 f = new SimpleDateFormat(defdf).format(new Date());
					 }
				 }
		 
		 
			} else if (F[k].toLowerCase().equals("author")) {
				 
				 f = renderingContext.getKeywords().get("author");
				
			 
			} else if (F[k].toLowerCase().equals("keywords")) {
				
				// Outside a DOCPROPERTY field the token two positions on is taken as the value and
				// stored as the keywords. An empty token or \* falls back to the stored keywords.
				// isDocProperty is true only if that token came earlier in the split.
				if (k+2 < F.length && F[k+2] != null && !isDocProperty) {
					 String cf = F[k+2];
						if(cf.equals("") || cf.equalsIgnoreCase("\\*") ) {
							f = renderingContext.getKeywords().get("keywords");
						}else {
							f = cf;
							renderingContext.addKeyWord("keywords", f);

						}
				 
				} else {
					 
						f = renderingContext.getKeywords().get("keywords");
					 
				}
			 
			} else if (F[k].toLowerCase().equals("manager")) {
				
				f = renderingContext.getKeywords().get("manager");
			 
			} else if (F[k].toLowerCase().equals("operator")) {
				  
				 f = renderingContext.getKeywords().get("operator");
				 
			}else if (F[k].toLowerCase().equals("category")) {
				
				f = renderingContext.getKeywords().get("category");
			 
			} else if (F[k].toLowerCase().equals("comment")) {
				 
				 f = renderingContext.getKeywords().get("comment");
				
			 
			}else if (F[k].toLowerCase().equals("version")) {
				
				f = renderingContext.getKeywords().get("version");
			 

			} else if (F[k].toLowerCase().equals("creatim")) {
				  
				 f = renderingContext.getKeywords().get("creatim");
				 
			}else if (F[k].toLowerCase().equals("revtim")) {
				
				f = renderingContext.getKeywords().get("revtim");
			 
			} else if (F[k].toLowerCase().equals("printim")) {
				  
				 f = renderingContext.getKeywords().get("printim");
				 
			}
				
		}
			
			String cv = "";
			if (f != null)
				cv = f.toString();
			runContent.setType(1);
			runContent.setContent(cv);
	}}
	
	/**
	 * Converts the paragraph's list numbering into content, then clears it from the paragraph.
	 */
	private void processBullet() {

		if (paragraph == null)
			return;
		ListNumberingText bb = paragraph.getListNumberingText();
		if (bb == null)
			return;

		String t = bb.getText();

		if (t.length() == 1) {
			String fontName = bb.getProps().getAsciiFontName() == null ? "" :
							bb.getProps().getAsciiFontName().toLowerCase();
			var v =  (int)bb.getText().charAt(0);
			// Example: 0xB7 in Symbol becomes 0xF0B7, and Wingdings 0x8D becomes 0xF08D and then
			// 0xF0A8. Characters at or above 0x1000 keep their value. The lowercased font name is
			// copied to the other three font slots, and the paragraph is marked as bulleted at the
			// numbering's font size.
			if (fontName.startsWith("symbol") || fontName.startsWith("wingdings")) {
				// move symbol codes 0-255 into the 0xF000 range
				v = ((v & 0xF000) == 0) ? v | 0xF000 : v;

				// for Wingdings map 0xF08D to 0xF0A8
				v = (fontName.startsWith("wingdings") && v == 0xF08D) ? 0xF0A8 : v;
				char[] chars =new char[1];
				chars[0]= ((char) v);
				t = new String(chars);
				bb.getProps().setEastAsianFontName(fontName);
				bb.getProps().setComplexScriptFontName(fontName);
				bb.getProps().setHighAnsiFontName(fontName);
				paragraph.getProps().setHasBullet(true);
				paragraph.getProps().setBulletSize(bb.getProps().getFontSize());
			}
		}

		// Add run for left and center aligned numbers
		if(bb.getTextalignment() == 1 || bb.getTextalignment() == 2) {
			Run bullet = new Run();
			bullet.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, t));
			bullet.setProps(bb.getProps());
			paragraph.addRun(0, bullet);
			if (bb.getSeparator() ==3 ) {
				bullet.addContent(new RunContent(RunContent.TYPE_TAB, null));
			}else  if(bb.getSeparator()==2) {
				bullet.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, " "));
			}
			int hanging = bb.getHanging();
			paragraph.getProps().setIndentationFirstLine(-1);
			paragraph.getProps().setHanging(hanging);
		}

		int paraId = paragraph.getProps().getId();
		if (paragraph.getProps().getNumberingId() != null) {
			// Records the unconverted numbering text under the paragraph id.
			renderingContext.setNumberedStyledParagraph(new Integer(paraId), paragraph.getListNumberingText().getText());
		}
		
		paragraph.setListNumberingText(null);
	}
	
	/**
	 * Grows the rectangle by each border's spacing when its location code matches its side.
	 * Example: (100,200,50,40) with top space 4 gives (100,196,50,44). Null properties give an
	 * empty rectangle.
	 */
	private Rectangle2D.Float getBorderRect(BorderProperties pBorderProperites, Rectangle2D pLayoutRectangle) {
		if (pBorderProperites == null)
			return new Rectangle2D.Float();
		var x = (float) pLayoutRectangle.getX();
		var y = (float) pLayoutRectangle.getY();
		var w = (float) pLayoutRectangle.getWidth();
		var h = (float) pLayoutRectangle.getHeight();

		Border tb = pBorderProperites.getTopBorder();
		if (tb != null) {
			int l = tb.getLocation();
			float s = tb.getSpace();
			if (l == 2 && pBorderProperites.isApplyTopBorder()) {
				y -= s;
				h += s;
			}
		}

		Border bb = pBorderProperites.getBottomBorder();
		if (bb != null) {
			int l = bb.getLocation();
			float s = bb.getSpace();
			if (l == 3 && pBorderProperites.isApplyBottomBorder()) {
				h += s;
			}
		}

		Border lb = pBorderProperites.getLeftBorder();
		if (lb != null) {
			int l = lb.getLocation();
			float s = lb.getSpace();
			if (l == 0) {
				x -= s;
				w += s;
			}
		}

		Border rb = pBorderProperites.getRightBorder();
		if (rb != null) {
			int l = rb.getLocation();
			float s = rb.getSpace();
			if (l == 1) {
				w += s;
			}
		}
		return new Rectangle2D.Float(x, y, w, h);
	}
	
	
	

	
	/**
	 * Cell mode forces non-absolute objects to top alignment relative to the paragraph. Frames and
	 * basic rectangles are then sized before their position type is handled.
	 */
	private void processGraphicObject(RunContent runContent ) 
	{
		GraphicObject graphic=null;
		graphic=(GraphicObject)runContent.getContent();
		GraphicObjectProperties props=graphic.getProps();
		if(mode==MODE_CELL&&props.getVAlign()!=GraphicObjectProperties.V_ALIGN_ABS)
		{
			props.setVAlign(GraphicObjectProperties.V_ALIGN_TOP);
			props.setVAlignRel(GraphicObjectProperties.V_REL_PARAGRAPH);
		}
    
		if(graphic.getType()==GraphicObject.TYPE_FRAME)
		{
			processFrame(graphic);
		}
		else
		{
			if(graphic.getType()==GraphicObject.TYPE_BASIC_RECT) processRect(graphic);
		}
		if ( props.getPosition() == GraphicObjectProperties.POSITION_INLINE )
		{
			if(graphic.getType()!=GraphicObject.TYPE_CHECKBOX)
			{
				// Inline objects are sized at the origin, with height capped. Example: height 300
				// with a cap of 200 gives 200. Checkboxes are left untouched.
				float maxHeight = props.getHeight();
				if ( maxHeight > (  maxInlineHeight * 1.0F) )	// Set the maximum line height for inline objects
					maxHeight =  maxInlineHeight * 1.0F;  
				float width=props.getWidth();
				Rectangle2D.Float rect = new 	Rectangle2D.Float(0,0,width,maxHeight); 
				graphic.setObjectRect(rect);
				
				// inline object in a table cell is limited to the available width
				if ( graphic.getType()==GraphicObject.TYPE_IMAGE && mode==MODE_CELL && graphic.getObjectRect().getWidth()>availableRect.getWidth() )
					rect.width = (float) availableRect.getWidth();
				
				renderingContext.getLogger().log(1,"inline VML object sent to text processor :x="+rect.x+" y="+rect.y+" width="+rect.width+" height="+rect.height);
	
			}
		}
		else if(props.getPosition()==GraphicObjectProperties.POSITION_FLOATING)
		{
			// Objects that lay out with text are placed at YLine. Their frame rectangle joins the
			// text wraps and the raw rectangle joins the table wraps.
			if((props.getLayerType()==GraphicObjectProperties.LAYER_TYPE_WITH_TEXT))
			{
				PositionInfo pInfo = new PositionInfo(drawingSurface, pageNumber, YLine,YLine, 0);
				FloatingObjectLocator fLoc = new FloatingObjectLocator(pInfo,graphic);
				
				Rectangle2D.Float r=fLoc.getNewObjectRect(inTable);
				Rectangle2D.Float objectFrameRect = fLoc.getObjectFrameRect(r);	
				graphic.setObjectRect(r);
				pargraphWrapRectangels.add(objectFrameRect);
				pargraphWrapRectangelsForTable.add(r);
				if(graphic.getType()==GraphicObject.TYPE_FRAME )
				{
					Frame frame = (Frame) graphic;
					// A frame's border rectangle grows by the paragraph's border spacing when the
					// paragraph has borders; otherwise it copies the object rectangle.
					if (paragraph.getProps().getBorders() != null) { 
						Rectangle2D.Float borderRect = getBorderRect(paragraph.getProps().getBorderProperites(), r);
						frame.setBorderRect(borderRect);
						frame.setObjectRect(r);
						fLoc.getObjectFrameRect(borderRect);
						fLoc.getObjectFrameRectForTable(borderRect);
					} else {
						// Same as TextRect  
						Rectangle2D.Float borderRect = new 	Rectangle2D.Float(r.x,r.y,r.width,r.height);
						
						frame.setBorderRect(borderRect);
						frame.setObjectRect(r);
						fLoc.getObjectFrameRect(borderRect);
						fLoc.getObjectFrameRectForTable(borderRect);
					}
					
					frame.setTextRect(r);
				}
				// objects positioned above their anchor are not rendered
				if (props.getVAlignRel()==GraphicObjectProperties.V_REL_PARAGRAPH&&props.getYOffset()<0) 
				{	
					runContent.setToBeIgnored(true); 
					
				}else if(props.getVAlignRel()==GraphicObjectProperties.V_REL_PAGE&&props.getYOffset()<YLine)	
				{
					runContent.setToBeIgnored(true);
					
				}
			}
			else if((props.getLayerType()!=GraphicObjectProperties.LAYER_TYPE_WITH_TEXT)&(mode!=MODE_BODY))
			{	
                renderingContext.getLogger().log(1,"floating object added to floating rectangles array list");
				PositionInfo pInfo = new PositionInfo(drawingSurface, pageNumber, YLine,YLine, 0);
				FloatingObjectLocator fLoc = new FloatingObjectLocator(pInfo,graphic);
				Rectangle2D.Float r=fLoc.getNewObjectRect(inTable); 
				graphic.setObjectRect(r);
			}
			if (props.getVAlignRel()==GraphicObjectProperties.V_REL_PAGE) {
				graphic.setVerticalPositionFixed(true);
			}	
			
			// Every floating object is collected, including those marked to be ignored.
			floatingElements.add(graphic);
			
		}
	}
	


	
	/**
	 * Lays out the frame's story with a 1000-unit height to measure it, at the surface width
	 * unless the width rule is 1. The height is then chosen by rule: 1 fixed, 2 content height, 3
	 * at least the given height. Example: rule 3, height 72 and content 100 give 100. Any other
	 * rule gives 0.
	 */
	private void processFrame(GraphicObject graphic)
	{
		isFrame=true;
		Frame frame=(Frame)graphic;
		FrameProperties props=(FrameProperties) graphic.getProps();
		Rectangle2D.Float layoutRectangle = new Rectangle2D.Float();
		frame.setBorders(paragraph.getProps().getBorders());
		layoutRectangle.x=props.getLeft();
		layoutRectangle.y=props.getTop();
		layoutRectangle.width=props.getWidth();
		layoutRectangle.height=props.getHeight();
		float height=props.getHeight();
		int heightRule=props.getHeightRule();
		int widthRule=props.getWidthRule();
		// lay out the story with a large height first
		layoutRectangle.height=1000;
		if(widthRule!=1 ) 
			layoutRectangle.width=drawingSurface.getInnerRect().width;//surface width
		
		StroyProcessor storyProcessor=new StroyProcessor(frame.getStory(),layoutRectangle,drawingSurface,ParagraphProcessor.MODE_FRAME,pageNumber,drawingSurface.getInnerRect().height,renderingContext);
		ProcessedStory story = storyProcessor.process();
		frame.setStoryStatus(story);
		float tempHeight=story.getHeight();
		float tempWithFloating=story.getHeightWithFloating();
		// The measured height includes floating content when that is taller.
		tempHeight=Math.max(tempHeight,tempWithFloating);
		float tempWidth=story.getWidth();
		float h=0;
		float w=0;
		if(heightRule==1) h=height; // requires fixed
		else if(heightRule==2) h=tempHeight; // can grow
		else if(heightRule==3) 
			if(tempHeight>height) h=tempHeight; // can grow if needed
			else h=height;
		layoutRectangle.height=h;
		props.setHeight(h);

		if(widthRule==1) w=layoutRectangle.width; // requires fixed
		else if(widthRule==2) w=tempWidth; // can grow

		// auto width: lay out again with the measured width
		if(widthRule==2)
		{
			layoutRectangle.width=w+5;
			props.setWidth(w);
			StroyProcessor storyProcessor2=new StroyProcessor(frame.getStory(),layoutRectangle,drawingSurface,ParagraphProcessor.MODE_FRAME,pageNumber,drawingSurface.getInnerRect().height,renderingContext);
			ProcessedStory story2 = storyProcessor2.process();
			frame.setStoryStatus(story2);
		}

	}

	/**
	 * A zero hr width means the width is a percentage of the available width. Example: 400 at 50
	 * gives 200. Otherwise the given width is capped at the available width.
	 */
	private void processRect(GraphicObject graphic)
	{
		Rectangle rect=(Rectangle)graphic;
		GraphicObjectProperties props=rect.getProps();
		float w=props.getWidth();
		float p=rect.getWidthPercentage();
		float width=(float)availableRect.getWidth();
		// width relative to the available width
		if(rect.getHrWidth()==0 )
		{
			w=width*p/100f;;
		}
		else
		{
			if(w>width)
			{
				w=width;
			}
		}
		props.setWidth(w);
	}
}

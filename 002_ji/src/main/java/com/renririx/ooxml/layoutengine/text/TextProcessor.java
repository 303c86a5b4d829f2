/*
 * Turns one flow-model paragraph into positioned text lines for a fixed layout. The constructor
 * joins the runs into one string in which each tab, line break, inline object and field code takes
 * a single marker space. It styles each run's range of an AttributedString with font, color and
 * decorations, then opens a LineBreakMeasurer on it. process walks the measurer line by line: each
 * line is split into free horizontal segments, each segment is filled up to the next marker space
 * or its end, alignment offsets are applied, and the contents become text, inline, field, shading
 * and underline elements. The measurer position, the break cursor and the footnote and floating
 * queues are consumed as lines are made, so a second process call does not start over.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.FieldCodeElement;
import com.renririx.ooxml.fixedmodel.ParagraphText;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.fixedmodel.basicshapes.RectangleElement;
import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.NotesData;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.flowmodel.TabStop;
import com.renririx.ooxml.layoutengine.LayoutUtils;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.layoutengine.TextLine;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;

public class TextProcessor {
	
	/**
	 * Lines produced so far. Its size also tells the segment code whether the first line is being
	 * filled (size 0), which is the only line that gets the first-line indentation.
	 */
	ArrayList<TextLine> lines = new ArrayList<TextLine>();
	Paragraph paragraph;
	ParagraphProperties pProp;
	
	private double  startX;
	/**
	 * First-line offset set by processIndentations; it is negative when a hanging indent applies.
	 */
	private double  indentationLine1;
	private double  startY;
	/**
	 * Narrowed by the left and right indentation in processIndentations; wrapLimit below goes to
	 * SegmentDetector unchanged.
	 */
	private double  wrapWidth;
	private double  wrapLimit;
	/**
	 * Areas that text flows around; SegmentDetector uses them for each line to find free
	 * horizontal spans.
	 */
	private ArrayList<Rectangle2D> wrappingRects;
	private ArrayList<TabStop> tabStops;
	
	private RenderingContext renderingContext;
		
	private AttributedString		attributedString = null;
	private AttributedCharacterIterator aci = null; 
	private LineBreakMeasurer lbm = null;
	/**
	 * Top of the line being laid out; doProcess advances it by each line's height.
	 */
	private double yLine;
	/**
	 * Whole paragraph text, with one marker space per tab, line break, inline object and field
	 * code.
	 */
	private String text; 	
	/**
	 * Marker spaces in text order. layoutBreakIndex is the cursor to the next one not yet
	 * consumed; processLineSegment advances it, and getRemainingExtent restores it after looking
	 * ahead.
	 */
	private ArrayList<LayoutBreak>	layoutBreaks = new ArrayList<LayoutBreak> (); 	
	private int  layoutBreakIndex = 0;
	/**
	 * Run properties of each tab, keyed by the index of its LayoutBreak in layoutBreaks, so the
	 * tab handler can look them up with layoutBreakIndex.
	 */
	private HashMap<Integer,RunProperties>	breakRProps = new HashMap<Integer,RunProperties>();
	/**
	 * Footnote reference start indices in ascending order; getFootnoteIds removes them from the
	 * front as text elements cover them.
	 */
	private ArrayList<FootnotePosition> footnotePositions = new ArrayList<FootnotePosition>();
	/**
	 * Floating objects anchored at a character index but taking no character of their own. They
	 * are consumed from the front as text elements reach their index, and doProcess puts any left
	 * over on the last line.
	 */
	private ArrayList<FloatingPosition> floatingPositions = new ArrayList<FloatingPosition>();
	ParagraphText paragaphText;
	/**
	 * Set when the paragraph is right-to-left, or when any run is RTL or complex script; it is
	 * passed to each TextElement.
	 */
	private boolean bidi = false;
	
	private static String DEFAULT_FONT = "Arial";
	private static String DEFAULT_UNICODE_FONT = "Arial Unicode MS";
	private static int    DEFAULT_FONT_SIZE = 10;
	/**
	 * Used only when wrapWidth exceeds 400 (see getLineSegments).
	 */
	private static float MIN_SEGMENT_WIDTH = 18;
	private int mode = ParagraphProcessor.MODE_BODY; 
	
	/**
	 * Slack for comparing x positions with tab stops; it is also added to the look-ahead width.
	 */
	private double ROUNDING_TOLERANCE = 0.0001;
	
	
	
	/**
	 * @param paragraph text paragraph to be wrapped
	 * @param wrapWidth the width of wrapping box in user space
	 * @param wrapLimit limit handed to the segment detector
	 * @param mode element arranging strategy
	 */
	public TextProcessor(Paragraph paragraph,
			double startX,
			double startY,
			double wrapWidth,
			double wrapLimit,
			ArrayList<Rectangle2D> wrappingRects,
			ArrayList<TabStop> tabStops,
			RenderingContext renderingContext,
			int mode
			) {
		
		//ignore empty paragraphs
		if (paragraph==null || isZeroHeightParagraph(paragraph)) { 
			// The early return leaves aci null, so doProcess returns an empty list for such a
			// paragraph.
			return;
		}
		
		this.paragraph =  paragraph;
		pProp = paragraph.getProps();		
		this.startX = startX;
		this.startY = startY;
		this.wrapWidth = wrapWidth;
		this.wrapLimit  = wrapLimit;
		this.renderingContext = renderingContext;
		this.mode =  mode;
		// processIndentations rewrites startX and wrapWidth and sets indentationLine1, so pProp,
		// wrapWidth, startX, renderingContext and mode must be assigned before it runs.
		processIndentations();
		this.wrappingRects = wrappingRects;
		this.tabStops = tabStops;		
		
		
		if (pProp.isBidi()) {
			this.bidi = true;
		}
		
		
		// Must run before the AttributedString is created, because it produces text and the marker
		// list; setAttributedStringStyle then styles ranges of that same text.
		buildAttributedStringText();			
		if (text.length() == 0) {
			// A lone space gives the attributed string and the measurer one character, so an empty
			// paragraph still yields one line with a font-based height.
			text = text+" ";
		}
		
		paragaphText = new ParagraphText(text);
		
		
		attributedString = new AttributedString (text);
		setAttributedStringStyle();
		aci = attributedString.getIterator();
		// Identity transform, antialiasing and fractional metrics; every width the measurer
		// reports is measured with this context.
		lbm = new LineBreakMeasurer(aci,new FontRenderContext(null, true, true));			
	}
	
	public ArrayList<TextLine> process () {
		// -1 means there is no bottom limit.
		return process(-1);
	} 
	
	public ArrayList<TextLine> process (double bottomY) {
		try {
			return doProcess(bottomY);
		}
		catch (Exception e) {					
			// Any failure is logged at level 2, and a new empty list is returned instead of the
			// lines made so far.
			renderingContext.getLogger().log(2, e);
		}	
		return new ArrayList<TextLine> ();
	}
	
	/**
	 * arranges text in the given box
	 * @param bottomY text lines exceeding this yLevel will be ignored
	 */
	private ArrayList<TextLine> doProcess (double bottomY) {		
		if (aci == null || text.length() == 0) {
			return lines;
		}			
		if (wrapWidth == 0) {
			return lines;
		}			 			
		yLine = startY; 
		double minLineHeight =0;
		double maxLineHeight =0;
		double minReservedHeight =0;
		double reservedHeight =0;
		double ascent, descent, leading;
		double inlineHeight = 0;
		double measuredAscent;
		ArrayList<SegmentContent> lineContents = null;			
		int startCharIndex = 0; 				
		// Runs until the measurer position, copied into startCharIndex after each line, reaches
		// the end of the text.
		while (aci.getEndIndex() > startCharIndex) {
			lineContents = processLine(yLine);
			 			
			ascent = getAscent(lineContents);
			descent = getDescent(lineContents,paragraph.getProps().hasBullet(),paragraph.getProps().getBulletSize());
			leading = getLeading(lineContents);
			maxLineHeight = ascent+descent+leading;
			inlineHeight = getInlineHeight(lineContents); 
			// minLineHeight is the pitch from the paragraph's line rule and maxLineHeight the
			// natural font height; they differ under the multiple, exact and at-least rules.
			minLineHeight = getLineSpacing(ascent, descent, leading);
			
			
			//exclude the first text line's ascent from inline graphic height
			measuredAscent = inlineHeight - ascent;
			// Example: an inline picture 50 high on a line whose text ascent is 12 reserves 38
			// above the text, since the ascent itself is already in the line pitch.
			if (measuredAscent < 0) { //can't be negative!
				measuredAscent = 0;
			}
			reservedHeight = measuredAscent;
			
			// The smaller of pitch and natural height is the least room the line needs; an exact
			// rule of 10 on a 14-high font needs 10 plus the inline reserve.
			minReservedHeight = measuredAscent + Math.min(maxLineHeight, minLineHeight);
			
			//stop when not even the minimum of this line fits above bottomY
			if (bottomY!= -1 && bottomY < (yLine + minReservedHeight)) {
				 break; 
			}
						
			// processLine has already moved the measurer past the text it placed.
			startCharIndex = lbm.getPosition();
						
			if (lineContents == null || lineContents.size() == 0) {
				// No segment had room, so nothing was consumed; the same text is tried one unit
				// lower, where the wrapping areas may leave space.
				yLine++; 
				continue;
			}				
			
			TextLine textLine = new TextLine ();
			// Default baseline: below any inline reserve by the tallest ascent of the line.
			float baseY = (float)(yLine + reservedHeight + ascent);
			
			//if exact spacing is applied the baseline is shilfted up 
			//and the top of the text is clipped. 
			if (pProp.getLineRule() == 1) {
				baseY  = (float)(yLine + reservedHeight) + 0.8f*pProp.getSpacingLine();				
			}
			
			//in "at least" mode with the spacing equal to the specification
			//the baseline is adjusted so that the lowest pixel of the line
			//fills the specified line height.
			if (pProp.getLineRule() ==  2
				&& minLineHeight == pProp.getSpacingLine()) {
				// Example: spacing 18, descent 3 and leading 1 put the baseline 14 below the line
				// top, so the line's lowest pixel reaches 18.
				baseY = (float)(yLine + reservedHeight + pProp.getSpacingLine() - descent -leading);						
			}
			
			
			
			for (int i=0; i<lineContents.size(); i++) {
				SegmentContent segContent = lineContents.get(i);				
				// Type 1 is a text content; it becomes a TextElement over its character range of
				// the shared attributed string.
				if (segContent.type == 1 && segContent.textlayout!=null) {					
					TextElement textElement = new TextElement ((float)segContent.x,baseY, attributedString, segContent.beginCharIndex, segContent.endCharIndex,bidi);
					// justifyWidth is set only by processLineSegment, for a justified piece that
					// does not end the text.
					if (0 < segContent.justifyWidth) {
						textElement.justify((float)segContent.justifyWidth);
					}
							
					
					textElement.setFootnotes(getFootnoteIds(segContent.beginCharIndex, segContent.endCharIndex));
					textElement.setParagraphText(paragaphText);
					// The clone goes into paragaphText, so the clipping below changes only the
					// element placed on the line.
					paragaphText.addTextElement((TextElement)textElement.clone());
					
					//clip from base: if exact spacing is applied the baseline is shilfted up  
					if (pProp.getLineRule() == 1) {
						// For a spacing of 20 the baseline is 16 below the line top, and the
						// element is clipped 16 above and 4 below it.
						textElement.clipFromBase(0.8f*pProp.getSpacingLine(), 0.2f*pProp.getSpacingLine());						
					}
					
					textLine.getElements().add(textElement);						
					// Floating objects whose anchor falls within this element get their x from the
					// character at the anchor index.
					ArrayList<FloatingPosition> fps = getFloatingPositions (textElement);
					for (int f=0; f<fps.size(); f++) {
						FloatingPosition fp =fps.get(f); 
						GraphicObject fGraphicObject = fp.obj;
						float insertionX = fp.insertionX;
						fGraphicObject.getProps().setInsertionX(insertionX);					
						textLine.addFloatingObject(fGraphicObject);
					}
					
				}
				if (segContent.type == 2) {
					RunContent inlineData = segContent.inlineContent;
					Rectangle2D.Float boxRect = InlineHelper.getInlineRect(inlineData);												
					// The inline box stands on the baseline: its bottom edge lies one unit below
					// baseY.
					boxRect.y = baseY - boxRect.height+1;
					boxRect.x = (float)segContent.x;
					Element elin = InlineHelper.getElement(inlineData,boxRect,renderingContext);
					textLine.getElements().add(elin);
				}
				
				if (segContent.type == 3) {
					FieldData field = segContent.fieldData;
					FieldCodeElement fieldCodeElement = new FieldCodeElement(field.code,(float)segContent.x,baseY,field.rProps,renderingContext);
					textLine.getElements().add(fieldCodeElement);					
				}
				
				if (segContent.type == 4) {
					Color background = segContent.shadeColor;
					Rectangle2D.Float rect = new Rectangle2D.Float();
					rect.x = (float)segContent.x;
					// The shading box starts one ascent above the baseline and spans the gap
					// measured for the tab.
					rect.y = baseY - (float)segContent.ascent;
					rect.width = (float) segContent.width;
					rect.height = (float) segContent.inlineHeight;					
					RectangleElement backgroundElem = new RectangleElement(rect,background);
					textLine.getElements().add(backgroundElem);					
				}					
				
				if (segContent.type == 5) {										
					// Underline filler for a tab gap, drawn as underlined spaces;
					// getUnderLineSpace may return null.
					TextElement textElement = getUnderLineSpace (
							(float)segContent.x,
							baseY,
							(float)segContent.width,
							segContent.font,
							segContent.underlineColor);
					if (textElement != null) {
						textLine.getElements().add(textElement);
					}
				}					
			}
			
			textLine.setLineSartY((float)yLine);
			// Line height is the rule pitch plus the inline reserve; yLine below advances by the
			// same amount.
			textLine.setLineHeight((float)(reservedHeight + minLineHeight));			
			textLine.setLineBaseY(baseY);			
			
			textLine.setLineMinHeight((float)(reservedHeight+ Math.min(maxLineHeight, minLineHeight)));			
			
			lines.add(textLine);
			yLine += minLineHeight+ reservedHeight;
			
			//stop once the lines pass bottomY
			if (bottomY!= -1 && bottomY < yLine) {
				 break; 
			}			
		}			
		
		// Floating objects anchored after the last text character were not claimed by any element.
		// They go on the last line, which is created empty and zero-high if there is none, at the
		// right edge of that line's last TextElement in element order.
		if (0 < floatingPositions.size()) { 				
			if (lines.size() == 0) {
				TextLine textLine = new TextLine ();
				textLine.setLineSartY((float)yLine);
				textLine.setLineHeight(0);			
				textLine.setLineBaseY((float)yLine);
				
				textLine.setLineMinHeight(0);
				lines.add(textLine);
			}
			
			TextLine textLine = lines.get(lines.size() - 1);
			float lastX = 0;
			//compute the x coor of last char
			for (int i=0; i<textLine.getElements().size(); i++) {
				Element elm = textLine.getElements().get(i);
				if (elm instanceof TextElement) {
					TextElement txte = (TextElement) elm;
					lastX = txte.getRect().x + txte.getRect().width; 
				}
			}
			 
			while (0 < floatingPositions.size()) {
				GraphicObject fGraphicObject = floatingPositions.get(0).obj;				
				fGraphicObject.getProps().setInsertionX(lastX);					
				textLine.addFloatingObject(fGraphicObject);
				floatingPositions.remove(0);
			}
		}
		return lines;		
	}
	
	/**
	 * Removes footnote positions from the front while each lies in [fromX, toX] inclusive; both
	 * bounds are character indices. The queue is ascending, so the first position past toX stops
	 * the scan and stays queued for a later element. Example: a queue of 5, 12 and 30 with range
	 * 0..15 returns the ids at 5 and 12 and leaves 30.
	 */
	ArrayList<String> getFootnoteIds(int fromX, int toX) {
		ArrayList<String> ids = new ArrayList<String> ();
		
		while (0 < footnotePositions.size()) {
			FootnotePosition fnp = footnotePositions.get(0);
			int x = fnp.charPosition;
			String id = fnp.id;
			
			if (x < fromX || toX < x ) {
				break;							
			}
			ids.add(id);
			footnotePositions.remove(0);
		}
		
		return ids;
	}
	
	
	
	/**
	 * Removes from the front every floating position whose anchor index is not past this element's
	 * end index. Each one's insertionX is set to the x of the character at its anchor.
	 */
	ArrayList<FloatingPosition> getFloatingPositions (TextElement textElement) {
		int toX = textElement.getEndCharIndex();
		ArrayList<FloatingPosition> c = new ArrayList<FloatingPosition> ();
						
		while (0 < floatingPositions.size()) {
			FloatingPosition fnp = floatingPositions.get(0);
			int x = fnp.charPosition;						
							
			if (toX < x ) {
				break;							
			}
			
			fnp.insertionX = textElement.getCharIndexX(x);
			c.add(fnp);
			floatingPositions.remove(0);
		}
		
		return c;
	}
	
	
	/**
	 * Lays out the next line at the given y into the line segments
	 * available there and applies the paragraph alignment.
	 */
	public ArrayList<SegmentContent> processLine (double y) { 
				
		// lbm is null only when the constructor returned early.
		if (lbm == null) {
			return null;
		}		
				
		// Segments come in fill order: left to right, or right to left in bidi paragraphs.
		ArrayList<LineSegment> segments  =  getLineSegments (y);
				
		if (segments == null) {
			return null;
		}
		
		ArrayList<SegmentContent> contents = new ArrayList<SegmentContent> ();		
		ArrayList<SegmentContent> alignedContents = null;		
		double remainingExtent; 
		for (int i=0; i<segments.size(); i++) {
			LineSegment lineSegment = segments.get(i);								
			ArrayList<SegmentContent> line = null;
			
			boolean isSegmentStart = false;
			// Only the first segment of a line may break inside a word; see processLineSegment.
			if (i==0) {
				isSegmentStart = true;
			}			
			line = processLineSegment(lineSegment,isSegmentStart,i);							
			remainingExtent = 0;
			
			
			// In bidi paragraphs processLineSegment has mirrored the contents, so the first entry
			// is the rightmost and the unused space is measured from it.
			if (line!=null && line.size() > 0) {
				if (pProp.isBidi()) {
					SegmentContent content = line.get(0);
					remainingExtent =  lineSegment.getEndX() - (content.width + content.x);
				}
				else {
					SegmentContent content = line.get(line.size()-1);
					remainingExtent =  lineSegment.getEndX() - (content.width + content.x);
				}
			}
			
			if (line!=null && line.size() > 0)	{
				if (pProp.isBidi()) {
					SegmentContent content = line.get(0);
					remainingExtent =  lineSegment.getEndX() - (content.width + content.x);
				}
				else {
					SegmentContent content = line.get(line.size()-1);
					remainingExtent =  lineSegment.getEndX() - (content.width + content.x);
				}
			}
			
			// alignment: -1 undefined, 0 left, 1 center, 2 right, 3 justify
			int algin = pProp.getAlign();
			double alginOffset = 0;
			// An undefined alignment falls back to left, or to right for bidi paragraphs.
			if (algin == -1) {
				algin = 0;
				if (pProp.isBidi()) {				
					algin = 2;									
				}
			}
			
							
			if (algin == 0) {
				alginOffset = 0;
				if (pProp.isBidi() && lines.size() == 0) {								
					alginOffset -= indentationLine1;
				}
			}
			else if (algin == 2) {									
				// Example: a segment ending at 500 whose last content ends at 400 leaves 100;
				// right alignment shifts by 100 and center alignment by 50.
				alginOffset = remainingExtent;
				if (pProp.isBidi() && lines.size() == 0) {								
					alginOffset -= indentationLine1;
				}
			}
			else if (algin == 1) {			
				alginOffset = remainingExtent/2.0;
			} 
			else if (algin == 3)  {
				// Justified text is stretched per piece through justifyWidth, so only a bidi first
				// line gets an offset here.
				alginOffset = 0;
				if (pProp.isBidi() && lines.size() == 0) {								
					alginOffset = remainingExtent - indentationLine1;
				}
			} 						
			
									
			if (line != null) {
				for (int k=0; k<line.size(); k++) {
					SegmentContent content = line.get(k);									
					// Every content of the segment is shifted by the same offset.
					content.x += alginOffset;
					contents.add(content);
				}	
			}			
		}
					
		return contents;
	}
	
	
	private ArrayList<LineSegment> getLineSegments (double y) {
		double lineExtent = 5.0;
		
		TextLayout layout =null;
		// A trial layout at full wrap width measures the height of the coming line. The position
		// is restored, so nothing is consumed; with no text left the height stays 5.
		int savePosition = lbm.getPosition();
		
		layout =  lbm.nextLayout((float)wrapWidth);
		lbm.setPosition(savePosition);
		
    	if (layout != null) { 
	    	lineExtent = layout.getAscent() + layout.getDescent() + layout.getLeading();
	    }
		
		// The row spans the wrap width at this y with that height; SegmentDetector returns the
		// parts of it that the wrapping areas leave free.
		Rectangle2D.Double startRow = new Rectangle2D.Double (
										startX,
										y,
										wrapWidth,
										lineExtent							
							);
    	
	    SegmentDetector segmentDetector = new SegmentDetector (
	    		startRow,
	    		wrappingRects,
	    		wrapLimit
	    		);
	    

		float minSegmentWidth = 0;
		if (400 < wrapWidth) {
			minSegmentWidth = MIN_SEGMENT_WIDTH;
		}
		
		ArrayList<LineSegment> segments = segmentDetector.getLineSegments(minSegmentWidth);   		
    		
    		//sort from right to left in bidi paragraphs
    		if (pProp.isBidi()) {
    			segments = reverseArray (segments);
   		}

    	return segments;		
	} 
	
	
	
	/**
	 * Fills one free segment from the measurer's current position and returns its contents; the
	 * measurer and layoutBreakIndex keep the progress for the next segment or line. Each pass lays
	 * out text up to the next marker space. If the measurer stops exactly on it, the marker is
	 * handled by its break type and the loop goes on; otherwise the segment is full and the loop
	 * ends.
	 */
	private ArrayList<SegmentContent> processLineSegment (LineSegment lineSegment, boolean isSegmentStart, int nthSegment) {			
		ArrayList<SegmentContent> contents = new ArrayList<SegmentContent> ();
		
		double  indentation = 0;
		// First-line indentation applies only to the first segment of the paragraph's first line;
		// a negative value from a hanging indent widens that segment.
		if (lines.size() == 0	&& nthSegment == 0) {
			indentation = indentationLine1;			
		}
		double lineSegmentExtent = lineSegment.getEndX() - lineSegment.getStartX() -indentation;  
		double remainingExtent = lineSegmentExtent;   
		
		if (remainingExtent < 0) {
			remainingExtent = 0;
		}
		
		double currentX = lineSegment.getStartX() + indentation;			
					
		LayoutBreak lb = null;
		
		// break types: 1 inline, 2 tab, 3 line break, 4 field code
		int charPosition = -1;
		int breakType = 0;
		 
		// Begin index of the text the next layout covers; each text content records it.
		int savePosition = lbm.getPosition();

		int limit; 
		
    	while (text.length () != lbm.getPosition()) {
    		limit = text.length();
    		if (layoutBreakIndex < layoutBreaks.size()) { 
    			lb = layoutBreaks.get(layoutBreakIndex);
    			charPosition = lb.charPosition;
    			breakType = lb.breakType;
    			limit = charPosition;
    		}
    		TextLayout layout =null; 

    		try {			    			
    			// With requireNextWord false, on the first pass of a line's first segment, the
    			// measurer may split a word so a long word still moves forward; otherwise it
    			// returns null rather than split the next word. A failure leaves layout null.
    			layout =  lbm.nextLayout((float)remainingExtent,limit,!isSegmentStart);				    								    			
    		}
    		catch (Exception e) {
    		}
    		isSegmentStart = false;

    		
			// The layout ended exactly on the marker, so any text before it fit.
			if (lbm.getPosition() == charPosition ) {
    			if (breakType==2) {    			    				
    				SegmentContent precedingSegment = null;	    					
    				RunProperties rProps = breakRProps.get(layoutBreakIndex);
    				
    				if (layout != null) {	    				    					
	    				precedingSegment = new SegmentContent (layout,currentX,savePosition);	    	    				
    	    			contents.add(precedingSegment);
    	    			currentX += layout.getAdvance();
		    		}
		    		
		    		// The next tab stop strictly to the right of the current x.
		    		TabStop tabStop = getTabStop(currentX);
		    		
		    		//if a left tab
		    		if (tabStop.getType() == TabStop.TYPE_LEFT) {
		    			currentX = tabStop.getPos();
			    		remainingExtent = lineSegment.getEndX() - currentX;
				    		
			    		//the tab stop is discarded because of the left space is insufficient.
			    		if (remainingExtent <= 0 && getTabStop(startX).getPos() < wrapWidth) {
			    			break;					    					
			    		}
		    			layoutBreakIndex++;
												    					    			
			    		// Consumes the tab; layout resumes on the character after it.
			    		lbm.setPosition(charPosition+1);
			    		
			    		// Shading and underline contents cover the gap from the preceding text to
			    		// the tab position.
			    		if (rProps.getShading() != null && precedingSegment != null) {										
							contents.add(new SegmentContent (rProps.getShading(),currentX,precedingSegment));
						}
						
						if (rProps.isUnderline() && precedingSegment !=null) {
							Font underlineFont = getFontAtIndex(lbm.getPosition());												
							contents.add(new SegmentContent (underlineFont,rProps.getColor(), currentX,precedingSegment));
						}
						
						if (remainingExtent <= 0) {
							break;					    					
						}
		    		}
		    		else if (tabStop.getType() == TabStop.TYPE_RIGHT || 
		    				 tabStop.getType() == TabStop.TYPE_BOTH ||
		    				 tabStop.getType() == TabStop.TYPE_DECIMAL) {
		    			layoutBreakIndex++;
		    			lbm.setPosition(charPosition+1);
		    			
		    			// Example: for a right stop at 300 with 80 of following text, x moves to
		    			// 220 so the text ends at the stop; an x already past 220 stays.
		    			double reservedLength = getRemainingExtent();
		    			if (currentX < (tabStop.getPos() - reservedLength)) {
		    				currentX = tabStop.getPos() - reservedLength;
		    			}
		    			if (lineSegment.getEndX() < tabStop.getPos()) {
		    				// In WML mode a stop beyond the segment end extends the segment so the
		    				// following text fits up to the stop.
		    				if (renderingContext.getMode() == RenderingContext.MODE_WML) {			    									
		    					lineSegment.setEndX(currentX + reservedLength);
		    				}
		    			}
		    			
		    			remainingExtent = lineSegment.getEndX() - currentX;
		    			if (remainingExtent <= 0) {
			    			break;			    							    				
			    		}
		    			
		    			if (rProps.getShading() != null && precedingSegment != null) {										
							contents.add(new SegmentContent (rProps.getShading(),currentX,precedingSegment));
						}			    			
		    		}
		    		//if a center tab
		    		else if (tabStop.getType() == TabStop.TYPE_CENTER) {
		    			layoutBreakIndex++;
		    			lbm.setPosition(charPosition+1);
		    			double reservedLength = getRemainingExtent();
		    			// Example: for a center stop at 300 with 80 of following text, x moves to
		    			// 260 so the text is centered on the stop.
		    			if (currentX < (tabStop.getPos() - reservedLength/2.0)) {
		    				currentX = tabStop.getPos() - reservedLength/2.0;
		    			}
		    			remainingExtent = lineSegment.getEndX() - currentX;
		    			if (remainingExtent <= 0) {
			    			break;			    							    				
			    		}
		    			if (rProps.getShading() != null && precedingSegment != null) {										
							contents.add(new SegmentContent (rProps.getShading(),currentX,precedingSegment));
						}			    			
		    		}
		    		else {
		    			// Other tab types are consumed without moving x.
		    			layoutBreakIndex++;
		    			lbm.setPosition(charPosition+1);
		    		}
    			}    			
    			else if (breakType == 3) {
    				// Consumes the line break, places the text before it and ends this segment's
    				// line; the next line starts after it.
    				layoutBreakIndex++;
    				lbm.setPosition(charPosition+1);
    				if (layout != null) {
	    				SegmentContent segment = new SegmentContent (layout,currentX,savePosition);	    	    				
	    				contents.add(segment);
		    		}
    				break;
    			}
    			else if (breakType == 1) {
    				if (layout != null) {	    	    				
	    				SegmentContent segment = new SegmentContent (layout,currentX,savePosition);	    	    				
	    				contents.add(segment);
	    				currentX += layout.getAdvance();
	    				remainingExtent = lineSegment.getEndX() - currentX;
		    		}
    				RunContent inlineData = (RunContent) lb.data;
    				double inlineWidth = InlineHelper.getInlineRect(inlineData).getWidth();
    				
    				// Clamped so an object wider than the segment can still be placed when it
    				// starts an empty segment.
    				if (lineSegmentExtent < inlineWidth) {
    					inlineWidth = lineSegmentExtent;
    				}
    				if (inlineWidth <= remainingExtent) {
    					layoutBreakIndex++;
    					lbm.setPosition(charPosition+1);
		    			contents.add(new SegmentContent (inlineData,currentX,savePosition));
		    			currentX += inlineWidth;
		    			remainingExtent = lineSegment.getEndX() - currentX;
    				}
    				else {
    					// No room: the marker stays unconsumed and the object moves to the next
    					// segment or line.
    					break;
    				}
    			}
    			else if (breakType == 4) {
					if (layout != null) {	    	    				
	    				SegmentContent segment = new SegmentContent (layout,currentX,savePosition);	    	    				
	    				contents.add(segment);
	    				currentX += layout.getAdvance();
	    				remainingExtent = lineSegment.getEndX() - currentX;
		    		}
					FieldData fieldData = (FieldData) lb.data;						
					double fieldCodeWidth = fieldData.getLayout().getAdvance();
					// A field is placed when it fits, or when it is at least as wide as the wrap
					// width and so would fit on no line.
					if ((fieldCodeWidth <= remainingExtent) || (wrapWidth <= fieldCodeWidth)) {
	    					layoutBreakIndex++;
	    					lbm.setPosition(charPosition+1);
			    			contents.add(new SegmentContent (fieldData,currentX,savePosition));
			    			currentX += fieldCodeWidth;
			    			remainingExtent = lineSegment.getEndX() - currentX;
	    			}
	    			else {
	    				break;
	    			}					
				}
    			
    			// The next text content starts after the marker.
    			savePosition = charPosition+1;
    		}
    		else {	    								
				if (layout != null) {
					SegmentContent segment;
					// The segment is full. A justified paragraph passes the space left as
					// justifyWidth unless the text has ended, so the paragraph's last piece is not
					// stretched.
					if (pProp.getAlign() == 3 && lbm.getPosition() < text.length()) {
						segment = new SegmentContent (layout,currentX,savePosition,remainingExtent);
					}
					else {
						segment = new SegmentContent (layout,currentX,savePosition);
					}	    	    				
	    			contents.add(segment);
		    	}	    						    			
				break;	    			
    		}	    							
		}			
		
		// Bidi contents are mirrored within the span they cover.
		if (pProp.isBidi()) {
			contents =  reverseSegmentContents(contents);			
		}
		return contents;
	}
	
	/**
	 * Tallest ascent among type 1 and type 3 contents that carry a text layout; inline objects are
	 * measured by getInlineHeight.
	 */
	private double getAscent(ArrayList<SegmentContent> lineSegmentContents) {
		double maxAscent = 0.0f;
		if (lineSegmentContents==null) {
			return maxAscent; 
		}
		
		// find the ascent
		for (int i = 0; i < lineSegmentContents.size(); i++) {
			SegmentContent content = lineSegmentContents.get(i);
			if (content.type == 1 || content.type == 3){
										
				if (content.textlayout!=null) {					
					if (content.textlayout.getAscent() > maxAscent) {
						maxAscent = content.textlayout.getAscent();
					}							
				}
			}			
		}
		return maxAscent;
	}

	/**
	 * Like getAscent but for descent. On the paragraph's first line with hasBullet set, the first
	 * content is left out.
	 */
	private double getDescent(ArrayList<SegmentContent> lineSegmentContents, boolean hasBullet, float bulletSize) {
		double maxDescent = 0;
		if (lineSegmentContents==null)
			return maxDescent; 
		// find the descent
		for (int i = 0; i < lineSegmentContents.size(); i++) {
			SegmentContent content = lineSegmentContents.get(i);
			if (content.type == 1 || content.type == 3){
				if (content.textlayout!=null) {					
					if (!hasBullet || i!=0 || lines.size() !=0) {
						if (content.textlayout.getDescent() > maxDescent) {
							maxDescent = content.textlayout.getDescent();
						}							
					}										
				}
			}
		}
		return maxDescent;
	}
	
	/**
	 * Largest leading among type 1 and type 3 contents that carry a text layout.
	 */
	private double getLeading(ArrayList<SegmentContent> lineSegmentContents) {
		double maxLeading = 0;
		
		if (lineSegmentContents==null) {
			return maxLeading;
		} 
		
		// find the leading
		for (int i = 0; i < lineSegmentContents.size(); i++) {
			SegmentContent content = lineSegmentContents.get(i);
			if (content.type == 1 || content.type == 3){
				if (content.textlayout!=null) {					
					if (content.textlayout.getLeading() > maxLeading) {				
						maxLeading = content.textlayout.getLeading();
					}										
				}
			}
		}
		return maxLeading;
	}
	
	
	/**
	 * Tallest inline object (type 2) on the line, or 0 when there is none.
	 */
	private double getInlineHeight(ArrayList<SegmentContent> lineSegmentContents) {
		double maxHeigth = 0;
		if (lineSegmentContents==null)
			return maxHeigth; 


		for (int i = 0; i < lineSegmentContents.size(); i++) {
			SegmentContent content = lineSegmentContents.get(i);
			if (content.type == 2) {
				if (content.inlineHeight > maxHeigth) {
					maxHeigth = content.inlineHeight;
				}
			}
		}
		return maxHeigth;
	}
	
	
	// line rules: 0 multiple, 1 exact, 2 at least, -1 unspecified
	private double getLineSpacing (double ascent, double descent, double leading) {
		// Example with ascent 10, descent 3, leading 1: multiple 1.5 gives 21, exact 12 gives 12,
		// at least 12 gives 14, at least 18 gives 18, unspecified gives 14; any other rule gives
		// 0.
		double spacing = 0;
		if (pProp.getLineRule() == 0) {
			spacing = (ascent+descent+leading)*pProp.getMultipliedLeading();
		}
		else if (pProp.getLineRule() == 1) {
			spacing = pProp.getSpacingLine();
		}
		else if (pProp.getLineRule() == 2) {
			
			if (ascent+descent+leading > pProp.getSpacingLine()) {
				spacing = ascent+descent+leading;	
			}
			else {
				spacing = pProp.getSpacingLine();
			}
		}
		else if (pProp.getLineRule() == -1) {
			spacing = ascent+descent+leading;
		}
		return spacing;
	}
		
	/**
	 * Joins run contents in order. Text (type 1) and note references (7 to 10) add their
	 * characters, which caps 1 upper-cases and caps 2 lower-cases. Inline objects, tabs (5), line
	 * breaks (6) and field codes (11) each add one space and a LayoutBreak of break type 1, 2, 3
	 * or 4 at that space's index. Other content adds nothing; runs without properties use the
	 * Arial 10 defaults.
	 */
	private void buildAttributedStringText () {
		text="";
		
		if (paragraph.getRuns() == null) {
			return;
		}					
		
		for (int i=0; i<paragraph.getRuns().size(); i++) {
			Run run = paragraph.getRuns().get(i);
			
			if (run == null) {
				continue;
			}
			
			RunProperties rp = run.getProps();
			
			if (rp == null) {
				rp =  getDefaultRunProps();
			}
			
			for (int j=0; j<run.getContent().size(); j++) {
				RunContent runContent = run.getContent().get(j);
				if (runContent == null) {
					continue;
				}
				
				int type = runContent.getType();
				if (type == 1) {
					if (runContent.getContent() == null) {
						continue;
					}
					
					String slice =  (String)runContent.getContent();
					if (rp.getCaps() == 1) {
						slice = slice.toUpperCase();
					}
					if (rp.getCaps() == 2) {
						slice = slice.toLowerCase();
					}					
					text += slice;
				}
				
				// note references
				if (type == 7 || type == 9 ||
					type == 8 || type == 10) {
					NotesData note = (NotesData) runContent.getContent();
					String slice = note.getRefText();
					if (rp.getCaps() == 1) {
						slice = slice.toUpperCase();
					}
					if (rp.getCaps() == 2) {
						slice = slice.toLowerCase();
					}					
					text += slice;
				}
				
				else if (InlineHelper.isInline(runContent)) {					
					text = text + " ";
					LayoutBreak lb = new LayoutBreak(text.length()-1,1, runContent);
					layoutBreaks.add(lb);
					
				}
				
				// tab
				else if (type==5) {
					// Stored before the add, so the key equals the tab's index in layoutBreaks.
					breakRProps.put(layoutBreaks.size(), rp);
					text = text + " ";
					LayoutBreak lb = new LayoutBreak(text.length()-1,2, null);
					layoutBreaks.add(lb);
				}
				
				// line break
				else if (type==6) {															
					text = text + " ";
					LayoutBreak lb = new LayoutBreak(text.length()-1,3, null);
					layoutBreaks.add(lb);
					// A line break that is the paragraph's very last content gets one more space;
					// after the break is consumed the measurer still has a character left, so the
					// empty line after it is laid out.
					if (i == (paragraph.getRuns().size()-1) &&
					    (j == run.getContent().size()-1)) {
						text = text + " ";
					}
					
				}
				
				// field code
				else if (type==11) {										
					text = text + " ";
										
					// Its layout supplies the field width used by processLineSegment and
					// getRemainingExtent.
					FieldData fieldData =  new FieldData(runContent,rp,renderingContext);
					LayoutBreak lb = new LayoutBreak(text.length()-1,4, fieldData);
					layoutBreaks.add(lb);
					
				}
			}
		}
	}
	
	
	
	/**
	 * Walks the runs again in the same order and advances startIndex by exactly what each content
	 * added to text, so style ranges line up with the string; marker spaces are skipped without
	 * style. Type 7 references also queue a footnote position at their first character, and
	 * floating objects queue a position at the current index without advancing it.
	 */
	private void setAttributedStringStyle()  {
		int startIndex = 0;
		int len = 0;
		String textSlice = null;
		RunProperties rProps = null;
		
		RunProperties rp = null;
		
		for (int i=0; i<paragraph.getRuns().size(); i++) {
			Run run = paragraph.getRuns().get(i);
			
			if (run == null) {
				continue;
			}
			
			rp = run.getProps();
			if (rp == null) {
				rp =  getDefaultRunProps();
			}
			
			for (int j=0; j<run.getContent().size(); j++) {
				RunContent runContent = run.getContent().get(j);
				if (runContent == null) {
					continue;
				}
				
				int type = runContent.getType();
				if (type==1) {
										
					if (runContent.getContent() == null) {
						continue;
					}
										
					textSlice = (String)runContent.getContent();
					len = textSlice.length();
					if (len > 0) {
						setTextStyle (textSlice,rp,startIndex);
						startIndex += len;
					}																
					// Keeps the last text run's properties for the trailing characters styled
					// below.
					rProps = rp; 
				}
				
				
				if (type==7 || type==9 ||
					type==8 || type==10	) { 					
					NotesData note = (NotesData) runContent.getContent();
					textSlice = note.getRefText();
					String id = note.getId();
						 
					len = textSlice.length();
					if (len > 0) {
						if (type==7) {
							FootnotePosition fnp = new FootnotePosition(startIndex,id);
							footnotePositions.add(fnp);	
						}
						setTextStyle (textSlice,rp,startIndex);
						startIndex += len;
					}														
				}
				
				else if (InlineHelper.isInline(runContent)) {					
					startIndex ++;
				}
				
				else if (InlineHelper.isFloating(runContent)) {
					FloatingPosition fp = new FloatingPosition(startIndex,InlineHelper.getFloatingObject(runContent),-1.0f);
					floatingPositions.add(fp);
				}
				
				
				else if (type==5) {
					startIndex ++;
				}
				
				else if (type==6) {
					startIndex ++;
				}
				
				
				else if (type==11) {
					startIndex ++;
				}
														
			}						
		}
		
		// Characters after the last styled one get the last text run's style, except in PML mode.
		// Example: "Hi" ending in a line break gives text "Hi" plus two spaces, startIndex 3, so
		// the one padding space at index 3 is styled.
		if (0 < text.length()-startIndex && rProps!=null) {
			if ((renderingContext.getMode() != RenderingContext.MODE_PML)) {
				setTextStyle (text.substring(startIndex),rProps,startIndex);	
			}			
		}	
	}
	
	
	private RunProperties getDefaultRunProps () {
		RunProperties rprops = new RunProperties (); 
		rprops.setAsciiFontName(DEFAULT_FONT);
		rprops.setFontSize(DEFAULT_FONT_SIZE);
		return rprops;
	}
	
	private void setTextStyle (String text, RunProperties rProps, int startIndex) {		
		if (!rProps.isBold()) {			
			doSetTextStyle (text, rProps, startIndex);
		}
		else  {
			// spaces in bold text are styled with the regular weight
			RunProperties regularRProps =  new RunProperties();
			regularRProps.copyProperties(rProps,true);
			regularRProps.setBold(0);					
			
			// Example: "ab  cd" at start 10 is styled as bold "ab" at 10, regular "  " at 12 and
			// bold "cd" at 14.
			boolean spacePointer =false; 
			String substring = "";
			
			for (int i=0; i<text.length(); i++) {
				char c = text.charAt(i);
				if (c == ' ') {
					if (!spacePointer) {
						spacePointer = true;
						if (0 < substring.length()) {
							doSetTextStyle (substring, rProps, startIndex+i-substring.length());
							substring = "";	
						}
					}
				} 
				else {
					if (spacePointer) {
						spacePointer = false;
						if (0 < substring.length()) {
							doSetTextStyle (substring, regularRProps, startIndex+i-substring.length());
							substring = "";
						}
					}	
				}
				substring += c;
			}
			
			if (0 < substring.length()) {
				// The last piece ends where the text ends, so it starts its length before that
				// end.
				int substringStart = startIndex+text.length()-substring.length();
				if (spacePointer) {
					doSetTextStyle (substring, regularRProps, substringStart);	
				}
				else {
					doSetTextStyle (substring, rProps, substringStart);
				}
			}
			
		}
	}
	
	
	/**
	 * Chooses a font for the piece and sets font, width scale, color, shading, strikethrough,
	 * underline and superscript on the range from startIndex to startIndex plus its length.
	 */
	private void doSetTextStyle (String subtext, RunProperties rProps, int startIndex) {
		
		int offset = startIndex;
		int len = offset + subtext.length();					
					
		Font font = null;
		
		if (rProps == null) {
			rProps =  getDefaultRunProps();
		}
								
		String asciiFonName = null;
		String highAnsiFontName = null;
		int derivedPlainOrBold = Font.PLAIN;
		int fontSize = rProps.getFontSize(); 
		int fontFamily = rProps.getFontFamily();
		
		// The script class of the piece selects which of the run's font names applies.
		LanguageDetector languageDetector =  new LanguageDetector (subtext);
									
		if (languageDetector.isAscii()) {										
			asciiFonName = rProps.getAsciiFontName(); 			
		} 
		else if (languageDetector.isComplexScript()) {
			asciiFonName = rProps.getComplexScriptFontName();			
		}
		else if (languageDetector.isHighAnsi()) {
			asciiFonName = rProps.getHighAnsiFontName();
		}
		else if (languageDetector.isEastAsian()) {
			asciiFonName = rProps.getEastAsianFontName();
		}
		
		
		// A hint names a font slot; that font is used below only for high-ANSI text.
		if (rProps.getHint() != null) { 
			if (rProps.getHint().equals("ascii") && rProps.getAsciiFontName()!=null) {
				highAnsiFontName = rProps.getAsciiFontName();
			}
			else if (rProps.getHint().equals("hAnsi") && rProps.getHighAnsiFontName()!=null) {
				highAnsiFontName = rProps.getHighAnsiFontName();
			}
			else if (rProps.getHint().equals("eastAsia") && rProps.getEastAsianFontName()!=null) {
				highAnsiFontName = rProps.getEastAsianFontName();
			}
			else if (rProps.getHint().equals("cs") && rProps.getComplexScriptFontName()!=null) {
				highAnsiFontName = rProps.getComplexScriptFontName();
			}						
		}
		
		
		
		// Complex-script text does not fall back to the ASCII font name here; with no name it gets
		// DEFAULT_FONT.
		if (asciiFonName==null && !languageDetector.isComplexScript()) {
			asciiFonName = rProps.getAsciiFontName();
		}
		
		if (languageDetector.isHighAnsi() && highAnsiFontName != null) { 
			asciiFonName = highAnsiFontName; 
		}
		
		if (asciiFonName == null) {
			asciiFonName = DEFAULT_FONT;
		}
		
		if (fontSize < 1) {
			fontSize = DEFAULT_FONT_SIZE;
		}
										
		boolean isBold = rProps.isBold(); 
		boolean isItalic = rProps.isItalic();
		
		// First a face matching name, bold and italic. canDisplayUpTo returns -1 when every
		// character has a glyph; the flags are then cleared, so getDerivedFont is asked for a
		// plain style on that face.
		String fontPath = renderingContext.getFontFinder().getExactFontPath(asciiFonName, rProps.isBold(), rProps.isItalic(), null);
		if (fontPath != null) {
			font = renderingContext.getFontFinder().getFont(fontPath,fontSize);
			if (font !=null && font.canDisplayUpTo(subtext) ==-1) {
				isBold = false;
				isItalic = false;
			}
			else {
				fontPath = null; 
			}														
		}
		// Otherwise a font by name and family is used, and if it lacks glyphs for the piece, the
		// Unicode default font replaces it.
		if (fontPath==null) {
			fontPath = renderingContext.getFontFinder().getFontPath(asciiFonName, null, fontFamily);
			if (languageDetector.isComplexScript()) {
				//italic is suppressed for complex script text
				isItalic = false;
			}
			font = renderingContext.getFontFinder().getFont(fontPath,fontSize);
			
			if (font!=null && font.canDisplayUpTo(subtext) != -1) {
				fontPath = renderingContext.getFontFinder().getFontPath(DEFAULT_UNICODE_FONT, null, fontFamily);
				font = renderingContext.getFontFinder().getFont(fontPath,fontSize);	
			} 
		}					
		
		// Last resort when no font could be loaded; logged at level 4.
		if (font == null) {
			renderingContext.getLogger().log(4, "Font:"+asciiFonName+" substituted with:serif");
			font = new Font("serif",derivedPlainOrBold,fontSize);
		}
		
		// vertical alignment: 0 baseline, 1 superscript, otherwise subscript
		int superSub = 0;
		if (rProps.getSuperscript() != 0) {
			if (rProps.getSuperscript() == 1) {
				superSub = TextAttribute.SUPERSCRIPT_SUPER;
			}
			else  {
				superSub = TextAttribute.SUPERSCRIPT_SUB;
			}
		}
		
		// PLAIN is 0 and BOLD is 1, so the increment gives BOLD; adding ITALIC gives 2, or 3 with
		// bold.
		if (isBold) derivedPlainOrBold++;
		if (isItalic)  derivedPlainOrBold = derivedPlainOrBold + Font.ITALIC;
		
		float scale = 1;
		if (rProps.getCharacterSpacingScale() != -1) {
			scale = rProps.getCharacterSpacingScale();
		}
		
		// A per-character spacing offset becomes a width scale: a piece 100 wide with 10
		// characters and offset 2 gives 120/100 = 1.2. -1 means no offset; a scale below 1 is
		// raised by 0.001.
		if (rProps.getCharacterSpacingOffset() !=-1 && 0 < subtext.length()) {
			float stringRegularWidth = LayoutUtils.getStringWidth(subtext, font, derivedPlainOrBold,superSub, renderingContext);
			float scaledStringWidth = stringRegularWidth + rProps.getCharacterSpacingOffset() * subtext.length();
			scale = scaledStringWidth/stringRegularWidth; 
			
			if (scale < 1) {
				scale += 0.001; 
			}
		}
		
		// A scale under 0.1, such as from a large negative offset, is reset to 1.
		if (scale < 0.1) {
			scale =1;
		}
		
		if (scale != 1) {
			attributedString.addAttribute(TextAttribute.WIDTH, scale, offset, len);	
		}
		
		attributedString.addAttribute(TextAttribute.FONT, renderingContext.getFontFinder().getDerivedFont (font,derivedPlainOrBold, superSub,scale), offset, len);
		
		// Any RTL or complex-script piece marks the whole paragraph bidi.
		if (rProps.getRtl() || languageDetector.isComplexScript()) {
			this.bidi = true;
		}
		
		Color foregroundColor = rProps.getColor();
		
		if (foregroundColor==null) {
			foregroundColor = new Color (0,0,0);
		}
		
		// A text color within 0.1 of the paragraph shading is replaced by getAutoTextColor for
		// that shading; an RGB of -1 skips this.
		if (pProp!=null 
			&& pProp.getShading()!=null 
			&& pProp.getShading().getRGB()!=-1 
			&& ColorManager.getColorDistance(foregroundColor, pProp.getShading()) < 0.1f) {
			foregroundColor = ColorManager.getAutoTextColor (pProp.getShading());			
		}
		
		attributedString.addAttribute(TextAttribute.FOREGROUND, foregroundColor, offset, len);
		
		Color defaultBackgroundColor = new Color (255,255,255);
		if (rProps.getShading() !=null) {
			Color shading = rProps.getShading();
			attributedString.addAttribute(TextAttribute.BACKGROUND, shading, offset, len);
		}
		
				
		if (rProps.getStrike() == 1) {
			attributedString.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, offset, len);
		}
							
		if (rProps.isUnderline()) {
			attributedString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, offset, len);
		}
		
		if (rProps.getSuperscript() != 0) {
			attributedString.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, offset, len);
		}			
				 										
	}
	
	
	/**
	 * Returns a new list with the segments in reverse order.
	 */
	private ArrayList<LineSegment>  reverseArray (ArrayList<LineSegment> array) {
		ArrayList<LineSegment> c = new ArrayList<LineSegment> ();
		for (int i=array.size()-1; 0<=i; i--) {
			c.add(array.get(i));
		}		
		return c;				
	}		

	
	/**
	 * Mirrors each x within the span from the first content's x to the end of the last, keeping
	 * list order. Example: contents at x 10 (width 20) and 30 (width 40) span 10..70 and move to
	 * 50 and 10.
	 */
	private ArrayList<SegmentContent>  reverseSegmentContents (ArrayList<SegmentContent> contents) {
		
		if (contents.size() <= 1) {
			return contents;
		}
		
		double firstX = contents.get(0).x;
		double lastX = contents.get(contents.size()-1).x + contents.get(contents.size()-1).width;
		ArrayList<SegmentContent> c = new ArrayList<SegmentContent> ();
		for (int i=0; i<contents.size(); i++) {
			SegmentContent content = contents.get(i);
			content.x =  firstX + (lastX - content.x - content.width); 
			c.add(content); 
		}		
		return c;				
	}		
	
	
	/**
	 * A paragraph has zero height when it has no runs, or a single run
	 * that is empty or holds only one content of type 3.
	 */
	private boolean isZeroHeightParagraph(Paragraph paragraph) {
		if (paragraph==null) return true;
		
		ArrayList<?> runs = paragraph.getRuns();
		if (runs==null || runs.size()==0) {
			return true;
		}
		else {
			 if (runs.size()==1) {
				Run run =  (Run) runs.get(0);
				ArrayList<?> content =run.getContent();
				if (content.size()==0) {
					return true;
				}
				else if (content.size()==1) {
					RunContent singleRunContent = (RunContent) content.get(0);
					if (singleRunContent.getType()==RunContent.TYPE_PAGE_BREAK) {
						return true;	
					}					
				}
			}
		}
		return false;
	}
	
	
	/**
	 * A property of -1 means unset and counts as 0, and right indentation is ignored when
	 * isAllspaces holds. A positive hanging replaces the first-line indentation with its negation.
	 */
	private void processIndentations() {
		double indentationLeft =0;			
		double indentationRight =0;
		double indentationFirstLine =0;
		double hanging = 0;
		
		
		if (pProp.getIndentationLeft()!=-1) {
			indentationLeft =	pProp.getIndentationLeft();						
		}
		if (pProp.getIndentationRight()!=-1 && !isAllspaces()) {
			indentationRight =	pProp.getIndentationRight();						
		}
		if (pProp.getIndentationFirstLine()!=-1) {
			indentationFirstLine =	pProp.getIndentationFirstLine();						
		}
		
		if (pProp.getHanging()!=-1) {
			hanging = pProp.getHanging();						
		}
		
		
		//hanging is limited to the left indentation
		if (renderingContext.getMode() == RenderingContext.MODE_PML || mode == ParagraphProcessor.MODE_CELL) {
			if (indentationLeft < hanging) {
				hanging = indentationLeft;
			}
		}
		
		else {
			// Outside PML and cell mode, a left indentation of 0 leaves the hanging unclipped.
			if (indentationLeft < hanging && indentationLeft != 0) {
				hanging = indentationLeft;
			}
		}
		
		if (0< hanging) {
			indentationFirstLine = -1*hanging;
		}
		
		
		if (renderingContext.getMode() == RenderingContext.MODE_PML || mode == ParagraphProcessor.MODE_CELL) {
			// In PML or cell mode a first-line offset at least as wide as the wrap width is
			// dropped unless bidi is set.
			if (wrapWidth<=Math.abs(indentationFirstLine) && !bidi) {
				indentationFirstLine = 0;
			}
		}
		
		
		// Example: left 36, right 18, hanging 18 and wrap width 400 give wrap width 346, startX
		// moved by 36 and a first-line offset of -18. Indentation that leaves no width is applied
		// only in WML with VML or DML mode.
		if ((indentationLeft+indentationRight)<wrapWidth 
			|| (renderingContext.getMode() == RenderingContext.MODE_WML && 
				 (mode == ParagraphProcessor.MODE_VML || mode == ParagraphProcessor.MODE_DML))) {
			wrapWidth = wrapWidth-(indentationLeft+indentationRight);
			
			if (pProp.isBidi()) {
				startX += indentationRight;
			}
			else {
				startX += indentationLeft;
			}
			
		}
		// A negative width is forced to 1.
		if (wrapWidth < 0) {
			wrapWidth = 1;
		}
		this.indentationLine1 = indentationFirstLine;
	}
	
	
	/**
	 * Returns the first stop more than ROUNDING_TOLERANCE right of startX. Without a stop list,
	 * stops fall every 36: startX 50 gives 72. When nothing qualifies, such as no stop beyond
	 * startX, or startX 0 or 72 without a list, a left stop at startX itself is returned and x
	 * does not move.
	 */
	private TabStop getTabStop (double startX) {
		double tabPos = 0;
		if (tabStops != null) {
			for (int i=0; i<tabStops.size(); i++) {
				TabStop ts = tabStops.get(i);
				if ((startX + ROUNDING_TOLERANCE) < ts.getPos()) {					
					return ts;
				}
			}
		}
		else {
			tabPos = Math.ceil(startX/36)*36;
		}
		
		if (tabPos == 0) {
			tabPos = startX;
		}
		return new TabStop ((float)tabPos,TabStop.TYPE_LEFT, null);
	}
	
	/**
	 * Measures the advance of the text following the current position up to
	 * the next tab or line break; the measurer position and the layout break
	 * index are restored afterwards.
	 *    
	 * @return accumulated advance of layout breaks split by a width limit of 65535
	 */
	double getRemainingExtent() { 
		double extent = 0;		
		int savePosition = lbm.getPosition();
		int saveBreakIndex = this.layoutBreakIndex;
		
		int limit; 
		int charPosition = -1; 
		int breakType = 0;
		// A width this large lets each call lay out everything up to the limit in a single layout.
		int remainingExtent = 65535;		
		LayoutBreak lb = null;
		
		while (text.length () != lbm.getPosition()) {
    		limit = text.length();
    		if (this.layoutBreakIndex < layoutBreaks.size()) { 
    			lb = layoutBreaks.get(this.layoutBreakIndex);
    			charPosition = lb.charPosition;
    			breakType = lb.breakType;
    			limit = charPosition;
    		}
    		
    		TextLayout layout =null; 
    		try {			    			
    			layout =  lbm.nextLayout((float)remainingExtent,limit,true);				    								    			
    		}
    		catch (Exception e) {
    		}				
					    		
    		if (layout != null)	{				    				    			
    			extent += layout.getAdvance();
    		}
    		
    		// Look-ahead ends at a tab or line break, or when the layout did not reach the next
    		// marker.
    		if (lbm.getPosition() != charPosition || breakType == 3 || breakType == 2) {
    			break;
    		}
    			
    		// Field and inline widths are added and their markers stepped over, since they belong
    		// to the text that must fit before the stop.
    		if (breakType==4) {
    			FieldData fieldData = (FieldData) lb.data;
    			double fieldCodeWidth = fieldData.getLayout().getAdvance();
    			extent += fieldCodeWidth;	
    		}
    			
    		if (breakType==1) {
    			RunContent inlineData = (RunContent) lb.data;
    			extent += InlineHelper.getInlineRect(inlineData).getWidth();	    				
    		}
    			
    		layoutBreakIndex++;
    		lbm.setPosition(charPosition+1);
		}
		
		lbm.setPosition(savePosition);
		layoutBreakIndex = saveBreakIndex;
		
		return extent + ROUNDING_TOLERANCE;
	}
	
	
	/**
	 * True when every content is a tab, null, text with null content or a single-space string; any
	 * other content, including an empty string, gives false. A paragraph whose runs hold no
	 * contents also gives true.
	 */
	private boolean isAllspaces () {
		for (int i=0; i<paragraph.getRuns().size(); i++) {
			Run run = paragraph.getRuns().get(i);
			
			if (run == null) {
				continue;
			}
			
			RunProperties rp = run.getProps();
						
			for (int j=0; j<run.getContent().size(); j++) {
				RunContent runContent = run.getContent().get(j);
				if (runContent == null) {
					continue;
				}
											
				int type = runContent.getType();
				
				// tabs are skipped
				if (type ==5) {
					continue;
				}
				
				if (type == 1) {
					if (runContent.getContent() == null) {
						continue;
					}
					
					String slice =  (String)runContent.getContent();
					if (slice.length() == 1 && slice.compareTo(" ")==0) {
						continue;
					}
				}
				
				return false;										
			}
		}
		return true;
	}
	
	/**
	 * The fresh iterator over the range from 0 to index stands at index 0, so the FONT read is the
	 * one in effect at the range's first character.
	 */
	Font getFontAtIndex(int index) {
		
		Font font = null;
		
		AttributedCharacterIterator.Attribute[] attributes = {
			TextAttribute.FONT
		};
		
		AttributedCharacterIterator  subIter = attributedString.getIterator(null, 0, index);
		
		for (AttributedCharacterIterator.Attribute o : subIter.getAttributes().keySet()) {
			if (!(o instanceof TextAttribute)) {
				continue;
			}
			
			TextAttribute at = (TextAttribute) o;
		
			if (at.equals(TextAttribute.FONT)) {				
				font = (Font) subIter.getAttributes().get(at);
			}
		}
		
		return font; 
	}
	
	/**
	 * Width of the visual bounds of str in font, with antialiasing and fractional metrics.
	 */
	private float getStringWidth (String str, Font font) {
		FontRenderContext frc = new FontRenderContext(null, true, true);
		AttributedString as = new AttributedString (str);
		
		as.addAttribute(TextAttribute.FONT, font, 0, str.length());
		
		Rectangle2D rect = font.getStringBounds(as.getIterator(), 0, str.length(), frc);
		
		return (float)rect.getWidth();
	}
	
	/**
	 * Builds underlined strings of spaces, one space longer each pass, until the advance reaches
	 * underlineWidth. Example: with a space advance of 3 and width 10 the loop stops at four
	 * spaces with w 12. str has grown once more after the last measured string, so the element
	 * ends at str.length()-2, the index of the last of those four spaces.
	 */
	private TextElement getUnderLineSpace (float x,float y, float underlineWidth, Font font, Color color) {
		String str = " ";
		
		AttributedString as = new AttributedString (str);		
		float w = 0;
		float charWidth =0;
		Color foregroundColor = new Color (0,0,0);
		
		if (color != null) {
			foregroundColor = color;
		}
		
		while (w < underlineWidth) {
			as = new AttributedString (str);
			as.addAttribute(TextAttribute.FONT, font, 0, str.length());
			as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, str.length());
			as.addAttribute(TextAttribute.FOREGROUND, foregroundColor, 0, str.length());
			
			AttributedCharacterIterator geti = as.getIterator(null,0,str.length());
			TextLayout spaceLayout =  new TextLayout(geti,new FontRenderContext(null, true, true));
			charWidth = w;
			w = spaceLayout.getAdvance();
			str += " ";
		}
		
		if (underlineWidth < w && str.length() < 2) {
			return null;
		}
		else {
			return new TextElement (x,y,as,0,str.length()-2,false);
		}
	}
	
}

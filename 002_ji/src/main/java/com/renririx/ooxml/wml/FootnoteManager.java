/*
 * Turns the document's footnotes part into one parsed story per footnote, keyed by footnote id,
 * and supports footnote layout with reference numbering and laid-out lines. getFootnoteRefText
 * works out the number format, start number and restart mode from the section's properties, then
 * from the document-level Settings, then from defaults. It then advances a counter kept per page,
 * per section or for the whole document. Each call uses up a number, so references must be
 * requested once each and in document order. getFootnotelines lays out a footnote's paragraphs on
 * first request and caches the lines by id.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.ListNumberingFormatter;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.Section;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.layoutengine.TextLine;
import com.renririx.opc.PackageReader;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class FootnoteManager {

	/**
	 * Parsed footnote stories keyed by the footnote's w:id attribute; filled by the package
	 * constructor or replaced wholesale through setFootnoteStories.
	 */
	protected HashMap<String, WmlStory> footnoteStories;
	/**
	 * Last number issued in continuous mode; -1 means none has been issued yet, so the next
	 * continuous call starts at the resolved start number.
	 */
	protected int documentCounter;
	/**
	 * Last number issued for each section id under section restart; a missing key means that
	 * section has had no footnote yet.
	 */
	protected HashMap<Integer, Integer> sectionCounter;
	/**
	 * Last number issued for each page number under page restart; a missing key means that page
	 * has had no footnote yet.
	 */
	protected HashMap<Integer, Integer> pageCounter;
	private HashMap<String,String> footnotesRefText;
	/**
	 * Laid-out lines per footnote id, filled on the first getFootnotelines call for that id.
	 */
	private HashMap<String,ArrayList<TextLine>> footnotesLines;
	private Settings setting;
	
	/**
	 * 
	 * @param styleManager
	 */
	public FootnoteManager(StyleManager styleManager, Settings setting)
	{
		this.footnoteStories=new HashMap<String, WmlStory>();

		this.documentCounter=-1;
		this.sectionCounter=new HashMap<Integer, Integer>();
		this.pageCounter=new HashMap<Integer, Integer>();
		this.footnotesRefText = new HashMap<String,String>();
		this.footnotesLines = new HashMap<String,ArrayList<TextLine>>();
		this.setting = setting;
	}

	/**
	 * 
	 * @param pkg
	 * @param themeManager
	 * @param styleManager
	 */
	public FootnoteManager(PackageReader pkg, ThemeManager themeManager, StyleManager styleManager, Settings setting, RenderingContext rc)
	{
		this.footnoteStories=new HashMap<String, WmlStory>();

		this.documentCounter=-1;
		this.sectionCounter=new HashMap<Integer, Integer>();
		this.pageCounter=new HashMap<Integer, Integer>();
		this.footnotesRefText = new HashMap<String,String>();
		this.footnotesLines = new HashMap<String,ArrayList<TextLine>>();
		
		// If any of these is null, the manager keeps its empty maps and parses nothing; the check
		// runs before the settings are stored.
		if(pkg == null || themeManager == null || styleManager == null || setting == null)
			return;
		this.setting = setting;
		InputStream footnoteStream = pkg.getInputStream("word/footnotes.xml");
		if(footnoteStream == null)  
		{
			//It is possible that doc doesn't have footnotes.xml
			return;
		}
		XmlElement footnotes = XmlElement.getRootElement(footnoteStream);
		if(footnotes == null)
		{
			return;
		}

		//Parse each footnote into its own story
		XmlElement curFootnote = footnotes.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footnote");
		// Walks the footnote elements as siblings, in document order.
		while(curFootnote != null)
		{
			String storyId = curFootnote.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "id", true);
			
			// Each footnote gets its own context carrying only the package, theme, styles and
			// rendering context, plus the footnote id set just below.
			WmlContext wmlContext = new WmlContext(pkg,themeManager,styleManager,
                    null,
                    null,
                    null,
                    null,
                    null, rc);
			wmlContext.setNoteId(storyId);
			WmlStory story = new WmlStory(curFootnote,wmlContext,null,null);
			story.parse();

			// A footnote without an id is parsed but not stored; a repeated id replaces the
			// earlier story.
			if(storyId != null && story != null)
				this.footnoteStories.put(storyId, story);

			curFootnote = curFootnote.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footnote");
		}
	}

	/**
	 * 
	 * @param id
	 * @return
	 */
	public WmlStory getFootnoteStory(String id)
	{
		// Returns null for an unknown id.
		return this.footnoteStories.get(id);
	}
	
	/**
	 * 
	 * @param footnoteId id of the referenced footnote
	 * @param section section in which the reference exists
	 * @param pageNumber page on which the reference exists
	 * @return ref text
	 */
	public String getFootnoteRefText(String footnoteId, Section section, int pageNumber)
	{
		String refText;
		// A null id or section yields the literal text "Error" and leaves every counter untouched.
		if(footnoteId == null || section == null)
		{
			refText = "Error";
		}
		else
		{
			int numFormat = -1;
			Integer restartLocation = null;
			// The section must be a WmlSection, or the cast throws.
			FootnoteProperties footProp = ((WmlSection)section).getFootnoteProp();
			FootnoteProperties footPropMaster = setting.getFootnoteProp();
			// Format, start number and restart mode are resolved independently, each taking the
			// section value unless it is -1, else the document value unless -1, else a default.
			// Example: the section sets only a start of 5 and the document sets eachPage; the
			// result is start 5, page restart and format 2.
			if(footProp != null && footProp.getNumFormat() != -1)
			{
				numFormat = footProp.getNumFormat();
			}	
			else if(footPropMaster != null && footPropMaster.getNumFormat() != -1)
			{
				numFormat = footPropMaster.getNumFormat();
			}
			else
			{
				//Default numbering decimal
				numFormat = 2;
			}

			int footnoteNum = -1;

			Integer startNum = new Integer(1);
			if(footProp != null && footProp.getStartNum() != -1)
			{
				startNum = new Integer(footProp.getStartNum());
			}
			else if(footPropMaster != null && footPropMaster.getStartNum() != -1)
			{
				startNum = new Integer(footPropMaster.getStartNum());
			}
			else
			{
				//Default start number
				startNum = new Integer(1);
			}

			if(footProp != null && footProp.getRestartLocation() != -1)
				restartLocation = new Integer(footProp.getRestartLocation());
			else if(footPropMaster != null && footPropMaster.getRestartLocation() != -1)
			{
				restartLocation = new Integer(footPropMaster.getRestartLocation());
			}
			else
			{
				//Default numbering continuous
				restartLocation = new Integer(NoteProperties.NOTE_RESTART_CONTINUES);
			}
			
			Integer pageNum = null;
			Integer sectionNum = null;
			// Page restart example with start 1: the first call for page 3 gives 1 and stores it,
			// a second call for page 3 gives 2, and the first call for page 4 gives 1 again.
			if(restartLocation.intValue() == NoteProperties.NOTE_RESTART_PAGE)
			{
				pageNum = new Integer(pageNumber);
				if(this.pageCounter.get(pageNum) == null)
				{
					footnoteNum = startNum.intValue();
				}
				else
				{
					footnoteNum = this.pageCounter.get(pageNum).intValue() + 1;
				}
				this.pageCounter.put(pageNum, new Integer(footnoteNum));
			}
			else if(restartLocation.intValue() == NoteProperties.NOTE_RESTART_SECTION)
			{
				// Section counters are keyed by section.getId(), so numbering restarts whenever a
				// new section id appears.
				sectionNum = new Integer(section.getId());
				if(this.sectionCounter.get(sectionNum) == null)
				{
					footnoteNum = startNum.intValue();
				}
				else
				{
					footnoteNum = this.sectionCounter.get(sectionNum).intValue() + 1;
				}
				this.sectionCounter.put(sectionNum, new Integer(footnoteNum));
			}
			else if(restartLocation.intValue() == NoteProperties.NOTE_RESTART_CONTINUES)
			{
				// Continuous mode uses the start number only on the first call in the whole
				// document; later calls just increment. With start 1, the results are 1, 2, 3
				// across all sections.
				if(this.documentCounter == -1)
					this.documentCounter = startNum.intValue();
				else
				{
					++this.documentCounter;
				}
				footnoteNum = this.documentCounter;
			}

			// The resolved format code, for example 2 from a "decimal" numFmt, selects how
			// ListNumberingFormatter renders the integer.
			refText = ListNumberingFormatter.formatNumber(footnoteNum, numFormat);
		}

		return refText;
	}
	
	/**
	 * Stores reference text under a caller-chosen key, independent of the numbering counters
	 * above.
	 */
	public void setFootnoteText(String key, String refText)
	{
		this.footnotesRefText.put(key, refText);
	}
	
	public String getFootnoteText(String key)
	{
		return this.footnotesRefText.get(key);
	}

	public void setFootnoteStories(HashMap<String, WmlStory> footnoteStories) {
		this.footnoteStories = footnoteStories;
	}
	
	public ArrayList<TextLine> getFootnotelines(String footnoteId, DrawingSurface drawingSurface, int pageNum, RenderingContext rc)
	{
		// The result is the cached list when one exists; otherwise lines from each paragraph block
		// are gathered and cached.
		ArrayList<TextLine> textLines = new ArrayList<TextLine>();
		if(this.footnotesLines.get(footnoteId)==null)
		{
			// The footnote id must have a stored story; its content blocks are processed in order.
			ArrayList<BlockContent> footnoteCon=this.getFootnoteStory(footnoteId).getContent();
			for(int j=0; j<footnoteCon.size(); j++)
			{
				BlockContent blContent=footnoteCon.get(j);
				int type=blContent.getType();
				switch(type)
				{
				// Only block type 1, cast to Paragraph, produces lines; blocks of any other type
				// add nothing.
				case 1:
					Paragraph paragraph=(Paragraph)blContent.getContent();
					Rectangle2D.Float rectParagraph=drawingSurface.getInnerRect();
					// The processing rectangle keeps the surface's inner x, width and height but
					// starts at y 0, so footnote lines are laid out from the top of their own
					// area.
					Rectangle2D.Float tempProcRect=new Rectangle2D.Float(rectParagraph.x,0, rectParagraph.width, rectParagraph.height);
					ParagraphProcessor paragraphProcessor=new ParagraphProcessor(paragraph, tempProcRect, drawingSurface, ParagraphProcessor.MODE_FOOTNOTE ,null,
							pageNum,drawingSurface.getInnerRect().height, rc);
					textLines.addAll(paragraphProcessor.process().getTextLines());
				}				
			}
			// Later calls for this id return this same list, whatever drawing surface or page
			// number they pass.
			this.footnotesLines.put(footnoteId, textLines);
		}
		else
			textLines= footnotesLines.get(footnoteId);
		return textLines;
	}

}

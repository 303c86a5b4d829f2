package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.ListNumberingFormatter;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.ooxml.flowmodel.Section;
import com.renririx.opc.PackageReader;
import com.renririx.xml.XmlElement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads endnote stories and numbers endnote references. Counters persist across calls, so each
 * call to getEndnoteRefText consumes the next number.
 */
public class EndnoteManager {
	
	protected HashMap<String, WmlStory> endnoteStories = new HashMap<String, WmlStory>();
	protected int documentCounter = -1;
	protected HashMap<Integer,Integer> sectionCounter = new HashMap<Integer,Integer>();
	
	private Settings setting;
	
	private ArrayList<String> documentEndnotes = new ArrayList<String>(); 
	private ArrayList<String> sectionEndnotes = new ArrayList<String>(); 
	
	private HashMap<String, String> endnotesRefText = new HashMap<String, String>();
	
	public EndnoteManager(PackageReader opcReader, ThemeManager thMgr, StyleManager sm, Settings setting, RenderingContext renderingContext) {
		// With any argument null, the manager stays empty and the setting is left null, which
		// makes getEndnoteRefText throw later.
		if(opcReader == null || thMgr == null || sm == null || setting == null)
			return;
		this.setting = setting;
		final String wNamespace = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
		InputStream fnInput = opcReader.getInputStream("word/endnotes.xml");
		if (fnInput == null)
			return ;
		XmlElement root = XmlElement.getRootElement(fnInput);
		if (root == null)
			return ;
		XmlElement en = root.getChild(wNamespace, "endnote");
		while (en != null) {
			String id = en.getAttribute(wNamespace, "id", true);
			// Each endnote gets its own context tagged with its id, so parsed content can tell
			// which note it belongs to.
			WmlContext wmlContext = new WmlContext(opcReader, thMgr, sm, null, null, null, null, null, renderingContext);
			wmlContext.setNoteId(id);
			WmlStory endnote = new WmlStory(en, wmlContext, null, null);
			endnote.parse();
			
			// Endnotes without an id are parsed but not stored.
			if(id != null && endnote != null) {
				endnoteStories.put(id,endnote);
			}
			en = en.getSibling(wNamespace, "endnote");
		}
		
	}
	
	public EndnoteManager(StyleManagerDoc styleManager, Settings setting) {
		this.setting = setting;
	}
	
	public WmlStory getEndnoteStory(String id) {
		return endnoteStories.get(id);
	}
	
	/**
	 * To get the endnote text based on the restart location for the endnote
	 * @param endnoteId
	 * @param section
	 * @param currentPageNumber
	 * @return
	 */
	public String getEndnoteRefText(String endnoteId, Section section, int currentPageNumber) {
		if( endnoteId == null || section == null)
			return "Error";
		
		String refText = null;
		Object sectionKey = null;
		int restartCount = -1;
		int numForm = -1;
		
		// A property set on the section overrides the document setting, which overrides the
		// built-in default. The same precedence applies to format, start number and restart
		// location.
		EndnoteProperties sendnoteProp = ((WmlSection)section).getEndnoteProp();
		EndnoteProperties dendnoteProp = setting.getEndnoteProp();
		

		//Initialize using the style for this endnote
		if(sendnoteProp != null && sendnoteProp.getNumFormat() != -1) {
			numForm = sendnoteProp.getNumFormat();
		}
		//If numform is still is not set use the document endnote style
		else if(dendnoteProp != null && dendnoteProp.getNumFormat() != -1) {
			numForm = dendnoteProp.getNumFormat();
		}
		//If number format not specified in both section and document, use default number format lower roman
		else {
			// Six is the value EndnoteProperties assigns to lowerRoman.
			numForm = 6;
		}
		
		//Initialize using the style for this endnote
		Integer startNum = new Integer(1);
		if(sendnoteProp != null && sendnoteProp.getStartNum() != -1) {
			startNum = new Integer(sendnoteProp.getStartNum());
		}
		//Get the startNUm from document number 
		else if(dendnoteProp != null && dendnoteProp.getStartNum() != -1) {
			startNum = new Integer(dendnoteProp.getStartNum());
		}
		else {
			//If startNum not set in document or section default is 1
			startNum = new Integer(1);
		}
		//Initialize using the style for this endnote
		Integer restartLocation = new Integer(1);
		if(sendnoteProp != null && sendnoteProp.getRestartLocation() != -1) {
			restartLocation = new Integer(sendnoteProp.getRestartLocation());
		}
		//Else get the restart location document settings from endnote properties
		else if(dendnoteProp != null && dendnoteProp.getRestartLocation() != -1) {
			restartLocation = new Integer(dendnoteProp.getRestartLocation());
		}
		//if not specified set restart location to continuous
		else {
			restartLocation = new Integer(1);
		}
		//if restart location is section
		if(restartLocation.intValue() == 3) {
			sectionKey = new Integer(((WmlSection)section).getId());
			if(sectionCounter.get(sectionKey) == null) {
				restartCount = startNum;
			} else {
				restartCount = sectionCounter.get(sectionKey)+1;
			}
			sectionCounter.put((Integer)sectionKey, new Integer(restartCount));
		}
		else if(restartLocation.intValue() == 1){
			// Continuous numbering keeps one document-wide counter. For example, with a start of
			// 3, successive calls give 3, 4, 5, and so on.
			if(documentCounter == -1) {
				documentCounter = startNum;
				restartCount = documentCounter;
			} else {
				restartCount = ++documentCounter;
			}
		}
		// Restart value 2 (each page) sets no counter, so -1 is formatted; currentPageNumber is
		// not used.
		refText = ListNumberingFormatter.formatNumber(restartCount,numForm);
		
		return refText;
	}
	
	/**
	 * To set the position of the endnote in a section
	 * @param endnoteId
	 * @param section
	 */
	public void setEndnotePosition(String endnoteId, Section section) {
		// Endnotes go to one of two lists by position, with a default of 3, which is docEnd. Any
		// other value, including 4, counts as section end.
		EndnoteProperties sendnoteProp = ((WmlSection)section).getEndnoteProp();
		EndnoteProperties dendnoteProp = setting.getEndnoteProp();
		
		int position = -1;
		
		//Initialize using the style for this endnote
		if(sendnoteProp != null && sendnoteProp.getPosition() != -1) {
			position = sendnoteProp.getPosition();
		}
		//If position is not set use the document endnote style
		else if(dendnoteProp != null && dendnoteProp.getPosition() != -1) {
			position = dendnoteProp.getPosition();
		}
		//if not specified, default position is endnote at end of document.
		else position = 3;
		
		if(position == 3) {
			documentEndnotes.add(endnoteId);
        } else  
        	sectionEndnotes.add(endnoteId);
		
		
	}
	
	public void setDocumentEndnotes(ArrayList<String> documentEndnotes) {
		this.documentEndnotes = documentEndnotes;
	}

	public ArrayList<String> getDocumentEndnotes() {
		return documentEndnotes;
	}

	public void setSectionEndnotes(ArrayList<String> sectionEndnotes) {
		this.sectionEndnotes = sectionEndnotes;
	}

	public ArrayList<String> getSectionEndnotes() {
		return sectionEndnotes;
	}
	
	public void setEndnoteText(String endnoteId, String refText) {
		this.endnotesRefText.put(endnoteId,refText);
	}
	public String getEndnoteText(String endnoteId) {
		return this.endnotesRefText.get(endnoteId);
	}

	public void setEndnoteStories(HashMap<String, WmlStory> endnoteStories) {
		this.endnoteStories = endnoteStories;
	}

}

/*
 * Reads presentation-wide settings from the parsed PowerPoint document and turns each visible
 * slide into a page of the fixed document model. The constructor converts slide and notes sizes to
 * points and stores the slide size, fonts, default text style and auto-numbering manager on the
 * shared PptContext, so it has to run before loadSlides. loadSlides then builds a PptSlide per
 * visible slide, gives it a slide-sized drawing surface, maps its elements onto a Page through
 * PptSlideModulator, and reports pagination start and end to the rendering context's status
 * manager.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.filters.office2003.ppt.DocumentAtom;
import com.renririx.ooxml.filters.office2003.ppt.Environment;
import com.renririx.ooxml.filters.office2003.ppt.PowerpointDocument;
import com.renririx.ooxml.filters.office2003.ppt.Slide;
import com.renririx.ooxml.filters.office2003.ppt.SlideShowSlideInfoAtom;
import com.renririx.ooxml.filters.office2003.ppt.TextMasterStyleAtom;
import com.renririx.ooxml.fixedmodel.Document;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.flowmodel.DrawingSurface;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class PptPresentation {
	PptContext context;
	protected float slideWidth, slideHeight;
	protected float notesWidth, notesHeight;
	public PptPresentation(PptContext context) 
	{
		context.debug("Start Parse Presentation");
		PowerpointDocument pptDoc = context.getPowerpointDocument();
		if(pptDoc == null) return;
		this.context = context;
		DocumentAtom docRec = pptDoc.DocumentRecord.FirstChildWithType(DocumentAtom.class);
		context.debug("Get presentation dimentions");
		// master units (576 per inch) to points
		slideWidth = docRec.SlideSize.X*72/576;
		slideHeight = docRec.SlideSize.Y*72/576;
		notesWidth = docRec.NotesSize.X*72/576;
		notesHeight = docRec.NotesSize.Y*72/576;
		// Only the slide size is pushed to the context; the notes size stays on this object for
		// its getters.
		context.setSlideWidth(slideWidth);
		context.setSlideHeight(slideHeight);
	
		context.debug("parse fonts");
		// The same Environment record feeds the font collection and supplies the
		// TextMasterStyleAtom for the default style, which is built with a null second argument.
		Environment env = pptDoc.DocumentRecord.FirstChildWithType(Environment.class);
		context.setFontCollection(new PptFontCollection(env));
		
		context.debug("parse default styles");
		TextMasterStyleAtom txtMstrStyle = env.FirstChildWithType(TextMasterStyleAtom.class);
	
		context.setDefaultTextStyle(new PptTextStyle(txtMstrStyle, null, context));
		
		context.debug("parse Auto numbering");
		context.setAutoNumPropManager(new PptAutoNumPropManager(pptDoc));
		
	}
	public boolean loadSlides(Document doc, RenderingContext rc)
	{
		if(doc == null || rc == null)return false;
		PowerpointDocument pptDoc = context.getPowerpointDocument();
		
		
		if(pptDoc == null) return false;
		Slide slide;
		ArrayList slides = (ArrayList)pptDoc.SlideRecords;
		context.debug("found "+slides.size()+" slide");
		int pageNum = 0;
		// Hidden slides are skipped before pageNum is incremented, so page numbers count only
		// visible slides: for slides [visible, hidden, visible], the pages are numbered 1 and 2.
		for(int i = 0 ; i < slides.size() ; i++)
		{
			if(slideIsHidden((Slide)slides.get(i)))continue;
			pageNum ++;
			rc.getStatusManager().paginationStart(pageNum);
			context.debug("parse slide : "+pageNum);
			context.setSlideNumber(pageNum);
			rc.getStatusManager().paginationStart(pageNum);
			slide = (Slide)slides.get(i);
				
			PptSlide pptSlide = new PptSlide(slide, context); 
			// Every page gets a frame at the origin with the presentation slide size, used both as
			// the outer and inner rectangle of its DrawingSurface.
			Rectangle2D.Float frame = new Rectangle2D.Float(0,0,slideWidth, slideHeight);
			
			
			DrawingSurface slideArea= new DrawingSurface(frame, frame);
		
			Page page = new Page(pageNum,doc,slideArea);
			PptSlideModulator.mapElements(pptSlide, page, rc);
		
			// The page is added to the document only after its elements are mapped, and pagination
			// for that number is ended afterwards.
			doc.addPage(page);
			rc.getStatusManager().paginationEnd(pageNum);
		}
		
		return true;
	}
	/**
	 * A slide counts as hidden only when it has a SlideShowSlideInfoAtom with fHidden set; a slide
	 * without that atom is treated as visible.
	 */
	private boolean slideIsHidden(Slide slide)
	{
		if(slide.FirstChildWithType(SlideShowSlideInfoAtom.class) != null){
			if(slide.FirstChildWithType(SlideShowSlideInfoAtom.class).fHidden){
				return true;
			}
		}
		return false;
	}
	/**
	 * The int cast drops the fractional part, so 720.9 points is reported as 720.
	 */
	public int getSlideWidth() {
		return (int)slideWidth;
	}
	public int getSlideHeight() {
		return (int)slideHeight;
	}
	public int getNotesWidth() {
		return (int)notesWidth;
	}
	public int getNotesHeight() {
		return (int)notesHeight;
	}
	
}

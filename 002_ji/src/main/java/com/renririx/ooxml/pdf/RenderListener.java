/*
 * Each page is rendered through the OfficeRenderer into a Graphics2D drawn on the streamer's
 * direct content, with FontMapper1 mapping AWT fonts to PDF fonts. The page bundle that results is
 * serialized and handed to the PDFStreamingListener. One Document, streamer and mapper are shared
 * across all pages, so page 1 must be produced before any other page.
 */
package com.renririx.ooxml.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.ZPdfPageStreamer;
import com.lowagie.text.pdf.ZPdfStreamedPageBundle;
import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.ooxml.pdf.api.PDFStreamingListener;
import com.renririx.util.api.StatusListener;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class RenderListener implements	StatusListener {

	private OfficeRenderer renderer = null;
	private PDFStreamingListener sl;
	/**
	 * Reused for every page; its page size is reset before each render.
	 */
	private Document doc = new Document();
	private ZPdfPageStreamer streamer;
	private FontMapper mapper;

	public RenderListener(OfficeRenderer renderer, PDFStreamingListener sl) throws FileNotFoundException, DocumentException {
		
		this.renderer = renderer;
		this.sl = sl;
		
		streamer = ZPdfPageStreamer.getInstance(doc);
		mapper =  new FontMapper1(renderer.getFontFinder());
		
	}

	@Override
	public void paginationEnd(int totalPages) {
		
		try {	
			// Renders the page numbered totalPages, the last one, and adds it as a new page; on
			// IOException nothing is sent.
			byte[] bytes = getPageBytes(totalPages);
			sl.addPage(bytes);
		} catch (IOException e) {
		}
	}

	@Override
	public void pageUpdate(int pg) {
		
		try {
			byte[] bytes = getPageBytes(pg);
			// Re-renders page pg and replaces its bytes in the listener.
			sl.updatePage(pg, bytes);
		} catch (IOException e) {}
	}
	
	@Override
	public void docOpenEnd() {

		sl.end();
	}

	@Override
	public void docOpenStart() {
		
	}
	
	private byte[] getPageBytes(int pg) throws IOException {
		
		float pw = renderer.getPageWidth(pg);
		float ph = renderer.getPageHeight(pg);
				
		doc.setPageSize(new Rectangle(pw, ph));
		
		// The Document is opened only here, so the size set just above becomes the first page's
		// size.
		if (pg == 1) doc.open();

		Graphics2D g2d = streamer.getDirectContentUnder().createGraphics(pw,ph,mapper,true,0.9f);
		
		renderer.render(g2d,pg,1.0f,null);
		
		g2d.dispose();

		// Ending the page lets the streamer collect this page's content into its bundle.
		doc.newPage();
	
		ZPdfStreamedPageBundle bundle = streamer.getPageBundle();

		// serialize the page bundle for the streaming listener
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(bundle);
		
		return out.toByteArray();
	}

	@Override
	public void paginationError(int pageNumber, int error_code) {
		
	}

	@Override
	public void paginationStart(int numberOfPages) {
		
	}

	@Override
	public void renderingEnd(int pageNum) {
		
	}

	@Override
	public void renderingError(int pageNumber, int error_code) {
		
	}

	@Override
	public void renderingStart(int pageNum) {
		
	}


}

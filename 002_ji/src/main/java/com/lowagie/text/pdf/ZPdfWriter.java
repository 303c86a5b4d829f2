/*
 * Sets up a PdfWriter that writes straight to the caller's stream but draws through
 * ZPdfContentByte on both content layers, and carries an image map like ZPdfPageStreamer.
 * makeInstance links the document to a new PdfDocument and that to the writer, and unlike
 * ZPdfPageStreamer.getInstance it leaves the static compression flag alone.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

import java.io.OutputStream;
import java.util.HashMap;

public class ZPdfWriter extends PdfWriter {
	
	protected HashMap imageRefById = new HashMap();
	
	/**
	 * A suitable <CODE>PdfWriter</CODE>.
	 * @param document
	 * @param os
	 */
	protected ZPdfWriter(final PdfDocument document, final OutputStream os) {
		super(document, os);
		pdf = document;
		directContent = new ZPdfContentByte(this);
		directContentUnder = new ZPdfContentByte(this);
	}
	
	public static ZPdfWriter makeInstance(final com.lowagie.text.Document document, final OutputStream os) throws DocumentException {
		final PdfDocument pdf = new PdfDocument();
		document.addDocListener(pdf);
		final ZPdfWriter writer = new ZPdfWriter(pdf, os);
		pdf.addWriter(writer);
		return writer;
	}
	
	public HashMap getImageRefByIdMap() {
		return imageRefById;
	}
	
}

/*
 * Handles RTF documents by converting them to HTML once in openFile and handing the result to an
 * HTML decoder obtained from the environment. That inner decoder then serves the page, rendering
 * and annotation requests. init must run first: it stores the environment, properties and font
 * finder, and creates and initialises the inner decoder that most other methods delegate to.
 * openFile streams the source through RTFtoHTMLConverter into a writable local document and opens
 * that document with the inner decoder. isValidFileType recognises RTF by a marker near the start
 * of the file, and the abort flag is kept here rather than passed on.
 */
package com.ibm.dv.extension.daejartf;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.annotate.api.jiExternalAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.DelayedPageCountProvider;
import ji.filter.ViewoneFontFinder;
import ji.filter.WritableDocumentSource;
import ji.filter.jiDecoder;
import ji.filter.jiDecoderEnvironment;
import ji.filter.pagination.PaginationModelListener;
import ji.image.jiImageHeaderInterface;
import ji.io.jiFileRead;
import ji.io.jiRandomAccess;

/**
 * Decodes RTF by converting it to HTML and rendering it
 * with the HTML decoder.
 */
public class GalranixRTFDecoder implements jiDecoder 
 {

private jiDecoderEnvironment env;
private Map<String, String> properties;
/**
 * HTML decoder that receives the converted document; it stays null until init, so the delegating
 * methods need init to have run.
 */
private jiDecoder wrappedDecoder;
/**
 * Set by abort, cleared by clearAbort and read by isAborted; no other method in this class reads
 * it.
 */
private AtomicBoolean aborted = new AtomicBoolean();
private ViewoneFontFinder fontFinder;

public GalranixRTFDecoder() {
	
}

///////////////////////////////////////////////////////////////////////////////////////////
// DECODER METHODS

@Override
public void init(jiDecoderEnvironment env, Map<String, String> properties,	
				ViewoneFontFinder fontfinder, PaginationModelListener pageListener)
		throws Exception {
	this.env = env;
	this.properties = properties;
	this.fontFinder = fontfinder;
	// Looked up by MIME type, and given the same environment, properties and font finder so it
	// shares this decoder's setup.
	wrappedDecoder = env.getDecoder("text/html");
	wrappedDecoder.init(this.env, this.properties, this.fontFinder, pageListener);
}

@Override
public jiDecoderEnvironment getDecoderEnvironment() {
	return env;
  }

@Override
public void abort() {
	aborted.set(true);
}

@Override
public void clearAbort() {
	aborted.set(false);
}

@Override
public final boolean isAborted() {
	return aborted.get();
}

/**
 * Returns false when conversion fails for any reason; the exception is only logged. The converter
 * gets no attachments and no message charset, so placeholders yield no images and the encoding is
 * left to CharacterEncoding, with windows-1252 used when none is found. Embedded XML tags are
 * stripped.
 */
@Override
public boolean openFile(LocalDocumentSource mainFileSource, String fileName) {
	
    // convert the input rtf file to html
	RTFtoHTMLConverter rtfToHTMLConverter = new RTFtoHTMLConverter(getDecoderEnvironment().getLogger(), 
																   null, 
																   null, 
																	false, 
																	true);
	WritableDocumentSource writableMainFileSource = null;
	LocalDocumentSource localDocumentSource = null;
	try {
		// initialize writable main file for main file and properties
		writableMainFileSource = getDecoderEnvironment().getWritableLocalDocument();
		// The HTML goes into a document supplied by the environment; nested finally blocks close
		// input and then output, so both close even if conversion throws.
		OutputStream out = writableMainFileSource.getOutputStream();
		try {
			InputStream input = mainFileSource.getInputStream();
			try {
				rtfToHTMLConverter.convertToHTML(input, out);
			} finally {					
				if (input != null) {
					input.close();
				}
			}
		} finally { 
			if (out != null) {
				out.close();
			}
		}
		// Only reached when conversion and both closes succeed, so a non-null source means the
		// HTML was written completely.
		localDocumentSource = writableMainFileSource.getLocalDocumentSource();
	} catch (Exception e) {
		getDecoderEnvironment().getLogger().log("", e);
	}
		
	// The original file name is passed on unchanged with the converted content.
	if (localDocumentSource != null) {						 
		// call open on the proxied doc type html
		return wrappedDecoder.openFile(localDocumentSource, fileName);
	}
	
	return false;
}

/**
 * Returns 1 when the first 256 bytes, or the whole file if shorter, contain "{\rtf" once decoded
 * as UTF-8, stripped of spaces and lowercased; otherwise 0. An I/O error is logged and treated as
 * no match. For example "{ \RTF1" becomes "{\rtf1" and matches.
 */
@Override
public int isValidFileType(jiRandomAccess docfile) {

	try {
		docfile.seek(0);
		byte[] bytes = null;
		int length = docfile.length() > 256 ? 256 : (int) docfile.length();
		bytes = new byte[length];
		int readLength = docfile.read(bytes);
		// look for rtf content string 
		if (new String(bytes, 0, readLength, Charset.forName("UTF-8")).replace(" ", "").toLowerCase(Locale.ENGLISH).indexOf("{\\rtf") != -1) {
				return 1;
		}
	} catch (IOException e) {
		// log and continue
		getDecoderEnvironment().getLogger().log("RTF Validation Failed", e);
	} finally {
		try {
			// Rewinds whatever the outcome so the next reader of docfile starts at byte 0.
			docfile.seek(0);
		} catch  (IOException e) {
			// ignore 
		}			
	}
		
	return 0;
}

/**
 * Paging, sizes and drawing all come from the HTML layout of the converted document, so page
 * numbers refer to its pages, not to any layout in the RTF.
 */
@Override
public int render(Graphics2D graphics, int page, float scale, Rectangle region)
		throws Exception {

	return wrappedDecoder.render(graphics, page, scale, region);
}

@Override
public float getPageHeight(int page) {
	return wrappedDecoder.getPageHeight(page);
}

@Override
public float getPageWidth(int page) {
	return wrappedDecoder.getPageWidth(page);
}

@Override
public int getPageCount() {
	return wrappedDecoder.getPageCount();
}

///////////////////////////////////////////////////////////////////////////////////////////
// DOC TYPE METHODS

@Override
public String getName() {
	return "RTF-CVT";
}


@Override
public int getRotation(int page) {
	return wrappedDecoder.getRotation(page);
}

@Override
public String getMimeExtension() {
	return "rtf";
}

@Override
public String getMimeType() {
	return "application/rtf";
}

@Override
public String getFormatName() {
	return "RTF";
}

@Override
public void close() {
	// Closes only the inner decoder; the streams used during conversion were already closed in
	// openFile.
	wrappedDecoder.close();
}

///////////////////////////////////////////////////////////////////////////////////////////
// RENDERING AND ANNOTATION METHODS

@Override
public void renderStart(int pageNo, float sf) throws Exception {
	wrappedDecoder.renderStart(pageNo, sf);
}

@Override
public void renderEnd() {
	wrappedDecoder.renderEnd();
}

@Override
public boolean hasAnnotations() {
	return wrappedDecoder.hasAnnotations();
}
	
@Override
public void getAnnotations(jiFileRead imagefile, jiExternalAnnotations result, jiImageHeaderInterface jihdr, int page)
		throws Exception {
	wrappedDecoder.getAnnotations(imagefile, result, jihdr, page);			
}

@Override
public DelayedPageCountProvider getDelayedPageCountProvider() {
	return wrappedDecoder.getDelayedPageCountProvider();
}

/**
 * The same font finder that init passed to the inner decoder.
 */
@Override
public ViewoneFontFinder getFontFinder() {
	return fontFinder;
}

@Override
public int getMajorVersion() {
	// Both version numbers come from constants in GalranixRTFDecoderVersion.
	return GalranixRTFDecoderVersion.majorVersion;
}

@Override
public int getMinorVersion() {
	return GalranixRTFDecoderVersion.minorVersion;
}
}

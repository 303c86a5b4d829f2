/*
 * Turns an HTML input stream into flow content sent to a block content pipe. The constructor
 * builds a shared ParserContext holding a page section of the given size and a pipe cache. parse
 * then cleans the markup into a byte buffer, re-reads it in the charset the cleaner found, builds
 * the story from it and flushes the cache. Failures inside parse are logged and recorded as a
 * status flag instead of being thrown.
 */
package com.ibm.dv.filter.html.core;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.icu.api.ICUDataLoader;
import com.renririx.ooxml.common.BlockContentPipe;
import com.renririx.ooxml.common.PipeCache;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.Section;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Parser {

	/**
	 * Equals 64; getStatus returns it after parse has failed.
	 */
	private final int FILE_OPEN_ERROR_FLAG = 1 << 6;

	private InputStream is;
	private ParserContext parserContext = null;
	private int status = 0;


	public Parser(InputStream is, BlockContentPipe blockContentPipe, RenderingContext renderingContext, float pageWidth, float pageHeight) throws Exception {
		if (is == null)	throw new NullPointerException("HTML RENDER : is is empty");
		this.is = is;
		parserContext = new ParserContext(renderingContext);
		Section section = new Section();
		section.setPageWidth(pageWidth);
		section.setPageHeight(pageHeight);
		section.setMarginTop(36);
		section.setMarginBottom(36);
		section.setMarginLeft(36);
		section.setMarginRight(36);
		parserContext.setPageWidth(pageWidth);
		parserContext.setPageHeight(pageHeight);
		parserContext.setSection(section);
		PipeCache pipeCache = new PipeCache( blockContentPipe, 2);
		parserContext.setPipeCache(pipeCache);
	}


	public void parse() throws Exception{	
		try {
			Cleaner cleaner = new Cleaner(is, parserContext);
			ByteArrayOutputStream out = cleaner.clean();

			is = new ByteArrayInputStream(out.toByteArray());

			String documentCharset = cleaner.documentCharset;

			// parsing
			StoryBuilder storyBuilder = new StoryBuilder(convert(is, documentCharset), parserContext);
			storyBuilder.build();
			
			// Runs only after build has finished feeding the cache.
			parserContext.getPipeCache().flush();
		} catch (Exception e) {
			parserContext.getLogger().log(5, "HTML Render : Internal error");
			parserContext.getLogger().log(2, e);
			setStatus(FILE_OPEN_ERROR_FLAG);
			parserContext.getLogger().log(5, "HTML Render : Status is " + getStatus());
		} 
	}

	/**
	 * Reads the whole stream in 2048-byte chunks, decodes it with the given charset name and
	 * re-encodes it with the same one, so byte sequences that do not decode come back as
	 * replacement characters. An unknown charset name raises UnsupportedEncodingException.
	 */
	public static final InputStream convert(InputStream is, String encoding) throws IOException {
		ByteArrayOutputStream quoted = new ByteArrayOutputStream();
		byte[] lineBuffer = new byte[2048]; // Work area
		int read = 0;
		while((read = is.read(lineBuffer, 0, 2048)) != -1) {
			quoted.write(lineBuffer, 0 , read);
		}
		String utf8String = new String(quoted.toByteArray(), encoding);
		return new ByteArrayInputStream(utf8String.getBytes(encoding));
	}

	/**
	 * Runs only the cleaning step and returns its output. On error it prints the stack trace and
	 * returns an empty buffer, leaving status unchanged.
	 */
	public OutputStream parseXML() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Cleaner cleaner = new Cleaner(is, parserContext);
			out = cleaner.clean();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return out;
	}

	public int getStatus() {
		return status;
	}

	private void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Takes effect only when a context exists, which the constructor always sets.
	 */
	public void setICUDataLoader(ICUDataLoader icuDataLoader) {
		if (parserContext != null)
			parserContext.setIcuDataLoader(icuDataLoader);
	}

	public ParserContext getParserContext() {
		return parserContext;
	}
}

/*
 * Parses a document body story and passes each block of content it yields into a BlockContentPipe,
 * which it always closes when parsing ends. Both constructors copy the paragraph-to-section map
 * out of a FirstPassInfo, so that first pass must be filled before a Body is built. The two flush
 * overloads are where content is written into the pipe.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.BlockContentPipe;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

//=======================================================================================================================
// Body
//=======================================================================================================================
public class Body extends WmlStory {
    /**
     * Destination for all block content of this body; parse closes it in its finally block.
     */
    private BlockContentPipe pipe;

    //-------------------------------------------------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------------------------------------------------
 
	public Body(XmlElement documentBody, BlockContentPipe pipe, WmlContext context, FirstPassInfo firstpassInfo) {
		super(documentBody, context, null, null);
		this.pipe = pipe;
		this.firstpassInfo = firstpassInfo;
		// Throws if firstpassInfo is null, and shares the map itself rather than a copy.
		this.paragraphSections = firstpassInfo.getParagraphSections();
	}
	
	/**
	 * Creates a body that has no XML element of its own.
	 * @param pipe
	 * @param firstpassInfo
	 * @param renderingContext
	 */
	public Body(BlockContentPipe pipe, FirstPassInfo firstpassInfo, WmlContext renderingContext) {
		super(renderingContext);
		this.pipe = pipe;
		this.firstpassInfo = firstpassInfo;
		this.paragraphSections = firstpassInfo.getParagraphSections();
	}

    //-------------------------------------------------------------------------------------------------------------------
    // Method:  parse 
    //-------------------------------------------------------------------------------------------------------------------
    
	public void parse() {
		try {
			// After the inherited parsing, pendingContent is flushed and then cleared, so nothing
			// is left to send twice.
			super.parse();
			flushFrame();
			flushParagraph(pendingContent);
			pendingContent = null;
		} finally {
			// Runs even when parsing or flushing throws, so the pipe is closed in every case.
			pipe.close();
		}
	}
	
	/**
	 * Flushes the pending frames and the pending paragraph.
	 */
	public void flushBendingFramesAndParagraphs() {
		
		// Does the same two flushes as parse, but leaves pendingContent set and the pipe open.
		flushFrame();
		flushParagraph(pendingContent);
	}

    //-------------------------------------------------------------------------------------------------------------------
    // Method:  flush
    //-------------------------------------------------------------------------------------------------------------------
    
	protected void flush(ArrayList pending) {
		// Items are put in list order, and a null list is skipped; each item must be a
		// BlockContent or the cast throws.
		if (pending != null) {
			for (int i = 0; i < pending.size(); i++) 
			    pipe.put((BlockContent) pending.get(i));
			pending = null;
		}
	}
	
	protected void flush(BlockContent blockContent) {
		// Null content is ignored and never put into the pipe.
		if (blockContent == null) return;
		pipe.put(blockContent);
	}

}

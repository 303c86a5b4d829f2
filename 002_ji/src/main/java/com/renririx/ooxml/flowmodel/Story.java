/*
 * Keeps an ordered list of block contents in insertion order; add wraps a paragraph as a
 * TYPE_PARAGRAPH block, while addBlockContent appends any prepared block unchanged.
 */
package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

public class Story
{
	protected ArrayList<BlockContent> content = new ArrayList<BlockContent>();

	public ArrayList<BlockContent> getContent() {
		return content;
	}

	public void setContent(ArrayList<BlockContent> content) {
		this.content = content;
	}
	
	
	public void add(Paragraph p) {
		// 1 is the paragraph block type
		content.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, p));
	}
	
	public void addBlockContent(BlockContent bc) {
		content.add(bc);
	}
}

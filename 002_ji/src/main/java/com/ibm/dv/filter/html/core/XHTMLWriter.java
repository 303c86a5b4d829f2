/*
 * Writes repaired markup to an output stream while tracking open elements on a stack of Tag
 * objects. Start tags are pushed, while self-closed ones are written as empty elements and not
 * pushed. End tags close every element above their match, then reopen the restartable ones so
 * inline formatting continues. Parent rules from Configuration decide when an open element must be
 * closed before a new child. writeEndDocument closes everything left and the stream itself, so it
 * must come last.
 */
package com.ibm.dv.filter.html.core;

import com.ibm.dv.filter.html.common.AdvancedStack;
import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.model.Tag;

import java.io.OutputStream;

public class XHTMLWriter{

	private OutputStream os;
	/**
	 * Open elements, bottom first. Each entry stores the bare name and the full start-tag text
	 * used to reopen it.
	 */
	private AdvancedStack lifo;
	private ParserContext parserContext;
	private Configuration configuration;

	public XHTMLWriter() {}

	public XHTMLWriter(OutputStream os, ParserContext parserContext) throws Exception{
		if (os == null) throw new NullPointerException("HTML RENDER : os is empty");
		setParserContext(parserContext);
		this.configuration = new Configuration(getParserContext());
		this.os = os;
		lifo = new AdvancedStack();
	}

	public ParserContext getParserContext() {
		return parserContext;
	}

	public void setParserContext(ParserContext parserContext) {
		this.parserContext = parserContext;
	}

	/**
	 * Takes the text before the first space and strips angle brackets and slashes. Example: "<p
	 * class='x'>" gives "p", "</b>" gives "b" and "<br/>" gives "br". Text with no bracket in its
	 * first word is returned whole.
	 */
	private String getTagName(String tag) throws Exception{
		if (tag == null) throw new NullPointerException(" HTML RENDER : tag is empty");
		String[] parts = tag.split(" ");
		if (parts[0].contains("<") || parts[0].contains("/>"))				
			return parts[0].replace("</", "").replace("<", "").replace("/>", "").replace(">", "").replace("</", "");
		else
			return tag;		
	}

	public void writeComment(String comment) throws Exception{
		if (comment == null)
			throw new NullPointerException("HTML RENDER : comment is empty");
		//DOCTYPE is dropped; comments are only written inside a style element.
		if (comment.toUpperCase().startsWith("<!DOCTYPE")){
			return;
		}
		else{
			if (lifo.size() > 0){
				Tag parentTag = (Tag) lifo.lastElement();
				if (parentTag.getName().equalsIgnoreCase("style"))
					os.write(comment.getBytes());
			}

		}
	}

	public void writeEndDocument(String tag) throws Exception{
		if (tag == null)
			throw new NullPointerException("HTML RENDER : tag is empty");
		// Closes from the top down. Each call pops the top, so index i stays valid for the next
		// step.
		for (int i = lifo.size() - 1; i >= 0; i--) {
			this.writeEndTag("</" + ((Tag)lifo.get(i)).getName() + ">");
		}
		// The output stream is closed here, so this must be the last write.
		os.write(tag.getBytes());
		os.close();
	}

	/**
	 * Only a single space is rejected. An end tag whose name is not on the stack writes nothing.
	 */
	public void writeEndTag(String tag) throws Exception{
		if (tag.equalsIgnoreCase(" ")){
			throw new Exception("Tag is empty");
		}
		else{
			String currTag = "";
			String currentValue = getTagName(tag);
			AdvancedStack tempLifo = new AdvancedStack();				
			String restartValue = "";
			if (lifo.contains(currentValue, false)) {
				if (((Tag)lifo.lastElement()).getName().equalsIgnoreCase(currentValue)){
					os.write(tag.toLowerCase().getBytes());
					lifo.pop();
				}else{
					// Close every open tag above the matching one, remembering restartable ones to reopen afterwards.
					for (int i = lifo.size(); i > 0 && !((Tag)lifo.get(i - 1)).getName().equalsIgnoreCase(currentValue); i--) {
						// Each recursive call finds its tag on top, so it writes and pops it, and
						// i then points at the new top.
						if (configuration.isRestartable(((Tag)lifo.get(i-1)).getName())){
							Tag restarted = new Tag();
							restarted.setName(((Tag)lifo.get(i-1)).getName());
							restarted.setValue(((Tag)lifo.get(i-1)).getValue());
							tempLifo.push(restarted);
							this.writeEndTag("</" + ((Tag)lifo.get(i-1)).getName().concat(">"));
						}
						else
							this.writeEndTag("</" + ((Tag)lifo.get(i-1)).getName().concat(">"));
					}
					os.write(tag.toLowerCase().getBytes());
					lifo.pop();
					// tempLifo holds the closed tags top first, so reading it from its last index
					// back to 0 reopens them outer to inner. Example: with html, p, b, i open,
					// "</p>" writes </i></b></p><b><i> and leaves html, b, i open.
					for (int i = tempLifo.size(); i > 0; i--) {
						this.writeStartTag(((Tag)tempLifo.get(i-1)).getValue());
					}	
				}
			}
		}	
	}

	public void writeStartDocument(String tag) throws Exception{
		if (tag == null)
			throw new NullPointerException("tag is empty");

		os.write(tag.getBytes());
	}

	public void writeStartTag(String tag) throws Exception{
		if (tag.length() > 0){
			String currentValue = getTagName(tag);

			Tag currentTag = new Tag();
			currentTag.setName(currentValue);
			currentTag.setValue(tag);

			// Markup that is already self-closed goes out unchanged and is never pushed.
			if (tag.endsWith("/>"))	{
				os.write(tag.getBytes("UTF-8"));
				return;
			}
			else if (configuration.isSelfClosed(currentValue)){
				// Swaps the final character for "/>", so "<br>" becomes "<br/>"; the tag is not
				// pushed.
				if (!tag.endsWith("/>"))
					tag = tag.substring(0, tag.length() - 1) + "/>";

				os.write(tag.getBytes("UTF-8"));
			}
			else if (lifo.empty() || configuration.isRestartable(currentValue)){
				lifo.push(currentTag);				
				os.write(currentTag.getValue().getBytes("UTF-8"));
			}
			else{				
				AdvancedStack tempLifo = new AdvancedStack();
				Tag parentTag = new Tag();
				if (lifo.size() > 0){
					// Walks down from the top, closing each entry that the two-argument
					// isRestartable accepts and saving it for reopening, and stops at the first
					// entry it rejects, which becomes the parent. Example: with html, a open,
					// "<p>" closes the a, finds html as parent, writes <p> and then reopens the a
					// inside it.
					for (int i = lifo.size()-1; i >= 0; i--) {
						Tag tagTemp = (Tag) lifo.get(i);
						if (configuration.isRestartable(currentTag.getName(), tagTemp.getName()) == false){
							parentTag.setName(tagTemp.getName());
							parentTag.setValue(tagTemp.getValue());
							break;							
						}
						else{
							tempLifo.push(tagTemp);
							this.writeEndTag("</" + tagTemp.getName() + ">");	
						}
					}
				}
				if (parentTag != null){
					//Handling table case.
					if (!configuration.childIsAllowed(currentValue, parentTag.getName())){
						this.writeEndTag("</" + parentTag.getName() + ">");
					}
					if (currentValue.equalsIgnoreCase("table")){
						// A table opened directly inside a tr gets a td written and pushed first,
						// so it nests inside a cell. That td entry has an empty value.
						if (parentTag.getName().equalsIgnoreCase("tr")){
							os.write("<td>".getBytes("UTF-8"));
							Tag tdTag = new Tag();
							tdTag.setName("td");
							tdTag.setValue("");
							lifo.push(tdTag);
						}
					}
				}
				os.write(currentTag.getValue().getBytes("UTF-8"));
				lifo.push(currentTag);				
				// Popping returns the saved tags deepest first, so they reopen in their original
				// nesting under the new element.
				while (!tempLifo.empty()) {
					Tag restartTag = ((Tag)tempLifo.pop());
					this.writeStartTag(restartTag.getValue());
				}
			}
		}
	}

	public void writeText(String text) throws Exception{
		if (text == null) 
			throw new NullPointerException("text is empty");
		else if (lifo.isEmpty() == false){
			// Inside a style element the literal <text> markers are removed before output.
			Tag parenTag = (Tag) lifo.lastElement();
			if (parenTag.getName().equalsIgnoreCase("style")){
				text = text.replace("<text>", "").replace("</text>", "");
			}
		}
		// Every run of whitespace, newlines included, becomes one space, so "a \n\t b" is written
		// as "a b".
		String newText = text.replaceAll("\\s+", " ");
		os.write(newText.getBytes("UTF-8"));
	}
}

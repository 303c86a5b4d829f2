/*
 * Turns an RTF stream into a simple HTML page by parsing it with Swing's RTFEditorKit and then
 * walking the resulting styled document. convertToHTML rewrites two RTF control words into
 * plain-text markers before parsing, optionally strips XML tags, and hands the parsed document to
 * dumpHTML. dumpHTML visits each character run in order. For each run it calls processStyle to
 * emit the tags that move from the previous run's formatting to the current one, then processText
 * to escape the text and expand the markers. Attachment placeholders consume the non-external
 * attachments one by one through a shared index that is never reset.
 */
package com.ibm.dv.extension.daejartf;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import ji.document.jiAttachmentData;
import ji.io.XMLTagFilterInputStream;
import ji.io.jiStringReplaceFilterInputStream;
import ji.logging.jiLogger;
import ji.util.CharacterEncoding;

/**
 * Convert RTF to HTML.  
 * <br>Replaces attachment placeholders with image references to the attachment's internal id.
 * <br>Replaces special html characters with escaped versions.
 * <br>Output: Text for the message body with html.
 */
public class RTFtoHTMLConverter {

	/**
	 * Upper-case hex digits indexed by nibble value, used by hex.
	 */
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	private final boolean ignoreEmbeddedXML;
	private final boolean convertASCIIToISOCharEncoding;
	private final String msgCharEncoding; // Message charset name used to detect the encoding of the input.
	// Attachments that are not external.
	private final List<jiAttachmentData> attachmentData;
	// Index of the next attachment to use.
	private int dataItemIndex;
	/**
	 * May be null; log and dumpHTML check for that before logging.
	 */
	private final jiLogger logger;
	
	public RTFtoHTMLConverter(jiLogger logger, jiAttachmentData[] attachments, String msgCharEncoding, boolean convertASCIIToISOCharEncoding, boolean ignoreEmbeddedXML) { 
		this.msgCharEncoding = msgCharEncoding;
		this.convertASCIIToISOCharEncoding = convertASCIIToISOCharEncoding;
		this.ignoreEmbeddedXML = ignoreEmbeddedXML;
		this.logger = logger;
		
		this.dataItemIndex = 0;
		// Only non-external attachments are kept, in array order, because placeholders are matched
		// to them by position; a null array gives an empty list.
		final List<jiAttachmentData> attachmentData = new ArrayList<jiAttachmentData>();
		if (attachments != null) {
			for (int i = 0;i < attachments.length; ++i) {
				if (!attachments[i].isExternal()) {
					attachmentData.add(attachments[i]);
				}
			}
		}
		this.attachmentData = Collections.unmodifiableList(attachmentData);
	}
	/**
	 * Produces a html representation of the RTF text in the input.
	 * <p>
	 * @param in of the RTF document.
	 * @param out for the generated HTML.
	 * @throws Exception if RTF doc can't be created 
	 */
	public void convertToHTML(InputStream in, OutputStream out) throws Exception {		

		// One buffered stream is passed to encoding detection and then wrapped by the filters, so
		// both work on the same stream.
		BufferedInputStream bufferedInput = new BufferedInputStream(in);
		InputStreamReader reader = null;
		
		RTFEditorKit kit = new RTFEditorKit();
	    Document doc = kit.createDefaultDocument();
	    if(doc != null) {

		    String encoding = CharacterEncoding.getCharEncoding(bufferedInput, msgCharEncoding, convertASCIIToISOCharEncoding);
		    log("Encoding of RTF input: " + encoding);
		    
		    // \line becomes a $-delimited marker and \objattph loses its backslash, so the RTF
		    // parser keeps both as ordinary text instead of consuming them as control words;
		    // processText later turns them into a line break and an image.
		    String[] findStrings = {"\\line ", "\\objattph"};
		    String[] replacementStrings = {"$__BREAK__$", "objattph"};
			FilterInputStream embeddedXMLFreeStream = new jiStringReplaceFilterInputStream(bufferedInput, findStrings, replacementStrings);
			if (ignoreEmbeddedXML) {
				// Remove xml tags from the input stream.
				embeddedXMLFreeStream = new XMLTagFilterInputStream(embeddedXMLFreeStream);
			}
			// With no detected encoding the input is read as windows-1252.
			if (encoding == null) {
				reader = new InputStreamReader(embeddedXMLFreeStream, "windows-1252");
			} else {
				reader = new InputStreamReader(embeddedXMLFreeStream, CharacterEncoding.validateCharset(encoding, logger));	  
			}
			
			if (reader != null) {
			    doc.putProperty("stream", encoding);
			    log("Starting read");
			    // Parses the whole filtered stream into doc, inserting at offset 0.
			    kit.read(reader, doc, 0);
			    log("Finished read");
			} 
			
			// The writer is flushed but not closed, so the output stream stays open and closing it
			// is left to the caller.
			LoggingPrintWriter writer = null;
			try {
				writer = new LoggingPrintWriter(out, logger);
				if (doc instanceof StyledDocument) {
					StyledDocument sd = (StyledDocument)doc;
					dumpHTML(sd, writer);
				} else {
					log("Wrong doc type");
				}
			} finally {
				if (writer != null) {
					writer.flush();
				}
			}
			
	    } else {
	    	log("Unable to create RTF doc");
	    	// Thrown only when the kit returns no document; parse errors propagate from kit.read
	    	// unchanged.
	    	throw new Exception("Unable to convert RTF to HTML");
	    }

	}
	
	public void dumpHTML(StyledDocument sd, LoggingPrintWriter pw) {
	    pw.write("<html><body>\n");
	    // An empty style, so comparisons against it reflect only what the document sets; it also
	    // serves as the first "previous" style, so the first run opens whatever formatting it has.
	    Style defaultStyle = new StyleContext().addStyle("plain", null);
	    
	    AttributeSet oldAttrs = defaultStyle;
	    int start = sd.getStartPosition().getOffset();
	    int end = sd.getEndPosition().getOffset();
	   
	    // iterate over elements and look for styles
	    for (int i = start; i < end; ) {
	        Element elem = sd.getCharacterElement(i);
	        int elementStart = elem.getStartOffset();
	        int elementEnd = elem.getEndOffset();
	        AttributeSet newAttrs = elem.getAttributes();
	        processStyle(defaultStyle, oldAttrs, newAttrs, pw);	        	        
	        oldAttrs = newAttrs;
	        try {
	        	// A run may begin before i, so the text is clipped to the range from i to the
	        	// document end.
	        	processText(sd, Math.max(elementStart, i), Math.min(elementEnd, end), pw);
			} catch (BadLocationException e) {
				// A bad range is logged and skipped; the loop goes on with the next run.
				if (logger != null) {
					logger.log("Failed to process text at position " + i, e);
				}
			}
	        // Jumps to the end of the run, so each run is visited once; for example, runs [0,5)
	        // and [5,9) give i = 0, 5, 9.
	        i = elementEnd;
	        pw.flush();
	    }
	   
	    pw.write("\n</body></html>");
	}
	

	/**
	 * Emits closing tags for formats the old run had and the new one lacks, then opening tags for
	 * formats that are new, so the output switches formatting exactly at run boundaries.
	 */
	private void processStyle(AttributeSet defaultStyle, AttributeSet oldAttrs, AttributeSet newAttrs, LoggingPrintWriter pw) {
		boolean oldBold = StyleConstants.isBold(oldAttrs);
		boolean oldStrikeThrough = StyleConstants.isStrikeThrough(oldAttrs);
		boolean oldSubScript = StyleConstants.isSubscript(oldAttrs);
		boolean oldSuperScript = StyleConstants.isSuperscript(oldAttrs);
		boolean oldItalic = StyleConstants.isItalic(oldAttrs);
		boolean oldUnderline = StyleConstants.isUnderline(oldAttrs);
		boolean newBold = StyleConstants.isBold(newAttrs);
		boolean newStrikeThrough = StyleConstants.isStrikeThrough(newAttrs);
		boolean newSubScript = StyleConstants.isSubscript(newAttrs);
		boolean newSuperScript = StyleConstants.isSuperscript(newAttrs);
		boolean newItalic = StyleConstants.isItalic(newAttrs);
		boolean newUnderline = StyleConstants.isUnderline(newAttrs);
		int oldFontSize = StyleConstants.getFontSize(oldAttrs);
		int newFontSize = StyleConstants.getFontSize(newAttrs);
		Color oldColor = StyleConstants.getForeground(oldAttrs);
		Color newColor = StyleConstants.getForeground(newAttrs);
		String oldFontFamily = StyleConstants.getFontFamily(oldAttrs);
		String newFontFamily = StyleConstants.getFontFamily(newAttrs);
		int oldTextAlignment = StyleConstants.getAlignment(oldAttrs);
		int newTextAlignment = StyleConstants.getAlignment(newAttrs);
		
		// Span details are only reconsidered when size, colour or font family differs between the
		// runs. A span is then closed if the old run differed from the default style in any of
		// them, and opened if the new one does. For example, 12pt to 14pt with nothing else set
		// gives sizeChangedOld false and sizeChangedNew true, so only a span with font-size: 14pt
		// is written.
		boolean spanChanged = oldFontSize != newFontSize || !compareTest(oldColor, newColor)
				|| !compareTest(oldFontFamily, newFontFamily);
		boolean sizeChangedOld = spanChanged && sizeChange(oldAttrs, defaultStyle);
		boolean colorChangedOld = spanChanged && colorChange(oldAttrs, defaultStyle);
		boolean fontFamilyChangedOld = spanChanged && fontFamilyChange(oldAttrs, defaultStyle);
		boolean sizeChangedNew = spanChanged && sizeChange(newAttrs, defaultStyle);
		boolean colorChangedNew = spanChanged && colorChange(newAttrs, defaultStyle);
		boolean fontFamilyChangedNew = spanChanged && fontFamilyChange(newAttrs, defaultStyle);
		
		/***** close the old tag, if any */
		if (oldBold && !newBold) {
			pw.append("</b>");
		}
		if (oldStrikeThrough && !newStrikeThrough) {
			pw.append("</s>");
		}
		if (oldSuperScript && !newSuperScript) {
			pw.append("</sup>");
		}
		if (oldSubScript && !newSubScript) {
			pw.append("</sub>");
		}
		if (oldItalic && !newItalic) {
			pw.append("</i>");
		}
		if (oldUnderline && !newUnderline) {
			pw.append("</u>");
		}
		if (sizeChangedOld || colorChangedOld || fontFamilyChangedOld) {
			pw.append("</span>");
		}
		// Any alignment change closes the previous div, whatever its alignment, before a new one
		// is opened below.
		if (oldTextAlignment != newTextAlignment) {
			switch (oldTextAlignment) {
			case StyleConstants.ALIGN_CENTER:
				pw.append("</div>");
				break;
			case StyleConstants.ALIGN_LEFT:
			case StyleConstants.ALIGN_JUSTIFIED:
			case StyleConstants.ALIGN_RIGHT:
			default:
				pw.append("</div>");
			}
		}
		
		/****** start the new tag, if any */
		if (oldTextAlignment != newTextAlignment) {
			// Left and any unlisted value open a plain div.
			switch (newTextAlignment) {
			case StyleConstants.ALIGN_LEFT:
				pw.append("<div>");
				break;
			case StyleConstants.ALIGN_CENTER:
				pw.append("<div align=\"center\">");
				break;
			case StyleConstants.ALIGN_RIGHT:
				pw.append("<div align=\"right\">");
				break;
			case StyleConstants.ALIGN_JUSTIFIED:
				pw.append("<div align=\"justified\">");
				break;
			default:
				pw.append("<div>");
			}
		}
		if (sizeChangedNew || colorChangedNew || fontFamilyChangedNew) {			
			pw.append("<span style=\"");
			if (fontFamilyChangedNew) {
				String fontQuotes = "";
				// Family names containing a space are wrapped in single quotes, e.g. font-family:
				// 'Times New Roman';. The name is escaped because it sits inside a double-quoted
				// style attribute.
				if (newFontFamily.contains(" ")){
					fontQuotes = "'";
				}
				pw.append(" font-family: " + fontQuotes);
				pw.append(escapeAttributeValue(newFontFamily));
				pw.append(fontQuotes + ";");
			}		
			if (colorChangedNew) {
				pw.append(" color: ");				
				// Written as #RRGGBB, e.g. (255, 128, 0) gives #FF8000.
				pw.append(convertColorToHex(newColor));
				pw.append(";");
			}
			if (sizeChangedNew ) {
				pw.append(" font-size: ");
				pw.append(Integer.toString(newFontSize));
				pw.append("pt;");
			}
			pw.append("\">");
			
		}		
		if (!oldUnderline && newUnderline) {
			pw.append("<u>");
		}
		if (!oldItalic && newItalic) {
			pw.append("<i>");
		}
		if (!oldBold && newBold) {
			pw.append("<b>");
		}
		if (!oldStrikeThrough && newStrikeThrough) {
			pw.append("<s>");
		}
		if (!oldSuperScript && newSuperScript) {
			pw.append("<sup>");
		}
		if (!oldSubScript && newSubScript) {
			pw.append("<sub>");
		}		
	}
	
	/**
	 * Two upper-case hex digits for the low byte of v; e.g. 171 gives "AB".
	 */
	private static char[] hex(int v) {
        return new char[] { HEX_ARRAY[v >> 4 & 0x0f], HEX_ARRAY[v & 0x0f] };
    }
	
	/**
	 * Escapes the five characters that could end or break an HTML attribute value; all other
	 * characters pass through.
	 */
	private static String escapeAttributeValue(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\'':
				b.append("&#39;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}
	
	private static String convertColorToHex(Color c) {
		StringBuilder b = new StringBuilder();
		b.append("#");
		b.append(hex(c.getRed()));
		b.append(hex(c.getGreen()));
		b.append(hex(c.getBlue()));
		return b.toString();
	}

	/**
	 * RTF input text conversion to HTML.
	 * <br>A "matched" method takes action based on a pattern of characters matching a defined pattern.
	 * @param document to process.
	 * @param start position in document.
	 * @param end position in document.
	 * @param writer for generated HTML.
	 * @throws BadLocationException - If pos is given as an index that is outside the target of the doc.
	 */
	private void processText(StyledDocument document, int start, int end, PrintWriter writer) throws BadLocationException {
		
		StringBuffer elementText = new StringBuffer();
		// bufLen is 0 because the buffer is new, so the loop below covers all the appended text.
		final int bufLen = elementText.length();
		String str = document.getText(start, end - start);
		// A run that begins with the objattph marker is replaced entirely by an img for the next
		// attachment, or by nothing when none remain.
		if (str.startsWith("objattph")) {
			final jiAttachmentData ad = getAttachmentData();
			if (ad != null) {
				elementText.append("<img src=\"").append(ad.getInternalId()).append("\">");
			}
		} else {
			// Perform conversion over admitted chars in this element.
			elementText.append(str);
			// Scanning backwards keeps positions below i valid while replacements lengthen the
			// text after them.
			for (int i = elementText.length() - 1; i >= bufLen; --i) {
				char c = elementText.charAt(i);
				switch(c) {
					case '<' :    // Start of an HTML tag
	          			elementText.replace(i, i + 1, "&lt;");
	          			break;
	          		case '>' :  // End of an HTML tag
	          			elementText.replace(i, i + 1, "&gt;");
	          			break;
	          		case '\n': // Text line break.
	          			elementText.replace(i, i + 1, "<br/>\n");
	          			break;
	          		case '\t': // Tab
	          			elementText.replace(i, i + 1, "&#09;");
	          			break;
	          		case '"': // Double quotes inside tag.
	          			elementText.replace(i, i + 1, "&quot;");
	          			break;
	          		case '&': // Start of an HTML entity.
	          			elementText.replace(i, i + 1, "&amp;");
	          			break;
	          		case '$': // Line break marker substituted for "\line " in the input.
	          			// On a match i moves to the marker's leading $, so scanning resumes before
	          			// the marker; a $ that does not end a marker is left as it is.
	          			i = matched(elementText, i, "$__BREAK__$", "<br/>\n");
	          			break;
	          		case '\u00a3':
	          			elementText.replace(i, i + 1, "&pound;");
	          			break;
	          		default:
	          			// Numeric entity: for example é (233) first becomes "&#;", then "&#233;"
	          			// once the digits are inserted at i + 2. Surrogate halves are left raw so
	          			// pairs stay intact.
	          			if (c >= 127 && !Character.isLowSurrogate(c) && !Character.isHighSurrogate(c)) {
	          				// Convert non-ASCII characters to numeric html entities
	          				elementText.replace(i, i + 1, "&#;").insert(i + 2, Integer.toString(c));
	          			}
				}
			}
		}
		writer.write(elementText.toString());
	}  

	/**
	 * True when the two sets give different font sizes, with an unset size counting as
	 * StyleConstants' default.
	 */
	public boolean sizeChange(AttributeSet a1, AttributeSet a2) {
		int fs1 = StyleConstants.getFontSize(a1);
		int fs2 = StyleConstants.getFontSize(a2);
		return fs1 != fs2;
	}
	
	public boolean colorChange(AttributeSet a1, AttributeSet a2) {
		Color fg1 = StyleConstants.getForeground(a1);
		Color fg2 = StyleConstants.getForeground(a2);
		return !compareTest(fg1, fg2);
	}
	
	public boolean fontFamilyChange(AttributeSet a1, AttributeSet a2) {
		String ff1 = StyleConstants.getFontFamily(a1);
		String ff2 = StyleConstants.getFontFamily(a2);
		return !compareTest(ff1, ff2);
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and exactly one null is not.
	 */
	private boolean compareTest(Object attr1, Object attr2) {
		if (attr1 == null && attr2 == null) {
			return true;
		} else
			if (attr1 != null && attr2 != null) {
				return attr1.equals(attr2);
			} else {
				return false;
			}
	}
	
	/**
	 * Return next attachment data, or null if there is none left.
	 */
	private jiAttachmentData getAttachmentData() {
		// Each call consumes one attachment in list order; the index never goes back.
		jiAttachmentData attachmentData = null;		
		if (this.attachmentData != null && dataItemIndex < this.attachmentData.size()) {
			attachmentData = this.attachmentData.get(dataItemIndex++);
		}
		return attachmentData;
	}
	/**
	 * Checks for a match of the pattern in buffer.
	 * @param elementText		- The test data to search.
	 * @param index				- Last character of the match (if any).
	 * @param pattern		- The sequence of characters to match.
	 * @param replacementstr	- What to replace the matched text with.
	 * @return	The index of the next input character to scan (rear to front).
	 */
	private int matched(StringBuffer elementText, int index, String pattern, String replacementstr) {
		// The caller has already seen the last character, so only the first and middle pattern
		// characters are checked. Tracing "a$__BREAK__$" with index 11: start is 1, text[1] is
		// '$', and pattern[9..1] matches text[10..2]. So i reaches 0, text[1..11] becomes
		// "<br/>\n", and 1 is returned.
		int next = index;
		int start = index - pattern.length() + 1;
		if (start >= 0) {
			if (elementText.charAt(start) == pattern.charAt(0)) {
				int i;
				int j = index - 1;
				for (i = pattern.length() - 2; i > 0; --i) {
					if (pattern.charAt(i) == elementText.charAt(j)) {
						--j;
					} else {
						break;
					}
				}
				if (i == 0) {
					next = start;
					elementText.replace(start, index + 1, replacementstr);
				}
			}
		}
		return next;
	}
	
	private void log(String s) {
		if (logger != null) {
			logger.log(s);
		}
	}
	
	/**
	 * Also logs every string written through write(String) or append(String) when a logger is set,
	 * dropping one trailing newline from the logged copy.
	 */
	private class LoggingPrintWriter extends PrintWriter {

		private jiLogger logger = null;

		public LoggingPrintWriter(OutputStream out, jiLogger logger) {
			super(out);
			this.logger = logger;
		}

		@Override
		public void write(String s, int offset, int length) {
			super.write(s, offset, length);
			
		}

		public void append(String s) {
			// Routed through write so the tags appended by processStyle are logged too.
			write(s);
		}
		
		@Override
		public void write(String s) {
			if (s.endsWith("\n")) {				
				if (logger != null) {
					log(s.substring(0, s.length() - 1));
				}
			} else {
				if (logger != null) {
					log(s);
				}
			}
			super.write(s);
		}
		
	}

	
}

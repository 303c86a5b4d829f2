/*
 * Converts an HTML byte stream into tagged XHTML-style output collected in an in-memory buffer.
 * clean() runs two passes over the same stream. First, getCharset() reads the opening bytes
 * looking for a meta charset declaration and then resets the stream. Second, scan() cuts the bytes
 * at '<' and '>' into text runs, start tags, end tags and comment-like blocks. Each piece is
 * decoded with documentCharset, rewritten by the matching format method and handed to XHTMLWriter
 * between "<XHTML>" and "</XHTML>". Both passes depend on mark/reset of the stream, and
 * documentCharset must be set before any piece is decoded.
 */
package com.ibm.dv.filter.html.core;

import com.ibm.dv.filter.html.common.ParserContext;
import com.renririx.icu.api.ICUConverter;
import com.renririx.io.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cleaner {

	/**
	 * Source stream, read once by each pass of clean(); clean() swaps it for an in-memory copy
	 * when it lacks mark support, and scan() closes it.
	 */
	private InputStream is;

	/**
	 * Output buffer shared with xhtmlWriter by the two-argument constructor and returned by
	 * clean(); it is null when the no-argument constructor is used.
	 */
	private ByteArrayOutputStream os;

	private XHTMLWriter xhtmlWriter;
	/**
	 * Charset name used to decode every piece of markup and text; it is null until getCharset()
	 * runs and falls back to DEFAULT_CHARSET when no declaration is found.
	 */
	protected String documentCharset;
	private ParserContext parserContext;

	/**
	 * 62 and 60 are the ASCII codes of '>' and '<'; scan() compares raw bytes against them before
	 * any decoding happens.
	 */
	private static final int END_TAG_FLAG= 62;
	private static final int START_TAG_FLAG= 60;

	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final char OPEN_TAG="<".toCharArray()[0];
	/**
	 * trim() drops the trailing space, so EQUAL_CHAR is '=' and CLOSE_TAG below is '>'.
	 */
	private static final char EQUAL_CHAR  = new String ("= ").trim().toCharArray()[0];
	private static final char DOUBLE_QOUTES=new String("\"").toCharArray()[0];
	private static final char SINGLE_QOUTES="'".toCharArray()[0];
	private static final char SLASH=new String("/").toCharArray()[0];
	private static final char CLOSE_TAG=new String ("> ").trim().toCharArray()[0];
	/**
	 * Marker stored in tagName by formatStartTag once the tag name has been written, so later
	 * characters are treated as attribute text.
	 */
	private static final String TAG_NAME_USED="finish";
	private static final char COLON_CHAR=new String(":").toCharArray()[0];
	private static final char SPACE_CHAR=new String(" ").toCharArray()[0];
	private static final char AMPERSAND_CHAR=new String("&").toCharArray()[0];

	private static final char NEW_LINE_CHAR   = '\n';
	private static final char TAB_CHAR = '\t';
	private static final char CARRIAGE_RETURN_CHAR = '\r';
	private static final char HASH_CHAR   = new String ("#").trim().toCharArray()[0];
	private static final char PLUS_CHAR = "+".toCharArray()[0];

    /**
     * Creates only the writer; is, os and parserContext stay null, so clean(), convertText and the
     * format methods that log need the two-argument constructor.
     */
    public Cleaner() {
		xhtmlWriter = new XHTMLWriter();
    }

    /**
     * Only the stream is checked; parserContext is used on every path of clean() and must be
     * non-null as well.
     */
    public Cleaner(InputStream is, ParserContext parserContext) throws Exception {
		if (is == null) {
			throw new Exception("is is empty");
		} else {
			this.parserContext = parserContext;
			this.is = is;
			this.os = new ByteArrayOutputStream();
			xhtmlWriter = new XHTMLWriter(os, this.parserContext);
		}
    }

    public ByteArrayOutputStream clean() throws Exception {
		// getCharset() and scan() both rewind with mark/reset, and a ByteArrayInputStream over a
		// full copy can return to its mark however far it has read.
		if (!is.markSupported()) {
			//we assume that is.mark and reset do not work for this scanerio
			ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
			StreamCopier.copy(is, tempOutputStream);
			is = new ByteArrayInputStream(tempOutputStream.toByteArray());
		}

		//1st pass is to get the charset for this document
		getCharset();

		//2nd pass is to clean up the document
		scan();
		return os;
    }

    public String convertText(byte[] text) throws UnsupportedEncodingException {
		String str;
		if (parserContext.getIcuDataLoader() != null) {
			ICUConverter converter = new ICUConverter(parserContext.getIcuDataLoader());
			str = converter.toUnicode(text, documentCharset);
		} else {
			str = new String(text, documentCharset);
		}

		StringBuffer tempBuffer = new StringBuffer(str);
		// replacing control characters with "REPLACEMENT CHARACTER: r'\ufffd'"
		for (int i = 0; i < tempBuffer.length(); i++) {
			// substitute character
			if (tempBuffer.charAt(i) == '\u001A') {
				tempBuffer.setCharAt(i, '\uFFFD');
				// record separator
			} else if (tempBuffer.charAt(i) == '\u001E') {
				tempBuffer.setCharAt(i, '\uFFFD');
			}
		}
		return tempBuffer.toString();
    }

    /**
     * Turns a raw start tag into lowercase text with quoted attribute values, or returns "" when
     * the tag name contains a colon. The first pass puts a space after each closed quoted value.
     * The second walks the characters and uses tagName, tempString and charCounter as state.
     * Example: "<a b=x>" becomes "<a b=\"x\" >", "<input checked>" becomes "<input
     * checked=\"checked\" >", and "<o:p>" becomes "". An empty or null tag throws
     * NullPointerException.
     */
    public String formatStartTag(String tagString) throws Exception {

		//sanity check
		String formattedTag = "";
		if (tagString == null || tagString.length() == 0) {
			throw new NullPointerException("HTML Renderer : the Start Tag String is empty");
		} else {
			char[] tagChar = tagString.toCharArray();
			String tempString="";
			int numberOfAttributeValueSingleQuotes=0;
			int numberOfAttributeValueDobleQoutes=0;

			// 1st pass: make sure a space follows every closed quoted value
			for (int i=0; i< tagChar.length;i++){
				if(tagChar[i]==SINGLE_QOUTES){
					// A quote counts only while no quote of the other kind is open, so an
					// apostrophe inside a double-quoted value does not close anything.
					if(numberOfAttributeValueDobleQoutes==0 && numberOfAttributeValueSingleQuotes<=1){
						numberOfAttributeValueSingleQuotes++;
					}
				}else if(tagChar[i]==DOUBLE_QOUTES){
					if(numberOfAttributeValueSingleQuotes==0 && numberOfAttributeValueDobleQoutes<=1){
						numberOfAttributeValueDobleQoutes++;
					}
				}
				tempString = tempString+ tagChar[i];
				// When a value's second quote is reached, a space is added if the next character
				// is not one, so "<a b=\"x\"c>" becomes "<a b=\"x\" c>".
				if(numberOfAttributeValueSingleQuotes==2 ){
					if(tagChar[i+1]!=' '){
						tempString = tempString+" ";
					}
					numberOfAttributeValueSingleQuotes=0;
				}
				if(numberOfAttributeValueDobleQoutes==2){
					if(tagChar[i+1]!=' '){
						tempString = tempString+" ";
					}
					numberOfAttributeValueDobleQoutes=0;
				}
			}

			// 2nd pass: split the tag into its name and attributes
			tagChar=tempString.toCharArray();
			tempString="";
			String tagName="";
			int charCounter=0;
			boolean colonChar = false;
			boolean isEqualValueExist = false;
			for (int i=0; i< tagChar.length;i++){
				// Line breaks, tabs and '+' are all turned into spaces, so each of them separates
				// attributes the same way a space does.
				if(tagChar[i]==NEW_LINE_CHAR || tagChar[i]==CARRIAGE_RETURN_CHAR || tagChar[i]==TAB_CHAR || tagChar[i]==PLUS_CHAR ){
					tagChar[i]=SPACE_CHAR;
				}
				if(tagChar[i]==OPEN_TAG){
					formattedTag = formattedTag+ tagChar[i];
				}else if(tagChar[i]==EQUAL_CHAR){
					if(!(tempString.isEmpty())){
						tempString = tempString+ tagChar[i];
					}
				}else if(tagChar[i]==DOUBLE_QOUTES || tagChar[i]==SINGLE_QOUTES){
					// an attribute value containing a quote
					if(charCounter>1){
						charCounter=0;
						charCounter++;
					}else{
						charCounter++;
					}
					tempString = tempString+ tagChar[i];
				}else if(tagChar[i]==SLASH){
					// A '/' followed by '>' ends the tag like '>' does, and the '/' itself is
					// written at the end of this branch; any other '/' stays part of the attribute
					// text, as in a URL path.
					if(tagChar[i+1]==CLOSE_TAG){
						// the tag name is complete
						if(!(tagName.equalsIgnoreCase(TAG_NAME_USED)) && !(tempString.isEmpty())){
							if(tagName.contains(String.valueOf(COLON_CHAR))){
								// tag names with a colon are dropped
								formattedTag = "";
								break;
							}
							char[] tagNameChar = convertStringtoChar(tagName);
							for (int j=0;j<tagNameChar.length;j++){
								formattedTag = formattedTag+tagNameChar[j];
							}
							// The tag name has been written; from here on every non-special
							// character is collected as attribute text.
							tagName=TAG_NAME_USED;
							tempString="";
							// For html the tag is closed here and the loop stops, so any
							// attributes of <html> are dropped: "<html lang=en>" becomes "<html
							// >".
							if(formattedTag.trim().equalsIgnoreCase("<html")){
								formattedTag = formattedTag +CLOSE_TAG;
								break;
							}
						}
						// the last attribute is complete
						else if(tagName.equalsIgnoreCase(TAG_NAME_USED) && !(tempString.isEmpty())){
							String last = getLastCharacter(tempString);
							if(!(last.equalsIgnoreCase(String.valueOf(DOUBLE_QOUTES))) && !(last.equalsIgnoreCase(String.valueOf(SINGLE_QOUTES)))){
								if(tempString.contains(String.valueOf(EQUAL_CHAR))){
									String[] stringBroken=splitByEqual(tempString);
									String concatedString;
									// Attribute names containing a colon, such as a prefixed
									// namespace name, are written as nothing.
									if(stringBroken[0].contains(String.valueOf(COLON_CHAR))){
										concatedString = "";
									}else{
										concatedString = concatStringWithQoutes(tempString,stringBroken);
									}
									char[] tempStr=convertStringtoChar(concatedString);
									for (int j=0;j<tempStr.length;j++){
										formattedTag = formattedTag+tempStr[j];
									}
								}
								// the attribute doesnt cantain an equal char
								else{
									String lastCH = getLastCharacter(tempString);
									if(!(tempString.contains(String.valueOf(EQUAL_CHAR))) || (lastCH.equalsIgnoreCase(String.valueOf(DOUBLE_QOUTES)) && lastCH.equalsIgnoreCase(String.valueOf(SINGLE_QOUTES)))){
										String concatedString =concatSelfStringWithQoutes(tempString,tempString);
										char[] tempStr=convertStringtoChar(concatedString);
										for (int j=0;j<tempStr.length;j++){
											// A literal '&' in an attribute is written as "&#38;"
											// so the output stays well-formed XML.
											if(tempStr[j]==AMPERSAND_CHAR){
												formattedTag = formattedTag+"&#38;";
											}else{
												formattedTag = formattedTag+tempStr[j];
											}
										}
									}
								}
							}else if(tempString.contains(String.valueOf(EQUAL_CHAR))){
								if(!(splitByEqual(tempString)[0].contains(String.valueOf(COLON_CHAR)))){
									char[] tempStr=convertStringtoChar(tempString);
									for (int j=0;j<tempStr.length;j++){
										if(tempStr[j]==AMPERSAND_CHAR){
											formattedTag = formattedTag+"&#38;";
										}else{
											formattedTag = formattedTag+tempStr[j];
										}
									}
								}
							}
							tempString="";
							formattedTag = formattedTag+" ";
						}
						// Appends the '/' whose next character is '>'; that '>' is handled on the
						// next pass of the loop.
						formattedTag = formattedTag + tagChar[i];
					}else{
						tempString = tempString + SLASH;
					}
				}else if(tagChar[i]==CLOSE_TAG){
					// the tag name is complete
					if(!(tagName.equalsIgnoreCase(TAG_NAME_USED)) && !(tempString.isEmpty())){
						if(tagName.contains(String.valueOf(COLON_CHAR))){
							// tag names with a colon are dropped
							formattedTag = "";
							break;
						}
						char[] tagNameChar = convertStringtoChar(tagName);
						for (int j=0;j<tagNameChar.length;j++){
							formattedTag = formattedTag+tagNameChar[j];
						}
						tagName=TAG_NAME_USED;
						tempString="";
						if(formattedTag.trim().equalsIgnoreCase("<html")){
							formattedTag = formattedTag +CLOSE_TAG;
							break;
						}
					}
					// the last attribute is complete
					else if(tagName.equalsIgnoreCase(TAG_NAME_USED) && !(tempString.isEmpty())){
						String last = getLastCharacter(tempString);
						if(!(last.equalsIgnoreCase(String.valueOf(DOUBLE_QOUTES))) && !(last.equalsIgnoreCase(String.valueOf(SINGLE_QOUTES)))){
							if(tempString.contains(String.valueOf(EQUAL_CHAR))){
								String[] stringBroken= splitByEqual(tempString);
								String concatedString;
								if(stringBroken[0].contains(String.valueOf(COLON_CHAR))){
									concatedString = "";
								}else{
									concatedString = concatStringWithQoutes(tempString,stringBroken);
								}
								char[] tempStr= convertStringtoChar(concatedString);
								for (int j=0;j<tempStr.length;j++){
									if(tempStr[j]==AMPERSAND_CHAR){
										formattedTag = formattedTag+"&#38;";
									}else{
										formattedTag = formattedTag+tempStr[j];
									}
								}
							}else{
								String lastCH = getLastCharacter(tempString);
								if(!(tempString.contains(String.valueOf(EQUAL_CHAR))) || (lastCH.equalsIgnoreCase(String.valueOf(DOUBLE_QOUTES)) && lastCH.equalsIgnoreCase(String.valueOf(SINGLE_QOUTES)))){
									String concatedString =concatSelfStringWithQoutes(tempString,tempString);
									char[] tempStr= convertStringtoChar(concatedString);
									for (int j=0;j<tempStr.length;j++){
										if(tempStr[j]==AMPERSAND_CHAR){
											formattedTag = formattedTag+"&#38;";
										}else{
											formattedTag = formattedTag+tempStr[j];
										}
									}
								}
							}
						}else if(tempString.contains(String.valueOf(EQUAL_CHAR))){
							if(!(splitByEqual(tempString)[0].contains(String.valueOf(COLON_CHAR)))){
								char[] tempStr=convertStringtoChar(tempString);
								for (int j=0;j<tempStr.length;j++){
									if(tempStr[j]==AMPERSAND_CHAR){
										formattedTag = formattedTag+"&#38;";
									}else{
										formattedTag = formattedTag+tempStr[j];
									}
								}
							}
						}
						tempString="";
						formattedTag = formattedTag+" ";
					}
					formattedTag = formattedTag + tagChar[i];
				}else if(tagChar[i]==SPACE_CHAR){
					// the tag name is complete
					if(!(tagName.equalsIgnoreCase(TAG_NAME_USED)) && !(tempString.isEmpty())){
						if(tagName.contains(String.valueOf(COLON_CHAR))){
							// tag names with a colon are dropped
							formattedTag = "";
							break;
						}
						char[] tagNameChar = convertStringtoChar(tagName);
						// The tag name is written and a space follows it, so "<a b" yields "<a "
						// before any attribute is read.
						if(tagChar[i+1]!=SPACE_CHAR || tagChar[i+1]!=CLOSE_TAG){
							for (int j=0;j<tagNameChar.length;j++){
								formattedTag = formattedTag+tagNameChar[j];
							}
						}
						tagName=TAG_NAME_USED;
						tempString="";
						formattedTag = formattedTag+ SPACE_CHAR;
						if(formattedTag.trim().equalsIgnoreCase("<html")){
							formattedTag = formattedTag +CLOSE_TAG;
							break;
						}
					}
					// an attribute may end at this space
					else if(tagName.equalsIgnoreCase(TAG_NAME_USED) && !(tempString.isEmpty())){
						String last = getLastCharacter(tempString);
						// The space may end the attribute when the value does not end in a quote
						// or when at most one quote has been seen, meaning no quoted value has
						// been closed.
						if(!(last.equalsIgnoreCase(String.valueOf(DOUBLE_QOUTES))) && !(last.equalsIgnoreCase(String.valueOf(SINGLE_QOUTES))) || charCounter<=1){
							// colonChar is set when a colon appears in an unquoted value after
							// '=', for example href=http:x; the value is then flushed at this
							// space unless "/" or ">" comes next.
							if(colonChar){
								if(tagChar[i+1]!=SLASH && tagChar[i+1]!=CLOSE_TAG){
									String[] stringBroken= splitByEqual(tempString);
									String concatedString;
									if(stringBroken[0].contains(String.valueOf(COLON_CHAR))){
										concatedString = "";
									}else{
										formattedTag = formattedTag + " ";
										concatedString = concatStringWithQoutes(tempString,stringBroken);
									}
									char[] tempStr= convertStringtoChar(concatedString);
									for (int j=0;j<tempStr.length;j++){
										if(tempStr[j]==AMPERSAND_CHAR){
											formattedTag = formattedTag+"&#38;";
										}else{
											formattedTag = formattedTag+tempStr[j];
										}
									}
									tempString="";
									colonChar=false;
									formattedTag = formattedTag + " ";
								}
							}else if(tagChar[i+1]==SLASH && tagChar[i+1]==CLOSE_TAG){
								if(!(last.equalsIgnoreCase(String.valueOf(SPACE_CHAR)))){
									tempString = tempString + tagChar[i];
								}
							}else if(tempString.contains(String.valueOf(EQUAL_CHAR))){
								// look for another attribute value later in the tag
								for (int j=i;j<tagChar.length;j++){
									if(tagChar[j]==EQUAL_CHAR){
										isEqualValueExist =true;
										break;
									}
								}
								if(isEqualValueExist){
									String[] stringBroken= splitByEqual(tempString);
									String lastCH = getLastCharacter(tempString);
									// A value with a quote that is still open keeps the space, so
									// title="a b" stays one attribute.
									if(tempString.contains(String.valueOf(EQUAL_CHAR)) && (tempString.contains(String.valueOf(DOUBLE_QOUTES)) || tempString.contains(String.valueOf(SINGLE_QOUTES)))
											&& (!(lastCH.equalsIgnoreCase(String.valueOf(DOUBLE_QOUTES))) || !(lastCH.equalsIgnoreCase(String.valueOf(SINGLE_QOUTES))))) {
										// the quoted value is still open, keep the space
										tempString = tempString+ tagChar[i];
									}else{
										String concatedString;
										if(stringBroken[0].contains(String.valueOf(COLON_CHAR))){
											concatedString = "";
										}else{
											concatedString = concatStringWithQoutes(tempString,stringBroken);
										}
										char[] tempStr= convertStringtoChar(concatedString);
										for (int j=0;j<tempStr.length;j++){
											if(tempStr[j]==AMPERSAND_CHAR){
												formattedTag = formattedTag+"&#38;";
											}else{
												formattedTag = formattedTag+tempStr[j];
											}
										}
										tempString="";
										formattedTag = formattedTag + " ";
										isEqualValueExist = false;
									}
								}else if(!(last.equalsIgnoreCase(String.valueOf(SPACE_CHAR)))){
									tempString = tempString+ tagChar[i];
								}
							}else{
								// for attributes that took this format <html attr attr>
								String concatedString =concatSelfStringWithQoutes(tempString,tempString);
								char[] tempStr= convertStringtoChar(concatedString);
								for (int j=0;j<tempStr.length;j++){
									if(tempStr[j]==AMPERSAND_CHAR){
										formattedTag = formattedTag+"&#38;";
									}else{
										formattedTag = formattedTag+tempStr[j];
									}
								}
								tempString="";
								formattedTag = formattedTag + " ";
							}
						}else if(tagChar[i+1]!=EQUAL_CHAR && tagChar[i+1]!=DOUBLE_QOUTES && tagChar[i]!=SINGLE_QOUTES){
							if(!(last.equalsIgnoreCase(String.valueOf(DOUBLE_QOUTES))) && !(last.equalsIgnoreCase(String.valueOf(SINGLE_QOUTES)))){
								if(splitByEqual(tempString)[0].contains(String.valueOf(COLON_CHAR))){
									tempString = "";
									colonChar = false;
								}else{
									formattedTag = formattedTag + " ";
								}
								char[] tempStr= convertStringtoChar(tempString);
								for (int j=0;j<tempStr.length;j++){
									if(tempStr[j]==AMPERSAND_CHAR){
										formattedTag = formattedTag+"&#38;";
									}else{
										formattedTag = formattedTag+tempStr[j];
									}
								}
							}else if(splitByEqual(tempString)[0].contains(String.valueOf(COLON_CHAR))){
								colonChar = false;
							}else{
								// A closed quoted value such as b="x" is copied as it stands, with
								// '&' escaped.
								char[] tempStr= convertStringtoChar(tempString);
								for (int j=0;j<tempStr.length;j++){
									if(tempStr[j]==AMPERSAND_CHAR){
										formattedTag = formattedTag+"&#38;";
									}else{
										formattedTag = formattedTag+tempStr[j];
									}
								}
							}
							tempString="";
							formattedTag = formattedTag + " ";
						}
					}
				}else if(tagName.isEmpty() && tempString.isEmpty()){
					tagName= tagName + tagChar[i];
					tempString= tempString + tagChar[i];
				}else if(!(tagName.equalsIgnoreCase(TAG_NAME_USED)) && !(tempString.isEmpty())){
					tagName= tagName + tagChar[i];
					tempString= tempString + tagChar[i];
				}else if(tagName.equalsIgnoreCase(TAG_NAME_USED)&& tempString.isEmpty()){
					tempString= tempString + tagChar[i];
				}else if(tagName.equalsIgnoreCase(TAG_NAME_USED)&& !(tempString.isEmpty())){
					if(tagChar[i]==COLON_CHAR){
						// to check if there is attr=value OR NOT
						if(tempString.contains(String.valueOf(EQUAL_CHAR)) ){
							if(!(tempString.contains(String.valueOf(DOUBLE_QOUTES))) && !(tempString.contains(String.valueOf(SINGLE_QOUTES)))){
								colonChar=true;
							}else{
								colonChar=false;
							}
						}
					}else if(tagChar[i]!=DOUBLE_QOUTES && tagChar[i]!=SINGLE_QOUTES){
						// A character right after a closed quote starts a new attribute, so a
						// space is inserted before it.
						if((getLastCharacter(tempString).equalsIgnoreCase(String.valueOf(DOUBLE_QOUTES)) || getLastCharacter(tempString).equalsIgnoreCase(String.valueOf(SINGLE_QOUTES))) && charCounter!=1){
							tempString = tempString + SPACE_CHAR;
						}
					}else if(charCounter>1){
						charCounter=0;
						charCounter++;
					}else{
						charCounter++;
					}
					tempString = tempString + tagChar[i];
				}
			}
			// Lower-cases the whole tag, attribute values included. It also undoes the '&'
			// escaping for the &quot; and &#39; references that were already present.
			formattedTag = formattedTag.replaceAll("&#38;quot;", String.valueOf("&quot;")).toLowerCase().replaceAll("&#38;#39;", String.valueOf("&#39;")).toLowerCase();
		}
		return formattedTag;
    }

    /**
     * Lowercases the end tag text, and returns "" when it contains a colon, so "</o:p>" is written
     * as an empty end tag. Empty input is logged at level 2 before the NullPointerException.
     */
    public String formatEndTag(String endTag) throws Exception {
		//sanity check
		String formattedTag = "";
		if (endTag == null || endTag.length() == 0) {
			this.parserContext.getLogger().log(2, "HTML Renderer : the End Tag String is empty");
			throw new NullPointerException("HTML Renderer : the End Tag String is empty");
		} else {
			// to check if the localname contains colon
			if(endTag.contains(String.valueOf(COLON_CHAR))){
				formattedTag = "";
			}else{
				formattedTag = endTag.toLowerCase();
			}
		}
		return formattedTag;
    }

    /**
     * Escapes a text run for XML and wraps it in <text>...</text>. Runs of the form "&...;" are
     * found first with a lazy regex, and their start and end offsets are kept in entityDataMap. A
     * '&' that does not start such a run becomes "&amp;".
     */
    public String formatText(String textString) throws Exception {
		//sanity check
		String formattedText = "";
		if (textString == null || textString.length() == 0) {
			this.parserContext.getLogger().log(2, "HTML Renderer : the String is empty");
			throw new NullPointerException("HTML Renderer : the String is empty");
		} else {
			char[] sData = textString.toCharArray();
			// The lazy match runs from each '&' to the nearest following ';', and it may cross
			// spaces; each start offset maps to its end offset.
			final Pattern ENTITY_PATTERN    = Pattern.compile("&.*?;");
			final Matcher entityMatcher         = ENTITY_PATTERN.matcher(textString);
			HashMap entityDataMap=new HashMap();

			// add the entity locations into hash map
			while (entityMatcher.find()) {
				entityDataMap.put(Integer.valueOf(entityMatcher.start()),Integer.valueOf(entityMatcher.end()));
			}

			int charCounter = 0;
			StringBuffer xmlString = new StringBuffer();
			String formStr = "";
			String tempEntity = "";
			char[] tempEntity1 = {};
			String tmp = "";
			boolean analyzed=false;
			for (int i = 0; i < sData.length; i++) {
				// A CR at index 0 and a LF at index 1 are skipped, so a text run that opens with
				// "\r\n" loses that line break.
				if ((sData[i] == NEW_LINE_CHAR && i == 1) || (sData[i] == CARRIAGE_RETURN_CHAR && i == 0)) {

				} else {
					// Every other tab, CR or LF becomes a space before it is copied.
					if (sData[i] == TAB_CHAR
							|| sData[i] == NEW_LINE_CHAR
							|| sData[i] == CARRIAGE_RETURN_CHAR) {
						sData[i] = ' ';
					}
					if (!analyzed) {
						// When an '&...;' run starts here, charCounter holds its remaining length;
						// for "a&b;c" the run "&b;" is collected into formStr over three
						// characters.
						if (entityDataMap.containsKey(Integer.valueOf(i))) {
							// an entity starts here
							charCounter = ((Integer) entityDataMap.get(Integer
									.valueOf(i))).intValue() - i;
							formStr += sData[i];
							charCounter--;
						} else if (charCounter > 0) {
							formStr += sData[i];
							// Collection ends at the run's ';' or early when a space follows; the
							// next character is then handled by the analyzed branch.
							if (--charCounter == 0 || sData[i + 1] == ' ') {
								analyzed = true;
							}
						} else if (sData[i] == AMPERSAND_CHAR) {
							// An '&' outside any matched run is escaped directly.
							xmlString.append("&amp;");
						} else {
							xmlString.append(sData[i]);
						}
					} else {
						tempEntity = getEntityNumber(formStr);
						boolean checkContains = containsEntity(formStr);
						// A whole-run key in Entities.ENTITIES whose value has no '&' is written
						// as that value.
						if (tempEntity != null && !tempEntity.contains("&")) {
							xmlString.append(tempEntity);
						} else if (checkContains) {
							for (Iterator it = Entities.ENTITIES.entrySet().iterator(); it.hasNext();) {
								Map.Entry entry = (Map.Entry)it.next();
								String key = (String)entry.getKey();
								String value = (String)entry.getValue();
								if(formStr.contains(key)){
									xmlString.append(formStr.replaceAll(key,value));
								}
							}
						} else if (formStr.contains("&") && !containsEntity(formStr)) {
							StringBuffer tmpStr = new StringBuffer();
							tempEntity1 = formStr.toCharArray();
							for (int r = 0; r < tempEntity1.length; r++) {
								if (tempEntity1[r] == '&'
										&& tempEntity1[r + 1] != '#') {
									tmpStr.append("&amp;");
								} else {
									tmpStr.append(tempEntity1[r]);
								}
							}
							xmlString.append(tmpStr);
						} else {
							xmlString.append(formStr);
						}

						if(!(formStr.equalsIgnoreCase(""))){
							// If another entity starts at the current '&', collection starts over
							// from it; otherwise the character is appended and collection is
							// cleared.
							if (sData[i] == AMPERSAND_CHAR && entityDataMap.containsKey(Integer.valueOf(i))) {
								// the next entity starts right away
								charCounter = ((Integer) entityDataMap.get(Integer.valueOf(i))).intValue() - i;
								formStr = "" + sData[i];
								charCounter--;
								analyzed = false;
							} else {
								xmlString.append(sData[i]);
								formStr = "";
								analyzed = false;
							}
						}
					}
				}
			}

			// Flushes a run that is still pending when the text ends, as with "a&b;" where ';' is
			// the last character.
			tmp = getEntityNumber(formStr);
			if(tmp!=null){
				xmlString.append(tmp);
			}else xmlString.append(formStr);

			formattedText="<text>".concat(xmlString.toString()).concat("</text>");
		}
		return formattedText;
    }

    /**
     * Only validates and logs; it returns the comment unchanged, and processComment strips the
     * markers.
     */
    public String formatComment(String commentString) throws Exception {
		//sanity check
		if (commentString == null || commentString.length() == 0) {
			parserContext.getLogger().log(2, "HTML Renderer : the Comment is empty");
			throw new NullPointerException("HTML Renderer : the Comment is empty");
		}
		return commentString;
    }

    /**
     * Scans at most the first 512 bytes for a meta charset declaration. Bytes are gathered per tag
     * between '<' and '>', and comments are skipped. Each completed tag is searched word by word
     * for "meta", then "charset", then "=", then a value. Both <meta charset="utf-8"> and a
     * content attribute ending in "charset=iso-8859-1" give the value between '=' and the closing
     * quote. The stream is then reset for scan().
     */
    protected void getCharset() throws IOException {
		parserContext.getLogger().log(1, " Html-Renderer :Cleaner  get charset  started");
		ArrayList charset = new ArrayList();
		String documentCharset = "";
		Boolean isMetaStarted=false;
		Boolean isCharsetStarted=false;
		Boolean isEqualStarted=false;
		Boolean isComment=false;
		int count=0;
		int i = 0;
		is.mark(512);
		while ((i = is.read()) != -1 && count++ < 512) {
			charset.add(Byte.valueOf((byte) i));
			// The list is cleared at each '<', so a '!' at size 1 is the byte right after '<';
			// this starts comment mode.
			if((charset.size()==1)&&((char)i=='!')){
				isComment = true;
			}
			// skip everything up to the end of the comment
			if (isComment) {
				// 45 is the ASCII code of '-'; comment mode ends at a '>' that follows two '-'
				// bytes.
				if(((char)i=='>')&&(((Byte)charset.get(charset.size()-2)).byteValue() ==45)&&(((Byte)charset.get(charset.size()-3)).byteValue() ==45)){
					isComment =false;
				}
				continue;
			}
			if (((char) i == '<')) {
				charset = new ArrayList();
			}
			// a tag is complete, look for a meta charset declaration in it
			else if (((char) i == '>')) {
				String temp="";
				for(int j=0;j<charset.size();j++){
					char ch= (char)((Byte)charset.get(j)).byteValue();
					// Each byte is cast to char, and whitespace or '<' resets the current word, so
					// "meta" and "charset" must be separate words to match.
					if(' ' == ch || '\n' == ch || '\r' == ch||'\t' == ch || '<' == ch){
						temp = "";
					}else{
						temp  = temp  + ch;
						if( temp.equalsIgnoreCase("meta") && isMetaStarted==false){
							isMetaStarted =true;
							temp = "";
						}
						else if( isMetaStarted && temp.equalsIgnoreCase("charset")){
							isCharsetStarted =true;
							temp = "";
						}else if(isMetaStarted && isCharsetStarted && temp.equalsIgnoreCase("=")){
							isEqualStarted =true;
							temp = "";
						}
						else if(isMetaStarted &&  isCharsetStarted &&isEqualStarted && ((char)((Byte)charset.get(j)).byteValue() == SINGLE_QOUTES || (char)((Byte)charset.get(j)).byteValue() == DOUBLE_QOUTES || (char)((Byte)charset.get(j)).byteValue()=='>') && (temp.length()>1)){
							if(temp.startsWith("\"") || temp.startsWith("'")){
								temp = temp.substring(1,temp.length());
							}
							documentCharset = temp.substring(0, temp.length()-1);
							isEqualStarted = false;
							isCharsetStarted = false;
							isMetaStarted = false;
							// Setting j to the list size ends the word loop after the first value
							// is found.
							j = charset.size();
						}
					}
				}

				charset = new ArrayList();
			}
		}
		// Returns to the mark set at the start of the stream, so the bytes read here are read
		// again by scan().
		is.reset();
		if (documentCharset.trim().equals("")) {
			documentCharset = Cleaner.DEFAULT_CHARSET;
			parserContext.getLogger().log(4, " Html-Renderer :Cleaner  getCharset did not find any charset and will use the default (" + documentCharset + ") ");
		} else {
			parserContext.getLogger().log(3, " Html-Renderer :Cleaner  getCharset is : " + documentCharset);
		}
		// The local variable shadows the field, so the result is copied both to the field and into
		// the shared parser context.
		this.documentCharset = documentCharset;
		parserContext.setDocumentCharset(documentCharset);
		parserContext.getLogger().log(1, " Html-Renderer :Cleaner  get Charset finished");
    }


    // -------------------------------------------------------------

    private void processComment(byte[] comment) throws Exception {
		if (comment == null) {
			throw new Exception("comment is empty");
		} else {

			String formattedString = formatComment(new String(comment, documentCharset));
			formattedString = formattedString.replaceAll("/*.*/", "");
			formattedString = formattedString.replaceAll("<!--", "");
			formattedString = formattedString.replaceAll("-->", "");

			xhtmlWriter.writeComment(formattedString);
		}
    }

    /**
     * Closes the document wrapper that processStartDocument opened; it is called once, after the
     * scan loop.
     */
    private void processEndDocument() throws Exception {
		String endTag = new String("</XHTML>");
		xhtmlWriter.writeEndDocument(endTag);
    }

    /**
     * Even an end tag that formats to "" is passed to the writer.
     */
    private void processEndTag(byte[] tag) throws Exception {
		if (tag == null) {
			throw new Exception("tag is empty");
		} else {
			String formattedString = formatEndTag(new String(tag, documentCharset));
			xhtmlWriter.writeEndTag(formattedString);
		}
    }

    private void processStartDocument() throws Exception {
		String startTag = new String("<XHTML>");
		xhtmlWriter.writeStartDocument(startTag);
    }

    /**
     * Removes the spaces around each '=' before formatting, repeating until getEqualIndex finds
     * none; each round removes at least one space, so the loop ends. Example: "<a href = \"x\">"
     * becomes "<a href=\"x\">". Quoted values are not skipped, so title="a = b" becomes
     * title="a=b".
     */
    private void processStartTag(byte[] tag) throws Exception {
		if (tag == null) {
			throw new Exception("tag is empty");
		} else {
			String startTag = new String(tag, documentCharset);

			int index= -1;
			if ((index = getEqualIndex(startTag)) > -1) {
				String  preProcessedStartTag = "";

				do{
				preProcessedStartTag = removeSpacesAroundEqual(startTag, index);
				startTag =preProcessedStartTag;
				}while((index = getEqualIndex(preProcessedStartTag)) > -1);

			}

			String formattedString = formatStartTag(startTag);

			xhtmlWriter.writeStartTag(formattedString);
		}
    }

    /**
     * Runs with visible characters are formatted in full. A whitespace-only run is written as a
     * single space only when it is " ", "\r\n" or two of these; for example, "\r\n\r\n" yields one
     * space, while "\n" or "\t" alone writes nothing.
     */
    private void processText(byte[] text) throws Exception {
		if (text == null) {
			throw new Exception("text is empty");
		} else {
			String str = convertText(text);
			if (str.trim().length() > 0) {
				String formattedString = formatText(str);
				xhtmlWriter.writeText(formattedString);
			} else if (str.equalsIgnoreCase(String.valueOf(" "))
					|| str.equalsIgnoreCase(String.valueOf("\r\n"))) {
				String formattedString = formatText(" ");
				xhtmlWriter.writeText(formattedString);
			} else if (str.replaceAll("(\r\n)", String.valueOf(" ")).equalsIgnoreCase(String.valueOf(" ") +String.valueOf(" "))) {
				String formattedString = formatText(" ");
				xhtmlWriter.writeText(formattedString);
			}
		}
    }

    /**
     * Splits the stream using bytesMarked, the count of bytes read since the last mark. On '<' the
     * pending text is re-read from the mark, and on '>' the whole "<...>" span, bytesMarked + 2
     * bytes, is re-read. After text is re-read, the stream sits before the '<' again, so that byte
     * is read a second time with bytesMarked at 0. For "ab<p>", "ab" goes out as text, then "<p>"
     * as a start tag.
     */
    private void scan() throws Exception {
		parserContext.getLogger().log(1," Html-Renderer :Cleaner  Scan  started");
		int pos = 0;
		processStartDocument();

		byte[] data;
		int dataInt = 0;
		int bytesMarked = 0;
		boolean isStartTag=false;
		boolean isCommentTag =false;
		while ((dataInt = is.read()) != -1) {
			if (dataInt == START_TAG_FLAG) {

				isStartTag=true;
				if (bytesMarked > 0) {
					data = new byte[bytesMarked];
					is.reset();
					is.read(data, 0, bytesMarked);
					// A "<!" block that is not yet complete stays pending, and bytesMarked grows
					// so that a later '<' or '>' re-reads a longer span.
					if(checkIsCommentOpen(data) == true){
						if(checkIsCommentComplete(data)==true ){
							handleProcessInvoke(data, true);
							// InputStream.mark marks the current read position; pos is passed only
							// as its read limit.
							is.mark(pos);
							bytesMarked = 0;

						}
						else{
							bytesMarked++;
						}
					}
					else{
					handleProcessInvoke(data, false);
					is.mark(pos);
					bytesMarked = 0;}
				} else {
					bytesMarked = 0;
				}
			} else if (dataInt == END_TAG_FLAG) {
				// Inside an unfinished comment, only a span ending in "-->" closes it; any other
				// '>' just extends the pending bytes.
				if(isCommentTag ==true){
				data = new byte[bytesMarked];
				is.reset();
				is.read(data, 0, bytesMarked);
					if(checkIsEndCommentTag(data)==true){
						handleProcessInvoke(data, true);
						is.mark(pos);
						bytesMarked = 0;
						isCommentTag =false;
					}
					else{
						bytesMarked++;
					}
				}
				else{
				data = new byte[bytesMarked + 2];
				is.reset();
				is.read(data, 0, bytesMarked + 2);

					if(checkIsCommentOpen(data) == true){
							if(checkIsCommentComplete(data)==true ){
								handleProcessInvoke(data, true);
								is.mark(pos);
								bytesMarked = 0;

							}
							else{
								// A comment that contains '>' before its end, such as "<!-- a > b
								// -->", switches to comment mode until "-->" is seen.
								isCommentTag = true;
								bytesMarked++;
							}
					}
					else{
						handleProcessInvoke(data, isStartTag);
						is.mark(pos);
						bytesMarked = 0;}
				}
				isStartTag = false;

			} else {
				bytesMarked++;
			}
			pos++;
		}
		processEndDocument();
		is.close();
		parserContext.getLogger().log(3," Html-Renderer :Cleaner  Scan  finished");
    }

	/**
	 * Decodes with the platform default charset and accepts "<!--...-->", "<![...]>" and
	 * "<!DOCTYPE...>" as complete blocks; the DOCTYPE prefix test ignores case.
	 */
	private boolean checkIsCommentComplete(byte[] dataRead)  {
				String dataF=new String(dataRead);
				if(dataF.endsWith("-->") && dataF.startsWith("<!--") ){
				return true;
				}
				else if(dataF.toUpperCase().startsWith("<![") && dataF.endsWith("]>") ){
				return true;

			}else if(dataF.toUpperCase().startsWith("<!DOCTYPE") && dataF.endsWith(">") ){
			return true;
		}

				return false;
	}
	private boolean checkIsEndCommentTag(byte[] dataRead) {
	String dataF=new String(dataRead);
	  if(dataF.endsWith("-->")  ){
	  return true;
  	}
	  return false;
	}
	private boolean checkIsCommentOpen(byte[] dataRead) {

	 String dataF=new String(dataRead);
	  // Whitespace is removed first, so leading spaces or line breaks before "<!" still count as
	  // an open comment.
	  if(dataF.replaceAll("\\s*","").startsWith("<!") ){
	  return true;
  	}
	  return false;
	}
    /**
     * Markup is decoded as UTF-8 only to classify it; the process methods decode again with
     * documentCharset. Blocks of one visible character or less are dropped. Then "<!" blocks and
     * blocks ending in "<![endif]>" go to comments, "</" blocks to end tags and the rest to start
     * tags. Text runs are passed on when they have at least one byte.
     */
    private void handleProcessInvoke(byte[] data, boolean startTag) throws Exception {
		if (startTag) {
			String temp = new String (data, Charset.forName("UTF-8"));
			if (temp.trim().length() > 1) {

			String checkSpace = temp.replaceAll("\\s*","");
			if(checkSpace.startsWith("<!") ||  checkSpace.endsWith("<![endif]>") || checkSpace.toUpperCase().startsWith("<!DOCTYPE")){
				processComment(data);
			}else {
 	    			if (checkSpace.startsWith("</")) {
					processEndTag(data);
	    			} else {
					processStartTag(data);

				}}			}
		} else if (data.length > 0) {
			processText(data);
		}
    }
    /**
     * Callers pass non-empty strings; an empty one would make substring throw
     * StringIndexOutOfBoundsException.
     */
    private String getLastCharacter(String tempString){

     	   return tempString.substring(tempString.length()-1);
     }
    private char[] convertStringtoChar(String tempS){
	 return tempS.toCharArray();

    }
    /**
     * The limit of 2 splits only at the first '=', so "b=x=y" gives "b" and "x=y"; without '=' the
     * array has one element.
     */
    private   String[]   splitByEqual(String concatedString){

			return concatedString.split("=", 2);

   }
   /**
    * Returns the mapped value, or the input itself when it is not a key, so the result is non-null
    * for non-null input.
    */
   private String getEntityNumber(String str){
   String tmp = str;
			if(Entities.ENTITIES.get(str)!=null){
					tmp = Entities.ENTITIES.get(str);
			}
			return tmp;
		}
	/**
	 * True when any key of Entities.ENTITIES occurs anywhere in the string, not only as the whole
	 * string.
	 */
	private boolean containsEntity(String str){


		for (Iterator it = Entities.ENTITIES.entrySet().iterator(); it.hasNext();) {
		Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();

			if(str.contains(key)){
				return true;
		}
	}
		return false;
	}
   /**
    * Both parts are trimmed and the value gets a double quote at each end that lacks one: "b"," x"
    * gives b="x", and "b","\"x\"" stays b="x".
    */
   private String concatStringWithQoutes(String tempString, String[] stringBroken){
		stringBroken[0] = stringBroken[0].trim();
		stringBroken[1] = stringBroken[1].trim();

      String  concatedString = stringBroken[0] +"=";

				if(!(stringBroken[1].startsWith("\""))){
				   concatedString  = concatedString +"\"";}
				  concatedString  = concatedString +stringBroken[1];
				if(!(stringBroken[1].endsWith("\""))){
				   concatedString = concatedString +"\"";}

		return concatedString;

	}
     /**
      * Builds name="name" for a boolean attribute, or "" when the name has a character that is not
      * a letter.
      */
     private String concatSelfStringWithQoutes(String tempString,String name){

      if(isAlpha(name)){

	    return name.concat("=\"").concat(name).concat("\"");
      }else{
	return "";
      }}

    private boolean isAlpha(String name) {
	    char[] chars = name.toCharArray();

	    for (char c : chars) {
		    if(!Character.isLetter(c)) {
		    return false;
		    }
	    }
	return true;
    }
	/**
	 * Removes only ' ' characters on both sides of the '=' at equalIx: "a = b" with index 2
	 * becomes "a=b".
	 */
	private String removeSpacesAroundEqual(String startTag,int equalIx){

		int size = startTag.length();

		//get the left side of the equal char
		int previousChar = equalIx -1;
		while (previousChar >= 0 && startTag.charAt(previousChar) == ' ') {
			previousChar--;
		}
		String left =  startTag.substring(0, previousChar+1);

		//get the right side of the equal char
		int nextChar = equalIx+1;
		while (nextChar <  size && startTag.charAt(nextChar) == ' ') {
			nextChar++;
		}

		String right = startTag.substring(nextChar,startTag.length());

		return left + "=" + right;
	}

		/**
		 * Returns the first '=' that has a space directly before or after it, or -1 when there is
		 * none; processStartTag relies on -1 to stop its loop.
		 */
		private int getEqualIndex(String startTag){

			int size = startTag.length();

			for (int i =0; i < startTag.length(); i++) {
				if (startTag.charAt(i) == '=') {

					//check for a space on either side of "="

					int pos = i-1;
					if (pos >=0  && startTag.charAt(pos) == ' ') {
						return i;
					}

					pos = i + 1;
					if (pos < size  && startTag.charAt(pos) == ' ') {
						return i;
					}
				}
			}

			return -1; //not found

				}

}

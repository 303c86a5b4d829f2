/*
 * Turns an email body into an HTML stream with a mail header block, CSS and a UTF-8 meta charset
 * injected. The public getHTMLStream picks the body source, converting RTF bodies first. It
 * settles a source charset, converts the bytes to UTF-8 and has scanHTML record tag byte offsets
 * in ScanData. For EML containers isRequireContentWrapping decides whether new html/head/body tags
 * are needed. The private getHTMLStream then queues injections at those offsets in an
 * InjectionInputStream fed with the same converted bytes, so every pass must decode the source
 * identically.
 */
package com.ibm.dv.email;

import com.ibm.dv.util.CharsetConverterStream;
import com.ibm.dv.util.InjectionInputStream;

import lorvarix.filter.email.EmailUtil;
import lorvarix.filter.email.RTFtoHTMLConverter;
import lorvarix.filter.email.jiEmailHeaderBuilder;
import lorvarix.filter.email.jiEmailMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ji.galranix.viewone.ui.scanner.SimpleStringLocationScanner;
import ji.galranix.viewone.ui.scanner.SimpleStringLocationScanner.Match;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAbstractConfig;
import ji.document.jiDocumentConfig;
import ji.filter.external.WritableLocalDocumentSourceFactoryImpl;
import ji.logging.jiLogger;
import ji.util.CharacterEncoding;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

public class EmailToHTML {
	public static final Charset UTF8 = Charset.forName("UTF-8");
	public static final Charset UTF16 = Charset.forName("UTF-16");
	/**
	 * Captures from the quote after encoding= to the last quote in the text, so encoding="UTF-8"?>
	 * gives UTF-8.
	 */
	private static final Pattern PROLOG_ENCODING = Pattern.compile("encoding\\s*=\\s*[\"'](.*)[\"']");
	/**
	 * Must match a whole meta tag: <meta charset="utf-8"> yields utf-8, while <meta charset=utf-8
	 * name=x> yields "utf-8 name=x", which only the tokenizer fallback in getCharsetFromHTML can
	 * recover.
	 */
	private static final Pattern META_SIMPLECHARSET_ENCODING = Pattern
			.compile("<[Mm][Ee][Tt][Aa].*?charset\\s*=\\s*\"?'?(.*?)\\s*\"?'?\\s*\\/?>");
	private static final String UTF8_BYTE_ORDER_MARK = new String(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf },
			UTF8);
	/**
	 * Comment markers are UTF-8 bytes because the streams they are injected into have already been
	 * converted to UTF-8.
	 */
	private static final byte[] START_COMMENT = "<!--".getBytes(UTF8);
	private static final byte[] END_COMMENT = "-->".getBytes(UTF8);
	private static final String META_HTTP_TAG = "<meta http-equiv";
	private static final String DOC_HTML_TAG = "<!doctype html";
	private static final String XML_PROLOG = "<?xml";
	private static final String HTML_BEG_TAG = "<html";
	private static final String HTML_END_TAG = "</html>";


	private final jiEmailMessage emailMessage;

	/**
	 * EML containers get the wrapping check; MHT bodies are returned without injection.
	 */
	private final ContainerType emailType;

	private final String parentId;

	private final jiLogger logger;

	public EmailToHTML(jiEmailMessage message, ContainerType type, String parentId) {
		// Only a null container type is rejected here; a null message is rejected later by
		// getEmailHeader.
		if (type == null) {
			throw new IllegalStateException("There is no email message to get HTML input stream for.");
		}
		this.parentId = parentId;
		// Logger handed to the RTF converter: null or empty text is dropped, other text is written
		// only when filter tracing is on, and the exception variant also passes the exception to
		// jiLogManager.
		this.logger = new jiLogger() {

			@Override
			public void log(String s, Throwable e) {
				log(s);
				jiLogManager.handleException(parentId, e);
			}

			@Override
			public void log(String s) {
				if (s == null || s.length() <= 0) {
					return;
				}
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
					jiLogManager.logText(parentId, s);
			}
		};
		this.emailMessage = message;
		this.emailType = type;
	}

	public String getCSS() {
		// Builds one style block from three rules; addStyle uses the per-document configured text
		// when set and the built-in default otherwise.
		StringBuilder style = new StringBuilder();
		style.append("<style>\n");

		addStyle(jiDocumentConfig.CSS_MESSAGE_HEADER_DATA,
				".messageHeaderData {border: none; font-family: Calibri,sans-serif; font-size: 12pt; text-align: left; padding: 2px 10px 2px 2px;background-color: #D2D2D2; }",
				style, parentId);

		addStyle(
				jiDocumentConfig.CSS_MESSAGE_HEADER_TABLE,
				".messageHeader { width: 100%; border: none; border-collapse: collapse; background-color: #D2D2D2; }",
				style, parentId);

		addStyle(
				jiDocumentConfig.CSS_MESSAGE_HEADER_TITLE,
				".messageHeaderTitle { border: none; font-family: Calibri,sans-serif; font-weight: bold; font-size: 12pt; text-align: left; vertical-align: top; padding: 2px 5px 2px 10px;background-color: #D2D2D2; }",
				style, parentId);

		style.append("\n</style>");
		return style.toString();
	}

	public String getCharEncoding() {
		return emailMessage.getCharEncoding();
	}

	private static void addStyle(jiAbstractConfig.StringConfig config, String defaultStyle, StringBuilder builder,
			String docId) {
		String style = jiDocumentConfig.getStr(docId, config);
		if (style != null) {
			builder.append(style).append('\n');
		} else {
			builder.append(defaultStyle).append('\n');
		}
	}

	private static ScanData scanHTML(InputStream stream) throws IOException {
		// Records byte offsets of each listed string; an entry with a terminator captures up to
		// that character (such as a whole <body ...> tag), one with null captures just the string.
		// The cid entries capture the quoted reference including both quotes, which getCIDs
		// strips.
		SimpleStringLocationScanner scanner = new SimpleStringLocationScanner();
		scanner.add("<?xml", '>');
		scanner.add("<!doctype", '>');
		scanner.add("<html", '>');
		scanner.add("</html>", null);
		scanner.add("<head", '>');
		scanner.add("</head>", null);
		scanner.add("<body", '>');
		scanner.add("</body>", null);
		scanner.add("<meta", '>');
		scanner.add("<pre", '>');
		scanner.add("</pre>", null);
		scanner.add("\"cid:", '"');
		scanner.add("'cid:", '\'');
		ScanData data = new ScanData();
		data.matches = scanner.scan(stream);
		data.utf16 = scanner.isUTF16();
		return data;
	}

	// Content needs wrapping when it does not start with an HTML-like tag or
	// when there is content after the last </html> tag.
	private boolean isRequireContentWrapping(InputStream stream, ScanData matches) throws Exception {
		// Returns false without reading when the stream or scan is missing or the body lacks an
		// opening or closing html tag. The stream must start at offset 0 of the same UTF-8 bytes
		// that were scanned, since match positions are compared with a running byte count.
		boolean isRequired = false;
		if (stream == null || matches == null) {
			return isRequired;
		}
		Match beginTag = matches.getFirstMatch(HTML_BEG_TAG);
		Match endTag = matches.getFirstMatch(HTML_END_TAG);
		Match finalBeginTag = matches.getLastMatch(HTML_BEG_TAG);
		Match finalEndTag = matches.getLastMatch(HTML_END_TAG);

		if (beginTag == null || endTag == null || finalBeginTag == null || finalEndTag == null) {
			return isRequired;
		}

		// At most 50 leading bytes are checked, fewer when the first </html> starts earlier; CR
		// and LF are dropped so a tag after blank lines still counts as first. Example:
		// "Hi<html>..." lowercases to "hi<html>...", which starts with no listed tag, so wrapping
		// is required.
		int maxChar = (int) Math.min(endTag.getPosition(), 50);
		byte[] first50Bytes = new byte[maxChar];
		int index = 0;
		int charIndex = 0;
		int i = 0;
		while ((i = stream.read()) != -1 && charIndex++ < maxChar) {
			if (i != '\n' && i != '\r') {
				first50Bytes[index++] = (byte) i;
			}
		}
		String first50BytesString = new String(first50Bytes, UTF8).toLowerCase();
		if (first50BytesString != null) {
			isRequired = !isStartsWithTag(first50BytesString, HTML_BEG_TAG)
					&& !isStartsWithTag(first50BytesString, XML_PROLOG)
					&& !isStartsWithTag(first50BytesString, META_HTTP_TAG)
					&& !isStartsWithTag(first50BytesString, DOC_HTML_TAG);
		}

		// The tail is checked only when the start looks like HTML: bytes are skipped up to the end
		// of the last </html>, then one block of up to 1024 bytes is read.
		if (!isRequired) {
			long endOfLastEndHTML = finalEndTag.getPosition() + finalEndTag.getTotalLengthBytes();

			// skip past the last </html> tag
			while ((i = stream.read()) != -1 && charIndex++ < endOfLastEndHTML) {
			}

			// any non-whitespace content after the last </html> tag requires wrapping
			byte[] bytes = new byte[1024];
			// Trim also removes the zero bytes left in the unfilled part of the buffer, so a
			// trailing CR/LF after </html> leaves an empty string and no wrapping.
			if (stream.read(bytes) != -1) {
				String afterHtml = new String(bytes, UTF8).toLowerCase()
						.replaceAll("[\\r\\n\\t]", "").trim();
				isRequired = !jiUtil.isEmpty(afterHtml);
			}
		}

		return isRequired;
    }

	/**
	 * Matches the tag at the very start, with or without a leading UTF8_BYTE_ORDER_MARK; an empty
	 * tag never matches.
	 */
	private boolean isStartsWithTag(String text, String tag) {
		if (jiUtil.isEmpty(tag)) {
			return false;
		}
		return text.startsWith(tag) || text.startsWith(UTF8_BYTE_ORDER_MARK + tag);
	}

	private InputStream getHTMLStream(InputStream stream, ScanData data, boolean WRAP_CONTENT) throws Exception {
		// Injected tags are encoded and declared as UTF-8 because the caller passes a stream
		// already converted to UTF-8.
		Charset charset = UTF8;

		Match htmlTag = data.getFirstMatch(HTML_BEG_TAG);
		Match lastClosingHTMLTag = data.getLastMatch(HTML_END_TAG);
		Set<String> ids = getCIDs(data);
		String cssStyle = getCSS();
		String emailHeader = getEmailHeader(ids);

		Match headTag = data.getLastMatch("<head");
		Match closeHeadTag = data.getLastMatch("</head>");
		Match bodyTag = data.getFirstMatch("<body");
		Match endBodyTag = data.getLastMatch("</body>");
		Match xmlProlog = data.getFirstMatch("<?xml ");
		Match doctype = data.getFirstMatch("<!doctype");

		// Everything below only queues insertions against byte offsets of the incoming stream;
		// begin at the end attaches the stream itself.
		InjectionInputStream stuffEmail = new InjectionInputStream();
		commentOut(stuffEmail, data, "<?xml ", ">");
		long index;
		// Without wrapping, new content goes after the existing opening html tag; when wrapping or
		// when there is no html tag, a new <html> is placed after any prolog or doctype, or at
		// offset 0.
		if (htmlTag != null && WRAP_CONTENT == false) {
			index = htmlTag.getPosition() + htmlTag.getTotalLengthBytes();

		} else {
			index = 0;
			if (xmlProlog != null) {
				index = xmlProlog.getPosition() + xmlProlog.getTotalLengthBytes();
			}
			if (doctype != null) {
				index = Math.max(index, doctype.getPosition() + doctype.getTotalLengthBytes());
			}
			stuffEmail.add(index, "<html>".getBytes(charset));
		}

		boolean wrapHead = false;
		long cssIndex;
		// With an existing </head>, the charset meta goes right after the last <head ...> tag and
		// the CSS right before </head>; otherwise a complete head with meta, CSS and </head> is
		// built at the html insertion point.
		if (closeHeadTag != null && WRAP_CONTENT == false) {
			stuffEmail.add(headTag.getPosition() + headTag.getTotalLengthBytes(),
					("<meta charset=\"" + charset.name() + "\">").getBytes(charset));
			cssIndex = closeHeadTag.getPosition();
			index = closeHeadTag.getPosition() + closeHeadTag.getTotalLengthBytes();
		} else {
			// we may not have had a <head> tag due to this being a random
			// content file
			stuffEmail.add(index, "<head>".getBytes(charset));
			stuffEmail.add(index, ("<meta charset=\"" + charset.name() + "\">").getBytes(charset));
			cssIndex = index;
			wrapHead = true;
		}
		stuffEmail.add(cssIndex, cssStyle.getBytes(charset));
		if (wrapHead) {
			stuffEmail.add(cssIndex, "</head>".getBytes(charset));
		}

		// The mail header block goes directly after the first <body ...> tag, or after a newly
		// injected <body> when wrapping or when there is no body tag.
		if (bodyTag != null && WRAP_CONTENT == false) {
			index = bodyTag.getPosition() + bodyTag.getTotalLengthBytes();
		} else {
			stuffEmail.add(index, "<body>".getBytes(charset));
		}
		stuffEmail.add(index, emailHeader.getBytes(charset));

		// A missing </body> is put before the last </html> when that exists and content is not
		// wrapped; otherwise it is queued at position -1, where </html> is also queued for wrapped
		// content or content lacking </html>.
		if (endBodyTag == null || WRAP_CONTENT) {
			if (lastClosingHTMLTag != null && WRAP_CONTENT == false) {
				stuffEmail.add(lastClosingHTMLTag.getPosition(), "</body>".getBytes(charset));
			} else {
				// we could have had no body end tag due to no regular HTML
				stuffEmail.add(-1, "</body>".getBytes(charset));
			}
		}
		if (lastClosingHTMLTag == null || WRAP_CONTENT) {
			stuffEmail.add(-1, "</html>".getBytes(charset));
		}

		// Each <pre ...> and </pre> tag is commented out on its own, so the enclosed text stays
		// but loses its pre formatting.
		commentOut(stuffEmail, data, "<pre", "</pre>");

		// Called for its side effect of commenting out the first meta tag that declares a usable
		// charset, so it cannot contradict the injected UTF-8 meta.
		getCharsetFromHTML(stuffEmail, data);

		stuffEmail.begin(stream);
		return stuffEmail;
	}

	/**
	 * Wraps each single match, the tag text through its terminator, in comment markers; text
	 * between an opening and a closing tag stays visible. End markers for every match are
	 * registered in a first pass and start markers in a second.
	 */
	private void commentOut(InjectionInputStream stuffEmail, ScanData data, String... openTags) {
		for (String tag : openTags) {
			List<Match> matches = data.getMatches(tag);
			for (Match match : matches) {
				stuffEmail.add(match.getPosition() + match.getTotalLengthBytes(), END_COMMENT);
			}
		}

		for (String tag : openTags) {
			List<Match> matches = data.getMatches(tag);
			for (Match match : matches) {
				stuffEmail.add(match.getPosition(), START_COMMENT);
			}
		}
	}

	/**
	 * Collects content ids from both quote styles: substring(5, length - 1) strips the
	 * five-character prefix and the closing quote, so "cid:img1" in double quotes gives img1;
	 * duplicates collapse in the set.
	 */
	private static Set<String> getCIDs(ScanData matches) {
		Set<String> ids = new HashSet<String>();
		for (Match match : matches.getMatches("\"cid:")) {
			String href = match.getAllFoundString();
			String id = href.substring(5, href.length() - 1);
			ids.add(id);
		}
		for (Match match : matches.getMatches("'cid:")) {
			String href = match.getAllFoundString();
			String id = href.substring(5, href.length() - 1);
			ids.add(id);
		}
		return ids;
	}

	private static Charset getCharsetFromHTML(InjectionInputStream stuffEmail, ScanData match) {
		// The first XML prolog whose encoding names a charset Java knows wins; unknown or
		// malformed names are skipped and the next prolog is tried. Prologs are not commented out
		// here.
		for (Match prolog : match.getMatches(XML_PROLOG)) {
			Matcher matcher = PROLOG_ENCODING.matcher(prolog.getAllFoundString());
			if (matcher.find()) {
				try {
					return Charset.forName(matcher.group(1));
				} catch (UnsupportedCharsetException e) {
				} catch (IllegalCharsetNameException e) {
				} catch (IllegalArgumentException e) {
				}
			}
		}

		// Otherwise the first meta tag that yields a charset wins, tried by the full-tag regex and
		// then by tokenizing.
		for (Match metaMatch : match.getMatches("<meta")) {
			Charset result = null;
			Matcher matcher = META_SIMPLECHARSET_ENCODING.matcher(metaMatch.getAllFoundString());
			if (matcher.matches()) {
				try {
					result = Charset.forName(matcher.group(1));
				} catch (UnsupportedCharsetException e) {
				} catch (IllegalCharsetNameException e) {
				} catch (IllegalArgumentException e) {
				}
			}

			if (result == null) {
				String locatedItem = metaMatch.getAllFoundString();
				// Splitting on space, quotes, semicolon, slash and angle brackets turns <meta
				// charset=utf-8 name=x> into meta, charset=utf-8 and name=x; the text after = in
				// the first charset token that parses is used.
				StringTokenizer st2 = new StringTokenizer(locatedItem, " \";/><");
				while (st2.hasMoreTokens()) {
					String token = st2.nextToken();
					if (token.contains("charset")) {
						// charset seems to be in the string, lets try and pull
						// it out
						int pos = token.indexOf('=');
						if (pos > -1) {
							try {
								String charsetStr = token.substring(pos + 1);
								result = Charset.forName(charsetStr);
								break;
							} catch (UnsupportedCharsetException e) {
							} catch (IllegalCharsetNameException e) {
							} catch (IllegalArgumentException e) {
							}
						}
					}
				}
			}

			// The meta is commented out only when an injection stream is given; the closing marker
			// goes ahead of injections already queued at the tag's end so they stay outside the
			// comment. With a null stream the method only detects.
			if (result != null) {
				if (stuffEmail != null) {
					stuffEmail.add(metaMatch.getPosition(), START_COMMENT);
					stuffEmail.addBeforeExistingInjections(metaMatch.getPosition() + metaMatch.getTotalLengthBytes(),
							END_COMMENT);
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns null when the message has no body source. WRAP_CONTENT only chooses between the raw
	 * stream and the rebuilt one; whether new tags actually wrap the body is decided separately,
	 * and only for EML containers.
	 */
	public InputStream getHTMLStream(boolean WRAP_CONTENT) throws Exception {
		LocalDocumentSource source = emailMessage.getMessage();
		if (source == null) {
			return null;
		}

		switch (emailMessage.getContentFormat()) {
		// RTF bodies are replaced by converted HTML; other formats use the message source as is.
		case MSG_RTF:
			boolean id8ToIso = EmailUtil.isConvertASCIIEncodingToISOEncoding(emailMessage);
			boolean ignoreEmbeddedXML = jiDocumentConfig.isSet(parentId, jiDocumentConfig.EMAIL_IGNORE_EMBEDDED_XML);

			RTFtoHTMLConverter converter = new RTFtoHTMLConverter(null, parentId, logger,
					emailMessage.getAttachmentData(false), emailMessage.getCharEncoding(), id8ToIso,
					ignoreEmbeddedXML);
			source = converter.convertToHTML(new WritableLocalDocumentSourceFactoryImpl(parentId),
					emailMessage.getMessage());
			break;
		}

		// No injection here: the bytes are returned in their source encoding.
		if (!WRAP_CONTENT || emailType == ContainerType.MHT) {
			InputStream stream = source.getInputStream();
			CharacterEncoding.getByteEncoding(stream);
			return stream;
		}

		InputStream stream = source.getInputStream();
		// First scan of the unconverted bytes; its matches are kept only when the chosen charset
		// is UTF-8, otherwise a rescan follows.
		ScanData matches = scanHTML(stream);

		// Precedence: the message's own encoding, then a charset declared in the HTML, then
		// ISO-8859-1 for text/plain, text/html or text/rtf, then UTF-8. An unparsable message
		// encoding goes straight to UTF-8 without consulting the HTML.
		Charset stringEncoding = null;
		String messageEncoding = getCharEncoding();
		if (!jiUtil.isEmpty(messageEncoding)) {
			try {
				stringEncoding = Charset.forName(messageEncoding);
			} catch (Throwable t) {
				stringEncoding = null;
			}
		} else {
			// no encoding on the message: look for one declared in the HTML
			stringEncoding = getCharsetFromHTML(null, matches);

			if (stringEncoding == null) {
				// nothing declared: assume ISO-8859-1 for plain text, HTML and
				// RTF mime types
				try {
					String mimeType = emailMessage.getMimeType();
					boolean ianaTextType = mimeType != null
							&& ("text/plain".equalsIgnoreCase(mimeType) || "text/html".equalsIgnoreCase(mimeType) || //
									"text/rtf".equalsIgnoreCase(mimeType));
					if (ianaTextType) {
						stringEncoding = Charset.forName("ISO-8859-1");
					}
				} catch (Throwable t2) {
					stringEncoding = null;
				}
			}
		}

		if (stringEncoding == null) {
			stringEncoding = UTF8;
		}

		// replace some encodings by their supersets
		try {
			// Example: a body declared US-ASCII is decoded as ISO-8859-1, which reads bytes below
			// 128 the same and also accepts higher ones.
			if (stringEncoding == Charset.forName("US-ASCII")) {
				stringEncoding = Charset.forName("ISO-8859-1");
			} else if (stringEncoding == Charset.forName("GB2312")) {
				stringEncoding = Charset.forName("GB18030");
			}
		} catch (Exception e) {
		}

		// For any charset other than UTF-8 the source is reopened, converted and rescanned, so
		// match offsets refer to the UTF-8 bytes that later passes read.
		if (stringEncoding != null && stringEncoding != UTF8) { // we may have encoding
																// worth reconstructing
			stream.close();
			InputStream originalStream = source.getInputStream();
			stream = new CharsetConverterStream(originalStream, stringEncoding, UTF8);
			matches = scanHTML(stream);
		}

		boolean wrapContent = false;
		// The wrapping check reads a fresh stream converted exactly like the rescanned one; other
		// container types keep wrapContent false.
		if (emailType == ContainerType.EML) {
			stream.close();
			stream = source.getInputStream();
			// UTF-16 is decoded as UTF-16 and converted to UTF-8, matching the scanned stream.
			if (stringEncoding == UTF16) {
				stream = new CharsetConverterStream(stream, UTF16, UTF8);
			} else if (stringEncoding != null && stringEncoding != UTF8) {
				stream = new CharsetConverterStream(stream, stringEncoding, UTF8);
			}
			wrapContent = isRequireContentWrapping(stream, matches);
		}

		// Each earlier pass consumed its stream, so the final one is reopened and converted the
		// same way before injection.
		stream.close();
		stream = source.getInputStream();

		// handling UTF16
		if (stringEncoding == UTF16) {
			stream = new CharsetConverterStream(stream, UTF16, UTF8);
		} else if (stringEncoding != null && stringEncoding != UTF8) {
			stream = new CharsetConverterStream(stream, stringEncoding, UTF8);
		}

		return getHTMLStream(stream, matches, wrapContent);
	}

	public String getEmailHeader(Collection<String> ids) throws Exception {
		// Ids from the body, when any, are set on the message before its headers are set up, and
		// both steps precede building the header markup with the attachment-listing option from
		// the document config.
		if (emailMessage == null) {
			throw new IllegalArgumentException("Email message has not been supplied.");
		}

		if (ids != null && !ids.isEmpty()) {
			emailMessage.setEmbeddedImageIdSet(ids);
		}
		emailMessage.setupMailHeaders();
		return jiEmailHeaderBuilder.createMailHeader(emailMessage,
				jiDocumentConfig.isSet(parentId, jiDocumentConfig.LIST_EMAIL_ATTACHMENTS_IN_HEADER), parentId);
	}

	/**
	 * Matches in scan order, each tagged with the find string that produced it; lookups compare
	 * that string exactly, so a string not registered in scanHTML never matches.
	 */
	private static class ScanData {
		private List<Match> matches;
		private Boolean utf16;

		private List<Match> getMatches(String findString) {
			// Builds a new list on every call.
			List<Match> result = new ArrayList<>();
			for (Match match : this.matches) {
				if (findString.equals(match.getFindString())) {
					result.add(match);
				}
			}
			return result;
		}

		private Match getLastMatch(String findString) {
			// Walks backwards from the end so the latest occurrence is found; null when there is
			// none.
			ListIterator<Match> iter = this.matches.listIterator(this.matches.size());
			while (iter.hasPrevious()) {
				Match match = iter.previous();
				if (findString.equals(match.getFindString())) {
					return match;
				}
			}
			return null;
		}

		private Match getFirstMatch(String findString) {
			ListIterator<Match> iter = this.matches.listIterator();
			while (iter.hasNext()) {
				Match match = iter.next();
				if (findString.equals(match.getFindString())) {
					return match;
				}
			}
			return null;
		}
	}
}

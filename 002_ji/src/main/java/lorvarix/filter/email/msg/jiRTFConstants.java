package lorvarix.filter.email.msg;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The RTF control words (without their backslash) that the RTF to HTML stream acts on, and the
 * Java charsets of RTF font charsets and Windows language ids.
 */
final class jiRTFConstants {

	private jiRTFConstants() {
	}

	/**
	 * Control words are matched byte for byte against the raw RTF stream, so they are kept as
	 * ASCII bytes rather than strings.
	 */
	private static byte[] word(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/** End of RTF-only text inside encapsulated HTML. */
	static final byte[] HTMLRTF_OFF = word("htmlrtf0");
	/** Start of RTF-only text inside encapsulated HTML. */
	static final byte[] HTML_RTF = word("htmlrtf");
	static final byte[] OPEN_BRACE_BYTE = word("{");
	static final byte[] CLOSE_BRACE_BYTE = word("}");
	/** A group holding the original form of a rewritten HTML tag. */
	static final byte[] MHTML = word("mhtmltag");
	/** A group holding encapsulated HTML. */
	static final byte[] HTML = word("htmltag");
	/**
	 * These three are control symbols: a single non-letter after the backslash, with no parameter.
	 */
	static final byte[] WORD_NON_BREAKING_SPACE = word("~");
	static final byte[] WORD_OPTIONAL_HYPHEN = word("-");
	static final byte[] WORD_NON_BREAKING_HYPHEN = word("_");
	/** Characters written as themselves when escaped. */
	static final byte[] SPECIAL_CHARS = word("\\{}");
	/** A Unicode character: u followed by its decimal value. */
	static final byte[] UNICODE = word("u");
	/** The number of fallback bytes after each Unicode character. */
	static final byte[] UNICODE_BYTE_COUNT = word("uc");
	static final byte[] FONT_TABLE = word("fonttbl");
	static final byte[] FIELD = word("field");
	static final byte[] PAR = word("par");
	/** Paragraph numbering groups. */
	static final byte[] WORD_PN = word("pn");
	static final byte[] WORD_EXT_PN = word("pntext");
	static final byte[] LANG = word("lang");
	static final byte[] WORD_CHARSET = word("fcharset");
	static final byte[] WORD_CODEPAGE = word("ansicpg");

	/**
	 * Keys are the decimal parameter as written after fcharset or lang, so "0" and "00" are
	 * different keys.
	 */
	private static final Map<String, String> FONT_CHARSETS = new HashMap<String, String>();
	private static final Map<String, String> LANG_CHARSETS = new HashMap<String, String>();

	static {
		// Keys are RTF font charset numbers and values are Java charset names.
		FONT_CHARSETS.put("0", "windows-1252");
		FONT_CHARSETS.put("77", "x-MacRoman");
		FONT_CHARSETS.put("128", "Shift_JIS");
		FONT_CHARSETS.put("129", "x-windows-949");
		FONT_CHARSETS.put("130", "x-Johab");
		FONT_CHARSETS.put("134", "GBK");
		FONT_CHARSETS.put("136", "Big5");
		FONT_CHARSETS.put("161", "windows-1253");
		FONT_CHARSETS.put("162", "windows-1254");
		FONT_CHARSETS.put("163", "windows-1258");
		FONT_CHARSETS.put("177", "windows-1255");
		FONT_CHARSETS.put("178", "windows-1256");
		FONT_CHARSETS.put("186", "windows-1257");
		FONT_CHARSETS.put("204", "windows-1251");
		FONT_CHARSETS.put("222", "x-windows-874");
		FONT_CHARSETS.put("238", "windows-1250");
		FONT_CHARSETS.put("255", "IBM437");

		// Each row starts with a charset name, followed by the language ids that use it. An id
		// listed in two rows would map to the later row, because put overwrites.
		String[][] langs = {
			{"windows-1252", "1030", "1031", "1033", "1034", "1035", "1036", "1039", "1040", "1043", "1044",
				"1046", "1053", "2055", "2057", "2060", "2064", "2067", "2070", "3079", "3081", "3082", "3084",
				"4108", "4105", "5129"},
			{"windows-1250", "1029", "1038", "1045", "1048", "1050", "1051", "1052", "1060"},
			{"windows-1251", "1026", "1049", "1058", "1059", "1071", "3098"},
			{"windows-1253", "1032"},
			{"windows-1254", "1055", "1068"},
			{"windows-1255", "1037"},
			{"windows-1256", "1025", "1056", "1065", "2049", "3073"},
			{"windows-1257", "1061", "1062", "1063"},
			{"windows-1258", "1066"},
			{"x-windows-874", "1054"},
			{"Shift_JIS", "1041"},
			{"GBK", "2052", "4100"},
			{"Big5", "1028", "3076", "5124"},
			{"x-windows-949", "1042"},
		};
		for (String[] group : langs) {
			// Starts at 1 so the charset name itself is not stored as a language id.
			for (int i = 1; i < group.length; i++) {
				LANG_CHARSETS.put(group[i], group[0]);
			}
		}
	}

	/** The charset of an RTF font charset number, or null to keep the current one. */
	static String getFontCodePage(String fontCharset) {
		// Trimmed so a parameter read with surrounding spaces still matches. Null input and
		// unknown numbers both give null.
		return fontCharset == null ? null : FONT_CHARSETS.get(fontCharset.trim());
	}

	/** The charset of a Windows language id, or null when it is not known. */
	static String getLangCodePage(String langCode) {
		// Null input and unlisted ids both give null.
		return langCode == null ? null : LANG_CHARSETS.get(langCode.trim());
	}
}

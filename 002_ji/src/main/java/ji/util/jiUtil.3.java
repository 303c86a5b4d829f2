package ji.util;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import ji.font.jiFontUtils;
import ji.res.jiMsg;
import ji.res.jiVersionUtils;
import ji.v1event.jiClipListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.res.LocalsList;

/**
 * jiUtil - Miscellaneous utility methods
 */
public final class jiUtil extends jiUtilSimple {
	private static boolean useSystemEncoding;
	private static boolean gotDefaultEncoding;
	private static boolean startUpProps;
	private static String defEncoding;
	
	public static String htmlParamArchive;
	public static String htmlParamCabbase;

	/**
	 * Set archive and cabbase HTML parameters.
	 * @param htmlParamArchive Archive HTML parameter value
	 * @param htmlParamCabbase Cabbase HTML parameter value
	 */
	public static final void setHtmlParams(String htmlParamArchive, String htmlParamCabbase) {
		// The cabbase value is stored as given. Only the archive value is rewritten below.
		jiUtil.htmlParamArchive = htmlParamArchive;
		jiUtil.htmlParamCabbase = htmlParamCabbase;
		// Strip everything up to and including a stray "null" from the archive value
		try {
			if (jiUtil.htmlParamArchive != null) {
				// English lowercasing makes the match ignore case in the same way under any
				// default locale, so "NULL" and "Null" are found too.
				int index = jiUtil.htmlParamArchive.toLowerCase(Locale.ENGLISH).indexOf("null");
				if (index >= 0) {
					// The match is skipped along with its four characters, so "nullfoo.jar"
					// becomes "foo.jar" and "a.jar,null" becomes "". Only the first occurrence is
					// removed.
					jiUtil.htmlParamArchive = jiUtil.htmlParamArchive.substring(index + 4);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(null, e);
		}
	}

	/**
	 * Get original HTML Archive parameter value
	 * @return Archive parameter
	 */
	public final static String getActualArchiveValue() {
		// This returns the value left after the "null" stripping in setHtmlParams, the same as
		// getArchiveValue.
		return htmlParamArchive;
	}

	/**
	 * Get original HTML Cabbase parameter value
	 * @return Cabbase parameter
	 */
	public final static String getActualCabbaseValue() {
		return htmlParamCabbase;
	}

	/**
	 * Get ARCHIVE value.
	 * @return ARCHIVE parameter value
	 */
	public final static String getArchiveValue() {
		return htmlParamArchive;
	}

	/**
	 * Bit compress.
	 * Compress a byte array into bit values in a smaller array. <br>
	 * Each source element greater than 0 sets the corresponding bit in the target array.
	 * @param source Source array
	 * @param target Target array
	 * @param offset Index in target array (may not be 0 to start).
	 * @param bitIndex Target bit index (0-7). If 1 starts in 2nd bit.
	 * @return Size of source array
	 */
	public static final int bitCompress(byte[] source, byte[] target, int offset, int bitIndex) {
		// offset should be 0 normally, but could start in any position.
		int size = source.length;
		int max = target.length;
		int index = offset;
		int bit = 7;
		int j = 0;
		// The starting mask is the high bit shifted right by bitIndex, so bitIndex 0 gives 128
		// (the top bit) and bitIndex 1 gives 64, the second bit.
		int i = 128 >> bitIndex;
		// The first target byte is cleared before any bits are OR-ed in, so earlier contents at
		// offset do not leak into the result.
		target[index] = 0;
		for (j = 0; j < size; j++) {
			// Java bytes are signed, so source values 128 to 255 read as negative and leave their
			// bit clear, just like 0.
			if (source[j] > 0) {
				target[index] |= i;
			}
			i = i >> 1;
			if (bit == 0) {
				i = 128;
				index++;
				if (index < max) {
					target[index] = 0;
				}
			}
		}
		return size;
	}

	public static final void showPropsAtStartup(Component client, jiStatusListener statusListener, jiClipListener clip, String source) {
		// Only the first call logs the trace options and the full property dump. Later calls log
		// just the version line.
		if (!startUpProps) {
			jiLogManager.logText(source, "");
			jiLogManager.logText(source, "Options...");
			jiLogManager.logText(source, "Annot = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT));
			jiLogManager.logText(source, "Annotation Management = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOTATION_MANAGEMENT));
			jiLogManager.logText(source, "Applet = " + jiLogManager.showAppletMethods);
			jiLogManager.logText(source, "Applet Lifecycle = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_APPLET_LIFECYCLE));
			jiLogManager.logText(source, "Burn = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN));
			jiLogManager.logText(source, "Cache = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE));
			jiLogManager.logText(source, "Decomp = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP));
			jiLogManager.logText(source, "Dir = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DIR));
			jiLogManager.logText(source, "Exception = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION));
			jiLogManager.logText(source, "Extended Cache = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXTENDED_CACHE));
			jiLogManager.logText(source, "File = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILE));
			jiLogManager.logText(source, "Filter = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER));
			jiLogManager.logText(source, "Focus = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FOCUS));
			jiLogManager.logText(source, "Image Adjustment = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_IMAGE_ADJUSTMENT));
			jiLogManager.logText(source, "Javacript = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT));
			jiLogManager.logText(source, "Keys = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_KEYS));
			jiLogManager.logText(source, "Net = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET));
			jiLogManager.logText(source, "Paint = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT));
			jiLogManager.logText(source, "Prefetch = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PREFETCH));
			jiLogManager.logText(source, "Print = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT));
			jiLogManager.logText(source, "Pro = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRO));
			jiLogManager.logText(source, "Quick = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_QUICK));
			jiLogManager.logText(source, "Scrollbar = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SCROLLBAR));
			jiLogManager.logText(source, "Sec1 = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FN_SECURITY));
			jiLogManager.logText(source, "Source = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SOURCE));
			jiLogManager.logText(source, "Sync = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED));
			jiLogManager.logText(source, "Trace = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE));
			jiLogManager.logText(source, "Time = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME));

			showProps(client, statusListener, clip, source, false);
			// The flag is set only after showProps returns, which catches its own exceptions.
			startUpProps = true;
		} else {
			jiLogManager.logText(source, "V1 Version: " + jiVersionUtils.getCodeVersionNoNull(source, CommonUtil.isServer()) + " " + jiMsg.getLangTranslation(source));
		}
	}
	
	/**
	 * Show general properties of the JI Software for debugging purposes.
	 */
	public static final void showProps(Component client, jiStatusListener statusListener, jiClipListener clip, String source, boolean isJI) {
		try {
			String stringList = "";
			jiLogManager.logText(source, "");
			jiLogManager.logText(source, "V1 Version: " + jiVersionUtils.getCodeVersionNoNull(source, CommonUtil.isServer()) + " " + jiMsg.getLangTranslation(source));
			jiLogManager.logText(source, "Platform: " + getPlatform(source));
			if (getInstallPath() != null) {
				jiLogManager.logText(source, "Installation Path: " + getInstallPath());
			}
			jiLogManager.logText(source, "Character encoding: " + LocalsList.characterEncoding);
			
			Properties prop = System.getProperties();
			Enumeration propertyNames = prop.propertyNames();
			String output = "";
			// With len at 1 the counter reaches zero on every property, so each system property
			// goes on its own line.
			int len = 1;
			int last = len;
			while (propertyNames.hasMoreElements()) {
				String name = propertyNames.nextElement().toString();
				output += name + " = " + prop.getProperty(name);
				if (--last == 0) {
					output += "\n";
					last = len;
				} else {
					output += ",   ";
				}
			}
			jiLogManager.logText(source, output);
			stringList += output;
			try {
				if (isJI) {
					stringList += "\n";
				}
				// Font properties are added only for the isJI caller.
				if (isJI) {
					stringList += jiFontUtils.showAllFontProps(statusListener, source);
				}
			} catch (Exception e) {
				jiLogManager.handleException(source, e);
			}
			String propString = stringList + "\n\nPlatform: " + getPlatform(source) + ", default encoding: " + getDefaultEncoding(source)
			+ ", using: " + LocalsList.characterEncoding;
		} catch (Exception e) {
			jiLogManager.logText(source, e.toString());
		}
	}

	/**
	 * Query default Encoding.
	 * @param source String to display in Error Handling
	 * @return Default Encoding
	 */
	public static final String getDefaultEncoding(String source) {
		try {
			// When the system encoding is in use, callers get null rather than a name.
			if (useSystemEncoding) {
				return null;
			} else {
				// The lookup runs once and is cached, including an "Unknown" result from a failed
				// lookup.
				if (!gotDefaultEncoding) {
					defEncoding = getFileEncoding();
					gotDefaultEncoding = true;
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(source, e);
		}
		return defEncoding;
	}

	/**
	 * Get the default encoding as reported by an InputStreamReader.
	 */
	public static final String getFileEncoding() {
		InputStreamReader isr;
		ByteArrayInputStream byteArrayInputStream;
		// This is returned if the reader cannot be built or queried.
		String encoding = "Unknown";
		try {
			byte[] bytes = "Test String".getBytes();
			byteArrayInputStream = new ByteArrayInputStream(bytes);
			// Without an explicit charset the reader uses the platform default, and getEncoding
			// reports it under its java.io name. The byte content does not matter.
			isr = new InputStreamReader(byteArrayInputStream);
			encoding = isr.getEncoding();
			isr.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encoding;
	}

	/**
	 * Get value of property.
	 * Returned value has the character '=' substituted for "<equals>"
	 * @param prop Object
	 * @return String value of property.
	 */
	public static final String getPropertyValue(Object prop) {
		// A null property yields an empty string, never null. For example, "a<equals>b" comes back
		// as "a=b".
		if (prop != null) {
			return (strReplace(prop.toString(), "<equals>", "="));
		} else {
			return ("");
		}
	}

}

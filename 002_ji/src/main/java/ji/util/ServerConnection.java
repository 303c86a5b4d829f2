/*
 * Tidies raw server response text and judges whether it reports success. tidyResponse turns "<N>"
 * markers into newlines and deletes every "null" substring. It then either strips control
 * characters, or, when CONVERT_HTTP_RESPONSE_CTRLCODES is set for the caller, removes line breaks
 * and applies strTrim. Each stage is logged when writeLog is set. responseOK tests the lowercased
 * text against fixed ok markers.
 */
package ji.util;

import valritor.logging.jiLogManager;

/**
 * This class provides some utility methods for communicating with servers using
 * the HTTP protocol.
 *
 */
public class ServerConnection {
	public static String tidyResponse(String arg, String objName, boolean writeLog) {
		arg = jiUtilSimple.strReplace(arg, "<N>", "\n") ;
		if (writeLog) {
			jiLogManager.logText(objName, "Response100: " + arg);
		}
		// Deletes "null" anywhere in the text, including inside longer words.
		arg = jiUtilSimple.strReplace(arg, "null", "");
		if (writeLog) {
			jiLogManager.logText(objName, "Response101: " + arg);
		}
		// With the setting off, every ISO control character goes, including the newlines just made
		// from "<N>".
		if (!jiConfig.isSet(jiConfig.CONVERT_HTTP_RESPONSE_CTRLCODES, objName))			
			arg = strTrimControlCodes(arg);
		else {				
			arg = jiUtilSimple.strReplace(arg, "\r\n", "");
			if (writeLog) {
				jiLogManager.logText(objName, "Response102: " + arg);
			}
			arg = jiUtilSimple.strReplace(arg, "\n", "");
			if (writeLog) {
				jiLogManager.logText(objName, "Response103: " + arg);
			}
			// replace space characters with a string that strTrim can deal with
			// then change them back
			arg = jiUtilSimple.strReplace(arg, " ", "<%32>");
			if (writeLog) {
				jiLogManager.logText(objName, "Response104: " + arg);
			}
			arg = jiUtilSimple.strTrim(arg, true);
			if (writeLog) {
				jiLogManager.logText(objName, "Response105: " + arg);
			}
			arg = jiUtilSimple.strReplace(arg, "<%32>", " ");
		}
		if (writeLog) {
			jiLogManager.logText(objName, "Response106: " + arg);
		}
		arg = jiUtilSimple.strTrim(arg);
		if (writeLog) {
			jiLogManager.logText(objName, "Response107: " + arg);
		}
		return arg;
	}
	
	/**
	 * For example "200 OK" and "done <ok>" pass, while "not ok" fails although it ends in "ok".
	 */
	public static boolean responseOK(String response) {
		response = response.toLowerCase();
		if (!response.startsWith("not ok")) {
			if (response.endsWith("<ok>") || response.endsWith("ok") || response.startsWith("200 ")
				|| response.startsWith("<ok>") || response.startsWith("ok")
				|| response.startsWith("200 ok") || response.startsWith("ok 200"))
				return true;
		}
		return false;
	}
	
	public static final String strTrimControlCodes(String arg) {
		StringBuffer ret = new StringBuffer();
		char[] argChars = arg.toCharArray();
		for (int i=0;i<argChars.length;i++) {
			if (!isISOControl(argChars[i]))
				ret.append(argChars[i]);
		}
		return ret.toString();
	}

	private static boolean isISOControl(int ch) {
		// Same ranges as Character.isISOControl: U+0000 to U+001F, plus DEL and the C1 block up to
		// U+009F.
		return (((ch >= 0x00) && (ch <= 0x1F)) || ((ch >= 0x7F) && (ch <= 0x9F)));
	}
}

/*
 * Escapes text for a JavaScript string literal, doubling backslashes first so escapes inserted by
 * later steps are not doubled again.
 */
package ji.util;

public class JavaScriptUtils {
	
	public static String escapeJavascriptString(String arg) {
		arg = new String(arg);
		arg = jiUtilSimple.strReplace(arg, "\r\n", "\n");
		arg = jiUtilSimple.strReplace(arg, "\\" , "\\\\");
		arg = jiUtilSimple.strReplace(arg, "\n" , "\\\\n");
		arg = jiUtilSimple.strReplace(arg, "\"" , "\\\"");
		return arg;
	}	
		
}

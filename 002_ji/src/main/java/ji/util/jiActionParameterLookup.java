package ji.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Translates between the commands that start an annotation ("annrectangle", ...) and the
 * annotation type names used by scripts and settings ("RECTANGLE", ...).
 */
public final class jiActionParameterLookup
{
	/** The prefix of every command that starts an annotation. */
	public static final String ANNOTATION_CMD_PREFIX = "ann";

	/**
	 * Keys are lower-case commands, filled once in the static block and only read afterwards. Two
	 * commands, "anntext" and "anntext2", both map to TEXT.
	 */
	private static final Map<String, String> typeByCmd = new HashMap<String, String>();

	static
	{
		String[][] pairs = {
			{ "annarrow", "ARROW" }, { "annline", "LINE" }, { "anntext", "TEXT" }, { "anntext2", "TEXT" },
			{ "annnote", "NOTE" }, { "annhighlight", "HIGHLIGHT" }, { "annhyperlink", "HYPERLINK" },
			{ "annhighlightpoly", "HIGHLIGHTPOLY" }, { "annrectangle", "RECTANGLE" }, { "annsquare", "SQUARE" },
			{ "annredact", "REDACT" }, { "annredactpoly", "REDACTPOLY" }, { "annpoly", "POLY" },
			{ "annpolyopen", "OPENPOLY" }, { "annoval", "OVAL" }, { "anncircle", "CIRCLE" },
			{ "annfreehand", "FREEHAND" }, { "annstamp", "STAMP" }, { "annruler", "RULER" }, { "annangle", "ANGLE" } };
		for (String[] p : pairs)
		{
			typeByCmd.put(p[0], p[1]);
		}
	}

	private jiActionParameterLookup()
	{
	}

	/**
	 * The annotation type name of a command, or null when the command starts no annotation.
	 * @param upperCase the name in upper case (as scripts see it), otherwise in lower case
	 */
	public static String lookupAnnotTypeNameFromCmdName(String cmd, String parentId, boolean upperCase)
	{
		if (cmd == null)
		{
			return null;
		}
		// Trimmed and lower-cased first, so " AnnRectangle " gives "RECTANGLE". Locale.ENGLISH
		// keeps the lower-casing independent of the default locale.
		String type = typeByCmd.get(cmd.trim().toLowerCase(Locale.ENGLISH));
		if (type == null)
		{
			return null;
		}
		return upperCase ? type : type.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The command of an annotation context given by type name ("text") or command ("anntext");
	 * other names are returned as they are, in lower case.
	 */
	public static String lookupAnnotationContextCmd(String context, String parentId)
	{
		if (context == null)
		{
			return null;
		}
		String c = context.trim().toLowerCase(Locale.ENGLISH);
		if (typeByCmd.containsKey(c))
		{
			return c;
		}
		// A linear search over the values. HashMap order is unspecified, so "text" could hit
		// either text command; mapping "anntext2" back to "anntext" makes the result the same
		// either way.
		for (Map.Entry<String, String> e : typeByCmd.entrySet())
		{
			if (e.getValue().equalsIgnoreCase(c))
			{
				return e.getKey().equals("anntext2") ? "anntext" : e.getKey();
			}
		}
		// Unknown names come back trimmed and lower-cased, never null.
		return c;
	}
}

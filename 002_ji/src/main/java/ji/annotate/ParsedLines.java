package ji.annotate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ji.util.jiUtilSimple;

/*
 * This a helper class to deal with the NetNotes format.  This
 * class removes all of the fragile code associated with processing
 * NetNotes syntax
 */

public class ParsedLines
{
	/**
	 * Keys are stored trimmed and lower-cased, and values are trimmed. If a key repeats, the last
	 * line wins. Lines without '=' are dropped.
	 */
	private Map<String, String> parsedLines;
	private String  parentId;
	private boolean recursive;
	private int     multiplier;

	/**
	 * Constructor.
	 *
	 * @param allLines   All of these lines belong to the passed in annotation
	 * @param parentId   This would be the parentId
	 */

	public ParsedLines(final List<String> allLines, final String parentId)
	{
		this.parentId = parentId;
		this.parsedLines = new HashMap<>();

		this.recursive = false;
		this.multiplier = 1;
		String line, lcline, value;
		int index;
		for (final String allLine : allLines)
		{
			line = allLine;
			// Only the first '=' splits the line, so a value may itself contain '='.
			index = line.indexOf("=");
			if (index >= 0)
			{
				lcline = jiUtilSimple.toLowerCase(jiUtilSimple.strTrim(line.substring(0, index)));
				value = jiUtilSimple.strTrim(line.substring(index + 1));
				this.parsedLines.put(lcline, value);
			}
		}
	}

	public void setRecursive()
	{
		this.recursive = true;
	}

	public boolean isRecursive()
	{
		return this.recursive;
	}

	/**
	 * The multiplier scales only getIntValue and getDoubleValue. getDoubleValueRaw ignores it.
	 */
	public void setMultiplier(int mult)
	{
		multiplier = mult;
	}

	public boolean isContained(String key)
	{
		// A key that maps to an empty value counts as absent.
		return !jiUtilSimple.isEmpty(this.parsedLines.get(jiUtilSimple.toLowerCase(key)));
	}

	public int getIntValue(String key, int defValue)
		throws Exception
	{
		// The default is multiplied too. With a multiplier of 2, a missing key with default 5
		// returns 10.
		return jiUtilSimple.parseInt(this.parsedLines.get(jiUtilSimple.toLowerCase(key)), defValue) * multiplier;
	}

	public double getDoubleValue(String key, double defValue)
		throws Exception
	{
		return jiUtilSimple.parseDouble(this.parsedLines.get(jiUtilSimple.toLowerCase(key)), defValue) * multiplier;
	}

	public double getDoubleValueRaw(String key, double defValue)
		throws Exception
	{
		return jiUtilSimple.parseDouble(this.parsedLines.get(jiUtilSimple.toLowerCase(key)), defValue);
	}

	public String getStringValue(String key)
	{
		return getStringValue(key, "");
	}

	public String getStringValue(String key, String defValue)
	{
		// keys are stored in lower case
		final String lcKey = key == null ? null : jiUtilSimple.toLowerCase(key);
		if (jiUtilSimple.isEmpty(this.parsedLines.get(lcKey)))
			return defValue;
		else
			return this.parsedLines.get(lcKey);
	}
}

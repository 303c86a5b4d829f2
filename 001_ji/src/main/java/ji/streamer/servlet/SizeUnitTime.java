package ji.streamer.servlet;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Time units for configuration values such as "30m", "120s", "1h", "1d" or "5ms". Values are
 * parsed to milliseconds; a plain number is taken in a default unit (milliseconds unless given).
 */
public enum SizeUnitTime
{
	MILLISECONDS("ms", 1L, "msec", "millis", "milliseconds"),
	SECONDS("s", 1000L, "sec", "secs", "seconds"),
	/**
	 * "m" is minutes; milliseconds need "ms".
	 */
	MINUTES("m", 60L * 1000L, "min", "mins", "minutes"),
	HOURS("h", 60L * 60L * 1000L, "hr", "hrs", "hours"),
	DAYS("d", 24L * 60L * 60L * 1000L, "day", "days");

	private final String shortName;
	private final long milliseconds;
	private final String[] aliases;

	private SizeUnitTime(String shortName, long milliseconds, String... aliases)
	{
		this.shortName = shortName;
		this.milliseconds = milliseconds;
		this.aliases = aliases;
	}

	public String getShortName()
	{
		return shortName;
	}

	/**
	 * Milliseconds in one of this unit.
	 */
	public long getMilliseconds()
	{
		return milliseconds;
	}

	/**
	 * Converts a value in this unit to milliseconds.
	 */
	public long toMilliseconds(long value)
	{
		return value * milliseconds;
	}

	@Override
	public String toString()
	{
		return shortName;
	}

	/**
	 * The unit with the given name or alias, ignoring case, or null.
	 */
	public static SizeUnitTime fromName(String name)
	{
		String n = name.trim().toLowerCase(Locale.ENGLISH);
		for (SizeUnitTime unit : values())
		{
			if (unit.shortName.equals(n))
			{
				return unit;
			}
			for (String alias : unit.aliases)
			{
				if (alias.equals(n))
				{
					return unit;
				}
			}
		}
		return null;
	}

	/**
	 * Parses a value such as "30m" to milliseconds; a plain number is in milliseconds.
	 * @throws IllegalArgumentException if the value or its unit is not valid
	 */
	public static long parseValue(String value)
	{
		return parseValue(value, null);
	}

	/**
	 * Parses a value such as "30m" or "1.5h" to milliseconds. A plain number is in defaultUnit, or
	 * in milliseconds when that is null.
	 * @throws IllegalArgumentException if the value or its unit is not valid
	 */
	public static long parseValue(String value, SizeUnitTime defaultUnit)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("No time value");
		}
		String v = value.trim();
		int unitStart = getUnitStart(v);
		SizeUnitTime unit;
		if (unitStart == v.length())
		{
			// A plain number such as "500" is taken in defaultUnit, so the same text can mean
			// different durations for different callers.
			unit = defaultUnit == null ? MILLISECONDS : defaultUnit;
		}
		else
		{
			unit = fromName(v.substring(unitStart));
			if (unit == null)
			{
				throw new IllegalArgumentException("Unknown time unit in \"" + value + "\"");
			}
		}
		// Examples: "30m" gives 1,800,000 milliseconds, "1.5h" gives 5,400,000 and "-5s" gives
		// -5000.
		String number = v.substring(0, unitStart).trim();
		if (number.length() == 0)
		{
			throw new IllegalArgumentException("No number in \"" + value + "\"");
		}
		try
		{
			// BigDecimal keeps a fraction exact until the product is cut to a whole millisecond:
			// "1.0005s" gives 1000.
			return new BigDecimal(number).multiply(BigDecimal.valueOf(unit.milliseconds)).longValue();
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Invalid time value \"" + value + "\"");
		}
	}

	/**
	 * The unit written in a value such as "5s", whatever its number; milliseconds for a plain
	 * number, null when the unit is not known.
	 */
	public static SizeUnitTime getUnitIgnoringValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		String v = value.trim();
		int unitStart = getUnitStart(v);
		if (unitStart == v.length())
		{
			return MILLISECONDS;
		}
		return fromName(v.substring(unitStart));
	}

	/**
	 * Index of the first letter, where the unit starts; the length when there is none.
	 */
	static int getUnitStart(String v)
	{
		// SizeUnitByte uses this too, so a change here alters how both parse. Digits, sign, point
		// and spaces all count as part of the number; "5 min" splits at index 2.
		for (int i = 0; i < v.length(); i++)
		{
			if (Character.isLetter(v.charAt(i)))
			{
				return i;
			}
		}
		return v.length();
	}
}

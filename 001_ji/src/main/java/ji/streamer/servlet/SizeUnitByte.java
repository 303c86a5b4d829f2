package ji.streamer.servlet;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Size units for configuration values such as "512", "5mb" or "10mib". Values are parsed to bytes;
 * a plain number is taken in a default unit (bytes unless given). Decimal units (kb, mb, gb) are
 * powers of 1000 and binary units (kib, mib, gib) powers of 1024.
 */
public enum SizeUnitByte
{
	BYTES("b", 1L, "byte", "bytes"),
	/**
	 * The single letter aliases are decimal: "5k" is 5000 bytes and "5m" is 5,000,000 bytes, not 5
	 * KiB or 5 MiB.
	 */
	KILO_BYTES("kb", 1000L, "k"),
	KIBI_BYTES("kib", 1024L),
	MEGA_BYTES("mb", 1000L * 1000L, "m"),
	MEBI_BYTES("mib", 1024L * 1024L),
	GIGA_BYTES("gb", 1000L * 1000L * 1000L, "g"),
	GIBI_BYTES("gib", 1024L * 1024L * 1024L);

	private final String shortName;
	private final long bytes;
	private final String[] aliases;

	private SizeUnitByte(String shortName, long bytes, String... aliases)
	{
		this.shortName = shortName;
		this.bytes = bytes;
		this.aliases = aliases;
	}

	public String getShortName()
	{
		return shortName;
	}

	/**
	 * Bytes in one of this unit.
	 */
	public long getBytes()
	{
		return bytes;
	}

	/**
	 * Converts a value in this unit to bytes.
	 */
	public long toBytes(long value)
	{
		return value * bytes;
	}

	@Override
	public String toString()
	{
		return shortName;
	}

	/**
	 * The unit with the given name or alias, ignoring case, or null.
	 */
	public static SizeUnitByte fromName(String name)
	{
		// Trimmed and lower-cased, so " MiB" matches "mib".
		String n = name.trim().toLowerCase(Locale.ENGLISH);
		for (SizeUnitByte unit : values())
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
	 * Parses a value such as "5mb" to bytes; a plain number is in bytes.
	 * @throws IllegalArgumentException if the value or its unit is not valid
	 */
	public static long parseValue(String value)
	{
		return parseValue(value, null);
	}

	/**
	 * Parses a value such as "5mb" or "1.5gib" to bytes. A plain number is in defaultUnit, or in
	 * bytes when that is null.
	 * @throws IllegalArgumentException if the value or its unit is not valid
	 */
	public static long parseValue(String value, SizeUnitByte defaultUnit)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("No size value");
		}
		String v = value.trim();
		// The split at the first letter is shared with SizeUnitTime, so an exponent such as "1e3"
		// is read as the unknown unit "e3" and rejected.
		int unitStart = SizeUnitTime.getUnitStart(v);
		SizeUnitByte unit;
		if (unitStart == v.length())
		{
			unit = defaultUnit == null ? BYTES : defaultUnit;
		}
		else
		{
			unit = fromName(v.substring(unitStart));
			if (unit == null)
			{
				throw new IllegalArgumentException("Unknown size unit in \"" + value + "\"");
			}
		}
		// The number may have a sign or a fraction: "1.5gib" gives 1,610,612,736 bytes, and spaces
		// before the unit are allowed.
		String number = v.substring(0, unitStart).trim();
		if (number.length() == 0)
		{
			throw new IllegalArgumentException("No number in \"" + value + "\"");
		}
		try
		{
			// longValue drops any fraction of a byte, so "1.5" with no unit gives 1.
			return new BigDecimal(number).multiply(BigDecimal.valueOf(unit.bytes)).longValue();
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Invalid size value \"" + value + "\"");
		}
	}

	/**
	 * The unit written in a value such as "5mb", whatever its number; bytes for a plain number,
	 * null when the unit is not known.
	 */
	public static SizeUnitByte getUnitIgnoringValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		String v = value.trim();
		int unitStart = SizeUnitTime.getUnitStart(v);
		if (unitStart == v.length())
		{
			return BYTES;
		}
		return fromName(v.substring(unitStart));
	}
}

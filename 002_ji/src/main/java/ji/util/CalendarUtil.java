package ji.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ji.awt.jiDate;

public class CalendarUtil
{
	/**
	 * getDate
	 * @param date The date packed as yyyyMMdd. Falls back to today if it cannot be parsed.
	 * @return GregorianCalendar
	 */
	public static final GregorianCalendar getDate(String date)
	{
		GregorianCalendar calendar;
		try
		{
			final String year = date.substring(0,4);
			final String month = date.substring(4,6);
			final String day = date.substring(6,8);
			// Month is 1-based in the string and 0-based in Calendar, hence the minus one;
			// "20240315" gives March 15. A bad part falls back to 1, while a string shorter than
			// eight chars or null falls back to today.
			calendar = new GregorianCalendar(
				jiUtil.parseInt(year, 1),
				jiUtil.parseInt(month, 1) - 1,
				jiUtil.parseInt(day, 1));
		}
		catch (Exception e)
		{
			calendar = CalendarUtil.getToday();
		}

		return calendar;
	}

	/**
	 * getToday
	 * @return GregorianCalendar for today
	 */
	public static final GregorianCalendar getToday()
	{
		final jiDate day = new jiDate();
		return new jiDate().getDate();
	}
	
	public static final GregorianCalendar getToday(final int increaseDays)
	{
		final jiDate day = new jiDate();
		day.addDays(increaseDays);
		return day.getDate();
	}

	/**
	 * getDatePacked
	 * @param calendar Can be null. The date from which to getDate the string.
	 * @return String
	 */
	public static final String getDatePacked(GregorianCalendar calendar)
	{
		String dateStr = "00000000";
		if (calendar != null)
		{
			// Inverse of getDate: the month goes back up by one and is padded, so March 5, 2024
			// gives "20240305". A null calendar gives "00000000".
			dateStr = jiUtil.getDecimalString(calendar.get(Calendar.YEAR),4)
				+ jiUtil.getDecimalString(calendar.get(Calendar.MONTH) + 1,2)
				+ jiUtil.getDecimalString(calendar.get(Calendar.DATE),2);
		}
		return dateStr;
	}

	/**
	 * Check if a start date was OK: has to be today or earlier.
	 * @param date Can be null. The date to be examined.
	 * @return boolean
	 */
	public static final boolean isStartDateOK(GregorianCalendar date)
	{
		boolean ok;
		if (date != null)
		{
			GregorianCalendar now = CalendarUtil.getToday();

			// A date equal to now counts as OK, because after is strict.
			ok = (date.after(now) == false);
		}
		else
			ok = true;

		return ok;
	}

	/**
	 * Check if an end date was OK: has to be today or later.
	 * @param date Can be null. The date to be examined.
	 * @return boolean
	 */
	public static final boolean isEndDateOK(GregorianCalendar date)
	{
		boolean ok;
		if (date != null)
		{
			// equals compares the full Calendar state, so a date only counts as today when it
			// matches getToday exactly; otherwise it has to be later.
			ok =    CalendarUtil.getToday().before(date)
				|| CalendarUtil.getToday().equals(date);
		}
		else
			ok = true;

		return ok;
	}

	/**
	 * Check if dates are a valid combination
	 * @param startDate Can be null.
	 * @param endDate Can be null.
	 * @return boolean
	 */
	public static final boolean isDateOK(
		GregorianCalendar startDate,
		GregorianCalendar endDate)
	{
		return     isStartDateOK(startDate)
			&& isEndDateOK(endDate);
	}
}

/*
 * Formats a Date as timestamp text: date, 'T', time with three-digit milliseconds plus "0000",
 * then a signed hours:minutes offset from UTC. Each field is read from a GregorianCalendar in the
 * default time zone and zero-padded by hand.
 */
package ji.annotate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ji.annotate.api.FileNetAnnotationDateProvider;

public class FileNetAnnotationDateProviderImpl implements FileNetAnnotationDateProvider
{

	/*
	 * (non-Javadoc)
	 * @see ji.annotate.api.FileNetAnnotationDateProvider#toFileNetDateString(java.util.Date)
	 */
	@Override
	public String toFileNetDateString(final Date date)
	{

		/*
		 * YYYY-MM-DDTHH:MM:SS.sss0000[-|+]HH:MM
		 */
		final GregorianCalendar cal = new GregorianCalendar();
		// Calendar.setTime(null) throws NullPointerException here, before the try block.
		cal.setTime(date);

        // The capacity is only a starting size and grows as text is appended.
        final StringBuffer buf = new StringBuffer(20);
        try
        {
            int i;
            buf.append(cal.get(Calendar.YEAR));
            buf.append('-');
            // Calendar months run 0 to 11, hence the +1.
            i = cal.get(Calendar.MONTH) + 1;
            if (i < 10)
            {
                buf.append(0);
            }
            buf.append(i);
            buf.append('-');
            i = cal.get(Calendar.DAY_OF_MONTH);
            if (i < 10)
            {
                buf.append(0);
            }
            buf.append(i);

            buf.append('T');
            i = cal.get(Calendar.HOUR_OF_DAY);
            if (i < 10)
            {
                buf.append(0);
            }
            buf.append(i);

            buf.append(':');
            i = cal.get(Calendar.MINUTE);
            if (i < 10)
            {
                buf.append(0);
            }
            buf.append(i);

            buf.append(':');
            i = cal.get(Calendar.SECOND);
            if (i < 10)
            {
                buf.append(0);
            }
            buf.append(i);

            buf.append('.');
            i = cal.get(Calendar.MILLISECOND);
            if (i < 10)
            {
                buf.append(0);
            }
            // Millisecond 5 gets two zeros ("005") and 42 gets one ("042").
            if (i < 100)
            {
                buf.append(0);
            }
            buf.append(i);
            buf.append("0000");

            i = 0;

			/*
			 * add the DST offset to the timezone offset when in daylight time
			 */
            if (TimeZone.getDefault().inDaylightTime(cal.getTime()))
            {
                i = cal.get(Calendar.DST_OFFSET);
            }
            // An offset of -18000000 ms gives j=5, k=0 and "-05:00". An offset of -12600000 gives
            // j=3 and k=|-1800000/60000|=30, so "-03:30".
            i = i + cal.get(Calendar.ZONE_OFFSET);

            int j, k;
            j = Math.abs(i / 3600000);
            k = Math.abs((i % 3600000) / 60000);

            buf.append((i < 0) ? '-' : '+');

            if (j < 10)
            {
                buf.append(0);
            }

            buf.append(j);
            buf.append(':');

            if (k < 10)
            {
                buf.append(0);
            }

            buf.append(k);
        }
        catch (final Exception e)
        {
            // On failure the partly built text is still returned.
            e.printStackTrace();
        }
        return buf.toString();
	}

}

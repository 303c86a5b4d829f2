package com.renririx.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers for document properties.
 */
public class DateUtils
{
    /**
     * The forms are tried longest first, and the first that parses strictly wins. Forms without an
     * offset are read as UTC.
     */
    private static final String[] W3CDTF_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy-MM",
        "yyyy"
    };

    /**
     * Parses a W3C date-time (the form of dcterms:created and dcterms:modified) and formats it with
     * the given SimpleDateFormat pattern. A null, empty or unparseable value is returned as it stands.
     */
    public static String formatW3CDTFDate(String w3cDate, String pattern)
    {
        if (w3cDate == null || w3cDate.trim().length() == 0)
            return w3cDate;
        String value = w3cDate.trim();
        // A lower-case z is turned into Z so that the XXX forms read it as the UTC mark.
        if (value.endsWith("z"))
            value = value.substring(0, value.length() - 1) + "Z";
        for (int i = 0; i < W3CDTF_PATTERNS.length; i++)
        {
            try
            {
                SimpleDateFormat parser = new SimpleDateFormat(W3CDTF_PATTERNS[i]);
                parser.setLenient(false);
                SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                // Without an offset in the value, both parser and formatter use UTC, so the date
                // is not shifted. With an offset, the result comes out in the default time zone.
                if (W3CDTF_PATTERNS[i].indexOf("XXX") < 0)
                {
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date date = parser.parse(value);
                return formatter.format(date);
            }
            catch (ParseException e)
            {
                // try the next, shorter form
            }
            catch (IllegalArgumentException e)
            {
                // An invalid output pattern makes the SimpleDateFormat constructor throw. The
                // input is then returned unchanged, without trying other forms.
                return w3cDate;
            }
        }
        return w3cDate;
    }
}

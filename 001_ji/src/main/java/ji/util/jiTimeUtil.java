package ji.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static time and date functions.
 */
public class jiTimeUtil {

  private static long firstGenLogTime = 0;
  private static long lastGenLogTime = 0;
  
  /**
   * @return A {@link Date} for which no milliseconds are returned.  Time zone is based on the system's default value.
   */
  public static final Date getNow() {
    long currentTimeMillis = System.currentTimeMillis();      
    // Drops the milliseconds, e.g. 1234567 -> 1234000.
    return new Date(currentTimeMillis - (currentTimeMillis%1000));
  }

  public static final String getFixedFormatDateTime(Date aDate, Locale aLocale) {
    if (aDate != null) {
      try {
        SimpleDateFormat dateFormat = null;
        // 22 Sep 2011, 23:37:17, CEST
        String dateFormatStr = "d MMM yyyy, kk:mm:ss, z";
        if (aLocale == null) {
          dateFormat = new SimpleDateFormat(dateFormatStr);
        }
        else {
          dateFormat = new SimpleDateFormat(dateFormatStr, aLocale);
        }
        return dateFormat.format(aDate);
      }
      catch (Exception any) {
        any.printStackTrace();
      }
    }    
    // A null date or a formatting failure yields an empty string.
    return "";
  }
  
  /**
   * @return The current version of the date based on the default {@link java.util.TimeZone}.
   * <p>Example: 15 Sep 2008, 15:31:38, EST
   */
  public final static String getCurrentFixedFormatDateTime() {    
    return getFixedFormatDateTime(getNow(), null);
  }
  
  // Current date time with the time elapsed since the first call and since the previous call.
  final public static String getTimeString() {
    // The first call starts both clocks, so both differences are about zero. The static state is
    // not synchronized.
    if (lastGenLogTime <= 0) {
      lastGenLogTime = System.currentTimeMillis();
      firstGenLogTime = System.currentTimeMillis();
    }
    long diffFromStart = System.currentTimeMillis()-firstGenLogTime;
    long diffFromLastTime = System.currentTimeMillis()-lastGenLogTime;
    lastGenLogTime = System.currentTimeMillis();
    String secondsDiffFromStart = "";
    String secondsDiffFromLastTime = "";
    if (diffFromStart > 1000) {
      long seconds = (diffFromStart/1000);
      // Above one second the time shows as seconds,millis, e.g. 2345 -> "2,345". Millis are not
      // zero-padded, so 2045 -> "2,45". At or below one second the raw millisecond count is shown.
      long millis = (diffFromStart-(seconds*1000));
      secondsDiffFromStart = seconds+","+millis;
    }
    else {
      secondsDiffFromStart = diffFromStart+"";
    }
    if (diffFromLastTime > 1000) {
      long seconds = (diffFromLastTime/1000);
      long millis = (diffFromLastTime-(seconds*1000));
      secondsDiffFromLastTime = seconds+","+millis;
    }
    else {
      secondsDiffFromLastTime = diffFromLastTime+"";
    }
    return ( getCurrentFixedFormatDateTime() + " (TIME DIFF: " +
           secondsDiffFromStart + " / " + secondsDiffFromLastTime + ")" );
  }
  
}

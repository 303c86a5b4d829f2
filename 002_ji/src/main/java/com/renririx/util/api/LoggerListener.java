/*
 * Receives log entries, either as a timestamp, a numeric level and a message, or as a throwable.
 * The levels rise from debug at 1 to disabled at 6.
 */
package com.renririx.util.api;

import java.util.Date;

public interface LoggerListener
{
  public static final int LOGLEVEL_DEBUG = 1;
  public static final int LOGLEVEL_DEBUG_ERROR = 2;
  public static final int LOGLEVEL_INFORMATION = 3;
  public static final int LOGLEVEL_WARNING = 4;
  public static final int LOGLEVEL_ERROR = 5;
  public static final int LOGLEVEL_DISABLED = 6;

  void log(Date paramDate, int paramInt, String paramString);

  void log(Throwable paramThrowable);
}

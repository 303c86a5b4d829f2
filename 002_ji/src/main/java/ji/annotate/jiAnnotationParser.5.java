package ji.annotate;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import ji.annotate.color.ColorMask;
import ji.annotate.color.ColorMaskHandler;
import ji.document.jiDocumentConfig;
import ji.util.jiConfig;
import ji.util.jiTimeUtil;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiAnnotationParser
{
  private final String parentId;
  private String aError = null;
  private final Map<String, jiSubstitution> subs;
  private int lastIndexChecked = 0;
  private String strFoundLine = null;
  private final boolean TURKISH;

  interface AnnotationFilter
  {
    boolean accept(String s);
  }

  protected final Date getDateParam(String aValue, String aName, int aPageNum, boolean isFilenetType)
  {
    Date result = jiTimeUtil.getNow();
    if (aError == null)
    {
      boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT);
      try
      {
        if (aValue == null)
        {
          return result;
        }
        if ((aPageNum > 0) && (subs != null))
        {
          aValue = performSubstitutions(subs, aPageNum, aValue);
        }
        if (trace)
        {
          jiLogManager.logText(parentId, "Date: Parsing Date String: " + aValue);
        }
        if (isFilenetType)
        {
          if (trace)
          {
            jiLogManager.logText(parentId, "Date: FileNet always use Locale.ENGLISH");
          }
          String dateToParse = aValue;
          int last = dateToParse.lastIndexOf(':');
          int coma = dateToParse.lastIndexOf(',');
          String dateFormat;
          // Drops the last ':' only when it sits after the last ',', so a colon inside the
          // trailing zone part is removed before parsing. For example, "05 Mar 2004, 14:07:09,
          // GMT+01:00" becomes "05 Mar 2004, 14:07:09, GMT+0100"; a colon inside the time is left
          // alone because the zone comma follows it.
          if ((last != -1) && (last > coma))
          {
            dateToParse = dateToParse.substring(0, last) + dateToParse.substring(last + 1);
          }
          try
          {
            dateFormat = "dd MMM yyyy, kk:mm:ss, z";
            SimpleDateFormat dateObj = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            result = dateObj.parse(dateToParse);
          }
          catch (Exception e)
          {
            // A value without a zone after the last comma fails the first pattern, so it is
            // retried with the zone dropped. Any other exception is rethrown to the outer catch,
            // which logs it and returns the current time.
            if ((e instanceof java.text.ParseException) || (e instanceof IllegalArgumentException))
            {
              dateFormat = "dd MMM yyyy, kk:mm:ss,";
              SimpleDateFormat dateObj = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
              result = dateObj.parse(dateToParse);
            }
            else
            {
              throw e;
            }
          }
          if (trace)
          {
            jiLogManager.logText(parentId, "Date: Parsed successfully.");
          }
        }
        else
        {
          Date tempDate = null;
          if (jiConfig.isSet(jiConfig.ANNOTATION_DATETIME_DEFAULTLOCALE_ONLY, parentId))
          {
            if (trace)
            {
              jiLogManager.logText(parentId, "Date: Parsing using Default System Locale only - " + Locale.getDefault().toString());
            }
            String dateFormat = "dd MMM yyyy, kk:mm:ss, z";
            SimpleDateFormat dateObj = new SimpleDateFormat(dateFormat);
            try
            {
              tempDate = dateObj.parse(aValue);
            }
            catch (Exception e)
            {
              if ((e instanceof java.text.ParseException) || (e instanceof IllegalArgumentException))
              {
                if (trace)
                {
                  jiLogManager.logText(parentId, "Date: Failed to parse date string using default system locale.");
                }
                Locale userLocale = jiUtilSimple.getCurrentLocale(parentId);
                // When the user locale equals the default locale, a retry would give the same
                // result, so the failure is rethrown instead.
                if (userLocale.equals(Locale.getDefault()))
                {
                  throw e;
                }
                else
                {
                  if (trace)
                  {
                    jiLogManager.logText(parentId, "Date: Parsing using Current Locale: " + userLocale.toString());
                  }
                  dateObj = new SimpleDateFormat(dateFormat, userLocale);
                  tempDate = dateObj.parse(aValue);
                }
              }
              else
              {
                throw e;
              }
            }
            if (trace)
            {
              jiLogManager.logText(parentId, "Date: Parsed successfully.");
            }
          }
          else
          {
            StringBuffer listLocalesFailedParse = null;
            String locm = "";
            if (trace)
            {
              jiLogManager.logText(parentId, "Date: Parsing using any available Locale.");
            }
            Locale[] avall = jiUtilSimple.getAvailableLocales(parentId, jiLogManager
                .isTrace(jiLogManager.TraceParameter.TRACE_ANNOT));
            // -3: default locale, -2: current locale, -1: English, then every available locale
            for (int i = -3; (i < avall.length) && (tempDate == null); i++)
            {
              Locale loc = null;
              if (i == -3)
              {
                loc = Locale.getDefault();
                if (trace)
                {
                  jiLogManager.logText(parentId, "Date: Parsing attempted using Default locale 1st: " + loc.toString());
                }
              }
              else if (i == -2)
              {
                loc = jiUtilSimple.getCurrentLocale(parentId);
                if ((loc != null) && (!loc.equals(Locale.getDefault())))
                {
                  if (trace)
                  {
                    jiLogManager.logText(parentId, "Date: Parsing attempted using Current locale 2nd: " + loc.toString());
                  }
                }
                else
                {
                  continue;
                }
              }
              else if (i == -1)
              {
                loc = Locale.ENGLISH;
                // This assumes getCurrentLocale returns non-null, which step -2 tests for and this
                // step does not.
                if ((loc.equals(Locale.getDefault())) || (loc.getLanguage().equals(jiUtilSimple.getCurrentLocale(parentId).getLanguage())))
                {
                  continue;
                }
                if (trace)
                {
                  jiLogManager.logText(parentId, "Date: Parsing attempted using ENGLISH Locale: " + loc.toString());
                }
              }
              else
              {
                loc = avall[i];
                if ((trace) && (loc != null))
                {
                  jiLogManager.logText(parentId, "Date: Parsing attempted using Locale: " + loc.toString());
                }
              }
              if (loc != null)
              {
                SimpleDateFormat tempDateFormat = new SimpleDateFormat("dd MMM yyyy, kk:mm:ss, z", loc);
                try
                {
                  tempDate = tempDateFormat.parse(aValue);
                  locm = loc.toString();
                }
                catch (Exception e)
                {
                  if ((e instanceof java.text.ParseException) || (e instanceof IllegalArgumentException))
                  {
                    if (listLocalesFailedParse == null)
                    {
                      listLocalesFailedParse = new StringBuffer();
                    }
                    else
                    {
                      listLocalesFailedParse.append(", ");
                    }
                    listLocalesFailedParse.append(loc.toString());
                    // Failed locales are collected only for the trace message. The loop goes on
                    // with the next locale, and if none parses, the result stays the current time.
                    continue;
                  }
                  else
                  {
                    throw e;
                  }
                }
              }
            }
            if (trace)
            {
              if (listLocalesFailedParse != null)
              {
                jiLogManager.logText(parentId,
                    "Locales that failed to parse date '" + aValue + "' are " + listLocalesFailedParse.toString());
              }
              if (tempDate != null)
              {
                jiLogManager.logText(parentId, "Successful Locale for parsing date '" + aValue + "' is " + locm);
              }
            }
          }
          if (tempDate != null)
          {
            result = tempDate;
          }
        }
        // The result is never null on these paths because it starts as the current time, so the
        // error below is not reached here. A bad date logs the exception and yields "now" rather
        // than setting aError.
        if (result != null)
        {
          if (trace)
          {
            String aStr = aName.toUpperCase() + " = " + jiUtilSimple.getFixedFormatDateTime(result, null);
            aStr += " (" + aValue + ")";
            jiLogManager.logText(parentId, aStr);
          }
        }
        else
        {
          aError = "Invalid " + aName.toUpperCase() + " parameter - date required";
        }
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
        if (trace)
        {
          jiLogManager.logText(parentId, "Date Error:" + e.toString());
        }
      }
    }
    return result;
  }

  private final Color getColorParam(String aValue, String aName, jiAnnotationParseHelper jis, int aPageNum)
  {
    ColorMask cm = jis.getDocumentConfig().isSet(jiDocumentConfig.FILENET) ? ColorMask.FILENET_0bgr : ColorMask.ARGB;
    // A plain number goes through getIntParam first, so substitutions and int parsing apply before
    // the mask turns it into a colour. Other text is passed on unchanged.
    String replaceText = (cm != null) && (jiUtilSimple.isNumber(aValue)) ? ("" + getIntParam(aValue, aName, aPageNum)) : aValue;
    ColorMaskHandler cmh = new ColorMaskHandler(cm);
    Color result = null;
    try
    {
      result = cmh.strToColor(replaceText);
    }
    catch (ParseException e)
    {
      // A colour that cannot be parsed records an error and returns null. It does not throw.
      aError = aName + ":" + e.getMessage();
    }
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      String aStr = aName.toUpperCase() + " = " + jiUtilSimple.getColorName(result);
      aStr += " (" + replaceText + ")";
      jiLogManager.logText(parentId, aStr);
    }
    return result;
  }

  private final String[] getSectionLines(String[] lines, int s, int aPageNum)
  {
    return getSectionLines(lines, s, aPageNum, null);
  }

  /**
   * Collects the non-blank, trimmed lines after header line s, up to the next line starting with
   * '['. Substitutions are applied only to lines the filter accepts, and only when a page number
   * above zero is given.
   */
  private final String[] getSectionLines(String[] lines, int s, int aPageNum, AnnotationFilter filter)
  {
    ArrayList<String> a = new ArrayList();
    for (int p = s + 1; p < lines.length; p++)
    {
      String aStr = jiUtilSimple.strTrim(lines[p]);
      if (!jiUtilSimple.isEmpty(aStr))
      {
        if (aStr.startsWith("["))
        {
          break;
        }
        if ((filter == null) || (filter.accept(aStr)))
        {
          if ((aPageNum > 0) && (subs != null))
          {
            aStr = performSubstitutions(subs, aPageNum, aStr);
          }
          a.add(aStr);
        }
      }
    }
    String[] result = (String[])a.toArray(new String[a.size()]);
    return result;
  }

  private final String getStringParam(String aValue, String aName, int aPageNum)
  {
    if (aError == null)
    {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        if (jiUtilSimple.toLowerCase(aName).equals("text"))
        {
          String codes = "";
          char[] chars = aValue.toCharArray();
          for (int i = 0; i < chars.length; i++)
          {
            if (codes.length() > 0)
            {
              codes = codes + "/";
            }
            codes = codes + (int)chars[i] + "(" + chars[i] + ")";
          }
          jiLogManager.logText(parentId, jiUtilSimple.toUpperCase(aName) + " = " + aValue);
          jiLogManager.logText(parentId, jiUtilSimple.toUpperCase(aName) + "(codes) = " + codes);
        }
        if (!jiUtilSimple.toLowerCase(aName).equals("id"))
        {
          jiLogManager.logText(parentId, jiUtilSimple.toUpperCase(aName) + " = " + aValue);
        }
      }
      if ((aPageNum > 0) && (subs != null))
      {
        aValue = performSubstitutions(subs, aPageNum, aValue);
        if ((jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) && (jiUtilSimple.toLowerCase(aName).equals("text")))
        {
          jiLogManager.logText(parentId, "Text after subs = " + aValue);
        }
      }
    }
    return aValue;
  }

  private final String getAParam(String aName, String[] lines, String[] lines_orig, int s, boolean aMandatory, boolean isText,
      int paramAtEOLVersion)
  {
    // Scans from line s for a line of the form "name = value", stopping at the next section
    // header. lastIndexChecked is left at the line where the search ended.
    if (aError == null)
    {
      String result = null;
      String aTarget = jiUtilSimple.toLowerCase(aName);
      int p = s;
      lastIndexChecked = p;
      while ((result == null) && (p < lines.length))
      {
        String aStr = jiUtilSimple.strTrim(lines[p]);
        if (!jiUtilSimple.isEmpty(aStr))
        {
          String aSav = aStr;
          // In Turkish mode, the lowercased line from lines is used, with its name part relowered
          // by jiBaseUtil and the value lowercased. Headers are read from lines_orig. Otherwise
          // the lines_orig text is used as it is.
          if (TURKISH)
          {
            try
            {
              // only the name before '=' is lowered with jiBaseUtil
              int q = aStr.indexOf('=');
              if (q > 0)
              {
                String lstr = aStr.substring(0, q);
                String rstr = aStr.substring(aStr.indexOf('='));
                lstr = jiBaseUtil.toLowerCase(lstr);
                aStr = lstr + rstr.toLowerCase();
              }
              else
              {
                q = aStr.indexOf('[');
                if (q == 0)
                {
                  aStr = jiUtilSimple.strTrim(lines_orig[p]);
                }
              }
            }
            catch (Exception e)
            {
              jiLogManager.handleException(parentId, e);
            }
          }
          else
          {
            aStr = jiUtilSimple.strTrim(lines_orig[p]);
          }
          if (aStr.startsWith("["))
          {
            break;
          }
          // This is a prefix match, so the target "text" would also match a line like "textcolor =
          // x". Lines whose value is empty after the '=' are skipped, and the search continues.
          if (aStr.startsWith(aTarget))
          {
            strFoundLine = aSav;
            String aTmp = aStr.substring(aTarget.length());
            aTmp = jiUtilSimple.strTrim(aTmp);
            // For text parameters, the value is taken from the untrimmed-case copy in aSav, so the
            // original spelling and case survive. Other parameters use the lowercased copy in
            // aTmp.
            if (isText)
            {
              aSav = jiUtilSimple.strTrim(aSav.substring(aTarget.length()));
            }
            if (aTmp.startsWith("="))
            {
              aTmp = aTmp.substring(1);
              aTmp = jiUtilSimple.strTrim(aTmp);
              if (isText)
              {
                aSav = jiUtilSimple.strTrim(aSav.substring(1));
              }
              if (!jiUtilSimple.isEmpty(aTmp))
              {
                if (isText)
                {
                  result = aSav;
                }
                else
                {
                  result = aTmp;
                }
                break;
              }
            }
          }
        }
        p++;
        lastIndexChecked += 1;
      }
      if ((aMandatory) && jiUtilSimple.isEmpty(result))
      {
        aError = "missing " + jiUtilSimple.toUpperCase(aName) + " parameter";
      }
      // This runs even when result is null, so performSubstitutions may receive null.
      if ((paramAtEOLVersion > 0) && (subs != null))
      {
        result = performSubstitutions(subs, paramAtEOLVersion, result);
      }
      return result;
    }
    return null;
  }

  // Turns space-terminated decimal byte values into a string
  private static String decodeCECustomValue(String string)
  {
    // Only tokens followed by a space are kept, so a final number with no trailing space is
    // ignored. At most 256 values are read.
    int spaceIndex = string.indexOf(' ', 0);
    int startingIndex = 0;
    String numCharsArr[] = new String[256];
    int count = 0;
    while ((spaceIndex != -1) && (count < 256))
    {
      numCharsArr[count] = string.substring(startingIndex, spaceIndex);
      count++;
      startingIndex = spaceIndex + 1;
      spaceIndex = string.indexOf(' ', startingIndex);
    }
    byte[] bytes = new byte[count];
    for (int i = 0; i < count; i++)
    {
      // Each token must fit in a signed byte (-128..127), or a NumberFormatException is thrown.
      // The bytes are decoded with the platform default charset.
      bytes[i] = Byte.parseByte(numCharsArr[i]);
    }
    return new String(bytes);
  }

  private static String extractFilenetCECustomValue(String param, boolean isWorkflow, String record)
  {
    String result = "";
    // The key is matched without regard to case, and the value runs up to the next ';' or to the
    // end of the record. This is a substring match, so "id" would also match inside "userid=". An
    // absent key gives "".
    int index = record.toLowerCase(Locale.ENGLISH).indexOf(new StringBuilder().append(param.toLowerCase(Locale.ENGLISH)).append("=")
        .toString());
    if (index != -1)
    {
      // The offset uses param.length(), which assumes lowercasing did not change the string
      // length.
      int start = index + (param.length() + 1);
      int end = 0;
      end = record.indexOf(";", start);
      if (end != -1)
      {
        result = record.substring(start, end);
      }
      else
      {
        result = record.substring(start);
      }
    }
    return result;
  }

  // 0 = user, 1 = group
  private final int getFnUserType(String userTypeReadFromAnnotHTM)
  {
    int fnUserType = 0;
    // Any value starting with "group", in any case, counts as a group. Null and every other value
    // count as a user.
    if ((userTypeReadFromAnnotHTM != null) && (jiUtilSimple.toLowerCase(userTypeReadFromAnnotHTM).startsWith("group")))
    {
      fnUserType = 1;
    }
    return fnUserType;
  }
}

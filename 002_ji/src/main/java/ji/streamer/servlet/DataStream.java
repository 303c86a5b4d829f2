/*
 * Strategies for copying an HTTP connection's body into a servlet response. The pass-through
 * variant copies the bytes unchanged. The annotation variant reads the whole body, picks its
 * charset from any byte-order mark and splits it into lines. It rewrites MODIFIEDDATE and
 * CREATEDATE values as UTC dates in a fixed pattern, trying several locales to parse them. It then
 * writes every line back with CRLF endings in the same charset.
 */
package ji.streamer.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import ji.io.jiBOMInputStream;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

public interface DataStream
{
   public void stream(final HttpURLConnection connection, final HttpServletResponse response, int bufferSize, jiLogger logger) throws IOException;
   
   public static class PassThroughDataStream implements DataStream
   {
      @Override
      public void stream(final HttpURLConnection connection, final HttpServletResponse response, int bufferSize, jiLogger logger) throws IOException
      {
         // The nested finally blocks close the response stream and the connection stream even if
         // the copy fails.
         InputStream in = connection.getInputStream();
         try
         {
            final OutputStream out = response.getOutputStream();
            try
            {
               jiIOUtil.pipe(in, out, bufferSize, true, logger, null);
            }
            finally
            {
               out.close();
            }
         }
         finally
         {
            in.close();
         }
      }
   }
   
   public static class AnnotationDateParserDataStream implements DataStream
   {
      private String parentId;
      public AnnotationDateParserDataStream(String parentId)
      {
         this.parentId = parentId;
      }
      
      @Override
      public void stream(final HttpURLConnection connection, final HttpServletResponse response, int bufferSize, jiLogger logger) throws IOException
      {
         String[] annotArray = null;
         // "UTF8" is the default, used only when no byte-order mark is found. Otherwise the mark's
         // encoding is used and the mark is skipped, so it never reaches the line data.
         String charset = "UTF8";

         InputStream in = connection.getInputStream();
         jiBOMInputStream bomAnnotStream = null;
         try
         {
            bomAnnotStream = new jiBOMInputStream(in);
            if(bomAnnotStream.getBOM() != jiBOMInputStream.BOM.NONE)
            {
               charset = bomAnnotStream.getBOM().encoding();
               bomAnnotStream.skipBOM();
            }
            // must use a jiBOMInputStream here to determine if the BOM and to read the bytes
            ByteArrayOutputStream aos = new ByteArrayOutputStream();
            // The whole body is buffered in memory, read in chunks of bufferSize bytes.
            int bytesRead = 0;
            byte[] data = new byte[bufferSize];
            while((bytesRead = bomAnnotStream.read(data)) != -1)
            {
               aos.write(data, 0, bytesRead);
            }
            byte[] annotData = aos.toByteArray();
            
            try
            {
               annotArray = jiUtil.convertToLines(annotData, true, null, charset, null, parentId, false, false);
            }
            catch (Exception me)
            {
               // A conversion failure is passed to the log manager and leaves annotArray null. In
               // that case nothing is written to the response.
               jiLogManager.handleException(parentId, me);
            }
         }
         finally
         {
            // The wrapper is closed when it was created. Otherwise the raw connection stream is
            // closed.
            if(bomAnnotStream != null)
               bomAnnotStream.close();
            else
               in.close();
         }
         if(annotArray != null)
         {
            
            for(int i=0; i< annotArray.length; i++)
            {
               // A line is split at its first '='. Lines without one are written back unchanged.
               int eq_pos = annotArray[i].indexOf("=");
               if(eq_pos > -1)
               {
                  String propertyValue = annotArray[i].substring(0,eq_pos).trim();
                  String valueValue = annotArray[i].substring(eq_pos + 1).trim();
                  // Upper-casing with Locale.ENGLISH keeps the key comparison independent of the
                  // default locale.
                  propertyValue = propertyValue.toUpperCase(Locale.ENGLISH);
                  if(propertyValue.equals("MODIFIEDDATE") || propertyValue.equals("CREATEDATE"))
                  {
                     Date annotDate = getDate(valueValue, logger);
                     if(annotDate != null)
                     {
                        // The output pattern uses kk, the 1 to 24 hour, and formats in UTC. The
                        // rewritten line has the form "MODIFIEDDATE = <date>", with the key in
                        // upper case.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, kk:mm:ss, z", Locale.ENGLISH);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String utcDateString = sdf.format(annotDate);
                        annotArray[i] = propertyValue + " = " + utcDateString;                        
                     }
                     else
                     {
                        // A date that no locale can parse leaves the original line unchanged.
                        if(logger != null)
                           logger.log("Date: Could not transform " + annotArray[i] + " to " + " UTC timzone date format");
                     }
                  }
               }
            }
            // The output uses the charset detected on input, without a byte-order mark. Every
            // line, including the last, ends with CRLF.
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(),charset); 
            
            try
            {
               for(int i=0; i< annotArray.length; i++)
               {
                  osw.write(annotArray[i] +"\r\n");
               }
            }
            finally
            {
               osw.close();
            }

         }
      }
      
      private Date getDate(String d, jiLogger logger)
      {
         Date annotDate = null;
         String dtPattern = "dd MMM yyyy, kk:mm:ss, z";
         SimpleDateFormat sdf = null;
         
         // A colon after the last comma is removed, so a zone offset such as "+01:00" becomes
         // "+0100". When the value ends in a zone name such as "UTC", the last colon lies before
         // the last comma and nothing changes.
         int lastColonPos   = d.lastIndexOf(':');
         int lastCommaPos   = d.lastIndexOf(',');
         if(lastColonPos != -1 && lastColonPos > lastCommaPos)
         {
            d = d.substring(0, lastColonPos) + d.substring(lastColonPos+1);
         }
         if(logger != null)
            logger.log("Date: Parsing using any available Locale.");
         Locale[] locales = jiUtil.getAvailableLocales(parentId, false);
         // Indexes -3, -2 and -1 try, in order, the default locale, then the current locale if it
         // is set and differs from the default, then ENGLISH. ENGLISH is skipped when it equals
         // the default or shares the current locale's language. The available locales follow, and
         // they may repeat one already tried. The loop stops at the first successful parse.
         for(int i=-3; i< locales.length; i++)
         {
            Locale loc = null;
            if(i == -3)
            {
               loc = Locale.getDefault();
               if(logger != null)
                  logger.log("Date: Parsing attempted using Default locale 1st: " + loc.toString());
            }
            else if(i == -2)
            {
               if(jiUtil.getCurrentLocale(parentId) != null)
               {
                  loc = jiUtil.getCurrentLocale(parentId);
                  if(loc != null && !loc.equals(Locale.getDefault()))
                  {
                     if(logger != null)
                        logger.log("Date: Parsing attempted using Current locale 2nd: " + loc.toString());
                  }
                  else
                  {
                     continue;
                  }
               }
               else
               {
                  continue;
               }
            }
            else if(i == -1)
            {
               loc = Locale.ENGLISH;
               if(loc.equals(Locale.getDefault()) || loc.getLanguage().equals(jiUtil.getCurrentLocale(parentId).getLanguage()))
               {
                  continue;
               }
            
               if(logger != null)
                  logger.log("Date: Parsing attempted using ENGLISH Locale: " + loc.toString());
            }
            else
            {
               loc = locales[i];
               if(logger != null)
                  logger.log("Date: Parsing attempted using Locale: " + loc.toString());
            }
            if(loc != null)
            {
               sdf = new SimpleDateFormat(dtPattern, loc);
               try
               {
                  // A parse failure just moves on to the next locale. If none succeed, null is
                  // returned.
                  annotDate = sdf.parse(d);
               }
               catch (ParseException e)
               {
                  // try the next locale
               }
            
            }
            if(annotDate != null)
               break;
         }
         
         return annotDate;
      }

   }
}

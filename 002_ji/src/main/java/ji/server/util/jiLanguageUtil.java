package ji.server.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import ji.logging.jiLogger;
import ji.util.jiParsedLocale;
import ji.util.jiStringUtil;

import valritor.logging.jiLogManager;

/**
 * Viewer server utility class for language provision.  <p>
 * 
 * Allows server jsp pages to obtain the requested nationality
 * string.
 */
public class jiLanguageUtil {

	  /**
	   *  The language of the HTTP client.
	   */
	  public static String getLanguage(final HttpServletRequest request, final jiLogger logger)
	  {
    
      String language = null;

      // See if one has been cached on the request...
      language = (String) request.getAttribute("viewone_lang");
      
      if ( language == null ) {
  
        // Does it match the highest prioritised language...
        
        language = request
            .getHeader("X-Client-Language");
        
        // X-Client-Language takes priority, and Accept-Language is used only when it is empty.
        if (jiStringUtil
            .isEmpty(language))
        {
        	jiParsedLocale accLang =
            new jiParsedLocale(
                request
                    .getHeader("Accept-Language"));
          
          // Get the corresponding Java locale object...
          Locale locale = accLang.getLocale();
          
          if (locale != null)
            language = locale.getLanguage();
          
          if (logger != null &&
              language != null )
          {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
              logger.log("Client language header Accept-Language: "
                +language);
          }
        }
        else
        {
          if (logger != null && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
          {
            logger.log("Client language header X-Client-Language: "
              +language);
          }
        }

        // Failing that, assume English...
        if (language == null)
        {
          // Falls back to "en" when neither header gives a language, so the result is never null.
          language = "en";
          if (logger != null && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            logger.log("Client has not supplied language header, using default: "
              +language);
        }
        
        // Cache the result for this request...
        request.setAttribute("viewone_lang", language );
      }
      return language;
	  }

}

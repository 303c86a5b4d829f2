/*
 * Collects the parameters of "datasource" elements through ParamHandler. It then builds a document
 * data source whose parameter lookups read those collected values.
 */
package ji.streamer.servlet;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.datasource.jiDocumentDataSourceFactory;
import ji.logging.jiLogger;

import valritor.logging.jiLogManager;
import valritor.util.jiParameterProvider;

public class DataSourceHandler extends ParamHandler
{
   public static final String TAGNAME = "datasource";

   public DataSourceHandler()
   {
      super(TAGNAME);
   }

   public jiDocumentDataSource getDocumentDataSource(jiLogger logger)
   {
      // The network logger is passed only when TRACE_NET tracing is on. Otherwise it is null.
      jiLogger netLogger;
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
      {
         netLogger = logger;
      }
      else
      {
         netLogger = null;
      }
      return jiDocumentDataSourceFactory.create(null, new jiParameterProvider()
      {
         @Override
         public String getParameterWithDefault(String autostart, String defaultReturn)
         {
            // The provider reads docConfig at lookup time. It returns the stored value for the
            // key, or the caller's default when the key is absent.
            String autResponce = docConfig.get(autostart);
            if (autResponce == null)
            {
               return defaultReturn;
            }
            else
            {
               return autResponce;
            }
         }
      }, netLogger, logger);
   }
}

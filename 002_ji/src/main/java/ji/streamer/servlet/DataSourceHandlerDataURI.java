/*
 * Builds the data source from the collected parameters and checks the scheme of its first document
 * URI. For a "data" URI, it caches the inline document through DocInfoManager. It then updates the
 * data source so its filename is the cached document's id. A "uuid" URI is only logged, and every
 * other case returns the data source as built.
 */
package ji.streamer.servlet;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.datasource.jiDocumentDataSourceFactory;
import ji.document.jiDocumentConfig;
import ji.logging.jiLogger;
import ji.streamer.client.jiViewONEDataRequest;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.util.ServiceException;
import ji.util.jiUtil;

import valritor.util.jiParameterProvider;

public class DataSourceHandlerDataURI extends DataSourceHandler
{
   /**
    * Within this method, docConfig is the jiDocumentConfig parameter and hides the inherited
    * parameter map.
    */
   public jiDocumentDataSource getDocumentDataSource(jiLogger streamerLoggerWithPrefix, final jiLogger logger, final jiDocumentConfig docConfig, final Map<String, String> map, final jiViewONERequest request, final HttpServletRequest httpRequest,
         final DocInfoManager docInfomanager, final DocInfoRetrieverBase.DocRetrieverFilter docRetrievalFilter) throws ServletException, IOException, ServiceException
   {
      jiDocumentDataSource docDataSrc = super.getDocumentDataSource(logger);
      if (docDataSrc != null && docDataSrc.getDocumentSource() != null)
      {
         // Only the first URI in the source list is examined.
         if (docDataSrc.getDocumentSource().size() > 0)
         {
            URI documentURI = docDataSrc.getDocumentSource().get(0);
            // The scheme comparison is case-sensitive, so only lower-case "data" and "uuid" take
            // these branches.
            if (documentURI.getScheme().equals("data"))
            {
               // The source is in base64 encoded in the URI, create a proper jiDocumentDataSource
               if (streamerLoggerWithPrefix != null)
                  streamerLoggerWithPrefix.log("Trying to build a document out of a base64 encoded string");
               // The render hash is derived from the document config and the request class, and it
               // identifies the data request.
               final String hash = jiDefaultStreamerRequest.getRenderHash(docConfig, request.getClass());
               
               final jiViewONEDataRequest dataRequest = new jiViewONEDataRequest(hash, docDataSrc, docConfig, map, request.getLicenseType());
               try
               {
                  // Errors from getRenderInfo other than jiSplitPageGenerationException propagate
                  // to the caller.
                  docInfomanager.getRenderInfo(dataRequest, docRetrievalFilter);
                  if (streamerLoggerWithPrefix != null)
                     streamerLoggerWithPrefix.log("Base64 encoded document succesfully cached");
                  // Change the URI in document src,
                  jiDocumentDataSourceFactory.update(docDataSrc, new jiParameterProvider()
                  {
                     @Override
                     public String getParameterWithDefault(String key, String defaultReturn)
                     {
                        // Only the "filename" key, matched in lower case, is answered, and it maps
                        // to the cached document id. Every other key gets its default. No loggers
                        // are passed to update.
                        if (jiUtil.toLowerCase(key).equals("filename"))
                           return dataRequest.getDocumentId();
                        return defaultReturn;
                     }
                  }, null, null);
               }
               catch (jiSplitPageGenerationException e)
               {
                  logger.log("Couldn't cache base64 uploaded document", e);
                  // A caching failure returns null rather than the unmodified data source.
                  return null;
               }
            }
            else if (documentURI.getScheme().equals("uuid"))
            {
               // The document has been cached we are gonna read the uuid out of here
               if (streamerLoggerWithPrefix != null)
                  streamerLoggerWithPrefix.log("Trying to retrieve a cached document from its uuid");
               
            }
         }
      }
      // Reached for the data and uuid cases and whenever there is no source URI. It may be null if
      // the factory returned null.
      return docDataSrc;
   }
}

/*
 * Request type for client document fetches. All parsing is inherited from jiDefaultStreamerRequest
 * except the document config headers, for which this class supplies null instead of a header map.
 */
package ji.streamer.servlet;

import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.server.request.PayLoadSizeException;
import ji.server.util.InvalidPrototypeConfigurationException;

public class ClientDocumentFetchRequest extends jiDefaultStreamerRequest
{
   public ClientDocumentFetchRequest(final HttpServletRequest request, final HttpServletResponse response, final jiLogger logger, final jiDocumentHandlingServlet servlet, final boolean internalRequest)
      throws jiInvalidClientRequestException, ParseException, InvalidPrototypeConfigurationException, PayLoadSizeException
   {
      super(request, response, logger, servlet, internalRequest);
   }

   @Override
   protected Map<String, String> parseXDocumentConfigHeaders(final HttpServletRequest request)
   {
      return null;
   }
}

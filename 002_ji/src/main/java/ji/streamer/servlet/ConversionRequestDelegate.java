package ji.streamer.servlet;

import java.io.StringReader;

import ji.logging.jiLogger;
import ji.parser.xml.jiParser;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.streamer.client.jiViewONERequest;

/**
 * Worker request delegate that parses the request XML with QuickParser to obtain the annotation
 * data and the conversion format.
 */
public class ConversionRequestDelegate extends WorkerRequestDelegate {
   private String annotationData;
   private String conversionFormat;
   @Override
   public void parseXML(AnnotationHandlerFactory awh, String xmlFileToProcess) throws Exception
   {
      if (xmlFileToProcess != null && xmlFileToProcess.length() > 0)
      {
         QuickParser qp = new QuickParser(this, awh, logger, false);
         
         try
         {
            jiParser.parse(qp, new StringReader(xmlFileToProcess));
         }
         catch (Exception e)
         {
            logger.log("Error parsing XML", e);
         }
         annotationData = qp.getAnnotData();
         conversionFormat = qp.getConversionFormat();
      }
   }
   @Override
   public String getAnnotationData()
   {
      return annotationData;
   }
   public String getConversionFormat()
   {
      return conversionFormat;
   }

   /**
    * Only the parent id of the request is passed on.
    */
   public ConversionRequestDelegate(final jiViewONERequest request, final jiLogger logger)
   {
      super(request.getParentId(), logger);
   }
}

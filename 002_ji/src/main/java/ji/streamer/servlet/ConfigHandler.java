/*
 * Parses document config elements through ParamHandler, using the document config root node, and
 * additionally captures a "codebase" URL. The codebase comes from a "codebase" attribute on the
 * root element, but only while gotConfig is false. It can also come from a "parameter" element
 * named "codebase". Whichever appears later overwrites the earlier one. Every element is then
 * passed on to the superclass.
 */
package ji.streamer.servlet;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import ji.document.jiDocumentConfig;

public class ConfigHandler extends ParamHandler
{
   private URL codebase = null;

   public ConfigHandler()
   {
      super(jiDocumentConfig.getRootNode());
   }

   public Map<String, String> getDocumentConfig()
   {
      return docConfig;
   }
   
   @Override
   public void startElement(String elementName, Map<String, String> attributes) throws Exception
   {
      String _paramName = "codebase";
      
      if (!gotConfig && (elementName.equalsIgnoreCase(getRootNode())))
      {
         if (attributes.containsKey(_paramName))
         {
            String codebaseValue = attributes.get(_paramName);
            // The value is URL-decoded as UTF-8 before parsing. A malformed result throws
            // MalformedURLException out of startElement.
            codebaseValue = URLDecoder.decode(codebaseValue, "UTF-8");
            codebase = new URL(codebaseValue);
         }
      }
      
      if (elementName.equalsIgnoreCase("parameter"))
      {
         String paramName = attributes.get("name");
         if (paramName != null && paramName.equals(_paramName))
         {
            String paramValue = attributes.get("value");

            paramValue = URLDecoder.decode(paramValue, "UTF-8");
            codebase = new URL(paramValue);
         }
      }
      
      super.startElement(elementName, attributes);
   }
   
   public URL getCodebase()
   {
      return codebase;
   }
}

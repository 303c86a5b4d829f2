/*
 * Collects form fields into a name-to-values map instead of multipart parts, then writes them as
 * an XML document when sent. The parent constructor gets a null content handler factory, so the
 * overridden addFormData must keep routing every value into the map rather than building parts.
 * setContentTypeHeaders swaps the multipart boundary header for a UTF-8 XML type. sendForm writes
 * one escaped data element per stored value inside a response root.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;

/**
* <B>Purpose:</B> Response that writes the form data as a simple XML document
*
*/
public class jiMultipartXMLResponse extends jiMultipartResponse
{
   
   private ji.server.util.jiFormData formData;
   
   public jiMultipartXMLResponse(String callerID
                               , jiLogger logger
                               , HttpServletResponse response)
   {
      super(callerID, (jiContentHandlerFactory)null, logger, response);
      formData = new ji.server.util.jiFormData();
   }
   
   /**
    * The parent constructor calls this before this class's fields are set, so it must not touch
    * formData. No boundary is created here, which is why sendForm is overridden as well.
    */
   @Override
   protected void setContentTypeHeaders()
   {
      headers.addRequestHeader("Content-Type", "text/xml; charset=UTF-8");
   }
   
   @Override
   protected void addFormData(String name, String data,
                       String fileName, int fileType,
                       int varType, String type) throws IOException
    {
      // Keeps only the name and value; the file name, translation codes and label are dropped and
      // never appear in the XML.
      formData.add(name, data);
    }
   
   @Override
   public void sendForm(java.io.OutputStream addresseeStream)  throws IOException
   {
      Set dataSet = formData.entrySet();
      
      // The PrintWriter encodes as UTF-8, matching the header and the XML declaration.
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(addresseeStream, "UTF-8"));
      
      writer.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      
      writer.println("<response>");
      
      Iterator it = dataSet.iterator();
      
      Map.Entry entry;
      String name;
      ArrayList values;
      String value;
      
      while (it.hasNext())
      {
         entry = (Map.Entry)it.next();
         
         name = (String)entry.getKey();
         
         // Each name maps to a list of values, and each value becomes its own data element.
         values = (ArrayList)entry.getValue();
         
         Iterator valueIt = values.iterator();
         while (valueIt.hasNext())
         {
            value = (String)valueIt.next();
            
            writer.print("<data name=\"");
            writer.print(escapeXml(name));
            writer.print("\" value=\"");
            writer.print(escapeXml(value));
            writer.println("\" />");
         }
         
      }
      
      writer.println("</response>");
      
      
      writer.flush();
      // Closing the writer also closes the stream it was given.
      writer.close();
   }
   
   /**
    * Escape text for use inside an XML attribute value (null is returned unchanged)
    */
   private static String escapeXml(String text)
   {
      if (text == null)
      {
         // Writing a null value then prints the text "null", as PrintWriter.print does for a null
         // string.
         return null;
      }
      
      StringBuilder sb = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         // For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;, which keeps the attribute
         // value inside its quotes.
         switch (c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
}

/*
 * Writes one url element whose text is the URL escaped by jiXMLUtil, followed by a newline, as a
 * piece of an XML response.
 */
package ji.streamer.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import ji.util.jiXMLUtil;

public class UrlXMLResponseData implements XMLResponseData
{
   private String url;

   public UrlXMLResponseData(String url)
   {
      this.url = url;
   }

   public void writeResponse(PrintWriter pw) throws IOException
   {
      pw.print("<url>");
      pw.print(jiXMLUtil.escape(url));
      pw.print("</url>\n");
   }
}

package ji.net.multipart;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import ji.http.HTTPHeaders;
import ji.http.jiHttpHeaders;

/**
* <B>Purpose:</B> Builds HTTP headers from a servlet request
*
*/
public class jiServerMimeHeaderFactory extends jiMimeHeaderFactory
{
   
   /** 
    * Build headers by reading every header value from the servlet request
    */
   public static HTTPHeaders buildHttpHeaders(HttpServletRequest servletRequest)
   {
      // No connection is passed, since the headers come from the servlet request rather than from
      // a URL connection.
      jiHttpHeaders httpHeaders = new jiHttpHeaders(null);
      
      Enumeration names = servletRequest.getHeaderNames();
      
      String name;
      Enumeration values;
      String value;
      while (names.hasMoreElements())
      {
         name = (String)names.nextElement();
         values = servletRequest.getHeaders(name);
         
         while (values.hasMoreElements())
         {
            value = (String)values.nextElement();
            
            httpHeaders.addRequestHeader(name, value);
         }
      }
      return httpHeaders;
   }
}

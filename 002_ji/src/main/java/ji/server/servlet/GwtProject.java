package ji.server.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ji.io.jiIOUtil;
import ji.res.jiVersionUtils;

import valritor.util.ProductBranding;

/**
 * Implementation of project file for a GWT project
 */
class GwtProject implements ProjectFile
{
   final private String projectName;
   final private String serviceMethodName;
   final private List<String> privateJavascriptFile;
   final private List<String> publicJavaScriptFile;
   final private boolean includeInstanceId;
   final private boolean includeLicensing;
   final private boolean includeProductName;
   private static final Charset UTF8 = Charset.forName("UTF-8");

   public int jsLibCount = 0;
   private static final byte NEW_LINE_BYTE = (byte) '\n';
   private static final byte[] VIEWONE_BOOTSTRAP_JS = getViewoneBootstrap();

   private static final Pattern SINGLE_LANGUAGE_PATTERN = Pattern.compile("[a-zA-Z]*_?-?[a-zA-Z]*");

   private static final byte []STUB_JS_HEADER = (
         "/**************************************************************************\n" +
         " * Example Vendor Confidential OCO Source Materials\n" +
         " *\n" +
         " * 5725Q02, 5725Q03, 5725Q04\n" +
         " *\n" +
         " * (C) Copyright Example Vendor, 1997, 2017\n" +
         " *\n" +
         " * The source code for this program is not published or otherwise divested\n" +
         " * of its trade secrets, irrespective of what has been deposited with the\n" +
         " * U. S. Copyright Office.\n" +
         " *\n" +
         " ***************************************************************************/\n" +
         "\n" +
         "// If you can see this then the ViewONE Virtual server is running successfully").getBytes(UTF8);

   GwtProject(String projectName, String serviceMethodName, List<String> privateJavascriptFile, List<String> publicJavaScriptFile, boolean includeInstanceId, boolean includeLicensing, boolean includeProductName)
   {
      this.projectName = projectName;
      this.serviceMethodName = serviceMethodName;
      this.privateJavascriptFile = privateJavascriptFile;
      this.publicJavaScriptFile = publicJavaScriptFile;
      this.includeInstanceId = includeInstanceId;
      this.includeLicensing = includeLicensing;
      this.includeProductName = includeProductName;
   }

   @Override
   public String toString()
   {
      return this.projectName;
   }

   @Override
   public boolean matches(String op, String file)
   {
      if (op != null && op.equals(serviceMethodName))
      {
         return true;
      }
      if (file != null && publicJavaScriptFile.contains(file))
      {
         return true;
      }
      return false;
   }

   static public String findScript(String scriptFilename) {
      return
         "\r\n"
         + "var addUrlParam = function(url, key, val){\r\n"
         + "  var newParam = key + '=' + val;\r\n"
         + "  var params;\r\n"
         + "\r\n"
         + "    params = url.replace(new RegExp('([?&])' + key + '[^&]*'), '$1' + newParam);\r\n"
         + "\r\n"
         + "    if (params === url) {\r\n"
         + "       if (url.indexOf('?') == -1) params += '?' + newParam; else params += '&' + newParam;\r\n"
         + "    }\r\n"
         + "\r\n"
         + "  return params;\r\n"
         + "}\r\n"
         + "var removeUrlParam = function(url, key){\r\n"
         + "  var params;\r\n"
         + "\r\n"
         + "    params = url.replace(new RegExp('([?&])' + key + '[^&]*'), '');\r\n"
         + "  return params;\r\n"
         + "}\r\n"
         + "var mySource = (function()\r\n"
         + "{\r\n"
         + "   if (typeof document == 'undefined')\r\n"
         + "      return '';\r\n"
         + "   var scriptTags = document.getElementsByTagName('script');\r\n"
         + "   for (var i = 0; i < scriptTags.length; i++)\r\n"
         + "   {\r\n"
         + "      var scriptSrc = scriptTags[i].getAttribute('src');\r\n"
         + "      if (!scriptSrc && scriptTags[i].text.trim().length > 0) scriptSrc = scriptTags[i].getAttribute('data-script-src');\r\n"
         + "      if (!scriptSrc)\r\n"
         + "         continue;\r\n"
         + "      var scriptName = scriptSrc.split('?')[0].split('/').pop();\r\n"
         + "      if (scriptName === '" + ProjectFile.scriptFilenameStandalone +"')\r\n"
         + "         return scriptSrc.substring(0, scriptSrc.lastIndexOf('/') + 1);\r\n"
         + "      else if (scriptName === '" + ProjectFile.scriptFilenameICN + "')\r\n"
         + "         return scriptSrc;\r\n"
         + "   }\r\n"
         + "}());\r\n"
         + "if (!mySource)\r\n"
         + "{\r\n"
         // fall back to the server determined filename when the browser cannot determine it
         + "   if (typeof viewoneLoader !== 'undefined')\r\n"
         + "      viewoneLoader.log('Unable to determine script filename in browser, using server determined filename')\r\n"
         + "   else\r\n"
         + "      if (typeof console !== 'undefined') console.log('Unable to determine script filename in browser, using server determined filename')\r\n"
         + "   mySource = '" + scriptFilename + "';\r\n"
         + "}\r\n";
   }

   @Override
   public void writeScriptContents(HttpServletResponse resp, HttpServletRequest req, String fullScriptFile, String JIViewerVersion,
         String displayVersion, String fullDisplayVersion, boolean freshViewONEBootstrap, byte[] license, ServerResourceSender resourceSender)
         throws IOException
   {
      HttpSession sess = req.getSession();
      ServletOutputStream out = resp.getOutputStream();

      String cacheVal = jiVersionUtils.getCodeVersionWithNull("", true);
      jsLibCount = privateJavascriptFile.size();

      StringBuffer wsCont = new StringBuffer(
         "var jsLibToLoadCount = " + jsLibCount + ";\r\n" +
         "var viewoneLoader = new ViewOneBootstrap();\r\n" +
         findScript(fullScriptFile) +
         "var baseUrl = mySource;\r\n" +
         "if(baseUrl.indexOf('v=') == -1)\r\n" +
         "   baseUrl = addUrlParam(baseUrl, 'v', '" + (cacheVal == null ? "0" : cacheVal) + "');\r\n" +
         "baseUrl = addUrlParam(baseUrl, 'op', 'resource');" +
         "baseUrl = addUrlParam(baseUrl, 'file', '');" +
         "viewoneLoader.addMetaTag('" + this.projectName + "::gwt:property', 'baseUrl=' + baseUrl);\r\n");
      for (int i=0; i < privateJavascriptFile.size(); i++)
      {
         wsCont.append("var jsUrl = addUrlParam(baseUrl, 'file', '" + privateJavascriptFile.get(i) + "');");
         wsCont.append("viewoneLoader.loadScript('viewoneLoader" + i + "', jsUrl, '');\r\n");
      }
      byte[] message = wsCont.toString().getBytes("UTF-8");

      out.write(GwtProject.STUB_JS_HEADER);
      // pad the header with new lines before the bootstrap script
      for (int i = 0; i < 100; i++)
         out.write(NEW_LINE_BYTE);

      if (freshViewONEBootstrap)
         out.write(getViewoneBootstrap());
      else
         out.write(GwtProject.VIEWONE_BOOTSTRAP_JS);
      out.write(message); // Main body of script
      if (this.includeInstanceId)
      {
         int sessNum = getInstanceId(sess);
         out.print("\nviewoneLoader.com_viewone_instance = '" + sessNum + "';");
      }
      if (this.includeLicensing)
      {
         out.print("\nviewoneLoader.com_viewone_instancel = ");
         out.write(license);
         out.print(";\n");
      }

      if (this.includeProductName)
      {
         ProductBranding.setProductType(ProductBranding.ProductType.JAVASCRIPT);
         String nameAndVersion = ProductBranding.productSpecific("<productname>") + " " + displayVersion;
         out.print( "\nviewoneLoader.loadingMessage = '" + nameAndVersion + "';\n");
      }

      out.print("viewoneLoader.version = \"" + JIViewerVersion + "\";\n");
      out.print("viewoneLoader.displayversion = \"" + displayVersion + "\";\n");
      out.print("viewoneLoader.fulldisplayversion = \"" + fullDisplayVersion  + "\";\n");

      String languageInfo = getAcceptLanguages(req);
      if (languageInfo != null)
         out.print("viewoneLoader.acceptLanguages = " + languageInfo + ";\n");

      out.flush();
   }

   /**
    * @return The contents of the viewonebootstrap.js file, or a script comment if it could not be read
    */
   private static byte[] getViewoneBootstrap()
   {
      try
      {
         InputStream in =  ClientEntryPointServlet.class.getClassLoader().getResourceAsStream("ji/server/servlet/viewonebootstrap.js");
         if (in == null)
         {
            throw new IOException("ERROR: bootstrap JavaScript file for HTML Viewer is missing.");
         }
         try
         {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            try
            {
               jiIOUtil.pipe(in, bas);
               return bas.toByteArray();
            }
            finally
            {
               jiIOUtil.closeQuietly(bas);
            }
         }
         finally
         {
            jiIOUtil.closeQuietly(in);
         }
      }
      catch (Throwable e)
      {
         e.printStackTrace();
         return ("// Error on server generating bootstrap file").getBytes();
      }
   }

   private static String getAcceptLanguages(HttpServletRequest req)
   {
      try
      {
         String allLanguages = req.getHeader("Accept-Language");
         if (allLanguages == null)
            return null;

         List<String> languages = new ArrayList<String>();

         for (String aLang: allLanguages.split(","))
            if (aLang != null)
            {
               String[] parts = aLang.split(";");
               if (parts != null && parts.length >=1)
               {
                  String itemLang = parts[0];
                  if (itemLang != null && !itemLang.isEmpty())
                     if (GwtProject.SINGLE_LANGUAGE_PATTERN.matcher(itemLang).matches()) // Some browsers like IE may include * as language value
                        languages.add(itemLang);
               }
            }

         if (languages.isEmpty())
            return null;

         StringBuilder result = new StringBuilder();
         result.append('[');

         boolean first = true;
         for (String lang: languages)
         {
            if (!first)
               result.append(',');
            result.append('"');
            result.append(lang);
            result.append('"');
            first = false;
         }

         result.append(']');

         return result.toString();
      }
      catch (Throwable e)
      {
         e.printStackTrace();
         return null;
      }
   }

   private static int getInstanceId(HttpSession sess)
   {
      synchronized (sess)
      {
         Integer instance = (Integer)sess.getAttribute("clientInstance");
         if (instance == null)
            instance = 1;
         else
            instance = instance + 1;
         sess.setAttribute("clientInstance", instance);
         return instance;
      }
   }

}

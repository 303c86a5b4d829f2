package ji.server.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.util.ServiceException;

/**
 * For implementing different formats of script
 * (Java or Standalone)
 */
public interface ProjectFile
{
   boolean matches(String op, String file);

   public static final String scriptFilenameStandalone = "viewone.js";
   public static final String scriptFilenameICN = "viewoneAction";

   static final String FIND_SCRIPT_SOURCE =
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
      + "}());\r\n";

   public void writeScriptContents(HttpServletResponse resp, HttpServletRequest req, String fullScriptFile, String JIViewerVersion, String displayVersion,
         String fullDisplayVersion, boolean freshViewONEBootstrap, byte[] license, ServerResourceSender resourceSender) throws IOException, ServiceException;

}

package ji.util;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.io.jiBOMInputStream;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.io.jiInputStreamWrapper;
import ji.v1event.jiStatusListener;

import valritor.io.jiBaseIOUtil;
import valritor.logging.jiLogManager;
import valritor.zip.jiZip;

public final class jiUtil extends jiUtilSimple {

    private static final jiFileFactory fileFactory;
    
    public static final String getHTMLParams(String params) {
        return null;
    }
    
    public static final String getCurrentFixedFormatDateTime() {
        return jiTimeUtil.getCurrentFixedFormatDateTime();
    }
    
    public static final String getCurrentRegionalDateTime(String ctx) {
        return getRegionalDateTime(jiTimeUtil.getNow(), 1, ctx);
    }
    
    public static final String getUIDisplayDateTime(Date ts, String ctx) {
        return getRegionalDateTime(ts, 1, ctx);
    }

    public static final String getFixedFormatDateOnly(GregorianCalendar ts) {
        try {
            // Day without a leading zero, abbreviated month name in the default locale, and
            // four-digit year. A null calendar or a formatting error gives "".
            return ts != null ? new SimpleDateFormat("d MMM yyyy").format(ts.getTime()) : "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }
    
    public static final String getUIDisplayDateOnly(Date ts, String ctx) {
        return getRegionalDateOnly(ts, 1, ctx);
    }
    
    /**
     * Maps null to "" so callers can concatenate or compare without a null check.
     */
    public static final String validString(String value) {
        if (value != null)
            return value;
        return "";
    }
    
    public static final void clearDirectory(String dir, String ctx) {
        clearDirectory(dir, ctx, false);
    }
    
    /**
     * A null dir does nothing. Each entry is deleted as dir + "/" + name. A failed delete does not
     * stop the loop and is logged only when tracing is on.
     */
    public static final void clearDirectory(String dir, String ctx, boolean exceptFolder) {
        if(dir == null)
            return;
        try {
            String[] entries = jiBaseIOUtil.list(dir);
            for(int i = 0; i < entries.length; i++) {
                boolean result = jiFileUtils.delete(dir + "/" + entries[i], ctx, exceptFolder);
                if(!result && (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)
                        || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILE)))
                    jiLogManager.logText(ctx, "Unable to delete " + dir + "/" + entries[i]);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static final byte[] readBytes(String rf, jiStatusListener status, String ctx) {
        byte[] bytes = null;
        try {
            // Files whose name starts with the licence filename are never read and give null. The
            // comparison ignores case using English rules.
            if (!jiResourceLocationUtils.getFilename(rf).toLowerCase(Locale.ENGLISH)            
                            .startsWith((getLicFilename(ctx)).toLowerCase(Locale.ENGLISH))) {
                jiFile f = fileFactory.createInstance(rf, false, false, 0, false, ctx);
                try {
                    // The buffer size comes from the file length cast to int. Any exception,
                    // including a failed open, makes the method return null after logging.
                    bytes = new byte[(int)f.length()];
                    f.read(bytes);
                } finally {
                    if (f != null) {
                        try {
                            f.close();
                        } catch (Throwable e) {}
                    }
                }
            }
        } catch(Exception ex) {
            bytes = null;
            jiLogManager.handleException(ctx, ex);
        }
        
        return bytes;
    }
    
    /**
     * Shared by all callers and keyed by host plus port. The code shown here only adds entries and
     * never removes them.
     */
    private static Map<String, String> httpOptions = new HashMap<>();
    public static final String getHTTPVersion(URL url, String ctx) {
        InputStream in = null;
        OutputStream out = null;
        BufferedReader bin = null;
        PrintWriter pout = null;
        String response = "";
        Socket socket = null;

        try {
            int port = url.getPort();
            String host = url.getHost();
            String urlString = url.toString();            
            String key;
            
            // When the URL carries no explicit port, the port is picked from the URL text: 443 if
            // it contains "https" anywhere, otherwise 80.
            if(port < 0) {
                if(urlString.toLowerCase().indexOf("https") >= 0)
                    port = 443;
                else
                    port = 80;
            }
            // The cache key is the host text followed directly by the port, so "example.com" on
            // port 443 becomes "example.com443". A hit skips the network probe entirely.
            key = host+port;
            response = httpOptions.get(key);
            if(response != null)
                return getHHTPVersion(response);
            
            try {
                response = "";
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- host analysis: " + host);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection host: " + host);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection port: " + port);
                socket = new Socket(host, port);
                if(socket != null) {
                    in = socket.getInputStream();
                    out = socket.getOutputStream();

                    bin = new BufferedReader(new InputStreamReader(in));
                    pout = new PrintWriter(new OutputStreamWriter(out));

                    if(in != null && out != null && bin != null && pout != null) {
                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket OK");

                        // The request line, a Host header, then "\r\n" plus the line separator
                        // from println. Together these end the header block, so the server treats
                        // the request as complete.
                        pout.println("OPTIONS * HTTP/1.0");
                        pout.println("HOST: " + host);
                        pout.println("\r\n");
                        pout.flush();

                        if(bin != null) {
                            String line;
                            int length = 0;
                            try {
                                // Reading stops at the first empty line, which ends the response
                                // headers. Any body is left unread, and only the status and header
                                // lines are kept.
                                while ((line = bin.readLine()) != null) {
                                    if(line.length() == 0)
                                        break;
                                    length += line.length();
                                    jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: response: " + line);
                                    response += line + "\n";
                                }
                            } catch(IOException e) {}
                            if(length == 0)
                                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: No Response!");
                        }

                        if(in != null)
                            in.close();
                        if(out != null)
                            out.close();
                        if(bin != null)
                            bin.close();
                        if(pout != null)
                            pout.close();
                    } else {
                       jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Unable to open socket");
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- host analysis complete");
            // The response is cached even when it is empty. After a failed probe, later calls for
            // the same host and port return "1.0" without reconnecting.
            httpOptions.put(key, response);
            
        } catch(Exception e) {
            e.printStackTrace();
            try {
                if(socket != null)
                    socket.close();
            } catch(Exception ex) {
                jiLogManager.handleException(ctx, ex);
            }
        }
        return getHHTPVersion(response);
    }

    /**
     * Gives "hostname/address" of the connected peer, or null when the connection cannot be made.
     */
    public static final String getServerInfo(URL url) {
        Socket socket = null;
        String serverInfo = null;

        try {
            int port = url.getPort();
            String host = url.getHost();
            String urlString = url.toString();            
            
            if(port < 0) {
                if(urlString.toLowerCase().indexOf("https") >= 0)
                    port = 443;
                else
                    port = 80;
            }
            
            try {
                socket = new Socket(host, port);
                if(socket != null) {
                    InetAddress ia = socket.getInetAddress();
                    serverInfo = ia.getHostName() + "/" + ia.getHostAddress();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
            try {
                if(socket != null)
                    socket.close();
            } catch(Exception ex) {
                jiLogManager.handleException(null, ex);
            }
        }       
        return serverInfo;               
    }
        

    
    /**
     * Takes the text after the first "http/" up to the first newline, then up to the first space.
     * For example, "HTTP/1.1 200 OK\nAllow: GET" gives "1.1". Null, empty or responses without
     * "http/" give "1.0".
     */
    public static final String getHHTPVersion(String response) {
        String version = "1.0";
        if(!isEmpty(response)) {
            String resp = response.toLowerCase();
            // The search runs on a lower-cased copy so "HTTP/" matches. The index is then used on
            // the original string, which keeps the case of the version text.
            int index = resp.indexOf("http/");
            if(index >= 0) {
                int stop = response.indexOf("\n");
                if(stop < 0)
                    stop = response.length();
                String resp2 = response.substring(index + 5, stop);
                int index2 = resp2.indexOf(" ");
                if(index2 >= 0)
                   resp2 = resp2.substring(0, index2);
                return strTrim(resp2);
            }
        }
        return version;
    }


    public static final String getHTTPHeader(URL url, String ctx) {
        InputStream in = null;
        OutputStream out = null;
        BufferedReader bin = null;
        PrintWriter pout = null;
        String response = "";
        Socket socket = null;

        try {
            int port = url.getPort();
            String host = url.getHost();            
            String file = url.getFile();
            String urlString = url.toString();            
            
            if(port < 0) {
                if(urlString.toLowerCase().indexOf("https") >= 0)
                    port = 443;
                else
                    port = 80;
            }
            
            
            try {
                response = "";
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- header analysis");
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection host: " + host);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection port: " + port);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection file: " + file);
                socket = new Socket(host, port);
                if(socket != null) {
                    in = socket.getInputStream();
                    out = socket.getOutputStream();

                    bin = new BufferedReader(new InputStreamReader(in));
                    pout = new PrintWriter(new OutputStreamWriter(out));

                    if(in != null && out != null && bin != null && pout != null) {
                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket OK");

                        // HEAD asks for the headers only. Unlike the OPTIONS probe, no Host header
                        // is sent here.
                        pout.println("HEAD " + file + " HTTP/1.0");
                        pout.println("\r\n");
                        pout.flush();

                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket HEAD Requested");

                        // Header lines are collected until the blank line that separates headers
                        // from the body.
                        while (true) {
                            String line = bin.readLine();
                            if (line.length() <= 0)
                                break;
                            jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: response: " + line);
                            response += line + "\n";
                        }

                        in.close();
                        out.close();
                        bin.close();
                        pout.close();
                    } else {
                       jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Unable to open socket");
                    }
                }

                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- header analysis complete");
             } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
            try {
                if(socket != null)
                    socket.close();
            } catch(Exception ex) {
                jiLogManager.handleException(ctx, ex);
            }
        }

        return response;
    }


    public static final byte[] retrieveHTTPData(URL url, int size, String ctx) {
        InputStream in = null;
        OutputStream out = null;
        BufferedReader bin = null;
        PrintWriter pout = null;
        String response = "";
        Socket socket = null;

        byte[] buf = null;
        try {
            int port = url.getPort();
            String host = url.getHost();            
            String file = url.getFile();
            String urlString = url.toString();            
            
            if(port < 0) {
                if(urlString.toLowerCase().indexOf("https") >= 0)
                    port = 443;
                else
                    port = 80;
            }
            
            
            try {
                response = "";
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- header analysis");
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection host: " + host);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection port: " + port);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection file: " + file);
                socket = new Socket(host, port);
                if(socket != null) {
                    in = socket.getInputStream();
                    out = socket.getOutputStream();

                    bin = new BufferedReader(new InputStreamReader(in));
                    pout = new PrintWriter(new OutputStreamWriter(out));

                    if(in != null && out != null && bin != null && pout != null) {
                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket OK");

                        // Plain GET over a raw socket. The headers are read line by line through
                        // bin, and the bytes that follow are then read from in.
                        pout.println("GET " + file + " HTTP/1.0");
                        pout.println("\r\n");
                        pout.flush();

                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket GET Requested");

                        while (true) {
                            String line = bin.readLine();
                            if (line.length() <= 0)
                                break;
                            jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: response: " + line);                            
                            response += line + "\n";
                        }
                        // The returned array always has length size. Only one read is made, so it
                        // may be filled only partly, and the count read is only logged.
                        buf = new byte[size];
                        int read = in.read(buf);
                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: num read : " + read);                        

                        in.close();
                        out.close();
                        bin.close();
                        pout.close();
                    } else {
                       jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Unable to open socket");
                    }
                }

                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- header analysis complete");
             } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
            try {
                if(socket != null)
                    socket.close();
            } catch(Exception ex) {
                jiLogManager.handleException(ctx, ex);
            }
        }

        return buf;
    }

    public static final GregorianCalendar getNowCalendar() {
        Date date = new Date();
        GregorianCalendar cal1 = new GregorianCalendar();
        cal1.setTime(date);
        // Rebuilt from its fields down to seconds, so milliseconds are always zero. For example,
        // 12:30:45.678 becomes 12:30:45.000.
        GregorianCalendar cal = new GregorianCalendar(cal1.get(GregorianCalendar.YEAR), cal1.get(GregorianCalendar.MONTH), cal1.get(GregorianCalendar.DAY_OF_MONTH), cal1.get(GregorianCalendar.HOUR_OF_DAY), cal1.get(GregorianCalendar.MINUTE), cal1.get(GregorianCalendar.SECOND));
        return cal;
    }
    
    
    /**
     * A single flag shared by every caller in the process.
     */
    private static boolean displayTextCodes = false;
    public static final boolean isShowTextCodes() {
        return displayTextCodes;        
    }    
    
    public static final void setShowTextCodes(boolean flag) {
        displayTextCodes = flag;        
    }    
    
    /**
     * LocalDocumentSource is unwrapped to its original source and handled again. Strings and URLs
     * give the number after '#'. A PageLocator gives its own page number. Any other type,
     * including null, gives defaultVal.
     */
    public static final int extractPageFromURLWithDefault(Object source, int defaultVal, String ctx) {
        if (source instanceof LocalDocumentSource)
            return extractPageFromURLWithDefault(((LocalDocumentSource)source).getOriginalSource(), defaultVal, ctx);
        else if (source instanceof String || source instanceof URL) {
            String url = null;
            if (source instanceof URL)
                url = source.toString();
            else 
                url = (String)source;
            int page = defaultVal;
            try {
                // A local path with no page separator returns defaultVal at once. This stops a '#'
                // that is part of a real filename from being read as a page.
                if (!isURL(url) && !filenameContainsPageSeparator(ctx, url))
                    return defaultVal;            
                int index = url.indexOf("#");
                if(index >= 0) {
                    // With attachment handling on, the fragment is read as parameters and only
                    // "pageNumber" counts. Otherwise the whole fragment is parsed, so "doc.pdf#3"
                    // gives 3.
                    if (jiConfig.isSet(jiConfig.FILE_ATTACHMENT_HANDLING, ctx)) {
                        page = jiUtil.parseInt(jiURLFragmentUtil.extractParameterFromURL(url, "pageNumber"), defaultVal);
                    }
                    else
                        //that will parse the text after #, which can be i.e. attA.pdf in case that is a fragment URL
                        page = jiUtil.parseInt(url.substring(index+1), 1);
                }                
            }
            catch (Exception ex) {
                page = defaultVal;
            }
            return page;
        }
        else if (source instanceof jiDocument.PageLocator)
            return ((jiDocument.PageLocator)source).pageNumber;
        return defaultVal;
    }

    /**
     * A null source always means page 1.
     */
    public static final int extractPageFromURL(Object source, String ctx) {
        if (source != null)
            return extractPageFromURLWithDefault(source, 1, ctx);
        else
            return 1;
    }
    
    /**
     * Strips the part after the last '#' only when that part names a page of an existing file. For
     * example, "/a/b.pdf#4" gives "/a/b.pdf" when "/a/b.pdf" exists and "/a/b.pdf#4" does not.
     */
    public static final String extractActualFilename(String ctx, String original) {
        if (filenameContainsPageSeparator(ctx, original)) {
            int index = original.lastIndexOf('#');
            if (index >= 0 && original.length() > index + 1)
                return original.substring(0, index);
        }
        return original;
    }
    
    /**
     * True only for a non-URL name that has text after its last '#', where the full name does not
     * exist but the part before '#' does. A SecurityException while checking is logged and gives
     * false.
     */
    private static final boolean filenameContainsPageSeparator(String ctx, String original) {
        if (original == null || isURL(original))
            return false;

       int index = original.lastIndexOf('#');
       if (index < 0)
           return false;
        File file = new File(original);
        try {
            if (!file.exists() && 
                (index >= 0) && 
                (original.length() > index + 1)) {
                String realFilename = original.substring(0, index);
                File realFile = new File(realFilename);
                if (realFile.exists()) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                        jiLogManager.logText(ctx, "Determined actual filename to be " + realFilename + " from original " + original);
                    return true;
                }
            }
            return false;
        }
        catch (SecurityException ex) {
            jiLogManager.handleException(ctx, ex);
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                jiLogManager.logText(ctx, "Unable to determine if filename contains a page separator due to security issue: " + original);
        }
        return false;
    }
    
    
    /**
     * Names carrying the "V!RF" prefix are reported as "MEM". Null and empty names are returned as
     * they are.
     */
    public static final String getRamName(String name) {
        if (jiUtil.isEmpty(name))
            return name;
        if (name.startsWith("V!RF")) {
            return "MEM";
        }
        return name;
    }
    // BOM-aware reading
    private static final byte[] getBytes(jiFileRead f, String ctx) throws IOException {
        jiInputStreamWrapper wrapper = new jiInputStreamWrapper(f);
        try {
            jiBOMInputStream is = new jiBOMInputStream(wrapper);
            try {
                if (is.getBOM() != jiBOMInputStream.BOM.NONE) {
                    is.getBOM().encoding();
                    is.skipBOM();
                }
                byte[] inputBytes = new byte[is.available()];
                is.read(inputBytes);
                return inputBytes;
            } finally {
                jiIOUtil.closeQuietly(is);
            }
        } finally {
            jiIOUtil.closeQuietly(wrapper);
        }
    }
    
    public static final String[] readFileAsStringList(jiFileRead f, boolean removeTextCodes, Component comp, String ptrnBorderText, String shortFileName, boolean skipLims, boolean downgradeTextCodes) throws Exception {
        byte[] inputBytes;
        // f is closed whether or not reading succeeds. The gzip step with skipLims runs on the
        // bytes already read.
        try {
            inputBytes = getBytes(f, ptrnBorderText);
        }
        finally {
            jiIOUtil.closeQuietly(f);
        }

        if (skipLims)        
            inputBytes = jiZip.unGzip(inputBytes, null);        
        return convertToLines(inputBytes, removeTextCodes, comp, ptrnBorderText, f.getLoggingName(), shortFileName, downgradeTextCodes, true);
    }    
    
    public static final String[] readFileAsStringList(String fileName, boolean removeTextCodes, Component comp, String ptrnBorderText, String shortFileName, boolean skipLims, boolean downgradeTextCodes) throws Exception {
        try {
            byte[] inputBytes;
            
            // With the "V!RF" prefix, the rest of the name is the content itself rather than a
            // path. It is encoded with ptrnBorderText as the charset name, or with the platform
            // default when that is null. skipLims decompression applies only to the file branch.
            if (fileName.startsWith("V!RF")) {                
                fileName = fileName.substring("V!RF".length());
                if (ptrnBorderText != null) {
                    inputBytes = fileName.getBytes(ptrnBorderText);
                } else {
                    inputBytes = fileName.getBytes();
                }
            } else {
                jiFile f = fileFactory.createInstance(fileName, false, false, 0, shortFileName);
                try {
                    inputBytes = getBytes(f, ptrnBorderText);                        
                }
                finally {
                    jiIOUtil.closeQuietly(f);
                }

                if (skipLims)        
                    inputBytes = jiZip.unGzip(inputBytes, null);
            }
            return convertToLines(inputBytes, removeTextCodes, comp, ptrnBorderText, fileName, shortFileName, downgradeTextCodes, true);
        } catch(Exception ex) {
            jiLogManager.handleException(shortFileName, ex);
        }
        return null;
    }
}

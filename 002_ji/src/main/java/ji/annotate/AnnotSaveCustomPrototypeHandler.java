package ji.annotate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;

import ji.net.AsynchronousConnection;
import ji.net.URLCallback;
import ji.util.JavaScriptUtils;
import ji.v1event.JavaScriptEventHandlerCallback;
import ji.v1event.JavaScriptFirer;

import valritor.util.jiBaseUtil;

public class AnnotSaveCustomPrototypeHandler extends URLStreamHandler implements CustomPrototypeHandler {

    /**
     * Set when the JavaScript call is fired and used as the start of the read timeout; all
     * connections from this handler share it.
     */
    private Long fireJsStartTime = null;

    private JavaScriptFirer parent;
    /**
     * Milliseconds allowed, after firing, for the callback to return a result.
     */
    private int timeout;
    private String parentId;
    private JavaScriptEventHandlerCallback javaScriptCallback;

    public AnnotSaveCustomPrototypeHandler(JavaScriptFirer parent, int annotationSaveCallbackTimeout, String parentId, JavaScriptEventHandlerCallback javaScriptCallback) {
        this.parent = parent;
        this.timeout = annotationSaveCallbackTimeout;
        this.parentId = parentId;
        this.javaScriptCallback = javaScriptCallback;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return new JavaScriptFunctionConnection(u, javaScriptCallback);
    }

    public static boolean isCustomAnnotSaveProtocol(String url) {
        return url.startsWith("customjsfunction://");
    }

    public class JavaScriptFunctionConnection extends HttpURLConnection implements AsynchronousConnection {

        /**
         * Request headers keyed by lower-cased name, so setting Content-Type and reading
         * Content-type find the same entry.
         */
        LinkedHashMap requests = new LinkedHashMap();
        InputStream result ;
        JavaScriptEventHandlerCallback callback;

        private ByteArrayOutputStream buffer = new ByteArrayOutputStream() {

            @Override
            public void close() throws IOException {

                // Building up a function call string and evaluating it.
                // This constructs a javascript function call with the contents of their function name and payload
                // as the arguments.
                // eg: test_function( 'application/xml' , '<javascript><payload></payload></javascript>' )
                String contentType = getRequestProperty("Content-type");
                // Content that does not end in utf-8 or utf8, such as "application/xml;
                // charset=ISO-8859-1", fires nothing; the stream is only closed.
                if(jiBaseUtil.toLowerCase(contentType).endsWith("utf-8") || jiBaseUtil.toLowerCase(contentType).endsWith("utf8")){
                    // Only UTF-8 content is handled.
                    String function = getURL().getHost();

                    String jsfunction = function + "('" + contentType + "', '" + new String(buffer.toByteArray(), "UTF-8") + "')";
                    // The whole call string is escaped, not just the body; it is then timed and
                    // passed to the parent as event 11 along with this connection.
                    jsfunction = JavaScriptUtils.escapeJavascriptString(jsfunction);

                    // Mark the time that we fired the JS callback
                    fireJsStartTime = System.currentTimeMillis();

                    // Firing the Annotation Save Callback Function via JS event
                    parent.fireJSEvent(parentId, JavaScriptFunctionConnection.this, 11, jsfunction, javaScriptCallback);
                }

                super.close();
            }

        };

        public JavaScriptFunctionConnection(URL url, JavaScriptEventHandlerCallback callback) {
            super(url);
            this.callback = callback;
        }

        /**
         * No socket is opened; the work happens when the output stream is closed and when the
         * input stream is read.
         */
        @Override
        public void connect() throws IOException {
            //ignore.
        }

        public OutputStream getOutputStream() throws IOException {
            return buffer;
        }

        @Override
        public InputStream getInputStream(URLCallback callback) throws IOException {

            // Passes the caller's URLCallback straight to the handler's callback, without the
            // timeout loop.
            return AnnotSaveCustomPrototypeHandler.this.javaScriptCallback.getInputStream(callback);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Polls without sleeping. With a timeout of 5000 it gives up 5 seconds after close
            // fired the call; a timeout of zero or less skips polling and goes straight to the
            // timeout error.
            while(result == null && System.currentTimeMillis() - fireJsStartTime < timeout){
                result = callback.getInputStream(null);
            }
            if(result == null){
                throw new IOException("Connection timed out");
            }
            return result;
        }

        @Override
        public void disconnect() {
            //ignore.
        }

        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getRequestProperty(String headername) {
            return (String) requests.get(headername.toLowerCase());
        }

        @Override
        public void setRequestProperty(String headername, String headervalue) {
            requests.put(headername.toLowerCase(), headervalue);
        }

    }
}

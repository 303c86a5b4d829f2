package ji.server.control;

import java.net.MalformedURLException;
import java.net.URL;

import ji.server.burner.jiRuntimeEnvironment;
import ji.server.burner.jiServletRuntimeEnvironment;
import ji.server.protocol.daejaservlet.Handler;

public class ControlServletURLFactory {
    
    /**
     * Without an environment a malformed address is never rewritten and yields null.
     */
    public static final URL getURL(String  urlAddr) {
        return getURL(null, urlAddr);
    }
    public static final URL getURL(jiRuntimeEnvironment env, String  urlAddr) {
        URL url = null;
        
        try {
            // The daejaservlet scheme needs its own handler since the JDK has no built-in handler
            // for it.
            if (urlAddr.startsWith("daejaservlet")){
                url = new URL(null, urlAddr, new ji.server.protocol.daejaservlet.Handler());
            }
            
            // A null address throws NullPointerException at startsWith above, not
            // MalformedURLException.
            if (url == null)
                url = new URL(urlAddr);
            
        } catch (MalformedURLException e) {
            // if environment is not a servlet environment, then don't try to fix the url
            if(env instanceof jiServletRuntimeEnvironment
                    && urlAddr != null)
            {
                jiServletRuntimeEnvironment servletEnvironment = (jiServletRuntimeEnvironment)env;
                // assume this is a relative url and needs to be fixed
                try {
                    // insert the web context between the domain and the relative path
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("http://").append("localhost");
                    buffer.append(servletEnvironment.getContextPath()).append("/").append(urlAddr);
                    url = new URL(buffer.toString());
                }
                catch (MalformedURLException mue) {}
            }
        }
        
        // Null when the address could not be parsed even after the relative rewrite.
        return url;
    }

}

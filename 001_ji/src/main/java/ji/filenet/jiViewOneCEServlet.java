package ji.filenet;

import com.ibm.dv.server.Platform;

/**
 * Servlet entry point that refuses to configure itself in this release.
 */
public class jiViewOneCEServlet extends Platform {

    private static final long serialVersionUID = -2466649144512971496L;

    /**
     * Throwing here stops the platform from starting with default configuration.
     */
    @Override protected void setDefaultConfigurationProperties() {
        throw new IllegalStateException("jiViewOneCEServlet is not supported in this release.");
    }
}

package ji.server.burner;

import javax.servlet.ServletContext;

/**
 * A runtime environment backed by a servlet context and its context path.
 */
public class jiServletRuntimeEnvironment implements jiRuntimeEnvironment
{
    /**
     * The stored values are returned as given; the constructor does no null checks.
     */
    private ServletContext servletContext;
    private String contextPath;

    public jiServletRuntimeEnvironment(ServletContext servletContext, String contextPath)
    {
        this.servletContext = servletContext;
        this.contextPath = contextPath;
    }

    public ServletContext getServletContext()
    {
        return servletContext;
    }

    public String getContextPath()
    {
        return contextPath;
    }
}

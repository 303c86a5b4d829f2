/*
 * Gives filters and servlets one way to read init parameters by holding either a FilterConfig or a
 * ServletConfig. Each constructor sets only one of the two. Lookups go to the filter config first,
 * then the servlet config, and give null when neither is set.
 */
package ji.server.util;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;

public class jiParameterConfig {

	private final javax.servlet.FilterConfig filterConfig;
	private final javax.servlet.ServletConfig servletConfig;
	/**
	 * Always false for a filter configuration; only the servlet constructor sets it.
	 */
	private final boolean isHosted;

	public jiParameterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
		this.servletConfig = null;
		this.isHosted = false;
	}

	public jiParameterConfig(ServletConfig servletConfig, boolean isHosted) {
		this.filterConfig = null;
		this.servletConfig = servletConfig;
		this.isHosted = isHosted;
	}

	public final String getInitParameter(String name) {
		if (filterConfig != null) {
			return filterConfig.getInitParameter(name);
		} else if (servletConfig != null) {
			return servletConfig.getInitParameter(name);
		}

		// Only reached when the config passed to the constructor was null.
		return null;
	}

	public final java.util.Enumeration getInitParameterNames() {
		if (filterConfig != null) {
			return filterConfig.getInitParameterNames();
		} else if (servletConfig != null) {
			return servletConfig.getInitParameterNames();
		}
		return null;
	}

	// Whether this configuration belongs to a hosted servlet
	public boolean isHosted() {
		return isHosted;
	}
}

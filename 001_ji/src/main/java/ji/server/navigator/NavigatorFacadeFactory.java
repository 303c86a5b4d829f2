package ji.server.navigator;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Factory class to get an instance of the NavigatorFacadeImpl class.
 *
 * @see NavigatorFacadeImpl
 */
public class NavigatorFacadeFactory {
	/**
	 * Returns a facade over the shared platform service instance; the facade does no startup of
	 * its own, so isReady() is false if nothing has been started yet.
	 */
	public static NavigatorFacade getPlatformService()
	{
		return new NavigatorFacadeImpl();
	}
	
	/**
	 * Builds the platform service from the given parameters; each call constructs a new facade.
	 */
	public static NavigatorFacade getPlatformService(Properties params, String servletPath, ServletContext context) throws ServletException
	{
		NavigatorFacade platformService = new NavigatorFacadeImpl(params, servletPath, context);

		return platformService;
	}
}

package com.ibm.dv.server.info;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import ji.io.FeatureVersion;

/**
 * Supplies the feature version of this installation, found once and then kept: the first
 * ji.io.FeatureVersion provider registered through ServiceLoader (for example
 * com.ibm.dv.server.info.FeatureVersionLegacy in META-INF/services/ji.io.FeatureVersion), looked up
 * with the thread's context class loader, else FeatureVersionCurrent.
 */
public final class FeatureVersionFactory
{
	private static FeatureVersion featureVersion;

	private FeatureVersionFactory()
	{
	}

	/**
	 * The feature version in use.
	 * @throws FeatureVersionLoaderException if a registered provider cannot be loaded
	 */
	public static synchronized FeatureVersion get() throws FeatureVersionLoaderException
	{
		// Synchronized so the lookup runs only once. A failed lookup leaves the field null and is
		// retried on the next call.
		if (featureVersion == null)
		{
			featureVersion = load();
		}
		return featureVersion;
	}

	private static FeatureVersion load() throws FeatureVersionLoaderException
	{
		// The context loader sees the web application's providers; this class's own loader is used
		// when no context loader is set.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
		{
			cl = FeatureVersionFactory.class.getClassLoader();
		}
		try
		{
			Iterator<FeatureVersion> providers = ServiceLoader.load(FeatureVersion.class, cl).iterator();
			// Only the first provider counts; when there are several, class path order decides.
			if (providers.hasNext())
			{
				return providers.next();
			}
		}
		catch (ServiceConfigurationError e)
		{
			throw new FeatureVersionLoaderException("Could not load the feature version", e);
		}
		return new FeatureVersionCurrent();
	}
}

/*
 * Wraps a jiToolkitImpl behind a small server-side API for opening a file, choosing page and zoom,
 * and reading the rendered image, its checksum and header properties. The constructor runs the
 * shared ToolkitApi setup, optionally enables named traces, builds the toolkit with a cache-only
 * configuration and an entitlement from the supplied key, then initialises jiConfig. The other
 * methods delegate to that toolkit until releaseResources closes it and clears the field.
 */
package ji.toolkit;

import com.ibm.dv.server.info.FeatureVersionFactory;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.Map;

import ji.io.Entitlement;
import ji.io.EntitlementImpl;
import ji.util.jiConfig;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.jiParameterProvider;

/**
 * Provides a basic API to the Toolkit functionality in a server module.
 */
public class ToolkitApiInternal extends ToolkitApi
{
	private jiToolkit internalToolkit;

	/**
	 * Constructor for module which logs using the supplied logger.
	 */
	public ToolkitApiInternal(String strLog, jiLogWriter logWriter, final String[] traceNames, String cachePath,
		String entitlementKey) throws FileNotFoundException, Exception
	{
		super(strLog, logWriter);
		if (traceNames != null)
		{
			jiLogManager.initTrace(strLog, new jiTraceParameterProvider()
			{
				public String getParameterWithDefault(String name, String defaultValue)
				{
					boolean found = false;
					// Names match case-insensitively: with traceNames {"Render"} a query for
					// "render" answers "true", and any unlisted name answers "false".
					String checkName = name.toLowerCase(Locale.ENGLISH);
					for (String traceName : traceNames)
					{
						if (traceName.toLowerCase(Locale.ENGLISH).equals(checkName))
						{
							found = true;
							break;
						}
					}
					if (found)
					{
						return "true";
					}
					return "false";
				}
			});
		}

		jiToolkitDefaults startData = new ToolkitApiConfig(cachePath);
		Entitlement ent = new EntitlementImpl("lic-server.v1", entitlementKey,
			false, null, FeatureVersionFactory.get());
		internalToolkit = new jiToolkitImpl(strLog, startData, ent, false);

		// initialize jiConfig to work on JavaScript-driven automated test
		jiConfig.init(jiConfig.JAVASCRIPT_TEST_API, true, strLog);
	}

	public final void setAnnotationsSource(Object newSource)
	{
		internalToolkit.setAnnotationsSource(newSource);
	}

	// /////////////////////
	// Image viewing calls
	// /////////////////////

	public void open(String file) throws Exception
	{
		internalToolkit.open(file);
	}

	public final void setPage(int page) throws Exception
	{
		internalToolkit.setPage(page);
	}

	public final void setZoomAndScale(double newZoom)
	{
		internalToolkit.setZoomAndScale(newZoom);
	}

	public final long getRenderedImageChecksum(double maxDisplayBuffer)
	{
		return internalToolkit.getRenderedImageChecksum(maxDisplayBuffer);
	}

	public final Image getRenderedImage(boolean withAnnotations) throws Exception
	{
		return internalToolkit.getRenderedImage(withAnnotations);
	}

	public final Map<String, String> getImageProperties()
	{
		return internalToolkit.getImageHeaderProperties();
	}

	// ////////////
	// Properties
	// ////////////

	/**
	 * Sets a property through the document configuration object. Always returns false.
	 */
	public final boolean setProperty(final String propertyName, final String value)
	{
		boolean result = false;
		// The provider answers only the requested name, case-insensitively, and null for every
		// other parameter, so parse sees just this one property set.
		internalToolkit.getDocumentConfig().parse(new jiParameterProvider()
		{
			@Override
			public String getParameterWithDefault(String name, String defaultValue)
			{
				if (name.toLowerCase(Locale.ENGLISH).equals(propertyName.toLowerCase(Locale.ENGLISH)))
				{
					return value;
				}
				return null;
			}
		});
		return result;
	}

	// ///////////
	// Closing
	// ///////////

	public final void releaseResources()
	{
		if (internalToolkit != null)
		{
			try
			{
				// Opening a null path is attempted before closing; any exception from it is
				// ignored so the close and release below still run.
				String file = null;
				internalToolkit.open(file);
			}
			catch (Exception fe)
			{
			}
			internalToolkit.closeAlways();
			internalToolkit.releaseResources();
			// Once the field is cleared the delegating methods cannot be used again, while a
			// second release call does nothing.
			internalToolkit = null;
		}
	}

}

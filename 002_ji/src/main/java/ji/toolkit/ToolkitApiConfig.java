/*
 * Minimal jiToolkitDefaults that supplies only a cache path: resource path null, thumbnail width
 * 0, no license check, and a fresh empty document configuration on every call.
 */
package ji.toolkit;

import java.util.Hashtable;

import ji.io.Entitlement;

/**
 * Very simple configuration
 */
public class ToolkitApiConfig implements jiToolkitDefaults
{
	private String cachePath;

	public ToolkitApiConfig(String cachePath)
	{
		this.cachePath = cachePath;
	}

	public String getCachePath()
	{
		return cachePath;
	}

	/**
	 * Resource source path is handled by static parent
	 */
	public String getResPath()
	{
		return null;
	}

	public int getThumbWidth()
	{
		return 0;
	}

	public void checkLicense(Entitlement v1Handler) throws Exception
	{
	}

	public Hashtable<String, String> getDocConfig()
	{
		return new Hashtable<String, String>();
	}

}
